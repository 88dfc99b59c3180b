import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet
{
    private static String[] loadedStrings = null;
    public static final int[] blockSizes = new int[] {
        6, 16, 20, 16, 4, 6, 2, 2
    };
    public static Object lockA = new Object();
    public static Object renderLock = new Object();
    public static Screen currentScreen;
    public static boolean paused = false;
    public static volatile byte[] pendingData;
    public static int syncStep;
    public static int netInputRemote;
    public static int netInputLocal;
    public static int auxState;
    public static byte[] saveBuffer;
    public static boolean netFrameReady;
    public static boolean dirty;
    public static int[] counters2 = new int[3];
    public static int frameCount;
    private static final String[] playerNames = new String[] {
        "TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE"
    };
    public static int ballX;
    public static int ballY;
    public static final int scaleX = mulFixed(3801088, 32768) >> 16;
    public static final int scaleY = mulFixed(5242880, 32768) >> 16;
    public static int selection;
    private static int pendingAction;
    public static int menuIndex;
    public static Random random = new Random();
    public static int activeMenuId;
    public static int turnCount;
    public static Driver currentDriver;
    public static Driver[] drivers;
    public static int[] leftValues;
    public static int[] depths;
    public static int[] menuItems;
    public static int[] bottomValues;
    public static Track[] layers = new Track[2];
    private static Driver hero;
    private static Driver boss;
    public static Player activeTimer;
    public static int difficulty;
    public static int stateTime;
    public static int matchTime;
    public static int period;
    public static int[] scoreTable = new int[10];
    public static int[] targetPos = new int[2];
    public static int[] aimPos = new int[3];
    public static int combo;
    public static int comboTimer;
    public static boolean selectionPending;
    public static int lastAction;
    public static int activePlayer;
    public static int alarmState;
    public static int alarmTicks;
    private static Unit dialogA;
    private static Unit dialogB;
    public static int levelIndex;
    public static Player[] ghostUnits;
    public static final int[] palette = new int[] {
        6995968, 5615624, 11919360, 10277638, 8111616, 6532352,
        9484058, 8101659, 7903036, 8759874, 8823376, 9942611
    };
    public static final int[] frameDurations = new int[] {
        5, 6, 9, 5, 6, 9
    };
    public static final String[] languageNames = new String[] {
        "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"
    };
    public static final int memoryLimit = squareFixed(1048576);
    public static int bonusCount;
    public static boolean vibrationOn;
    public static boolean soundOn;
    public static final byte[] animPhases = new byte[] {
        0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0
    };
    public static final byte[] cellCodes = new byte[] {
        65, 58, 79, 69, 72, 65, 60, 57, 71, 59, 70, 69, 66, 67, 80, 52
    };
    public static final byte[] animFrames = new byte[] {
        0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3
    };
    public static final int[] animSpeeds = new int[] {
        3, 6, 5, 6, 6, 5, 6, 3, 5, 6, 6, 5, 5, 6, 5, 6
    };
    public static int cursorRow;
    public static int cursorCol;
    public static int listCount;
    public static String[] hintTexts;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    public static int hudState = 3;
    public static int difficulty2;
    public static int listTop;
    public static boolean gamePaused;
    public static Random rngB = new Random();
    public static int[] menuOrder;
    public static int[] leftOrder;
    public static final int[] pairBuf = new int[2];
    public static int selectedItem;
    public static Random random2 = new Random();
    public static int optionValue;
    public static String headerText;
    public static int textScroll;
    public static int pageIndex = 0;
    public static int zoomLevel = 1;

    private static void endTurn() {
        if (difficulty2 == 3) {
            dirty = true;
        }
        setMode(1);
    }

    private static void setIdleState() {
        advanceState(0);
    }

    private static void continueTurn() {
        if (difficulty == 2) {
            continueSwap();
            return;
        }
        setMode(1);
    }

    public static final void requestRedraw() {
        setRedraw(true);
    }

    private static void setRedraw(boolean redraw) {
        forceRepaint(redraw);
    }

    private static void stepFrame() {
        if (!gamePaused) {
            if (difficulty2 != 3) {
                int input = readInput();
                drivers[activePlayer].command = input;
            }
            boolean ready = true;
            // Linked game: both inputs come from the network frame
            if (difficulty2 == 3) {
                drivers[activePlayer].command = netInputLocal;
                drivers[1 - activePlayer].command = netInputRemote;
                // The game advances only on frames flagged netFrameReady, so local input alone
                // never moves a linked game.
                ready = netFrameReady;
            }
            if (ready) {
                updateGame();
            }
        }
    }

    private static final void updateTitleAnimation() {
        // combo sweeps from 0 to 65536 and back. With comboTimer 1, each call adds 65536 / 20 =
        // 3276, so 20 calls reach 65520 and the clamp supplies the 21st. The sign flips only at
        // the two ends.
        combo = clamp(combo + comboTimer * 65536 / 20, 0, 65536);
        if (combo == 65536 || combo == 0) {
            comboTimer *= -1;
        }
        aimPos[0] = lerpFixed(-983040, 983040, combo);
        int angle = wrapAngle(lerpFixed(-3276800, 3276800, combo));
        aimPos[1] = 786432 - mulFixed(cosFixed(angle), 393216);
    }

    private static void paintTitle(Graphics graphics) {
        if (difficulty == 18) {
            int spriteId = ensureSprite(20);
            int[] buf = pairBuf;
            // fracX maps aimPos[0] from -983040..983040 onto 0..65536. fracY maps 0..786432 the
            // same way.
            int fracX = divFixed(aimPos[0] + 983040, 1966080);
            int fracY = divFixed(aimPos[1], 786432);
            projectToScreen(-983040, 0, -5242880, buf);
            int left = buf[0];
            int top;
            int bottom = (top = buf[1]) + 4 - tileHeight(ensureTiles(15));
            projectToScreen(983040, 0, -5242880, buf);
            int width;
            // The width is rounded down to a multiple of 6 and centred. A width of 200 gives 198,
            // starting one pixel in.
            int usable = (width = buf[0] - left) / 6 * 6;
            int start;
            int end = (start = left + (width - usable) / 2) + usable;
            drawSprite(spriteId, graphics, 0, lerpFixed(start, end, fracX) - spriteWidth(spriteId) / 2, lerpFixed(top, bottom, fracY) - spriteHeight(spriteId) / 2);
        }
    }

    private static final int getTimeLimit() {
        if (activeMenuId == 0) {
            return 120000;
        }
        return 40000;
    }

    private static void updateGame() {
        tickAlarm();
        stateTime += elapsedFrameTime();
        if (!isToggleOn(0)) {
            drivers[0].handleInput();
        }
        drivers[1].handleInput();
        activeTimer.advance();
        updateCamera();
        if (difficulty == 1) {
            // Edge checks run only while the ball is inside and nobody controls it.
            if (!activeTimer.isOutOfBounds() && !activeTimer.hasController()) {
                selectMove();
            }
            // The clock does not run in the shoot-out.
            if (activeMenuId != 2) {
                matchTime += elapsedFrameTime();
                // advancePhase leaves matchTime as it is, so the threshold grows with period. With
                // the 120000 limit, period 1 ends at 120000 and period 2 at 240000.
                if (matchTime >= period * getTimeLimit()) {
                    advancePhase();
                    return;
                }
            }
        } else {
            if (difficulty == 18) {
                updateTitleAnimation();
                return;
            }
            // States 3 to 11 are timed screens that hand over after 3000. In the shoot-out every
            // one of them except 8 fades to 407.
            if (difficulty >= 3 && difficulty < 12 && stateTime >= 3000) {
                if (activeMenuId == 2) {
                    if (difficulty == 8) {
                        returnToMenu();
                        return;
                    }
                    if (difficulty == 11) {
                        clearTimer();
                        startFade(407, 1);
                        return;
                    }
                    startFade(407, 1);
                    return;
                }
                if (difficulty == 3) {
                    startFade(401, 1);
                    return;
                }
                if (difficulty == 4) {
                    startFade(402, 1);
                    return;
                }
                if (difficulty == 5) {
                    startFade(403, 1);
                    return;
                }
                if (difficulty == 6) {
                    startFade(404, 1);
                    return;
                }
                if (difficulty == 9) {
                    startFade(405, 1);
                    return;
                }
                if (difficulty == 10) {
                    startFade(406, 1);
                    return;
                }
                if (difficulty == 7) {
                    startFade(401, 1);
                    return;
                }
                if (difficulty == 11) {
                    resetRound();
                    startFade(401, 1);
                    return;
                }
                if (difficulty == 8) {
                    returnToMenu();
                }
            }
        }
    }

    public static final void restartPlay() {
        // Restarts only while no banner is showing.
        if (isIdle()) {
            if (difficulty == 17) {
                currentDriver.resetTarget();
                currentDriver.setHeading(0);
                currentDriver.opponent.setHeading(1);
                if (currentDriver.kind2 == 1) {
                    currentDriver.assignLead(currentDriver.lead.owner);
                    currentDriver.handleKeyAction();
                }
                currentDriver.lead.recover();
            } else if (difficulty == 18) {
                currentDriver.updateAnimation();
                currentDriver.setHeading(0);
                currentDriver.opponent.setHeading(1);
            } else if (difficulty == 12) {
                currentDriver.integrate();
                currentDriver.setHeading(0);
                currentDriver.opponent.setHeading(1);
            } else {
                currentDriver.resetTarget();
                currentDriver.setHeading(0);
                currentDriver.opponent.setHeading(1);
            }
            advanceState(1);
        }
    }

    // Checks the ball's last move against the four field edges
    private static void selectMove() {
        boolean penaltyMode = activeMenuId == 2;
        int[] pos = activeTimer.position;
        int[] prev = activeTimer.prevPosition;
        // Only indexes 0 and 2 take part in the edge tests; index 1 is checked against 786432 at
        // the end lines. The side edges are tested first, so a step through a corner counts as a
        // side exit.
        if (segmentsIntersect(pos[0], pos[2], prev[0], prev[2], -3801088, -5242880, -3801088, 5242880)) {
            // In the shoot-out, any exit that is not a score is recorded as a miss.
            if (penaltyMode) {
                recordChoice(false);
                return;
            }
            currentDriver = activeTimer.lastUnit.driver.opponent;
            setTargetRaw(ballX, ballY);
            return;
        }
        if (segmentsIntersect(pos[0], pos[2], prev[0], prev[2], 3801088, -5242880, 3801088, 5242880)) {
            if (penaltyMode) {
                recordChoice(false);
                return;
            }
            currentDriver = activeTimer.lastUnit.driver.opponent;
            setTargetRaw(ballX, ballY);
            return;
        }
        if (segmentsIntersect(pos[0], pos[2], prev[0], prev[2], -3801088, -5242880, 3801088, -5242880)) {
            // A crossing between -983040 and 983040 scores only if either end of the step is at or
            // below 786432. Otherwise it falls through to the restart cases.
            if (inRange(ballX, -983040, 983040) && (prev[1] <= 786432 || pos[1] <= 786432)) {
                finishRound(-1);
                return;
            }
            if (penaltyMode) {
                recordChoice(false);
                return;
            }
            // If drivers[0] touched last, drivers[1] restarts from the corner on the ball's side.
            // Otherwise drivers[0] restarts from the middle of this end line.
            if (drivers[0] == activeTimer.lastUnit.driver) {
                currentDriver = drivers[1];
                setTargetSigned(ballX, ballY);
                return;
            }
            currentDriver = drivers[0];
            setTarget(0, -5242880);
            return;
        }
        if (segmentsIntersect(pos[0], pos[2], prev[0], prev[2], -3801088, 5242880, 3801088, 5242880)) {
            if (inRange(ballX, -983040, 983040) && (prev[1] <= 786432 || pos[1] <= 786432)) {
                finishRound(1);
                return;
            }
            if (penaltyMode) {
                recordChoice(false);
                return;
            }
            if (drivers[1] == activeTimer.lastUnit.driver) {
                currentDriver = drivers[0];
                setTargetSigned(ballX, ballY);
                return;
            }
            currentDriver = drivers[1];
            setTarget(0, 5242880);
        }
    }

    private static final void addScore(int idx) {
        leftValues[idx]++;
    }

    private static int getScore(int idx) {
        return leftValues[idx];
    }

    public static final void recordShot(Driver player) {
        // Any side value other than 1, including -1, is counted in slot 0.
        depths[player.side == 1 ? 1 : 0]++;
    }

    public static final void recordCorner(Driver player) {
        menuItems[player.side == 1 ? 1 : 0]++;
    }

    public static final void recordFoul(Driver player) {
        bottomValues[player.side == 1 ? 1 : 0]++;
    }

    /**
     * -1 is the crossing at -5242880 and credits leftValues[1]. currentDriver becomes the side
     * that did not score.
     */
    private static void finishRound(int result) {
        if (result == -1) {
            addScore(1);
            currentDriver = drivers[0];
        } else {
            addScore(0);
            currentDriver = drivers[1];
        }
        if (activeMenuId == 2) {
            recordChoice(true);
            return;
        }
        advanceState(3);
        selectPhaseMove();
        setAlarm(2);
    }

    private static void setTargetRaw(int px, int py) {
        targetPos[0] = px;
        targetPos[1] = py;
        advanceState(4);
        selectPhaseMove();
    }

    public static final void startMatch(Unit dialog1, Unit dialog2) {
        targetPos[0] = 0;
        // side acts as a sign. The spot lies 4194304 toward the opponent's end, and the aim point
        // is on its end line at 5242880.
        targetPos[1] = 4194304 * dialog2.driver.opponent.side;
        aimPos[0] = 0;
        aimPos[1] = 1;
        aimPos[2] = 5242880 * dialog2.driver.opponent.side;
        combo = 0;
        comboTimer = randomDirection(random);
        currentDriver = dialog2.driver;
        advanceState(10);
        selectPhaseMove();
        setAlarm(5);
        setPlayers(dialog1, dialog2);
        boss = null;
        hero = null;
        // hero and boss are only kept for units that are not free. flushPending uses them at the
        // next score or bonus phase.
        if (!dialog1.isFree()) {
            hero = dialog1.driver;
        }
        if (!dialog2.isFree()) {
            boss = dialog2.driver;
        }
    }

    public static final void startSetPiece(Unit dialog1, Unit dialog2) {
        targetPos[0] = dialog2.position[0];
        targetPos[1] = dialog2.position[2];
        currentDriver = dialog2.driver;
        advanceState(9);
        selectPhaseMove();
        setAlarm(4);
        setPlayers(dialog1, dialog2);
        boss = null;
        hero = null;
        if (!dialog1.isFree()) {
            hero = dialog1.driver;
        }
        if (!dialog2.isFree()) {
            boss = dialog2.driver;
        }
    }

    private static void setTargetSigned(int px, int py) {
        // Snaps to the corner on the ball's side. Zero counts as positive, so px 0 picks 3801088.
        targetPos[0] = 3801088 * (px < 0 ? -1 : 1);
        targetPos[1] = 5242880 * (py < 0 ? -1 : 1);
        advanceState(5);
        selectPhaseMove();
    }

    private static void setTarget(int px, int py) {
        targetPos[0] = px;
        targetPos[1] = py;
        advanceState(6);
        selectPhaseMove();
    }

    private static final void selectPhaseMove() {
        drivers[1].setHeading(3);
        drivers[0].setHeading(3);
    }

    /**
     * Jumps to the limit of period 2, so advancePhase moves to period 3 and decides the result.
     */
    private static void advanceCounterMode() {
        if (activeMenuId <= 1) {
            period = 2;
            matchTime = period * getTimeLimit();
            advancePhase();
        }
    }

    /**
     * matchTime is set to the new period's limit first. From period 1 this reaches period 3 after
     * advancePhase.
     */
    private static void advanceCountdown() {
        if (activeMenuId <= 1) {
            period++;
            matchTime = period * getTimeLimit();
            advancePhase();
        }
    }

    private static final boolean isDraw() {
        if (isFinalStage() && leftValues[1] == leftValues[0]) {
            return true;
        }
        return false;
    }

    private static final void resetRound() {
        matchTime = 0;
        period = 1;
    }

    private static final void startModeOne() {
        activeMenuId = 1;
        markReady();
        setAlarm(3);
        advanceState(11);
    }

    private static final void clearTimer() {
        matchTime = 0;
        period = -1;
    }

    private static final void startModeTwo() {
        activeMenuId = 2;
        setArrayValues(scoreTable, 0);
        setAlarm(3);
        advanceState(11);
    }

    private static final void endRound() {
        setAlarm(3);
        advanceState(8);
    }

    /**
     * Shoot-out turns: period counts shots taken. Even values are side 0's shots and odd values
     * side 1's, so an even period means both sides have shot equally often.
     */
    private static void nextTurn() {
        period++;
        if (period % 2 == 0) {
            if (period <= 10) {
                // In the first ten shots the round ends once the lead is larger than the shots
                // each side still has. At period 6 each side has 5 - 3 = 2 left, so a lead of 3
                // ends it. After ten shots, a lead of one at an even count ends it.
                if (absValue(leftValues[1] - leftValues[0]) > 5 - period / 2) {
                    endRound();
                    return;
                }
            } else if (absValue(leftValues[1] - leftValues[0]) == 1) {
                endRound();
                return;
            }
        }
        currentDriver = drivers[period % 2];
        targetPos[0] = 0;
        targetPos[1] = 4194304 * currentDriver.opponent.side;
        aimPos[0] = 0;
        aimPos[1] = 1;
        aimPos[2] = 5242880 * currentDriver.opponent.side;
        combo = 0;
        comboTimer = randomDirection(random);
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        advanceState(18);
        drivers[1].setHeading(9);
        drivers[0].setHeading(9);
        applyView();
        sortByDepth();
    }

    /**
     * scoreTable keeps side 0 at even indexes and side 1 at odd ones, which is the layout
     * paintBoard reads. 1 is a hit, -1 a miss and 0 not taken yet.
     */
    private static final void recordChoice(boolean flag) {
        int index = GameMath.period;
        // Only the last five shots per side are kept
        if (GameMath.period >= 10) {
            for (int i = 0; i < 8; i++) {
                scoreTable[i] = scoreTable[i + 2];
            }
            index = 8 + GameMath.period % 2;
        }
        scoreTable[index] = flag ? 1 : -1;
        advanceState(10);
        selectPhaseMove();
        setAlarm(6);
    }

    /**
     * Period 3 means both periods are over. A draw in regular play leads to extra time
     * (activeMenuId 1), and a draw there leads to the shoot-out (activeMenuId 2). In the shoot-out
     * only the headings change.
     */
    private static final void advancePhase() {
        if (activeMenuId == 0) {
            if (++period == 3) {
                if (isDraw()) {
                    startModeOne();
                } else {
                    setAlarm(3);
                    advanceState(8);
                }
            } else {
                markReady();
                setAlarm(3);
                advanceState(7);
            }
        } else if (activeMenuId == 1) {
            if (++period == 3) {
                if (isDraw()) {
                    startModeTwo();
                } else {
                    setAlarm(3);
                    advanceState(8);
                }
            } else {
                markReady();
                setAlarm(3);
                advanceState(7);
            }
        }
        drivers[1].setHeading(3);
        drivers[0].setHeading(3);
    }

    private static final void returnToMenu() {
        advanceState(0);
        if (difficulty2 == 3) {
            syncStep = 0;
            closeLink();
        }
        startFade(295, 1);
    }

    public static final void markReady() {
        selectionPending = true;
    }

    /**
     * Parks the game in state 2 and keeps the phase to go back to. applySelection resumes it.
     */
    private static void setAlarmState(int action) {
        GameMath.lastAction = action;
        advanceState(2);
        continueSwap();
    }

    private static Track getMenuState() {
        return layers[activePlayer];
    }

    private static Track getBattleState() {
        return layers[1 - activePlayer];
    }

    /**
     * After advanceState, difficulty equals lastAction, so the branch below re-runs the phase that
     * was parked.
     */
    private static void applySelection() {
        rebuildObjects();
        advanceState(lastAction);
        if (difficulty == 17) {
            beginResultPhase();
        } else if (difficulty == 16) {
            beginSelectPhase();
        } else if (difficulty == 15) {
            beginMovePhase();
        } else if (difficulty == 13) {
            beginDrawPhase();
        } else if (difficulty == 12) {
            beginTurnPhase();
        } else if (difficulty == 14) {
            beginScorePhase();
        } else if (difficulty == 18) {
            beginBonusPhase();
        }
        setMode(1);
    }

    private static void chooseTrack(Track track) {
        // Cleared first because applySelection re-enters the phase for lastAction, which would
        // otherwise park in state 2 again.
        selectionPending = false;
        layers[activePlayer] = track;
        drivers[activePlayer].setTrack(track);
        // In a linked game the choice is sent and a waiting message shown. applySelection is not
        // called from here.
        if (difficulty2 == 3) {
            sendTrackChoice();
            showMessage(28);
            return;
        }
        applySelection();
    }

    /**
     * Every state change restarts stateTime, which the 3000 ms screens depend on.
     */
    private static void advanceState(int i) {
        difficulty = i;
        stateTime = 0;
    }

    public static final boolean isWaitingForInput() {
        if (difficulty == 1 && !activeTimer.hasController()) {
            return true;
        }
        return false;
    }

    private static void beginTurnPhase() {
        if (selectionPending) {
            setAlarmState(12);
            return;
        }
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        advanceState(12);
        drivers[1].setHeading(4);
        drivers[0].setHeading(4);
        applyView();
        sortByDepth();
    }

    /**
     * A boss whose kind2 is 1 is not assigned. Instead it raises selectionPending, so the calling
     * phase waits for a track choice. Objects are rebuilt only when a lead was assigned.
     */
    private static final void flushPending() {
        boolean flag = false;
        if (hero != null) {
            hero.assignLead(hero.tempLead);
            hero = null;
            flag = true;
        }
        if (boss != null) {
            if (boss.kind2 == 1) {
                selectionPending = true;
            } else {
                boss.tempLead.reset();
                boss.assignLead(boss.tempLead);
                flag = true;
            }
            boss = null;
        }
        if (flag) {
            rebuildObjects();
        }
    }

    private static void beginBonusPhase() {
        flushPending();
        if (selectionPending) {
            setAlarmState(18);
            return;
        }
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        advanceState(18);
        drivers[1].setHeading(9);
        drivers[0].setHeading(9);
        applyView();
        sortByDepth();
    }

    private static void beginScorePhase() {
        flushPending();
        if (selectionPending) {
            setAlarmState(14);
            return;
        }
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        advanceState(14);
        drivers[1].setHeading(7);
        drivers[0].setHeading(7);
        applyView();
        sortByDepth();
    }

    private static void beginDrawPhase() {
        if (selectionPending) {
            setAlarmState(13);
            return;
        }
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        advanceState(13);
        drivers[1].setHeading(5);
        drivers[0].setHeading(5);
        applyView();
        sortByDepth();
    }

    public static final void cancelSelection() {
        if (activeMenuId == 2) {
            recordChoice(false);
        }
    }

    public static final void beginDrawToSelect(Unit dialog, int posX, int posY) {
        if (activeMenuId == 2) {
            recordChoice(false);
            return;
        }
        targetPos[0] = posX;
        targetPos[1] = posY;
        currentDriver = dialog.driver;
        beginSelectPhase();
    }

    private static void beginSelectPhase() {
        if (selectionPending) {
            setAlarmState(16);
            return;
        }
        advanceState(16);
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        drivers[1].setHeading(8);
        drivers[0].setHeading(8);
        applyView();
    }

    private static void beginMovePhase() {
        if (selectionPending) {
            setAlarmState(15);
            return;
        }
        activeTimer.setTarget(targetPos[0], 0, targetPos[1]);
        advanceState(15);
        drivers[1].setHeading(6);
        drivers[0].setHeading(6);
        applyView();
        sortByDepth();
    }

    /**
     * Headings reset before the pending check. The ball goes to 0,0,0 with no controller, under
     * banner 1.
     */
    private static void beginResultPhase() {
        selectPhaseMove();
        if (selectionPending) {
            setAlarmState(17);
            return;
        }
        activeTimer.setTarget(0, 0, 0);
        activeTimer.controller = null;
        advanceState(17);
        drivers[1].setHeading(2);
        drivers[0].setHeading(2);
        setAlarm(1);
        applyView();
        sortByDepth();
    }

    private static int computeFrameDelay() {
        // This is the clock in the top bar. 240000 of matchTime shows as 5400000; matchTime 60000
        // shows as 1350000.
        return lerpFixed(0, 5400000, divFixed(matchTime, 240000));
    }

    public static final int elapsedFrameTime() {
        // Capped at 100, so a long stall moves the match, state and banner timers by at most 100
        // per frame.
        return minInt(FrameClock.elapsed(), 100);
    }

    public static final void notifyDriverDone(Driver player) {
        if (player == drivers[activePlayer]) {
            handleLocalDone();
        }
    }

    private static void tickAlarm() {
        if (alarmState != 0) {
            alarmTicks += elapsedFrameTime();
            // Past 3000 the banner is gone and its units are released. getFadeAlpha and
            // isInAlarmWindow use the same 500, 2500 and 3000 marks.
            if (alarmTicks > 3000) {
                clearPlayers();
            }
        }
    }

    private static boolean isIdle() {
        if (alarmState == 0) {
            return true;
        }
        return false;
    }

    private static boolean isInAlarmWindow() {
        if (alarmState != 0 && alarmTicks > 500 && alarmTicks < 2500) {
            return true;
        }
        return false;
    }

    private static void setAlarm(int type) {
        GameMath.alarmState = type;
        alarmTicks = 0;
    }

    private static void setPlayers(Unit a, Unit b) {
        GameMath.dialogA = a;
        GameMath.dialogB = b;
    }

    private static void expireAlarm() {
        // Jumping to 2500 starts the 500 ms slide-out at once.
        alarmTicks = 2500;
    }

    private static void clearPlayers() {
        alarmState = 0;
        dialogB = null;
        dialogA = null;
    }

    // Slide-in during the first 500 ms, slide-out during the last 500 ms
    private static int getFadeAlpha() {
        // alarmTicks 250 gives 32768. Anything from 500 to 2500 gives 65536, 2750 gives 32768
        // again and 3000 gives 0.
        int alpha = minInt(alarmTicks * 65536 / 500, 65536);
        if (alarmTicks > 2500) {
            alpha = maxInt(0, minInt((3000 - alarmTicks) * 65536 / 500, 65536));
        }
        return alpha;
    }

    private static void paintBoard(Graphics graphics) {
        int font;
        int fontH = fontHeight(font = getFont(41));
        int bigFont;
        int bigFontH = fontHeight(bigFont = getFont(42));
        int tileSet;
        int tileW = tileWidth(tileSet = ensureTiles(11));
        int tileH = tileHeight(tileSet);
        int spriteId = ensureSprite(20);
        int boxSize = 4 + spriteWidth(spriteId);
        int barH;
        // topShift goes from barH down to 0 as the fade rises, sliding the bar down from above.
        // The bottom bar slides up the same way.
        int topShift = lerpFixed(barH = 2 * tileH, 0, getFadeAlpha());
        drawBlobField(graphics, 0, -topShift, 240, barH, 1787167, 3309367);
        drawColorLine(graphics, 0, -topShift + barH + 1, 239, -topShift + barH + 1, 1787167);
        int topY = barH / 2 - topShift;
        if (alarmState == 2) {
            graphics.setColor(16777215);
            drawFontString(font, graphics, getString(74), 120, topY - fontH / 2, 17);
        } else if (alarmState == 4) {
            graphics.setColor(16777215);
            drawFontString(font, graphics, getString(75), 120, topY - fontH / 2, 17);
        } else if (alarmState == 5) {
            graphics.setColor(16777215);
            drawFontString(font, graphics, getString(76), 120, topY - fontH / 2, 17);
        } else {
            drawFontString(bigFont, graphics, new StringBuffer().append("#").append(formatTime(computeFrameDelay())).toString(), 120, topY - bigFontH / 2, 17);
        }
        // Banners from state 4 up need a bar twice as tall, for two names or two shoot-out rows.
        if (alarmState >= 4) {
            barH = 4 * tileH;
        }
        int bottomShift = lerpFixed(barH, 0, getFadeAlpha());
        drawBlobField(graphics, 0, 320 - barH + bottomShift, 240, barH, 1787167, 3309367);
        drawColorLine(graphics, 0, 320 - barH - 2 + bottomShift, 239, 320 - barH - 2 + bottomShift, 1787167);
        int bottomY = 320 - barH / 2 + bottomShift;
        if (alarmState == 2) {
            graphics.setColor(16777215);
            drawMenuEntry(graphics, activeTimer.lastUnit, bottomY);
            return;
        }
        if (alarmState != 4 && alarmState != 5) {
            if (alarmState == 6) {
                // Penalty shoot-out: one row of result boxes per side
                int rowY = 320 + bottomShift - barH / 4;
                int side = 2;
                while (--side >= 0) {
                    int trackId = drivers[side].trackId;
                    drawTile(tileSet, graphics, trackId, 5, rowY - tileH / 2);
                    graphics.setColor(16777215);
                    drawFontString(font, graphics, getStageTitle(trackId), 5 + (tileW + 2), rowY - fontH / 2, 20);
                    int attempt = 5;
                    while (--attempt >= 0) {
                        // attempt 4 is the rightmost box and attempt 0 the leftmost. Each box is
                        // followed by a 2 pixel gap.
                        int boxX = 237 - (5 - attempt) * (2 + boxSize);
                        fillColorRect(graphics, boxX, rowY - boxSize / 2, boxSize, boxSize, 2250018);
                        int result;
                        // 1 draws the sprite, -1 draws a bar and 0 leaves the box empty.
                        if ((result = scoreTable[(attempt << 1) + side]) == 1) {
                            drawSprite(spriteId, graphics, 0, boxX + 2, rowY + 2 - boxSize / 2);
                            continue;
                        }
                        if (result == -1) {
                            int lineY = rowY - 2;
                            int lineW = boxSize - 4;
                            boxX += 2;
                            drawColorLine(graphics, boxX, lineY + 1, boxX + lineW, lineY + 1, 16769792);
                            drawColorLine(graphics, boxX, lineY + 2, boxX + lineW, lineY + 2, 16769792);
                            graphics.setColor(0);
                            graphics.drawLine(boxX, lineY + 1, boxX, lineY + 2);
                            graphics.drawLine(boxX + lineW, lineY + 1, boxX + lineW, lineY + 2);
                            graphics.drawLine(boxX + 1, lineY, boxX + lineW - 1, lineY);
                            graphics.drawLine(boxX + 1, lineY + 3, boxX + lineW - 1, lineY + 3);
                        }
                    }
                    rowY -= barH / 2;
                }
            } else {
                String text = new StringBuffer().append(getScore(1)).append(":").append(getScore(0)).toString();
                int textW = measureString(bigFont, text);
                int digitW = measureChar(font, '0');
                // The row is tile, gap, text, gap, tile, with each gap tileW + 2 + digitW wide.
                // textW 30, tileW 16 and digitW 8 give 82 pixels, so startX is 79. Side 1's score
                // and tile come first.
                int startX = (240 - (textW + 2 * tileW + 4 + 2 * digitW)) / 2;
                drawTile(tileSet, graphics, drivers[1].trackId, startX, bottomY - tileH / 2);
                int textX;
                drawFontString(bigFont, graphics, text, textX = startX + (tileW + 2 + digitW), bottomY - bigFontH / 2, 20);
                drawTile(tileSet, graphics, drivers[0].trackId, textX + (2 + textW + digitW), bottomY - tileH / 2);
            }
            return;
        }
        graphics.setColor(16711680);
        // States 4 and 5 show dialogA in red above dialogB in white.
        drawMenuEntry(graphics, dialogA, bottomY - barH / 4);
        graphics.setColor(16777215);
        drawMenuEntry(graphics, dialogB, bottomY + barH / 4);
    }
}
