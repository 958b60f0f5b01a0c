/*
 * Starts at the main menu once, then checks that LEFT and RIGHT turn menuItem round a carousel
 * that wraps from 0 to 5. It also checks that the About screen shows the MIDlet-Version read from
 * the built JAD.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void startReachesTheMainMenuAndTheCarouselTurns() throws Exception {
        assertEquals(5, Phone.state());
        Phone.press(Phone.RIGHT);
        // The 150 ms pauses give the game time to react before menuItem is read.
        Thread.sleep(150);
        assertEquals(1, Phone.getInt("RaceScreen", "menuItem"));
        Phone.press(Phone.LEFT);
        Thread.sleep(150);
        assertEquals(0, Phone.getInt("RaceScreen", "menuItem"));
        Phone.press(Phone.LEFT);
        Thread.sleep(150);
        assertEquals(5, Phone.getInt("RaceScreen", "menuItem"));
        // This last RIGHT turns menuItem back to 0, as the first test found it.
        Phone.press(Phone.RIGHT);
        Thread.sleep(150);
    }

    @Test
    public void aboutShowsTheJadsVersion() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileInputStream("target/AllTimeRacing2005.jad"));
        Phone.menu(4);
        Phone.waitForState(14, 2000);
        assertEquals(jad.getProperty("MIDlet-Version"), Phone.get("AllTimeRacing2005", "appVersion"));
        // the version line, under "Version", in font 2's colour
        Phone.awaitPixel(88, 140, 0xffe600);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(5, 2000);
    }
}
