import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupTest {
    static final String TSUBASA = "8782272", SUICIDE = "7842433";

    // Plays the player's match with the phone on both sides; the cheat codes either put the player
    // three goals ahead or level the score near the end of the time. Returns the highest stage of
    // the match reached: 0 regular time, 1 extra time, 2 the shoot-out.
    static int play(Phone phone, boolean level) throws Exception {
        phone.waitFor(16);
        phone.key(Phone.FIRE);
        phone.waitFor(17);
        phone.key(Phone.FIRE);
        phone.waitFor(22);
        phone.set("teamSetup", new int[]{0, 0});
        phone.acceptLineup();
        int stage = 0;
        for (int i = 0; i < 12000 && phone.screenId() != 18; i++) {
            phone.frame();
            if (phone.screenId() == 22 && !phone.fading()) phone.acceptLineup();
            int counter = phone.num("matchCounter");
            stage = Math.max(stage, counter);
            int[] score = (int[]) phone.get("scores");
            if (phone.num("gameState") != 1 || counter == 2) continue;
            if (!level && score[1] < score[0] + 3) phone.type(TSUBASA);
            if (level && score[0] != score[1] && phone.num("period") == 2
                    && phone.num("matchTime") > (counter == 0 ? 230000 : 150000)) phone.type(score[0] > score[1] ? TSUBASA : SUICIDE);
        }
        phone.waitFor(18);
        phone.key(Phone.LEFT_SOFT);
        return stage;
    }

    @Test
    public void theTopTwoOfEachGroupGoThroughAndADrawnKnockoutEndsInAShootOutWithAWinner() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.select(0);
        phone.key(Phone.FIRE);
        phone.waitFor(14);
        phone.select(1);
        phone.key(Phone.FIRE);
        phone.waitFor(15);
        phone.key(Phone.FIRE);
        for (int round = 0; round < 3; round++) {
            play(phone, false);
            phone.waitFor(19);
            if (round < 2) phone.key(Phone.LEFT_SOFT);
        }
        int[] teams = (int[]) phone.get("menuOrder");
        int[] points = new int[16];
        for (int row = 0; row < 16; row++) points[row] = ((Integer) phone.call("scoreB", new Object[]{new Integer(row)})).intValue();
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor(16);
        int[] last8 = (int[]) phone.get("menuOrder");
        assertEquals(8, last8.length);
        for (int group = 0; group < 4; group++) {
            int through = 0, lowestThrough = 99, highestOut = -1;
            for (int row = 4 * group; row < 4 * group + 4; row++) {
                boolean in = false;
                for (int k = 0; k < 8; k++) in |= last8[k] == teams[row];
                if (in) {
                    through++;
                    lowestThrough = Math.min(lowestThrough, points[row]);
                } else {
                    highestOut = Math.max(highestOut, points[row]);
                }
            }
            assertEquals(2, through);
            assertTrue(lowestThrough >= highestOut);
        }
        assertEquals(2, play(phone, true));
        int[] score = (int[]) phone.get("scores");
        assertTrue(score[0] != score[1]);
    }
}
