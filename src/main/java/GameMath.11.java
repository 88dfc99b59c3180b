import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {
    private static final int[][] tableRows = new int[19][];
    private static final int[] tableSizes = new int[19];
    public static final int[] slotWidths = {6, 16, 20, 16, 4, 6, 2, 2};
    private static final int[] flagValues = new int[42];
    public static Object renderLock = new Object();
    public static Screen currentScreen;
    public static boolean paused = false;
    private static L2CAPConnectionNotifier notifier;
    private static int btState;
    public static int lastKey;
    public static boolean dirty;
    public static boolean redrawAll;
    private static int bufferCursor;
    private static byte[] btBuffer;
    private static byte[] bufferB;
    public static int[] cameraPos = new int[3];
    public static int[] counters2 = new int[3];
    public static int[] enemyY = new int[12];
    public static int[] cameraMatrix = new int[12];
    public static int cursorX;
    public static int cursorY2;
    private static final String[] cheatCodes = {"TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE"};
    private static final boolean[] cheatFlags = new boolean[1];
    private static final int[] cheatProgress = new int[5];
    private static int activeCheat = -1;
    private static int cheatCharIndex;
    public static int viewX;
    private static int frameCount;
    private static int lastTick;
    private static int tickDelta;
    private static int sleepTime;
    private static int idleTime;
    private static int fpsValue;
    public static int gameMode;
    public static int loadedCount;
    public static int loadTotal;
    public static Driver[] drivers;
    public static int[] leftValues;
    public static int[] menuItems;
    public static int[] depths;
    public static int[] bottomValues;
    public static int dirtyY;
    public static int dirtyWidth;
    public static int anchorX;
    public static int anchorY;
    public static boolean soundEnabled;
    public static int lastAction;
    public static int actionCount;
    public static int activeMenuId;
    public static int bonusTime;
    public static Actor[] actors;
    public static final int[] palette = {6995968, 5615624, 11919360, 10277638, 8111616, 6532352, 9484058, 8101659, 7903036,
            8759874, 8823376, 9942611};
    public static final int[] teamSizes = {5, 6, 9, 5, 6, 9};
    public static final String[] languageNames = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    public static final int memoryLimit = squareFixed(1048576);
    public static int currentLevel;
    public static boolean autoSave;
    public static boolean backlightEnabled;
    public static String[] hintTexts;
    public static int textHeight;
    private static int speedLevel = 2;
    public static int[] levelScores;
    private static boolean aReady;
    private static Track activeScene;
    private static int menuCursor;
    private static int menuScroll;
    public static int menuState;
    public static Random rngB = new Random();
    private static final int[] introTextIds = {20, 21, 22};
    private static final int[] startModes = {0, 2, 3, 6};
    private static final int[] extraTextIds = {42, 44, 45};
    private static final int[] creditTextIds = {506, 507};
    private static int cellX;
    private static int cellY;
    private static int cellW;
    private static int cellH;
    private static int menuResultD;
    private static int hoverRow;
    private static int mixStep;
    private static int menuResultH;
    private static int flagW;
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    public static int softkeyBarHeight;
    public static int titleMargin = 5;
    public static int headerMargin;
    /**
     * Indexed by screen handle and holding the parent handle. Like choiceSlots and overlayCosts,
     * it has 8 entries, so handles must stay below 8.
     */
    public static final int[] handleSlots = new int[8];
    private static Track detailScene;
    private static int detailAnimTime;
    private static int loadingStyle;
    private static int pulseTime;
    private static boolean pulseFalling;
    private static String[] listLabels;
    private static int[] listValues;
    private static int[] listExtra;
    private static int hintText;
    private static int listIndex;
    private static int listTop;
    private static int listAnimTime;
    private static int listStep;
    private static int[] helpPages = {2, 3, 4, -1};
    private static String helpText;
    private static int helpScrollTarget;
    private static int helpScroll;
    private static boolean helpScrollable;
    private static int helpPage;
    private static int[][] choiceSlots = new int[8][2];
    private static int[] overlayCosts = new int[8];
    private static boolean helpShown;
    private static boolean drawBackground;
    private static boolean showHeader;
    public static String statusText;
    private static int[] choiceItems;
    private static int choiceTeam;
    private static int choiceMode;
    private static Track choiceSource;
    private static int choiceIndex;
    private static int choiceTop;
    private static int choiceAnimTime;
    private static int columnCount;
    private static int rowCount;
    private static int[] columnWidths;
    private static int[] columnX;
    private static int[] columnAlign;
    private static String[] columnHeaders;
    private static String[][] cells;
    private static int[] rowStyles;
    private static boolean tableDirty;
    public static int MODE_GAME = 1;
    public static int defaultStyle = 1;
    public static int kindFourth = 2;

    private static void paintDetail(Graphics graphics) {
        int rowHeight = fontHeight(font(41)) + 4;
        int top = contentTop();
        drawPanel(graphics, 0, top, 240, contentHeight());
        int gap = (contentHeight() - rowHeight - valueBarHeight()) / 3;
        int rowY = top + gap;
        drawTrackRow(graphics, rowY, detailScene, -1);
        int barY = rowY + (valueBarHeight() + gap);
        // animation time scaled to 16.16 fixed point
        int anim = detailAnimTime * 65536 / 500;
        drawValueBar(graphics, barY, settingText(detailScene.level), true, anim);
        drawSoftkey(graphics, 11, 4);
    }

    private static void detailKey(int handle, int key) {
        int action;
        // 16 selects, 4 and 8 step the value down and up
        if ((action = Input.action(key)) == 16) {
            detailSelect(handle, 0);
            return;
        }
        if (action == 4 || action == 8) {
            // Left and right wrap the level around instead of stopping at the ends, and restart
            // the bar animation.
            detailScene.level = wrap(detailScene.level + (action == 4 ? -1 : 1), 0, 7);
            detailAnimTime = 500;
        }
    }

    private static void detailTick() {
        if (detailAnimTime > 0) {
            detailAnimTime = max(detailAnimTime - Input.frameTime(), 0);
        }
    }

    private static boolean detailSelect(int handle, int softkey) {
        // Confirming is refused until the value bar animation has finished, and only for the first
        // softkey.
        if (detailAnimTime == 0 && softkey == 0) {
            sendCommand(handle, 11);
            return true;
        }
        return false;
    }

    private static int createPlainScreen() {
        return allocScreen(1);
    }

    private static void paintPlain(Graphics graphics) {
        drawBackdrop(graphics);
        drawOverlay(graphics);
    }

    private static void plainTick() {
        if (!isTransitioning(-1)) {
            handleGlobalKeys();
        }
        tickCommon();
    }

    private static void plainClose(int handle) {
        disposeScreenData(handle);
    }

    private static boolean plainBack() {
        setRunning(false);
        return true;
    }

    private static int createLoadingScreen(int style) {
        int handle = allocScreen(4);
        loadingStyle = style;
        pulseTime = 0;
        pulseFalling = true;
        return handle;
    }

    private static void loadingClose(int handle) {
        // Only closing handle 0 returns to state 0.
        if (handle == 0) {
            enterState(0);
        }
    }

    private static void paintLoading(Graphics graphics) {
        if (loadingStyle == 0) {
            // loadTotal of 0 would divide by zero, so the bar stays empty until a total is known.
            // For example, 3 of 12 loaded gives 52 of 210 px.
            int barWidth = loadTotal > 0 ? loadedCount * 210 / loadTotal : 0;
            fillRect(graphics, 0, 0, 240, 320, 16777215);
            drawImage(image(0), graphics, 120, 160, 3);
            drawProgressBar(graphics, 15, 299, 210, 6, barWidth, 491968, 7785976, 173033, 16777215);
            return;
        }
        if (loadingStyle == 1) {
            fillGradient(graphics, 0, 3947580);
            int fade = animPhase(8);
            int lineColor = blendColor(10277638, 6532352, fade);
            int fillColor = blendColor(5138947, 6532352, fade);
            // As fade grows, the bar expands from one row height to the full 320 px screen and its
            // top moves from just above the softkey bar to 0.
            int barHeight = lerp(fontHeight(font(41)) + 4, 320, fade);
            int barY = lerp(320 - softkeyBarHeight - barHeight, 0, fade);
            int barWidth = loadTotal > 0 ? loadedCount * 240 / loadTotal : 0;
            drawLine(graphics, 0, barY, 240, barY, lineColor);
            fillRect(graphics, 0, barY + 2, 240, barHeight - 4, fillColor);
            fillRect(graphics, 0, barY + 2, barWidth, barHeight - 4, lineColor);
            drawLine(graphics, 0, barY + barHeight - 1, 240, barY + barHeight - 1, lineColor);
        }
    }

    private static void loadingTick() {
        if (!isTransitioning(-1)) {
            advanceLoading();
        }
        // pulseTime swings between 0 and 500. The direction flips once it reaches 500 or goes
        // below 0, so it can overshoot by up to one frame before turning. It starts falling from
        // 0, so the first tick goes negative and the next one turns it around.
        if (pulseTime >= 500 || pulseTime < 0) {
            pulseFalling = !pulseFalling;
        }
        pulseTime += Input.frameTime() * (pulseFalling ? -1 : 1);
    }

    private static int createListScreen(int parent) {
        listLabels = null;
        listValues = null;
        listExtra = null;
        listIndex = 0;
        listAnimTime = 0;
        listTop = 0;
        int handle = allocScreen(2);
        // List state is reset before the screen is allocated. setListItems must be called before
        // the first paint, because the labels start as null.
        handleSlots[handle] = parent;
        return handle;
    }

    private static int visibleListRows() {
        return min(hintText, listLabels.length);
    }

    private static void setListItems(String[] labels, int[] values) {
        listLabels = labels;
        listValues = values;
    }

    private static void setListIndex(int index) {
        // Unlike the key movement, an explicit index is clamped to the valid range, not wrapped.
        listIndex = clamp(index, 0, listValues.length - 1);
    }

    private static int listSelection() {
        // Wraps rather than clamps, so an index that has run past either end still names a valid
        // entry. An index of -1 with 5 values gives the last one.
        return wrap(listIndex, 0, listValues.length);
    }

    private static void moveListTo(int index) {
        // The signed step tells drawMenuList which way to slide. The 500 ms timer also blocks
        // selection until it reaches 0.
        listStep = index - listIndex;
        listIndex = index;
        listAnimTime = 500;
    }

    private static void paintList(int handle, Graphics graphics) {
        int rowHeight = fontHeight(font(41)) + 4;
        int logo = image(1);
        int space;
        int rows;
        // The list keeps three rows' worth of space free and takes whatever is left. If that
        // leaves fewer than three rows, it shows as many as fit, but at most three. With 200 px of
        // space and 20 px rows that gives (200 - 60) / 20 = 7; with 100 px it gives min(5, 3) = 3.
        if ((rows = ((space = 320 - softkeyBarHeight - imageHeight(logo)) - 3 * rowHeight) / rowHeight) < 3) {
            rows = min(space / rowHeight, 3);
        }
        // visibleListRows reads this cap, so it holds the previous paint's value, or 0 before the
        // first paint.
        hintText = rows;
        if (visibleListRows() == 1) {
            listTop = listIndex;
        } else {
            // keep one row of context around the selection while the list is at rest
            int margin = listAnimTime == 0 ? 1 : 0;
            while (listIndex < listTop + margin) {
                listTop--;
            }
            while (listIndex > listTop + visibleListRows() - 1 - margin) {
                listTop++;
            }
        }
        int listHeight = visibleListRows() * rowHeight;
        drawMenuList(graphics, contentTop() + (contentHeight() - listHeight) / 2, listLabels, listTop, visibleListRows(),
                wrap(listIndex, 0, listValues.length), listAnimTime * 65536 / 500, listStep);
        drawSoftkey(graphics, listValues[wrap(listIndex, 0, listValues.length)], 4);
    }

    private static void listKey(int handle, int key) {
        int action;
        if ((action = Input.action(key)) == 16) {
            // Select is ignored while the list is still sliding. Up and down keys are not blocked
            // and restart the timer.
            if (listAnimTime == 0) {
                listSelect(handle, 0);
                return;
            }
        } else {
            if (action == 1) {
                moveListTo(listIndex - 1);
                return;
            }
            if (action == 2) {
                moveListTo(listIndex + 1);
            }
        }
    }

    private static boolean listSelect(int handle, int softkey) {
        if (softkey == 0) {
            sendCommand(handle, listValues[wrap(listIndex, 0, listValues.length)]);
            return true;
        }
        return false;
    }

    private static void listTick() {
        if (listAnimTime > 0) {
            listAnimTime = max(listAnimTime - Input.frameTime(), 0);
        }
    }

    private static int createHelpScreen(int parent) {
        int handle = allocScreen(13);
        handleSlots[handle] = parent;
        helpScroll = 0;
        helpScrollTarget = 0;
        helpText = text(324);
        resetTextLayout();
        return handle;
    }

    private static void layoutHelpText() {
        int height = contentHeight() - 8;
        int arrowWidth = frameWidth(imageStrip(14));
        // The first layout uses the full width only to learn whether the text overflows. Only if
        // it does, the text is laid out again 11 px narrower so the 7 px scroll bar at 225 -
        // arrowWidth does not overlap it.
        layoutText(helpText, 232 - 2 * arrowWidth - 8, height, 1);
        helpScrollable = visibleTextHeight() < totalTextHeight();
        if (helpScrollable) {
            // narrower layout leaves room for the scroll bar
            layoutText(helpText, 221 - 2 * arrowWidth - 8, height, 4);
        }
    }

    private static void paintHelp(int handle, Graphics graphics) {
        int top = contentTop();
        int height = contentHeight();
        drawPanel(graphics, 0, top, 240, height);
        int middle = top + height / 2;
        int arrows;
        int arrowWidth = frameWidth(arrows = imageStrip(14));
        int arrowY = middle - frameHeight(arrows) / 2;
        drawFrame(arrows, graphics, 0, 4, arrowY);
        drawFrame(arrows, graphics, 1, 236 - arrowWidth, arrowY);
        // An entry of -1 in helpPages marks the scrolling text page; every other entry is an image
        // id drawn centred.
        if (helpPages[helpPage] != -1) {
            drawImage(image(helpPages[helpPage]), graphics, 120, middle, 3);
            return;
        }
        // Layout runs only while hintTexts is null rather than on every paint.
        if (hintTexts == null) {
            layoutHelpText();
        }
        int boxHeight = min(height - 8, textHeight);
        int textY = contentTop() + (height - boxHeight) / 2;
        if (helpScrollable) {
            drawScrollBar(graphics, 225 - arrowWidth, textY, 7, boxHeight, fraction(helpScrollTarget, totalTextHeight()),
                    fraction(helpScrollTarget + visibleTextHeight(), totalTextHeight()));
        }
        graphics.setColor(0);
        setTextScroll(helpScroll);
        drawText(graphics, 8 + arrowWidth, textY, true);
    }

    private static void helpKey(int key) {
        int action;
        if ((action = Input.action(key)) == 4) {
            helpPage = wrap(helpPage - 1, 0, helpPages.length);
            return;
        }
        if (action == 8) {
            helpPage = wrap(helpPage + 1, 0, helpPages.length);
        }
    }

    private static void helpTick() {
        if (helpPages[helpPage] == -1) {
            // A new scroll target is taken only once the previous scroll has caught up, so holding
            // a key moves the text in whole steps of 65536, in the same units as totalTextHeight.
            if (helpScrollable && helpScroll == helpScrollTarget) {
                int range = totalTextHeight() - visibleTextHeight();
                if (Input.held == 1) {
                    helpScrollTarget = clamp(helpScrollTarget - 65536, 0, range);
                } else if (Input.held == 2) {
                    helpScrollTarget = clamp(helpScrollTarget + 65536, 0, range);
                }
            }
            // Scroll speed is 3 * 65536 units per second. A 50 ms frame moves 9830 units, and the
            // min and max below stop it exactly on the target.
            int step = 196608 * Input.frameTime() / 1000;
            if (helpScroll < helpScrollTarget) {
                helpScroll = min(helpScroll + step, helpScrollTarget);
                return;
            }
            if (helpScroll > helpScrollTarget) {
                helpScroll = max(helpScroll - step, helpScrollTarget);
            }
        }
    }

    private static int createFrameScreen(int parent) {
        return createTitledScreen(parent, (String) null);
    }

    private static int createTitledScreen(int parent, String title) {
        int handle = allocScreen(3);
        handleSlots[handle] = parent;
        // Per handle, entry 0 holds the command for softkey 0 and entry 1 the command for softkey
        // 1; -1 means that softkey does nothing.
        int[] targets = choiceSlots[handle];
        choiceSlots[handle][1] = -1;
        targets[0] = -1;
        // overlayCosts[handle] is the frame's child screen, or -1 for none. The frame paints,
        // ticks and closes that child.
        overlayCosts[handle] = -1;
        // These flags are shared statics, not per handle, so the most recently created titled
        // screen sets how every frame draws.
        helpShown = false;
        showHeader = true;
        drawBackground = true;
        statusText = title;
        return handle;
    }

    private static void frameClose(int handle) {
        if (overlayCosts[handle] != -1) {
            closeScreen(overlayCosts[handle]);
            overlayCosts[handle] = -1;
        }
    }

    private static void setDarkBackground(boolean dark) {
        helpShown = dark;
    }

    private static void setShowHeader(boolean show) {
        showHeader = show;
    }

    private static int frameTextColor() {
        if (drawBackground) {
            if (helpShown) {
                return 0;
            }
            return 6532352;
        }
        return 0;
    }

    private static int frameMidColor() {
        if (drawBackground) {
            if (helpShown) {
                return 6532352;
            }
            return 10537216;
        }
        return 10537216;
    }

    private static int frameLightColor() {
        if (drawBackground) {
            if (helpShown) {
                return 10277638;
            }
            return 12902150;
        }
        return 12902150;
    }

    private static void paintFrame(int handle, Graphics graphics) {
        if (drawBackground) {
            if (helpShown) {
                fillGradient(graphics, 0, 3947580);
            } else {
                fillGradient(graphics, 6532352, 10277638);
            }
        }
        if (statusText != null) {
            drawTitle(graphics, statusText);
        }
        if (showHeader) {
            drawHeaderBar(graphics);
        }
        if (overlayCosts[handle] != -1) {
            paintScreen(overlayCosts[handle], graphics);
        }
        if (choiceSlots[handle][0] != -1) {
            drawSoftkey(graphics, choiceSlots[handle][0], 4);
        }
        if (choiceSlots[handle][1] != -1) {
            drawSoftkey(graphics, choiceSlots[handle][1], 8);
        }
    }

    private static void frameKey(int handle, int key) {
        if (!isTransitioning(-1)) {
            // Select goes to the frame's own softkey when there is no child or the child's type is
            // 9 or above. Every other key goes to the child.
            if (Input.action(key) == 16 && (overlayCosts[handle] == -1 || screenType(overlayCosts[handle]) >= 9)) {
                frameSelect(handle, 0);
                return;
            }
            if (overlayCosts[handle] != -1) {
                dispatchKey(overlayCosts[handle], key);
            }
        }
    }

    private static void frameTick(int handle) {
        if (overlayCosts[handle] != -1) {
            tickScreen(overlayCosts[handle]);
        }
    }

    private static boolean frameSelect(int handle, int softkey) {
        if (!isTransitioning(-1)) {
            // The child gets the first chance at a softkey. The frame's own command is sent only
            // if the child does not take it. This always reports the key as handled.
            if (overlayCosts[handle] != -1 && dispatchSelect(overlayCosts[handle], softkey)) {
                return true;
            }
            if (choiceSlots[handle][softkey] != -1) {
                sendCommand(handle, choiceSlots[handle][softkey]);
            }
        }
        return true;
    }

    private static void setSoftkeyTarget(int handle, int softkey, int command) {
        choiceSlots[handle][softkey] = command;
    }

    private static void setChildScreen(int handle, int child) {
        // Any previous child is closed before it is replaced, so a frame owns at most one open
        // child.
        if (overlayCosts[handle] != -1) {
            closeScreen(overlayCosts[handle]);
            overlayCosts[handle] = -1;
        }
        overlayCosts[handle] = child;
    }

    private static int frameHeaderHeight() {
        // The header takes priority over the title; a title adds height only when there is no
        // header.
        if (showHeader) {
            int logo = image(1);
            return headerMargin + imageHeight(logo) + 4;
        }
        if (statusText != null) {
            int fh = fontHeight(font(41));
            return titleMargin + fh + 4;
        }
        return 0;
    }

    private static int createChoiceScreen(int parent, Track source, int mode, int current) {
        int handle = allocScreen(7);
        handleSlots[handle] = parent;
        // Mode 6 always lists candidates for slot 6. A free slot lists candidates for slot 6's
        // value; otherwise candidates are listed around current.
        if (mode == 6) {
            choiceItems = source.candidates(1, source.slots[6]);
        } else if (source.isFree(source.slots[mode])) {
            choiceItems = source.candidatesFor(source.slots[6]);
        } else {
            choiceItems = source.candidates(1, current);
        }
        choiceTeam = source.id;
        choiceMode = mode;
        choiceSource = source;
        choiceIndex = 0;
        // The search runs from the end, so if current appears more than once the last match is
        // chosen. If it is absent, the selection stays at 0.
        int index = choiceItems.length;
        while (--index >= 0) {
            if (choiceItems[index] == current) {
                choiceIndex = index;
                break;
            }
        }
        return handle;
    }

    private static int selectedChoice() {
        return choiceItems[wrap(choiceIndex, 0, choiceItems.length)];
    }

    private static int getChoiceMode() {
        return choiceMode;
    }

    private static void drawChoiceList(Graphics graphics, int y, int height, int anim) {
        int font;
        int fh;
        int rowHeight = (fh = fontHeight(font = font(41))) + 4;
        int top = choiceTop;
        // With fewer than three items only that many rows are drawn, centred in the given height.
        int rows = min(3, choiceItems.length);
        int selected = wrap(choiceIndex, 0, choiceItems.length);
        int pulse = animPhase(4);
        int fade = animPhase(8);
        int rowY;
        int selectedY = rowY = y + (height - rows * rowHeight) / 2;
        for (int row = top; row < top + rows; row++) {
            int item = wrap(row, 0, choiceItems.length);
            int color = 6532352;
            if (item == selected) {
                color = blendColor(0, 10537216, anim);
                int lineColor = blendColor(6532352, highlightColor(), pulse);
                selectedY = rowY;
                drawLine(graphics, 0, rowY, 240, rowY, lineColor);
                fillRect(graphics, 0, rowY + 2, 240, rowHeight - 4, lineColor);
                drawLine(graphics, 0, rowY + rowHeight - 1, 240, rowY + rowHeight - 1, lineColor);
            }
            graphics.setColor(blendColor(color, highlightColor(), pulse));
            int value = choiceItems[item];
            drawString(font, graphics, itemName(choiceTeam, value), 120, rowY + (rowHeight - fh) / 2, 17);
            rowY += rowHeight;
        }
        if (fade > 0) {
            // As fade grows, the fill spreads from the selected row until it covers the whole 320
            // px screen.
            fillRect(graphics, 0, lerp(selectedY, 0, fade), 240, lerp(rowHeight, 320, fade), 6532352);
        }
    }

    private static void paintChoice(int handle, Graphics graphics) {
        // Same scrolling rule as the main list, with a fixed three-row window. choiceTop follows
        // the raw index, and drawChoiceList wraps each row, so the list reads as circular.
        int margin = choiceAnimTime == 0 ? 1 : 0;
        while (choiceIndex < choiceTop + margin) {
            choiceTop--;
        }
        while (choiceIndex > choiceTop + 3 - 1 - margin) {
            choiceTop++;
        }
        int height = contentHeight();
        drawPanel(graphics, 0, contentTop() + (contentHeight() - height) / 2, 240, height);
        int arrows;
        int arrowWidth = frameWidth(arrows = imageStrip(14));
        int arrowHeight = frameHeight(arrows);
        int font;
        int fh;
        int rowHeight = (fh = fontHeight(font = font(41))) + 4;
        int icons;
        int iconWidth = frameWidth(icons = imageStrip(12));
        int iconHeight = frameHeight(icons);
        int listHeight = 3 * rowHeight;
        // Space left after the two arrows, the three-row list and two icon rows is split into
        // three equal gaps.
        int gap = (contentHeight() - (2 * arrowHeight + listHeight + 2 * iconHeight)) / 3;
        int arrowY = contentTop() + gap;
        drawFrame(arrows, graphics, 2, (240 - arrowWidth) / 2, arrowY);
        int listY = arrowY + arrowHeight;
        drawChoiceList(graphics, listY, listHeight, choiceAnimTime * 65536 / 500);
        int bottomArrowY = listY + listHeight;
        drawFrame(arrows, graphics, 3, (240 - arrowWidth) / 2, bottomArrowY);
        int statsY = bottomArrowY + arrowHeight + gap;
        int choice = selectedChoice();
        // Each stat column is sized to an icon plus a sample of " 99%" so both columns line up.
        int statWidth = iconWidth + stringWidth(font, " 99%");
        int spacing = (240 - 2 * statWidth) / 3;
        graphics.setColor(0);
        String pattern = " %%1%";
        drawFrame(icons, graphics, 0, spacing, statsY);
        drawString(font, graphics, format(pattern, Integer.toString(firstStat(choiceTeam, choice))), spacing + iconWidth,
                statsY + (iconHeight - fh) / 2, 20);
        drawFrame(icons, graphics, 1, spacing + statWidth + spacing, statsY);
        drawString(font, graphics, format(pattern, Integer.toString(secondStat(choiceTeam, choice))),
                spacing + statWidth + spacing + iconWidth, statsY + (iconHeight - fh) / 2, 20);
        int secondRowY = statsY + iconHeight;
        drawFrame(icons, graphics, 2, spacing, secondRowY);
        drawString(font, graphics, format(pattern, Integer.toString(thirdStat(choiceTeam, choice))), spacing + iconWidth,
                secondRowY + (iconHeight - fh) / 2, 20);
        drawFrame(icons, graphics, 3, spacing + statWidth + spacing, secondRowY);
        drawString(font, graphics, format(pattern, formatValue(choiceSource.rating(choice), 0)),
                spacing + statWidth + spacing + iconWidth, secondRowY + (iconHeight - fh) / 2, 20);
        drawSoftkey(graphics, 12, 4);
    }

    private static void moveChoiceTo(int index) {
        choiceIndex = index;
        choiceAnimTime = 500;
    }

    private static void choiceKey(int handle, int key) {
        int action;
        if ((action = Input.action(key)) == 16) {
            if (choiceAnimTime == 0) {
                choiceSelect(handle, 0);
                return;
            }
        } else {
            if (action == 1) {
                moveChoiceTo(choiceIndex - 1);
                return;
            }
            if (action == 2) {
                moveChoiceTo(choiceIndex + 1);
            }
        }
    }

    private static boolean choiceSelect(int handle, int softkey) {
        if (softkey == 0) {
            sendCommand(handle, 12);
            return true;
        }
        return false;
    }

    private static void choiceTick() {
        if (choiceAnimTime > 0) {
            choiceAnimTime = max(choiceAnimTime - Input.frameTime(), 0);
        }
    }

    private static int createStatsScreen(int parent) {
        int handle = allocScreen(11);
        handleSlots[handle] = parent;
        return handle;
    }

    private static void paintStats(Graphics graphics) {
        int[] rowIcons = {15, 14, 7, 6};
        int font;
        int fh = fontHeight(font = font(41));
        int badges;
        int badgeHeight = frameHeight(badges = imageStrip(11));
        int badgeWidth = frameWidth(badges);
        int icons;
        int iconHeight = frameHeight(icons = imageStrip(12));
        int headerHeight = badgeHeight + fh;
        int rowHeight = max(iconHeight, fh);
        int leftTeam = drivers[1].teamId;
        int rightTeam = drivers[0].teamId;
        int[] stats = {leftValues[0], leftValues[1], menuItems[0], menuItems[1], depths[0], depths[1], bottomValues[0],
                bottomValues[1]};
        // The shift binds after the addition, so this is (headerHeight + 4) * 2: the top and
        // bottom header bars, plus one row of rowHeight + 1 (the row and its separator line) per
        // stat pair, minus the last separator. With headerHeight 30 and rowHeight 16 that is 68 +
        // 4 * 17 - 1 = 135.
        int height = (headerHeight + 4 << 1) + stats.length / 2 * (rowHeight + 1) - 1;
        // Four stat rows plus the bottom bar; rows is cut below until the table fits the content
        // area.
        int rows = stats.length / 2 + 1;
        // drop the bottom bar first, then stat rows, until the table fits
        if (height > contentHeight()) {
            // The bottom bar goes first and costs one less than its full height, because it shares
            // its top line with the last row's separator.
            height -= headerHeight + 4 - 1;
            rows--;
        }
        while (height > contentHeight()) {
            height -= rowHeight + 1;
            rows--;
        }
        int top = contentTop() + (contentHeight() - height) / 2;
        drawPanel(graphics, 0, top, 240, height);
        graphics.setColor(6532352);
        graphics.drawLine(0, top, 239, top);
        graphics.fillRect(0, top + 2, 239, headerHeight);
        graphics.drawLine(0, top + 2 + headerHeight + 1, 239, top + 2 + headerHeight + 1);
        graphics.setColor(0);
        drawString(font, graphics, teamName(leftTeam), 60, top + 2, 17);
        drawString(font, graphics, teamName(rightTeam), 180, top + 2, 17);
        drawFrame(badges, graphics, leftTeam, 60 - badgeWidth / 2, top + 2 + fh);
        drawFrame(badges, graphics, rightTeam, 180 - badgeWidth / 2, top + 2 + fh);
        int rowY = top + (headerHeight + 4);
        for (int row = 0; row < min(stats.length / 2, rows); row++) {
            graphics.setColor(0);
            // Each stat pair is stored with the first value for drivers[0] and the second for
            // drivers[1]. drivers[1] is shown on the left at x 60, so the second value of the pair
            // is drawn here.
            drawString(font, graphics, new StringBuffer().append("").append(stats[1 + 2 * row]).toString(), 60,
                    rowY + (rowHeight - fh) / 2, 17);
            drawString(font, graphics, new StringBuffer().append("").append(stats[0 + 2 * row]).toString(), 180,
                    rowY + (rowHeight - fh) / 2, 17);
            drawFrame(icons, graphics, rowIcons[row], 120 - frameWidth(icons) / 2, rowY);
            rowY += rowHeight;
            graphics.setColor(6532352);
            graphics.drawLine(0, rowY, 239, rowY);
            rowY++;
        }
        // The bottom bar is drawn only if it survived the fitting above. rowY steps back one so
        // the bar's top line lands on the last row's separator instead of below it.
        if (rows > stats.length / 2) {
            rowY--;
            graphics.setColor(6532352);
            graphics.drawLine(0, rowY, 239, rowY);
            graphics.fillRect(0, rowY + 2, 239, headerHeight);
            graphics.drawLine(0, rowY + 2 + headerHeight + 1, 239, rowY + 2 + headerHeight + 1);
        }
    }

    private static int createTable(int columns) {
        columnCount = columns;
        rowCount = 0;
        columnX = new int[columns];
        columnAlign = new int[columns];
        columnWidths = new int[columns];
        columnHeaders = new String[columns];
        tableDirty = true;
        // Column arrays are sized here, but no cells exist until setRowCount is called.
        return allocScreen(10);
    }

    private static void setRowCount(int rows) {
        rowCount = rows;
        // Replaces every cell and row style, so it must be called before setCell and drops
        // anything set earlier.
        cells = new String[rows][columnCount];
        rowStyles = new int[rows];
    }

    private static void setCell(int row, int column, String value) {
        cells[row][column] = value;
        tableDirty = true;
    }

    private static void setRowStyle(int row, int style) {
        rowStyles[row] = style;
    }

    private static void setColumn(int column, String header, int width) {
        columnWidths[column] = width;
        columnHeaders[column] = header;
    }
}
