import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    static String name() throws Exception {
        return (String)Phone.get("RacePhysics", "playerName");
    }

    @Test
    public void theKeyboardTypesUpToSixLettersAndOkNeedsAName() throws Exception {
        Phone.toMainMenu();
        Phone.toNameEntry();
        Object font = Phone.get("RaceScreen", "font");
        // the arrows move the cursor, wrapping round the three rows of ten
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.of(font, "cursorColumn"));
        assertEquals(1, Phone.of(font, "cursorRow"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(9, Phone.of(font, "cursorColumn"));
        assertEquals(2, Phone.of(font, "cursorRow"));
        // OK with no name stays here
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.state());
        // fire types the letter under the cursor, six at most
        for(int i = 0; i < 7; i++) {
            Phone.cursorTo(i);
        }
        assertEquals("ABCDEF", name());
        // Cell 27 deletes a letter, 26 types a space, 28 switches to lower case, and 25 is then z.
        Phone.cursorTo(27);
        Phone.cursorTo(27);
        Phone.cursorTo(26);
        Phone.cursorTo(28);
        Phone.cursorTo(25);
        assertEquals("ABCD z", name());
        Phone.cursorTo(29);
        Phone.waitForState(16, 2000);
    }
}
