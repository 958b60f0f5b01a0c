import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Test harness: starts the real MIDlet in MicroEmulator with no window, presses its keys
// and reads the game's static fields through the MIDlet's own class loader.
public class Phone {

    /**
     * Raw key codes handed to MicroEmulator. -6 and -7 match keyFor's soft keys, and '0' (48) is
     * Canvas.KEY_NUM0.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = '0';

    static Object midlet;

    // Starts the game (a device XML on the test classpath sets the phone) and waits for it to load
    static void start(String... device) throws Exception {
        final String[] args = device.length == 0
            ? new String[] {"--propertiesjad", "target/AllTimeRacing2005.jad", "--appclasspath", "target/classes", "AllTimeRacing2005"}
            : new String[] {"--device", device[0], "--propertiesjad", "target/AllTimeRacing2005.jad", "--appclasspath", "target/classes", "AllTimeRacing2005"};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread, so the test JVM can end while the emulator is still running.
        host.setDaemon(true);
        host.start();
        awaitGame(null);
    }

    // Starts the game again in the same emulator, as the phone would on its next start: a new class
    // loader, the same record store
    static void restart() throws Exception {
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        Object old = midlet;
        ((Common)common.get(null)).initMIDlet(true);
        awaitGame(old);
    }

    static void awaitGame(Object old) throws Exception {
        for(int i = 0; i < 600; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            // m != old skips the MIDlet from before a restart. The loop waits up to 600 × 50 ms =
            // 30 s.
            if(isGame(m) && m != old) {
                midlet = m;
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static boolean isGame(Object m) {
        // The name is compared because the game class comes from another class loader, so
        // instanceof would fail.
        return m != null && m.getClass().getName().equals("AllTimeRacing2005");
    }

    // Starts the game, runs it ten times faster (10 ms frames) and goes through the logo and the
    // intro to the main menu
    static void toMainMenu() throws Exception {
        start();
        skipIntro();
    }

    static void skipIntro() throws Exception {
        waitForState(2, 20000);
        set("GameHost", "clock", 10);
        press(FIRE);
        waitForState(3, 2000);
        press(FIRE);
        press(FIRE);
        waitForState(5, 2000);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Class game(String cls) throws Exception {
        // The MIDlet's loader is used, since a copy of the class from the test classpath would
        // have separate static fields.
        return Class.forName(cls, true, midlet.getClass().getClassLoader());
    }

    static Object get(String cls, String name) throws Exception {
        return field(game(cls), name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        // Number covers both the byte and the int fields.
        return ((Number)get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        // The value must box the field's exact type, such as a Byte for a byte field.
        field(game(cls), name).set(null, value);
    }

    // A field of an object of the game's, such as the one RacePhysics (RaceScreen.data)
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static Object race(String name) throws Exception {
        return of(get("RaceScreen", "data"), name);
    }

    static int[] player() throws Exception {
        return (int[])race("playerState");
    }

    static int state() throws Exception {
        return getInt("RaceScreen", "state");
    }

    static boolean playing(int sound) throws Exception {
        // This works only for sounds that loaded; an empty slot throws NullPointerException.
        Player p = ((Player[])get("GameHost", "players"))[sound];
        return p.getState() == Player.STARTED;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void down(int key) {
        display().keyPressed(key);
    }

    static void up(int key) {
        display().keyReleased(key);
    }

    // One press: held for a few frames, then let go
    static void press(int key) throws Exception {
        // Held for 60 ms, which is six 10 ms frames. The 40 ms after lets a frame see the release
        // before the next press.
        down(key);
        Thread.sleep(60);
        up(key);
        Thread.sleep(40);
    }

    static void waitForState(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while(state() != wanted) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", not " + wanted);
            }
            Thread.sleep(5);
        }
    }

    // Turns the main menu's carousel to an item (0 cup ... 5 exit) and selects it
    static void menu(int item) throws Exception {
        while(getInt("RaceScreen", "menuItem") != item) {
            press(RIGHT);
            // The carousel must stop first; otherwise menuItem is read mid-turn and extra presses
            // overshoot.
            while(getInt("RaceScreen", "ringSpeed") != 0) {
                Thread.sleep(5);
            }
        }
        press(FIRE);
    }

    // Back to the main menu from the menus
    static void toMenu() throws Exception {
        // This loops until the main menu (5) comes back, with no time limit.
        while(state() != 5) {
            press(SOFT_RIGHT);
        }
    }

    // Types a name on the name entry keyboard and presses its OK
    static void typeName(String name) throws Exception {
        Object font = get("RaceScreen", "font");
        while(((String)get("RacePhysics", "playerName")).length() > 0) {
            // Cell 27 deletes a letter, until the name is empty.
            cursorTo(27);
        }
        for(int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean lower = Character.isLowerCase(c);
            // The keyboard counts as lower case when menuStart is 39; cell 28 switches case.
            if(lower != (field(font.getClass(), "menuStart").getInt(font) == 39)) {
                cursorTo(28);
            }
            // Letters A to Z are cells 0 to 25. For example, 'z' goes to cell 25, which is row 2,
            // column 5.
            cursorTo(Character.toUpperCase(c) - 'A');
        }
        cursorTo(29);
    }

    // Moves the keyboard's cursor to a cell and presses fire
    static void cursorTo(int cell) throws Exception {
        Object font = get("RaceScreen", "font");
        Field column = field(font.getClass(), "cursorColumn");
        Field row = field(font.getClass(), "cursorRow");
        // Only right and down are used, relying on the wrap. Cell 27 is column 7, row 2.
        while(column.getInt(font) != cell % 10) {
            press(RIGHT);
        }
        while(row.getInt(font) != cell / 10) {
            press(DOWN);
        }
        press(FIRE);
    }

    // From the main menu to a single race's name entry, on track 1
    static void toNameEntry() throws Exception {
        menu(1);
        waitForState(11, 2000);
        chooseTrack(1);
        waitForState(12, 2000);
    }

    // From the main menu: a single race on track 1, its name, the loading, then fire at "press fire"
    // for the countdown
    static void singleRace(String name) throws Exception {
        toNameEntry();
        typeName(name);
        loadAndGo();
    }

    // On track select: turns to a track and presses fire
    static void chooseTrack(int track) throws Exception {
        // selectedTrack counts from 0, so track 1 is 0.
        while(getInt("RaceScreen", "selectedTrack") != track - 1) {
            press(RIGHT);
            while(getInt("RaceScreen", "spinSpeed") != 0) {
                Thread.sleep(5);
            }
        }
        press(FIRE);
    }

    static void loadAndGo() throws Exception {
        waitForState(16, 2000);
        // Gives the loading screen time before fire starts the countdown.
        Thread.sleep(1500);
        press(FIRE);
        waitForState(17, 2000);
    }

    // Waits for the green light
    static void awaitGreen() throws Exception {
        while(!((Boolean)race("ready")).booleanValue()) {
            Thread.sleep(5);
        }
    }

    // Drives until the race ends: up held, steering back towards the middle of the road;
    // braking above maxSpeed (124 is full speed)
    static void drive(int maxSpeed) throws Exception {
        awaitGreen();
        int[] player = player();
        int steer = 0;
        while(state() == 17) {
            // Steers back only when more than 150 from the middle, and releases the old direction
            // before pressing the new one.
            int want = player[2] > 150 ? LEFT : player[2] < -150 ? RIGHT : 0;
            if(want != steer) {
                if(steer != 0) {
                    up(steer);
                }
                if(want != 0) {
                    down(want);
                }
                steer = want;
            }
            // At exactly maxSpeed, neither the throttle nor the brake is held.
            if(player[1] < maxSpeed) {
                down(UP);
            } else {
                up(UP);
            }
            if(player[1] > maxSpeed) {
                down(DOWN);
            } else {
                up(DOWN);
            }
            // Polls at 3 ms, faster than a 10 ms frame.
            Thread.sleep(3);
        }
        // Releases every key left held once the race is over.
        up(UP);
        up(DOWN);
        if(steer != 0) {
            up(steer);
        }
    }

    // Waits for the screen to show a colour at a point; the screen is read once a try,
    // as a read made while the game paints may still see the background
    static void awaitPixel(int x, int y, int rgb) throws Exception {
        int seen = pixel(x, y);
        for(int i = 0; i < 200 && seen != rgb; i++) {
            Thread.sleep(10);
            seen = pixel(x, y);
        }
        org.junit.Assert.assertEquals(Integer.toHexString(rgb), Integer.toHexString(seen));
    }

    // The screen's pixel as MicroEmulator shows it
    static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so the result compares as plain RGB.
        return rgb[0] & 0xffffff;
    }
}
