/*
 * Plays cup mode through the Phone harness. Each test writes cupTrack and tracksUnlocked into
 * RacePhysics and enters the cup. It then qualifies, races at a set top speed, and checks which
 * track the cup moves to and which jingle plays. Before each test the game is brought back to the
 * main menu with 10 ms frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CupTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    // Back to the main menu from wherever the last test left the cup: the pause menu's quit
    @Before
    public void toMainMenu() throws Exception {
        // State 16 is the loading screen; starting the race lets the pause-menu quit below handle
        // it.
        if(Phone.state() == 16) {
            Phone.loadAndGo();
        }
        // In a race, soft left opens the pause menu (6), and up then fire chooses quit.
        if(Phone.state() == 17) {
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitForState(6, 2000);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        Phone.waitForState(5, 2000);
        // The clock is reset because a previous test may have left it at 2 ms.
        Phone.set("GameHost", "clock", 10);
    }

    static void setCup(int track, int open) throws Exception {
        // The casts are needed: Field.set on a byte field rejects an Integer.
        Phone.set("RacePhysics", "cupTrack", (byte)track);
        Phone.set("RacePhysics", "tracksUnlocked", (byte)open);
    }

    // A cup under way on a track: the main menu's cup item opens the continue / new cup menu
    static void continueCup(int track, int open) throws Exception {
        setCup(track, open);
        Phone.menu(0);
        Phone.waitForState(7, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16, 2000);
        assertEquals(track, getByte("trackNumber"));
    }

    static byte getByte(String name) throws Exception {
        return ((Byte)Phone.get("RacePhysics", name)).byteValue();
    }

    // From the qualifying's loading screen: one lap without opponents, then the race from the grid
    // position it earned
    static int qualifyAndRace(int maxSpeed) throws Exception {
        Phone.loadAndGo();
        assertEquals(Boolean.TRUE, Phone.race("qualifying"));
        // Qualifying is a single lap; the race below has three.
        assertEquals(1, getByte("lapCount"));
        Phone.drive(124);
        Phone.waitForState(21, 2000);
        int grid = getByte("playerPlace");
        Phone.press(Phone.FIRE);
        Phone.loadAndGo();
        assertEquals(Boolean.FALSE, Phone.race("qualifying"));
        assertEquals(3, getByte("lapCount"));
        // The grid place sets the start position at -256 per place, e.g. place 2 starts at -512.
        assertEquals(-grid * 256, Phone.player()[0]);
        Phone.drive(maxSpeed);
        Phone.waitForState(21, 2000);
        return getByte("playerPlace");
    }

    @Test
    public void aTopThreePlaceOpensTheNextTrackAndMovesTheCupOn() throws Exception {
        setCup(1, 1);
        Phone.menu(0);
        Phone.waitForState(12, 2000);
        Phone.typeName("Cup");
        assertTrue(qualifyAndRace(124) <= 3);
        // The pause gives the result jingle time to start: sound 3 after a top-three place.
        Thread.sleep(100);
        assertTrue(Phone.playing(3));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16, 2000);
        assertEquals(2, getByte("tracksUnlocked"));
        assertEquals(2, getByte("cupTrack"));
        assertEquals(2, getByte("trackNumber"));
        assertEquals(Boolean.TRUE, Phone.race("qualifying"));
    }

    @Test
    public void belowThirdTheCupWaitsOnItsTrack() throws Exception {
        continueCup(2, 2);
        // slower than the opponents ever brake down to
        Phone.set("GameHost", "clock", 2);
        assertTrue(qualifyAndRace(30) > 3);
        Thread.sleep(100);
        // Sound 4 is the jingle for a place below third.
        assertTrue(Phone.playing(4));
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 2000);
        assertEquals(2, getByte("cupTrack"));
        assertEquals(2, getByte("tracksUnlocked"));
    }

    @Test
    public void theTopThreeOnTheSixthTrackIsTheChampion() throws Exception {
        continueCup(6, 6);
        assertTrue(qualifyAndRace(124) <= 3);
        Phone.press(Phone.FIRE);
        Thread.sleep(100);
        assertEquals(2, Phone.getInt("RaceScreen", "phase"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 2000);
        // The champion's cup starts again at track 1, and all six tracks stay open.
        assertEquals(1, getByte("cupTrack"));
        assertEquals(6, getByte("tracksUnlocked"));
    }
}
