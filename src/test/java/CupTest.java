/*
 * Runs a cup on one phone that plays both sides, forcing results with cheat codes. It wins three
 * group rounds, then draws a knockout through to a shoot-out. It checks which teams go through,
 * how the quarter-finals pair them and that the shoot-out yields a winner. A second test feeds
 * twelve shoot-out kicks straight in and checks that the results table keeps the last ten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupTest {
    static final String TSUBASA = "8782272", CLOCKMAKER = "2562562537";

    // Plays the player's match with the phone on both sides. To win, the cheat codes put the
    // player three goals ahead; to draw, CLOCKMAKER ends the time at the kick-off of a level
    // match and of its extra time. Returns the highest stage of the match reached: 0 regular
    // time, 1 extra time, 2 the shoot-out.
    static int play(Phone phone, boolean draw) throws Exception {
        // The screens before kick-off, 16, 17 and 22, are passed by waiting for each one and
        // pressing keys.
        phone.waitFor(16);
        phone.key(Phone.FIRE);
        phone.waitFor(17);
        phone.key(Phone.FIRE);
        phone.waitFor(22);
        phone.set("controlTypes", new int[]{0, 0});
        phone.acceptLineup();
        int stage = 0;
        // The match is over when screen 18 appears; the frame cap keeps a stuck match from looping
        // forever.
        for (int i = 0; i < 12000 && phone.screenId() != 18; i++) {
            phone.frame();
            if (phone.screenId() == 22 && !phone.fading()) phone.acceptLineup();
            int counter = phone.num("matchStage"), state = phone.num("gameState");
            stage = Math.max(stage, counter);
            int[] score = (int[]) phone.get("scores");
            // While side 1 leads by fewer than three in play (state 1), the code is typed again on
            // each frame, so the lead grows to three.
            if (!draw && state == 1 && score[1] < score[0] + 3) phone.type(TSUBASA);
            // The code is typed only at a level kick-off and below stage 2, so regular time and
            // extra time end drawn while the shoot-out is played out.
            if (draw && state == 17 && counter < 2 && score[0] == score[1]) phone.type(CLOCKMAKER);
        }
        phone.waitFor(18);
        phone.key(Phone.LEFT_SOFT);
        return stage;
    }

    @Test
    public void theTopTwoOfEachGroupGoThroughAndADrawnKnockoutEndsInAShootOutWithAWinner() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.toTeamPick(1);
        phone.key(Phone.FIRE);
        for (int round = 0; round < 3; round++) {
            play(phone, false);
            phone.waitFor(19);
            if (round < 2) phone.key(Phone.LEFT_SOFT);
        }
        int[] teams = (int[]) phone.get("cupTeams");
        int[] points = new int[16];
        // The points of all 16 table rows are read before the table is left, while cupTeams still
        // lists the groups.
        for (int row = 0; row < 16; row++) points[row] = ((Integer) phone.call("cupPoints", new Object[]{new Integer(row)})).intValue();
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor(16);
        int[] last8 = (int[]) phone.get("cupTeams");
        assertEquals(8, last8.length);
        for (int group = 0; group < 4; group++) {
            int through = 0, lowestThrough = 99, highestOut = -1;
            for (int row = 4 * group; row < 4 * group + 4; row++) {
                boolean in = false;
                // A row's team is through if it appears anywhere among the last eight.
                for (int k = 0; k < 8; k++) in |= last8[k] == teams[row];
                if (in) {
                    through++;
                    lowestThrough = Math.min(lowestThrough, points[row]);
                } else {
                    highestOut = Math.max(highestOut, points[row]);
                }
            }
            assertEquals(2, through);
            // In each group, every team that went through has at least as many points as every
            // team that went out.
            assertTrue(lowestThrough >= highestOut);
        }
        // Each quarter-final pairs a group winner, ranked as the cup ranks them, with a runner-up.
        int[] order = new int[16];
        for (int row = 0; row < 16; row++) order[row] = row;
        // Each group's four rows are sorted by points; the first row of each sorted range is taken
        // as the group winner.
        for (int group = 0; group < 4; group++) phone.call("sortByKeyRange", new Object[]{order, points, new Integer(4 * group), new Integer(4 * group + 4)});
        // Consecutive entries of last8 form one quarter-final, and exactly one team of each pair
        // must be a group winner.
        for (int k = 0; k < 8; k += 2) {
            int winners = 0;
            for (int group = 0; group < 4; group++) {
                if (last8[k] == teams[order[4 * group]] || last8[k + 1] == teams[order[4 * group]]) winners++;
            }
            assertEquals(1, winners);
        }
        assertEquals(2, play(phone, true));
        int[] score = (int[]) phone.get("scores");
        assertTrue(score[0] != score[1]);
    }

    @Test
    public void aShootOutPastTenShotsShowsTheLastFiveShotsOfEachSide() throws Exception {
        Phone phone = new Phone();
        MatchTest.kickOff(phone);
        int[] table = (int[]) phone.get("shootoutResults");
        for (int shot = 0; shot < 12; shot++) {
            // Period is set to the shot index because recordShootoutKick places each kick by it;
            // shot % 3 == 0 scores shots 0, 3, 6 and 9. The kept places k = 0..9 hold shots k + 2,
            // so k = 1, 4 and 7 (shots 3, 6 and 9) expect 1, and the others expect -1.
            phone.set("period", new Integer(shot));
            phone.call("recordShootoutKick", new Object[]{Boolean.valueOf(shot % 3 == 0)});
        }
        // Shots 2 to 11: side 0 at even places, side 1 at odd ones.
        for (int k = 0; k < 10; k++) assertEquals((k + 2) % 3 == 0 ? 1 : -1, table[k]);
    }
}
