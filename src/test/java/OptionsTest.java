/*
 * Walks the options menu: it cycles difficulty, switches sound off and on while the title music
 * plays, and answers both choices of the records reset. Back then saves the settings to the record
 * store, which is read directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    static int setting(String name) throws Exception {
        return Phone.getInt("RacePhysics", name);
    }

    @Test
    public void difficultySoundAndResetChangeAndBackSaves() throws Exception {
        Phone.toMainMenu();
        Phone.menu(2);
        Phone.waitForState(13, 2000);
        // difficulty: normal, hard, easy, normal
        Phone.press(Phone.FIRE);
        assertEquals(2, setting("difficulty"));
        Phone.press(Phone.FIRE);
        assertEquals(0, setting("difficulty"));
        // sound off stops the title music at once, on starts it again
        Phone.press(Phone.DOWN);
        // The title music plays in the menus, so switching sound off must stop it at once.
        assertTrue(Phone.playing(0));
        Phone.press(Phone.FIRE);
        assertEquals(1, setting("soundMode"));
        assertFalse(Phone.playing(0));
        Phone.press(Phone.FIRE);
        assertEquals(0, setting("soundMode"));
        assertTrue(Phone.playing(0));
        // reset records: no keeps them, yes restores the defaults
        int[] times = (int[])Phone.get("RacePhysics", "bestTimes");
        // times is the live array, so the value shows whether the reset replaced it.
        times[0] = 1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(15, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13, 2000);
        assertEquals(1, times[0]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(15, 2000);
        // Left moves the reset question's choice from no to yes.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13, 2000);
        assertEquals(19500, times[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(5, 2000);
        RecordStore store = RecordStore.openRecordStore("r2k5", false);
        // The saved record is read straight from the store to show that back wrote it.
        assertEquals(0, store.getRecord(1)[3]);
        store.closeRecordStore();
    }
}
