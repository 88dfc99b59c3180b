/*
 * Boots the game in the headless emulator to the main menu and checks its seven list labels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        assertEquals(7, ((String[]) phone.get("listLabels")).length);
    }
}
