import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

// The SX1 (the 3650 is in a JVM of its own: Nokia3650Test)
public class Sx1Test {

    /**
     * Returns line n, counted from 1, of a file under the 176 resources.
     */
    static String line(String file, int n) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader("src/main/resources/176/" + file));
        for(int i = 1; i < n; i++) {
            in.readLine();
        }
        return in.readLine();
    }

    /**
     * The font is reached only as an Object, so decodeLine is called by reflection.
     */
    static String decodeLine(int n) throws Exception {
        Object font = Phone.get("RaceScreen", "font");
        return (String)font.getClass().getMethod("decodeLine", int.class).invoke(font, n);
    }

    @Test
    public void onAnSx1TheNoteShowsFirstAndOkStartsTheGame() throws Exception {
        Phone.start("org/microemu/device/default/sx1.xml");
        Thread.sleep(1500);
        // startApp has returned: the phone gives OK on the thread that called it
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for(StackTraceElement call : stack) {
                assertFalse(call.getClassName().equals("AllTimeRacing2005") && call.getMethodName().equals("startApp"));
            }
        }
        Form note = (Form)Phone.display().getCurrent();
        assertEquals(line("text_SX1", 74) + "\n", ((StringItem)note.get(0)).getText());
        assertEquals(line("text_SX1", 75), ((StringItem)note.get(1)).getText());
        assertEquals(1, Phone.state());
        // OK, as the phone's soft key gives it
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Phone.display().commandAction((Command)((Vector)commands.invoke(note)).get(0), note);
        Phone.skipIntro();
        assertEquals(2, Phone.getInt("GameHost", "deviceModel"));
        assertEquals(line("text_SX1", 58), decodeLine(58));
    }
}
