/*
 * Shows another Displayable during a race, as an incoming call would. It checks that the race
 * pauses into the pause menu, every key is released and no sound plays. After the game is shown
 * again, updates resume but the pause menu stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class InterruptionTest {

    static void awaitActive(boolean active) throws Exception {
        // The loop polls for up to 2 s (200 × 10 ms); the assert afterwards reports the value if
        // it never arrives.
        for(int i = 0; i < 200 && ((Boolean)Phone.get("RaceScreen", "active")).booleanValue() != active; i++) {
            Thread.sleep(10);
        }
        assertEquals(Boolean.valueOf(active), Phone.get("RaceScreen", "active"));
    }

    @Test
    public void hidingTheGameInARaceStopsTheSoundLetsGoOfTheKeysAndPauses() throws Exception {
        Phone.toMainMenu();
        Phone.set("RacePhysics", "musicMode", (byte)0);
        Phone.singleRace("Int");
        Phone.awaitGreen();
        Phone.down(Phone.UP);
        Thread.sleep(200);
        // a call comes in
        Display display = Display.getDisplay((MIDlet)Phone.midlet);
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("Call"));
        awaitActive(false);
        assertEquals(6, Phone.state());
        // keysDown is 0 although UP was never released in the emulator.
        assertEquals(0, Phone.getInt("GameHost", "keysDown"));
        for(int sound = 0; sound < 8; sound++) {
            assertFalse(Phone.playing(sound));
        }
        display.setCurrent(game);
        awaitActive(true);
        assertEquals(6, Phone.state());
        Phone.up(Phone.UP);
    }
}
