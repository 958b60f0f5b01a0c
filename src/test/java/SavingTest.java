/*
 * Checks that settings, progress, a record and the player's name come back after a restart. The
 * name is typed on the name-entry screen, three RacePhysics bytes and record slot 71 are written
 * directly, and difficulty and sound are changed on the options screen. Menu item 5 is then
 * chosen, and after Phone.restart and skipIntro every value is read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavingTest {

    @Test
    public void settingsRecordsCupTracksAndNameComeBackOnTheNextStart() throws Exception {
        Phone.toMainMenu();
        Phone.toNameEntry();
        Phone.typeName("Sav");
        Phone.waitForState(16, 2000);
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.toMenu();
        // These fields and slot 71 of both record arrays are set by reflection, with no screen
        // involved.
        Phone.set("RacePhysics", "musicMode", (byte)3);
        Phone.set("RacePhysics", "cupTrack", (byte)4);
        Phone.set("RacePhysics", "tracksUnlocked", (byte)5);
        ((int[])Phone.get("RacePhysics", "bestTimes"))[71] = 654321;
        ((String[])Phone.get("RacePhysics", "bestNames"))[71] = "Sav";
        // options: hard, sound off; back saves
        Phone.menu(2);
        Phone.waitForState(13, 2000);
        // FIRE, DOWN, FIRE changes the first two options, which the checks below expect as
        // difficulty 2 and soundMode 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(5, 2000);
        Phone.menu(5);
        // The checks after the restart pass only if each value set above has been stored and
        // loaded again.
        Phone.restart();
        Phone.skipIntro();
        assertEquals(2, Phone.getInt("RacePhysics", "difficulty"));
        assertEquals(1, Phone.getInt("RacePhysics", "soundMode"));
        assertEquals(3, Phone.getInt("RacePhysics", "musicMode"));
        assertEquals(4, Phone.getInt("RacePhysics", "cupTrack"));
        assertEquals(5, Phone.getInt("RacePhysics", "tracksUnlocked"));
        assertEquals("Sav", Phone.get("RacePhysics", "playerName"));
        assertEquals(654321, ((int[])Phone.get("RacePhysics", "bestTimes"))[71]);
        assertEquals("Sav", ((String[])Phone.get("RacePhysics", "bestNames"))[71]);
    }
}
