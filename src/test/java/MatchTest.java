import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    static int moved(Object[] before, Object driver) throws Exception {
        Object[] units = (Object[]) Phone.field(driver, "nodes");
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            int[] now = Phone.spot(units[i]);
            int[] then = (int[]) before[i];
            if (Math.abs(now[0] - then[0]) + Math.abs(now[1] - then[1]) > 5 << 16) count++;
        }
        return count;
    }

    static Object[] spots(Object driver) throws Exception {
        Object[] units = (Object[]) Phone.field(driver, "nodes");
        Object[] spots = new Object[units.length];
        for (int i = 0; i < units.length; i++) spots[i] = Phone.spot(units[i]);
        return spots;
    }

    @Test
    public void aFriendlyRunsToFullTimeAndTheStatisticsScreen() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.toLineup(2, 2);
        // The phone plays both sides, so no key is needed in the match.
        phone.set("teamSetup", new int[]{0, 0});
        phone.acceptLineup();
        for (int i = 0; i < 400 && phone.get("drivers") == null; i++) phone.frame();
        Object[] drivers = (Object[]) phone.get("drivers");
        Object[] home = spots(drivers[0]);
        Object[] away = spots(drivers[1]);
        phone.frames(300);
        assertTrue(moved(home, drivers[0]) > 2);
        assertTrue(moved(away, drivers[1]) > 2);
        for (int i = 0; i < 8000 && phone.num("gameState") != 8; i++) {
            phone.frame();
            if (phone.screenId() == 22 && !phone.fading()) phone.acceptLineup();
        }
        int[] score = (int[]) ((int[]) phone.get("scores")).clone();
        phone.waitFor(18);
        assertEquals(3, phone.num("period"));
        assertTrue(phone.num("matchTime") >= 240000);
        assertArrayEquals(score, (int[]) phone.get("scores"));
    }
}
