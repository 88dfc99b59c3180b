import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {
    public static final int[] poolSizes = {6, 16, 20, 16, 4, 6, 2, 2};
    public static Object lockA = new Object();
    public static Object lockB = new Object();
    public static Screen gCanvas;
    public static boolean bCanvas = false;
    public static volatile byte[] loadBuffer;
    public static int fetchMode;
    public static byte[] dataBytes;
    private static int bufferCursor;
    public static int[] cameraPos = new int[3];
    public static int[] viewMatrix = new int[12];
    public static int[] translationMatrix = new int[12];
    public static int[] rotationMatrix = new int[12];
    public static int cameraNearZ;
    public static int cameraFarZ;
    private static final String[] _t = {"TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE"};
    private static final boolean[] _CHEATFLAG = new boolean[1];
    private static final int[] _CHEATPRO = new int[5];
    private static int activeCheat = -1;
    private static int cheatMessageTime;
    public static int intersectX;
    public static int intersectY;
    private static int fadeMask;
    private static int fadeDuration;
    private static int pendingState;
    private static int pendingSubstate;
    private static int fadeMode;
    private static int fadeRemaining;
    public static final byte[] poseFrames = {1, 2, 3, 3, 7, 9, 23, 22, 22, 23, 24, 18, 19, 23, 6, 7, 8, 8, 9, 10, 23, 16, 17, 18,
            18, 19, 20, 23};
    private static int currentMusic = -1;
    private static boolean soundActive;
    /**
     * The field spans ±58.0 by ±80.0 (3801088 and 5242880 in 16.16). At half scale that gives 29
     * and 40 px.
     */
    public static final int radarHalfWidth = fixedMul(3801088, 32768) >> 16;
    public static final int radarHalfHeight = fixedMul(5242880, 32768) >> 16;
    public static int radarLeft;
    public static int radarTop;
    private static int[] loadQueue = new int[64];
    private static int loadQueueHead;
    private static int loadQueueTail;
    public static int loadedCount;
    public static int queuedCount;
    public static Random rng = new Random();
    public static int matchCounter;
    public static int arenaId;
    public static Team attackingTeam;
    public static Team[] teams;
    public static int[] scores;
    public static int[] teamTotals;
    public static int[] teamCounters;
    public static int[] teamBonuses;
    public static TeamInfo[] teamInfos = new TeamInfo[2];
    public static Actor ball;
    public static int gameState;
    public static int gameSubstate;
    public static int roundIndex;
    public static int roundCount;
    public static int[] teamSetup;
    public static int[] configValues = new int[10];
    public static int[] sideData = new int[2];
    public static int[] menuData = new int[3];
    public static int optionIndex;
    public static int optionOffset;
    public static boolean hintVisible;
    public static int teamChoice;
    public static int playerTeam;
    public static int overlayMode;
    public static int menuRow;
    public static int menuColumn;
    public static Actor[] actors;
    private static int loadStep;
    public static final int[] kitColors = {6995968, 5615624, 11919360, 10277638, 8111616, 6532352, 9484058, 8101659, 7903036,
            8759874, 8823376, 9942611};
    public static final int[] difficultySteps = {5, 6, 9, 5, 6, 9};
    public static final String[] languageNames = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    public static final int scaledUnit = scaleFixed(1048576);
    public static int frameCounter;
    public static boolean vibrationEnabled;
    public static boolean soundOption;
    public static final byte[] cycleIndices = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0};
    private static int loadPhase = 1;
    public static int gameMode;
    public static int matchType;
    public static boolean matchEnded;
    private static TeamInfo opponentInfo;
    private static boolean cupMode;
    public static final int[] projected = new int[2];
    public static Random auxRandom = new Random();
    public static int matchSeed;
    public static final int[] slotValues = new int[8];
    public static int PH_INTRO = 0;
    public static int PH_SELECT = 1;
    public static int PH_RESULT = 2;

    // Moves the camera until both goal lines fit on screen.
    private static void computeCameraLimits() {
        int topImage = image(7);
        int bottomImage = image(8);
        // The near goal line must project no lower than the combined height of these two images
        // from the screen top.
        int margin = imageHeight(topImage) + imageHeight(bottomImage);
        cameraNearZ = -5898240;
        cameraFarZ = 5898240;
        // Both searches move the camera depth in steps of 1.0 (65536) from -90.0 and +90.0, and
        // stop only when their condition holds. The far search starts only after the near one
        // succeeds.
        while (true) {
            setCameraDepth(0, cameraNearZ);
            if (project(0, 0, -5898240, projected) && projected[1] - margin <= 0) {
                while (true) {
                    setCameraDepth(0, cameraFarZ);
                    // The goal line at z = +90.0 must project at or below the bottom edge (y >=
                    // 320).
                    if (project(0, 0, 5898240, projected) && projected[1] >= 320) {
                        return;
                    }
                    cameraFarZ -= 65536;
                }
            }
            cameraNearZ += 65536;
        }
    }

    // Projects a world point to screen coordinates; false if it lies behind the camera.
    public static final boolean project(int x, int y, int z, int[] out) {
        int[] view = new int[3];
        // The view matrix is rebuilt on every call from cameraPos and rotationMatrix, so a change
        // to either shows on the next projection.
        setTranslation(translationMatrix, -cameraPos[0], -cameraPos[1], -cameraPos[2]);
        multiplyMatrix(translationMatrix, rotationMatrix, viewMatrix);
        transformPoint(new int[]{x, y, z}, viewMatrix, view);
        int viewX = view[0];
        int viewY = view[1];
        int depth;
        // The view looks down -Z, so depth is -z. Points at or behind the camera plane set out to
        // (0, 0) and return false.
        if ((depth = -view[2]) <= 0) {
            fillArray(out, 0);
            return false;
        }
        // Uses a focal length of 130 px, with the origin moved to the centre of the 240x320
        // screen. Y is negated because screen y grows downward. Example: view (1.0, 0, -2.0) gives
        // 130 * 0.5 = 65, so x = 185. The product 130 * ratio is taken before the shift, so it
        // overflows int once |viewX / depth| passes about 252.
        out[0] = 130 * fixedDiv(viewX, depth) >> 16;
        out[1] = -130 * fixedDiv(viewY, depth) >> 16;
        out[0] += 120;
        out[1] += 160;
        return true;
    }

    // Key code of the phone keypad key that carries the given letter.
    private static final int keyForChar(char letter) {
        // Maps an upper-case letter A to Z to a MIDP number-key code on the standard phone keypad.
        // 'A' to 'O' go three per key from '2' (50), 'P' to 'S' go on '7', 'T' to 'V' on '8', and
        // 'W' to 'Z' on '9'. Example: 'T' gives 55 + 4 / 4 = 56, the '8' key.
        if (letter >= 'W') {
            return 57;
        }
        if (letter >= 'P') {
            return 55 + (letter - 80) / 4;
        }
        return 50 + (letter - 65) / 3;
    }

    /**
     * Each code in _t keeps its own progress in _CHEATPRO. A matching key advances it and any
     * other key resets it to 0. Matching is by key, not by letter, so "TEATIME" is entered as
     * 8-3-2-8-4-6-3.
     */
    private static void onCheatKey(int key) {
        int cheat = 5;
        while (--cheat >= 0) {
            if (keyForChar(_t[cheat].charAt(_CHEATPRO[cheat])) == key) {
                if (++_CHEATPRO[cheat] == _t[cheat].length()) {
                    _CHEATPRO[cheat] = 0;
                    // Index 0 is the only toggle cheat. applyActionCheat always returns false, so
                    // the message and timer are set only when cheat 0 flips.
                    if (cheat < 1 ? toggleCheat(cheat) : applyActionCheat(cheat)) {
                        activeCheat = cheat;
                        // Counted down by Clock.delta() in updateCheatMessage. The message shows
                        // while this stays above 0.
                        cheatMessageTime = 1000;
                    }
                }
                continue;
            }
            _CHEATPRO[cheat] = 0;
        }
    }

    private static boolean isCheatMessageShown() {
        if (cheatMessageTime > 0) {
            return true;
        }
        return false;
    }

    private static String cheatName(int cheat) {
        return (new String[]{text(8), text(9), text(10), text(11), text(12)})[cheat];
    }

    private static void updateCheatMessage() {
        if (isCheatMessageShown()) {
            cheatMessageTime -= Clock.delta();
        }
    }

    private static void drawCheatMessage(Graphics graphics) {
        if (isCheatMessageShown()) {
            shadeRect(graphics, 0, 0, 240, 320, 0);
            StringBuffer buffer = new StringBuffer(cheatName(activeCheat));
            if (activeCheat < 1) {
                buffer.append(' ').append(_CHEATFLAG[activeCheat] ? text(13) : text(14));
            }
            graphics.setColor(16777215);
            drawString(font(41), graphics, buffer.toString(), 120, 160, 65);
        }
    }

    private static boolean isCheatEnabled(int cheat) {
        return _CHEATFLAG[cheat];
    }

    private static final boolean applyActionCheat(int cheat) {
        // Action cheats do nothing while gameState is 0.
        if (gameState != 0) {
            if (cheat == 3) {
                awardGoal(-1);
            } else if (cheat == 4) {
                awardGoal(1);
            } else if (cheat == 1) {
                applySmallCheat();
            } else if (cheat == 2) {
                applyClockCheat();
            }
        }
        return false;
    }

    private static final boolean toggleCheat(int cheat) {
        if (cheat < 1) {
            _CHEATFLAG[cheat] = !_CHEATFLAG[cheat];
            return true;
        }
        return false;
    }

    // Parameter along the first segment where the two lines cross, or -65536 if they are parallel.
    private static int intersectionParam(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator;
        if ((denominator = fixedMul(y4 - y3, x2 - x1) - fixedMul(x4 - x3, y2 - y1)) == 0) {
            return -65536;
        }
        // The result is the 16.16 parameter t along (x1,y1)-(x2,y2): 0 is the first point and 1.0
        // (65536) the second.
        return fixedDiv(fixedMul(x4 - x3, y1 - y3) - fixedMul(y4 - y3, x1 - x3), denominator);
    }

    public static final boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int param;
        if ((param = intersectionParam(x1, y1, x2, y2, x3, y3, x4, y4)) == -65536) {
            intersectX = 0;
            intersectY = 0;
            return false;
        }
        intersectX = x1 + fixedMul(param, x2 - x1);
        intersectY = y1 + fixedMul(param, y2 - y1);
        // Each segment is range-checked on one axis only. When the second segment is horizontal,
        // its x range and the first segment's y range are used; otherwise it is the reverse.
        // intersectX and intersectY stay set even when false is returned, except for parallel
        // lines, which zero them.
        if (y3 == y4) {
            if (between(intersectY, y1, y2) && between(intersectX, x3, x4)) {
                return true;
            }
            return false;
        }
        if (between(intersectY, y3, y4) && between(intersectX, x1, x2)) {
            return true;
        }
        return false;
    }

    private static void fadeToState(int state, int mask) {
        // Fades out over 500 and then switches to state 36, with the requested state as substate.
        // A zero mask skips the fade and switches at once.
        if (mask != 0) {
            fadeMask = mask;
            pendingState = 36;
            pendingSubstate = state;
            fadeDuration = 500;
            fadeRemaining = 500;
            fadeMode = 2;
            return;
        }
        fadeMask = mask;
        pendingState = 36;
        pendingSubstate = state;
        fadeDuration = 0;
        fadeRemaining = 0;
        fadeMode = 0;
        setState(pendingState, pendingSubstate);
    }

    private static void startFade(int mask, int duration) {
        // A nonzero mask needs a positive duration, because fadeLevel divides by fadeDuration.
        if (mask != 0) {
            fadeMask = mask;
            fadeDuration = duration;
            fadeRemaining = duration;
            fadeMode = 1;
            return;
        }
        fadeMask = mask;
        fadeDuration = 0;
        fadeRemaining = 0;
        fadeMode = 0;
    }

    private static boolean isFading(int mask) {
        if (fadeRemaining > 0 && (fadeMask & mask) != 0) {
            return true;
        }
        return false;
    }

    private static final int fadeLevel() {
        // Mode 1 fades in, with the level falling from 1.0 to 0. Mode 2 fades out, with the level
        // rising. Example: duration 500 with 125 remaining in mode 2 gives 375 * 65536 / 500 =
        // 49152 (0.75).
        if (fadeMode == 1) {
            return fadeRemaining * 65536 / fadeDuration;
        }
        if (fadeMode == 2) {
            return (fadeDuration - fadeRemaining) * 65536 / fadeDuration;
        }
        return 0;
    }

    private static int fadeLevelFor(int mask) {
        if (isFading(mask)) {
            return fadeLevel();
        }
        return 0;
    }

    private static void updateFade() {
        if (fadeMode != 0) {
            fadeRemaining = max(fadeRemaining - Clock.delta(), 0);
            if (fadeRemaining == 0) {
                // Only a fade-out carries a pending state, and it is applied once the remaining
                // time reaches 0.
                if (fadeMode == 2) {
                    fadeMode = 0;
                    setState(pendingState, pendingSubstate);
                    return;
                }
                fadeMode = 0;
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        // Draws only while a fade with bit 1 in its mask is running; -1 matches any mask.
        if (isFading(-1) && isFading(1)) {
            fadeRect(graphics, 0, 0, 240, 320, 0, fadeMode == 2, fadeLevel());
        }
    }

    private static int animFrame(int animation, int frame) {
        return animFrames[animation * 7 + frame];
    }

    public static final int spriteFrame(int animation, int variant, int frame, int side) {
        // spriteFrames is laid out as [animation][3 variants][7 frames]. Side -1 mirrors the frame
        // as 26 - value.
        int value = spriteFrames[animation * 3 * 7 + variant * 7 + frame];
        if (side == -1) {
            value = 26 - value;
        }
        return value;
    }

    public static final int spriteOffsetY(int animation, int variant, int frame, int side) {
        // Offsets are stored as an (x, y) pair of 16.16 fractions per frame, so mirroring takes
        // 1.0 - value.
        int value = spriteOffsets[1 + 2 * (animation * 3 * 7 + variant * 7 + frame)];
        if (side == -1) {
            value = 65536 - value;
        }
        return value;
    }

    public static final int spriteOffsetX(int animation, int variant, int frame, int side) {
        int value = spriteOffsets[2 * (animation * 3 * 7 + variant * 7 + frame)];
        if (side == -1) {
            value = 65536 - value;
        }
        return value;
    }

    private static String labelText(int index) {
        return (new String[]{text(15), text(16), text(17), text(18), text(19), text(20), text(21)})[index];
    }

    /**
     * poseFrames holds 4 animations of 7 frames. Side -1 mirrors the frame as 26 - value. The
     * five-frame reversal applies when side and facing are both -1, or when side is not -1 and
     * facing is 1.
     */
    public static final int poseFrame(int animation, int frame, int facing, int side) {
        int value = poseFrames[animation * 7 + frame];
        if (side == -1) {
            value = 26 - value;
            if (facing == -1) {
                value--;
                // Reverses the frame within its block of five (5k+1 to 5k+5). Example: 7 becomes
                // 6, then 5 + (5 - 1) = 9. In the same way 6 and 10 swap, and 8 maps to itself.
                value = 5 * (value / 5) + (5 - value % 5);
            }
        } else if (facing == 1) {
            value--;
            value = 5 * (value / 5) + (5 - value % 5);
        }
        return value;
    }

    public static final int poseOffsetY(int animation, int frame, int facing, int side) {
        // Flipped under the same side and facing combinations as poseFrame, so the frame and this
        // offset stay matched.
        int value = poseOffsets[1 + 2 * (animation * 7 + frame)];
        if (side == -1) {
            if (facing == -1) {
                value = 65536 - value;
            }
        } else if (facing == 1) {
            value = 65536 - value;
        }
        return value;
    }

    public static final int poseOffsetX(int animation, int frame, int side) {
        // Unlike the offset above, this one depends only on side.
        int value = poseOffsets[2 * (animation * 7 + frame)];
        if (side == -1) {
            value = 65536 - value;
        }
        return value;
    }

    private static void applySoundOption() {
        stopAllSounds();
        soundActive = soundOption;
        resumeMusic();
    }

    public static final void resumeMusic() {
        if (currentMusic != -1 && soundActive) {
            playSound(sound(currentMusic), -1);
            return;
        }
        if (currentMusic != -1) {
            stopSound(sound(currentMusic));
        }
    }

    private static void vibrateShort() {
        if (vibrationEnabled) {
            vibrate(100);
        }
    }

    private static void playMusic(int music) {
        // -1 means no music. Asking for the track already current is ignored, so it keeps playing
        // without a restart.
        if (currentMusic != -1 && music != currentMusic) {
            stopSound(sound(currentMusic));
        }
        if (currentMusic != music) {
            currentMusic = music;
            if (currentMusic != -1 && soundActive) {
                playSound(sound(currentMusic), -1);
            }
        }
    }

    private static void resetRadarPosition() {
        // radarLeft and radarTop are the radar centre, since field coordinates are centred on 0.
        // This keeps a 4 px margin from the right and bottom edges: 236 - 29 = 207 and 316 - 40 =
        // 276.
        radarLeft = 236 - radarHalfWidth;
        radarTop = 316 - radarHalfHeight;
    }

    private static void drawHud(Graphics graphics) {
        drawRadar(graphics);
        drawPlayerPanel(graphics);
        drawTargetArrow(graphics);
        drawMatchNumber(graphics);
        drawScore(graphics);
        if (overlayMode != 0) {
            drawOverlay(graphics);
        }
    }

    public static final Player activePlayer() {
        // There is no controlled player during states 3 to 12.
        if (gameState >= 3 && gameState <= 12) {
            return null;
        }
        if (teams[playerTeam].controller == null) {
            return null;
        }
        return teams[playerTeam].controller.player;
    }

    public static final Actor currentTarget() {
        if (gameState >= 3 && gameState < 12) {
            return null;
        }
        if (teams[playerTeam].hasTarget()) {
            return teams[playerTeam].target;
        }
        return null;
    }

    // Arrow at the screen edge pointing from the ball towards the current target.
    private static final void drawTargetArrow(Graphics graphics) {
        Actor target;
        if ((target = currentTarget()) != null && !target.hasFlag(4)) {
            int angle = atan2(target.pos[0] - ball.pos[0], target.pos[2] - ball.pos[2]);
            // Places the arrow on an ellipse of half the screen size around the centre, clamped to
            // the screen. Example: angle 0 gives x = 120 + 120 = 240.
            int x = clamp(120 + (240 * cos(angle) / 2 >> 16), 0, 240);
            int y = clamp(160 + (320 * sin(angle) / 2 >> 16), 0, 320);
            int[] anchors = {33, 40, 10, 24, 17, 20, 6, 36};
            int[] transforms = {0, 2, 4, 3, 1, 5, 5, 0};
            int direction = Actor.direction8(angle);
            drawSpriteFrame(sprite(27), graphics, direction % 2, x, y, transforms[direction], anchors[direction]);
        }
    }

    private static final void drawPlayerPanel(Graphics graphics) {
        Player player;
        if ((player = activePlayer()) != null) {
            int nameFont;
            int nameFontHeight = fontHeight(nameFont = font(43));
            int barImage;
            int barHeight = imageHeight(barImage = image(5));
            int icons;
            int iconHeight = tileHeight(icons = tileset(12));
            int panelHeight = 2 + max(nameFontHeight + barHeight + 2, iconHeight);
            int hintShown;
            if ((hintShown = hintVisible && gameState != 7 ? 1 : 0) != 0) {
                panelHeight += iconHeight;
            }
            int panelY = 320 - slide(panelHeight, 0, panelOffset());
            if (hintShown != 0) {
                drawTile(icons, graphics, 5, 2, panelY);
                panelY += iconHeight;
            }
            // An energy of 99.0 (6488064) fills the 72 px bar.
            int barWidth = player.energy() * 72 / 6488064;
            drawImage(barImage, graphics, 2, panelY, 20);
            graphics.setColor(16776960);
            graphics.fillRect(5, panelY + 3, barWidth, 5);
            graphics.setColor(13150216);
            graphics.drawLine(5, panelY + 3, 5 + barWidth - 1, panelY + 3);
            int nameY = panelY + (barHeight + 2);
            graphics.setColor(16310326);
            drawString(nameFont, graphics, player.name(), 4, nameY, 20);
            int iconX = 4 + (2 + stringWidth(nameFont, player.name()));
            int status = player.statusFlags();
            int iconY = nameY + (nameFontHeight + 2 - iconHeight);
            // Bits 4 and 8 share one icon slot, with 8 taking precedence. Bits 1 and 2 share the
            // next slot, with 2 taking precedence.
            if ((status & 0xc) != 0) {
                drawTile(icons, graphics, (status & 8) != 0 ? 7 : 6, iconX, iconY);
                iconX += tileWidth(icons);
            }
            if ((status & 3) != 0) {
                drawTile(icons, graphics, (status & 2) != 0 ? 14 : 19, iconX, iconY);
            }
            if (!player.hasFlag(4)) {
                int angle = atan2(player.pos[0] - ball.pos[0], player.pos[2] - ball.pos[2]);
                int arrowX = clamp(120 + (240 * cos(angle) / 2 >> 16), 0, 240);
                int arrowY = clamp(160 + (320 * sin(angle) / 2 >> 16), 0, 320);
                int[] offsets = {-32768, -65536, -65536, -65536, -65536, -32768, -65536, 0, -32768, 0, 0, 0, 0, -32768, 0,
                        -65536};
                int direction = Actor.direction8(player.facing);
                int arrowSprite = sprite(19);
                // Each direction has an (x, y) pair of 16.16 fractions of the sprite size, from 0
                // to -1.0, which shifts the sprite back from its point.
                int drawX = arrowX + (offsets[2 * direction] * spriteWidth(arrowSprite) >> 16);
                int drawY = arrowY + (offsets[1 + 2 * direction] * spriteHeight(arrowSprite) >> 16);
                drawSpriteTransformed(arrowSprite, graphics, Player.arrowFrames[direction], drawX, drawY,
                        Player.arrowTransforms[direction]);
            }
        }
    }

    // Field coordinates (16.16) to radar pixels.
    private static final int toRadarX(int x) {
        return radarLeft + (fixedMul(x, 32768) >> 16);
    }

    private static final int toRadarY(int y) {
        return radarTop + (fixedMul(y, 32768) >> 16);
    }

    private static final void drawRadarRect(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawRect(toRadarX(x1), toRadarY(y1), toRadarX(x2) - toRadarX(x1), toRadarY(y2) - toRadarY(y1));
    }

    private static final void drawRadarLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(toRadarX(x1), toRadarY(y1), toRadarX(x2), toRadarY(y2));
    }

    private static final void drawRadarCircle(Graphics graphics, int x, int y, int radius) {
        int left = toRadarX(x - radius);
        int top = toRadarY(y - radius);
        int right = toRadarX(x + radius);
        int bottom = toRadarY(y + radius);
        int width = right - left;
        int height = bottom - top;
        // Width and height are forced odd (14 becomes 15, 15 stays 15), so the arc is symmetric
        // about the centre pixel.
        graphics.drawArc(left, top, width - width % 2 + 1, height - height % 2 + 1, 0, 360);
    }

    private static final void drawRadarDot(Graphics graphics, int x, int y, int color) {
        int dotX = toRadarX(x);
        int dotY = toRadarY(y);
        // The half-intensity outline is drawn first, then the full-colour 2x2 core on top, giving
        // a plus-shaped dot.
        graphics.setColor(blendColor(color, 0, 32768));
        graphics.fillRect(dotX - 1, dotY, 4, 2);
        graphics.fillRect(dotX, dotY - 1, 2, 4);
        graphics.setColor(color);
        graphics.fillRect(dotX, dotY, 2, 2);
    }

    private static final void drawRadar(Graphics graphics) {
        // Recomputed every frame so the radar slides with the panel offset.
        radarTop = 320 - slide(4 + radarHalfHeight, 0, panelOffset());
        graphics.setColor(16777215);
        drawRadarRect(graphics, -3801088, -5242880, 3801088, 5242880);
        // Penalty areas are ±34.0 wide and run from the goal line at 80.0 in to 56.0.
        drawRadarRect(graphics, -2228224, -5242880, 2228224, -3670016);
        drawRadarRect(graphics, -2228224, 3670016, 2228224, 5242880);
        drawRadarLine(graphics, -3801088, 0, 3801088, 0);
        drawRadarCircle(graphics, 0, 0, 917504);
        // Opponents are drawn first so own players and the ball stay on top. Own members must be
        // Players because of the cast below.
        int index = teams[1 - playerTeam].members.length;
        while (--index >= 0) {
            Actor member = teams[1 - playerTeam].members[index];
            drawRadarDot(graphics, member.pos[0], member.pos[2], 16711680);
        }
        int ownIndex = teams[playerTeam].members.length;
        while (--ownIndex >= 0) {
            Actor member = teams[playerTeam].members[ownIndex];
            drawRadarDot(graphics, member.pos[0], member.pos[2], ((Player) member).logic.isSelected() ? 16776960 : 255);
        }
        drawRadarDot(graphics, ball.pos[0], ball.pos[2], 16777215);
    }

    private static final void drawMatchNumber(Graphics graphics) {
        int icons = tileset(11);
        int textFont = font(42);
        int iconHeight = tileHeight(icons);
        int centerY = 2 + max(fontHeight(textFont), iconHeight) / 2;
        drawString(textFont, graphics, new StringBuffer().append("#").append(padNumber(matchNumber())).toString(), 2, centerY, 6);
    }

    private static final void drawScore(Graphics graphics) {
        int icons = tileset(11);
        int scoreFont = font(42);
        int iconHeight = tileHeight(icons);
        int iconWidth = tileWidth(icons);
        String score = new StringBuffer().append(teamScore(playerTeam)).append(":").append(teamScore(1 - playerTeam)).toString();
        int scoreWidth = stringWidth(scoreFont, score);
        int digitWidth = charWidth(scoreFont, '0');
        // Right-aligned so that two icons, a digit width of padding on each side of the score and
        // three 2 px gaps (6) end exactly at x = 240.
        int left = 240 - (6 + 2 * iconWidth + 2 * digitWidth + scoreWidth);
        int centerY = 2 + max(fontHeight(scoreFont), iconHeight) / 2;
        drawTile(icons, graphics, teams[playerTeam].badge, left, centerY - iconHeight / 2);
        int textX;
        // Anchor 6 is VCENTER | LEFT, so the text is centred on centerY like the icons.
        drawString(scoreFont, graphics, score, textX = left + (2 + iconWidth + digitWidth), centerY, 6);
        drawTile(icons, graphics, teams[1 - playerTeam].badge, textX + (2 + scoreWidth + digitWidth), centerY - iconHeight / 2);
    }

    private static void queueDelays(int count) {
        while (--count >= 0) {
            enqueueLoad(0);
        }
    }

    // Ring buffer of load commands: high 16 bits select the kind, low 16 bits the index.
    private static void enqueueLoad(int command) {
        // At most 63 commands can be pending, because a 64th makes tail equal head and the queue
        // reads as empty. Each enqueue resets loadedCount, so progress counts from the last
        // enqueue.
        loadQueue[loadQueueTail] = command;
        loadQueueTail = (loadQueueTail + 1) % 64;
        loadedCount = 0;
        queuedCount = wrap(loadQueueTail - loadQueueHead, 0, 64);
    }

    private static void processLoadQueue() {
        processNextLoad();
    }

    private static void queueStateChange(int step, int mask) {
        scheduleState(stateFor(step), mask);
    }

    private static final void processNextLoad() {
        // Runs one command per call, so loading spreads over successive calls while loadedCount
        // and queuedCount report progress.
        if (loadQueueHead != loadQueueTail) {
            executeLoadCommand(loadQueue[loadQueueHead]);
            loadedCount++;
            loadQueueHead = (loadQueueHead + 1) % 64;
        }
    }

    private static final void executeLoadCommand(int command) {
        // The high half selects the kind. 0x10000 to 0x70000 load an image, sound, shape, sprite,
        // font, tileset or data block; 0x80000 to 0xD0000 unload the first six of these kinds.
        // Example: 65543 (0x10007) loads image 7.
        int kind = command & ~0xffff;
        int index = command & 0xffff;
        // Command 0 is a 100 ms pause, so queueDelays(10) waits about one second over ten calls.
        if (command == 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (kind == 524288) {
            unloadImage(index);
            return;
        }
        if (kind == 589824) {
            unloadSound(index);
            return;
        }
        if (kind == 655360) {
            unloadShape(index);
            return;
        }
        if (kind == 720896) {
            unloadSprite(index);
            return;
        }
        if (kind == 786432) {
            unloadFont(index);
            return;
        }
        if (kind == 851968) {
            unloadTileset(index);
            return;
        }
        if (kind == 65536) {
            image(index);
            return;
        }
        if (kind == 131072) {
            sound(index);
            return;
        }
        if (kind == 196608) {
            shape(index);
            return;
        }
        if (kind == 262144) {
            sprite(index);
            return;
        }
        if (kind == 327680) {
            font(index);
            return;
        }
        if (kind == 458752) {
            loadData(index);
            return;
        }
        if (kind == 393216) {
            tileset(index);
            return;
        }
        // Control commands 1 to 6 reach this point only because their kind bits are 0 and match
        // none of the checks above.
        if (command == 1) {
            resetRecords();
            resetStage();
            Actor.resetAll();
            return;
        }
        if (command == 2) {
            fadeToState(261, 1);
            return;
        }
        if (command == 3) {
            setupMatchScene();
            return;
        }
        if (command == 4) {
            prepareCup();
            fadeToState(256, 28);
            return;
        }
        if (command == 5) {
            startMatch();
            return;
        }
        if (command == 6) {
            fadeToState(265, 28);
        }
    }

    private static final void unloadMenuResources() {
        playMusic(-1);
        enqueueLoad(589868);
        enqueueLoad(851981);
        enqueueLoad(851984);
    }

    private static final void queueCommonTiles() {
        enqueueLoad(393230);
        enqueueLoad(393226);
        enqueueLoad(393228);
        enqueueLoad(393229);
        enqueueLoad(393232);
    }

    private static void queueIntroLoad() {
        enqueueLoad(1);
        enqueueLoad(65536);
        queueCommonTiles();
        queueDelays(10);
        enqueueLoad(2);
        queueStateChange(0, 0);
    }

    private static void queueMatchLoad() {
        // The unloads are queued ahead of the loads, so they run first.
        unloadMenuResources();
        System.gc();
        clearCaches();
        enqueueLoad(131117);
        enqueueLoad(327722);
        enqueueLoad(327723);
        enqueueLoad(65543);
        enqueueLoad(65544);
        enqueueLoad(65541);
        enqueueLoad(65545);
        enqueueLoad(393231);
        enqueueLoad(393227);
        enqueueLoad(393231);
        enqueueLoad(262163);
        enqueueLoad(262164);
        enqueueLoad(262165);
        enqueueLoad(262166);
        enqueueLoad(262167);
        enqueueLoad(262168);
        enqueueLoad(262169);
        enqueueLoad(262170);
        enqueueLoad(262171);
        enqueueLoad(262177);
        enqueueLoad(262178);
        enqueueLoad(262179);
        enqueueLoad(196646);
        enqueueLoad(196647);
        enqueueLoad(196648);
        enqueueLoad(5);
        enqueueLoad(3);
        queueStateChange(1, 28);
    }

    private static void queueReturnLoad() {
        System.gc();
        queueDelays(12);
        enqueueLoad(4);
        queueStateChange(1, 28);
    }

    private static void queueMenuLoad() {
        enqueueLoad(65538);
        enqueueLoad(65539);
        enqueueLoad(65540);
        System.gc();
        queueDelays(12);
        enqueueLoad(6);
        queueStateChange(1, 28);
    }

    private static void queueMenuReload() {
        enqueueLoad(524290);
        enqueueLoad(524291);
        enqueueLoad(524292);
        System.gc();
        queueDelays(12);
        queueCommonTiles();
        enqueueLoad(4);
        queueStateChange(1, 28);
    }

    private static void setTeams(TeamInfo homeInfo, int homeSetup, TeamInfo awayInfo, int awaySetup) {
        teamSetup = new int[]{homeSetup, awaySetup};
        teamInfos[0] = homeInfo;
        teamInfos[1] = awayInfo;
    }

    private static void startMatch() {
        matchCounter = 0;
        setStartSide(chance(rng, 25) ? 1 : 0);
        resetStats();
        teams = new Team[2];
        scores = new int[2];
        teamTotals = new int[2];
        teamCounters = new int[2];
        teamBonuses = new int[2];
        roundIndex = 0;
        roundCount = 1;
        hintVisible = false;
        scores[0] = scores[1] = 0;
        ball = new Actor();
        ball.init();
        arenaId = arenaFor(teamInfos[0].homeId);
        loadArena(arenaId);
        teams[0] = new Team();
        // Both teams must exist before either init, since each receives the other as its opponent.
        // Team 0 plays side -1 and team 1 side 1.
        teams[1] = new Team();
        teams[0].init(teamInfos[0], teamSetup[0], -1, teamInfos[0].kitId, teams[1]);
        teams[1].init(teamInfos[1], teamSetup[1], 1, teamInfos[1].kitId, teams[0]);
        // Team 1 picks its lineup first, and team 0 is then set up from it.
        teams[1].setLineup(-1, (byte) -1);
        teams[0].setLineup(teams[1].lineup, teams[1].lineupVariant);
        attackingTeam = teams[1];
        matchEnded = false;
        // The human controls team 1 unless gameMode is 3 without bCanvas.
        playerTeam = 1;
        if (gameMode == 3 && !bCanvas) {
            playerTeam = 0;
        }
        resetCamera();
        beginMatch();
    }
}
