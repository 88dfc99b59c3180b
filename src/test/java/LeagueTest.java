import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

public class LeagueTest {
    // The league draws its simulated results from this source: each draw notes the pair of table
    // rows being played, which the league code has set just before.
    static final class Witness extends Random {
        final Phone phone;
        final Set pairs = new HashSet();

        Witness(Phone phone) {
            this.phone = phone;
        }

        /**
         * Only nextInt() is noted. Random's nextInt(int) and the other draws do not call it.
         */
        public int nextInt() {
            try {
                note();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            return super.nextInt();
        }

        void note() throws Exception {
            int a = phone.num("leagueHomeRow"), b = phone.num("leagueAwayRow");
            // Each pair is stored low row first, so home and away count once. A row paired with
            // itself is skipped.
            if (a != b) pairs.add(Math.min(a, b) + "-" + Math.max(a, b));
        }
    }

    @Test
    public void aSeasonPairsEveryTeamWithEveryOtherOnceAndTheTableAddsUp() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        Witness witness = new Witness(phone);
        phone.set("competitionRandom", witness);
        phone.toTeamPick(0);
        phone.key(Phone.FIRE);
        for (int round = 0; round < 15; round++) {
            phone.waitFor(16);
            // The player's own fixture is noted from the preview, as well as the simulated ones.
            witness.note();
            playRound(phone);
            phone.key(Phone.LEFT_SOFT);
        }
        phone.waitFor(24);
        // 16 teams make 16 * 15 / 2 = 120 distinct pairs.
        assertEquals(120, witness.pairs.size());
        int[] table = (int[]) phone.get("leagueTable");
        int wins = 0, losses = 0;
        for (int row = 0; row < 16; row++) {
            int won = table[3 * row + phone.num("wonColumn")], drawn = table[3 * row + phone.num("drawnColumn")];
            int lost = table[3 * row + phone.num("lostColumn")];
            // 15 rounds, one game per team in each.
            assertEquals(15, won + drawn + lost);
            assertEquals(3 * won + drawn, ((Integer) phone.call("leaguePoints", new Object[]{new Integer(row)})).intValue());
            wins += won;
            losses += lost;
        }
        // Every win is another team's loss.
        assertEquals(wins, losses);
    }

    // From the fixture preview: the phone plays the player's match, then on to the table.
    static void playRound(Phone phone) throws Exception {
        phone.waitFor(16);
        phone.key(Phone.FIRE);
        phone.waitFor(17);
        phone.key(Phone.FIRE);
        phone.playMatch();
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor(19);
    }

    @Test
    public void aRoundQuitAtTheTableAndContinuedCountsOneGamePerTeam() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.toTeamPick(0);
        phone.key(Phone.FIRE);
        playRound(phone);
        phone.quit();
        // A new cup started and left in between saves both competitions.
        phone.toTeamPick(1);
        phone.key(Phone.FIRE);
        phone.waitFor(16);
        phone.quit();
        // Play, League, continue: yes. The round starts again from its saved start.
        phone.toCompetition(0);
        phone.waitFor(20);
        phone.key(Phone.LEFT_SOFT);
        playRound(phone);
        // Still round 0: the quit round was played again, not counted twice.
        assertEquals(0, phone.num("leagueRound"));
        int[] table = (int[]) phone.get("leagueTable");
        for (int row = 0; row < 16; row++) {
            // The three columns of a row sum to one game.
            assertEquals(1, table[3 * row] + table[3 * row + 1] + table[3 * row + 2]);
        }
    }
}
