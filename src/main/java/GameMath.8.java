import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A MIDlet that keeps the game state in static fields. It covers menu flow, save records, link
 * messages, math helpers and confetti drawing.
 */
public final class GameMath extends MIDlet {
    private static int[] bitmapCache = new int[108];
    private static int[] bitmapCacheSizes = new int[12];
    private static final byte[][] byteBanks = new byte[3][];
    private static String[] labels = null;
    private static final byte[] flagBytes = new byte[2];
    private static final short[][] shortTables = new short[3][];
    private static final int[][] frameOffsets = new int[19][];
    public static final int[] blockSizes = new int[]{6, 16, 20, 16, 4, 6, 2, 2};
    private static final int[] cellFlags = new int[42];
    public static int keyState;
    public static Object renderLock = new Object();
    public static Screen currentScreen;
    public static boolean paused = false;
    public static int phase;
    public static int elapsedMs;
    public static int lastKey;
    public static int lastKey2;
    public static byte[] saveBuffer;
    public static int frameCount2;
    public static boolean soundOn2;
    public static boolean dirty;
    private static byte[] btBuffer;
    public static int[] cameraPos = new int[3];
    public static int[] counters2 = new int[3];
    public static int[] enemyX = new int[12];
    private static final int[] counters = new int[5];
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int focusedIndex = -1;
    private static boolean confirmPending;
    public static final int scaleY = mulFixed(5 << 20, 32768) >> 16;
    public static int viewX;
    private static int[] buffer64 = new int[64];
    private static int bufPos;
    private static int bufLen;
    public static int anchorY;
    public static Random random = new Random();
    public static int frameTimer;
    public static Driver activePlayer;
    public static Driver[] teamDrivers;
    public static int[] bottomValues;
    public static Track[] layers = new Track[2];
    private static Driver hero;
    private static Driver boss;
    public static Player activeTimer;
    public static int difficulty;
    public static int dirtyY;
    public static int dirtyWidth;
    public static int bonusTime;
    public static int[] ballPositions;
    public static int[] scoreTable = new int[10];
    public static int[] colors = new int[3];
    public static int comboTimer;
    public static int actionCount;
    private static Unit dialogA;
    private static Unit dialogB;
    public static int activeMenuId;
    private static Player[] cupMatches;
    private static int cupRound;
    private static int cupSeed;
    public static final int[] frameDurations = new int[]{5, 6, 9, 5, 6, 9};
    public static final int memoryLimit = squareFixed(1048576);
    public static int currentLevel;
    public static boolean backlightEnabled;
    private static final int[] cellStateTable = new int[10];
    private static final byte[][] partCounts = new byte[2][];
    private static final byte[][][] partData = new byte[2][][];
    private static final byte[][] cellTables = new byte[2][];
    private static final byte[][] partNames = new byte[2][];
    public static final byte[] animPhases = new byte[]{0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0};
    private static int inputKey;
    public static int columnBase;
    public static int rowBase;
    private static int modeNone = 0;
    private static int modeWin = 1;
    private static int difficulty3 = 2;
    public static int hudState = 3;
    public static int difficulty2;
    public static int subState;
    public static boolean confirmNeeded;
    private static Track cachedPanel;
    private static int cachedIndex;
    private static boolean bothReady;
    private static Track activeMenu;
    public static int[] menuOrder;
    private static int confirmResult;
    private static int[] confirmOptions;
    private static int inputDelay;
    private static int focusIndex;
    private static boolean aReady;
    private static Track activeScene;
    public static int[] leftOrder;
    private static int fadeLevel;
    private static int[] colorBuf;
    private static int bgColor;
    private static int gapSize;
    public static final int[] pairBuf = new int[2];
    public static int aStat;
    public static Random rngB = new Random();
    private static final byte[] confettiSpeeds = new byte[]{3, 3, 4, 4, 5, 5};
    private static final short[] confettiX = new short[64];
    private static final short[] confettiY = new short[64];
    private static final byte[] confettiFrame = new byte[64];
    public static int bStat;
    private static int mixStep;
    private static int menuResultI;
    private static int frameCount;
    public static int flagW;
    public static int frameDelay = 5;
    public static int columnCount;
    public static final int[] handleSlots = new int[8];
    public static String statusText;
    public static int MODE_MENU = 0;
    public static int MODE_GAME = 1;
    public static int MODE_PAUSE = 2;
    public static int defaultStyle = 1;
    public static int kindFourth = 2;

    private static void resetMenu() {
        subState = 0;

        disconnect();
        startFade(256, 28);
    }

    private static boolean isMenuActive() {
        if (subState != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void showRosterMenu() {
        subState = 3;
        showSelectEntry(layers[1].primary, layers[0].primary, 20);
    }

    private static void continueRoster() {
        showTeamMenu();
    }

    private static void showTeamMenu() {
        subState = 2;
        showTeamEntry(
            currentSaveEntry(), 20);
    }

    private static void continueTeam() {
        showSwapMenu();
    }

    private static void showSwapMenu() {
        subState = 7;
        refreshMenu();
    }

    private static void continueSwap() {
        // With difficulty2 at 3, phase is reset to 0 before the menu refreshes.
        if (difficulty2 == 3) {
            phase = 0;
        }
        refreshMenu();
    }

    private static final void refreshMenu() {
        showSaveEntry(
            currentSaveEntry(), 20);
    }

    private static void handleSaveInput(Track track) {
        // subState 4 is checked before difficulty2, so it wins when both match.
        if (subState == 4) {
            applyTrack(track);
        } else if (difficulty2 == 3) {
            setInitialMode();
            buildPauseMenu(28);
        } else if (subState == 7) {
            enterGame();
        }
    }

    private static void showSavedEntry(int i) {
        showLoadEntry(
            currentSaveEntry(), i, currentSaveEntry().getPair(i), 20);
    }

    private static void updateEntry(int i, int i2) {
        // An i2 of -1 leaves the pair unchanged, but the menu still refreshes.
        if (i2 != -1) {
            currentSaveEntry().setPair(i, i2);
        }
        refreshMenu();
    }

    private static void enterGame() {
        subState = 4;
        enterGameScreen();
    }

    private static void resolveMatch() {
        int i = getCounter(0);
        int oppScore = getCounter(1);
        if (difficulty2 == 0) {
            // A tie stores modeWin. Otherwise the higher of counters 0 and 1 gets modeNone and the
            // lower gets difficulty3, and the second call receives the mirrored outcome.
            setResultA(
                bgColor,
                i == oppScore ? modeWin : (i > oppScore ? modeNone : difficulty3));
            setResultA(
                gapSize,
                i == oppScore ? modeWin : (i > oppScore ? difficulty3 : modeNone));
        } else if (difficulty2 == 1) {
            setResultB(
                inputDelay,
                i == oppScore ? modeWin : (i > oppScore ? modeNone : difficulty3));
            setResultB(focusIndex, i == oppScore ? modeWin
                    : (i > oppScore ? difficulty3 : modeNone));
        }
        showResults(1);
    }

    private static void showResults(int i) {
        setMusicTrack(44);
        subState = 5;
        continueAction(i);
    }

    private static void advanceMatch() {
        if (difficulty2 == 0) {
            pickNextPair();
        } else if (difficulty2 == 1) {
            pickNextB();
        } else {
            buildPlayMenu(28);
        }
    }

    private static void processPending() {
        // Clearing the flag first lets the screen shown below raise a new prompt. subState picks
        // which screen to restore, and states not listed show nothing.
        confirmNeeded = false;
        if (subState == 4) {
            continueGame();
        } else if (subState == 2) {
            showTeamMenu();
        } else if (subState == 3) {
            showRosterMenu();
        } else if (subState == 5) {
            showResults(20);
        } else if (subState == 6) {
            gameOver();
        } else if (subState == 8) {
            startStageA();
        } else if (subState == 7) {
            showSwapMenu();
        }
    }


    private static boolean canSave() {
        return true;
    }

    // ---- Persistence ----
    private static void writeSaveData(DataOutputStream dataOutputStream) throws IOException {
        // readSaveData reads the same fields in the same order behind the same flags. A change
        // here must be mirrored there, or existing records misread.
        dataOutputStream.writeBoolean(aReady);
        if (aReady) {
            dataOutputStream.writeInt(fadeLevel);
            writeIntArray(dataOutputStream, colorBuf);
            activeScene.writeTrack(dataOutputStream);
            writeIntArray(dataOutputStream, leftOrder);
        }
        dataOutputStream.writeBoolean(bothReady);
        if (bothReady) {
            dataOutputStream.writeInt(confirmResult);
            writeIntArray(dataOutputStream, confirmOptions);
            activeMenu.writeTrack(dataOutputStream);
            writeIntArray(dataOutputStream, menuOrder);
        }
    }

    private static void readSaveData(DataInputStream dataInputStream) throws IOException {
        // If a read fails part way, the fields already read keep their new values, because
        // loadGame swallows the exception.
        aReady = dataInputStream.readBoolean();
        if (aReady) {
            fadeLevel = dataInputStream.readInt();
            colorBuf = readIntArray(dataInputStream);
            activeScene = Track.readTrack(dataInputStream);
            leftOrder = readIntArray(dataInputStream);
        }
        bothReady = dataInputStream.readBoolean();
        if (!bothReady) {
            return;
        }
        confirmResult = dataInputStream.readInt();
        confirmOptions = readIntArray(dataInputStream);
        activeMenu = Track.readTrack(dataInputStream);
        menuOrder = readIntArray(dataInputStream);
    }

    private static void saveGame() {
        try {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("SaveTournamentStore", false);
                // The old record and then the whole store are removed, so the new store's first
                // addRecord gets ID 1, which is the ID loadGame reads. Errors are ignored because
                // the store may not exist yet.
                recordStore.deleteRecord(1);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                try {
                    // recordStore is still null if opening failed, and the resulting exception is
                    // caught too.
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            RecordStore.deleteRecordStore("SaveTournamentStore");
        } catch (Exception e4) {
        }
        if (canSave()) {
            RecordStore recordStore = null;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                writeSaveData(dataOutputStream);
                dataOutputStream.close();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore = RecordStore.openRecordStore("SaveTournamentStore", true);
                recordStore.addRecord(byteArray, 0, byteArray.length);
                recordStore.closeRecordStore();
            } catch (Exception e5) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e6) {
                }
            }
        }
    }

    private static void loadGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SaveTournamentStore", false);
            // A missing store or record lands in the catch and leaves the current state unchanged.
            byte[] record = recordStore.getRecord(1);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            readSaveData(dataInputStream);
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    private static Track currentSaveEntry() {
        // difficulty2 values 0 and 1 select the entries that writeSaveData persists. Any other
        // value uses cachedPanel, which is not saved.
        if (difficulty2 == 0) {
            return activeScene;
        }
        if (difficulty2 == 1) {
            return activeMenu;
        }
        return cachedPanel;
    }

    private static int currentSaveCount() {
        return currentSaveEntry().primary;
    }

    private static int currentSaveSize() {
        return currentSaveEntry().secondary;
    }

    private static String currentSaveLabel() {
        if (difficulty2 == 0) {
            // fadeLevel is shown 1-based.
            return formatMessage(getString(312), Integer.toString(fadeLevel + 1));
        }
        // confirmResult 0..2 gets a numbered label and 3..5 a fixed string. Values above 5 index
        // past the array.
        if (confirmResult < 3) {
            return formatMessage(getString(312), Integer.toString(confirmResult + 1));
        }
        return new String[]{getString(313), getString(314), getString(315)}[confirmResult - 3];
    }

    // Applies a received packet according to the current link phase
    private static void handleMessage() {
        // The paused side steps through phases 1, 3 and 5 and the other side through 2, 4 and 6,
        // mirroring each other. Byte 0 has already matched lastKey2 in pollInput, and the payload
        // starts at byte 2.
        if (paused) {
            if (phase == 1) {
                cachedIndex = saveBuffer[2];
                byte side = saveBuffer[3];
                // The received track goes into the first config here, and the unpaused side puts
                // its own entry first, so both sides place the unpaused side's track first.
                setSideConfigs(new Track(cachedIndex, side), 1, currentSaveEntry(), 1);
                phase = 3;
                return;
            }
            if (phase == 3) {
                int[] iArr = getOtherView().values;
                int iLength = iArr.length;
                while (--iLength >= 0) {
                    // Each value is copied from one signed byte, so only -128..127 survive the
                    // transfer. The array length decides how many payload bytes are read.
                    iArr[iLength] = saveBuffer[2 + iLength];
                }
                if (subState == 4) {
                    phase = 7;
                    // 1 - actionCount picks the other side's driver, so actionCount must be 0 or 1
                    // here.
                    teamDrivers[1 - actionCount].buildNodes(getOtherView());
                    dispatchState();
                    return;
                }
                phase = 0;
                enterGame();
                return;
            }
            if (phase == 5) {
                getOtherView().secondary = saveBuffer[2];
                phase = 3;
                return;
            }
            // Any other phase carries the elapsed time at offset 2.
            elapsedMs = readInt2(saveBuffer, 2);
            return;
        }
        if (phase == 2) {
            cachedIndex = saveBuffer[2];
            byte side = saveBuffer[3];
            Track track = new Track(cachedIndex, side);
            setSideConfigs(currentSaveEntry(), 1, track, 1);
            // Seeding from the received byte makes this side's random sequence follow the seed the
            // peer sent.
            random.setSeed(saveBuffer[4]);
            phase = 4;
            return;
        }
        if (phase == 4) {
            int[] iArr = getOtherView().values;
            int iLength = iArr.length;
            while (--iLength >= 0) {
                iArr[iLength] = saveBuffer[2 + iLength];
            }
            if (subState == 4) {
                phase = 7;
                teamDrivers[1 - actionCount].buildNodes(getOtherView());
                dispatchState();
                return;
            }
            phase = 0;
            enterGame();
            return;
        }
        if (phase == 6) {
            getOtherView().secondary = saveBuffer[2];
            phase = 4;
            return;
        }
        elapsedMs = readInt2(saveBuffer, 2);
    }

    private static int pollInput() {
        int iTransfer = transfer();
        if (iTransfer == 0) {
            if (phase != 0) {
                // A packet is handled only when its first byte matches lastKey2. On a mismatch the
                // state is left untouched and soundOn2 stays false.
                soundOn2 = (saveBuffer[0] & 255) == lastKey2;
                if (soundOn2) {
                    dirty = false;
                    handleMessage();
                    nextSequence();
                }
            }
            return 0;
        }
        soundOn2 = false;
        if (subState == 4) {
            // During play, a result of 7 raises the prompt only when difficulty isn't 2 and dirty
            // is clear, and each accepted packet clears dirty. Other nonzero results always try. A
            // pending confirm or an active fade suppresses both.
            if (!confirmNeeded && !isFading(-1) && (iTransfer != 7 || difficulty != 2 && !dirty)) {
                requestConfirm(false);
            }
        } else if (iTransfer != 7 && keyState == 5) {
            requestConfirm(true);
        }
        return iTransfer;
    }

    private static boolean canPlayerAct() {
        if (subState == 4) {
            if (difficulty != 0 && difficulty != 2 && !confirmNeeded) {
                return true;
            }
        } else if (difficulty2 == 3) {
            if (keyState == 5 && !confirmNeeded) {
                return true;
            }
        }
        return false;
    }

    private static void requestConfirm(boolean includeResults) {
        if (!canPlayerAct()) {
            return;
        }
        // confirmNeeded blocks repeat prompts until processPending clears it.
        confirmNeeded = true;
        if (includeResults) {
            buildHelpMenu(0);
        } else {
            startFade(270, 1);
        }
    }

    private static String expandTemplate(String localeKey) {
        String s = replaceAll(
                replaceAll(replaceAll(
                        replaceAll(
                                replaceAll(replaceAll(replaceAll(localeKey, "%L", getString(316)), "%R",
                                        getString(317)), "%A", getString(318)),
                                "%S", getString(319)),
                        "%C", getString(320)),
                "%I", getString(321)),
                "%N", getString(322));

        return s;
    }

    // ---- Math helpers ----
    public static final int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return value < 0 ? -value : value;
    }

    private static int minInt(int i, int min) {
        return i < min ? i : min;
    }

    private static int maxInt(int i, int max) {
        return i > max ? i : max;
    }

    public static final boolean bothNonNegative(int i, int j) {
        if (i < 0 || j < 0) {
            return false;
        }
        return true;
    }

    public static final int sign2(int sign) {
        // Zero counts as positive.
        return sign < 0 ? -1 : 1;
    }

    public static final int wrapInt(int value, int from, int to) {
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up by the range:
        // wrapInt(-1, 0, 10) computes -1 % 10 = -1 and then returns 9. The result lies in [from,
        // to), and to equal to from divides by zero.
        return (value = from + ((value - from) % (to - from))) < from ? value + (to - from) : value;
    }

    private static long wrapLong(long value, long from, long to) {
        return (value = from + ((value - from) % (to - from))) < from ? value + (to - from) : value;
    }

    public static final int clampInt(int val, int min, int max) {
        return val < min ? min : (val > max ? max : val);
    }

    private static boolean rangeOverlaps(int a1, int a2, int b1, int b2) {
        // Endpoints are inclusive, and both ranges must be given low to high. Ranges that only
        // touch count as overlapping.
        if ((b1 >= a1 && b1 <= a2) || (a1 >= b1 && a1 <= b2)) {
            return true;
        }
        return false;
    }

    public static final boolean rectsOverlap(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh) {
        // Edges at x + w are included, so rectangles that share an edge overlap.
        if (rangeOverlaps(ax1, ax1 + aw, bx1, bx1 + bw) &&
            rangeOverlaps(ay1, ay1 + ah, by1, by1 + bh)) {
            return true;
        }
        return false;
    }

    public static final boolean pointInRect(int rx, int ry, int rw, int rh, int px, int py) {
        // Both far edges count, so a rect covers w + 1 by h + 1 points.
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    private static int absDiff(int i, int i2) {
        return absValue(i - i2);
    }

    private static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    private static boolean inRangeUnordered(int value, int rangeA, int rangeB) {
        // Either bound may be the larger one; equal bounds match only that value.
        if (rangeA < rangeB) {
            return value >= rangeA && value <= rangeB;
        }
        return value >= rangeB && value <= rangeA;
    }



    public static final int randomRange(Random random2, int min, int max) {
        // The result lies in [min, max): the remainder of nextInt() has a magnitude below max -
        // min, so Math.abs cannot overflow. max equal to min throws ArithmeticException.
        return min + Math.abs(random2.nextInt() % (max - min));
    }

    private static boolean randomBool(Random random2) {
        return (random2.nextInt() & 1) == 1;
    }

    public static final boolean randomChance(Random random2, int pct) {
        // A pct of 0 never succeeds, and a pct of 100 or more always does.
        return randomRange(random2, 0, 100) < pct;
    }

    private static int randomSign(Random random2) {
        return randomBool(random2) ? -1 : 1;
    }

    private static void shuffleArray(Random rnd, int[] array, int startIndex, int endExclusive) {
        int tmp;
        for (int i = startIndex; i < endExclusive; i++) {
            // j is drawn from the whole range on every step. An equal start and end performs no
            // swaps.
            int j = randomRange(rnd, startIndex, endExclusive);
            tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    private static Player[] resizeArray(Player[] oldArray, int newSize) {
        Player[] newArray = new Player[newSize];
        // Shrinking drops the tail, and growing leaves the new slots null.
        System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
        return newArray;
    }

    // ---- Time formatting ----
    private static String formatTime(int ms) {
        // Minutes are not wrapped at the hour. For example, 125000 ms gives 2 and 5, shown as
        // "02:05".
        int minutes = ((ms / 1000) / 60);
        int seconds = ((ms / 1000) % 60);
        return new StringBuffer().append(padLeft(Integer.toString(minutes), 2, '0')).append(":").append(padLeft(Integer.toString(seconds), 2, '0')).toString();
    }

    private static void resetConfettiFrame() {
        enqueueEvent(458752);
    }

    private static void handleMenuAction(int menuActionId) {
        switch (menuActionId) {
            case 0:
                resetRound();
                startRound();
                return;
            default:
                return;
        }
    }


    private static void drawSegment(Graphics graphics, int x1, int y1, int z1, int x2, int y2, int z2) {
        // Depth is capped at a fixed distance past cameraPos[2] before projecting.
        int z1Adjusted = minInt(z1, cameraPos[2] + 5242880);
        int z2Adjusted = minInt(z2, cameraPos[2] + 5242880);
        int[] outCoords = pairBuf;
        projectToScreen(x1, y1, z1Adjusted, outCoords);
        int sx1 = outCoords[0];
        // pairBuf is shared, so the first point is copied out before the second projection
        // overwrites it.
        int sy1 = outCoords[1];
        projectToScreen(x2, y2, z2Adjusted, outCoords);
        graphics.drawLine(sx1, sy1, outCoords[0], outCoords[1]);
    }

    private static void drawRay(Graphics graphics, int x1, int y1, int z1) {
        int defaultZ = minInt(z1, cameraPos[2] + 5242880);
        int[] array = pairBuf;
        // The start point is whatever the last projectToScreen left in pairBuf, so this must
        // follow a projection of the ray's origin.
        int toX = array[0];
        int toY = array[1];
        projectToScreen(x1, y1, defaultZ, array);
        graphics.drawLine(toX, toY, array[0], array[1]);
    }

    private static void drawCircle(Graphics g, int x, int y, int z, int radius) {
        drawArc(g, x, y, z, radius, 0, 360);
    }

    private static void drawArc(Graphics g, int x, int y, int z, int radius, int startAngle, int arcAngle) {
        drawArcFill(g, x, y, z, radius, startAngle, arcAngle, true);
    }

    private static void drawArcFill(Graphics g, int x, int y, int z, int radius, int startAngle, int arcAngle, boolean outline) {
        int[] screenPos = pairBuf;
        projectToScreen(x, y, z, screenPos);
        int centerSX = screenPos[0];
        int centerSY = screenPos[1];
        projectToScreen(x + radius, y, z, screenPos);
        // Radii come from projecting points one radius away, along x for the horizontal radius and
        // along -z for the vertical. The arc box is twice each radius.
        int rx = absValue(centerSX - screenPos[0]);
        projectToScreen(x, y, z - radius, screenPos);
        int rz = absValue(centerSY - screenPos[1]);
        if (outline) {
            g.drawArc(centerSX - rx, centerSY - rz, rx * 2, rz * 2, startAngle, arcAngle);
        } else {
            g.fillArc(centerSX - rx, centerSY - rz, rx * 2, rz * 2, startAngle, arcAngle);
        }
    }


    private static void drawOverlay(Graphics g) {
        // Later calls paint over earlier ones, so the confetti ends up on top.
        drawBackdrop(g);
        paintTitle(g);
        renderObjects(g);
        drawFootHud(g);
        drawConfetti(g);
    }

    private static void awardWinner() {
        aStat += GameCanvas.getFrameTime();
        // The camera follows the active player's focus only when difficulty is 12..16 and
        // activePlayer is teamDrivers[actionCount]. Otherwise it tracks the timer's controller or,
        // without one, the timer itself.
        if (difficulty < 12 || difficulty >= 17 || activePlayer != teamDrivers[actionCount]) {
            if (activeTimer.controller == null) {
                setCurrent2(activeTimer.position[0], activeTimer.position[2]);
                interpolate(200);
                return;
            }
            setCurrent2(activeTimer.controller.position[0], activeTimer.controller.position[2]);
            interpolate(500);
            return;
        }
        setCurrent2(activePlayer.focus.position[0], activePlayer.focus.position[2]);
        interpolate(500);
    }

    // ---- Confetti ----
    private static void setConfettiMode(int mode) {
        bStat = mode;
    }

    private static void initConfetti() {
        if (bStat == 0) {
            return;
        }
        // All 64 particles start on the same speed index, and each draws its own index only at its
        // first respawn.
        byte b = (byte) randomRange(rngB, 0, confettiSpeeds.length);
        int i = 64;
        while (true) {
            int index = i - 1;
            if (index >= 0) {
                resetConfetti(index, b);
                i = index;
            } else {
                return;
            }
        }
    }

    private static final void resetConfetti(int i, byte b) {
        confettiX[i] = (short) randomRange(rngB, 0, 240);
        confettiY[i] = (short) randomRange(rngB, 0, 320);
        confettiFrame[i] = b;
    }

    private static void drawConfetti(Graphics g) {
        // Only mode 1 draws, while initConfetti fills positions for any nonzero mode.
        if (bStat != 1) {
            return;
        }
        g.setColor(3193048);
        int i = 64;
        while (--i >= 0) {
            // Java evaluates arguments left to right, so the line starts at the old position and
            // the compound assignments then move the particle: x drops by half the speed and y
            // grows by the full speed, e.g. speed 5 gives x -= 2 and y += 5.
            g.drawLine(confettiX[i], confettiY[i], confettiX[i] -= confettiSpeeds[confettiFrame[i]] / 2,
                    confettiY[i] += confettiSpeeds[confettiFrame[i]]);
            // The frame byte is both the speed index and the remaining lifetime, so a particle
            // slows as it ages (indices 5 down to 0 read 5,5,4,4,3,3) and respawns once it drops
            // below 0; new indices come from 0..5, which keeps the lookup in bounds.
            if (--confettiFrame[i] < 0) {
                resetConfetti(i, (byte) randomRange(rngB, 0, confettiSpeeds.length));
            }
        }
    }

    // ---- Menu builders ----
    private static void openConfirmMenu(int i) {
        setMusicTrack(45);
        int iDefaultDetailHandle = defaultDetailHandle();
        if (difficulty2 == 3) {
            phase = 7;
        }
        scheduleDefaultCommand(iDefaultDetailHandle, i);
    }

    // ---- Panel builders ----
    private static void showPanel(int iEntry, int i, int itemCount, int i2) {
        int uiNode = openTitled(24, getString(22));
        setFramed(false);
        setSubHandle(uiNode, allocSlotWithValues(24, iEntry, i, itemCount));
        setSubValue(uiNode, 0, 11);
        scheduleDefaultCommand(uiNode, i2);
    }

    private static void showSaveEntry(Track track, int i) {
        int iOpenTitled = openTitled(22, getString(23));
        setFramed(false);
        menuResultI = allocSlotFor(22, track);
        setSubHandle(iOpenTitled, menuResultI);
        scheduleDefaultCommand(iOpenTitled, i);
    }

    private static void showLoadEntry(Track track, int iEntry, int i, int nextState) {
        int iOpenTitled = openTitled(23, getString(24));
        setFramed(false);
        frameCount = openChoice(23, track, iEntry, i);
        setSubHandle(iOpenTitled, frameCount);
        setSubValue(iOpenTitled, 1, 10);
        scheduleDefaultCommand(iOpenTitled, nextState);
    }

    private static void showTextEntry(int value, String title, int menuId, int nextState) {
        int iOpenTitled = openTitled(value, title);
        setFramed(false);
        mixStep = allocateSlot(value, menuId);
        setSubHandle(iOpenTitled, mixStep);
        setSubValue(iOpenTitled, 1, 10);
        scheduleDefaultCommand(iOpenTitled, nextState);
    }

    private static void showSelectEntry(int i, int i2, int i3) {
        int iOpenTitled = openTitled(16, currentSaveLabel());
        setFramed(false);
        int iAllocateSlot = allocateSlot(16, MODE_GAME);
        setSelectTarget(i, i2);
        setSubHandle(iOpenTitled, iAllocateSlot);
        setSubValue(iOpenTitled, 0, 11);
        setSubValue(iOpenTitled, 1, 16);
        scheduleDefaultCommand(iOpenTitled, i3);
    }

    private static void showPlayerList(int nextState) {
        showPlayerPanel(false, nextState);
    }

    private static void showPlayerPanel(boolean isTeam, int nextState) {
        int iOpenTitled = openTitled(19, isTeam ? getRoundLabelB() : getRoundLabel());
        setFramed(false);
        // This local labels hides the static field of the same name. W, T and L line up with the
        // count columns written at indices 2..4.
        String[] labels = {"", getString(25), "W", "T", "L", "P"};
        // The widest title is picked by character count among stages 0..3. On a tie the higher
        // index stays.
        int stageIdx = 0;
        int longestName = 0;
        for (int i = 3; i >= 0; i--) {
            int namePixels = getStageTitle(i).length();
            if (namePixels > longestName) {
                longestName = namePixels;
                stageIdx = i;
            }
        }
        // Drop the W/T/L columns when the widest row does not fit the screen
        boolean wide = labels.length * 2 * 2 + measureString(ensureFontLoaded(41),
                getStageTitle(stageIdx) + "00000000" + Integer.toString(labels.length)) < 232;
        if (!wide) {
            // The narrow layout keeps only rank, name and P. The score is still written to the
            // last column.
            labels = new String[]{"", getString(25), "P"};
        }
        int activeMap = openRowTable(labels.length);
        setTableRows(isTeam ? 4 : 16);
        setRowName(0, labels[0], 24);
        int col = labels.length;
        while (--col >= 1) {
            setRowName(col, labels[col], 20);
        }
        int firstEnabled = 0;
        if (isTeam) {
            int n = 4;
            int[] order = rangeArray(0, n);
            int[] keys = new int[16];
            int k = 16;
            while (k-- > 0) keys[k] = scoreB(k);
            sortByKey(order, keys);
            for (int r = n; r-- > 0; ) {
                int si = order[r];
                int map = menuOrder[si];
                setCellText(r, 0, Integer.toString(r + 1));
                setCellText(r, 1, getStageTitle(map));
                setCellText(r, labels.length - 1, padLeft(Integer.toString(scoreB(si)), 2, '0'));
                if (wide) {
                    // Writes hudState columns starting at index 2, which matches the six-column
                    // header only while hudState is 3.
                    for (int cs = hudState; cs-- > 0; )
                        setCellText(r, 2 + cs, padLeft(Integer.toString(getCountB(si, cs)), 2, '0'));
                }
                setRowFlag(r, isSlotEmpty(map) ? 1 : 0);
            }
        } else {
            int n = 16;
            int[] order = rangeArray(0, n);
            int[] keys = new int[16];
            int k = 16;
            while (k-- > 0) keys[k] = scoreA(k);
            sortByKey(order, keys);
            for (int r = n; r-- > 0; ) {
                int si = order[r];
                int map = leftOrder[si];
                setCellText(r, 0, Integer.toString(r + 1));
                setCellText(r, 1, getStageTitle(map));
                setCellText(r, labels.length - 1, padLeft(Integer.toString(scoreA(si)), 2, '0'));
                if (wide) {
                    for (int cs = hudState; cs-- > 0; )
                        setCellText(r, 2 + cs, padLeft(Integer.toString(getCount(si, cs)), 2, '0'));
                }
                setRowFlag(r, isSlotEmpty(map) ? 1 : 0);
                // Rows run from the bottom up, so firstEnabled ends at the top-most flagged row,
                // or 0 if none is flagged. setTopRow then scrolls there.
                if (isSlotEmpty(map)) firstEnabled = r;
            }
        }
        setSubHandle(iOpenTitled, activeMap);
        setSubValue(iOpenTitled, 0, 11);
        setSubValue(iOpenTitled, 1, 16);
        scheduleDefaultCommand(iOpenTitled, nextState);
        if (!isTeam) {
            setTopRow(firstEnabled);
        }
    }
}
