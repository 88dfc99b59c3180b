/*
 * Drives the menus with key presses through Phone and checks the game's static fields by
 * reflection. The first test changes two options, resets their fields, and runs load command 1 to
 * show the stored values come back. The second pages through two dialog screens and the help
 * pages, then checks that leaving frees a picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    @Test
    public void optionsAreSavedAndReadBackByTheStartsLoad() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.select(3);
        phone.key(Phone.FIRE);
        phone.waitFor(6);
        // The presses on rows 1 and 2 change the settings that the final asserts expect back as
        // vibration on and language 1.
        phone.select(1);
        phone.key(Phone.FIRE);
        phone.select(2);
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3);
        // A fresh start: the settings as loadSettings leaves them without a store, then load command 1.
        phone.set("vibrationOn", Boolean.FALSE);
        phone.set("languageIndex", new Integer(0));
        phone.call("executeLoadCommand", new Object[]{new Integer(1)});
        assertEquals(Boolean.TRUE, phone.get("vibrationOn"));
        assertEquals(1, phone.num("languageIndex"));
    }

    @Test
    public void helpAboutAndThePictureGuideOpenTurnPagesAndReturn() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.select(4);
        phone.key(Phone.FIRE);
        phone.waitFor(7);
        // Screen 7 shows five pages: LEFT on the first page wraps to the last (4), and RIGHT on
        // the last wraps back to 0.
        assertEquals(5, ((String[]) phone.get("dialogTitles")).length);
        phone.key(Phone.LEFT);
        assertEquals(4, phone.num("dialogPage"));
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.num("dialogPage"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3);
        phone.select(5);
        phone.key(Phone.FIRE);
        phone.waitFor(8);
        // Screen 8 holds two dialog pages.
        assertEquals(2, ((String[]) phone.get("dialogTitles")).length);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3);
        phone.select(2);
        phone.key(Phone.FIRE);
        // On screen 13 a single RIGHT moves helpPage from 0 to 1.
        phone.waitFor(13);
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.num("helpPage"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3);
        // Leaving the guide frees its pictures again.
        assertFalse(((Boolean) phone.call("isMenuActive")).booleanValue());
        assertTrue(((Object[]) phone.get("images"))[2] == null);
    }
}
