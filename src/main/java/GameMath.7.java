import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {
	private static int resourceState;

	private static int[] resourceTable = new int[108];

	private static Image[] images = new Image[36];

	private static int[] imageIds = new int[12];

	private static final byte[][] fontCharMaps = new byte[3][];

	private static final byte[][] fontCharWidths = new byte[3][];

	private static final Font[] fonts = new Font[3];

	private static String[] strings = null;

	private static final byte[] channelStates = new byte[2];

	private static final Object[] channelObjects = new Object[2];

	private static int channelIndex;

	private static final short[][] fontOffsets = new short[3][];

	private static final byte[][] fontBitmaps = new byte[3][];

	private static final int[] spriteTable = new int[76];

	private static final short[][] spriteFrames = new short[19][];

	private static final int[][] spriteOffsets = new int[19][];

	private static final Image[][] spriteImages = new Image[19][];

	private static final int[][] spriteSizes = new int[19][];

	private static final int[] spriteFlags = new int[19];

	private static final int[] spriteSlots = new int[42];

	public static Object syncLock = new Object();

	public static Object sendLock = new Object();

	public static Session session;

	public static volatile byte[] receivedData;

	private static L2CAPConnectionNotifier notifier;

	private static int linkState;

	public static int receiveLength;

	public static int sendLength;

	public static int peerIndex;

	public static byte[] sendBuffer;

	public static boolean connected;

	public static boolean isHost;

	private static int retryCount;

	private static byte[] inputBuffer;

	private static byte[] outputBuffer;

	public static int[] settings = new int[3];

	private static final String[] cheatCodes = { "TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE" };

	private static final boolean[] cheatEnabled = new boolean[1];

	private static final int[] cheatProgress = new int[5];

	private static int lastKey = -1;

	private static int keyRepeat;

	private static int keyHoldTime;

	private static int keyState;

	private static int heldKeys;

	private static int pendingKey = -1;

	/**
	 * 3801088 is 58.0 and 32768 is 0.5 in 16.16 fixed point. The shift keeps only the integer part
	 * of the product.
	 */
	public static final int FIELD_SCALE = fixedMul(3801088, 32768) >> 16;

	public static int frameCount;

	public static int tick;

	public static Random random = new Random();

	public static int state;

	public static int nextState;

	public static Actor actor;

	public static Actor[] actors;

	public static int[] fieldX;

	public static int[] fieldY;

	public static int[] targetX;

	public static int[] targetY;

	public static Track[] sides = new Track[2];

	public static Match match;

	public static int inputMode;

	public static int playerSide;

	public static int[] sideScores;

	public static int[] goals = new int[2];

	public static int half;

	private static int saveSlot;

	/**
	 * Two slots with five fields each. [0+id] and [2+id] hold the X and Y extents used for
	 * mirroring, and [4+id] and [6+id] hold the cell-area extents. [8+id] stays zero until the
	 * slot is loaded.
	 */
	private static final int[] slotDimensions = new int[10];

	private static final byte[][] slotCells = new byte[2][];

	/**
	 * The per-team tables below are indexed by team number 0..15, so all of them must keep 16
	 * entries.
	 */
	public static final byte[] teamColors = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0 };

	public static final byte[] teamWeights = { 65, 58, 79, 69, 72, 65, 60, 57, 71, 59, 70, 69, 66, 67, 80, 52 };

	public static final byte[] teamGroups = { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3 };

	public static final int[] teamSpans = { 3, 6, 5, 6, 6, 5, 6, 3, 5, 6, 6, 5, 5, 6, 5, 6 };

	private static int inputKey;

	public static int columnBase;

	public static int rowBase;

	public static int contentHeight;

	public static String[] hintTexts;

	public static int cursorY;

	public static int loadedBank;

	public static int labelCount;

	private static int modeWin = 0;

	private static int modeNone = 1;

	private static int modeLose = 2;

	public static int columnCount = 3;

	public static int difficulty2;

	public static int subState;

	public static boolean confirmNeeded;

	public static Random randomized = new Random();

	private static Track activeMenu2;

	private static int cachedIndex;

	private static boolean bothReady;

	private static Track activeMenu;

	public static int[] menuOrder;

	private static int pairPhase;

	private static int[] pairCounts;

	private static int matchIndex;

	private static int cancelResult;

	private static int focusIndex;

	private static boolean aReady;

	private static Track activeScene;

	public static int[] leftOrder;

	private static int fadeLevel;

	private static int[] colorBuf;

	private static int highlightColor;

	private static int bgColor;

	private static int gapSize;

	public static final int[] sidePoints = new int[2];

	public static int contextId;

	public static Random rngB = new Random();

	public static int menuIndex;

	public static String headerText;

	public static int levelIndex;

	public static int maxLevel = 5;

	public static int resultCode;

	public static int optionNone = 0;

	public static int optionFirst = 1;

	public static int optionSecond = 2;

	public static int optionAltFirst = 1;

	public static int optionAltSecond = 2;

	/**
	 * Transforms 2 and 3 mirror horizontally. 4 to 7 swap the axes, and 5 and 7 also mirror the
	 * swapped axis. Any other value leaves x unchanged. Example: extent 40, frame width 10, x 5
	 * mirrors to 25.
	 */
	private static final int getAnchorX(int image, int frame, int x,
			int y, int transform) {
		switch (transform) {
		case 2:
		case 3:
			return getStateX(image) - getFrameWidth(frame) - x;
		case 4:
		case 6:
			return y;
		case 5:
		case 7:
			return getStateY(image) - getFrameHeight(frame) - y;
		}
		return x;
	}

	/**
	 * Vertical counterpart: 1 and 3 mirror y, 4 and 5 take x, and 6 and 7 take the mirrored x.
	 */
	private static final int getAnchorY(int image, int frame, int x,
			int y, int transform) {
		switch (transform) {
		case 1:
		case 3:
			return getStateY(image) - getFrameHeight(frame) - y;
		case 4:
		case 5:
			return x;
		case 6:
		case 7:
			return getStateX(image) - getFrameWidth(frame) - x;
		}
		return y;
	}

	public static final int getStateX(int id) {
		return slotDimensions[0 + id];
	}

	/**
	 * Transforms 4..7 swap the axes, so the first axis reads the Y extent.
	 */
	private static int getFirstAxis(int id, int transform) {
		switch (transform) {
		case 4:
		case 5:
		case 6:
		case 7:
			return slotDimensions[2 + id];
		}
		return slotDimensions[0 + id];
	}

	public static final int getStateY(int id) {
		return slotDimensions[2 + id];
	}

	private static int getSecondAxis(int id, int transform) {
		switch (transform) {
		case 4:
		case 5:
		case 6:
		case 7:
			return slotDimensions[0 + id];
		}
		return slotDimensions[2 + id];
	}

	private static int getStateZ(int id) {
		return slotDimensions[4 + id];
	}

	private static int getStateW(int id) {
		return slotDimensions[6 + id];
	}

	/**
	 * Each cell takes eight bytes, and bytes 4..7 hold base, offset, left and top. These are
	 * signed bytes, so values run -128..127.
	 */
	public static final int getCellLeft(int id1, int id2) {
		return slotCells[id1][6 + 8 * id2];
	}

	public static final int getCellTop(int id1, int id2) {
		return slotCells[id1][7 + 8 * id2];
	}

	private static int getCellBase(int id1, int id2) {
		return slotCells[id1][4 + 8 * id2];
	}

	/**
	 * Uses the same transform rules as getAnchorX, applied inside the slot's Z by W area.
	 */
	public static final int getCellPosition(int id1, int id2, int transform) {
		switch (transform) {
		case 2:
		case 3:
			return getStateZ(id1) - getCellLeft(id1, id2) - getCellBase(id1, id2);
		case 4:
		case 6:
			return getCellOffset(id1, id2);
		case 5:
		case 7:
			return getStateW(id1) - getCellTop(id1, id2) - getCellOffset(id1, id2);
		}
		return getCellBase(id1, id2);
	}

	private static int getCellOffset(int id1, int id2) {
		return slotCells[id1][5 + 8 * id2];
	}

	public static final int getCellAlt(int id1, int id2, int transform) {
		switch (transform) {
		case 1:
		case 3:
			return getStateW(id1) - getCellTop(id1, id2) - getCellOffset(id1, id2);
		case 4:
		case 5:
			return getCellBase(id1, id2);
		case 6:
		case 7:
			return getStateZ(id1) - getCellLeft(id1, id2) - getCellBase(id1, id2);
		}
		return getCellOffset(id1, id2);
	}

	/**
	 * Only ids 36 and 37 are valid, because slot must be 0 or 1 to index slotDimensions.
	 */
	public static final int claimSlot(int id) {
		int slot = id - 36;
		// load the part on first use
		if (slotDimensions[8 + slot] == 0) {
			loadPart(slot, id);
		}
		return slot;
	}

	/**
	 * Returns the team's colour, except that a colour equal to b is bumped by one and wrapped
	 * through wrapInt.
	 */
	public static final byte lookupPaired(int i, byte b) {
		byte b2;
		return (((b2 = teamColors[i]) == b) ? ((byte) wrapInt(1 + b2, 0, 5)) : b2);
	}

	/**
	 * colorTable keeps a first entry at owner and an alternate at 16 + owner. The alternate is
	 * used when the first entry equals tx.
	 */
	public static final int getPartner(int owner, int tx) {
		return (colorTable[(colorTable[owner] == tx) ? (16 + owner) : owner]);
	}

	private static int getSpan(int ix) {
		return teamSpans[ix];
	}

	/**
	 * 16 teams of 12 entries map to strings 77..268, so index must be 0..11. Example: team 2,
	 * index 5 gives getString(106). Every call builds all 192 strings.
	 */
	public static final String getRosterEntry(int team, int index) {
		return (new String[] {
				getString(77), getString(78), getString(79), getString(80), getString(81), getString(82), getString(83), getString(84),
				getString(85), getString(86), getString(87), getString(88), getString(89), getString(90), getString(91), getString(92),
				getString(93), getString(94), getString(95), getString(96), getString(97), getString(98), getString(99), getString(100),
				getString(101), getString(102), getString(103), getString(104), getString(105), getString(106), getString(107), getString(108),
				getString(109), getString(110), getString(111), getString(112), getString(113), getString(114), getString(115), getString(116),
				getString(117), getString(118), getString(119), getString(120), getString(121), getString(122), getString(123), getString(124),
				getString(125), getString(126), getString(127), getString(128), getString(129), getString(130), getString(131), getString(132),
				getString(133), getString(134), getString(135), getString(136), getString(137), getString(138), getString(139), getString(140),
				getString(141), getString(142), getString(143), getString(144), getString(145), getString(146), getString(147), getString(148),
				getString(149), getString(150), getString(151), getString(152), getString(153), getString(154), getString(155), getString(156),
				getString(157), getString(158), getString(159), getString(160), getString(161), getString(162), getString(163), getString(164),
				getString(165), getString(166), getString(167), getString(168), getString(169), getString(170), getString(171), getString(172),
				getString(173), getString(174), getString(175), getString(176), getString(177), getString(178), getString(179), getString(180),
				getString(181), getString(182), getString(183), getString(184), getString(185), getString(186), getString(187), getString(188),
				getString(189), getString(190), getString(191), getString(192), getString(193), getString(194), getString(195), getString(196),
				getString(197), getString(198), getString(199), getString(200), getString(201), getString(202), getString(203), getString(204),
				getString(205), getString(206), getString(207), getString(208), getString(209), getString(210), getString(211), getString(212),
				getString(213), getString(214), getString(215), getString(216), getString(217), getString(218), getString(219), getString(220),
				getString(221), getString(222), getString(223), getString(224), getString(225), getString(226), getString(227), getString(228),
				getString(229), getString(230), getString(231), getString(232), getString(233), getString(234), getString(235), getString(236),
				getString(237), getString(238), getString(239), getString(240), getString(241), getString(242), getString(243), getString(244),
				getString(245), getString(246), getString(247), getString(248), getString(249), getString(250), getString(251), getString(252),
				getString(253), getString(254), getString(255), getString(256), getString(257), getString(258), getString(259), getString(260),
				getString(261), getString(262), getString(263), getString(264), getString(265), getString(266), getString(267), getString(268)
		})[team * 12 + index];
	}

	private static String getLabel(int phase) {
		return (new String[] { getString(269), getString(270),
				getString(271), getString(272),
				getString(273), getString(274),
				getString(275), getString(276),
				getString(277), getString(278),
				getString(279), getString(280),
				getString(281), getString(282),
				getString(283), getString(284) })[phase];
	}

	private static String getStageTitle(int phase) {
		return (new String[] { getString(285), getString(286), getString(287),
				getString(288), getString(289), getString(290),
				getString(291), getString(292), getString(293),
				getString(294), getString(295), getString(296),
				getString(297), getString(298), getString(299), getString(300) })[phase];
	}

	private static int getWeight(int i) {
		return teamWeights[i];
	}

	private static int getGroup(int team) {
		return (teamGroups[team]);
	}

	/**
	 * Each phase holds 12 groups of 3 members. Example: phase 1, group 2, member 1 reads
	 * weightTable[43].
	 */
	public static final int getRawWeight(int phase, int group, int member) {
		return weightTable[member + phase * 3 * 12 + group * 3];
	}

	private static int getWeightA(int phase, int group) {
		return getRawWeight(phase, group, 0);
	}

	private static int getSecondWeight(int phase, int group) {
		return getRawWeight(phase, group, 1);
	}

	private static int getThirdWeight(int phase, int group) {
		return getRawWeight(phase, group, 2);
	}

	private static void setInputKey(int i) {
		inputKey = GameCanvas.keyToGameAction(i);
	}

	/**
	 * Reading consumes a pending key, and in inputMode 1 the 0xc bits of GameCanvas.keys are
	 * merged in. With nothing pending, a key pressed in states 0..2 during the alarm window
	 * expires the alarm. The key is dropped either way.
	 */
	private static int readInputKey() {
		if (isPending()) {
			int i;
			i = ((inputMode == 1 ? GameCanvas.keys & 0xc : 0) | inputKey);
			inputKey = ((int) (0));
			return i;
		}
		if ((difficulty2 <= 2) && isInAlarmWindow() && (inputKey != 0)) {
			expireAlarm();
		}
		inputKey = 0;
		return (0);
	}

	private static void clearText() {
		hintTexts = null;
	}

	/**
	 * w is the wrap width and h caps the visible height. labelCount keeps the full height for
	 * scrolling.
	 */
	private static void setText(String text, int w, int h, int style) {
		rowBase = w;
		columnBase = ensureFontLoaded(41);
		hintTexts = splitString(wrapLines(
				text, columnBase, rowBase), '\n');
		contentHeight = minInt(h, labelCount = measureTextHeight());
		cursorY = (0);
		loadedBank = style;
	}

	/**
	 * Null lines add no height.
	 */
	private static final int measureTextHeight() {
		int n = 0;
		for (int i = 0; i < (hintTexts).length; i++) {
			if ((hintTexts[i]) != null) {
				n += getFontHeight(columnBase);
			}
		}
		return n;
	}

	/**
	 * cursorY is a 16.16 line position: the integer part picks the first line and the fraction
	 * shifts drawing up. Example: cursorY 0x18000 with 12-pixel lines starts at line 1, drawn 6
	 * pixels higher.
	 */
	private static void drawText(Graphics g, int x, int y, boolean clip) {
		if (clip) {
			((g)).setClip((x), (y), (rowBase), (contentHeight));
		}
		int h = getFontHeight(columnBase);
		int n = cursorY >> 16;
		// The two extra lines cover the partly visible lines at the top and bottom.
		int n2 = minInt(hintTexts.length, 2 + n
				+ contentHeight / h);
		y -= (cursorY - (n << 16)) * h / 65536;
		for (int i = n; i < n2; ++i) {
			String s;
			if ((s = hintTexts[i]) != null) {
				// Style 4 anchors each line TOP|LEFT. Other styles centre each line across the
				// width.
				if (loadedBank == 4) {
					drawFontString(columnBase, g, s, x, y, 20);
				} else {
					drawFontString(columnBase, g, s, x + rowBase / 2, y, 0x01 | 0x10);
				}
				y += h;
			}
		}
		// This restores the full 240x320 clip, not the caller's clip.
		if (clip) {
			((g)).setClip((0), (0), (240), (320));
		}
	}

	/**
	 * Uses the same 16.16 line units as cursorY. Example: 36 pixels of 12-pixel text gives 3 <<
	 * 16.
	 */
	private static int getMaxScrollUnits() {
		return (labelCount << 16) / getFontHeight(columnBase);
	}

	private static int getVisibleUnits() {
		return (contentHeight << 16) / getFontHeight(columnBase);
	}

	private static void setScrollPos(int value) {
		cursorY = value;
	}

	private static void setMenuState(int value) {
		difficulty2 = value;
	}

	/**
	 * Mode 0 (round robin) and mode 1 (groups then knockout) each keep a saved in-progress flag.
	 * Other modes always report false.
	 */
	private static boolean isInProgress() {
		if (difficulty2 == 0) {
			return aReady;
		}
		if (difficulty2 == 1) {
			return bothReady;
		}
		return false;
	}

	private static void confirmAction() {
		confirmNeeded = (false);
		if (difficulty2 == (0)) {
			if (aReady) {
				addTextItem(20,
						getString(301),
						4);
			} else {
				showPrompt();
			}
		} else if (difficulty2 == (1)) {
			if (bothReady) {
				addTextItem(20,
						getString(302),
						4);
			} else {
				showPrompt();
			}
		} else if (difficulty2 == (2)) {
			showPrompt();
		} else if (difficulty2 == (3)) {
			showPrompt();
			resetProtocol();
		}
	}

	private static void rejectAction() {
		if (difficulty2 == (0)) {
			addTextItem(21,
					getString(303),
					4);
		} else if (difficulty2 == (1)) {
			addTextItem(21,
					getString(304),
					4);
		}
	}

	private static void continueAction() {
		if (difficulty2 == (0)) {
			startRoundA();
		} else if (difficulty2 == (1)) {
			startRoundB();
		}
	}

	/**
	 * The flag is cleared before saving so the saved state no longer marks the competition as in
	 * progress.
	 */
	private static void cancelAction() {
		if (difficulty2 == (0)) {
			aReady = (false);
			saveGame();
		} else if (difficulty2 == (1)) {
			bothReady = (false);
			saveGame();
		}
		showPrompt();
	}

	// shuffled team order with the player's own team moved to the front
	private static final int[] getIndex(int count) {
		// Every value 0..count-1 appears once. If the player's team lies outside that range, no
		// swap happens.
		int[] a;
		int length = (a = new int[count]).length;
		while (--length >= 0) {
			a[length] = length;
		}
		shuffleArray(randomized, a, 0, count);
		for (int j = a.length; --j >= 0;) {
			if (a[j] == currentSaveEntry().team) {
				int temp = (a[0]);
				a[0] = (a[j]);
				a[j] = temp;
				break;
			}
		}
		return a;
	}

	private static void resetOrderA() {
		leftOrder = getIndex(16);
		// Each row has one counter per result, indexed by modeWin, modeNone and modeLose. Rows are
		// positions in leftOrder, not team numbers.
		colorBuf = new int[16 * columnCount];
		fadeLevel = 0;
	}

	private static void resetOrderB() {
		menuOrder = getIndex(16);
		pairCounts = new int[16 * columnCount];
		pairPhase = 0;
	}

	private static void showPrompt() {
		subState = 1;
		if (difficulty2 == 2) {
			showTextEntry(15, getString(305), optionFirst | optionSecond, 28);
		} else {
			showTextEntry(15, getString(306), optionNone | optionSecond, 28);
		}
	}

	/**
	 * In mode 2, cost is kept as the opponent's team index for advanceTurn. Mode 3 stores no
	 * opponent.
	 */
	private static void startPair(int index, int cost) {
		if (difficulty2 == 2) {
			activeMenu2 = new Track(index, 0);
			cachedIndex = cost;
			advanceTurn();
		} else if (difficulty2 == 3) {
			activeMenu2 = new Track(index, 0);
			advanceTurn();
		} else if (difficulty2 == 0) {
			activeScene = new Track(index, 0);
			resetOrderA();
			aReady = (true);
			saveGame();
			startRoundA();
		} else if (difficulty2 == 1) {
			activeMenu = new Track(index, 0);
			resetOrderB();
			bothReady = (true);
			saveGame();
			startRoundB();
		}
	}

	private static final void advanceTurn() {
		if (difficulty2 != 3) {
			setSideConfigs(
					new Track(cachedIndex, getSpan(cachedIndex)),
					(int) 0, currentSaveEntry(), (int) 1);
		}
		showTeamMenu();
	}

	private static final void gameOver() {
		subState = 6;
		showPlayerList(20);
	}

	private static void nextStep() {
		if (difficulty2 == 0) {
			// There are 15 rounds, one per opponent among 16 teams.
			if (++fadeLevel >= (15)) {
				finishRound();
			} else {
				startRoundA();
			}
		} else if (difficulty2 == 1) {
			advanceStage();
		}
	}

	private static final void startRoundA() {
		highlightColor = (0);
		saveGame();
		pickNextPair();
	}

	private static final void pickNextPair() {
		// A round has eight matches, since each pairs position j with 15 - j.
		if (highlightColor >= 8) {
			finishA();
			return;
		}
		// round-robin pairing for the current round
		int[] a = new int[16];
		int j;
		a[0] = 0;
		// Circle method: a[0] stays fixed while the other positions rotate by the round number
		// fadeLevel.
		for (int i = a.length; --i > 0;) {
			a[i] = (wrapInt(((i + 1)) + fadeLevel, 1, 16));
		}
		int temp = a[j = (highlightColor++)];
		bgColor = (temp);
		temp = (a[15 - (j)]);
		gapSize = (temp);
		resolvePairA();
	}

	/**
	 * The player's position always ends in gapSize, so bgColor names the opponent for mergePairA.
	 */
	private static final void resolvePairA() {
		int i = leftOrder[(bgColor)];
		int n = leftOrder[gapSize];
		if ((i == (currentSaveEntry().team)) || (n == (currentSaveEntry().team))) {
			if (i == (currentSaveEntry().team)) {
				int i3 = bgColor;
				bgColor = gapSize;
				gapSize = i3;
			}
			mergePairA();
			return;
		}
		resolvePairB();
	}

	private static final void mergePairA() {
		Track activeMenu3 = new Track(leftOrder[bgColor],
				getSpan(leftOrder[bgColor]));
		Track currentSaveEntry;
		(currentSaveEntry = (currentSaveEntry())).reset();
		setSideConfigs(activeMenu3, (int) 0,
				currentSaveEntry, (int) 1);
		showRosterMenu();
	}

	private static final void resolvePairB() {
		int n = leftOrder[(bgColor)];
		int n2 = leftOrder[gapSize];
		// Each side rolls its weight plus a random bonus. A gap under 5 counts as a draw.
		int value = getWeight(n)
				+ randomRange(randomized, 0, 30);
		int value2 = getWeight(n2)
				+ randomRange(randomized, 0, 30);
		if (absDiff(value, value2) < (5)) {
			addCount(bgColor, modeNone);
			addCount(gapSize, modeNone);
		} else {
			addCount(bgColor, value > (value2) ? modeWin
					: modeLose);
			addCount(gapSize, value > (value2) ? modeLose
					: modeWin);
		}
		pickNextPair();
	}

	private static String getRoundLabel() {
		return formatMessage(
				getString(307),
				Integer.toString(1 + fadeLevel));
	}

	/**
	 * True only for the player's team.
	 */
	private static boolean isSlotEmpty(int slot) {
		if (slot == currentSaveEntry().team) {
			return true;
		}
		return false;
	}

	private static int getCount(int row, int col) {
		return (colorBuf[columnCount * (row) + (col)]);
	}

	private static final void addCount(int row, int col) {
		colorBuf[columnCount * (row) + (col)]++;
	}

	// one point per draw, three per win
	private static int scoreA(int slot) {
		return (getCount(slot, modeNone)) * 1
				+ (getCount(slot, modeWin)) * 3;
	}

	private static final void finishA() {
		gameOver();
	}

	private static final void finishRound() {
		aReady = false;
		saveGame();
		int[] order = sequence(0, 16);
		int[] scores = new int[16];
		int i = 16;
		while (--i >= 0) {
			scores[i] = scoreA(i);
		}
		sortByScore(order, scores);
		// The loop runs downward and keeps overwriting, so place ends at the lowest index holding
		// the player's team.
		int place = -1;
		int j = 16;
		while (--j >= 0) {
			if (isSlotEmpty(leftOrder[order[j]])) {
				place = j;
			}
		}
		showPanel(0, leftOrder[order[place]], place, 20);
	}

	private static final void startRoundB() {
		matchIndex = 0;
		saveGame();
		pickNextB();
	}

	private static final void pickNextB() {
		// group stage: four groups of four, two matches per group each round
		if (pairPhase < 3) {
			if (matchIndex >= 8) {
				finishB();
				return;
			}
			int round = pairPhase;
			// Example: in round 1, group 2 plays entries 8 v 10, then 9 v 11.
			int group = matchIndex % 4;
			cancelResult = 0;
			focusIndex = round + 1;
			// the second match of a group pairs the two remaining teams
			if (((matchIndex / 4) % 2) != 0) {
				int newC = 0;
				int newF = 0;
				while (newC == cancelResult || newC == focusIndex) {
					newC++;
				}
				while (newF == cancelResult || newF == focusIndex
						|| newF == newC) {
					newF++;
				}
				cancelResult = newC;
				focusIndex = newF;
			}
			cancelResult += (group << 2);
			focusIndex += (group << 2);
			matchIndex++;
			resolveOrderB();
			return;
		}
		// knockout stage: neighbouring entries play each other
		if (matchIndex >= (menuOrder.length / 2)) {
			finishB();
			return;
		}
		cancelResult = (2 * (matchIndex));
		focusIndex = 2 * matchIndex + 1;
		matchIndex++;
		resolveOrderB();
	}

	private static final void resolveOrderB() {
		int owner = menuOrder[cancelResult];
		int target = menuOrder[focusIndex];
		// The opponent's index must end in cancelResult for mergeOrderB.
		if ((owner == (currentSaveEntry().team))
				|| (target == (currentSaveEntry().team))) {
			if (owner == (currentSaveEntry().team)) {
				cancelResult = focusIndex;
				focusIndex = 0;
			}
			mergeOrderB();
			return;
		}
		resolvePairC();
	}

	private static final void mergeOrderB() {
		Track activeMenu3 = new Track(menuOrder[cancelResult],
				getSpan(menuOrder[cancelResult]));
		Track currentSaveEntry;
		(currentSaveEntry = currentSaveEntry()).reset();
		setSideConfigs(activeMenu3, (int) 0,
				currentSaveEntry, (int) 1);
		showRosterMenu();
	}

	private static final void resolvePairC() {
		int n = menuOrder[cancelResult];
		int n2 = menuOrder[focusIndex];
		int value = getWeight(n)
				+ randomRange(randomized, 0, 30);
		int value2 = getWeight(n2)
				+ randomRange(randomized, 0, 30);
		if (absDiff(value, value2) < (5)) {
			addCountB(cancelResult, modeNone);
			addCountB(focusIndex, modeNone);
		} else {
			addCountB(cancelResult, value > (value2) ? modeWin
					: modeLose);
			addCountB(
					focusIndex,
					value > (value2) ? modeLose
							: modeWin);
		}
		pickNextB();
	}

	private static String getRoundLabelB() {
		String transitionText1 = formatMessage(getString(308), Integer.toString(1 + pairPhase));
		return transitionText1;
	}

	private static int getCountB(int row, int col) {
		return (pairCounts[columnCount * (row) + (col)]);
	}

	private static final void addCountB(int row, int col) {
		pairCounts[columnCount * (row) + (col)]++;
	}

	/**
	 * Scores the same way as scoreA.
	 */
	private static int scoreB(int slot) {
		return (getCountB(slot, modeNone)) * 1
				+ (getCountB(slot, modeWin)) * 3;
	}

	private static final void finishB() {
		if (pairPhase < 3) {
			startStageA();
			return;
		}
		advanceStage();
	}

	private static boolean isFinalStage() {
		if (difficulty2 == (1) && (pairPhase >= 3)) {
			return true;
		}
		return false;
	}

	/**
	 * pairPhase 0..2 are group rounds. Reaching 3 builds the last eight, 4 the last four and 5 the
	 * final pair, and 6 judges the final.
	 */
	private static final void advanceStage() {
		if (++pairPhase >= 3) {
			if (pairPhase == 3) {
				// rank each group, then cross the winners with the runners-up
				int[] order = sequence(0, 16);
				int[] scores = new int[16];
				int length = order.length;
				while (--length >= 0) {
					scores[length] = scoreB(length);
				}
				// Each group of four is sorted on its own, and only two entries from each group go
				// through.
				sortRangeByScore(order, scores, 0, 4);
				sortRangeByScore(order, scores, 4, 8);
				sortRangeByScore(order, scores, 8, 12);
				sortRangeByScore(order, scores, 12, 16);
				int[] winners = { menuOrder[order[0]], menuOrder[order[4]], menuOrder[order[9]], menuOrder[order[13]],
						menuOrder[order[1]], menuOrder[order[5]], menuOrder[order[8]], menuOrder[order[12]] };
				boolean found = false;
				int i2 = winners.length;
				while (--i2 >= 0) {
					if ((winners[i2]) != (currentSaveEntry().team)) {
						continue;
					}
					int tmp = (winners[0]);
					winners[0] = (winners[i2]);
					winners[i2] = tmp;
					found = true;
					break;
				}
				// If the player's team is not among the qualifiers, the cup ends as a loss.
				if (found) {
					menuOrder = (winners);
					pairCounts = new int[menuOrder.length * columnCount];
					startRoundB();
					return;
				}
				showLoseA();
				return;
			}
			if (pairPhase == 4) {
				// The comparison is strict, so a tie sends the second entry of each pair through.
				int[] mappedWinners = { menuOrder[scoreB(0) > scoreB(1) ? 0 : 1],
						menuOrder[scoreB(2) > scoreB(3) ? 2 : 3],
						menuOrder[scoreB(4) > scoreB(5) ? 4 : 5],
						menuOrder[scoreB(6) > scoreB(7) ? 6 : 7] };
				boolean found = false;
				int i2 = mappedWinners.length;
				while (--i2 >= 0) {
					if ((mappedWinners[i2]) != (currentSaveEntry().team)) {
						continue;
					}
					int tmp = (mappedWinners[0]);
					mappedWinners[0] = (mappedWinners[i2]);
					mappedWinners[i2] = tmp;
					found = true;
					break;
				}
				if (found) {
					menuOrder = (mappedWinners);
					pairCounts = new int[menuOrder.length * columnCount];
					startRoundB();
					return;
				}
				showLoseA();
				return;
			}
			if (pairPhase == 5) {
				int[] mappedWinners = { menuOrder[scoreB(0) > scoreB(1) ? 0 : 1],
						menuOrder[scoreB(2) > scoreB(3) ? 2 : 3] };
				boolean found = false;
				int i2 = mappedWinners.length;
				while (--i2 >= 0) {
					if ((mappedWinners[i2]) != (currentSaveEntry().team)) {
						continue;
					}
					int tmp = (mappedWinners[0]);
					mappedWinners[0] = (mappedWinners[i2]);
					mappedWinners[i2] = tmp;
					found = true;
					break;
				}
				if (found) {
					menuOrder = (mappedWinners);
					pairCounts = new int[menuOrder.length * columnCount];
					startRoundB();
					return;
				}
				showLoseA();
				return;
			}
			// The final needs a strictly higher score, so a tied final is a loss.
			if (scoreB(0) > scoreB(1)) {
				showWinA();
				return;
			}
			showLoseA();
			return;
		}
		startRoundB();
	}

	private static final void startStageA() {
		subState = 8;
		showMainMenu(20);
	}

	private static final void showWinA() {
		bothReady = false;
		saveGame();
		showPanel(1, currentSaveEntry().team, 0, 20);
	}

	private static final void showLoseA() {
		bothReady = false;
		saveGame();
		String title = getString(309);
		// The text differs for elimination in the groups (pairPhase 3) versus the knockout rounds.
		String desc = (pairPhase == 3) ? getString(310) : getString(311);
		addLabelItem(24, title, desc,
				20);
	}

	private static void resetMenuA() {
		subState = 0;
		setIdleState();
		startFade(255, 4);
	}

	private static void resetMenuB() {
		subState = 0;
		setIdleState();
		enterOptionsScreen();
	}
}
