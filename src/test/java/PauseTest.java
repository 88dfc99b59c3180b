/*
 * Checks pausing through Phone and the emulator. A match paused from its pause menu keeps its
 * clock and score over 200 frames, and runs on after row 0 is chosen. Hiding and showing the
 * MIDlet during a match lands on screen 4. A canvas shown again right after being hidden keeps its
 * game thread alive. Each test reads the game's static fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void aPausedMatchKeepsItsClockAndScoreUntilContinuedAndQuitReturnsToTheMenu() throws Exception {
        Phone phone = new Phone();
        MatchTest.kickOff(phone);
        // Runs up to 1000 frames until the clock has passed 20000 and the game is in state 1, so
        // the pause comes mid-match.
        for (int i = 0; i < 1000 && (phone.num("matchTime") < 20000 || phone.num("gameState") != 1); i++) phone.frame();
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor(4);
        int clock = phone.num("matchTime");
        // The score array is cloned so that later writes to the game's own array cannot change the
        // snapshot.
        int[] score = (int[]) ((int[]) phone.get("scores")).clone();
        phone.frames(200);
        assertEquals(clock, phone.num("matchTime"));
        assertArrayEquals(score, (int[]) phone.get("scores"));
        // Row 0 of the pause menu resumes play, after which the clock must move past the snapshot.
        phone.select(0);
        phone.key(Phone.FIRE);
        phone.frames(200);
        assertTrue(phone.num("matchTime") > clock);
        // Quit, and yes: back to the main menu.
        for (int i = 0; i < 1000 && (phone.num("gameState") != 1 || phone.fading()); i++) phone.frame();
        phone.quit();
    }

    @Test
    public void hidingThePhoneDuringAMatchOpensThePauseMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.toLineup(2, 2);
        phone.acceptLineup();
        // State 17 is reached before the emulator pauses and restarts the MIDlet, the same
        // lifecycle calls a real hide and show make.
        for (int i = 0; i < 2000 && phone.num("gameState") != 17; i++) phone.frame();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        phone.frames(5);
        assertEquals(4, phone.screenId());
    }

    @Test
    public void shownAgainJustAfterBeingHiddenTheGameRunsOn() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        Object canvas = phone.canvas;
        Field field = canvas.getClass().getDeclaredField("thread");
        field.setAccessible(true);
        Thread game;
        // The game thread sees the pause, then waits for the canvas while it is shown again.
        synchronized (canvas) {
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
            canvas.getClass().getMethod("start").invoke(canvas);
            // The thread field is static, so it is read with a null target after start has made
            // the new game thread.
            game = (Thread) field.get(null);
            Thread.sleep(300);
            canvas.getClass().getMethod("showNotify").invoke(canvas);
        }
        // Polls for up to one second, in 20 steps of 50 ms, for a timed sleep or wait, which a
        // thread that had ended would never show.
        for (int i = 0; i < 20 && game.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(50);
        assertEquals(Thread.State.TIMED_WAITING, game.getState());
        // Stopping and joining makes sure the game thread has ended before the test returns.
        canvas.getClass().getMethod("stop").invoke(canvas);
        game.join();
    }
}
