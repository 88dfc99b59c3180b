import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeamAiTest {
    static int get(Object o, String name) throws Exception {
        return ((Integer) Phone.field(o, name)).intValue();
    }

    static int[] home(Object unit) throws Exception {
        return (int[]) Phone.field(unit, "homePos");
    }

    @Test
    public void kickOffPositionsLieOnEachTeamsOwnHalfAndMirrorEachOther() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.toLineup(2, 2);
        // The same formation on both sides: the player's tactics set to the phone team's.
        Object[] sides = (Object[]) phone.get("layers");
        sides[1].getClass().getField("level").set(sides[1], Phone.field(sides[0], "level"));
        phone.acceptLineup();
        for (int i = 0; i < 400 && phone.num("gameState") != 17; i++) phone.frame();
        Object[] drivers = (Object[]) phone.get("drivers");
        Object[][] units = new Object[2][];
        for (int t = 0; t < 2; t++) {
            units[t] = (Object[]) Phone.field(drivers[t], "nodes");
            assertEquals(7, units[t].length);
            int direction = get(drivers[t], "speed2");
            for (int k = 0; k < 7; k++) {
                int[] spot = home(units[t][k]);
                assertTrue(Math.abs(spot[0]) <= 58 << 16 && Math.abs(spot[1]) <= 80 << 16);
                // Homes are jittered by up to five units around their spot in the formation.
                assertTrue(spot[1] * direction >= -5 << 16);
            }
        }
        // The kick-off takers (slots 0 and 1 of the side kicking off) stand in the centre circle.
        for (int k = 2; k < 7; k++) {
            assertEquals(26, get(units[0][k], "side2") + get(units[1][k], "side2"));
            int[] a = home(units[0][k]), b = home(units[1][k]);
            assertTrue(Math.abs(a[0] + b[0]) <= 10 << 16 && Math.abs(a[1] + b[1]) <= 10 << 16);
        }
    }
}
