import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;

public class TrackTest {

    // Each track loads as long as its counts add up, its random stretches hold only their two
    // values, and every value is one the road can be drawn from
    @Test
    public void theSixTracksLoadAndEverySegmentCanBeDrawn() throws Exception {
        Phone.toMainMenu();
        Object data = Phone.get("RaceScreen", "data");
        for(int track = 1; track <= 6; track++) {
            data.getClass().getMethod("loadTrack", int.class).invoke(data, track);
            short[] segments = (short[])Phone.race("trackData");
            BufferedReader in = new BufferedReader(new FileReader("src/main/resources/176/" + track + ".trk"));
            int at = 0;
            // The file is pairs of lines: a count, then the value for that many segments.
            for(String count = in.readLine(); count != null; count = in.readLine()) {
                String value = in.readLine();
                // An "R" value lists alternatives split by "|", e.g. "R3|7" gives 3 or 7; only the
                // first and last are checked.
                String[] allowed = value.startsWith("R") ? value.substring(1).split("\\|") : new String[] {value};
                for(int i = 0; i < Integer.parseInt(count); i++, at++) {
                    int v = segments[at];
                    assertTrue(track + ":" + at, v == Integer.parseInt(allowed[0]) || v == Integer.parseInt(allowed[allowed.length - 1]));
                    // Each segment is 192, has bit 128 clear, or has a bit of 48 set.
                    assertTrue(track + ":" + at, v == 192 || (v & 128) == 0 || (v & 48) != 0);
                }
            }
            // The counts must cover every loaded segment, no more and no fewer.
            assertEquals(at, segments.length);
            assertEquals(192, segments[0]);
        }
    }
}
