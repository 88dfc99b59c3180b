import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {
    // Per image slot: header word at 0..35, width at 36..71, height at 72..107
    private static int[] imageInfo = new int[108];
    private static Image[] images = new Image[36];

    // Per font slot: mode at 0..2, spacing at 3..5, baseline at 6..8, tileset at 9..11
    private static int[] fontInfo = new int[12];
    private static final byte[][] fontGlyphWidths = new byte[3][];
    private static final byte[][] fontCharMaps = new byte[3][];
    private static final Font[] fonts = new Font[3];

    private static String[] strings = null;

    private static final byte[] soundTypes = new byte[2];
    private static final Object[] players = new Object[2];
    private static int currentPlayer;

    private static final short[][] shapeIndex = new short[3][];
    private static final byte[][] shapeData = new byte[3][];

    // Per sprite: frame height at 19..37, frame width at 38..56, frame count at 57..75
    private static final int[] spriteInfo = new int[76];
    private static final short[][] spriteFrames = new short[19][];
    private static final int[][] spriteBlockKeys = new int[19][];
    private static final Image[][] spriteImages = new Image[19][];
    private static final int[][] spriteKeys = new int[19][];
    private static final int[] spriteSheetImages = new int[19];

    public static final int[] sizeTable = {6, 16, 20, 16, 4, 6, 2, 2};
    public static Object lock = new Object();
    public static Object dataLock = new Object();
    public static boolean started = false;
    public static volatile byte[] incomingData;
    public static int incomingLength;
    public static byte[] saveData;
    public static int saveLength;
    public static boolean soundEnabled;
    public static boolean paused;
    public static int[] scores = new int[3];
    public static int[] bestScores = new int[3];
    public static int[] itemTypes = new int[12];
    public static int[] itemX = new int[12];
    public static int[] itemY = new int[12];
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static final byte[] frameSequence = {1, 2, 3, 3, 7, 9, 23, 22, 22, 23, 24, 18, 19, 23, 6, 7, 8, 8, 9, 10, 23, 16, 17, 18,
            18, 19, 20, 23};
    /**
     * 0.5 in 16.16 is 32768. 58.0 (3801088) times 0.5 gives 29.0, and >> 16 turns that into the
     * integer 29. The height works the same way, 80 to 40.
     */
    public static final int halfWidth = mulFixed(3801088, 32768) >> 16;
    public static final int halfHeight = mulFixed(5242880, 32768) >> 16;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static Random random = new Random();
    public static int counter;
    public static int timer;
    public static Entity mainEntity;
    public static Entity[] entities;
    public static int[] slotCounts;
    public static int[] slotLimits;
    public static int[] slotOffsets;
    public static int[] slotFlags;
    public static Track[] tracks = new Track[2];
    public static int gameMode;

    public static final int[] readIntArray(DataInputStream data) {
        try {
            int length = data.readInt();
            // A negative length stands for a null array, and zero gives an empty one.
            if (length < 0) {
                return null;
            }

            int[] array = new int[length];
            // Filled from the last index down, so the stream holds the elements in reverse order,
            // and any writer has to match this.
            int i = array.length;
            while (--i >= 0) {
                array[i] = data.readInt();
            }
            return array;
        } catch (Throwable x) {
            // Any failure, including running out of input, leaves as the throwable built by
            // rethrowUnchecked.
            throw rethrowUnchecked(x);
        }
    }

    public static final byte[] readByteArray(DataInputStream data) {
        try {
            int length = data.readInt();
            if (length < 0) {
                return null;
            }

            byte[] array = new byte[length];
            // Filled back to front, as in readIntArray.
            int i = array.length;
            while (--i >= 0) {
                array[i] = data.readByte();
            }
            return array;
        } catch (Throwable x) {
            throw rethrowUnchecked(x);
        }
    }

    public static final boolean[] readBooleanArray(DataInputStream data) {
        try {
            int length = data.readInt();
            if (length < 0) {
                return null;
            }

            boolean[] array = new boolean[length];
            // Filled back to front, as in readIntArray.
            int i = array.length;
            while (--i >= 0) {
                array[i] = data.readBoolean();
            }
            return array;
        } catch (Throwable x) {
            throw rethrowUnchecked(x);
        }
    }

    private static int[] resizeArray(int[] a, int size) {
        int[] n = new int[size];
        // A smaller size truncates the copy, and a larger one is padded with zeros.
        System.arraycopy(a, 0, n, 0, Math.min(a.length, size));

        return n;
    }

    public static final int[] cloneArray(int[] i) {
        return resizeArray(i, i.length);
    }

    public static final int[] fillArray(int[] array, int i) {
        int index = array.length;
        while (--index >= 0) {
            array[index] = i;
        }

        return array;
    }

    private static void sortByKey(int[] indexes, int[] keys) {
        sortByKeyRange(indexes, keys, 0, indexes.length);
    }

    // Sorts indexes[l..r) so that their keys are in descending order
    private static void sortByKeyRange(int[] indexes, int[] keys, int l, int r) {
        // Exchange sort in quadratic time. Equal keys may change their order.
        for (int i = r; --i >= l; ) {
            for (int j = r; --j > i; ) {
                if (keys[indexes[i]] < keys[indexes[j]]) {
                    int temp = indexes[i];
                    indexes[i] = indexes[j];
                    indexes[j] = temp;
                }
            }
        }
    }

    private static int[] rangeArray(int l, int r) {
        // r is exclusive. An r below l throws NegativeArraySizeException.
        int[] array = new int[r - l];
        for (int i = 0, v = l; i < array.length; i++, v++) {
            array[i] = v;
        }

        return array;
    }

    // Blends the RGB channels; the alpha of c1 is kept
    private static int blendColor(int c1, int c2, int t) {
        // t must lie in 0..65536. Outside that range a channel can leave 0..255 and spill into its
        // neighbour.
        int blendBlue = lerpFixed(c1 & 255, c2 & 255, t);
        int blendGreen = lerpFixed((c1 & 65280) >> 8, (c2 & 65280) >> 8, t);
        int blendRed = lerpFixed((c1 & 16711680) >> 16, (c2 & 16711680) >> 16, t);
        return (c1 & -16777216) | (blendRed << 16) | (blendGreen << 8) | blendBlue;
    }


    private static void drawImageRegion(Graphics g, Image img, int x, int y, int width, int height, int transform, int xDest, int yDest, int anchor) {
        g.drawRegion(img, x, y, width, height, transform, xDest, yDest, anchor);
    }


    private static void fillColorRect(Graphics g, int xPos, int yPos, int width, int height, int col) {
        g.setColor(col);
        g.fillRect(xPos, yPos, width, height);
    }

    private static void drawColorLine(Graphics g, int xPos, int yPos, int width, int height, int col) {
        g.setColor(col);
        g.drawLine(xPos, yPos, width, height);
    }


    private static final void loadImage(int i, byte[] abyte0, int j, int k) {
        images[i] = createImageFromBytes(abyte0, j, k);
        imageInfo[36 + i] = images[i].getWidth();
        imageInfo[72 + i] = images[i].getHeight();
    }

    // The header word is read apart and written back in front of the image bytes
    private static final void readImageEntry(int e, InputStream is) throws IOException {
        // A non-zero header marks the slot as taken before the image is built, so a later failure
        // leaves it marked.
        imageInfo[0 + e] = readInt32(is);
        byte[] imgOld = readBytes(is);

        byte[] img = new byte[4 + imgOld.length];

        System.arraycopy(imgOld, 0, img, 4, imgOld.length);
        // The header goes back big-endian, so Image.createImage gets the bytes in the same order
        // as the stream.
        img[0] = (byte) ((imageInfo[0 + e] & -16777216) >> 24);
        img[1] = (byte) ((imageInfo[0 + e] & 16711680) >> 16);
        img[2] = (byte) ((imageInfo[0 + e] & 0xff00) >> 8);
        img[3] = (byte) ((imageInfo[0 + e] & 0xff) >> 0);

        loadImage(e, img, 0, img.length);
    }

    private static final void loadImageResource(int i, int ii) {
        try {
            InputStream x = openResourceByIndex(ii);
            readImageEntry(i, x);
            x.close();
        } catch (Exception _ex) {
            return;
        }
    }

    private static int loadImageById(int imageId) {
        loadImageResource(imageId - 0, imageId);
        return imageId - 0;
    }

    private static final int findFreeImageSlot() {
        int f;
        // A header word of 0 marks a free slot, and the scan runs down from slot 35. With every
        // slot taken it reaches index -1 and throws ArrayIndexOutOfBoundsException, which addImage
        // catches and turns into -1.
        for (f = 36 - 1; imageInfo[0 + f] != 0; f--) {
        }

        return f;
    }

    private static int addImage(byte[] data, int offset, int length) {
        try {
            int index = findFreeImageSlot();
            readImageEntry(index, new ByteArrayInputStream(data, offset, length));
            return index;
        } catch (Exception _ex) {
            return -1;
        }
    }

    private static void releaseImage(int index) {
        // The -1 returned by a failed addImage is ignored.
        if (index != -1) {
            imageInfo[0 + index] = 0;
            images[index] = null;
        }
    }

    private static int getImageWidth(int index) {
        return imageInfo[36 + index];
    }

    private static int getImageHeight(int index) {
        return imageInfo[72 + index];
    }

    private static Image getImage(int index) {
        return images[index];
    }

    public static final void drawImage(int image, Graphics g, int x, int y, int anchor) {
        // Only these three header words are drawn with drawImage. Every other image goes through
        // drawRegion over its full width and height.
        if (imageInfo[0 + image] == -1991225785 || imageInfo[0 + image] == -2555936 || imageInfo[0 + image] == -1) {
            g.drawImage(getImage(image), x, y, anchor);
        } else {
            drawImageFrame(image, g, 0, 0, imageInfo[36 + image], imageInfo[72 + image], x, y, anchor);
        }
    }

    private static void drawImageFrame(int image, Graphics g, int x, int y, int width, int height, int xDest, int yDest, int anchor) {
        drawImageRegionAt(image, g, x, y, width, height, 0, xDest, yDest, anchor);
    }


    private static void drawImageRegionAt(int image, Graphics g, int x, int y, int width, int height, int transform, int xDest, int yDest, int anchor) {
        drawImageRegion(g, getImage(image), x, y, width, height, transform, xDest, yDest, anchor);
    }

    public static final int ensureImageLoaded(int image) {
        int j = image - 0;
        // Loads only into a free slot. The slot number equals the resource index.
        if (imageInfo[0 + j] == 0) {
            loadImageResource(j, image);
        }
        return j;
    }

    private static void unloadImage(int imageId) {
        releaseImage(imageId - 0);
    }

    private static void loadFont(int index, int face, int style, int size) {
        fonts[index] = Font.getFont(face, style, size);
        // The extra gap a system font puts between two characters: two spaces measured together,
        // minus two measured apart.
        fontInfo[3 + index] = fonts[index].stringWidth("  ") - 2 * fonts[index].charWidth(' ');
        // Mode -1 marks a system font, -3 a tileset font set by setFontData, and 0 a slot that is
        // not loaded.
        fontInfo[0 + index] = -1;
        fontInfo[6 + index] = fonts[index].getBaselinePosition();
    }

    private static void setFontData(int fontId, int tilesId, int spacing, int baseline, byte[] glyphWidths, byte[] charMap) {
        fontInfo[3 + fontId] = spacing;
        fontInfo[6 + fontId] = baseline;
        fontGlyphWidths[fontId] = glyphWidths;
        fontCharMaps[fontId] = charMap;
        fontInfo[9 + fontId] = ensureTilesetLoaded(tilesId);
        fontInfo[0 + fontId] = -3;
    }

    private static final void loadFontResource(int fontId, int resourceIndex) {
        try {
            InputStream is;

            if ((is = openResourceByIndex(resourceIndex)) != null) {
                is.close();
            } else {
                loadDefaultFont(fontId, resourceIndex);
            }
        } catch (Exception _ex) {
            return;
        }
    }

    private static void unloadFont(int fontId) {
        int mode = fontInfo[0 + fontId];
        fontInfo[0 + fontId] = 0;
        fonts[fontId] = null;
        // Only tileset fonts own a tileset to release.
        if (mode == -3) {
            unloadTileset(fontInfo[9 + fontId]);
        }
    }

    private static final int getFontAdvance(int fontId) {
        return getTileWidth(fontInfo[9 + fontId]);
    }

    private static final int getGlyphHeight(int fontId) {
        return getTileHeight(fontInfo[9 + fontId]);
    }

    private static int measureString(int fontId, String text) {
        if (fontInfo[0 + fontId] == -1) {
            return fonts[fontId].stringWidth(text);
        }

        if (fontGlyphWidths[fontId] == null) {
            return text.length() * getFontAdvance(fontId);
        }

        // Spacing falls between glyphs, hence length minus one. An empty string gives minus one
        // spacing.
        int width = (text.length() - 1) * fontInfo[3 + fontId];
        for (int i = text.length(); --i >= 0; ) {
            char c = text.charAt(i);
            width += measureChar(fontId, c);
        }

        return width;
    }


    private static int measureChar(int fontId, char c) {
        if (fontInfo[0 + fontId] == -1) {
            return fonts[fontId].charWidth(c);
        }

        if (fontGlyphWidths[fontId] == null) {
            return getFontAdvance(fontId);
        }

        int glyphId = getGlyphIndex(fontId, c);
        if (glyphId != -1) {
            return fontGlyphWidths[fontId][glyphId];
        }

        // Characters with no glyph take no width.
        return 0;
    }


    private static int getFontHeight(int fontId) {
        if (fontInfo[0 + fontId] == -1) {
            return fonts[fontId].getHeight();
        }

        return getGlyphHeight(fontId);
    }


    private static int getFontSpacing(int fontId) {
        return fontInfo[3 + fontId];
    }

    private static int getFontBaseline(int fontId) {
        return fontInfo[6 + fontId];
    }

    private static final int getGlyphIndex(int fontId, char c) {
        // Glyphs are counted from the space character. With a char map, codes outside it give -1.
        // Without one, every code from 32 up maps straight to a tile.
        int idx = c - 32;
        if (fontCharMaps[fontId] != null) {
            if (idx >= 0 && idx < fontCharMaps[fontId].length) {
                return fontCharMaps[fontId][idx];
            }

            return -1;
        }

        if (idx >= 0) {
            return idx;
        }

        return -1;
    }

    private static void drawFontString(int fontId, Graphics g, String text, int x, int y, int anchor) {
        if (fontInfo[0 + fontId] == -1) {
            // Graphics.drawString does not accept VCENTER, so the text is moved up by half its
            // height and drawn with TOP instead.
            if ((anchor & 2) != 0) {
                y -= getFontHeight(fontId) >> 1;
                anchor = anchor & -3 | 0x10;
            }

            g.setFont(fonts[fontId]);
            g.drawString(text, x, y, anchor);
            return;
        }

        // Anchor bits follow Graphics: RIGHT 8, HCENTER 1, BOTTOM 0x20, BASELINE 0x40, VCENTER 2.
        // With none of them set, x and y are the left and top.
        if ((anchor & 8) != 0) {
            x -= measureString(fontId, text);
        } else if ((anchor & 1) != 0) {
            x -= measureString(fontId, text) >> 1;
        }

        if ((anchor & 0x20) != 0) {
            y -= getFontHeight(fontId);
        } else if ((anchor & 0x40) != 0) {
            y -= getFontBaseline(fontId);
        } else if ((anchor & 2) != 0) {
            y -= getFontHeight(fontId) >> 1;
        }

        for (int i = 0, len = text.length(); i < len; i++) {
            char c = text.charAt(i);
            int glyphId = getGlyphIndex(fontId, c);
            // Characters without a glyph are neither drawn nor advanced over.
            if (glyphId != -1) {
                drawTile(fontInfo[9 + fontId], g, glyphId, x, y);
                // Each drawn glyph advances by the spacing plus its own width, or plus the tile
                // width when there is no width table.
                x += fontInfo[3 + fontId];
                if (fontGlyphWidths[fontId] == null) {
                    x += getFontAdvance(fontId);
                } else {
                    x += fontGlyphWidths[fontId][glyphId];
                }
            }
        }
    }


    private static int ensureFontLoaded(int fontId) {
        // Font resources are numbered from 41, so resource 41 goes to slot 0.
        int j = fontId - 41;
        if (fontInfo[0 + j] == 0) {
            loadFontResource(j, fontId);
        }

        return j;
    }

    private static void unloadFontAt(int fontId) {
        unloadFont(fontId - 41);
    }

    private static int readInt32(InputStream is) throws IOException {
        // Big-endian. InputStream.read returns -1 at end of stream, and the mask turns that into
        // 0xFF, so truncated input yields 0xFF bytes rather than an exception.
        return ((is.read() & 0xff) << 24) | ((is.read() & 0xff) << 16) | ((is.read() & 0xff) << 8) | (is.read() & 0xff);
    }

    private static Image createImageFromBytes(byte[] data, int offset, int len) {
        return Image.createImage(data, offset, len);
    }

    private static int alignX(int x, int w, int alignmentMode) {
        if ((alignmentMode & 8) != 0) {
            x -= w;
        } else if ((alignmentMode & 1) != 0) {
            x -= w / 2;
        }

        return x;
    }

    private static int alignY(int y, int h, int alignmentMode) {
        if ((alignmentMode & 32) != 0) {
            y -= h;
        } else if ((alignmentMode & 2) != 0) {
            y -= h / 2;
        }

        return y;
    }

    private static void loadStrings(int sub) {
        try {
            DataInputStream openRes = new DataInputStream(openResourceByIndex(sub));

            // The array is replaced before reading, so a failure part way through leaves the later
            // entries null.
            strings = new String[openRes.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = openRes.readUTF();
            }

            openRes.close();
            System.gc();
        } catch (Exception _ex) {
            return;
        }
    }

    private static String getString(int index) {
        return strings[index];
    }

    public static final int mulFixed(int aq, int qa) {
        // 16.16 fixed point, with the product kept in a long before scaling back. For example, 2.0
        // * 3.0 is 131072 * 196608 >> 16 = 393216, which is 6.0.
        return (int) (((long) aq * (long) qa) >> 16);
    }

    public static final int square(int paramInt) {
        return mulFixed(paramInt, paramInt);
    }

    public static final int divFixed(int i, int j) {
        // Widened to long before the shift so the high bits survive. 1.0 / 4.0 gives 65536 << 16 /
        // 262144 = 16384, which is 0.25. A zero divisor throws ArithmeticException.
        return (int) (((long) i << 16) / (long) j);
    }

    public static final int lerpFixed(int a_, int b_, int t) {
        // t is 16.16: 0 returns a, 65536 returns b, and 32768 returns the midpoint.
        return (a_ + mulFixed(b_ - a_, t));
    }

    // Newton iteration, stops once a step changes the result by at most 1/16
    private static int sqrtFixed(int i) {
        // The first guess is the input itself, so an input of 0 divides by zero. The loop gives up
        // after 32 steps.
        int k = i;
        for (int l = 32; --l >= 0; ) {
            int previous = k;
            k = (int) ((k + ((long) i << 16) / k) >> 1);

            if (k - previous <= 4096 && k - previous >= -4096) {
                break;
            }
        }

        return k;
    }

    public static final boolean isNear(int i, int j) {
        return i - j >= -4096 && i - j <= 4096;
    }

    // Angles are fixed point degrees; the table holds a quarter wave in 64 steps
    public static final int sinFixed(int ii) {
        // One table step is 90/64 degrees, so 90 degrees (5898240) gives index 64 and 180 gives
        // 128. Angles outside 0..360 are clamped to the ends rather than wrapped.
        int x = clampInt(64 * ii / 5898240, 0, 256);

        int val = x <= 64 ? sineTable[x] : (x <= 128 ? sineTable[128 - x] : (x <= 192 ? -sineTable[x - 128] : -sineTable[256 - x]));

        return val;
    }

    public static final int cosFixed(int ii) {
        // Adds 90 degrees in 16.16.
        return sinFixed(ii + 5898240);
    }

    private static int arcCosFixed(int value) {
        boolean negative = value < 0;
        // Clamped to -1.0..1.0 in 16.16 before the table search.
        int abs = Math.abs(clampRange(value, -65536, 65536));
        int step;
        for (step = 0; sineTable[step] < abs; step++) {
        }

        if (negative) {
            // The step found is turned back into degrees. For a positive value, step s gives 90 -
            // s * 90/64, and a negative value mirrors it past 90.
            return (64 + step) * 5898240 / 64;
        }

        return (64 - step) * 5898240 / 64;
    }

    private static int signedArcFixed(int ii, int i) {
        // The sign of ii picks the sign of the result.
        return (ii >= 0 ? arcCosFixed(i) : -arcCosFixed(i));
    }

    private static String formatFixed(int f, int d) {
        StringBuffer sb = new StringBuffer();
        if (f < 0) {
            sb.append('-');
        }

        int abs = Math.abs(f);
        sb.append(abs / 65536);

        if (d > 0) {
            int dd = 1;
            for (int i = 0; i < d; i++) {
                dd *= 10;
            }

            // The fraction is truncated, not rounded. For 1.5 (98304) with d = 2, 100 * 32768 /
            // 65536 = 50, giving "1.50".
            sb.append('.').append(padLeft(Integer.toString(dd * (Math.abs(abs) & 65535) / 65536), d, '0'));
        }

        return sb.toString();
    }


    private static final void createPlayer(int playerId, int resourceId, String type) {
        try {
            Player pl = Manager.createPlayer(openResourceByIndex(resourceId), type);
            players[playerId] = pl;
        } catch (Exception _ex) {
            return;
        }
    }

    // Recognises MIDI, WAV and AMR data by their first four bytes
    private static byte detectAudioType(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        int magic = dis.readInt();
        if (magic == 0x4d546864) {
            return 1;
        } else if (magic == 0x52494646) {
            return 4;
        } else if (magic == 0x2321414d) {
            return 6;
        } else {
            return 0;
        }
    }

    private static void loadAudio(int trackId, int e) {
        try {
            // Detection uses up the first four bytes of this stream, so createPlayer opens the
            // resource again.
            byte typeId = detectAudioType(openResourceByIndex(e));
            if (typeId == 1) {
                createPlayer(trackId, e, "audio/midi");
            } else if (typeId == 4) {
                createPlayer(trackId, e, "audio/x-wav");
            } else if (typeId == 6) {
                createPlayer(trackId, e, "audio/amr");
            }
            // Type 0 is stored for unrecognised data too, so ensureAudioLoaded will try again on
            // its next call.
            soundTypes[trackId] = typeId;
        } catch (Exception _ex) {
            return;
        }
    }

    private static void closePlayer(int trackId) {
        if (players[trackId] != null) {
            try {
                Player m = (Player) players[trackId];
                m.stop();
                m.deallocate();
                m.close();
            } catch (Exception ex) {
            }
        }

        // The slot is cleared even when stopping or closing failed. Type 0 lets ensureAudioLoaded
        // load it again.
        players[trackId] = null;
        soundTypes[trackId] = 0;
    }

    private static final void startSound(int playerId, int loopCount) {
        try {
            // A different player that was current is only forgotten here, not stopped.
            if ((currentPlayer >= 0) && (players[currentPlayer] != null) && (playerId != currentPlayer)) {
                currentPlayer = -1;
            }

            // The player is stopped first because Player.setLoopCount throws IllegalStateException
            // while the player is started.
            try {
                ((Player) players[playerId]).stop();
            } catch (Exception ex) {
            }
            try {
                ((Player) players[playerId]).setLoopCount(loopCount);
            } catch (Exception ex) {
            }
            ((Player) players[playerId]).start();
            // Reached only when start succeeded. Otherwise currentPlayer may be left at -1.
            currentPlayer = playerId;
        } catch (Exception ex) {
        }
    }

    private static void playLooped(int e, int loopCount) {
        startSound(e, loopCount);
    }

    private static void stopSound(int e) {
        if (players[e] != null) {
            try {
                ((Player) players[e]).stop();
            } catch (Exception ex) {
            }
        }

        if (currentPlayer == e) {
            currentPlayer = -1;
        }
    }

    public static final void stopAllSounds() {
        int j = 2;
        while (--j >= 0) {
            stopSound(j);
        }
    }

    private static int ensureAudioLoaded(int e) {
        // Audio resources are numbered from 44, so resource 44 goes to slot 0.
        int j = e - 44;
        if (soundTypes[j] == 0) {
            loadAudio(j, e);
        }

        return j;
    }

    private static void unloadAudio(int e) {
        closePlayer(e - 44);
    }

    private static final void loadShapeData(int index, InputStream e) throws IOException {
        DataInputStream dis = new DataInputStream(e);

        // The first count is the number of entries. Each entry takes two shorts: a value at the
        // even index and an offset into shapeData at the odd one.
        shapeIndex[index] = new short[dis.readUnsignedShort() << 1];
        shapeData[index] = new byte[dis.readUnsignedShort()];

        for (int i = 0; i < shapeIndex[index].length; i++) {
            // Stored as short, so values above 32767 read back negative. Offsets must therefore
            // stay below that.
            shapeIndex[index][i] = (short) dis.readUnsignedShort();
        }

        dis.readFully(shapeData[index]);
    }

    private static final void loadShapeAt(int index, int resourceId) {
        try {
            InputStream is = openResourceByIndex(resourceId);
            loadShapeData(index, is);
            is.close();
        } catch (Exception _ex) {
            return;
        }
    }

    private static void unloadShape(int index) {
        shapeIndex[index] = null;
        shapeData[index] = null;
    }

    public static final int getShapeValue(int shapeId, int index) {
        return shapeIndex[shapeId][index << 1];
    }

    public static final int getShapeByte(int a_, int b_, int c) {
        // Returns a signed byte, from -128 to 127.
        return shapeData[a_][shapeIndex[a_][(b_ << 1) + 1] + c];
    }

    public static final int ensureShapeLoaded(int id) {
        // Shape resources are numbered from 38, so resource 38 goes to slot 0.
        int index = id - 38;
        if (shapeIndex[index] == null) {
            loadShapeAt(index, id);
        }

        return index;
    }

    private static void unloadShapeAt(int shapeId) {
        unloadShape(shapeId - 38);
    }

    // Appends one block of frames; each frame takes four shorts: width, height and two offsets
    private static final void loadSpriteFrames(int spriteId, DataInputStream dis, int frameCount) {
        try {
            // These lengths, taken before growing, give where this block's images, frames and key
            // start.
            int numImages = (spriteImages[spriteId] != null) ? spriteImages[spriteId].length : 0;
            int numFrames = (spriteFrames[spriteId] != null) ? spriteFrames[spriteId].length : 0;
            int numOffsets = (spriteBlockKeys[spriteId] != null) ? spriteBlockKeys[spriteId].length : 0;

            if (spriteImages[spriteId] == null) {
                spriteImages[spriteId] = new Image[frameCount];
                spriteFrames[spriteId] = new short[frameCount << 2];
                // One key per block, read from the int in front of its frames.
                spriteBlockKeys[spriteId] = new int[1];
            } else {
                Image[] newImages = new Image[numImages + frameCount];
                System.arraycopy(spriteImages[spriteId], 0, newImages, 0, numImages);
                spriteImages[spriteId] = newImages;

                short[] newFrames = new short[numFrames + (frameCount << 2)];
                System.arraycopy(spriteFrames[spriteId], 0, newFrames, 0, numFrames);
                spriteFrames[spriteId] = newFrames;

                int[] newOffsets = new int[numOffsets + 1];
                System.arraycopy(spriteBlockKeys[spriteId], 0, newOffsets, 0, numOffsets);
                spriteBlockKeys[spriteId] = newOffsets;
            }

            spriteBlockKeys[spriteId][numOffsets] = dis.readInt();

            for (int i = 0; i < frameCount; i++) {
                // Slots 2 and 3 hold signed bytes read before the image data. Slots 0 and 1 are
                // filled from the decoded image.
                spriteFrames[spriteId][numFrames + (i << 2) + 2] = (short) dis.readByte();
                spriteFrames[spriteId][numFrames + (i << 2) + 3] = (short) dis.readByte();

                byte[] imgData = new byte[dis.readInt()];
                dis.readFully(imgData);

                spriteImages[spriteId][numImages + i] = createImageFromBytes(imgData, 0, imgData.length);
                spriteFrames[spriteId][numFrames + (i << 2) + 0] = (short) spriteImages[spriteId][numImages + i].getWidth();
                spriteFrames[spriteId][numFrames + (i << 2) + 1] = (short) spriteImages[spriteId][numImages + i].getHeight();
            }
        } catch (Throwable x) {
            throw rethrowUnchecked(x);
        }
    }

    private static final void loadSpriteHeader(int spriteId, InputStream dis) throws IOException {
        DataInputStream dataIn = new DataInputStream(dis);

        // Every block in the stream carries this same number of frames.
        int frameCount = dataIn.readUnsignedShort();
        spriteInfo[19 + spriteId] = dataIn.readUnsignedShort();
        spriteInfo[38 + spriteId] = dataIn.readUnsignedShort();

        // Frame blocks follow as long as each starts with the "FDAT" marker
        while (dataIn.readInt() == 0x46444154) {
            // The stream must end with an int other than the marker. Running out of data throws
            // EOFException from readInt.
            loadSpriteFrames(spriteId, dataIn, frameCount);
        }
    }

    private static final void loadSpriteSheet(int spriteId, InputStream dis) throws IOException {
        DataInputStream dataIn = new DataInputStream(dis);
        int numFrames = dataIn.readUnsignedShort();
        spriteInfo[57 + spriteId] = numFrames;
        spriteFrames[spriteId] = new short[numFrames];
        // This int and the one read further down are skipped.
        dataIn.readInt();

        spriteKeys[spriteId] = new int[dataIn.readUnsignedShort()];
        for (int i = 0; i < spriteKeys[spriteId].length; i++) {
            spriteKeys[spriteId][i] = dataIn.readInt();
        }

        dataIn.readInt();
        spriteInfo[19 + spriteId] = dataIn.readUnsignedShort();
        spriteInfo[38 + spriteId] = dataIn.readUnsignedShort();

        byte[] imgBytes = new byte[dataIn.readInt()];
        dataIn.readFully(imgBytes);
        // Holds -1 when no image slot was free or the bytes could not be decoded.
        spriteSheetImages[spriteId] = addImage(imgBytes, 0, imgBytes.length);
    }

    private static final int findSpriteKey(int spriteId, int key) {
        // Searching from the end means the last of several equal keys wins. A missing key returns
        // 0, the same result as a match at index 0.
        for (int i = spriteKeys[spriteId].length; --i >= 0; ) {
            if (spriteKeys[spriteId][i] == key) {
                return i;
            }
        }

        return 0;
    }
}
