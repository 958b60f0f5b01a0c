/*
 * Opens the records screen and checks that six name rows are drawn. It then checks that left and
 * right wrap over the six tracks, that up and down switch recordTable, and that soft right returns
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void recordsGoThroughTheTracksLapsAndRaces() throws Exception {
        Phone.toMainMenu();
        Phone.menu(3);
        Phone.waitForState(19, 2000);
        // six names, one a row
        for(int row = 0; row < 6; row++) {
            // Rows are 16 pixels apart from y 86; polling waits for the first paint.
            Phone.awaitPixel(21, 86 + row * 16, 0xffe600);
        }
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("RaceScreen", "selectedTrack"));
        Phone.press(Phone.LEFT);
        // Two lefts from track index 1 wrap to 5, the last of six.
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.getInt("RaceScreen", "selectedTrack"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("RaceScreen", "recordTable"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("RaceScreen", "recordTable"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(5, 2000);
    }
}
