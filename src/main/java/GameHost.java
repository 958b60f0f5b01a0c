/*
 * Runs the game's frame loop on a full-screen Canvas, turns key events into bit masks that the
 * game polls, and plays eight MIDI sounds. The event thread's keyPressed and keyReleased set bits
 * in keysDown and keysPending. Each frame, run() paints, then moves keysPending into keysHit under
 * the class lock and calls screen.update(). held() reads the live keysDown bit, while hit()
 * consumes a press once; hit() with a number below up plays a sound instead. prepare() must run
 * before loadAudio, halt or playEffect, and setLevel before loadAudio, because loadSound reads
 * both players and level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameHost extends Canvas implements Runnable {

    // Key constants: above the sound numbers 0-7 that hit() also takes
    static final int up = 8, down = 9, left = 10, right = 11, fire = 12, back = 13, cameraKey = 14, menuKey = 15;
    /**
     * These aliases share bits with the keys above, so hit(start) and hit(fire) consume the same
     * press.
     */
    static final int start = fire, accelerate = up, brake = down, steerLeft = left, steerRight = right;

    static RaceScreen screen;
    static int clock = 50;          // frame time in ms
    static int deviceModel = 0;     // 1 Nokia 3650, 2 Siemens SX1
    static int renderMode = 2;
    static boolean shadingEnabled = true;
    static int objectSpacing = 4;
    static boolean running = true;
    static boolean hudVisible;

    /**
     * keysDown holds the keys held now, keysPending the presses since the last frame, and keysHit
     * the current frame's presses, which hit() clears bit by bit.
     */
    private static int keysDown, keysPending, keysHit;

    private static Player[] players;
    private static int level;
    private static boolean soundOn;

    static void init() {
        String platform = System.getProperty("microedition.platform");
        // indexOf(...) == 0 is a prefix test; deviceModel stays 0 for a null platform or any other
        // prefix.
        if(platform != null && platform.indexOf("Nokia3650") == 0) {
            deviceModel = 1;
        } else if(platform != null && platform.indexOf("Siemens_SX1") == 0) {
            deviceModel = 2;
        }
        screen = new RaceScreen();
    }

    GameHost(Display display) {
        setFullScreenMode(true);
    }

    public void run() {
        while(running) {
            long frameStart = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint has returned, so update() never changes state
            // during a draw.
            serviceRepaints();
            // This locks the same object as the static synchronized releaseKeys(). Copying and
            // clearing in one step means a press arriving between them is not lost.
            synchronized(GameHost.class) {
                keysHit = keysPending;
                keysPending = 0;
            }
            screen.update();
            // With clock 50, a 20 ms frame sleeps 30 ms; a 60 ms frame gives -10, which becomes a
            // 1 ms sleep.
            long wait = clock - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch(InterruptedException e) { }
        }
        AllTimeRacing2005.exitApp();
    }

    protected void paint(Graphics g) {
        screen.paint(g);
    }

    protected void hideNotify() {
        RaceScreen.pause();
    }

    protected void showNotify() {
        RaceScreen.resume();
    }

    /**
     * Digit keys and the codes -6 and -7 are checked first, then game actions. Unmapped keys
     * return -1, which both key handlers ignore.
     */
    private int keyFor(int keyCode) {
        switch(keyCode) {
        case KEY_NUM2: return up;
        case KEY_NUM8: return down;
        case KEY_NUM4: return left;
        case KEY_NUM6: return right;
        case KEY_NUM5: return fire;
        case KEY_NUM0: return cameraKey;
        case -6: return menuKey;
        case -7: return back;
        }
        switch(getGameAction(keyCode)) {
        case UP: return up;
        case DOWN: return down;
        case LEFT: return left;
        case RIGHT: return right;
        case FIRE: return fire;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int key = keyFor(keyCode);
        if(key != -1) {
            synchronized(GameHost.class) {
                keysDown |= 1 << key;
                // The pending bit survives an early release, so a tap shorter than a frame still
                // reaches hit().
                keysPending |= 1 << key;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyFor(keyCode);
        if(key != -1) {
            synchronized(GameHost.class) {
                // Only the held bit is cleared, so a press still pending is seen next frame.
                keysDown &= ~(1 << key);
            }
        }
    }

    static boolean held(int key) {
        return (keysDown & (1 << key)) != 0;
    }

    // A key constant: was it pressed (once per press). A sound number 0-7: play it.
    static boolean hit(int n) {
        if(n < up) {
            playEffect(n);
            return false;
        }
        // The bit is cleared on read: after one fire press, the first hit(fire) in a frame is true
        // and a second is false.
        boolean pressed = (keysHit & (1 << n)) != 0;
        keysHit &= ~(1 << n);
        return pressed;
    }

    /**
     * keysHit is left alone, so a press already copied into this frame can still be consumed.
     */
    static synchronized void releaseKeys() {
        keysDown = 0;
        keysPending = 0;
    }

    // Sounds: 0 title music, 1 and 2 race music, 3 and 4 result jingles, 5 start signal, 6 beep, 7 skid
    static void prepare() {
        // There is one slot per sound number 0-7; slots stay null until loaded.
        players = new Player[8];
    }

    // level 1 is full volume
    static void setLevel(int volumeLevel) {
        level = volumeLevel;
    }

    static void loadAudio() {
        for(int n = 0; n < players.length; n++) {
            loadSound(n);
        }
    }

    // Music loops; the others play once, and MicroEmulator closes a player at its end
    private static void loadSound(int n) {
        // A failed load leaves this slot null, and halt and playEffect skip null slots.
        players[n] = null;
        try {
            Player player = Manager.createPlayer(GameHost.class.getResourceAsStream("/176/s" + n + ".mid"), "audio/midi");
            player.realize();
            // Sounds 0, 1 and 2 loop forever (-1); the others play once.
            player.setLoopCount(n < 3 ? -1 : 1);
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if(volume != null) {
                // Level 1 gives 100, the control's top value; 0 mutes.
                volume.setLevel(level * 100);
            }
            players[n] = player;
        } catch(Exception e) {
            System.out.println("GameHost: loadAudio() Error - " + e);
        }
    }

    static void setSound(boolean on) {
        soundOn = on;
        if(!on) {
            halt();
        }
    }

    static void halt() {
        for(int n = 0; n < players.length; n++) {
            try {
                // Only started players are stopped. Each failure is caught on its own, so the
                // remaining players are still stopped.
                if(players[n] != null && players[n].getState() == Player.STARTED) {
                    players[n].stop();
                }
            } catch(Exception e) {
                System.out.println("GameHost: halt() Error - " + e);
            }
        }
    }

    static void playEffect(int n) {
        // A closed one-shot player is reloaded so it can sound again.
        if(soundOn && players[n] != null && players[n].getState() == Player.CLOSED) {
            loadSound(n);
        }
        // A sound that is already started is not restarted. With sound off or no player, nothing
        // happens.
        if(!soundOn || players[n] == null || players[n].getState() == Player.STARTED) {
            return;
        }
        try {
            // Sounds 0-4 stop everything else first, so only one of them plays at a time; 5-7 play
            // over the others.
            if(n < 5) {
                halt();
            }
            players[n].start();
        } catch(Exception e) {
            System.out.println("GameHost: sound " + n + " Error - " + e);
        }
    }
}
