import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Test harness: starts the real MIDlet in MicroEmulator with no window, presses its keys
// and reads the game's static fields through the MIDlet's own class loader.
public class Phone {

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
        host.setDaemon(true);
        host.start();
        for(int i = 0; i < 600 && !isGame(MIDletBridge.getCurrentMIDlet()); i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        if(!isGame(midlet)) {
            throw new AssertionError("the MIDlet did not start");
        }
    }

    static boolean isGame(Object m) {
        return m != null && m.getClass().getName().equals("AllTimeRacing2005");
    }

    // Starts the game and goes through the logo and the intro to the main menu
    static void toMainMenu() throws Exception {
        start();
        waitForState(2, 20000);
        while(state() != 5) {
            press(FIRE);
            Thread.sleep(200);
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    // A field of the game's one RacePhysics (RaceScreen.data)
    static Object race(String name) throws Exception {
        Object data = get("RaceScreen", "data");
        Field f = data.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(data);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number)get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static int state() throws Exception {
        return getInt("RaceScreen", "state");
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
        down(key);
        Thread.sleep(120);
        up(key);
        Thread.sleep(120);
    }

    static void waitForState(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while(state() != wanted) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", not " + wanted);
            }
            Thread.sleep(20);
        }
    }

    // The screen's pixels as MicroEmulator shows them
    static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
