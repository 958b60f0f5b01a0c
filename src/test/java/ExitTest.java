/*
 * Picks the main menu's exit item, then checks that the game MIDlet is gone and running is false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.menu(5);
        Thread.sleep(1000);
        assertFalse(Phone.isGame(MIDletBridge.getCurrentMIDlet()));
        assertFalse(((Boolean)Phone.get("GameHost", "running")).booleanValue());
    }
}
