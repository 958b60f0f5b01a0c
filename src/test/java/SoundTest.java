/*
 * Checks that sound 0 plays in the menus and stops when a single race begins, then sound 6 starts.
 * Just after the start signal, sounds 5 and 2 play and 1 does not.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void titleMusicInTheMenusThenTheCountdownStartSignalAndRaceMusic() throws Exception {
        Phone.toMainMenu();
        assertTrue(Phone.playing(0));
        Phone.set("RacePhysics", "musicMode", (byte)1);
        Phone.singleRace("Snd");
        assertFalse(Phone.playing(0));
        // Polls every 5 ms, with no time limit.
        while(!Phone.playing(6)) {
            Thread.sleep(5);
        }
        assertFalse(Phone.playing(5));
        Phone.awaitGreen();
        Thread.sleep(50);
        assertTrue(Phone.playing(5));
        assertTrue(Phone.playing(2));
        assertFalse(Phone.playing(1));
    }
}
