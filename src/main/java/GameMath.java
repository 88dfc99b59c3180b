import java.io.DataOutputStream;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {
    public static GameMath midlet;
    public static GameCanvas display;
    private static int appState;
    private static int[] valueBuffer = new int[108];
    private static Image[] images = new Image[36];
    private static int[] slotValues = new int[12];
    private static final byte[][] stringData = new byte[3][];
    private static final byte[][] stringOffsets = new byte[3][];
    private static final Font[] fonts = new Font[3];
    private static String[] strings = null;
    // Quarter sine wave in 16.16 fixed point
    private static final int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
            20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
            41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
            57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
            64826, 65043, 65220, 65358, 65457, 65516, 65536};
    private static final byte[] byteFlags = new byte[2];
    private static final Object[] mediaObjects = new Object[2];
    private static int currentMedia;
    private static final short[][] shortTables = new short[3][];
    private static final byte[][] byteTables = new byte[3][];
    private static final int[] layoutValues = new int[76];
    private static final short[][] spriteFrameRects = new short[19][];
    private static final int[][] spriteFrameOffsets = new int[19][];
    private static final Image[][] spriteImages = new Image[19][];
    private static final int[][] spriteFrameData = new int[19][];
    private static final int[] spriteFrameCounts = new int[19];
    /**
     * Index-aligned with defaultAmounts; both hold eight entries and must keep the same length.
     */
    public static final int[] defaultFactors = {1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] defaultAmounts = {6, 16, 20, 16, 4, 6, 2, 2};
    private static final int[] menuValues = new int[42];
    public static int statusCode;
    public static String statusText;
    public static Object sendLock = new Object();
    public static Object receiveLock = new Object();
    public static BluetoothLink link;
    public static boolean connected = false;
    /**
     * volatile only makes a newly assigned array reference visible to other threads; writes into
     * the contents of an array already stored here get no such guarantee.
     */
    public static volatile byte[] receivedData;
    private static L2CAPConnectionNotifier notifier;
    private static int connectionState;
    public static int sendCount;
    public static int receiveCount;
    public static int messageType;
    public static int messageLength;
    public static byte[] messageBuffer;
    public static int messageOffset;
    public static boolean hosting;
    public static boolean joining;
    private static int retryCount;
    private static byte[] sendBuffer;
    private static byte[] receiveBuffer;
    public static int[] roundScores = new int[3];
    public static int[] roundTimes = new int[3];
    public static int[] cellX = new int[12];
    public static int[] cellY = new int[12];
    public static int[] cellState = new int[12];
    public static int cursorX;
    public static int cursorY;
    private static final String[] cheatCodes = {"TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE"};
    private static final boolean[] cheatEnabled = new boolean[1];
    private static final int[] cheatProgress = new int[5];
    private static int activeCheat = -1;
    private static int cheatTimer;
    public static int originX;
    public static int originY;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int shakeX;
    private static int shakeY;
    /**
     * Read in rows of seven; all 21 rows end with 23, and values inside a row are not always
     * ascending, so code reading it must not assume sorted order.
     */
    public static final byte[] stageThresholds = {2, 3, 4, 6, 10, 13, 23, 11, 15, 17, 18, 19, 23, 23, 11, 15, 17, 18, 19, 23, 23, 2,
            4, 6, 8, 10, 13, 23, 12, 14, 18, 22, 23, 24, 23, 12, 14, 16, 18, 20, 23, 23, 1, 3, 5, 8, 12, 14, 23, 13, 16,
            20, 22, 23, 24, 23, 11, 15, 17, 19, 22, 24, 23, 2, 4, 6, 10, 12, 14, 23, 17, 19, 21, 22, 24, 25, 23, 12, 14,
            16, 20, 22, 24, 23, 2, 4, 8, 11, 13, 15, 23, 16, 18, 20, 22, 23, 24, 23, 12, 14, 18, 21, 23, 25, 23, 3, 6,
            8, 10, 12, 14, 23, 17, 18, 19, 21, 23, 25, 23, 12, 16, 18, 20, 22, 24, 23, 3, 7, 9, 11, 13, 15, 23, 18, 21,
            22, 23, 24, 25, 23, 17, 18, 19, 21, 23, 25, 23};
    public static final int[] stageFactors = {32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 6553,
            32768, 58982, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 65536, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 32768, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 6553, 32768, 58982, 32768, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            32768, 32768, 32768, 65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            32768, 32768, 65536, 32768, 32768, 6553, 32768, 58982, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            32768, 65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
            65536, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536,
            32768, 32768, 6553, 32768, 58982, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 65536, 32768};
    /**
     * Four rows of seven, each ending with 23, in the same layout as stageThresholds.
     */
    public static final byte[] bonusThresholds = {1, 2, 3, 3, 7, 9, 23, 22, 22, 23, 24, 18, 19, 23, 6, 7, 8, 8, 9, 10, 23, 16, 17, 18,
            18, 19, 20, 23};
    /**
     * 56 entries, twice the length of bonusThresholds; the second 28 entries repeat the first 28
     * exactly, so editing one half alone makes the halves disagree.
     */
    public static final int[] bonusFactors = {0, 0, 19660, 45875, 6553, 6553, 58982, 58982, 39321, 39321, 13107, 13107, 58982,
            32768, 26214, 39321, 58982, 58982, 52428, 39321, 26214, 19660, 52428, 32768, 13107, 52428, 58982, 32768, 0,
            0, 19660, 45875, 6553, 6553, 58982, 58982, 39321, 39321, 13107, 13107, 58982, 32768, 26214, 39321, 58982,
            58982, 52428, 39321, 26214, 19660, 52428, 32768, 13107, 52428, 58982, 32768};
    /**
     * Seven rows of seven, each ending with 23, in the same layout as stageThresholds.
     */
    public static final byte[] rankThresholds = {7, 8, 9, 11, 15, 18, 23, 7, 9, 11, 13, 15, 18, 23, 6, 8, 10, 13, 17, 19, 23, 7, 9,
            11, 15, 17, 19, 23, 7, 9, 13, 16, 18, 20, 23, 8, 11, 13, 15, 17, 19, 23, 8, 11, 15, 18, 17, 19, 23};
    private static int lastRank = -1;
    private static boolean rankChanged;
    /**
     * 3801088 is 58 << 16 and 32768 is one half in the same 16.16 scale; the final >> 16 drops the
     * fraction bits, so the field holds a whole-pixel count. Static fields initialise in textual
     * order, so fixedMul must not read any static field declared below this line.
     */
    public static final int halfCellWidth = fixedMul(3801088, 32768) >> 16;
    /**
     * 5242880 is 80 << 16, halved the same way as halfCellWidth and then shifted down to whole
     * pixels.
     */
    public static final int halfCellHeight = fixedMul(5242880, 32768) >> 16;
    public static int cameraX;
    public static int cameraY;
    private static int[] randomPool = new int[64];
    private static int poolIndex;
    private static int poolSize;
    public static int frameCount;
    public static int tickCount;
    public static Random random = new Random();
    public static int gameMode;
    public static int gameLevel;
    public static Player localPlayer;
    public static Player[] allPlayers;
    public static int[] playerPositions;
    public static int[] playerSpeeds;
    public static int[] playerScores;
    public static int[] playerFlags;
    public static Animation[] animations = new Animation[2];
    private static Player firstPlayer;
    private static Player secondPlayer;
    public static Item currentItem;
    public static int itemX;
    public static int itemY;
    public static int itemTimer;
    public static int itemCount;
    public static int[] itemValues;
    public static int[] digits = new int[10];
    public static int[] selectedItems = new int[2];
    public static int[] medalValues = new int[3];
    public static int bonusX;
    public static int bonusY;
    public static boolean bonusVisible;
    public static int bonusTimer;
    public static int bonusType;
    public static int bonusValue;
    public static int bonusFrame;
    private static Effect primaryEffect;
    private static Effect secondaryEffect;
    public static int itemTotal;
    public static Item[] items;
    private static Item[] spareItems;
    private static int itemCursor;
    private static int itemLimit;
    public static final int[] paletteColors = {6995968, 5615624, 11919360, 10277638, 8111616, 6532352, 9484058, 8101659, 7903036,
            8759874, 8823376, 9942611};
    public static final int[] paletteSizes = {5, 6, 9, 5, 6, 9};
    public static final String[] resourcePaths = {"/a:9", "/a:12", "/b", "/c", "/d", "/a:11", "/a:14", "/e", "/f", "/g", "/a:1",
            "/a:10", "/a:13", "/a:15", "/a:0", "/h", "/a:2", "/a:6", "/a:4", "/i:8", "/i:9", "/i:10", "/i:11", "/i:13",
            "/i:14", "/i:19", "/i:21", "/i:15", "/i:3", "/i:4", "/i:5", "/i:6", "/i:7", "/i:0", "/i:1", "/i:2", "/i:18",
            "/i:16", "/i:12", "/i:20", "/i:17", "", "", "", "/j:1", "/j:0", "/k", "/l", "/m", "/n", "/o", "/a:7",
            "/a:8", "/a:5", "/a:3"};
    public static final String[] languageNames = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    /**
     * 1048576 is 16 << 16. This runs during class initialisation, so fixedSqrt can only see fields
     * declared above; anything declared below still holds its default value.
     */
    public static final int baseDistance = fixedSqrt(1048576);
    public static int languageIndex;
    public static boolean soundOn;
    public static boolean vibrationOn;
    private static final int[] highScores = new int[10];
    private static final byte[][] saveBlocks = new byte[2][];
    private static final byte[][][] saveBlockLists = new byte[2][][];
    private static final byte[][] saveHeaders = new byte[2][];
    private static final byte[][] saveFooters = new byte[2][];
    public static final int[] textColors = {4491519, 4491519, 1144593, 16776960, 15461355, 15601937, 2434341, 3359931, 15601937,
            2434341, 1144593, 4491519, 2434341, 15601937, 16750865, 7798784, 16771618, 15601937, 2434341, 15601937,
            2434341, 3359931, 15601937, 15461355, 15461355, 1144593, 15461355, 15461355, 15601937, 3359931, 15461355,
            1114467};
    /**
     * characterTypes, characterHeights, characterColumns and characterFrameCounts each hold 16
     * entries indexed by the same character number, so adding or removing a character means
     * editing all four together.
     */
    public static final byte[] characterTypes = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0};
    public static final byte[] characterHeights = {65, 58, 79, 69, 72, 65, 60, 57, 71, 59, 70, 69, 66, 67, 80, 52};
    public static final byte[] characterColumns = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3};
    public static final int[] characterFrameCounts = {3, 6, 5, 6, 6, 5, 6, 3, 5, 6, 6, 5, 5, 6, 5, 6};
    public static final byte[] characterProfiles = {70, 85, 71, 74, 80, 65, 75, 77, 63, 70, 83, 66, 65, 83, 70, 69, 83, 70, 65, 85, 64,
            67, 77, 59, 67, 82, 63, 65, 79, 61, 69, 78, 62, 71, 77, 64, 70, 85, 63, 67, 89, 73, 67, 73, 63, 68, 80, 67,
            77, 80, 61, 79, 81, 67, 65, 82, 66, 65, 77, 60, 65, 77, 61, 65, 78, 59, 65, 77, 62, 68, 80, 66, 74, 81, 64,
            74, 83, 75, 88, 81, 67, 77, 79, 63, 73, 80, 64, 75, 81, 68, 65, 78, 58, 67, 74, 58, 65, 76, 58, 73, 80, 62,
            68, 80, 61, 80, 73, 58, 78, 82, 67, 74, 79, 63, 71, 80, 70, 68, 78, 70, 65, 84, 66, 69, 76, 60, 65, 76, 57,
            69, 74, 59, 65, 80, 61, 70, 75, 61, 79, 85, 65, 73, 81, 68, 69, 90, 78, 73, 83, 65, 80, 82, 63, 71, 78, 62,
            65, 80, 64, 69, 74, 61, 65, 81, 62, 69, 72, 56, 65, 79, 63, 67, 78, 67, 74, 79, 67, 68, 84, 71, 68, 79, 66,
            68, 82, 69, 74, 75, 60, 79, 75, 62, 69, 84, 66, 65, 82, 62, 65, 81, 64, 65, 77, 64, 69, 77, 61, 65, 87, 69,
            68, 78, 64, 71, 77, 64, 65, 86, 64, 65, 78, 65, 67, 82, 66, 74, 83, 69, 65, 84, 68, 65, 81, 64, 65, 87, 63,
            65, 80, 65, 65, 78, 59, 69, 78, 61, 67, 76, 57, 65, 74, 59, 68, 85, 64, 65, 75, 62, 71, 83, 72, 68, 84, 72,
            71, 89, 64, 67, 80, 62, 65, 77, 59, 65, 79, 64, 65, 76, 65, 70, 76, 66, 65, 78, 64, 74, 78, 67, 65, 77, 68,
            67, 85, 69, 80, 79, 65, 83, 78, 66, 69, 85, 66, 79, 77, 59, 65, 85, 64, 65, 81, 69, 65, 77, 64, 67, 80, 63,
            73, 85, 74, 77, 77, 65, 65, 79, 63, 65, 82, 67, 65, 91, 73, 69, 81, 63, 65, 86, 70, 69, 75, 61, 65, 80, 59,
            65, 79, 63, 65, 78, 61, 65, 76, 64, 73, 80, 64, 65, 77, 64, 67, 77, 69, 74, 82, 72, 76, 81, 64, 74, 81, 64,
            71, 82, 63, 69, 80, 62, 65, 91, 68, 67, 81, 63, 65, 77, 60, 65, 79, 60, 74, 68, 61, 67, 76, 62, 75, 93, 69,
            90, 80, 66, 80, 82, 68, 65, 85, 71, 77, 73, 58, 65, 84, 67, 65, 82, 65, 69, 83, 63, 65, 83, 66, 69, 77, 64,
            71, 75, 63, 71, 81, 65, 80, 79, 62, 71, 80, 70, 65, 79, 68, 74, 81, 68, 67, 83, 69, 65, 81, 63, 65, 78, 62,
            65, 77, 59, 65, 75, 60, 65, 73, 56, 71, 77, 65, 67, 81, 69, 77, 83, 66, 70, 78, 63, 74, 83, 69, 73, 81, 70,
            69, 82, 66, 69, 83, 65, 65, 80, 61, 75, 78, 62, 65, 80, 64, 65, 82, 66, 67, 76, 63, 82, 70, 62, 76, 86, 68,
            81, 82, 67, 67, 79, 65, 82, 78, 60, 77, 80, 62, 77, 82, 63, 65, 80, 62, 71, 79, 62, 65, 81, 64, 95, 78, 70,
            67, 75, 62, 67, 76, 61, 75, 72, 60, 65, 85, 69, 65, 83, 69, 65, 82, 69, 73, 76, 62, 71, 80, 65, 65, 81, 64,
            65, 84, 62, 65, 82, 65, 65, 85, 64, 67, 81, 66, 69, 85, 66};
    private static int profileIndex;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static String[] menuLabels;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    private static int layerBack = 0;
    private static int layerMiddle = 1;
    private static int layerFront = 2;
    public static int layerTop = 3;
    public static int dialogX;
    public static int dialogY;
    public static boolean dialogOpen;
    public static Random effectRandom = new Random();
    private static Animation cursorAnimation;
    private static int cursorFrame;
    private static boolean cursorVisible;
    private static Animation titleAnimation;
    public static int[] titleFrames;
    private static int titleFrame;
    private static int[] titleOffsets;
    private static int titleX;
    private static int titleY;
    private static int titleTimer;
    private static boolean logoVisible;
    private static Animation logoAnimation;
    public static int[] logoFrames;
    private static int logoFrame;
    private static int[] logoOffsets;
    private static int logoX;
    private static int logoY;
    private static int logoTimer;
    public static final int[] lastScores = new int[2];
    public static int scoreTotal;
    public static Random itemRandom = new Random();
    private static final byte[] gridSizes = {3, 3, 4, 4, 5, 5};
    private static final short[] particleX = new short[64];
    private static final short[] particleY = new short[64];
    private static final byte[] particleLife = new byte[64];
    public static int particleCount;
    private static final int[] menuOrder = {1, 8, 5, 2, 3, 4, 6};
    private static final int[] helpPages = {20, 21, 22};
    private static final int[] optionIds = {0, 2, 3, 6};
    private static final int[] creditIds = {42, 44, 45};
    private static final int[] extraIds = {506, 507};
    private static int countdown;
    private static int countdownStep;
    private static int fadeLevel;
    private static int fadeStep;
    private static int flashTimer;
    private static int flashColor;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int pauseTimer;
    private static int transitionTimer;
    private static int transitionStep;
    public static String messageText;
    private static int messageWidth;
    private static int[] wrapCount = new int[1];
    public static int lineCount;
    public static int maxLines = 5;
    public static int lineOffset;
    private static int lineHeight;
    private static final int[] lineStarts = new int[8];
    public static final int[] lineEnds = new int[8];
    private static Animation arrowAnimation;
    private static int arrowX;
    private static int arrowY;
    private static int arrowFrame;
    private static int arrowTimer;
    private static int arrowDirection;
    private static Animation markerAnimation;
    private static int markerX;
    private static int markerY;
    private static int markerFrame;
    private static boolean markerVisible;
    private static String[] listLabels;
    private static int[] listValues;
    private static int[] listLimits;
    private static int listIndex;
    private static int listTop;
    private static int listCount;
    private static int listX;
    private static int listY;
    private static int[] listSteps = {2, 3, 4, -1};
    private static String inputText;
    private static int inputCursor;
    private static int inputLength;
    private static boolean inputActive;
    private static int inputTimer;
    private static int[][] touchPoints = new int[8][2];
    private static int[] touchStates = new int[8];
    private static boolean touchActive;
    private static boolean touchMoved;
    private static boolean touchReleased;
    public static String titleText;
    private static int[] scrollValues;
    private static int scrollIndex;
    private static int scrollLimit;
    private static Animation backgroundAnimation;
    private static int backgroundX;
    private static int backgroundY;
    private static int backgroundFrame;
    private static final int[] monoColors = {0, 16777215};
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int[] popupLines;
    private static int[] popupColors;
    private static int[] popupOffsets;
    private static String[] popupTexts;
    private static String[][] pageTexts;
    private static int[] pageLengths;
    private static boolean pageDirty;
    public static int playModeSolo = 0;
    public static int playModeHost = 1;
    public static int playModeClient = 2;
    private static int[] pendingKeys = new int[2];
    private static int pendingKeyCount;
    private static int[] queuedKeys = new int[2];
    private static int queuedKeyCount;
    public static int sideLeft = 1;
    public static int sideRight = 2;
    private static String[] leftLabels;
    private static String[] rightLabels;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyFlags;
    private static int softKeyTimer;
    private static boolean softKeysVisible;
    private static int keyState;
    private static int keyRepeat;

    /**
     * Stored statically so static code such as exitApp can reach the MIDlet instance; it stays
     * null until the platform constructs the MIDlet.
     */
    public GameMath() { midlet = this; }

    // ── Lifecycle ─

    public final void startApp() {
        // display is null only on the first start. A later call is a resume after pauseApp, and it
        // must reuse the existing canvas rather than rebuild the game state.
        if (display == null) {
            display = new GameCanvas();
            clearCommandQueue();
            enterMenuScreen();
            Display.getDisplay(this).setCurrent(display);
            display.start();
            // appState becomes 1 only after the canvas is built, shown and started. Until then
            // paint, update, resetAll and handleKey all return without doing anything.
            setState2(1);
            return;
        }
        Display.getDisplay(this).setCurrent(display);
        // Resume path: the canvas is shown again before the game is resumed, and no setup runs
        // twice.
        display.resumeGame();
    }

    public final void pauseApp() {
        // The canvas is only paused once startApp has created it; before that there is nothing to
        // pause.
        if (display != null) {
            GameCanvas.pauseGame();
        }
    }

    private static void exitApp() {
        // Game shutdown runs first. destroyApp(false) then stops the canvas, and this must happen
        // here because the platform does not call destroyApp after the MIDlet calls
        // notifyDestroyed itself.
        shutdown();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        // The unconditional flag is ignored: the canvas is always stopped, and destruction is
        // never refused.
        if (display != null) {
            display.stop();
        }
    }

    private static void setState2(int state) { appState = state; }

    public static final void paint(Graphics g0) {
        // Drawing happens only in state 1; in any other state the frame is left unpainted. The
        // cheat overlay is drawn after the commands so it appears on top.
        if (appState == 1) {
            paintCommands(g0);
            drawCheatOverlay(g0);
        }
    }

    public static final void update(int i0) {
        if (appState == 1) {
            // Each input is checked against the cheat sequences before it is passed on, so a key
            // that is part of a cheat still reaches the command handlers.
            matchCheatKey(i0);
            broadcastCommand(i0);
        }
    }

    public static final void resetAll() {
        // The cheat timer ticks on every call, even when appState is not 1; only the updates below
        // are gated.
        tickCheatTimer();
        if (appState == 1) {
            updateState();
            updateCommands();
            updateFade();
        }
    }

    public static final void handleKey(int i0) {
        if (appState == 1) {
            dispatchCommand(i0);
        }
    }

    // Arrays are written last element first; a length of -1 marks null.
    public static final void writeIntArray(DataOutputStream dos, int[] arr) {
        // rethrow's result is thrown directly. Because this method declares no checked exceptions,
        // that result can only be an unchecked exception or an Error, so any IOException from the
        // stream reaches callers unchecked.
        try {
            // A null array is written as a length of -1 with no elements. An empty array writes
            // only a length of 0, so a reader can tell the two apart.
            if (arr == null) { dos.writeInt(-1); return; }
            dos.writeInt(arr.length);
            // Elements go out last to first, so a reader filling indices in ascending order gets
            // the array reversed. For {1, 2, 3} the stream holds 3, 3, 2, 1.
            for (int ii = arr.length; --ii >= 0;) dos.writeInt(arr[ii]);
        } catch (Throwable _e) { throw rethrow(_e); }
    }

    public static final void writeByteArray(DataOutputStream dos, byte[] arr) {
        // Same layout as writeIntArray: a 4-byte length or -1 for null, then one byte per element,
        // last element first.
        try {
            if (arr == null) { dos.writeInt(-1); return; }
            dos.writeInt(arr.length);
            for (int ii = arr.length; --ii >= 0;) dos.writeByte(arr[ii]);
        } catch (Throwable _e) { throw rethrow(_e); }
    }

    public static final void writeBooleanArray(DataOutputStream dos, boolean[] arr) {
        // Same layout as writeIntArray, with one byte per boolean, written last to first.
        try {
            if (arr == null) { dos.writeInt(-1); return; }
            dos.writeInt(arr.length);
            for (int ii = arr.length; --ii >= 0;) dos.writeBoolean(arr[ii]);
        } catch (Throwable _e) { throw rethrow(_e); }
    }
}
