/*
 * Plays friendlies on one phone with both sides set to control type 0. It checks that players
 * move, that a match runs to full time and the statistics screen, that the ball rebounds off the
 * side netting, and that a drained player is slower. The helpers record unit positions through
 * Phone.spot and count the units that moved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    /**
     * Counts units whose x plus z distance from the position saved in before exceeds 5 units in
     * 16.16 (327680). before must be in units order, as spots builds it.
     */
    static int moved(Object[] before, Object driver) throws Exception {
        Object[] units = (Object[]) Phone.field(driver, "units");
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            int[] now = Phone.spot(units[i]);
            int[] then = (int[]) before[i];
            if (Math.abs(now[0] - then[0]) + Math.abs(now[1] - then[1]) > 5 << 16) count++;
        }
        return count;
    }

    static Object[] spots(Object driver) throws Exception {
        Object[] units = (Object[]) Phone.field(driver, "units");
        Object[] spots = new Object[units.length];
        for (int i = 0; i < units.length; i++) spots[i] = Phone.spot(units[i]);
        return spots;
    }

    // From the start to a friendly's kick-off, the phone playing both sides: the two teams.
    static Object[] kickOff(Phone phone) throws Exception {
        // toLineup(2, 2) reaches a friendly's lineup; the phone then runs frames, up to 400, until
        // the match has built its drivers.
        phone.toMainMenu();
        phone.toLineup(2, 2);
        phone.set("controlTypes", new int[]{0, 0});
        phone.acceptLineup();
        for (int i = 0; i < 400 && phone.get("drivers") == null; i++) phone.frame();
        return (Object[]) phone.get("drivers");
    }

    @Test
    public void aFriendlyRunsToFullTimeAndTheStatisticsScreen() throws Exception {
        Phone phone = new Phone();
        Object[] drivers = kickOff(phone);
        Object[] home = spots(drivers[0]);
        Object[] away = spots(drivers[1]);
        phone.frames(300);
        // After 300 frames, more than two units on each side must have left their kick-off spots.
        assertTrue(moved(home, drivers[0]) > 2);
        assertTrue(moved(away, drivers[1]) > 2);
        // The lineup screen is accepted at half time, so the loop can reach state 8 within its
        // frame cap.
        for (int i = 0; i < 8000 && phone.num("gameState") != 8; i++) {
            phone.frame();
            if (phone.screenId() == 22 && !phone.fading()) phone.acceptLineup();
        }
        // Scores are taken at state 8 to show that they do not change on the way to the statistics
        // screen (18).
        int[] score = (int[]) ((int[]) phone.get("scores")).clone();
        phone.waitFor(18);
        assertEquals(3, phone.num("period"));
        assertTrue(phone.num("matchTime") >= 240000);
        assertArrayEquals(score, (int[]) phone.get("scores"));
    }

    @Test
    public void aBallFromOutsideTheGoalBouncesOffTheSideNettingAtFullSpeed() throws Exception {
        Phone phone = new Phone();
        kickOff(phone);
        Object ball = phone.get("ball");
        // A step from 17 units out to 14 units in, a unit behind the goal line at +z.
        System.arraycopy(new int[]{-17 << 16, 0, 81 << 16}, 0, Phone.field(ball, "prevPos"), 0, 3);
        System.arraycopy(new int[]{-14 << 16, 0, 81 << 16}, 0, Phone.field(ball, "position"), 0, 3);
        ball.getClass().getField("speed").setInt(ball, 20 << 16);
        ball.getClass().getMethod("bounce").invoke(ball);
        // After the bounce, x lies beyond -15, back on the outer side, and the speed is still 20
        // << 16, so the rebound lost none of it.
        assertTrue(Phone.spot(ball)[0] < -15 << 16);
        assertEquals(20 << 16, ball.getClass().getField("speed").getInt(ball));
    }

    @Test
    public void aTiredPlayerRunsSlower() throws Exception {
        Phone phone = new Phone();
        Object unit = ((Object[]) Phone.field(kickOff(phone)[0], "units"))[2];
        Object speed = unit.getClass().getMethod("getSpeed").invoke(unit);
        Object track = Phone.field(Phone.field(unit, "owner"), "squad");
        // Energy is kept per squad player, so the unit's slot is turned into that player's index
        // through the lineup.
        int player = ((int[]) Phone.field(track, "lineup"))[((Integer) Phone.field(unit, "slot")).intValue()];
        // Energy from full (99.0) down to 10.0.
        track.getClass().getMethod("addEnergy", new Class[]{int.class, int.class}).invoke(track, new Object[]{new Integer(player), new Integer(-89 << 16)});
        // Subtracting 89 << 16 takes full energy (99.0) down to 10.0; addEnergy clamps the result
        // to 0..FULL.
        assertTrue(((Integer) unit.getClass().getMethod("getSpeed").invoke(unit)).intValue() < ((Integer) speed).intValue());
    }
}
