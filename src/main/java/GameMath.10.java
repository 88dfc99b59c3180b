import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {
	private static final int[] spriteInfo = new int[76];
	private static final Image[][] imageBanks = new Image[19][];
	private static final int[][] dataBanks = new int[19][];
	private static final int[] bankLengths = new int[19];
	public static final int[] blockSizes = { 6, 16, 20, 16, 4, 6, 2, 2 };
	private static final int[] cellFlags = new int[42];
	public static Object lockA = new Object();
	public static Object renderLock = new Object();
	public static Screen currentScreen;
	public static boolean paused = false;
	private static L2CAPConnectionNotifier notifier;
	private static int btState;
	public static int lastKey;
	private static byte[] btBuffer;
	public static int[] counters2 = new int[3];
	public static int[] enemyX = new int[12];
	public static int[] enemyY = new int[12];
	public static int[] cameraMatrix = new int[12];
	public static int cursorX;
	public static int cursorY2;
	private static int activeCheat = -1;
	public static int ballX;
	private static int fadeMask;
	private static int fadeDuration;
	public static int viewX;
	public static int anchorY;
	public static int dirtyY;
	public static int dirtyWidth;
	public static int bonusTime;
	public static int combo;
	public static int comboTimer;
	public static boolean soundOn;
	public static int lastAction;
	public static int actionCount;
	public static int alarmState;
	public static int alarmTicks;
	public static int activeMenuId;
	public static Player[] ghostUnits;
	public static final int[] palette = { 6995968, 5615624,
			11919360, 10277638, 8111616, 6532352, 9484058, 8101659,
			7903036, 8759874, 8823376,
			9942611 };
	public static final int[] frameDurations = { 5, 6, 9, 5, 6, 9 };

	public static final String[] languageNames = { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" };

	public static int currentLevel;

	public static boolean autoSave;

	public static final byte[] cellCodes = { 65, 58, 79, 69, 72, 65, 60, 57, 71, 59, 70, 69, 66, 67, 80,
			52 };

	public static final byte[] animFrames = { 0, 1, 2, 3, 4,
			5, 0, 1, 2, 3,
			4, 5, 0, 1, 2,
			3 };

	public static final int[] animSpeeds = { 3, 6, 5, 6,
			6, 5, 6, 3,
			5, 6, 6, 5,
			5, 6, 5, 6 };

	public static Random random2 = new Random();
	private static Track activeScene;
	private static int confettiCount;
	private static int[] colorBuf;
	private static int highlightColor;
	private static int bgColor;
	private static int gapSize;
	private static final byte[] confettiSpeeds = { 3, 3, 4, 4, 5, 5 };
	private static final short[] confettiX = new short[64];
	private static final short[] confettiY = new short[64];
	private static final byte[] confettiFrame = new byte[64];
	private static final int[] channelOrder = { 1, 8, 5,
			2, 3, 4,
			6 };
	private static final int[] bonusIds = { 20, 21, 22 };
	private static final int[] levelIdsB = { 42, 44, 45 };
	private static final int[] levelIdsC = { 506, 507 };
	private static int cellX;
	private static int cellH;
	private static int colCount;
	private static int hoverCol;
	private static int mixStep;
	private static int frameLimit;
	private static int[] activeSlots = new int[1];
	public static int flagW;
	public static int frameDelay = 5;
	public static int columnCount;
	private static int flagsTemp;
	private static final int[] pressTimes = new int[8];
	public static final int[] handleSlots = new int[8];
	private static Track activeDialog;
	private static int activeDialogId;
	private static int delayTicks;
	private static int optionValue;
	private static int pageIndex;
	private static int altValue;
	private static Track detailScene;

	private static int getDayColor() {
		int idx;
		// While the top slot holds type 3, highlight colours replace the fixed ones.
		if ((idx = activeSlots[0]) != -1
				&& getSlotType(idx) == 3) {
			return colorHighlight();
		}
		return 10537216;
	}

	private static int getNightColor() {
		int idx;
		if ((idx = activeSlots[0]) != -1
				&& getSlotType(idx) == 3) {
			return colorHighlightDark();
		}
		return 12902150;
	}

	private static void computeTextures() {
		int font = getFontHeight(ensureFontLoaded(41));
		flagW = tileWidth(ensureTiles(10)) + 8;
		int padding = font + 4;
		int getp;
		int gaps;
		// Height left after the flag strip and image 1; the gap count is what remains after three
		// rows, falling back to at most 3 when fewer fit. With padding 16, flagW 28 and a 100 px
		// image: getp = 192, gaps = 9, columnCount = (192 - 144) / 3 = 16.
		if ((gaps = ((getp = 320 - flagW
				- getImageHeight(ensureImageLoaded(1))) - 3 * padding) / padding) < 3) {
			gaps = minInt(getp / padding, 3);
		}
		columnCount = (getp - gaps * padding) / 3;
	}

	private static final void drawMenuItem(final Graphics g, final int i, final int x, final int y, final int slot,
			final boolean flag) {
		final int imgId = ensureTiles(10);
		final int tileWidth = tileWidth(imgId);
		final int tileHeight = tileHeight(imgId);
		final int n5 = fadeProgressFor(-1);
		int n6 = 0;
		final int n7 = 10 + tileWidth + (8 + tileHeight) / 2;
		if (flag && n5 != 0) {
			n6 = lerpFixed(0, n7, n5);
		}
		int n8;
		// Bit 0x8 anchors the tile to the left of x, otherwise it starts 5 px right of x; n6 moves
		// it toward and past the nearer screen edge while the fade runs.
		if ((slot & 0x8) != 0x0) {
			n8 = x - (5 + tileWidth - n6);
		} else {
			n8 = x + (5 - n6);
		}
		int n9 = y;
		// Bit 0x20 lifts the tile 4 px; the tile is drawn with its bottom at n9.
		if ((slot & 0x20) != 0x0) {
			n9 -= 4;
		}
		drawTile(imgId, g, menuTypeFor(i), n8, n9 - tileHeight);
	}

	private static void drawHeader(final Graphics graphics, final int n, final int n2) {
		// 40 is 0x8 | 0x20 (right edge, lifted) and 36 is 0x4 | 0x20, of which drawMenuItem reads
		// only 0x20.
		if (n2 == 8) {
			drawMenuItem(graphics, n, 240, 320, 40, true);
		} else if (n2 == 4) {
			drawMenuItem(graphics, n, 0, 320, 36, true);
		}
	}

	private static int getPanelHeight() {
		final int image = ensureImageLoaded(6);
		return getImageHeight(image);
	}

	private static void drawGrid(Graphics graphics, int n, Track dialogScene, int n2) {
		final int image = ensureImageLoaded(6);
		final int n3 = getImageHeight(image);
		final int width = getImageWidth(image);
		final int tiles = ensureTiles(12);
		final int n7 = tileWidth(tiles) / 2;
		final int n8 = tileHeight(tiles) / 2;
		final int n9 = (240 - width) / 2;
		drawImage(image, graphics, n9, n, 20);
		int i = 7;
		// Exactly seven entries are drawn, so cells and ids must hold at least seven.
		while (--i >= 0) {
			final int v = getGridValue(dialogScene.cells, i);
			// Tile 9 marks the selected entry; adding 2 picks the variant for uncleared entries,
			// but only while a selection exists (n2 != -1).
			int n12 = (i == n2) ? 9 : 8;
			if (!dialogScene.isCleared(dialogScene.ids[i]) && n2 != -1) {
				n12 += 2;
			}
			// A value v from 1 to 25 maps to a 5x5 grid, column (v-1)%5 and row (v-1)/5, placed at
			// the cell centre (2k+1)/10 of the image. v = 7 gives column 1, row 1, so 3/10 of
			// width and height, less half a tile to centre it.
			drawTile(tiles, graphics, n12, n9 + lerpFixed(0, width, ((v - 1) % 5 * 2 + 1) * 65536 / 10) - n7,
					n + lerpFixed(0, n3, ((v - 1) / 5 * 2 + 1) * 65536 / 10) - n8);
		}
	}

	private static void drawCaptionBar(final Graphics graphics, final int n, final String s, final boolean b,
			final int n2) {
		drawCaptionBarFull(graphics, n, s, b, n2, 0);
	}

	private static void drawCaptionBarFull(final Graphics graphics, final int n, final String s, final boolean b,
			final int n2, final int n3) {
		final int font = ensureFontLoaded(41);
		final int n4 = getFontHeight(font) + 4;
		final int tiles = ensureTiles(12);
		final int tileWidth = tileWidth(tiles);
		final int tileHeight = tileHeight(tiles);
		graphics.setColor(6532352);
		graphics.drawLine(0, n, 240, n);
		graphics.fillRect(0, n + 2, 240, n4 - 4);
		graphics.drawLine(0, n + n4 - 1, 240, n + n4 - 1);
		// The width counts one tile per set flag so text plus icons is centred on x = 120; the
		// flag order here must match the drawing order below. Text of 80 px with flags 0x3 and 12
		// px tiles gives 104 px, starting at x = 68.
		int n5 = measureString(font, s);
		if ((n3 & 0x2) != 0x0) {
			n5 += tileWidth;
		}
		if ((n3 & 0x1) != 0x0) {
			n5 += tileWidth;
		}
		if ((n3 & 0x8) != 0x0) {
			n5 += tileWidth;
		}
		if ((n3 & 0x4) != 0x0) {
			n5 += tileWidth;
		}
		final int n6 = 120 - n5 / 2;
		graphics.setColor(blendColor(0, 6532352, n2));
		drawFontString(font, graphics, s, n6, n + 2, 20);
		int n7 = n6 + measureString(font, s);
		if ((n3 & 0x2) != 0x0) {
			drawTile(tiles, graphics, 14, n7, n + (n4 - tileHeight) / 2);
			n7 += tileWidth;
		}
		if ((n3 & 0x1) != 0x0) {
			drawTile(tiles, graphics, 19, n7, n + (n4 - tileHeight) / 2);
			n7 += tileWidth;
		}
		if ((n3 & 0x8) != 0x0) {
			drawTile(tiles, graphics, 7, n7, n + (n4 - tileHeight) / 2);
			n7 += tileWidth;
		}
		if ((n3 & 0x4) != 0x0) {
			drawTile(tiles, graphics, 6, n7, n + (n4 - tileHeight) / 2);
		}
		if (b) {
			final int tile = ensureTiles(14);
			final int tileWidth2 = tileWidth(tile);
			final int tileHeight2 = tileHeight(tile);
			// The arrows sit half a tile outside the centred block on each side.
			drawTile(tile, graphics, 0, 120 - n5 / 2
					- 3 * tileWidth2 / 2, n + (n4 - tileHeight2) / 2);
			drawTile(tile, graphics, 1, 120 + n5
					/ 2 + tileWidth2 / 2, n + (n4 - tileHeight2) / 2);
		}
	}

	private static void drawScrollList(Graphics graphics, int n, String[] array, int n2, int n3, int n4, int n5,
			int n6) {
		final int font = ensureFontLoaded(41);
		final int fontHeight = getFontHeight(font);
		final int n7 = fontHeight + 4;
		final int fade = fadeProgressFor(4);
		final int n9 = n4 % array.length;
		int n10;
		// Rendering starts one row above the selection, or two while n6 > 0, so the row sliding in
		// is already drawn; n3 + 1 rows cover the partial row at the bottom.
		if (n5 != 0 && n6 > 0) {
			n10 = n9 - 2;
		} else {
			n10 = n9 - 1;
		}
		final int n12 = fadeProgressFor(8);
		graphics.setClip(0, n, 240, n3 * n7);
		int n13 = n;
		// n5 is the scroll progress in 16.16 and n6 its direction; the whole column shifts by up
		// to one row height.
		if (n5 == 0) {
			n13 = n;
		} else if (n6 > 0) {
			n13 = lerpFixed(n, n - n7, 65536 - n5);
		} else if (n6 < 0) {
			n13 = lerpFixed(n, n - n7, n5);
		}
		int n14 = n13;
		for (int i = n10; i < n10 + n3 + 1; ++i) {
			final int n16 = wrapInt(i, 0, array.length);
			int n17 = 10537216;
			// When the list is short the wrapped index can repeat; skipping the first drawn row
			// keeps only one copy of the selected item highlighted.
			if (n16 == n9 && i != n10) {
				n17 = blendColor(0, 10537216, n5);
				final int n19 = blendColor(6532352, colorText(), fade);
				n14 = n13;
				drawColorLine(graphics, 0, n13, 240, n13, n19);
				fillColorRect(graphics, 0, n13 + 2, 240, n7 - 4, n19);
				drawColorLine(graphics, 0, n13 + n7 - 1, 240, n13 + n7 - 1, n19);
			}
			graphics.setColor(blendColor(n17, colorText(), fade));
			drawFontString(font, graphics, array[n16], 120, n13 + (n7 - fontHeight) / 2, 17);
			n13 += n7;
		}
		// The clip goes back to the full 240x320 screen, not to the caller's previous clip.
		graphics.setClip(0, 0, 240, 320);
		if (n12 > 0) {
			// Grows the selected row's band, remembered in n14, to the full screen as
			// fadeProgressFor(8) goes from 0 to 65536.
			fillColorRect(graphics, 0, lerpFixed(n14, 0, n12), 240, lerpFixed(n7, 320, n12), 6532352);
		}
	}

	private static void drawPanel(Graphics graphics, int n, int n2, int n3, int n4) {

		int n5 = blendColor(getDayColor(), colorText(), fadeProgressFor(4));
		int n6 = blendColor(getNightColor(), colorText(), fadeProgressFor(4));

		drawColorLine(graphics, n, n2, n + n3 - 1, n2, n5);
		drawBlobField(graphics, n, n2 + 2, n3, n4 - 4, n5, n6);
		drawColorLine(graphics, n, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1, n5);

	}

	private static void drawBevelFrame(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7,
			int n8, int n9) {

		final int n10 = n3;
		final int n11 = n4;

		graphics.setColor(n5);
		// Two-pixel frame in n5: outer line on all sides, inner line on top and left; n6 shades
		// the inner bottom and right.
		graphics.drawLine(n - 1, n2 - 2, n + n10 + 1, n2 - 2);
		graphics.drawLine(n - 1, n2 + n11 + 1, n + n10 + 1, n2 + n11 + 1);
		graphics.drawLine(n - 2, n2 - 1, n - 2, n2 + n11);
		graphics.drawLine(n + n10 + 2, n2 - 1, n + n10 + 2, n2 + n11);
		graphics.drawLine(n - 1, n2 - 1, n + n10 + 1, n2 - 1);
		graphics.drawLine(n - 1, n2 - 1, n - 1, n2 + n11);

		graphics.setColor(n6);
		graphics.drawLine(n, n2 + n11, n + n10, n2 + n11);
		graphics.drawLine(n + n10 + 1, n2, n + n10 + 1, n2 + n11);

		graphics.setColor(n7);
		// The left part spans n8 + 1 px in n7 and the rest n10 - n8 px in n9, n10 + 1 px in all,
		// so n8 is the split point.
		graphics.fillRect(n, n2, n8 + 1, n11);
		graphics.setColor(n9);
		graphics.fillRect(n + n8 + 1, n2, n10 - n8, n11);

	}

	private static void drawBottomBar(Graphics graphics) {
		final int image = ensureImageLoaded(1);
		final int n8 = fadeProgressFor(2);
		// The image slides from columnCount to just above the screen as fadeProgressFor(2) runs.
		drawImage(image, graphics, 120, lerpFixed(columnCount, -getImageHeight(image), n8), 17);
	}

	private static void drawFullPanel(Graphics graphics, int n, int n2) {
		drawBlobField(graphics, 0, 0, 240, 320, n, n2);
	}

	private static void drawGauge(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
		final int blendColor = blendColor(6532352, colorText(), fadeProgressFor(4));
		final int blendColor2 = blendColor(10537216, colorText(), fadeProgressFor(4));
		fillColorRect(graphics, n + 1, n2, n3 - 2, n4, blendColor);
		fillColorRect(graphics, n, n2 + 1, n3, n4 - 2, blendColor);
		// n5 and n6 are 16.16 fractions of the inner height marking where the fill starts and
		// ends; 16384 and 49152 on a 42 px gauge fill inner rows 10 through 29.
		final int n8 = n5 * (n4 - 2) / 65536;
		fillColorRect(graphics, n + 1, n2 + 1 + n8, n3 - 2, n6 * (n4 - 2) / 65536 - n8, blendColor2);
	}

	private static void drawToast(Graphics graphics, String s) {
		if (s != null) {
			final int font = ensureFontLoaded(41);
			final int n = getFontHeight(font);
			final int textWidth = measureString(font, s);
			// The box is at least 160 px plus margins wide and slides up past the top edge as
			// fadeProgressFor(16) reaches 65536.
			final int n7 = 2 * frameDelay + maxInt(160, textWidth);
			final int n2 = frameDelay + n;
			final int n4 = lerpFixed(0, -n2, fadeProgressFor(16));
			graphics.setColor(0);
			graphics.fillRoundRect(frameDelay, n4 - frameDelay, n7, n2 + frameDelay, 2 * frameDelay, 2 * frameDelay);
			graphics.setColor(blendColor(6532352, 0, fadeProgressFor(16)));
			drawFontString(font, graphics, s, frameDelay + frameDelay, n4 + (n2 - n) / 2, 20);
		}
	}

	// Pulsing size factor (16.16 fixed point) of the background dot in the given cell.
	private static int computeWaveHeight(final int n, final int n2) {
		final int n3 = (10 - n2 + n) * 360 * 65536 / 2 / 10;
		// Phase angle in 16.16 degrees that rises 18 degrees per column and falls 18 per row, so
		// the pulse runs along the diagonal; column 0, row 0 gives 180 degrees.
		final int n4 = (int) wrapLong(flagsTemp * 114L * 65536L / 1000L, 0L, 23592960L);
		// Three quarters of cos(a) plus a quarter of cos(4a) scaled by the time term, giving a
		// factor between -1 and 1 in 16.16.
		return 3 * cosFixed(n3) / 4 + mulFixed(cosFixed(n3 << 2) / 4, cosFixed(n4));
	}

	/**
	 * Ten cells span the 240 px width, 24 px each.
	 */
	private static int scaleToScreen(final int n) {
		return n * 240 / 10;
	}

	private static void drawBlobField(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// The caller's clip is saved above and restored below because clipRect only narrows it.
		graphics.clipRect(n, n2, n3, n4);
		// Passing -1 skips the background fill and draws only the dots over what is already there.
		if (n5 != -1) {
			fillColorRect(graphics, n, n2, n3, n4, n5);
		}
		// The cell range is widened by 6 px and one cell on every side so dots straddling the clip
		// edges are still drawn.
		final int n7 = (n2 + n4 + 6) * 10 / 240 + 1;
		final int n10 = (n + n3 + 6) * 10 / 240 + 1;
		for (int i = (n2 - 6) * 10 / 240 - 1; i <= n7; ++i) {
			for (int j = (n - 6) * 10 / 240 - 1; j <= n10; ++j) {
				final int n13 = scaleToScreen(j);
				final int n14 = scaleToScreen(i);
				final int n15 = scaleToScreen(j + 1);
				final int n16 = scaleToScreen(i + 1);
				final int n17 = (n15 + n13) / 2;
				final int n18 = (n16 + n14) / 2;
				final int n19 = (n15 - n13 + 1) * computeWaveHeight(j, i) / 65536;
				fillColorRect(graphics, n17 - n19 / 2, n18 - n19 / 2, n19, n19, n6);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawBlobFieldShaded(Graphics graphics, int n, int n2, int n3, int n4, int n5, boolean b,
			int n6) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.clipRect(n, n2, n3, n4);
		final int n7 = (n2 + n4 + 6) * 10 / 240 + 1;
		final int n10 = (n + n3 + 6) * 10 / 240 + 1;
		for (int i = (n2 - 6) * 10 / 240 - 1; i <= n7; ++i) {
			for (int j = (n - 6) * 10 / 240 - 1; j <= n10; ++j) {
				final int n13 = scaleToScreen(j);
				final int n14 = scaleToScreen(i);
				final int n15 = scaleToScreen(j + 1);
				final int n16 = scaleToScreen(i + 1);
				final int n17 = (n15 + n13) / 2;
				final int n18 = (n16 + n14) / 2;
				// Dot size grows toward one corner, chosen by b, and is capped at a full cell;
				// with n6 = 32768, i = 0, j = 0 and b false: 32768 + 65536 * 10 / 121 = 38184.
				final int n19 = (n15 - n13 + 1) * (b ? Math.min(n6 + 2 * n6 * ((i + 1) * (10 - j)) / 121, 65536)
						: Math.min(n6 + 2 * n6 * ((10 - i) * (j + 1)) / 121, 65536)) / 65536;
				fillColorRect(graphics, n17 - n19 / 2, n18 - n19 / 2, n19, n19, n5);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void advanceTime() {
		// The accumulated frame time drives the wave phase in computeWaveHeight.
		flagsTemp += GameCanvas.getFrameTime();
	}

	// Claims the highest free slot for the given type; returns -1 when none is free.
	private static int allocSlot(int type) {
		// Type 0 marks a free slot, so the type passed in must be non-zero; the slot's handle is
		// reset to -1.
		int i = 8;
		while (--i >= 0) {
			if (pressTimes[i] == 0) {
				pressTimes[i] = type;
				handleSlots[i] = -1;
				break;
			}
		}
		return i;
	}

	private static void freeSlot(int slot) {
		if (pressTimes[slot] == 3) {
			releaseSub(slot);
		} else if (pressTimes[slot] == 4) {
			confirmIndex(slot);
		}
		// Type 3 and 4 slots release their state first; zeroing last makes the slot reusable by
		// allocSlot.
		pressTimes[slot] = 0;
	}

	private static void drawSlot(int idx, Graphics g) {
		switch (pressTimes[idx]) {
			case 1:
				drawMenuFrame(g);
				return;
			case 2:
				drawList(idx, g);
				return;
			case 3:
				drawSub(idx, g);
				return;
			case 4:
				drawSplash(g);
				return;
			case 5:
				drawTable(g);
				return;
			case 6:
				drawDetailScreen(g);
				return;
			case 7:
				drawChoiceDetail(idx, g);
				return;
			case 8:
				drawSettingsPanel(idx, g);
				return;
			case 9:
				drawChoiceScreen(idx, g);
				return;
			case 10:
				drawScrollScreen(idx, g);
				return;
			case 11:
				drawInfoScreen(g);
				return;
			case 12:
				drawLevelSelect(g);
				return;
			case 13:
				drawChoice(idx, g);
		}
	}

	private static void updateSlot(int idx, int delta) {
		switch (pressTimes[idx]) {
			case 1:
				dismissScene(delta);
				return;
			case 2:
				handleList(idx, delta);
				return;
			case 3:
				handleSub(idx, delta);
				return;
			case 5:
				handleSlotKey(idx, delta);
				return;
			case 6:
				handlePage(idx, delta);
				return;
			case 7:
				handleChoice(idx, delta);
				return;
			case 8:
				handleSettingsKey(idx, delta);
				return;
			case 9:
				handleChoiceKey(idx, delta);
				return;
			case 13:
				pageChoice(delta);
		}
	}

	/**
	 * Slot types without a handler report the input as not consumed.
	 */
	private static boolean slotAcceptsInput(int idx, int delta) {
		switch (pressTimes[idx]) {
			case 1:
				return closeAll();
			case 2:
				return confirmList(idx, delta);
			case 3:
				return confirmSub(idx, delta);
			case 5:
				return handleSlotFire(idx, delta);
			case 6:
				return tryConfirmDetail(idx, delta);
			case 7:
				return confirmChoice(idx, delta);
			case 8:
				return handleConfirmKey(idx, delta);
			case 9:
				return handleChoiceFire(idx, delta);
			default:
				return false;
		}
	}

	private static void disposeSlot(int idx) {
		switch (pressTimes[idx]) {
			case 1:
				tickMenu();
				return;
			case 2:
				tickScroll();
				return;
			case 3:
				tickSub(idx);
				return;
			case 4:
				tickBlink();
				return;
			case 5:
				updateTimers();
				return;
			case 6:
				tickDetail();
				return;
			case 7:
				tickChoice();
				return;
			case 8:
				tickDelay();
				return;
			case 9:
				updateChoice();
				return;
			case 10:
				scrollByInput();
				return;
			case 13:
				tickSlider();
		}
	}

	private static void notifySlot(int slot, int event) {
		routeMenuAction(handleSlots[slot], event);
	}

	private static int getSlotType(int idx) {
		return pressTimes[idx];
	}

	private static int allocSlotFor(int idx, Track scene) {
		int slot = allocSlot(8);
		handleSlots[slot] = idx;
		activeDialog = scene;
		return slot;
	}

	private static int getCursorIndex() {
		return activeDialogId;
	}

	private static Track getSlotScreen() {
		return activeDialog;
	}

	private static void drawSettingsPanel(int idx, Graphics g) {
		int panelH = getFontHeight(ensureFontLoaded(41)) + 4;
		int top = focusedMenuValue();

		drawPanel(g, 0, top, 240, remainingWidth());

		// The free height is split into three equal gaps around the grid and the caption bar.
		int spacing = (remainingWidth() - panelH - getPanelHeight()) / 3;
		int ty = top + spacing;

		drawGrid(g, ty, activeDialog, activeDialogId);

		int barY = ty + (getPanelHeight() + spacing);
		// Remaining hold as a 16.16 fraction for the caption colour: 250 gives 32768.
		int timerFill = delayTicks * 65536 / 500;

		int captionId = activeDialog.ids[activeDialogId];
		drawCaptionBarFull(g, barY, getLabel(activeDialog.labels, captionId), true, timerFill,
				activeDialog.timeFor(captionId));

		if (allItemsDone()) {
			drawHeader(g, 11, 4);
		}

		drawHeader(g, 0x11, 0x8);
	}

	private static void handleSettingsKey(int idx, int delta) {
		int action = GameCanvas.keyToAction(delta);

		if (action == 16) {
			if (allItemsDone() && delayTicks == 0) {
				notifySlot(idx, 11);
			}
			return;
		}

		// Actions 4/1 and 8/2 step through seven entries with wraparound and restart the 500 hold;
		// confirming waits until the hold has run out.
		if (action == 4 || action == 1) {
			activeDialogId = wrapInt(activeDialogId - 1, 0, 7);
			delayTicks = 500;
		} else if (action == 8 || action == 2) {
			activeDialogId = wrapInt(activeDialogId + 1, 0, 7);
			delayTicks = 500;
		}
	}

	private static void tickDelay() {
		if (delayTicks > 0) {
			// Clamped at 0 so the == 0 checks in the key handlers can fire.
			delayTicks = maxInt(delayTicks - GameCanvas.getFrameTime(), 0);
		}
	}

	private static boolean handleConfirmKey(int idx, int delta) {
		if (delayTicks == 0) {
			// delta 1 sends event 17 and delta 0 sends 11, the same ids the headers in
			// drawSettingsPanel show.
			if (delta == 1) {
				notifySlot(idx, 17);
				return true;
			}
			if (delta == 0 && allItemsDone()) {
				notifySlot(idx, 11);
				return true;
			}
		}
		return false;
	}

	private static final boolean allItemsDone() {

		// True only when isDone is false for every id, and also for an empty id list.
		int i = activeDialog.ids.length;

		while (--i >= 0) {
			if (activeDialog.isDone(activeDialog.ids[i])) {
				return false;
			}
		}
		return true;
	}

	private static int allocSlotWithValues(int eventId, int option, int mode, int step) {
		int slot = allocSlot(12);
		altValue = option;
		optionValue = mode;
		pageIndex = step;
		handleSlots[slot] = eventId;
		return slot;
	}

	private static void drawLevelSelect(Graphics g) {
		int hdrFont = ensureFontLoaded(41);
		int hdrH = getFontHeight(hdrFont);
		int cellsId = ensureTiles(11);
		int rowH = hdrH + 4;

		// Page 0 shows tile set 16 indexed by altValue; other pages use tile set 13 indexed by
		// optionValue.
		boolean twoRows = pageIndex == 0;
		int cellsRowsId = ensureTiles(twoRows ? 16 : 13);
		int cellsRowsSize = tileHeight(cellsRowsId);
		int panelH = 3 * rowH + cellsRowsSize;

		int top = focusedMenuValue();
		int h = remainingWidth();

		drawPanel(g, 0, top, 240, h);

		int cy = top + (h - panelH) / 2;

		int fade = fadeProgressFor(-1);

		g.setColor(6532352);
		g.drawLine(0, cy, 240, cy);
		g.fillRect(0, cy + 2, 240, rowH - 4);
		g.drawLine(0, cy + rowH - 1, 240, cy + rowH - 1);

		String prefix = getStageName(optionValue) + ' ';
		int totalW = measureString(hdrFont, prefix) + tileWidth(cellsId);
		int hx = (240 - totalW) / 2;

		g.setColor(blendColor(0, 6532352, fade));
		drawFontString(hdrFont, g, prefix, hx, cy + 2, 20);
		hx += measureString(hdrFont, prefix);
		drawTile(cellsId, g, optionValue, hx, cy + (rowH - tileHeight(cellsId)) / 2);

		cy += 3 * rowH / 2;
		int cellIdx = twoRows ? altValue : optionValue;
		int tileX = (240 - tileWidth(cellsRowsId)) / 2;

		drawTile(cellsRowsId, g, cellIdx, tileX, cy);

		// The page number is shown 1-based.
		drawCaptionBar(g, cy + (cellsRowsSize + rowH / 2),
				formatMessage(getString(323), Integer.toString(pageIndex + 1)),
				false, fade);
	}

	private static int buildBackMenu(int eventId, Track scene) {
		int slot = allocSlot(6);
		handleSlots[slot] = eventId;
		detailScene = scene;
		return slot;
	}

}
