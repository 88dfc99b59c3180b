/*
 * Plays a friendly on one phone and types keypad codes to check what each one changes: the code
 * progress, the scores, a team standing still, the period and the game state. Before a code is
 * typed, the loops run frames until gameState reaches a given value, capped at a frame limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theKeypadCodesActInAMatchAndAWrongDigitStartsOver() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.type("832");
        // Three matching digits give progress 3, and one wrong fourth digit drops it back to 0.
        assertEquals(3, ((int[]) phone.get("cheatProgress"))[0]);
        phone.type("9");
        assertEquals(0, ((int[]) phone.get("cheatProgress"))[0]);
        phone.toLineup(2, 2);
        phone.acceptLineup();
        for (int i = 0; i < 400 && phone.num("gameState") != 17; i++) phone.frame();
        phone.key(Phone.FIRE);
        phone.frames(40);
        // The scores are cloned because the array read later is the live one that the codes
        // change.
        int[] score = (int[]) ((int[]) phone.get("scores")).clone();
        phone.type("8782272");
        // The first code adds a goal to side 1, and the second code adds one to side 0.
        assertArrayEquals(new int[]{score[0], score[1] + 1}, (int[]) phone.get("scores"));
        phone.type("7842433");
        assertArrayEquals(new int[]{score[0] + 1, score[1] + 1}, (int[]) phone.get("scores"));
        // TEATIME: the phone's team stands still, and the code shows its name for a moment.
        for (int i = 0; i < 400 && phone.num("gameState") != 1; i++) phone.frame();
        phone.type("8328463");
        assertTrue(((boolean[]) phone.get("cheatEnabled"))[0]);
        assertTrue(phone.num("cheatMessageTime") > 0);
        Object phones = ((Object[]) phone.get("drivers"))[0];
        Object player = ((Object[]) Phone.field(phones, "units"))[0];
        int[] before = Phone.spot(player);
        phone.frames(100);
        assertArrayEquals(before, Phone.spot(player));
        // Typing the same code again switches it off.
        phone.type("8328463");
        assertTrue(!((boolean[]) phone.get("cheatEnabled"))[0]);
        // SMALLMAKER ends the half, CLOCKMAKER the time.
        for (int i = 0; i < 400 && phone.num("gameState") != 1; i++) phone.frame();
        phone.type("7625562537");
        assertEquals(2, phone.num("period"));
        for (int i = 0; i < 1000 && phone.num("gameState") != 1; i++) {
            phone.frame();
            // Between halves, the lineup screen (22) is accepted once its fade ends, and the
            // kick-off (state 17) is taken with fire, so play reaches state 1 again.
            if (phone.screenId() == 22 && !phone.fading()) phone.acceptLineup();
            if (phone.num("gameState") == 17) phone.key(Phone.FIRE);
        }
        phone.type("2562562537");
        assertEquals(3, phone.num("period"));
        // State 8 is the one that aFriendlyRunsToFullTime waits for before the statistics screen.
        assertEquals(8, phone.num("gameState"));
    }
}
