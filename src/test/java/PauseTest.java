/*
 * Opens the pause menu mid-race and steps through its music and sound items, checking which of
 * race musics 1 and 2 plays, and that the skid never does. It then continues, checking that the
 * race clock skipped the pause, and quits to track select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /**
     * Sound 7, the skid, must stay silent on the pause menu.
     */
    static void assertMusic(boolean first, boolean second) throws Exception {
        assertEquals(first, Phone.playing(1));
        assertEquals(second, Phone.playing(2));
        assertFalse(Phone.playing(7));
    }

    @Test
    public void thePauseMenuContinuesChangesSoundAndMusicAndQuits() throws Exception {
        Phone.toMainMenu();
        Phone.singleRace("Pau");
        Phone.awaitGreen();
        Phone.down(Phone.UP);
        Thread.sleep(300);
        Phone.up(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(6, 2000);
        // Index 3 of the player state is the race time, saved here to compare after continuing.
        int raceTime = Phone.player()[3];
        // music: off (the default), random, music 1; sound off and on; music 2, off
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Random starts exactly one of the two race musics.
        assertTrue(Phone.playing(1) != Phone.playing(2));
        Phone.press(Phone.FIRE);
        assertMusic(true, false);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt("RacePhysics", "soundMode"));
        assertMusic(false, false);
        Phone.press(Phone.FIRE);
        assertMusic(true, false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertMusic(false, true);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.getInt("RacePhysics", "musicMode"));
        assertMusic(false, false);
        // continue: the race clock did not count the pause
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(17, 2000);
        Thread.sleep(50);
        // Less than 300 ms counted across the pause and the 50 ms wait shows the paused time was
        // not counted.
        assertTrue(Phone.player()[3] - raceTime < 300);
        // quit: back to track select
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(6, 2000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11, 2000);
    }
}
