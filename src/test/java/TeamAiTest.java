/*
 * Checks the match AI through reflection on the game's objects. At kick-off, every unit of both
 * seven-unit sides stands inside the pitch and on its own half, and paired units mirror each
 * other. A carrier's tryPass, on a scene where one mate is nearer than every opponent, makes that
 * mate run for the pass. Pitch coordinates are scaled by 65536, so 58 << 16 means 58 units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeamAiTest {
    /**
     * Reads a public Integer field as an int, failing with a ClassCastException if the field holds
     * anything else.
     */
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
        Object[] sides = (Object[]) phone.get("teamTracks");
        // With the formation of side 0 copied onto side 1, each home should mirror its partner on
        // the other side.
        sides[1].getClass().getField("formation").set(sides[1], Phone.field(sides[0], "formation"));
        phone.acceptLineup();
        for (int i = 0; i < 400 && phone.num("gameState") != 17; i++) phone.frame();
        Object[] drivers = (Object[]) phone.get("drivers");
        Object[][] units = new Object[2][];
        for (int t = 0; t < 2; t++) {
            units[t] = (Object[]) Phone.field(drivers[t], "units");
            assertEquals(7, units[t].length);
            // The sign of goalSide turns the z test below into an own-half test for either side.
            int direction = get(drivers[t], "goalSide");
            for (int k = 0; k < 7; k++) {
                int[] spot = home(units[t][k]);
                assertTrue(Math.abs(spot[0]) <= 58 << 16 && Math.abs(spot[1]) <= 80 << 16);
                // Homes are jittered by up to five units around their spot in the formation.
                assertTrue(spot[1] * direction >= -5 << 16);
            }
        }
        // The kick-off takers (slots 0 and 1 of the side kicking off) stand in the centre circle.
        for (int k = 2; k < 7; k++) {
            // Paired slots take formation cells that add up to 26, so cell 3 on one side faces
            // cell 23 on the other.
            assertEquals(26, get(units[0][k], "formationCell") + get(units[1][k], "formationCell"));
            int[] a = home(units[0][k]), b = home(units[1][k]);
            // The mirrored x and z sums may be off by up to 10 units, since each of the two homes
            // may be jittered by up to 5.
            assertTrue(Math.abs(a[0] + b[0]) <= 10 << 16 && Math.abs(a[1] + b[1]) <= 10 << 16);
        }
    }

    @Test
    public void aCarrierPassesToAMateNearerToItThanEveryOpponent() throws Exception {
        Phone phone = new Phone();
        Object[] drivers = MatchTest.kickOff(phone);
        Object team = null, carrier = null;
        // Runs up to 2000 frames until some side has a carrier ready with the ball; if both sides
        // do in the same frame, the later side is kept.
        for (int i = 0; i < 2000 && carrier == null; i++) {
            phone.frame();
            for (int t = 0; t < 2; t++) {
                Object holder = Phone.field(drivers[t], "ballCarrier");
                if (holder != null && ((Boolean) holder.getClass().getMethod("isReadyWithBall").invoke(holder)).booleanValue()) {
                    team = drivers[t];
                    carrier = holder;
                }
            }
        }
        Object[] mates = (Object[]) Phone.field(team, "units");
        Object receiver = mates[0] == carrier ? mates[1] : mates[0];
        int[] from = (int[]) Phone.field(carrier, "position");
        int[] to = (int[]) Phone.field(receiver, "position");
        // Offsets point toward z = 0 from the carrier's half. The receiver goes 30/6 = 5 units
        // that way and every rival goes 30 units, all on the carrier's x.
        int away = from[2] > 0 ? -30 << 16 : 30 << 16;
        to[0] = from[0];
        to[2] = from[2] + away / 6;
        Object[] rivals = (Object[]) Phone.field(Phone.field(team, "opponent"), "units");
        for (int k = 0; k < rivals.length; k++) {
            int[] spot = (int[]) Phone.field(rivals[k], "position");
            spot[0] = from[0];
            spot[2] = from[2] + away;
        }
        // Clearing the team's receiver leaves tryPass free to choose.
        team.getClass().getField("receiver").set(team, null);
        // The receiver runs for the pass (action 4); a pass is tried on about one call in ten.
        Object brain = Phone.field(receiver, "brain");
        // The action must not already be 4, so that reaching 4 below is caused by tryPass.
        assertTrue(get(brain, "action") != 4);
        for (int i = 0; i < 200 && get(brain, "action") != 4; i++) {
            team.getClass().getMethod("tryPass", new Class[]{receiver.getClass()}).invoke(team, new Object[]{receiver});
        }
        assertEquals(4, get(brain, "action"));
    }
}
