/*
 * Plays a single race on track 1 through the menus and checks its results table and track records.
 * It then enters the name Cheatr and walks tracks 6 down to 1, checking tracksUnlocked and the
 * starting place. The main menu is reached once before both tests, and each test ends with
 * Phone.toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SingleRaceTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void aSingleRaceIsPlayedToItsResults() throws Exception {
        Phone.menu(1);
        Phone.waitForState(11, 2000);
        // track 2 is locked
        Phone.press(Phone.RIGHT);
        Thread.sleep(100);
        Phone.press(Phone.FIRE);
        Thread.sleep(100);
        assertEquals(11, Phone.state());
        Phone.chooseTrack(1);
        Phone.waitForState(12, 2000);
        Phone.typeName("Racer");
        Phone.loadAndGo();
        Phone.drive(124);
        assertEquals(21, Phone.state());
        // the results table fills as the opponents finish: six places
        int[] finishTimes = (int[])Phone.race("lapTimes");
        // Polls every 20 ms, up to 500 times, while the printed finish times still show a 0 entry.
        for(int i = 0; i < 500 && Arrays.toString(finishTimes).contains(" 0"); i++) {
            Thread.sleep(20);
        }
        // finishOrder is cloned so that sorting leaves the race's own array alone. Sorted, it must
        // hold 0 to 4, each opponent once.
        int[] order = ((int[])Phone.race("finishOrder")).clone();
        Arrays.sort(order);
        assertEquals("[0, 1, 2, 3, 4]", Arrays.toString(order));
        int place = Phone.getInt("RacePhysics", "playerPlace");
        assertTrue(place >= 1 && place <= 6);
        // the laps and the race time entered track 1's records, all faster than the defaults
        int[] times = (int[])Phone.get("RaceScreen", "lapTimes");
        int[] best = (int[])Phone.get("RacePhysics", "bestTimes");
        String[] names = (String[])Phone.get("RacePhysics", "bestNames");
        // The screen's lapTimes are running totals, so laps are differences: 30000, 61000, 93000
        // give laps 30000, 31000, 32000. Sorted, these must equal the first three bestTimes, and
        // the whole race time sits in slot 36.
        int[] laps = {times[1], times[2] - times[1], times[3] - times[2]};
        Arrays.sort(laps);
        assertEquals(Arrays.toString(laps), Arrays.toString(Arrays.copyOf(best, 3)));
        assertEquals("[Racer, Racer, Racer]", Arrays.toString(Arrays.copyOf(names, 3)));
        assertEquals(times[3], best[36]);
        assertEquals("Racer", names[36]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11, 2000);
        Phone.toMenu();
    }

    @Test
    public void cheatrOpensEveryTrackAndStartsFirst() throws Exception {
        Phone.toNameEntry();
        Phone.typeName("Cheatr");
        Phone.waitForState(16, 2000);
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(11, 2000);
        // Each track is chosen, then left with SOFT_RIGHT, back to state 11.
        for(int track = 6; track >= 1; track--) {
            Phone.chooseTrack(track);
            Phone.waitForState(12, 2000);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForState(11, 2000);
        }
        assertEquals(1, Phone.getInt("RacePhysics", "tracksUnlocked"));
        Phone.chooseTrack(1);
        Phone.waitForState(12, 2000);
        assertEquals(1, Phone.getInt("RacePhysics", "playerPlace"));
        Phone.toMenu();
    }
}
