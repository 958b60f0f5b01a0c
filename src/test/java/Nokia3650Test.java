import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Nokia3650Test {

    @Test
    public void onA3650TheTextsComeFromText3650() throws Exception {
        // Through this device file, init() sees a Nokia3650 platform.
        Phone.start("org/microemu/device/default/n3650.xml");
        Phone.skipIntro();
        assertEquals(1, Phone.getInt("GameHost", "deviceModel"));
        String line = Sx1Test.decodeLine(58);
        assertEquals(Sx1Test.line("text_3650", 58), line);
        assertTrue(line.endsWith("3650"));
    }
}
