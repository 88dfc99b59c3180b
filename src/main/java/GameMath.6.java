import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMath extends MIDlet {
    private static final short[][] shortTables = new short[3][];

    public  static final int[] blockSizes = new int[] {
        6, 16, 20, 16, 4, 6, 2, 2
    };

    public  static Object lockA = new Object();
    public  static Object renderLock = new Object();

    public  static Screen currentScreen;
    public  static boolean paused = false;
    public  static int phase;
    public  static int elapsedMs;
    public  static int lastKey;
    public  static int lastKey2;

    public  static byte[] saveBuffer;
    public  static int frameCount2;
    public  static boolean dirty;
    public  static int[] counters2 = new int[3];
    public  static int cursorY2;
    public  static int ballX;
    public  static int viewX;
    public  static int viewY;
    public  static int anchorX;
    public  static int anchorY;
    public  static Random random = new Random();

    public  static int frameTimer;

    public  static Driver[] drivers;
    public  static int[] menuItems;
    public  static int[] depths;
    public  static int[] bottomValues;
    public  static Player activeTimer;
    public  static int dirtyY;
    public  static int[] ballPositions;
    public  static int activeMenuId;
    public  static Player[] ghostUnits;
    private static Player[] cupMatches;
    private static int cupRound;
    private static int cupSeed;
    public  static final int[] palette = new int[] {
        6995968, 5615624, 11919360, 10277638, 8111616, 6532352, 9484058, 8101659, 
        7903036, 8759874, 8823376, 9942611
    };

    public  static final int[] frameDurations = new int[] {
        5, 6, 9, 5, 6, 9
    };

    public  static int currentLevel;
    public  static boolean autoSave;
    public  static boolean backlightEnabled;

    private static final int[] cellStateTable = new int[10];

    private static final byte[][] partCounts = new byte[2][];
    private static final byte[][][] partData = new byte[2][][];
    private static final byte[][] cellTables = new byte[2][];
    private static final byte[][] partNames = new byte[2][];

    public  static int columnBase;
    public  static int rowBase;
    public  static int contentHeight;
    public  static String[] hintTexts;
    public  static int cursorY;
    public  static int loadedBank;
    public  static int labelCount;
    public  static int hudState = 3;

    public  static final int[] pairBuf = new int[2];

    public  static int aStat;

    public  static int bStat;

    public  static String headerText;

    public  static int flagW;
    public  static int frameDelay = 5;

    public  static int columnCount;

    public  static final int[] handleSlots = new int[8];

    public  static String statusText;

    /**
     * Badge, label and optional marks form one row centred on the 240-pixel width; y is the row's
     * vertical centre.
     */
    private static final void drawMenuEntry(Graphics g, Unit e, int y) {
        int markTiles = ensureTiles(12);
        int markHeight = tileHeight(markTiles);
        int markWidth = tileWidth(markTiles);
        int font = ensureFontLoaded(41);
        int badgeTiles = ensureTiles(11);
        // The badge slot is 1.5 tile widths, leaving half a tile between badge and label.
        int badgeWidth = 3 * tileWidth(badgeTiles) / 2;
        int flags = e.flags();
        String s = e.label();
        int textWidth = measureString(font, s);
        int total = textWidth + badgeWidth;
        if ((flags & 12) != 0) {
            total += markWidth;
        }
        if ((flags & 1) != 0) {
            total += markWidth;
        }
        int x = (240 - total) / 2;
        drawTile(badgeTiles, g, e.owner.badgeIndex, x, y - tileHeight(badgeTiles) / 2);
        x += badgeWidth;
        drawFontString(font, g, s, x, y, 6);
        x += textWidth;
        int markY = y - markHeight / 2;
        // Bits 4 and 8 pick one mark (tile 7 if 8 is set, else 6); bits 1 and 2 pick a second
        // (tile 14 if 2 is set, else 19).
        if ((flags & 12) != 0) {
            if ((flags & 8) != 0) {
                drawTile(markTiles, g, 7, x, markY);
            }
            else {
                drawTile(markTiles, g, 6, x, markY);
            }
            x += markWidth;
        }
        if ((flags & 3) != 0) {
            if ((flags & 2) != 0) {
                drawTile(markTiles, g, 14, x, markY);
            }
            else {
                drawTile(markTiles, g, 19, x, markY);
            }
        }
    }

    public  static final int vectorLength(int[] a) {
        return fixedLength(a[0], a[1]);
    }

    // Length of a 16.16 fixed-point vector.
    private static int fixedLength(int x, int y) {
        // Components are squared in long, but the sum is cast back to int after the shift, so
        // lengths above about 181.0 (the square root of 32768.0) overflow.
        return sqrtFixed((int)(((long)x * x + (long)y * y) >> 16));
    }

    /**
     * Squared length in 16.16: (3.0, 4.0) gives 25.0 (1638400). Same overflow limit as
     * fixedLength.
     */
    public  static final int squaredLength(int x, int y) {
        return (int)(((long)x * x + (long)y * y) >> 16);
    }

    /**
     * Stores the length in activeMenuId as a side effect. A zero length throws ArithmeticException
     * from the long division, so callers must exclude it.
     */
    private static void normalizeVector(int[] a) {
        activeMenuId = fixedLength(a[0], a[1]);
        a[0] = (int)((((long)a[0]) << 16) / ((long)activeMenuId));
        a[1] = (int)((((long)a[1]) << 16) / ((long)activeMenuId));
    }

    // Angles are fixed-point degrees: 23592960 is a full turn.
    public  static final int wrapAngle(int a) {
        // Java's % keeps the dividend's sign, hence the correction: -5898240 (-90 degrees) becomes
        // 17694720 (270).
        a %= 23592960;
        if (a < 0) {
            a += 23592960;
        }
        return a;
    }

    /**
     * Shortest signed difference for angles already in [0, full turn): one side is lifted by a
     * full turn when they are half a turn or more apart. With a=10 and b=350 degrees, a-b is -340,
     * so a becomes 370 and the result is 20. A difference of exactly half a turn flips sign.
     */
    public  static final int wrapDelta(int a, int b) {
        if (a - b <= -11796480) {
            a += 23592960;
        } else if (a - b >= 11796480) {
            b += 23592960;
        }
        return a - b;
    }

    public  static final int vectorAngle(int x, int z) {
        int[] a = new int[] {
            x, z
        };
        // A squared length of 0 also covers tiny nonzero vectors lost to the >>16 truncation;
        // returning 0 keeps normalizeVector from dividing by zero.
        if (squaredLength(a[0], a[1]) == 0)
            return 0;
        normalizeVector(a);
        int angle = 5898240 - signedArcFixed(a[1], a[0]);
        // Result is kept in [0, 23592960).
        angle %= 23592960;
        if (angle < 0)
            angle += 23592960;
        return angle;
    }

    // Tangent points from (ax, az) to the circle of the given radius around (bx, bz); null if inside it.
    public  static final int[] tangentPoints(int ax, int az, int bx, int bz, int radius) {
        // t holds three (x, z) pairs: the first tangent point, the start point itself, then the
        // second tangent point.
        int[] t = new int[6];
        int dirX = bx - ax;
        int dirZ = bz - az;
        int distSq = squaredLength(dirX, dirZ);
        int radiusSq = squareFixed(radius);
        // A start point exactly on the circle passes: tangentExtent is 0 and both tangent points
        // coincide.
        if (radiusSq > distSq) {
            return null;
        }
        int tangentExtent = sqrtFixed(distSq - radiusSq);
        t[0] = ax + divFixed(
            mulFixed(radius, mulFixed(radius, dirX) - mulFixed(dirZ, tangentExtent)),
            distSq);
        t[1] = az + divFixed(
            mulFixed(radius, mulFixed(radius, dirZ) + mulFixed(dirX, tangentExtent)),
            distSq);
        t[2] = ax;
        t[3] = az;
        t[4] = ax + divFixed(
            mulFixed(radius, mulFixed(radius, dirX) + mulFixed(dirZ, tangentExtent)),
            distSq);
        t[5] = az + divFixed(
            mulFixed(radius, mulFixed(radius, dirZ) - mulFixed(dirX, tangentExtent)),
            distSq);
        return t;
    }

    /**
     * Matrices are 12 ints in 16.16: a 3x3 rotation in entries 0..8, rows of three, and a
     * translation in 9..11.
     */
    private static void setTranslationMatrix(int[] matrix, int x, int y, int z) {
        matrix[0] = 0x10000;
        matrix[1] = 0;
        matrix[2] = 0;
        matrix[3] = 0;
        matrix[4] = 0x10000;
        matrix[5] = 0;
        matrix[6] = 0;
        matrix[7] = 0;
        matrix[8] = 0x10000;
        matrix[9] = x;
        matrix[10] = y;
        matrix[11] = z;
    }

    /**
     * Rotation about the x axis: row 0 stays the identity and only y and z mix.
     */
    private static void setRotationMatrix(int[] matrix, int angle) {
        int s = sinFixed(angle);
        int c = cosFixed(angle);
        matrix[0] = 0x10000;
        matrix[1] = 0;
        matrix[2] = 0;
        matrix[3] = 0;
        matrix[4] = c;
        matrix[5] = s;
        matrix[6] = 0;
        matrix[7] = -s;
        matrix[8] = c;
        matrix[9] = 0;
        matrix[10] = 0;
        matrix[11] = 0;
    }

    /**
     * Row-vector convention: out applies a first, then b, so a's translation is rotated by b and
     * b's translation added. out must be a separate array, since later entries still read a and b
     * after earlier ones are written.
     */
    private static void multiplyMatrices(int[] a, int[] b, int[] out) {
        out[0] = (int)(((long)a[0] * b[0] + (long)a[1] * b[3] + (long)a[2] * b[6]) >> 16);
        out[1] = (int)(((long)a[0] * b[1] + (long)a[1] * b[4] + (long)a[2] * b[7]) >> 16);
        out[2] = (int)(((long)a[0] * b[2] + (long)a[1] * b[5] + (long)a[2] * b[8]) >> 16);
        out[3] = (int)(((long)a[3] * b[0] + (long)a[4] * b[3] + (long)a[5] * b[6]) >> 16);
        out[4] = (int)(((long)a[3] * b[1] + (long)a[4] * b[4] + (long)a[5] * b[7]) >> 16);
        out[5] = (int)(((long)a[3] * b[2] + (long)a[4] * b[5] + (long)a[5] * b[8]) >> 16);
        out[6] = (int)(((long)a[6] * b[0] + (long)a[7] * b[3] + (long)a[8] * b[6]) >> 16);
        out[7] = (int)(((long)a[6] * b[1] + (long)a[7] * b[4] + (long)a[8] * b[7]) >> 16);
        out[8] = (int)(((long)a[6] * b[2] + (long)a[7] * b[5] + (long)a[8] * b[8]) >> 16);
        out[9] = (int)(((long)a[9] * b[0] + (long)a[10] * b[3] + (long)a[11] * b[6]) >> 16) + b[9];
        out[10] = (int)(((long)a[9] * b[1] + (long)a[10] * b[4] + (long)a[11] * b[7]) >> 16) + b[10];
        out[11] = (int)(((long)a[9] * b[2] + (long)a[10] * b[5] + (long)a[11] * b[8]) >> 16) + b[11];
    }

    /**
     * The first three entries of matrix are treated as a point and src as the transform: the point
     * is rotated by src's 3x3 part and src's translation is added. out must not be matrix.
     */
    private static void transformPoint(int[] matrix, int[] src, int[] out) {
        out[0] = (int)(((long)matrix[0] * src[0] + (long)matrix[1] * src[3] + (long)matrix[2] * src[6]) >> 16) + src[9];
        out[1] = (int)(((long)matrix[0] * src[1] + (long)matrix[1] * src[4] + (long)matrix[2] * src[7]) >> 16) + src[10];
        out[2] = (int)(((long)matrix[0] * src[2] + (long)matrix[1] * src[5] + (long)matrix[2] * src[8]) >> 16) + src[11];
    }

    private static void rebuildObjects() {
        // Starts with one slot that addObject grows. The timer is added after all driver nodes,
        // and the draw list is rebuilt at the end.
        ghostUnits = new Player[1];
        cupMatches = null;
        cupRound = 0;
        for (int i = drivers.length; --i >= 0; ) {
            for (int j = drivers[i].nodes.length; --j >= 0; ) {
                addObject(drivers[i].nodes[j]);
            }
        }
        addObject(activeTimer);
        sortByDepth();
    }

    private static void refreshObjects() {
        sortByDepth();
    }

    private static void sortByDepth() {
        int n = ghostUnits.length;
        // The buffer is reused while large enough, so entries at cupRound and beyond may hold
        // stale objects; only the first cupRound are valid.
        if (cupMatches == null || cupMatches.length < n) {
            cupMatches = new Player[n];
        }
        Player[] src = ghostUnits;
        Player[] dst = cupMatches;
        cupRound = 0;
        // update() runs on every non-null object each sort, and only those reporting isLocked()
        // afterwards are kept for drawing.
        for (int i = src.length; --i >= 0; ) {
            Player obj = src[i];
            if (obj == null)
                continue;
            obj.update();
            if (obj.isLocked()) {
                dst[cupRound++] = obj;
            }
        }
        // Selection sort from the top: each pass moves the smallest position[2] among entries 0..i
        // into slot i, so the list ends in descending z and slot cupRound-1 holds the smallest.
        for (int i = cupRound; --i >= 0; ) {
            int j = i;
            for (int k = i; --k >= 0; ) {
                if (dst[k].position[2] < dst[j].position[2]) {
                    j = k;
                }
            }
            Player tmp = dst[j];
            dst[j] = dst[i];
            dst[i] = tmp;
        }
    }

    private static void renderObjects(Graphics g) {
        // Builds the draw list if no sort has run yet.
        if (cupMatches == null)
            sortByDepth();
        // Iterating downward paints the smallest z first and the largest last, so larger z lands
        // on top. Overlays for every object come first, then objects whose canAct() is true, then
        // the rest, so the last group covers the second whatever their depth.
        for (int i = cupRound; --i >= 0; ) {
            cupMatches[i].paintOverlay(g);
        }
        for (int i = cupRound; --i >= 0; ) {
            if (cupMatches[i].canAct()) {
                cupMatches[i].paint(g);
            }
        }
        for (int i = cupRound; --i >= 0; ) {
            if (!cupMatches[i].canAct()) {
                cupMatches[i].paint(g);
            }
        }
    }

    private static void addObject(Player obj) {
        int i = 0;
        while (i < ghostUnits.length && ghostUnits[i] != null)
            i++;
        // With no null slot left the array is replaced by one of twice the length; i then equals
        // the old length, which lies inside the requested size.
        if (i >= ghostUnits.length) {
            ghostUnits = resizeArray(ghostUnits, 2 * ghostUnits.length);
        }
        ghostUnits[i] = obj;
    }

    public  static final Player findObjectNear(Player excluded, int x, int z, int kind) {
        // Half-extents of 2.0 in 16.16 on both axes.
        return findObjectWithin(excluded, x, z, kind, 0x20000, 0x20000);
    }

    /**
     * Returns the first match scanning from the highest index, not the nearest. kind is a bitmask,
     * so any shared bit matches. Bounds are strict: an object exactly dx or dz away is not found.
     */
    private static Player findObjectWithin(Player excluded, int x, int z, int kind, int dx, int dz) {
        for (int i = ghostUnits.length; --i >= 0; ) {
            Player obj = ghostUnits[i];
            if (obj == null || (obj.kind & kind) == 0 || obj == excluded)
                continue;
            if (absDiff(x, obj.position[0]) < dx
                && absDiff(z, obj.position[2]) < dz) {
                return obj;
            }
        }
        return null;
    }

    private static void setDetailLevel(int groundType) {
        cupSeed = groundType;
    }

    private static void drawBackdrop(Graphics g) {
        drawGround(g);
        drawGrid(g);
        drawHudBand(g, true);
    }

    private static void drawFootHud(Graphics g) {
        drawHudBand(g, false);
    }

    private static void drawHudBand(Graphics g, boolean top) {
        int hudG = ensureTiles(15);
        int hudHeight = tileHeight(hudG);
        int spr = ensureSprite(24);

        // aStat is scaled by 8/1000: aStat 250 gives 2 before wrapInt bounds it with 0 and 3.
        int idx = wrapInt(8 * aStat / 1000, 0, 3);

        if (top) {
            projectToScreen(-1048576, 0, -5242880, pairBuf);
            int x = pairBuf[0];
            projectToScreen(0x100000, 0, -5242880, pairBuf);
            int w = pairBuf[0] - x;
            // Bar width is rounded down to a multiple of 6 and centred: w=100 gives w2=96 and a
            // 2-pixel inset.
            int w2 = w / 6 * 6;

            drawTiledBar(hudG, g, x + (w - w2) / 2, pairBuf[1] - hudHeight + 4, w2, tileHeight(hudG), 0, 1, 2);

            projectToScreen(-3801088, 0, -5242880, pairBuf);
            drawSprite(spr, g, idx,
                pairBuf[0] - spriteWidth(spr) / 2, pairBuf[1] - spriteHeight(spr));

            projectToScreen(3801088, 0, -5242880, pairBuf);
            drawSprite(spr, g, idx,
                pairBuf[0] - spriteWidth(spr) / 2, pairBuf[1] - spriteHeight(spr));
        } else {
            projectToScreen(-1048576, 0, 5242880, pairBuf);
            int x = pairBuf[0];
            projectToScreen(0x100000, 0, 5242880, pairBuf);
            int w = pairBuf[0] - x;
            int w2 = w / 6 * 6;

            drawTiledBar(hudG, g, x + (w - w2) / 2, pairBuf[1] - hudHeight + 17, w2, hudHeight, 3, 4, 5);

            projectToScreen(-3801088, 0, 5242880, pairBuf);
            drawSprite(spr, g, idx,
                pairBuf[0] - spriteWidth(spr) / 2, pairBuf[1] - spriteHeight(spr));

            projectToScreen(3801088, 0, 5242880, pairBuf);
            drawSprite(spr, g, idx,
                pairBuf[0] - spriteWidth(spr) / 2, pairBuf[1] - spriteHeight(spr));
        }
    }

    private static void drawGrid(Graphics g) {
        g.setColor(0xffffff);
        drawSegment(g, -3801088, 0, -5242880, -3801088, 0, 5242880);
        drawRay(g, 3801088, 0, 5242880);
        drawRay(g, 3801088, 0, -5242880);
        drawRay(g, -3801088, 0, -5242880);
        drawSegment(g, -3801088, 0, 0, 3801088, 0, 0);
        drawCircle(g, 0, 0, 0, 917504);
        drawSegment(g, -2228224, 0, -5242880, -2228224, 0, -3670016);
        drawRay(g, 2228224, 0, -3670016);
        drawRay(g, 2228224, 0, -5242880);
        drawSegment(g, -1179648, 0, -5242880, -1179648, 0, -4587520);
        drawRay(g, 1179648, 0, -4587520);
        drawRay(g, 1179648, 0, -5242880);
        drawArc(g, 0, 0, -4194304, 917504, 221, 98);
        drawSegment(g, -2228224, 0, 5242880, -2228224, 0, 3670016);
        drawRay(g, 2228224, 0, 3670016);
        drawRay(g, 2228224, 0, 5242880);
        drawSegment(g, -1179648, 0, 5242880, -1179648, 0, 4587520);
        drawRay(g, 1179648, 0, 4587520);
        drawRay(g, 1179648, 0, 5242880);
        drawArc(g, 0, 0, 4194304, 917504, 36, 108);
    }

    private static void drawMarkers(Graphics g) {
        int[] coords = pairBuf;

        int leftH = ensureImageLoaded(7);
        int rightH = ensureImageLoaded(8);

        projectToScreen(0, 0, -5898240, coords);

        int y = coords[1];

        // Starts one image width left of the wrapped x offset so the tiled row reaches the left
        // screen edge, and tiles until x passes 240.
        int x = wrapInt(coords[0], 0, getImageWidth(leftH)) - getImageWidth(leftH);
        y -= getImageHeight(leftH);

        for (; x < 240; x += getImageWidth(leftH)) {
            drawImage(leftH, g, x, y, 20);
        }

        x = wrapInt(coords[0], 0, getImageWidth(rightH)) - getImageWidth(rightH);
        // The second row is stacked directly above the first.
        y -= getImageHeight(rightH);

        for (; x < 240; x += getImageWidth(rightH)) {
            drawImage(rightH, g, x, y, 20);
        }
    }

    // Fills the pitch with alternating colored stripes, then draws the markers behind it.
    private static void drawGround(Graphics g) {
        int[] coords = pairBuf;

        int block = lodScale(cupSeed);
        int pa = lodColorA(cupSeed);
        int pb = lodColorB(cupSeed);

        // Stripes span z from -90.0 to +90.0 in steps of block: lod 0 gives block 5.0, 18 per
        // half, row=36, starting at z=-90.0 (-5898240). A block that does not divide 90.0 evenly
        // shortens the span.
        int row = 2 * (5898240 / block);
        int z = -row * block / 2;
        projectToScreen(-3801088, 0, z, coords);
        int leftY = coords[1];
        projectToScreen(3801088, 0, z, coords);
        int rightY = coords[1];
        while (--row >= 0) {
            z += block;
            projectToScreen(-3801088, 0, z, coords);
            int nextLeftY = coords[1];
            projectToScreen(3801088, 0, z, coords);
            int nextRightY = coords[1];
            int stripeHeight = absValue(leftY - nextLeftY);
            // Only stripes with either edge inside the 320-pixel height are filled.
            if (inRange(rightY, 0, 320) || inRange(rightY + stripeHeight, 0, 320))
            {
                // Colour alternates with the stripe index, so neighbouring stripes always differ.
                g.setColor(row % 2 == 0 ? pa : pb);
                g.fillRect(0, rightY, 240, stripeHeight);
            }
            leftY = nextLeftY;
            rightY = nextRightY;
        }

        drawMarkers(g);
    }

    /**
     * Every 5 indices move 32.0 from -80.0: i=1..5 give -80.0, i=6..10 give -48.0. For i=0,
     * (i-1)/5 truncates to 0, so it acts like i=1.
     */
    private static int columnOrigin(int i) {
        return (i - 1) / 5 * 0x200000 - 5242880;
    }

    public  static final int cellX(int column, int len) {
        return mulFixed(len, 0x200000) + columnOrigin(column);
    }

    /**
     * Cycles every 5 indices in steps of 1520435 (about 23.2) from -58.0: i=1 gives -58.0, i=5
     * about 34.8. For i=0, (i-1)%5 is -1, one step below -58.0.
     */
    private static int rowOrigin(int i) {
        return (i - 1) % 5 * 1520435 - 3801088;
    }

    public  static final int cellY(int row, int len) {
        return mulFixed(len, 1520435) + rowOrigin(row);
    }

    public  static final boolean inBounds(int x, int y) {
        // Rectangle from (-58.0, -80.0) of size 116.0 by 160.0, so centred on the origin.
        return pointInRect(-3801088, -5242880, 0x740000, 0xa00000, x, y);
    }

    public  static final int sign(int a) {
        return a >= 0 ? 1 : -1;
    }

    public  static final int[] zoneBounds(int z) {
        return new int[] {
            0, z * 5242880
        };
    }

    public  static final int zoneOffset(int z) {
        return z * 5242880;
    }

    public  static final boolean inZone(int obx, int obz, int z) {
        // z picks an end by its sign; obz must lie between z*56.0 and z*80.0 in either order, and
        // obx within 34.0 of zero.
        if (inRange(obx, -2228224, 2228224) && inRangeUnordered(obz, z * 3670016, z * 5242880)) {
            return true;
        }
        return false;
    }

    /**
     * lod indexes frameDurations and pairs of palette entries, so valid values are 0..5; cupSeed
     * from setDetailLevel is what gets passed.
     */
    private static int lodScale(int lod) {
        return 0x10000 * frameDurations[lod];
    }

    private static int lodColorA(int lod) {
        return palette[2 * lod];
    }

    private static int lodColorB(int lod) {
        return palette[1 + 2 * lod];
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        // Stops on a read of 0 as well as at end of stream.
        while ((n = in.read(buf, 0, 256)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // Reads one entry of a packed resource file: a table of (offset, length) shorts, then the data.
    private static final byte[] readResourceSlice(String file, int index) throws IOException {
        // The entry at byte 4*index holds an absolute offset and a length as unsigned shorts, so
        // both are limited to 65535.
        DataInputStream buf = new DataInputStream(resourcePaths.getClass().getResourceAsStream(file));
        buf.skip(index << 2);
        int offset = buf.readUnsignedShort();
        int length = buf.readUnsignedShort();
        // Subtracts the 4*index+4 bytes already consumed to land on the absolute offset.
        buf.skip(offset - (index << 2) - 4);
        byte[] data = new byte[length];
        buf.readFully(data);
        buf.close();
        return data;
    }

    private static InputStream openResourceByIndex(int index) {
        String name = resourcePaths[index];
        if (name.indexOf(':') != -1) {
            return new ByteArrayInputStream(loadResourceBytes(index));
        }
        return resourcePaths.getClass().getResourceAsStream(name);
    }

    private static InputStream openResource(String name) {
        if (name.indexOf(':') != -1) {
            return new ByteArrayInputStream(loadBytes(name));
        }
        return resourcePaths.getClass().getResourceAsStream(name);
    }

    private static byte[] loadResourceBytes(int index) {
        return loadBytes(resourcePaths[index]);
    }

    /**
     * Names of the form "file:n" load slice n of a packed file; other names load the whole
     * resource. Any exception, including a missing resource, yields null.
     */
    private static byte[] loadBytes(String name) {
        try {
            if (name.indexOf(':') != -1) {
                String file = name.substring(0, name.indexOf(':'));
                int i = Integer.parseInt(name.substring(1 + name.indexOf(':')));
                return readResourceSlice(file, i);
            }
            InputStream in = openResource(name);
            byte[] result = readAll(in);
            in.close();
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Kinds other than 41..43 leave the slot untouched.
     */
    private static void configureButton(int slot, int kind) {
        if (kind == 41) {
            loadFont(slot, 0x40, 1, 8);
        } else if (kind == 42) {
            setFontData(slot, 17, 0, 0, loadResourceBytes(53), loadResourceBytes(51));
        } else if (kind == 43) {
            setFontData(slot, 18, 0, 0, loadResourceBytes(54), loadResourceBytes(52));
        }
    }

    private static void toggleMusic() {
        backlightEnabled = !backlightEnabled;
        initAudioState();
    }

    private static void setLevel(int level) {
        currentLevel = level;
        loadStrings(46 + level);
    }

    private static void toggleVibration() {
        autoSave = !autoSave;
    }

    private static void loadSettings() {
        // Defaults are set first, so a missing store or record leaves level 0 and both flags off.
        // backlightEnabled is not stored and always starts false here.
        setLevel(0);
        backlightEnabled = false;
        autoSave = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SettingsStore", false);
            DataInputStream dataStream = new DataInputStream(
                new ByteArrayInputStream(recordStore.getRecord(1)));
            // The store can close before parsing because the record bytes are already in memory.
            recordStore.closeRecordStore();
            currentLevel = dataStream.readInt();
            autoSave = dataStream.readBoolean();
        } catch (Exception e) {
            try {
                // If opening failed, recordStore is null and this close throws; that is swallowed
                // too.
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    private static void saveSettings() {
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputStream);
            // Record 1 holds currentLevel as an int then autoSave as a boolean, the order
            // loadSettings reads.
            dataStream.writeInt(currentLevel);
            dataStream.writeBoolean(autoSave);
            dataStream.close();
            byte[] data = outputStream.toByteArray();
            recordStore = RecordStore.openRecordStore("SettingsStore", true);
            // The first save adds the record; later saves overwrite record 1.
            if (recordStore.getNumRecords() >= 1) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    private static final void readPartHeader(int i, DataInputStream buf) throws IOException {
        // cellStateTable keeps five values per part, interleaved by i (0 or 1): slots i, 2+i, 4+i,
        // 6+i, with the row count at 8+i.
        cellStateTable[0 + i] = buf.readUnsignedByte();
        cellStateTable[2 + i] = buf.readUnsignedByte();
        int nameLen = buf.readUnsignedByte();
        int cnt = buf.readUnsignedByte();
        cellStateTable[8 + i] = cnt;
        int rows = cnt;
        buf.readFully(partNames[i] = new byte[nameLen]);
        partCounts[i] = new byte[rows];
        partData[i] = new byte[rows][];
        for (int r = 0; r < rows; r++) {
            // Each row stores a signed piece count then four bytes per piece, so counts must stay
            // within 0..127.
            byte cols = partCounts[i][r] = buf.readByte();
            buf.readFully(partData[i][r] = new byte[cols << 2]);
        }
        cellStateTable[4 + i] = buf.readUnsignedByte();
        cellStateTable[6 + i] = buf.readUnsignedByte();
        // Eight bytes per row.
        buf.readFully(cellTables[i] = new byte[rows << 3]);
    }

    private static final void loadPart(int i, int id) {
        try {
            DataInputStream buf = new DataInputStream(openResourceByIndex(id));
            readPartHeader(i, buf);
            buf.close();
        } catch (Exception e) {
        }
        // Name bytes are sprite ids offset by 17, loaded up front.
        for (int n = partNames[i].length; --n >= 0;) {
            ensureSprite(17 + partNames[i][n]);
        }
    }

    // Draws every piece of a composite frame; each piece is four bytes read from the end.
    public  static final void drawComposite(int index, Graphics g, int state, int x, int y, int anchor,
        int cols, byte[] bankMap) {
        int w = getFirstAxis(index, cols);
        int h = getSecondAxis(index, cols);
        x = alignX(x, w, anchor);
        y = alignY(y, h, anchor);
        int n = partCounts[index][state];
        // i starts past the last piece and walks back four bytes per piece, laid out as [edge,
        // col, row, bank]. Pieces are drawn last to first, so piece 0 ends on top. The bank byte
        // indexes bankMap, and 28 is added to get the sprite id.
        int i = n << 2;
        byte[] data = partData[index][state];
        for (int j = n; --j >= 0;) {
            i--;
            int a = ensureSprite(28 + bankMap[data[i]]);
            i--;
            int row = data[i];
            i--;
            int col = data[i];
            i--;
            int edge = data[i];
            drawSpriteFrame(a, g, row,
                x + pickEdgeOffset(index, a, col, edge, cols),
                y + pickOppositeOffset(index, a, col, edge, cols), cols);
        }
    }
}
