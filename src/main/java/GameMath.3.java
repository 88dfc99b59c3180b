import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet
{
	public static GameMath midlet;
	private static int[] iMask = new int[108];
	private static final short[][] shortTables = new short[3][];
	private static final int[] spriteInfo = new int[76];
	private static final short[][] frameRects = new short[19][];
	private static final int[][] frameOffsets = new int[19][];
	private static final Image[][] imageBanks = new Image[19][];
	private static final int[] bankLengths = new int[19];
	public static final int[] unitScales =
	{
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1
	};
	public static final int[] blockSizes =
	{
		6,
		16,
		20,
		16,
		4,
		6,
		2,
		2
	};
	private static final int[] cellFlags = new int[42];
	public static int keyState;
	public static String errorMessage;
	public static Object lockA = new Object();
	public static Object renderLock = new Object();
	public static Screen currentScreen;
	public static boolean paused = false;
	public static volatile byte[] pendingData;
	private static L2CAPConnectionNotifier notifier;
	private static int btState;
	public static int phase;
	public static int elapsedMs;
	public static int lastKey;
	public static int lastKey2;
	public static byte[] saveBuffer;
	public static int frameCount2;
	public static boolean dirty;
	private static int bufferCursor;
	private static byte[] btBuffer;
	private static byte[] bufferB;
	public static int[] cameraPos = new int[3];
	public static int[] counters2 = new int[3];
	public static int[] enemyX = new int[12];
	public static int[] enemyY = new int[12];
	public static int[] cameraMatrix = new int[12];
	public static int cursorX;
	public static int cursorY2;
	public static int ballX;
	public static int ballY;
	public static final byte[] animationFrames =
	{
		1,
		2,
		3,
		3,
		7,
		9,
		23,
		22,
		22,
		23,
		24,
		18,
		19,
		23,
		6,
		7,
		8,
		8,
		9,
		10,
		23,
		16,
		17,
		18,
		18,
		19,
		20,
		23
	};
	public static final int scaleX = mulFixed(3801088, 32768) >> 16;
	public static final int scaleY = mulFixed(5242880, 32768) >> 16;
	public static int viewX;
	public static int viewY;
	public static int anchorX;
	public static int anchorY;
	public static Random random = new Random();
	public static int frameTimer;
	public static int coins;
	public static Driver activePlayer;
	public static int[] bottomValues;
	public static Track[] layers = new Track[2];
	public static Player activeTimer;
	public static int difficulty;
	public static int dirtyY;
	public static int dirtyWidth;
	public static int bonusTime;
	public static int[] ballPositions;
	public static int[] scoreTable = new int[10];
	public static int[] attemptCounts = new int[2];
	public static int[] colors = new int[3];
	public static int combo;
	public static int comboTimer;
	public static int activeMenuId;
	private static final byte[][] partCounts = new byte[2][];
	private static final byte[][][] partData = new byte[2][][];
	private static int inputKey;
	public static int loadedBank;
	public static boolean confirmNeeded;
	public static int bStat;
	public static String headerText;
	public static int MODE_MENU = 0;

	/**
	 * Loads a sprite from the packed resources and updates the internal caches.
	 *
	 * @param i Sprite slot.
	 * @param res Resource index.
	 */
	private static final void loadResource(
			int i,
			int res)
	{
		try
		{
			InputStream iin = openResourceByIndex(res);
			spriteInfo[0 + i] = readInt32(iin);
			// The tag read here is kept in slot [0+i], where 0 means not loaded. An unknown tag is
			// stored, but no frame data is read. Any exception leaves the slot as it was.
			switch (spriteInfo[0 + i])
			{
				case 1397772851:
					// frames stored as separate images
					loadSpriteHeader(i, iin);
					break;
				case 1414746194:
					// frames packed into one sheet
					loadSpriteSheet(i, iin);
					break;
			}

			iin.close();
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Loads a sprite by resource id and returns its slot (id - 17).
	 *
	 * @param id Sprite resource id.
	 */
	private static int loadSprite(int id)
	{
		// Ids 17..35 map to slots 0..18, the size of the per-sprite arrays.
		int index = id - 17;
		loadResource(index, id);
		return index;
	}

	/**
	 * Releases a sprite from memory.
	 *
	 * @param i Sprite slot.
	 */
	private static void releaseSprite(
			int i)
	{
		spriteInfo[0 + i] = 0;
		frameRects[i] = null;
		imageBanks[i] = null;
		frameOffsets[i] = null;
		releaseImage(bankLengths[i]);
		// -1 marks the bank as holding no image.
		bankLengths[i] = -1;
	}

	/**
	 * Draws the requested frame of a sprite anchored at the top-left.
	 */
	public static final void drawSprite(
			int id,
			Graphics g,
			int frame,
			int sx,
			int sy)
	{
		if (spriteInfo[0 + id] == 1397772851)
		{
			// frameRects holds 4 shorts per frame: origin x, origin y, offset x, offset y. Frame 3
			// uses indexes 12..15.
			int imgX = sx - frameRects[id][(frame << 2) + 2];
			int imgY = sy - frameRects[id][(frame << 2) + 3];
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(imageBanks[id][frame], imgX, imgY, 20);
		} else
		{
			drawSpriteFrame(id, g, frame, sx, sy, 0);
		}
	}

	public static final void drawSpriteAt(
			int id,
			Graphics g,
			int frame,
			int sx,
			int sy,
			int anchor)
	{
		drawSprite(id, g, frame, alignX(sx, spriteWidth(id), anchor), alignY(sy, spriteHeight(id), anchor));
	}

	/**
	 * Draws a transformed sprite honoring an arbitrary anchor.
	 */
	private static void drawSpriteScaled(
			int id,
			Graphics g,
			int frame,
			int sx,
			int sy,
			int transform,
			int anchor)
	{
		drawSpriteFrame(id, g, frame, alignX(sx, spriteWidth(id), anchor), alignY(sy, spriteHeight(id), anchor), transform);
	}

	/**
	 * Core rendering method handling tile sheets and indexed sprites.
	 */
	public static final void drawSpriteFrame(
			int id,
			Graphics g,
			int frame,
			int sx,
			int sy,
			int transform)
	{
		if (spriteInfo[0 + id] == 1414746194)
		{
			// spriteInfo is four 19-entry blocks: [0] tag, [19] frame width, [38] frame height,
			// [57] frames per variant.
			int fw = spriteInfo[19 + id];
			int fh = spriteInfo[38 + id];
			int fpa = spriteInfo[57 + id];
			int pal = findSpriteKey(id, transform);
			// Frames are laid out row-major on the sheet. Example: sheet 64 wide, fw 16 gives 4
			// columns; frame 2, pal 1, fpa 5 gives index 7, so row 1, column 3, source (48, fh).
			int index = frame + pal * fpa;
			int columns = getImageWidth(bankLengths[id]) / fw;
			int row = index / columns;
			int col = index % columns;
			drawImageRegionAt(bankLengths[id], g, fw * col, fh * row, fw, fh, transform, sx, sy, 20);
		} else
		{
			sx -= frameOffsetX(id, frame, transform);
			sy -= frameOffsetY(id, frame, transform);
			drawImageRegion(g, imageBanks[id][frame], 0, 0, imageBanks[id][frame].getWidth(), imageBanks[id][frame].getHeight(), transform, sx, sy, 20);
		}
	}

	/**
	 * Horizontal offset of the frame based on the transform.
	 */
	private static int frameOffsetX(
			int id,
			int frame,
			int transform)
	{
		short offsetX = frameRects[id][(frame << 2) + 2];
		short offsetY_b = frameRects[id][(frame << 2) + 3];
		short orgX = frameRects[id][(frame << 2) + 0];
		short orgY = frameRects[id][(frame << 2) + 1];
		// Transforms 2 and 3 measure from the far edge of the frame width, -(width - orgX +
		// offsetX). Transforms 4 and 6 take the vertical offset because the axes swap.
		switch (transform)
		{
			case 2:
			case 3:
				return -(spriteInfo[19 + id] - orgX + offsetX);
			case 4:
			case 6:
				return offsetY_b;
			case 5:
			case 7:
				return -(spriteInfo[38 + id] - orgY + offsetY_b);
			default:
				return offsetX;
		}
	}

	/**
	 * Vertical equivalent of {@link #frameOffsetX(int, int, int)}.
	 */
	private static int frameOffsetY(
			int id,
			int frame,
			int transform)
	{
		short offsetX = frameRects[id][(frame << 2) + 2];
		short offsetY_b = frameRects[id][(frame << 2) + 3];
		short orgX = frameRects[id][(frame << 2) + 0];
		short orgY = frameRects[id][(frame << 2) + 1];
		// Mirror of frameOffsetX: 1 and 3 measure from the far edge of the height, and 4 and 5
		// take the horizontal offset.
		switch (transform)
		{
			case 1:
			case 3:
				return -(spriteInfo[38 + id] - orgY + offsetY_b);
			case 4:
			case 5:
				return offsetX;
			case 6:
			case 7:
				return -(spriteInfo[19 + id] - orgX + offsetX);
			default:
				return offsetY_b;
		}
	}

	/**
	 * Returns the frame width of a sprite.
	 */
	public static final int spriteWidth(
			int i)
	{
		return spriteInfo[19 + i];
	}

	/**
	 * Returns the frame height of a sprite.
	 */
	public static final int spriteHeight(
			int i)
	{
		return spriteInfo[38 + i];
	}

	/**
	 * Lazily loads a sprite if it is not in memory.
	 */
	public static final int ensureSprite(
			int id)
	{
		int i = id - 17;
		if (spriteInfo[0 + i] == 0)
		{
			loadResource(i, id);
		}
		return i;
	}

	/**
	 * Releases a sprite by identifier.
	 */
	private static void releaseSpriteAt(
			int id)
	{
		GameMath.releaseSprite(id - 17);
	}

	private static String[] splitString(
			String in,
			char sep)
	{
		// One more piece than there are separators.
		int i = 1;
		for (int l = in.length(); --l >= 0;)
		{
			if (in.charAt(l) == sep)
			{
				i++;
			}
		}
		String[] out = new String[i];
		int p = 0;
		for (int p0 = 0; p0 < in.length(); p = p + 1)
		{
			int p2 = in.indexOf(sep, p0);
			if (p2 == -1)
			{
				out[p] = in.substring(p0);
				break;
			} else
			{
				out[p] = in.substring(p0, p2);
			}
			p0 = p2 + 1;
		}

		return out;
	}

	// Word-wraps a single line to the given pixel width.
	private static final String wrapText(
			String in,
			int font,
			int w)
	{
		StringBuffer out = new StringBuffer(in.length());
		int fs = getFontSpacing(font);
		int lineW = 0;
		int end;
		for (int p2 = 0; p2 < in.length(); p2 = end)
		{
			while (p2 < in.length() && " \t\n\r".indexOf(in.charAt(p2)) != -1)
			{
				p2 += 1;
			}

			end = indexOfAny(in, " \t\n\r", p2);
			if (end == -1)
			{
				end = in.length();
			}

			String str;
			int sw;
			// A word wider than the line is cut one character at a time until it fits, and the
			// cut-off rest is handled as the next word.
			for (str = in.substring(p2, end); (sw = measureString(font, str)) > w; str = in.substring(p2, end))
			{
				end--;
			}

			// The gap is a space plus two letter spacings, and it is only counted when the line
			// already has text.
			int spw = lineW > 0 ? measureChar(font, ' ') + (fs << 1) : 0;
			if ((lineW + spw + sw) > w)
			{
				out.append('\n');
				lineW = 0;
			}

			if (lineW > 0)
			{
				out.append(' ');
				lineW += spw;
			}

			out.append(str);
			lineW += sw;
		}

		return out.toString();
	}

	private static String wrapLines(
			String in,
			int font,
			int w)
	{
		StringBuffer out = new StringBuffer(in.length());
		int l;
		int p0 = 0;
		// Uses <= so a trailing newline still produces a final empty segment, and an empty string
		// is processed once.
		while (p0 <= in.length())
		{
			if ((l = in.indexOf('\n', p0)) == -1)
			{
				l = in.length();
			}
			out.append(wrapText(in.substring(p0, l), font, w));
			if (l < in.length())
			{
				out.append(in.charAt(l));
			}
			p0 = l + 1;
		}

		return out.toString();
	}

	private static int indexOfAny(
			String s1,
			String sc,
			int p)
	{
		int r = s1.length();
		for (int l = sc.length(); --l >= 0;)
		{
			int n = s1.indexOf(sc.charAt(l), p);
			if (n > 0)
			{
				r = Math.min(n, r);
			}
		}

		if (r < s1.length())
		{
			return r;
		} else
		{
			return -1;
		}
	}

	private static String replaceAll(
			String s1,
			String find,
			String repl)
	{
		int n;
		if ((n = s1.indexOf(find)) < 0)
		{
			return s1;
		}
		return new StringBuffer()
			.append(s1.substring(0, n))
			.append(repl)
			.append(replaceAll(s1.substring(n + find.length()), find, repl))
			.toString();
	}

	private static String padLeft(
			String s,
			int l,
			char o)
	{
		StringBuffer buffer = new StringBuffer(l);
		// Strings already l long or longer come back unchanged.
		for (int i = l - s.length(); --i >= 0;)
		{
			buffer.append(o);
		}
		buffer.append(s);
		return buffer.toString();
	}

	private static String formatMessage(
			String l,
			String a0)
	{
		// "%%" becomes "%" first, so "%%1" is also substituted with a0.
		return replaceAll(replaceAll(l, "%%", "%"), "%" + 1, a0);
	}

	private static final void setTileInfo(
			int id,
			int img,
			int bw,
			int bh)
	{
		// cellFlags is seven-entry blocks: [0] tag, [7] columns, [14] rows, [21] tile width, [28]
		// tile height, [35] image. Example: an image 96 wide with 6 columns gives 16-pixel tiles.
		cellFlags[35 + id] = img;
		cellFlags[7 + id] = bw;
		cellFlags[14 + id] = bh;
		cellFlags[21 + id] = getImageWidth(img) / bw;
		cellFlags[28 + id] = getImageHeight(img) / bh;
	}

	private static final void loadTiles(
			int i,
			int res)
	{
		try
		{
			InputStream iin = openResourceByIndex(res);
			cellFlags[0 + i] = readInt32(iin);
			iin.close();
			setTileInfo(i, loadImageById(res), GameMath.blockSizes[i], GameMath.unitScales[i]);
		} catch (Exception e)
		{
			return;
		}
	}

	private static void releaseTiles(
			int i)
	{
		cellFlags[0 + i] = 0;
		releaseImage(cellFlags[35 + i]);
	}

	private static int tileWidth(
			int id)
	{
		return cellFlags[21 + id];
	}

	private static int tileHeight(
			int id)
	{
		return cellFlags[28 + id];
	}

	private static void drawTile(
			int id,
			Graphics g,
			int idx,
			int x,
			int y)
	{
		// Example: 6 columns, 16-pixel tiles, idx 8 gives column 2, row 1, so source x 32 and y
		// one tile height.
		int sx = (idx % cellFlags[7 + id]) * cellFlags[21 + id];
		int sy = (idx / cellFlags[7 + id]) * cellFlags[28 + id];
		drawImageFrame(cellFlags[35 + id], g, sx, sy, cellFlags[21 + id], cellFlags[28 + id], x, y, 20);
	}

	private static void fillTiles(
			int id,
			Graphics g,
			int x,
			int y,
			int aw,
			int ah,
			int idx)
	{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		// The clip keeps the last partial tile inside the area, and the caller's clip is restored
		// afterwards.
		g.clipRect(x, y, aw, ah);
		for (; ah > 0; y += cellFlags[28 + id])
		{
			int x0 = x;
			for (int w = aw; w > 0; w -= cellFlags[21 + id])
			{
				drawTile(id, g, idx, x0, y);
				x0 += cellFlags[21 + id];
			}

			ah -= cellFlags[28 + id];
		}

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Draws a horizontal bar: left cap, tiled middle, right cap.
	 */
	private static void drawTiledBar(
			int id,
			Graphics g,
			int x,
			int y,
			int wa,
			int ha,
			int sl,
			int sm,
			int sr)
	{
		drawTile(id, g, sl, x, y);
		// The middle spans the width minus both end tiles.
		fillTiles(id, g, x + cellFlags[21 + id], y, wa - (cellFlags[21 + id] << 1), ha, sm);
		drawTile(id, g, sr, ((x + wa) - cellFlags[21 + id]), y);
	}

	/**
	 * Lazily loads a tile sheet by id; its slot is id - 10.
	 */
	private static int ensureTiles(
			int id)
	{
		// Ids 10..16 map to slots 0..6.
		int i = id - 10;
		if (cellFlags[0 + i] == 0)
		{
			loadTiles(i, id);
		}
		return i;
	}

	/**
	 * Releases a tile sheet by id.
	 */
	private static void releaseTilesAt(
			int id)
	{
		releaseTiles(id - 10);
	}

	private static void vibrate2(
			int duration)
	{
		Display.getDisplay(midlet).vibrate(duration);
	}

	private static int receivePacket(
			byte[] buffer,
			long timeout)
	{
		if (Screen.connected)
		{
			// Waits in slices of timeout ms until the reader thread fills pendingData and notifies
			// renderLock. After one empty wait it gives up. Results: 0 data, 3 link lost, 7
			// timeout.
			while (pendingData == null)
			{
				synchronized (renderLock)
				{
					try
					{
						renderLock.wait(timeout);
					} catch (InterruptedException ex)
					{
					}
				}
				if (!Screen.connected)
				{
					GameMath.errorMessage = Screen.lastError;
					return 3;
				}
				if (pendingData == null)
				{
					errorMessage = null;
					return 7;
				}
			}
			synchronized (lockA)
			{
				// Copies under lockA, truncated to the shorter array, then clears pendingData so
				// each packet is consumed once.
				System.arraycopy(pendingData, 0, buffer, 0, minInt(pendingData.length, buffer.length));
				pendingData = null;
			}
			return 0;
		} else
		{
			GameMath.errorMessage = Screen.lastError;
			return 3;
		}
	}

	/**
	 * Invia un pacchetto sul socket di gioco.
	 * @param buffer payload da trasmettere
	 */
	private static int sendPacket(
			byte[] buffer)
	{
		try
		{
			Screen.send(buffer);
			return 0;
		} catch (IOException ioe)
		{
			errorMessage = ioe.toString();
			return 3;
		}
	}

	private static String errorText(
			int err)
	{
		String out;
		switch (err)
		{
			case 0:
				out = getString(0);
				break;
			case 1:
				out = getString(1);
				break;
			case 2:
				out = getString(2);
				break;
			case 3:
				out = getString(5);
				break;
			case 4:
				out = getString(3);
				break;
			case 5:
				out = getString(4);
				break;
			case 8:
				out = getString(6);
				break;
			default:
				out = getString(7);
				break;
		}
		// errorMessage replaces "%1" in the chosen text.
		if (errorMessage != null)
		{
			out = formatMessage(out, GameMath.errorMessage);
		}
		return out;
	}

	private static void startServerMode()
	{
		paused = true;
		startListening();
	}

	private static final void startListening()
	{
		// The state is set before the worker thread starts so updateState never sees the old
		// value.
		keyState = 3;
		new Thread(new Screen(1)).start();
	}

	private static void stopAllLinks()
	{
		closeConnections();
	}

	private static void startClientMode()
	{
		paused = false;
		startDiscovery();
	}

	private static void startDiscovery()
	{
		keyState = 1;
		new Thread(new Screen(3)).start();
	}

	private static void startSending()
	{
		keyState = 2;
		new Thread(new Screen(4)).start();
	}

	private static void startReceiving()
	{
		keyState = 3;
		new Thread(new Screen(5)).start();
	}

	private static void startDisconnect()
	{
		keyState = 6;
		new Thread(new Screen(6)).start();
	}

	private static void stopConnection()
	{
		Screen.stop();
	}

	private static void resetConnection()
	{
		Screen.reset();
	}

	private static void updateState()
	{
		// States 0 to 3 are driven by worker threads, and 6 waits for the disconnect thread to
		// finish.
		if (keyState == 0 ||
				keyState == 1 ||
				keyState == 2 ||
				keyState == 3)
		{
			return;
		}
		if (keyState == 4)
		{
			switch (pollInput())
			{
				case 0:
					keyState = 5;
					startFade(258, 20);
					break;
				case 3:
					startDisconnect();
					break;
			}

			return;
		}
		if (keyState == 6)
		{
			return;
		}
		if (keyState == 5)
		{
			if (!isFading(-1) &&
					!confirmNeeded)
			{
				switch (pollInput())
				{
					case 0:
						break;
				}
			}
			return;
		}
	}

	/**
	 * Closes the connection and returns to the idle state.
	 */
	private static void disconnect()
	{
		try
		{
			// Errors while closing are ignored, and the state always returns to idle (0).
			closeConnections();
			Screen.connection.close();
		} catch (Exception se)
		{
		}
		keyState = 0;
	}

	private static void beginHandshake()
	{
		startFade(508, 0);
		keyState = 4;
	}

	private static void restartSession()
	{
		disconnect();
		startFade(505, 20);
	}

	private static int readInt2(byte[] p, int o)
	{
		return (0 +
				((p[o++] & 255) << 24) +
				((p[o++] & 255) << 16) +
				((p[o++] & 255) << 8) +
				((p[o]) & 255 << 0));
	}

	/**
	 * Big-endian: the high byte goes to p[o] and the low byte to p[o+3].
	 */
	private static void writeInt2(int v, byte[] p, int o)
	{
		p[o++] = (byte) ((v & (255 << 24)) >> 24);
		p[o++] = (byte) ((v & (255 << 16)) >> 16);
		p[o++] = (byte) ((v & (255 << 8)) >> 8);
		p[o] = (byte) ((v & 255) >> 0);
	}

	/**
	 * Enters the running link state.
	 */
	public static final void startSession()
	{
		keyState = 5;
		setMenuState(3);
		confirmAction();
	}

	/**
	 * Shows the message for the given error code; code 8 returns to the start screen.
	 */
	public static void reportKeyA(int i)
	{
		if (i == 8)
		{
			startFade(505, 20);
		} else
		{
			headerText = errorText(i);
			startFade(504, 20);
		}
	}

	public static void sendCancel()
	{
		startFade(510, 20);
	}

	/**
	 * Shows the message for the given error code; code 8 returns to the start screen.
	 */
	public static void reportKeyB(int i)
	{
		if (i == 8)
		{
			startFade(505, 20);
		} else
		{
			headerText = errorText(i);
			startFade(504, 20);
		}
	}

	public static void sendConfirm()
	{
		startFade(509, 20);
	}

	/**
	 * Shows the message for the given error code; code 8 returns to the start screen.
	 */
	public static void reportKeyC(
			int i)
	{
		if (i == 8)
		{
			startFade(505, 20);
		} else
		{
			headerText = errorText(i);
			startFade(504, 20);
		}
	}

	public static final int enableDiscoverable()
	{
		LocalDevice localDevice;
		try
		{
			localDevice = LocalDevice.getLocalDevice();
			// The previous discoverable mode is kept in btState so closeConnections can restore
			// it.
			btState = localDevice.getDiscoverable();
			// A refused setDiscoverable counts as failure only when the mode ended up neither GIAC
			// nor NOT_DISCOVERABLE.
			if (!localDevice.setDiscoverable(DiscoveryAgent.GIAC) && localDevice.getDiscoverable() != DiscoveryAgent.GIAC && localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE)
			{
				GameMath.errorMessage = new StringBuffer()
					.append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x")
					.append(Integer.toString(localDevice.getDiscoverable(), 16))
					.toString();
				return 3;
			}
		} catch (BluetoothStateException bse)
		{
			GameMath.errorMessage = bse.toString();
			// Return codes: 1 Bluetooth state error, 2 security refusal, 3 I/O or discoverability
			// failure.
			return 1;
		}
		try
		{
			notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:509bd5200dee11dc83140800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=SOCCER");
		} catch (SecurityException se)
		{
			GameMath.errorMessage = se.toString();
			return 2;
		} catch (IOException ioe)
		{
			GameMath.errorMessage = new StringBuffer()
				.append("Connector.open: ")
				.append(ioe.toString())
				.toString();
			return 3;
		}
		localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(8, 255L));
		return acceptConnection();
	}

	public static final int acceptConnection()
	{
		try
		{
			// Blocks until a peer connects. A Screen thread then owns the connection.
			L2CAPConnection connection = notifier.acceptAndOpen();
			currentScreen = new Screen(connection);
			new Thread(currentScreen).start();
			errorMessage = null;
			return 0;
		} catch (BluetoothStateException bse)
		{
			GameMath.errorMessage = new StringBuffer()
				.append("acceptAndOpen: ")
				.append(bse.toString())
				.toString();
			return 2;
		} catch (IOException ioe)
		{
			GameMath.errorMessage = ioe.toString();
			return 3;
		}
	}

	/**
	 * Chiude il notifier Bluetooth e ripristina la visibilità del dispositivo.
	 */
	private static void closeConnections()
	{
		try
		{
			if (notifier != null)
			{
				notifier.close();
			}
			LocalDevice.getLocalDevice().setDiscoverable(btState);
		} catch (Exception bse)
		{
		}
	}

	/**
	 * Resetta lo stato interno del protocollo di rete ai valori iniziali.
	 */
	private static void resetProtocol()
	{
		// Packets are 9 bytes: [0] the number the packet was built for, [1] the acknowledgement,
		// [2..8] the payload.
		phase = 0;
		lastKey2 = 0;
		frameCount2 = 0;
		saveBuffer = new byte[9];
		bufferCursor = 0;
		btBuffer = new byte[9];
		bufferB = new byte[9];
		btBuffer[0] = -1;
		bufferB[0] = -1;
		dirty = false;
	}

	/**
	 * Incrementa il numero di sequenza utilizzato per ogni pacchetto.
	 */
	private static void nextSequence()
	{
		// Wraps within 0..255 to match the single byte it travels in.
		lastKey2 = (lastKey2 + 1) & 0xff;
	}

	/**
	 * Esegue uno scambio round-trip con la controparte, secondo il ruolo.
	 */
	private static int transfer()
	{
		// Phase 0 means no exchange. Otherwise the host (paused) sends first and waits for the
		// reply, while the other side receives first and then answers.
		if (phase == 0)
		{
			return 0;
		}
		return (paused) ? sendPacketSync() : receiveAndReply();
	}

	/**
	 * Prepara il buffer da inviare in base alla fase.
	 */
	private static final byte[] buildOutPacket(int next2)
	{
		// Riusa il pacchetto già costruito per lo stesso numero, altrimenti alterna tra due buffer.
		if ((btBuffer[0] & 0xff) == next2)
		{
			return btBuffer;
		}
		if ((bufferB[0] & 0xff) == next2)
		{
			return bufferB;
		}
		byte[] out = ((bufferCursor % 2) == 0) ? btBuffer : bufferB;
		bufferCursor++;
		if (phase == 1)
		{
			// Fase 1: invia i due valori iniziali e il seme casuale.
			out[2] = (byte) currentSaveCount();
			out[3] = (byte) currentSaveSize();
			byte seed = (byte) GameMath.randomRange(random, 0, 120);
			// The host reseeds its own generator with the same byte it puts in out[4].
			random.setSeed(seed);
			out[4] = seed;
		} else if (phase == 5)
		{
			out[2] = (byte) currentSaveSize();
		} else if (phase == 3)
		{
			for (int i = getCurrentView().values.length; --i >= 0;)
			{
				// Packets are 9 bytes with the payload from index 2, so values may hold at most 7
				// entries.
				out[2 + i] = (byte) getCurrentView().values[i];
			}
		} else
		{
			// Fase generica: invia la chiave di input corrente.
			lastKey = readInputKey();
			// Big-endian int in bytes 2..5. Byte 1 is filled by the caller after this returns.
			writeInt2(lastKey, out, 2);
		}
		out[0] = (byte) next2;
		return out;
	}

	/**
	 * Costruisce un pacchetto di risposta in base alla fase della macchina a stati.
	 */
	private static final byte[] buildReplyPacket(int next2)
	{
		if ((btBuffer[0] & 0xff) == next2)
		{
			return btBuffer;
		}
		if ((bufferB[0] & 0xff) == next2)
		{
			return bufferB;
		}
		byte[] out = ((bufferCursor % 2) == 0) ? btBuffer : bufferB;
		bufferCursor++;
		if (phase == 2)
		{
			// Fase 2: invia i due valori iniziali.
			out[2] = (byte) currentSaveCount();
			out[3] = (byte) currentSaveSize();
		} else if (phase == 6)
		{
			out[2] = (byte) currentSaveSize();
		} else if (phase == 4)
		{
			for (int i = getCurrentView().values.length; --i >= 0;)
			{
				out[2 + i] = (byte) getCurrentView().values[i];
			}
		} else
		{
			// Fase generica: semplice trasmissione della chiave premuta.
			lastKey = readInputKey();
			writeInt2(lastKey, out, 2);
		}
		out[0] = (byte) next2;
		return out;
	}

	/**
	 * Esegue l'invio sincronizzato di un pacchetto e attende la relativa risposta.
	 */
	private static final int sendPacketSync()
	{
		byte[] out = buildOutPacket(frameCount2);
		out[1] = (byte) lastKey2;
		int res;
		if ((res = sendPacket(out)) != 0)
		{
			System.err.println("Error while sending");
			return res;
		}
		saveBuffer = new byte[9];
		if ((res = receivePacket(saveBuffer, 3000)) != 0)
		{
			System.err.println("Error while rec first");
			return res;
		}
		if (((saveBuffer[0] + 1) & 0xff) == (lastKey2 & 0xff))
		{
			if ((res = receivePacket(saveBuffer, 3000)) != 0)
			{
				System.err.println("Error while rec second");
				return res;
			}
		}
		frameCount2 = saveBuffer[1] & 0xff;
		// Byte 0 one less than lastKey2 (mod 256) is a stale reply, so one more packet is read.
		// Example: lastKey2 = 5, byte 0 = 4 means read again; lastKey2 = 0 matches byte 0 = 255.
		return 0;
	}

	/**
	 * Riceve un pacchetto dalla controparte e replica immediatamente con lo stato locale.
	 */
	private static final int receiveAndReply()
	{
		int res;
		saveBuffer = new byte[9];
		if ((res = receivePacket(saveBuffer, 3000)) != 0)
		{
			return res;
		}
		// Same stale-packet rule as the sending side: byte 0 one behind lastKey2 (mod 256)
		// triggers a single extra read.
		if (((saveBuffer[0] + 1) & 0xff) == (lastKey2 & 0xff))
		{
			if ((res = receivePacket(saveBuffer, 3000)) != 0)
			{
				return res;
			}
		}
		frameCount2 = saveBuffer[1] & 0xff;
		byte[] out = buildReplyPacket(frameCount2);
		// Byte 1 of the reply acknowledges: lastKey2 + 1 when the peer's byte 0 equals lastKey2,
		// otherwise lastKey2 again. lastKey2 itself is not advanced here.
		if (saveBuffer[0] == (byte) lastKey2)
		{
			out[1] = (byte) ((lastKey2 + 1));
		} else
		{
			out[1] = (byte) (lastKey2);
		}
		if ((res = sendPacket(out)) != 0)
		{
			return res;
		}
		return 0;
	}

	/**
	 * Imposta la modalità iniziale in base al ruolo (host/client).
	 */
	private static void setInitialMode()
	{
		// The host starts in phase 1 and the client in phase 2. buildOutPacket handles 1, 3 and 5,
		// and buildReplyPacket handles 2, 4 and 6.
		if (paused)
		{
			phase = 1;
		} else
		{
			phase = 2;
		}
	}

	/**
	 * Imposta la modalità addizionale in base al ruolo (host/client).
	 */
	private static void setSecondaryMode()
	{
		if (paused)
		{
			phase = 5;
		} else
		{
			phase = 6;
		}
	}

	private static void initTransform()
	{
		setTargets(0, 0);
		setRotationMatrix(cameraMatrix, 5242880);
		findHorizonBounds();
	}

	//****************************************************************
	//* Imposta la posizione della camera, limitata ai bordi consentiti.
	private static void setTargets(
			int iA,
			int iB)
	{
		// x is clamped to ±3801088, and z is clamped to the cursorX..cursorY2 range, so those two
		// must be set first.
		cameraPos[0] = clampInt(iA, -3801088, 3801088);
		cameraPos[1] = 1966080;
		cameraPos[2] = clampInt(iB, cursorX, cursorY2);
	}

	//****************************************************************
	//* Porta la camera sulla posizione dell'oggetto seguito.
	private static void applyView()
	{
		int[] v;
		setTargets((v = activeTimer.position)[0], v[2]);
	}

	//****************************************************************
	//* Imposta la posizione di destinazione della camera.
	private static void setCurrent2(
			int iA,
			int iB)
	{
		counters2[0] = iA;
		// The same fixed height that setTargets uses.
		counters2[1] = 0x1e0000;
		counters2[2] = iB;
	}

	private static void interpolate(int iA)
	{
		int tt = GameCanvas.getFrameTime();
		// Moves tt/iA of the remaining distance each call. Example: delta 100, tt 20, iA 100 moves
		// 20. iA must be nonzero. The delta times tt must stay within int range: deltas near 7.6
		// million overflow once tt is above about 282.
		setTargets((cameraPos[0] + (((counters2[0] - cameraPos[0]) * tt) / iA)),
				(cameraPos[2] + (((counters2[2] - cameraPos[2]) * tt) / iA)));
	}
}
