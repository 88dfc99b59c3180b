import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMath extends MIDlet {
    public static GameMath midlet;
    public static GameCanvas display;
    private static int appState;
    private static int[] imageInfo = new int[108];
    private static Image[] images = new Image[36];
    private static int[] fontInfo = new int[12];
    private static final byte[][] fontGlyphWidths = new byte[3][];
    private static final byte[][] fontCharMaps = new byte[3][];
    private static final Font[] fonts = new Font[3];
    private static String[] strings = null;
    // Quarter sine wave in 16.16 fixed point
    private static final int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
            20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
            41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
            57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
            64826, 65043, 65220, 65358, 65457, 65516, 65536};
    private static final byte[] soundTypes = new byte[2];
    private static final Object[] soundPlayers = new Object[2];
    private static int currentSoundPlayer;
    private static final short[][] shapeIndex = new short[3][];
    private static final byte[][] shapeData = new byte[3][];
    private static final int[] spriteInfo = new int[76];
    private static final short[][] spriteFrames = new short[19][];
    private static final int[][] frameOffsets = new int[19][];
    private static final Image[][] spriteImages = new Image[19][];
    private static final int[][] spriteKeys = new int[19][];
    private static final int[] sheetImageIds = new int[19];
    /**
     * Index-aligned with tileColumns; both hold eight entries and must keep the same length.
     */
    public static final int[] tileRows = {1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] tileColumns = {6, 16, 20, 16, 4, 6, 2, 2};
    private static final int[] tileInfo = new int[42];
    public static int linkState;
    public static String errorMessage;
    public static Object packetLock = new Object();
    public static Object packetSignal = new Object();
    public static Screen linkReader;
    public static boolean hosting = false;
    /**
     * volatile only makes a newly assigned array reference visible to other threads; writes into
     * the contents of an array already stored here get no such guarantee.
     */
    public static volatile byte[] pendingData;
    private static L2CAPConnectionNotifier notifier;
    private static int savedDiscoverable;
    public static int linkPhase;
    public static int remoteInput;
    public static int localInput;
    public static int inSequence;
    public static byte[] inPacket;
    public static int outSequence;
    public static boolean netFrameReady;
    public static boolean dirty;
    private static int outPacketCount;
    private static byte[] outPacketA;
    private static byte[] outPacketB;
    public static int[] cameraPos = new int[3];
    public static int[] cameraTarget = new int[3];
    public static int[] viewMatrix = new int[12];
    public static int[] translationMatrix = new int[12];
    public static int[] cameraMatrix = new int[12];
    public static int cameraMinZ;
    public static int cameraMaxZ;
    private static final String[] cheatCodes = {"TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE"};
    private static final boolean[] cheatEnabled = new boolean[1];
    private static final int[] cheatProgress = new int[5];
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
    /**
     * Read in rows of seven; all 21 rows end with 23, and values inside a row are not always
     * ascending, so code reading it must not assume sorted order.
     */
    public static final byte[] formationCells = {2, 3, 4, 6, 10, 13, 23, 11, 15, 17, 18, 19, 23, 23, 11, 15, 17, 18, 19, 23, 23, 2,
            4, 6, 8, 10, 13, 23, 12, 14, 18, 22, 23, 24, 23, 12, 14, 16, 18, 20, 23, 23, 1, 3, 5, 8, 12, 14, 23, 13, 16,
            20, 22, 23, 24, 23, 11, 15, 17, 19, 22, 24, 23, 2, 4, 6, 10, 12, 14, 23, 17, 19, 21, 22, 24, 25, 23, 12, 14,
            16, 20, 22, 24, 23, 2, 4, 8, 11, 13, 15, 23, 16, 18, 20, 22, 23, 24, 23, 12, 14, 18, 21, 23, 25, 23, 3, 6,
            8, 10, 12, 14, 23, 17, 18, 19, 21, 23, 25, 23, 12, 16, 18, 20, 22, 24, 23, 3, 7, 9, 11, 13, 15, 23, 18, 21,
            22, 23, 24, 25, 23, 17, 18, 19, 21, 23, 25, 23};
    public static final int[] formationCellOffsets = {32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768,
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
     * Four rows of seven, each ending with 23, in the same layout as formationCells.
     */
    public static final byte[] setPieceCells = {1, 2, 3, 3, 7, 9, 23, 22, 22, 23, 24, 18, 19, 23, 6, 7, 8, 8, 9, 10, 23, 16, 17, 18,
            18, 19, 20, 23};
    /**
     * 56 entries, twice the length of setPieceCells; the second 28 entries repeat the first 28
     * exactly, so editing one half alone makes the halves disagree.
     */
    public static final int[] setPieceCellOffsets = {0, 0, 19660, 45875, 6553, 6553, 58982, 58982, 39321, 39321, 13107, 13107, 58982,
            32768, 26214, 39321, 58982, 58982, 52428, 39321, 26214, 19660, 52428, 32768, 13107, 52428, 58982, 32768, 0,
            0, 19660, 45875, 6553, 6553, 58982, 58982, 39321, 39321, 13107, 13107, 58982, 32768, 26214, 39321, 58982,
            58982, 52428, 39321, 26214, 19660, 52428, 32768, 13107, 52428, 58982, 32768};
    /**
     * Seven rows of seven, each ending with 23, in the same layout as formationCells.
     */
    public static final byte[] formationPreviewCells = {7, 8, 9, 11, 15, 18, 23, 7, 9, 11, 13, 15, 18, 23, 6, 8, 10, 13, 17, 19, 23, 7, 9,
            11, 15, 17, 19, 23, 7, 9, 13, 16, 18, 20, 23, 8, 11, 13, 15, 17, 19, 23, 8, 11, 15, 18, 17, 19, 23};
    private static int currentMusic = -1;
    private static boolean musicOn;
    /**
     * 3801088 is 58 << 16 and 32768 is one half in the same 16.16 scale; the final >> 16 drops the
     * fraction bits, so the field holds a whole-pixel count. Static fields initialise in textual
     * order, so mulFixed must not read any static field declared below this line.
     */
    public static final int radarHalfWidth = mulFixed(3801088, 32768) >> 16;
    /**
     * 5242880 is 80 << 16, halved the same way as radarHalfWidth and then shifted down to whole
     * pixels.
     */
    public static final int radarHalfHeight = mulFixed(5242880, 32768) >> 16;
    public static int radarCenterX;
    public static int radarCenterY;
    private static int[] loadQueue = new int[64];
    private static int loadQueueHead;
    private static int loadQueueTail;
    public static int loadedCount;
    public static int queuedCount;
    public static Random random = new Random();
    public static int matchStage;
    public static int arenaId;
    public static Driver attackingTeam;
    public static Driver[] drivers;
    public static int[] scores;
    public static int[] injuries;
    public static int[] sendingsOff;
    public static int[] bookings;
    public static Track[] teamTracks = new Track[2];
    private static Driver offenderTeam;
    private static Driver victimTeam;
    public static Player ball;
    public static int gameState;
    public static int stateTime;
    public static int matchTime;
    public static int period;
    public static int[] controlTypes;
    public static int[] shootoutResults = new int[10];
    public static int[] restartSpot = new int[2];
    public static int[] aimPos = new int[3];
    public static int aimSweep;
    public static int aimSweepDirection;
    public static boolean selectionPending;
    public static int parkedState;
    public static int playerTeam;
    public static int bannerType;
    public static int bannerTime;
    private static Unit offender;
    private static Unit victim;
    public static int lastVectorLength;
    public static Player[] matchObjects;
    private static Player[] drawList;
    private static int drawCount;
    private static int pitchStyle;
    public static final int[] pitchStripeColors = {6995968, 5615624, 11919360, 10277638, 8111616, 6532352, 9484058, 8101659, 7903036,
            8759874, 8823376, 9942611};
    public static final int[] pitchStripeWidths = {5, 6, 9, 5, 6, 9};
    public static final String[] resourcePaths = {"/a:9", "/a:12", "/b", "/c", "/d", "/a:11", "/a:14", "/e", "/f", "/g", "/a:1",
            "/a:10", "/a:13", "/a:15", "/a:0", "/h", "/a:2", "/a:6", "/a:4", "/i:8", "/i:9", "/i:10", "/i:11", "/i:13",
            "/i:14", "/i:19", "/i:21", "/i:15", "/i:3", "/i:4", "/i:5", "/i:6", "/i:7", "/i:0", "/i:1", "/i:2", "/i:18",
            "/i:16", "/i:12", "/i:20", "/i:17", "", "", "", "/j:1", "/j:0", "/k", "/l", "/m", "/n", "/o", "/a:7",
            "/a:8", "/a:5", "/a:3"};
    public static final String[] languageNames = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    /**
     * 1048576 is 16 << 16. This runs during class initialisation, so square can only see fields
     * declared above; anything declared below still holds its default value.
     */
    public static final int reachDist = square(1048576);
    public static int languageIndex;
    public static boolean vibrationOn;
    public static boolean soundOn;
    private static final int[] partHeaders = new int[10];
    private static final byte[][] partCounts = new byte[2][];
    private static final byte[][][] partData = new byte[2][][];
    private static final byte[][] cellTables = new byte[2][];
    private static final byte[][] partNames = new byte[2][];
    public static final int[] teamColors = {4491519, 4491519, 1144593, 16776960, 15461355, 15601937, 2434341, 3359931, 15601937,
            2434341, 1144593, 4491519, 2434341, 15601937, 16750865, 7798784, 16771618, 15601937, 2434341, 15601937,
            2434341, 3359931, 15601937, 15461355, 15461355, 1144593, 15461355, 15461355, 15601937, 3359931, 15461355,
            1114467};
    /**
     * teamKits, teamRatings, teamGrounds and teamFormations each hold 16 entries indexed by the
     * team number, so adding or removing a team means editing all four together.
     */
    public static final byte[] teamKits = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0};
    public static final byte[] teamRatings = {65, 58, 79, 69, 72, 65, 60, 57, 71, 59, 70, 69, 66, 67, 80, 52};
    public static final byte[] teamGrounds = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3};
    public static final int[] teamFormations = {3, 6, 5, 6, 6, 5, 6, 3, 5, 6, 6, 5, 5, 6, 5, 6};
    public static final byte[] playerRatings = {70, 85, 71, 74, 80, 65, 75, 77, 63, 70, 83, 66, 65, 83, 70, 69, 83, 70, 65, 85, 64,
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
    private static int inputKey;
    public static int textFontId;
    public static int textWrapWidth;
    public static int visibleTextHeight;
    public static String[] textLines;
    public static int textScroll;
    public static int textStyle;
    public static int textHeight;
    private static int wonColumn = 0;
    private static int drawnColumn = 1;
    private static int lostColumn = 2;
    public static int resultColumns = 3;
    public static int gameMode;
    public static int subState;
    public static boolean pauseMenuOpen;
    public static Random competitionRandom = new Random();
    private static Track friendlyTeam;
    private static int opponentTeam;
    private static boolean cupInProgress;
    private static Track cupTeam;
    public static int[] cupTeams;
    private static int cupStage;
    private static int[] cupTable;
    private static int cupMatch;
    private static int cupHomeRow;
    private static int cupAwayRow;
    private static boolean leagueInProgress;
    private static Track leagueTeam;
    public static int[] leagueTeams;
    private static int leagueRound;
    private static int[] leagueTable;
    private static int leagueMatch;
    private static int leagueHomeRow;
    private static int leagueAwayRow;
    public static final int[] screenPoint = new int[2];
    public static int flagAnimTime;
    public static Random rainRandom = new Random();
    private static final byte[] rainSpeeds = {3, 3, 4, 4, 5, 5};
    private static final short[] rainX = new short[64];
    private static final short[] rainY = new short[64];
    private static final byte[] rainLife = new byte[64];
    public static int rainMode;
    private static final int[] mainMenuCommands = {1, 8, 5, 2, 3, 4, 6};
    private static final int[] modeMenuCommands = {20, 21, 22};
    private static final int[] pauseMenuCommands = {0, 2, 3, 6};
    private static final int[] optionsMenuCommands = {42, 44, 45};
    private static final int[] linkMenuCommands = {506, 507};
    private static int mainMenuHandle;
    private static int mainMenuRow;
    private static int modeMenuHandle;
    private static int modeMenuRow;
    private static int pauseMenuHandle;
    private static int pauseMenuRow;
    private static int screenHandle;
    private static int optionsMenuRow;
    private static int formationHandle;
    private static int lineupHandle;
    private static int playerPickerHandle;
    private static int panelW;
    public static String linkErrorText;
    private static int linkMenuRow;
    private static int[] activeSlots = new int[1];
    public static int softkeyBarHeight;
    public static int titleBoxMargin = 5;
    public static int logoTop;
    private static int waveTime;
    private static final int[] slotTypes = new int[8];
    public static final int[] slotScreens = new int[8];
    private static Track lineupTeam;
    private static int lineupSlot;
    private static int lineupAnimTime;
    private static int resultTeam;
    private static int resultPlace;
    private static int resultTrophy;
    private static Track formationTeam;
    private static int formationAnimTime;
    private static int loadingStyle;
    private static int pulseTime;
    private static boolean pulseFalling;
    private static String[] listLabels;
    private static int[] listValues;
    private static int[] listExtra;
    private static int listMaxRows;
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
    private static int[][] softkeyCommands = new int[8][2];
    private static int[] childSlots = new int[8];
    private static boolean darkBackground;
    private static boolean drawBackground;
    private static boolean showLogo;
    public static String titleText;
    private static int[] choiceItems;
    private static int choiceTeam;
    private static int choiceSlot;
    private static Track choiceSource;
    private static int choiceIndex;
    private static int choiceTop;
    private static int choiceAnimTime;
    private static final int[] rowColors = {0, 16777215};
    private static int tableTopRow;
    private static int tableVisibleRows;
    private static int tableColumnCount;
    private static int rowCount;
    private static int[] columnAnchors;
    private static int[] columnX;
    private static int[] columnWidths;
    private static String[] columnHeaders;
    private static String[][] cells;
    private static int[] rowStyles;
    private static boolean tableDirty;
    public static int PICK_ONE_TEAM = 0;
    public static int PICK_TWO_TEAMS = 1;
    public static int PICK_EDITABLE = 2;
    private static int[] pickedTeams = new int[2];
    private static int teamPickFlags;
    private static int[] teamPickTimers = new int[2];
    private static int teamPickFocus;
    public static int defaultStyle = 1;
    public static int fullHeightFlag = 2;
    private static String[] dialogTitles;
    private static String[] dialogTexts;
    private static int dialogPage;
    private static int scrollTarget;
    private static int scrollPos;
    private static int dialogStyle;
    private static boolean scrollable;
    private static int dialogFlags;
    private static int fadeTimer;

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
            initScreens();
            queueIntroLoad();
            Display.getDisplay(this).setCurrent(display);
            display.start();
            // appState becomes 1 only after the canvas is built, shown and started. Until then
            // paint, onKeyPressed, updateFrame and softKey all return without doing anything.
            setAppState(1);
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
        stopAllSounds();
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

    private static void setAppState(int state) { appState = state; }

    public static final void paint(Graphics g) {
        // Drawing happens only in state 1; in any other state the frame is left unpainted. The
        // cheat overlay is drawn after the commands so it appears on top.
        if (appState == 1) {
            paintScreens(g);
            drawCheatMessage(g);
        }
    }

    public static final void onKeyPressed(int keyCode) {
        if (appState == 1) {
            // Each input is checked against the cheat sequences before it is passed on, so a key
            // that is part of a cheat still reaches the command handlers.
            onCheatKey(keyCode);
            dispatchKey(keyCode);
        }
    }

    public static final void updateFrame() {
        // The cheat timer ticks on every call, even when appState is not 1; only the updates below
        // are gated.
        updateCheatMessage();
        if (appState == 1) {
            updateLinkState();
            tickScreens();
            updateFade();
        }
    }

    public static final void softKey(int key) {
        if (appState == 1) {
            dispatchSoftkey(key);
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

    // Hands a caught throwable on unchecked: errors and runtime exceptions as they are, anything
    // else wrapped with its text (CLDC has no exception cause).
    public static final RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) throw (Error) t;
        if (t instanceof RuntimeException) return (RuntimeException) t;
        return new RuntimeException(t.toString());
    }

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
            // rethrow.
            throw rethrow(x);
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
            throw rethrow(x);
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
            throw rethrow(x);
        }
    }

    public static final int[] resizeArray(int[] a, int size) {
        int[] n = new int[size];
        // A smaller size truncates the copy, and a larger one is padded with zeros.
        System.arraycopy(a, 0, n, 0, Math.min(a.length, size));

        return n;
    }

    public static final int[] cloneArray(int[] array) {
        return resizeArray(array, array.length);
    }

    public static final int[] fillArray(int[] array, int value) {
        int index = array.length;
        while (--index >= 0) {
            array[index] = value;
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

    private static void drawColorLine(Graphics g, int x1, int y1, int x2, int y2, int col) {
        g.setColor(col);
        g.drawLine(x1, y1, x2, y2);
    }


    private static final void loadImage(int slot, byte[] data, int offset, int length) {
        images[slot] = createImageFromBytes(data, offset, length);
        imageInfo[36 + slot] = images[slot].getWidth();
        imageInfo[72 + slot] = images[slot].getHeight();
    }

    // The header word is read apart and written back in front of the image bytes
    private static final void readImageEntry(int slot, InputStream is) throws IOException {
        // A non-zero header marks the slot as taken before the image is built, so a later failure
        // leaves it marked.
        imageInfo[0 + slot] = readInt32(is);
        byte[] body = readAll(is);

        byte[] img = new byte[4 + body.length];

        System.arraycopy(body, 0, img, 4, body.length);
        // The header goes back big-endian, so Image.createImage gets the bytes in the same order
        // as the stream.
        img[0] = (byte) ((imageInfo[0 + slot] & -16777216) >> 24);
        img[1] = (byte) ((imageInfo[0 + slot] & 16711680) >> 16);
        img[2] = (byte) ((imageInfo[0 + slot] & 0xff00) >> 8);
        img[3] = (byte) ((imageInfo[0 + slot] & 0xff) >> 0);

        loadImage(slot, img, 0, img.length);
    }

    private static final void loadImageResource(int slot, int resourceIndex) {
        try {
            InputStream is = openResourceByIndex(resourceIndex);
            readImageEntry(slot, is);
            is.close();
        } catch (Exception _ex) {
            return;
        }
    }

    private static int loadImageById(int imageId) {
        loadImageResource(imageId - 0, imageId);
        return imageId - 0;
    }

    private static final int findFreeImageSlot() {
        int slot;
        // A header word of 0 marks a free slot, and the scan runs down from slot 35. With every
        // slot taken it reaches index -1 and throws ArrayIndexOutOfBoundsException, which addImage
        // catches and turns into -1.
        for (slot = 36 - 1; imageInfo[0 + slot] != 0; slot--) {
        }

        return slot;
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
        int slot = image - 0;
        // Loads only into a free slot. The slot number equals the resource index.
        if (imageInfo[0 + slot] == 0) {
            loadImageResource(slot, image);
        }
        return slot;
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
        fontInfo[9 + fontId] = ensureSprite(tilesId);
        fontInfo[0 + fontId] = -3;
    }

    private static final void loadFontResource(int fontId, int resourceIndex) {
        try {
            InputStream is;

            if ((is = openResourceByIndex(resourceIndex)) != null) {
                is.close();
            } else {
                loadFallbackFont(fontId, resourceIndex);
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
            releaseSprite(fontInfo[9 + fontId]);
        }
    }

    private static final int getFontAdvance(int fontId) {
        return spriteWidth(fontInfo[9 + fontId]);
    }

    private static final int getGlyphHeight(int fontId) {
        return spriteHeight(fontInfo[9 + fontId]);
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
                drawSprite(fontInfo[9 + fontId], g, glyphId, x, y);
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


    private static int ensureFontLoaded(int resourceId) {
        // Font resources are numbered from 41, so resource 41 goes to slot 0.
        int slot = resourceId - 41;
        if (fontInfo[0 + slot] == 0) {
            loadFontResource(slot, resourceId);
        }

        return slot;
    }

    private static void unloadFontAt(int resourceId) {
        unloadFont(resourceId - 41);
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

    private static void loadStrings(int resourceIndex) {
        try {
            DataInputStream in = new DataInputStream(openResourceByIndex(resourceIndex));

            // The array is replaced before reading, so a failure part way through leaves the later
            // entries null.
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }

            in.close();
            System.gc();
        } catch (Exception _ex) {
            return;
        }
    }

    private static String getString(int index) {
        return strings[index];
    }

    public static final int mulFixed(int a, int b) {
        // 16.16 fixed point, with the product kept in a long before scaling back. For example, 2.0
        // * 3.0 is 131072 * 196608 >> 16 = 393216, which is 6.0.
        return (int) (((long) a * (long) b) >> 16);
    }

    public static final int square(int value) {
        return mulFixed(value, value);
    }

    public static final int divFixed(int i, int j) {
        // Widened to long before the shift so the high bits survive. 1.0 / 4.0 gives 65536 << 16 /
        // 262144 = 16384, which is 0.25. A zero divisor throws ArithmeticException.
        return (int) (((long) i << 16) / (long) j);
    }

    public static final int lerpFixed(int a, int b, int t) {
        // t is 16.16: 0 returns a, 65536 returns b, and 32768 returns the midpoint.
        return a + mulFixed(b - a, t);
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
    public static final int sinFixed(int angle) {
        // One table step is 90/64 degrees, so 90 degrees (5898240) gives index 64 and 180 gives
        // 128. Angles outside 0..360 are wrapped into it first.
        int index = 64 * wrapAngle(angle) / 5898240;

        return index <= 64 ? sineTable[index] : (index <= 128 ? sineTable[128 - index] : (index <= 192 ? -sineTable[index - 128] : -sineTable[256 - index]));
    }

    public static final int cosFixed(int angle) {
        // Adds 90 degrees in 16.16.
        return sinFixed(angle + 5898240);
    }

    private static int arcCosFixed(int value) {
        boolean negative = value < 0;
        // Clamped to -1.0..1.0 in 16.16 before the table search.
        int abs = Math.abs(clampInt(value, -65536, 65536));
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

    private static int signedArcFixed(int sine, int cosine) {
        // The sign of sine picks the sign of the result.
        return sine >= 0 ? arcCosFixed(cosine) : -arcCosFixed(cosine);
    }

    private static String formatFixed(int value, int decimals) {
        StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append('-');
        }

        int abs = Math.abs(value);
        sb.append(abs / 65536);

        if (decimals > 0) {
            int dd = 1;
            for (int i = 0; i < decimals; i++) {
                dd *= 10;
            }

            // The fraction is truncated, not rounded. For 1.5 (98304) with decimals = 2, 100 * 32768 /
            // 65536 = 50, giving "1.50".
            sb.append('.').append(padLeft(Integer.toString(dd * (Math.abs(abs) & 65535) / 65536), decimals, '0'));
        }

        return sb.toString();
    }


    private static final void createPlayer(int playerId, int resourceId, String type) {
        try {
            soundPlayers[playerId] = Manager.createPlayer(openResourceByIndex(resourceId), type);
        } catch (Exception _ex) {
            return;
        }
    }

    // Recognises MIDI, WAV and AMR data by their first four bytes
    private static byte detectAudioType(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        int magic = dis.readInt();
        dis.close();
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

    private static void loadAudio(int trackId, int resourceId) {
        try {
            // Detection uses up the first four bytes of this stream, so createPlayer opens the
            // resource again.
            byte typeId = detectAudioType(openResourceByIndex(resourceId));
            if (typeId == 1) {
                createPlayer(trackId, resourceId, "audio/midi");
            } else if (typeId == 4) {
                createPlayer(trackId, resourceId, "audio/x-wav");
            } else if (typeId == 6) {
                createPlayer(trackId, resourceId, "audio/amr");
            }
            // Type 0 is stored for unrecognised data too, so ensureAudioLoaded will try again on
            // its next call.
            soundTypes[trackId] = typeId;
        } catch (Exception _ex) {
            return;
        }
    }

    private static void closePlayer(int trackId) {
        if (soundPlayers[trackId] != null) {
            try {
                javax.microedition.media.Player m = (javax.microedition.media.Player) soundPlayers[trackId];
                m.stop();
                m.deallocate();
                m.close();
            } catch (Exception ex) {
            }
        }

        // The slot is cleared even when stopping or closing failed. Type 0 lets ensureAudioLoaded
        // load it again.
        soundPlayers[trackId] = null;
        soundTypes[trackId] = 0;
    }

    private static final void startSound(int playerId, int loopCount) {
        try {
            // A different player that was current is only forgotten here, not stopped.
            if ((currentSoundPlayer >= 0) && (soundPlayers[currentSoundPlayer] != null) && (playerId != currentSoundPlayer)) {
                currentSoundPlayer = -1;
            }

            // The player is stopped first because Player.setLoopCount throws IllegalStateException
            // while the player is started.
            try {
                ((javax.microedition.media.Player) soundPlayers[playerId]).stop();
            } catch (Exception ex) {
            }
            try {
                ((javax.microedition.media.Player) soundPlayers[playerId]).setLoopCount(loopCount);
            } catch (Exception ex) {
            }
            ((javax.microedition.media.Player) soundPlayers[playerId]).start();
            // Reached only when start succeeded. Otherwise currentSoundPlayer may be left at -1.
            currentSoundPlayer = playerId;
        } catch (Exception ex) {
        }
    }

    private static void playLooped(int slot, int loopCount) {
        startSound(slot, loopCount);
    }

    private static void stopSound(int slot) {
        if (soundPlayers[slot] != null) {
            try {
                ((javax.microedition.media.Player) soundPlayers[slot]).stop();
            } catch (Exception ex) {
            }
        }

        if (currentSoundPlayer == slot) {
            currentSoundPlayer = -1;
        }
    }

    public static final void stopAllSounds() {
        int j = 2;
        while (--j >= 0) {
            stopSound(j);
        }
    }

    private static int ensureAudioLoaded(int resourceId) {
        // Audio resources are numbered from 44, so resource 44 goes to slot 0.
        int slot = resourceId - 44;
        if (soundTypes[slot] == 0) {
            loadAudio(slot, resourceId);
        }

        return slot;
    }

    private static void unloadAudio(int resourceId) {
        closePlayer(resourceId - 44);
    }

    private static final void loadShapeData(int index, InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);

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

    public static final int getShapeByte(int shapeId, int index, int offset) {
        // Returns a signed byte, from -128 to 127.
        return shapeData[shapeId][shapeIndex[shapeId][(index << 1) + 1] + offset];
    }

    public static final int ensureShapeLoaded(int id) {
        // Shape resources are numbered from 38, so resource 38 goes to slot 0.
        int index = id - 38;
        if (shapeIndex[index] == null) {
            loadShapeAt(index, id);
        }

        return index;
    }

    private static void unloadShapeAt(int resourceId) {
        unloadShape(resourceId - 38);
    }

    // Appends one block of frames; each frame takes four shorts: width, height and two offsets
    private static final void loadSpriteFrames(int spriteId, DataInputStream dis, int frameCount) {
        try {
            // These lengths, taken before growing, give where this block's images, frames and key
            // start.
            int numImages = (spriteImages[spriteId] != null) ? spriteImages[spriteId].length : 0;
            int numFrames = (spriteFrames[spriteId] != null) ? spriteFrames[spriteId].length : 0;
            int numOffsets = (frameOffsets[spriteId] != null) ? frameOffsets[spriteId].length : 0;

            if (spriteImages[spriteId] == null) {
                spriteImages[spriteId] = new Image[frameCount];
                spriteFrames[spriteId] = new short[frameCount << 2];
                // One key per block, read from the int in front of its frames.
                frameOffsets[spriteId] = new int[1];
            } else {
                Image[] newImages = new Image[numImages + frameCount];
                System.arraycopy(spriteImages[spriteId], 0, newImages, 0, numImages);
                spriteImages[spriteId] = newImages;

                short[] newFrames = new short[numFrames + (frameCount << 2)];
                System.arraycopy(spriteFrames[spriteId], 0, newFrames, 0, numFrames);
                spriteFrames[spriteId] = newFrames;

                int[] newOffsets = new int[numOffsets + 1];
                System.arraycopy(frameOffsets[spriteId], 0, newOffsets, 0, numOffsets);
                frameOffsets[spriteId] = newOffsets;
            }

            frameOffsets[spriteId][numOffsets] = dis.readInt();

            for (int i = 0; i < frameCount; i++) {
                // Slots 2 and 3 hold signed bytes read before the image data. Slots 0 and 1 are
                // filled from the decoded image.
                spriteFrames[spriteId][numFrames + (i << 2) + 2] = dis.readByte();
                spriteFrames[spriteId][numFrames + (i << 2) + 3] = dis.readByte();

                byte[] imgData = new byte[dis.readInt()];
                dis.readFully(imgData);

                spriteImages[spriteId][numImages + i] = createImageFromBytes(imgData, 0, imgData.length);
                spriteFrames[spriteId][numFrames + (i << 2) + 0] = (short) spriteImages[spriteId][numImages + i].getWidth();
                spriteFrames[spriteId][numFrames + (i << 2) + 1] = (short) spriteImages[spriteId][numImages + i].getHeight();
            }
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    private static final void loadSpriteBlocks(int spriteId, InputStream is) throws IOException {
        DataInputStream dataIn = new DataInputStream(is);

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

    private static final void loadSpriteSheet(int spriteId, InputStream is) throws IOException {
        DataInputStream dataIn = new DataInputStream(is);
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
        sheetImageIds[spriteId] = addImage(imgBytes, 0, imgBytes.length);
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

	/**
	 * Loads a sprite from the packed resources and updates the internal caches.
	 *
	 * @param slot Sprite slot.
	 * @param resourceId Resource index.
	 */
	private static final void loadSpriteResource(
			int slot,
			int resourceId)
	{
		try
		{
			InputStream is = openResourceByIndex(resourceId);
			spriteInfo[0 + slot] = readInt32(is);
			// The tag read here is kept in [0+slot], where 0 means not loaded. An unknown tag is
			// stored, but no frame data is read. Any exception leaves the slot as it was.
			switch (spriteInfo[0 + slot])
			{
				case 1397772851:
					// frames stored as separate images
					loadSpriteBlocks(slot, is);
					break;
				case 1414746194:
					// frames packed into one sheet
					loadSpriteSheet(slot, is);
					break;
			}

			is.close();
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
		loadSpriteResource(index, id);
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
		spriteFrames[i] = null;
		spriteImages[i] = null;
		frameOffsets[i] = null;
		releaseImage(sheetImageIds[i]);
		// -1 marks the bank as holding no image.
		sheetImageIds[i] = -1;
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
			// spriteFrames holds 4 shorts per frame: image width, image height, offset x, offset y.
			// Frame 3 uses indexes 12..15.
			int imgX = sx - spriteFrames[id][(frame << 2) + 2];
			int imgY = sy - spriteFrames[id][(frame << 2) + 3];
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(spriteImages[id][frame], imgX, imgY, 20);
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
	private static void drawSpriteTransformed(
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
			int framesPerVariant = spriteInfo[57 + id];
			int variant = findSpriteKey(id, transform);
			// Frames are laid out row-major on the sheet. Example: sheet 64 wide, fw 16 gives 4
			// columns; frame 2, variant 1, framesPerVariant 5 gives index 7, so row 1, column 3,
			// source (48, fh).
			int index = frame + variant * framesPerVariant;
			int columns = getImageWidth(sheetImageIds[id]) / fw;
			int row = index / columns;
			int col = index % columns;
			drawImageRegionAt(sheetImageIds[id], g, fw * col, fh * row, fw, fh, transform, sx, sy, 20);
		} else
		{
			sx -= frameOffsetX(id, frame, transform);
			sy -= frameOffsetY(id, frame, transform);
			drawImageRegion(g, spriteImages[id][frame], 0, 0, spriteImages[id][frame].getWidth(), spriteImages[id][frame].getHeight(), transform, sx, sy, 20);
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
		short offsetX = spriteFrames[id][(frame << 2) + 2];
		short offsetY = spriteFrames[id][(frame << 2) + 3];
		short imageWidth = spriteFrames[id][(frame << 2) + 0];
		short imageHeight = spriteFrames[id][(frame << 2) + 1];
		// Transforms 2 and 3 measure from the far edge of the frame width, -(width - imageWidth +
		// offsetX). Transforms 4 and 6 take the vertical offset because the axes swap.
		switch (transform)
		{
			case 2:
			case 3:
				return -(spriteInfo[19 + id] - imageWidth + offsetX);
			case 4:
			case 6:
				return offsetY;
			case 5:
			case 7:
				return -(spriteInfo[38 + id] - imageHeight + offsetY);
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
		short offsetX = spriteFrames[id][(frame << 2) + 2];
		short offsetY = spriteFrames[id][(frame << 2) + 3];
		short imageWidth = spriteFrames[id][(frame << 2) + 0];
		short imageHeight = spriteFrames[id][(frame << 2) + 1];
		// Mirror of frameOffsetX: 1 and 3 measure from the far edge of the height, and 4 and 5
		// take the horizontal offset.
		switch (transform)
		{
			case 1:
			case 3:
				return -(spriteInfo[38 + id] - imageHeight + offsetY);
			case 4:
			case 5:
				return offsetX;
			case 6:
			case 7:
				return -(spriteInfo[19 + id] - imageWidth + offsetX);
			default:
				return offsetY;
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
			int resourceId)
	{
		int slot = resourceId - 17;
		if (spriteInfo[0 + slot] == 0)
		{
			loadSpriteResource(slot, resourceId);
		}
		return slot;
	}

	/**
	 * Releases a sprite by identifier.
	 */
	private static void releaseSpriteAt(
			int resourceId)
	{
		releaseSprite(resourceId - 17);
	}

	private static String[] splitString(
			String in,
			char sep)
	{
		// One more piece than there are separators.
		int count = 1;
		for (int l = in.length(); --l >= 0;)
		{
			if (in.charAt(l) == sep)
			{
				count++;
			}
		}
		String[] out = new String[count];
		int p = 0;
		for (int start = 0; start < in.length(); p = p + 1)
		{
			int end = in.indexOf(sep, start);
			if (end == -1)
			{
				out[p] = in.substring(start);
				break;
			} else
			{
				out[p] = in.substring(start, end);
			}
			start = end + 1;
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
		for (int start = 0; start < in.length(); start = end)
		{
			while (start < in.length() && " \t\n\r".indexOf(in.charAt(start)) != -1)
			{
				start += 1;
			}

			end = indexOfAny(in, " \t\n\r", start);
			if (end == -1)
			{
				end = in.length();
			}

			String word;
			int wordWidth;
			// A word wider than the line is cut one character at a time until it fits, and the
			// cut-off rest is handled as the next word.
			for (word = in.substring(start, end); (wordWidth = measureString(font, word)) > w; word = in.substring(start, end))
			{
				end--;
			}

			// The gap is a space plus two letter spacings, and it is only counted when the line
			// already has text.
			int gapWidth = lineW > 0 ? measureChar(font, ' ') + (fs << 1) : 0;
			if ((lineW + gapWidth + wordWidth) > w)
			{
				out.append('\n');
				lineW = 0;
			}

			if (lineW > 0)
			{
				out.append(' ');
				lineW += gapWidth;
			}

			out.append(word);
			lineW += wordWidth;
		}

		return out.toString();
	}

	private static String wrapLines(
			String in,
			int font,
			int w)
	{
		StringBuffer out = new StringBuffer(in.length());
		int end;
		int start = 0;
		// Uses <= so a trailing newline still produces a final empty segment, and an empty string
		// is processed once.
		while (start <= in.length())
		{
			if ((end = in.indexOf('\n', start)) == -1)
			{
				end = in.length();
			}
			out.append(wrapText(in.substring(start, end), font, w));
			if (end < in.length())
			{
				out.append(in.charAt(end));
			}
			start = end + 1;
		}

		return out.toString();
	}

	private static int indexOfAny(
			String s1,
			String chars,
			int from)
	{
		int r = s1.length();
		for (int l = chars.length(); --l >= 0;)
		{
			int n = s1.indexOf(chars.charAt(l), from);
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
			int length,
			char padChar)
	{
		StringBuffer buffer = new StringBuffer(length);
		// Strings already length long or longer come back unchanged.
		for (int i = length - s.length(); --i >= 0;)
		{
			buffer.append(padChar);
		}
		buffer.append(s);
		return buffer.toString();
	}

	private static String formatMessage(
			String format,
			String arg)
	{
		// "%%" becomes "%" first, so "%%1" is also substituted with arg.
		return replaceAll(replaceAll(format, "%%", "%"), "%1", arg);
	}

	private static final void setTileInfo(
			int id,
			int image,
			int columns,
			int rows)
	{
		// tileInfo is seven-entry blocks: [0] tag, [7] columns, [14] rows, [21] tile width, [28]
		// tile height, [35] image. Example: an image 96 wide with 6 columns gives 16-pixel tiles.
		tileInfo[35 + id] = image;
		tileInfo[7 + id] = columns;
		tileInfo[14 + id] = rows;
		tileInfo[21 + id] = getImageWidth(image) / columns;
		tileInfo[28 + id] = getImageHeight(image) / rows;
	}

	private static final void loadTiles(
			int slot,
			int resourceId)
	{
		try
		{
			InputStream is = openResourceByIndex(resourceId);
			tileInfo[0 + slot] = readInt32(is);
			is.close();
			setTileInfo(slot, loadImageById(resourceId), tileColumns[slot], tileRows[slot]);
		} catch (Exception e)
		{
			return;
		}
	}

	private static void releaseTiles(
			int i)
	{
		tileInfo[0 + i] = 0;
		releaseImage(tileInfo[35 + i]);
	}

	private static int tileWidth(
			int id)
	{
		return tileInfo[21 + id];
	}

	private static int tileHeight(
			int id)
	{
		return tileInfo[28 + id];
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
		int sx = (idx % tileInfo[7 + id]) * tileInfo[21 + id];
		int sy = (idx / tileInfo[7 + id]) * tileInfo[28 + id];
		drawImageFrame(tileInfo[35 + id], g, sx, sy, tileInfo[21 + id], tileInfo[28 + id], x, y, 20);
	}

	private static void fillTiles(
			int id,
			Graphics g,
			int x,
			int y,
			int aw,
			int ah,
			int tile)
	{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		// The clip keeps the last partial tile inside the area, and the caller's clip is restored
		// afterwards.
		g.clipRect(x, y, aw, ah);
		for (; ah > 0; y += tileInfo[28 + id])
		{
			int x0 = x;
			for (int w = aw; w > 0; w -= tileInfo[21 + id])
			{
				drawTile(id, g, tile, x0, y);
				x0 += tileInfo[21 + id];
			}

			ah -= tileInfo[28 + id];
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
			int width,
			int height,
			int leftTile,
			int middleTile,
			int rightTile)
	{
		drawTile(id, g, leftTile, x, y);
		// The middle spans the width minus both end tiles.
		fillTiles(id, g, x + tileInfo[21 + id], y, width - (tileInfo[21 + id] << 1), height, middleTile);
		drawTile(id, g, rightTile, ((x + width) - tileInfo[21 + id]), y);
	}

	/**
	 * Lazily loads a tile sheet by id; its slot is id - 10.
	 */
	private static int ensureTiles(
			int id)
	{
		// Ids 10..16 map to slots 0..6.
		int i = id - 10;
		if (tileInfo[0 + i] == 0)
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

	private static void vibrateFor(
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
			// packetSignal. After one empty wait it gives up. Results: 0 data, 3 link lost, 7
			// timeout.
			while (pendingData == null)
			{
				synchronized (packetSignal)
				{
					try
					{
						// Checked again under the lock, so a packet stored just before the wait
						// is not slept through.
						if (pendingData == null)
							packetSignal.wait(timeout);
					} catch (InterruptedException ex)
					{
					}
				}
				if (!Screen.connected)
				{
					errorMessage = Screen.lastError;
					return 3;
				}
				if (pendingData == null)
				{
					errorMessage = null;
					return 7;
				}
			}
			synchronized (packetLock)
			{
				// Copies under packetLock, truncated to the shorter array, then clears pendingData so
				// each packet is consumed once.
				System.arraycopy(pendingData, 0, buffer, 0, minInt(pendingData.length, buffer.length));
				pendingData = null;
			}
			return 0;
		} else
		{
			errorMessage = Screen.lastError;
			return 3;
		}
	}

	/**
	 * Sends a packet over the link.
	 * @param buffer the packet to send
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
			out = formatMessage(out, errorMessage);
		}
		return out;
	}

	private static void startServerMode()
	{
		hosting = true;
		startListening();
	}

	private static final void startListening()
	{
		// The state is set before the worker thread starts so updateLinkState never sees the old
		// value.
		linkState = 3;
		new Thread(new Screen(1)).start();
	}

	private static void cancelHosting()
	{
		closeNotifier();
	}

	private static void startClientMode()
	{
		hosting = false;
		startDiscovery();
	}

	private static void startDiscovery()
	{
		linkState = 1;
		new Thread(new Screen(3)).start();
	}

	private static void startReconnect()
	{
		linkState = 2;
		new Thread(new Screen(4)).start();
	}

	private static void startAcceptAgain()
	{
		linkState = 3;
		new Thread(new Screen(5)).start();
	}

	private static void startDisconnect()
	{
		linkState = 6;
		new Thread(new Screen(6)).start();
	}

	private static void cancelHostSearch()
	{
		Screen.cancelSearch();
	}

	private static void cancelReconnect()
	{
		Screen.cancelReconnect();
	}

	private static void updateLinkState()
	{
		// States 0 to 3 are driven by worker threads, and 6 waits for the disconnect thread to
		// finish.
		if (linkState == 0 ||
				linkState == 1 ||
				linkState == 2 ||
				linkState == 3)
		{
			return;
		}
		if (linkState == 4)
		{
			switch (pollInput())
			{
				case 0:
					linkState = 5;
					fadeToState(258, 20);
					break;
				case 3:
					startDisconnect();
					break;
			}

			return;
		}
		if (linkState == 6)
		{
			return;
		}
		if (linkState == 5)
		{
			if (!isFading(-1) &&
					!pauseMenuOpen)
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
			closeNotifier();
			Screen.connection.close();
		} catch (Exception se)
		{
		}
		linkState = 0;
	}

	private static void beginHandshake()
	{
		fadeToState(508, 0);
		linkState = 4;
	}

	private static void restartSession()
	{
		disconnect();
		fadeToState(505, 20);
	}

	private static int readIntAt(byte[] bytes, int offset)
	{
		return 0 +
				((bytes[offset++] & 255) << 24) +
				((bytes[offset++] & 255) << 16) +
				((bytes[offset++] & 255) << 8) +
				((bytes[offset]) & 255 << 0);
	}

	/**
	 * Big-endian: the high byte goes to p[o] and the low byte to p[o+3].
	 */
	private static void writeIntAt(int value, byte[] bytes, int offset)
	{
		bytes[offset++] = (byte) ((value & (255 << 24)) >> 24);
		bytes[offset++] = (byte) ((value & (255 << 16)) >> 16);
		bytes[offset++] = (byte) ((value & (255 << 8)) >> 8);
		bytes[offset] = (byte) ((value & 255) >> 0);
	}

	/**
	 * Enters the running link state.
	 */
	public static final void startSession()
	{
		linkState = 5;
		setGameMode(3);
		enterGameMode();
	}

	/**
	 * Shows the message for the given error code; code 8 returns to the start screen.
	 */
	public static void reportHostError(int error)
	{
		if (error == 8)
		{
			fadeToState(505, 20);
		} else
		{
			linkErrorText = errorText(error);
			fadeToState(504, 20);
		}
	}

	public static void reconnectToHost()
	{
		fadeToState(510, 20);
	}

	/**
	 * Shows the message for the given error code; code 8 returns to the start screen.
	 */
	public static void reportJoinError(int error)
	{
		if (error == 8)
		{
			fadeToState(505, 20);
		} else
		{
			linkErrorText = errorText(error);
			fadeToState(504, 20);
		}
	}

	public static void waitForPeerAgain()
	{
		fadeToState(509, 20);
	}

	/**
	 * Shows the message for the given error code; code 8 returns to the start screen.
	 */
	public static void reportAcceptAgainError(
			int error)
	{
		if (error == 8)
		{
			fadeToState(505, 20);
		} else
		{
			linkErrorText = errorText(error);
			fadeToState(504, 20);
		}
	}

	public static final int enableDiscoverable()
	{
		LocalDevice localDevice;
		try
		{
			localDevice = LocalDevice.getLocalDevice();
			// The previous discoverable mode is kept in savedDiscoverable so closeNotifier can restore
			// it.
			savedDiscoverable = localDevice.getDiscoverable();
			// A refused setDiscoverable counts as failure only when the mode ended up neither GIAC
			// nor NOT_DISCOVERABLE.
			if (!localDevice.setDiscoverable(DiscoveryAgent.GIAC) && localDevice.getDiscoverable() != DiscoveryAgent.GIAC && localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE)
			{
				errorMessage = new StringBuffer()
					.append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x")
					.append(Integer.toString(localDevice.getDiscoverable(), 16))
					.toString();
				return 3;
			}
		} catch (BluetoothStateException bse)
		{
			errorMessage = bse.toString();
			// Return codes: 1 Bluetooth state error, 2 security refusal, 3 I/O or discoverability
			// failure.
			return 1;
		}
		try
		{
			notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:509bd5200dee11dc83140800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=SOCCER");
		} catch (SecurityException se)
		{
			errorMessage = se.toString();
			return 2;
		} catch (IOException ioe)
		{
			errorMessage = new StringBuffer()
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
			linkReader = new Screen(connection);
			new Thread(linkReader).start();
			errorMessage = null;
			return 0;
		} catch (BluetoothStateException bse)
		{
			errorMessage = new StringBuffer()
				.append("acceptAndOpen: ")
				.append(bse.toString())
				.toString();
			return 2;
		} catch (IOException ioe)
		{
			errorMessage = ioe.toString();
			return 3;
		}
	}

	/**
	 * Closes the Bluetooth notifier and restores the device's discoverable mode.
	 */
	private static void closeNotifier()
	{
		try
		{
			if (notifier != null)
			{
				notifier.close();
			}
			LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
		} catch (Exception bse)
		{
		}
	}

	/**
	 * Resets the link protocol's state to its initial values.
	 */
	private static void resetProtocol()
	{
		// Packets are 9 bytes: [0] the number the packet was built for, [1] the acknowledgement,
		// [2..8] the payload.
		linkPhase = 0;
		inSequence = 0;
		outSequence = 0;
		inPacket = new byte[9];
		outPacketCount = 0;
		outPacketA = new byte[9];
		outPacketB = new byte[9];
		outPacketA[0] = -1;
		outPacketB[0] = -1;
		netFrameReady = false;
	}

	/**
	 * Advances the sequence number used for each packet.
	 */
	private static void nextSequence()
	{
		// Wraps within 0..255 to match the single byte it travels in.
		inSequence = (inSequence + 1) & 0xff;
	}

	/**
	 * Runs one round trip with the peer, according to the role.
	 */
	private static int transfer()
	{
		// Phase 0 means no exchange. Otherwise the host sends first and waits for the
		// reply, while the other side receives first and then answers.
		if (linkPhase == 0)
		{
			return 0;
		}
		return hosting ? sendAndAwaitReply() : receiveAndReply();
	}

	/**
	 * Prepares the packet to send for the current phase.
	 */
	private static final byte[] buildOutPacket(int sequence)
	{
		// Reuses the packet already built for the same number, otherwise alternates between two
		// buffers.
		if ((outPacketA[0] & 0xff) == sequence)
		{
			return outPacketA;
		}
		if ((outPacketB[0] & 0xff) == sequence)
		{
			return outPacketB;
		}
		byte[] out = ((outPacketCount % 2) == 0) ? outPacketA : outPacketB;
		outPacketCount++;
		if (linkPhase == 1)
		{
			// Phase 1: sends the team, the formation and the random seed.
			out[2] = (byte) ownTeam();
			out[3] = (byte) ownFormation();
			byte seed = (byte) randomRange(random, 0, 120);
			// The host reseeds its own generator with the same byte it puts in out[4].
			random.setSeed(seed);
			out[4] = seed;
		} else if (linkPhase == 5)
		{
			out[2] = (byte) ownFormation();
		} else if (linkPhase == 3)
		{
			for (int i = localTrack().lineup.length; --i >= 0;)
			{
				// Packets are 9 bytes with the payload from index 2, so the lineup may hold at most 7
				// entries.
				out[2 + i] = (byte) localTrack().lineup[i];
			}
		} else
		{
			// Any other phase: sends the current input key.
			localInput = readInputKey();
			// Big-endian int in bytes 2..5. Byte 1 is filled by the caller after this returns.
			writeIntAt(localInput, out, 2);
		}
		out[0] = (byte) sequence;
		return out;
	}

	/**
	 * Builds a reply packet for the current phase.
	 */
	private static final byte[] buildReplyPacket(int sequence)
	{
		if ((outPacketA[0] & 0xff) == sequence)
		{
			return outPacketA;
		}
		if ((outPacketB[0] & 0xff) == sequence)
		{
			return outPacketB;
		}
		byte[] out = ((outPacketCount % 2) == 0) ? outPacketA : outPacketB;
		outPacketCount++;
		if (linkPhase == 2)
		{
			// Phase 2: sends the team and the formation.
			out[2] = (byte) ownTeam();
			out[3] = (byte) ownFormation();
		} else if (linkPhase == 6)
		{
			out[2] = (byte) ownFormation();
		} else if (linkPhase == 4)
		{
			for (int i = localTrack().lineup.length; --i >= 0;)
			{
				out[2 + i] = (byte) localTrack().lineup[i];
			}
		} else
		{
			// Any other phase: sends the current input key.
			localInput = readInputKey();
			writeIntAt(localInput, out, 2);
		}
		out[0] = (byte) sequence;
		return out;
	}

	/**
	 * Sends a packet and waits for its reply.
	 */
	private static final int sendAndAwaitReply()
	{
		byte[] out = buildOutPacket(outSequence);
		out[1] = (byte) inSequence;
		int res;
		if ((res = sendPacket(out)) != 0)
		{
			System.err.println("Error while sending");
			return res;
		}
		inPacket = new byte[9];
		if ((res = receivePacket(inPacket, 3000)) != 0)
		{
			System.err.println("Error while rec first");
			return res;
		}
		if (((inPacket[0] + 1) & 0xff) == (inSequence & 0xff))
		{
			if ((res = receivePacket(inPacket, 3000)) != 0)
			{
				System.err.println("Error while rec second");
				return res;
			}
		}
		outSequence = inPacket[1] & 0xff;
		// Byte 0 one less than inSequence (mod 256) is a stale reply, so one more packet is read.
		// Example: inSequence = 5, byte 0 = 4 means read again; inSequence = 0 matches byte 0 = 255.
		return 0;
	}

	/**
	 * Receives a packet from the peer and answers at once with the local state.
	 */
	private static final int receiveAndReply()
	{
		int res;
		inPacket = new byte[9];
		if ((res = receivePacket(inPacket, 3000)) != 0)
		{
			return res;
		}
		// Same stale-packet rule as the sending side: byte 0 one behind inSequence (mod 256)
		// triggers a single extra read.
		if (((inPacket[0] + 1) & 0xff) == (inSequence & 0xff))
		{
			if ((res = receivePacket(inPacket, 3000)) != 0)
			{
				return res;
			}
		}
		outSequence = inPacket[1] & 0xff;
		byte[] out = buildReplyPacket(outSequence);
		// Byte 1 of the reply acknowledges: inSequence + 1 when the peer's byte 0 equals inSequence,
		// otherwise inSequence again. inSequence itself is not advanced here.
		if (inPacket[0] == (byte) inSequence)
		{
			out[1] = (byte) (inSequence + 1);
		} else
		{
			out[1] = (byte) inSequence;
		}
		if ((res = sendPacket(out)) != 0)
		{
			return res;
		}
		return 0;
	}

	/**
	 * Starts the exchange of teams, in the phase of the role (host or client).
	 */
	private static void startTeamExchange()
	{
		// The host starts in phase 1 and the client in phase 2. buildOutPacket handles 1, 3 and 5,
		// and buildReplyPacket handles 2, 4 and 6.
		if (hosting)
		{
			linkPhase = 1;
		} else
		{
			linkPhase = 2;
		}
	}

	/**
	 * Starts the exchange of formations, in the phase of the role (host or client).
	 */
	private static void startFormationExchange()
	{
		if (hosting)
		{
			linkPhase = 5;
		} else
		{
			linkPhase = 6;
		}
	}

	private static void initCamera()
	{
		setCameraPosition(0, 0);
		setRotationMatrix(cameraMatrix, 5242880);
		computeCameraLimits();
	}

	//****************************************************************
	//* Sets the camera position, clamped to the allowed limits.
	private static void setCameraPosition(
			int x,
			int z)
	{
		// x is clamped to ±3801088, and z is clamped to the cameraMinZ..cameraMaxZ range, so those
		// two must be set first.
		cameraPos[0] = clampInt(x, -3801088, 3801088);
		cameraPos[1] = 1966080;
		cameraPos[2] = clampInt(z, cameraMinZ, cameraMaxZ);
	}

	//****************************************************************
	//* Moves the camera onto the ball.
	private static void centerCameraOnBall()
	{
		setCameraPosition(ball.position[0], ball.position[2]);
	}

	//****************************************************************
	//* Sets the point the camera moves toward.
	private static void setCameraTarget(
			int x,
			int z)
	{
		cameraTarget[0] = x;
		// The same fixed height that setCameraPosition uses.
		cameraTarget[1] = 0x1e0000;
		cameraTarget[2] = z;
	}

	private static void moveCameraTowardTarget(int duration)
	{
		int tt = GameCanvas.getFrameTime();
		// Moves tt/duration of the remaining distance each call. Example: delta 100, tt 20, duration 100 moves
		// 20. duration must be nonzero. The delta times tt must stay within int range: deltas near 7.6
		// million overflow once tt is above about 282.
		setCameraPosition((cameraPos[0] + (((cameraTarget[0] - cameraPos[0]) * tt) / duration)),
				(cameraPos[2] + (((cameraTarget[2] - cameraPos[2]) * tt) / duration)));
	}

    // Moves the camera until both goal lines fit on screen.
    private static void computeCameraLimits() {
        int topImage = ensureImageLoaded(7);
        int bottomImage = ensureImageLoaded(8);
        // The near goal line must project no lower than the combined height of these two images
        // from the screen top.
        int margin = getImageHeight(topImage) + getImageHeight(bottomImage);
        cameraMinZ = -5898240;
        cameraMaxZ = 5898240;
        // Both searches move the camera depth in steps of 1.0 (65536) from -90.0 and +90.0, and
        // stop only when their condition holds. The far search starts only after the near one
        // succeeds.
        while (true) {
            setCameraPosition(0, cameraMinZ);
            if (project(0, 0, -5898240, screenPoint) && screenPoint[1] - margin <= 0) {
                while (true) {
                    setCameraPosition(0, cameraMaxZ);
                    // The goal line at z = +90.0 must project at or below the bottom edge (y >=
                    // 320).
                    if (project(0, 0, 5898240, screenPoint) && screenPoint[1] >= 320) {
                        return;
                    }
                    cameraMaxZ -= 65536;
                }
            }
            cameraMinZ += 65536;
        }
    }

    // Projects a world point to screen coordinates; false if it lies behind the camera.
    public static final boolean project(int x, int y, int z, int[] out) {
        int[] view = new int[3];
        // The view matrix is rebuilt on every call from cameraPos and cameraMatrix, so a change
        // to either shows on the next projection.
        setTranslationMatrix(translationMatrix, -cameraPos[0], -cameraPos[1], -cameraPos[2]);
        multiplyMatrices(translationMatrix, cameraMatrix, viewMatrix);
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
        out[0] = 130 * divFixed(viewX, depth) >> 16;
        out[1] = -130 * divFixed(viewY, depth) >> 16;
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
     * Each code in cheatCodes keeps its own progress in cheatProgress. A matching key advances it and any
     * other key resets it to 0. Matching is by key, not by letter, so "TEATIME" is entered as
     * 8-3-2-8-4-6-3.
     */
    private static void onCheatKey(int key) {
        int cheat = cheatCodes.length;
        while (--cheat >= 0) {
            if (keyForChar(cheatCodes[cheat].charAt(cheatProgress[cheat])) == key) {
                if (++cheatProgress[cheat] == cheatCodes[cheat].length()) {
                    cheatProgress[cheat] = 0;
                    // Index 0 is the only toggle cheat. applyActionCheat always returns false, so
                    // the message and timer are set only when cheat 0 flips.
                    if (cheat < cheatEnabled.length ? toggleCheat(cheat) : applyActionCheat(cheat)) {
                        activeCheat = cheat;
                        // Counted down by GameCanvas.getFrameTime() in updateCheatMessage. The message shows
                        // while this stays above 0.
                        cheatMessageTime = 1000;
                    }
                }
                continue;
            }
            cheatProgress[cheat] = 0;
        }
    }

    private static boolean isCheatMessageShown() {
        if (cheatMessageTime > 0) {
            return true;
        }
        return false;
    }

    private static String cheatName(int cheat) {
        return (new String[]{getString(8), getString(9), getString(10), getString(11), getString(12)})[cheat];
    }

    private static void updateCheatMessage() {
        if (isCheatMessageShown()) {
            cheatMessageTime -= GameCanvas.getFrameTime();
        }
    }

    private static void drawCheatMessage(Graphics graphics) {
        if (isCheatMessageShown()) {
            fillColorRect(graphics, 0, 0, 240, 320, 0);
            StringBuffer buffer = new StringBuffer(cheatName(activeCheat));
            if (activeCheat < cheatEnabled.length) {
                buffer.append(' ').append(cheatEnabled[activeCheat] ? getString(13) : getString(14));
            }
            graphics.setColor(16777215);
            drawFontString(ensureFontLoaded(41), graphics, buffer.toString(), 120, 160, 65);
        }
    }

    private static boolean isCheatEnabled(int cheat) {
        return cheatEnabled[cheat];
    }

    private static final boolean applyActionCheat(int cheat) {
        // Action cheats do nothing while gameState is 0.
        if (gameState != 0) {
            if (cheat == 3) {
                scoreGoal(-1);
            } else if (cheat == 4) {
                scoreGoal(1);
            } else if (cheat == 1) {
                skipToPeriodEnd();
            } else if (cheat == 2) {
                skipToFullTime();
            }
        }
        return false;
    }

    private static final boolean toggleCheat(int cheat) {
        if (cheat < cheatEnabled.length) {
            cheatEnabled[cheat] = !cheatEnabled[cheat];
            return true;
        }
        return false;
    }

    // Parameter along the first segment where the two lines cross, or -65536 if they are parallel.
    private static int intersectionParam(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator;
        if ((denominator = mulFixed(y4 - y3, x2 - x1) - mulFixed(x4 - x3, y2 - y1)) == 0) {
            return -65536;
        }
        // The result is the 16.16 parameter t along (x1,y1)-(x2,y2): 0 is the first point and 1.0
        // (65536) the second.
        return divFixed(mulFixed(x4 - x3, y1 - y3) - mulFixed(y4 - y3, x1 - x3), denominator);
    }

    public static final boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int param;
        if ((param = intersectionParam(x1, y1, x2, y2, x3, y3, x4, y4)) == -65536) {
            intersectX = 0;
            intersectY = 0;
            return false;
        }
        intersectX = x1 + mulFixed(param, x2 - x1);
        intersectY = y1 + mulFixed(param, y2 - y1);
        // Each segment is range-checked on one axis only. When the second segment is horizontal,
        // its x range and the first segment's y range are used; otherwise it is the reverse.
        // intersectX and intersectY stay set even when false is returned, except for parallel
        // lines, which zero them.
        if (y3 == y4) {
            if (inRangeUnordered(intersectY, y1, y2) && inRangeUnordered(intersectX, x3, x4)) {
                return true;
            }
            return false;
        }
        if (inRangeUnordered(intersectY, y3, y4) && inRangeUnordered(intersectX, x1, x2)) {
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
        routeMenuAction(pendingState, pendingSubstate);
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
            fadeRemaining = maxInt(fadeRemaining - GameCanvas.getFrameTime(), 0);
            if (fadeRemaining == 0) {
                // Only a fade-out carries a pending state, and it is applied once the remaining
                // time reaches 0.
                if (fadeMode == 2) {
                    fadeMode = 0;
                    routeMenuAction(pendingState, pendingSubstate);
                    return;
                }
                fadeMode = 0;
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        // Draws only while a fade with bit 1 in its mask is running; -1 matches any mask.
        if (isFading(-1) && isFading(1)) {
            drawBlobFieldShaded(graphics, 0, 0, 240, 320, 0, fadeMode == 2, fadeLevel());
        }
    }

    private static int getFormationPreviewCell(int formation, int slot) {
        return formationPreviewCells[formation * 7 + slot];
    }

    public static final int getFormationCell(int formation, int variant, int slot, int side) {
        // formationCells is laid out as [formation][3 variants][7 slots]. Side -1 mirrors the cell
        // as 26 - value.
        int value = formationCells[formation * 3 * 7 + variant * 7 + slot];
        if (side == -1) {
            value = 26 - value;
        }
        return value;
    }

    public static final int getFormationOffsetX(int formation, int variant, int slot, int side) {
        // Offsets are stored as a (z, x) pair of 16.16 fractions per slot, so mirroring takes
        // 1.0 - value.
        int value = formationCellOffsets[1 + 2 * (formation * 3 * 7 + variant * 7 + slot)];
        if (side == -1) {
            value = 65536 - value;
        }
        return value;
    }

    public static final int getFormationOffsetZ(int formation, int variant, int slot, int side) {
        int value = formationCellOffsets[2 * (formation * 3 * 7 + variant * 7 + slot)];
        if (side == -1) {
            value = 65536 - value;
        }
        return value;
    }

    private static String formationName(int formation) {
        return (new String[]{getString(15), getString(16), getString(17), getString(18), getString(19), getString(20), getString(21)})[formation];
    }

    /**
     * setPieceCells holds 4 layouts of 7 slots. Side -1 mirrors the cell as 26 - value. The
     * reversal within a row of five applies when side and flank are both -1, or when side is not -1
     * and flank is 1.
     */
    public static final int getSetPieceCell(int layout, int slot, int flank, int side) {
        int value = setPieceCells[layout * 7 + slot];
        if (side == -1) {
            value = 26 - value;
            if (flank == -1) {
                value--;
                // Reverses the cell within its row of five (5k+1 to 5k+5). Example: 7 becomes
                // 6, then 5 + (5 - 1) = 9. In the same way 6 and 10 swap, and 8 maps to itself.
                value = 5 * (value / 5) + (5 - value % 5);
            }
        } else if (flank == 1) {
            value--;
            value = 5 * (value / 5) + (5 - value % 5);
        }
        return value;
    }

    public static final int getSetPieceOffsetX(int layout, int slot, int flank, int side) {
        // Flipped under the same side and flank combinations as getSetPieceCell, so the cell and
        // this offset stay matched.
        int value = setPieceCellOffsets[1 + 2 * (layout * 7 + slot)];
        if (side == -1) {
            if (flank == -1) {
                value = 65536 - value;
            }
        } else if (flank == 1) {
            value = 65536 - value;
        }
        return value;
    }

    public static final int getSetPieceOffsetZ(int layout, int slot, int side) {
        // Unlike the offset above, this one depends only on side.
        int value = setPieceCellOffsets[2 * (layout * 7 + slot)];
        if (side == -1) {
            value = 65536 - value;
        }
        return value;
    }

    private static void applySoundOption() {
        stopAllSounds();
        musicOn = soundOn;
        resumeMusic();
    }

    public static final void resumeMusic() {
        if (currentMusic != -1 && musicOn) {
            playLooped(ensureAudioLoaded(currentMusic), -1);
            return;
        }
        if (currentMusic != -1) {
            stopSound(ensureAudioLoaded(currentMusic));
        }
    }

    private static void vibrateShort() {
        if (vibrationOn) {
            vibrateFor(100);
        }
    }

    private static void playMusic(int music) {
        // -1 means no music. Asking for the track already current is ignored, so it keeps playing
        // without a restart.
        if (currentMusic != -1 && music != currentMusic) {
            stopSound(ensureAudioLoaded(currentMusic));
        }
        if (currentMusic != music) {
            currentMusic = music;
            if (currentMusic != -1 && musicOn) {
                playLooped(ensureAudioLoaded(currentMusic), -1);
            }
        }
    }

    private static void resetRadarPosition() {
        // radarCenterX and radarCenterY are the radar centre, since field coordinates are centred on 0.
        // This keeps a 4 px margin from the right and bottom edges: 236 - 29 = 207 and 316 - 40 =
        // 276.
        radarCenterX = 236 - radarHalfWidth;
        radarCenterY = 316 - radarHalfHeight;
    }

    private static void drawHud(Graphics graphics) {
        drawRadar(graphics);
        drawPlayerPanel(graphics);
        drawTargetArrow(graphics);
        drawMatchClock(graphics);
        drawScore(graphics);
        if (bannerType != 0) {
            drawBanner(graphics);
        }
    }

    public static final Unit activePlayer() {
        // There is no controlled player during states 3 to 12.
        if (gameState >= 3 && gameState <= 12) {
            return null;
        }
        if (drivers[playerTeam].userBrain == null) {
            return null;
        }
        return drivers[playerTeam].userBrain.actor;
    }

    public static final Player currentTarget() {
        if (gameState >= 3 && gameState < 12) {
            return null;
        }
        if (drivers[playerTeam].hasPossession()) {
            return drivers[playerTeam].passTarget;
        }
        return null;
    }

    // Arrow at the screen edge pointing from the ball towards the current target.
    private static final void drawTargetArrow(Graphics graphics) {
        Player target;
        if ((target = currentTarget()) != null && !target.hasFlag(4)) {
            int angle = vectorAngle(target.position[0] - ball.position[0], target.position[2] - ball.position[2]);
            // Places the arrow on an ellipse of half the screen size around the centre, clamped to
            // the screen. Example: angle 0 (toward +z, down the screen) gives y = 160 + 160 = 320.
            int x = clampInt(120 + (240 * sinFixed(angle) / 2 >> 16), 0, 240);
            int y = clampInt(160 + (320 * cosFixed(angle) / 2 >> 16), 0, 320);
            int[] anchors = {33, 40, 10, 24, 17, 20, 6, 36};
            int[] transforms = {0, 2, 4, 3, 1, 5, 5, 0};
            int direction = Player.columnOf(angle);
            drawSpriteTransformed(ensureSprite(27), graphics, direction % 2, x, y, transforms[direction], anchors[direction]);
        }
    }

    private static final void drawPlayerPanel(Graphics graphics) {
        Unit player;
        if ((player = activePlayer()) != null) {
            int nameFont;
            int nameFontHeight = getFontHeight(nameFont = ensureFontLoaded(43));
            int barImage;
            int barHeight = getImageHeight(barImage = ensureImageLoaded(5));
            int icons;
            int iconHeight = tileHeight(icons = ensureTiles(12));
            int panelHeight = 2 + maxInt(nameFontHeight + barHeight + 2, iconHeight);
            int hintShown;
            if ((hintShown = selectionPending && gameState != 7 ? 1 : 0) != 0) {
                panelHeight += iconHeight;
            }
            int panelY = 320 - lerpFixed(panelHeight, 0, bannerSlide());
            if (hintShown != 0) {
                drawTile(icons, graphics, 5, 2, panelY);
                panelY += iconHeight;
            }
            // An energy of 99.0 (6488064) fills the 72 px bar.
            int barWidth = player.getEnergy() * 72 / Track.FULL;
            drawImage(barImage, graphics, 2, panelY, 20);
            graphics.setColor(16776960);
            graphics.fillRect(5, panelY + 3, barWidth, 5);
            graphics.setColor(13150216);
            graphics.drawLine(5, panelY + 3, 5 + barWidth - 1, panelY + 3);
            int nameY = panelY + (barHeight + 2);
            graphics.setColor(16310326);
            drawFontString(nameFont, graphics, player.getName(), 4, nameY, 20);
            int iconX = 4 + (2 + measureString(nameFont, player.getName()));
            int status = player.getStatus();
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
                int angle = vectorAngle(player.position[0] - ball.position[0], player.position[2] - ball.position[2]);
                int arrowX = clampInt(120 + (240 * sinFixed(angle) / 2 >> 16), 0, 240);
                int arrowY = clampInt(160 + (320 * cosFixed(angle) / 2 >> 16), 0, 320);
                int[] offsets = {-32768, -65536, -65536, -65536, -65536, -32768, -65536, 0, -32768, 0, 0, 0, 0, -32768, 0,
                        -65536};
                int direction = Player.columnOf(player.targetHeading);
                int arrowSprite = ensureSprite(19);
                // Each direction has an (x, y) pair of 16.16 fractions of the sprite size, from 0
                // to -1.0, which shifts the sprite back from its point.
                int drawX = arrowX + (offsets[2 * direction] * spriteWidth(arrowSprite) >> 16);
                int drawY = arrowY + (offsets[1 + 2 * direction] * spriteHeight(arrowSprite) >> 16);
                drawSpriteFrame(arrowSprite, graphics, Unit.DIR_FRAMES[direction], drawX, drawY,
                        Unit.DIR_TRANSFORMS[direction]);
            }
        }
    }

    // Field coordinates (16.16) to radar pixels.
    private static final int toRadarX(int x) {
        return radarCenterX + (mulFixed(x, 32768) >> 16);
    }

    private static final int toRadarY(int y) {
        return radarCenterY + (mulFixed(y, 32768) >> 16);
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
        radarCenterY = 320 - lerpFixed(4 + radarHalfHeight, 0, bannerSlide());
        graphics.setColor(16777215);
        drawRadarRect(graphics, -3801088, -5242880, 3801088, 5242880);
        // Penalty areas are ±34.0 wide and run from the goal line at 80.0 in to 56.0.
        drawRadarRect(graphics, -2228224, -5242880, 2228224, -3670016);
        drawRadarRect(graphics, -2228224, 3670016, 2228224, 5242880);
        drawRadarLine(graphics, -3801088, 0, 3801088, 0);
        drawRadarCircle(graphics, 0, 0, 917504);
        // Opponents are drawn first so own players and the ball stay on top.
        int index = drivers[1 - playerTeam].units.length;
        while (--index >= 0) {
            Player member = drivers[1 - playerTeam].units[index];
            drawRadarDot(graphics, member.position[0], member.position[2], 16711680);
        }
        int ownIndex = drivers[playerTeam].units.length;
        while (--ownIndex >= 0) {
            Unit member = drivers[playerTeam].units[ownIndex];
            drawRadarDot(graphics, member.position[0], member.position[2], member.brain.isUserControlled() ? 16776960 : 255);
        }
        drawRadarDot(graphics, ball.position[0], ball.position[2], 16777215);
    }

    private static final void drawMatchClock(Graphics graphics) {
        int icons = ensureTiles(11);
        int textFont = ensureFontLoaded(42);
        int iconHeight = tileHeight(icons);
        int centerY = 2 + maxInt(getFontHeight(textFont), iconHeight) / 2;
        drawFontString(textFont, graphics, new StringBuffer().append("#").append(formatTime(matchClock())).toString(), 2, centerY, 6);
    }

    private static final void drawScore(Graphics graphics) {
        int icons = ensureTiles(11);
        int scoreFont = ensureFontLoaded(42);
        int iconHeight = tileHeight(icons);
        int iconWidth = tileWidth(icons);
        String score = new StringBuffer().append(getScore(playerTeam)).append(":").append(getScore(1 - playerTeam)).toString();
        int scoreWidth = measureString(scoreFont, score);
        int digitWidth = measureChar(scoreFont, '0');
        // Right-aligned so that two icons, a digit width of padding on each side of the score and
        // three 2 px gaps (6) end exactly at x = 240.
        int left = 240 - (6 + 2 * iconWidth + 2 * digitWidth + scoreWidth);
        int centerY = 2 + maxInt(getFontHeight(scoreFont), iconHeight) / 2;
        drawTile(icons, graphics, drivers[playerTeam].teamId, left, centerY - iconHeight / 2);
        int textX;
        // Anchor 6 is VCENTER | LEFT, so the text is centred on centerY like the icons.
        drawFontString(scoreFont, graphics, score, textX = left + (2 + iconWidth + digitWidth), centerY, 6);
        drawTile(icons, graphics, drivers[1 - playerTeam].teamId, textX + (2 + scoreWidth + digitWidth), centerY - iconHeight / 2);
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
        queuedCount = wrapInt(loadQueueTail - loadQueueHead, 0, 64);
    }

    private static void processLoadQueue() {
        processNextLoad();
    }

    private static void showLoadingScreen(int style, int transition) {
        showScreen(createLoadingScreen(style), transition);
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
            unloadAudio(index);
            return;
        }
        if (kind == 655360) {
            unloadShapeAt(index);
            return;
        }
        if (kind == 720896) {
            releaseSpriteAt(index);
            return;
        }
        if (kind == 786432) {
            unloadFontAt(index);
            return;
        }
        if (kind == 851968) {
            releaseTilesAt(index);
            return;
        }
        if (kind == 65536) {
            ensureImageLoaded(index);
            return;
        }
        if (kind == 131072) {
            ensureAudioLoaded(index);
            return;
        }
        if (kind == 196608) {
            ensureShapeLoaded(index);
            return;
        }
        if (kind == 262144) {
            ensureSprite(index);
            return;
        }
        if (kind == 327680) {
            ensureFontLoaded(index);
            return;
        }
        if (kind == 458752) {
            runLoadAction(index);
            return;
        }
        if (kind == 393216) {
            ensureTiles(index);
            return;
        }
        // Control commands 1 to 6 reach this point only because their kind bits are 0 and match
        // none of the checks above.
        if (command == 1) {
            loadSettings();
            loadGame();
            Player.initTables();
            return;
        }
        if (command == 2) {
            fadeToState(261, 1);
            return;
        }
        if (command == 3) {
            openMatchScreen();
            return;
        }
        if (command == 4) {
            resetMainMenuRow();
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
        showLoadingScreen(0, 0);
    }

    private static void queueMatchLoad() {
        // The unloads are queued ahead of the loads, so they run first.
        unloadMenuResources();
        System.gc();
        clearText();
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
        showLoadingScreen(1, 28);
    }

    private static void queueReturnLoad() {
        System.gc();
        queueDelays(12);
        enqueueLoad(4);
        showLoadingScreen(1, 28);
    }

    private static void queueMenuLoad() {
        enqueueLoad(65538);
        enqueueLoad(65539);
        enqueueLoad(65540);
        System.gc();
        queueDelays(12);
        enqueueLoad(6);
        showLoadingScreen(1, 28);
    }

    private static void queueMenuReload() {
        enqueueLoad(524290);
        enqueueLoad(524291);
        enqueueLoad(524292);
        System.gc();
        queueDelays(12);
        queueCommonTiles();
        enqueueLoad(4);
        showLoadingScreen(1, 28);
    }

    private static void setTeams(Track homeInfo, int homeSetup, Track awayInfo, int awaySetup) {
        controlTypes = new int[]{homeSetup, awaySetup};
        teamTracks[0] = homeInfo;
        teamTracks[1] = awayInfo;
    }

    private static void startMatch() {
        matchStage = 0;
        setRainMode(randomChance(random, 25) ? 1 : 0);
        initRain();
        drivers = new Driver[2];
        scores = new int[2];
        injuries = new int[2];
        sendingsOff = new int[2];
        bookings = new int[2];
        matchTime = 0;
        period = 1;
        selectionPending = false;
        scores[0] = scores[1] = 0;
        ball = new Player();
        ball.reset();
        arenaId = getTeamGround(teamTracks[0].team);
        setPitchStyle(arenaId);
        drivers[0] = new Driver();
        // Both teams must exist before either init, since each receives the other as its opponent.
        // Team 0 plays side -1 and team 1 side 1.
        drivers[1] = new Driver();
        drivers[0].configure(teamTracks[0], controlTypes[0], -1, teamTracks[0].formation, drivers[1]);
        drivers[1].configure(teamTracks[1], controlTypes[1], 1, teamTracks[1].formation, drivers[0]);
        // Team 1 picks its lineup first, and team 0 is then set up from it.
        drivers[1].pickKit(-1, (byte) -1);
        drivers[0].pickKit(drivers[1].kitColor, drivers[1].kitVariant);
        attackingTeam = drivers[1];
        pauseMenuOpen = false;
        // The human controls team 1 unless gameMode is 3 without hosting.
        playerTeam = 1;
        if (gameMode == 3 && !hosting) {
            playerTeam = 0;
        }
        initCamera();
        beginMatch();
    }

    // Kick-off of a newly built match: the radar's place, the draw list of both teams and the
    // ball, then the kick-off phase.
    private static void beginMatch() {
        resetRadarPosition();
        rebuildObjects();
        beginKickOff();
    }

    private static void openMatchScreen() {
        if (gameMode == 3) {
            dirty = true;
        }
        showMatchScreen(1);
    }

    private static void setIdleState() {
        setGameState(0);
    }

    private static void resumeMatchScreen() {
        if (gameState == 2) {
            continueSwap();
            return;
        }
        showMatchScreen(1);
    }

    public static final void openPauseMenu() {
        showPauseMenu(true);
    }

    private static void showPauseMenu(boolean immediate) {
        requestPause(immediate);
    }

    private static void stepFrame() {
        if (!pauseMenuOpen) {
            if (gameMode != 3) {
                drivers[playerTeam].inputKeys = readInputKey();
            }
            boolean ready = true;
            // Linked game: both inputs come from the network frame
            if (gameMode == 3) {
                drivers[playerTeam].inputKeys = localInput;
                drivers[1 - playerTeam].inputKeys = remoteInput;
                // The game advances only on frames flagged netFrameReady, so local input alone
                // never moves a linked game.
                ready = netFrameReady;
            }
            if (ready) {
                updateGame();
            }
        }
    }

    private static final void updatePenaltyAim() {
        // aimSweep goes from 0 to 65536 and back. With aimSweepDirection 1, each call adds 65536 /
        // 20 = 3276, so 20 calls reach 65520 and the clamp supplies the 21st. The sign flips only at
        // the two ends.
        aimSweep = clampInt(aimSweep + aimSweepDirection * 65536 / 20, 0, 65536);
        if (aimSweep == 65536 || aimSweep == 0) {
            aimSweepDirection *= -1;
        }
        aimPos[0] = lerpFixed(-983040, 983040, aimSweep);
        int angle = wrapAngle(lerpFixed(-3276800, 3276800, aimSweep));
        aimPos[1] = 786432 - mulFixed(cosFixed(angle), 393216);
    }

    private static void drawPenaltyAim(Graphics graphics) {
        if (gameState == 18) {
            int aimSprite = ensureSprite(20);
            int[] buf = screenPoint;
            // fracX maps aimPos[0] from -983040..983040 onto 0..65536. fracY maps 0..786432 the
            // same way.
            int fracX = divFixed(aimPos[0] + 983040, 1966080);
            int fracY = divFixed(aimPos[1], 786432);
            project(-983040, 0, -5242880, buf);
            int left = buf[0];
            int top;
            int bottom = (top = buf[1]) + 4 - tileHeight(ensureTiles(15));
            project(983040, 0, -5242880, buf);
            int width;
            // The width is rounded down to a multiple of 6 and centred. A width of 200 gives 198,
            // starting one pixel in.
            int usable = (width = buf[0] - left) / 6 * 6;
            int start;
            int end = (start = left + (width - usable) / 2) + usable;
            drawSprite(aimSprite, graphics, 0, lerpFixed(start, end, fracX) - spriteWidth(aimSprite) / 2, lerpFixed(top, bottom, fracY) - spriteHeight(aimSprite) / 2);
        }
    }

    private static final int getPeriodLength() {
        if (matchStage == 0) {
            return 120000;
        }
        return 40000;
    }

    private static void updateGame() {
        updateBanner();
        stateTime += elapsedFrameTime();
        if (!isCheatEnabled(0)) {
            drivers[0].updateTeam();
        }
        drivers[1].updateTeam();
        ball.advance();
        updateCamera();
        if (gameState == 1) {
            // Edge checks run only while the ball is inside and nobody controls it.
            if (!ball.isInBounds() && !ball.isKeeperHolding()) {
                checkBallOut();
            }
            // The clock does not run in the shoot-out.
            if (matchStage != 2) {
                matchTime += elapsedFrameTime();
                // endPeriod leaves matchTime as it is, so the threshold grows with period. With
                // the 120000 limit, period 1 ends at 120000 and period 2 at 240000.
                if (matchTime >= period * getPeriodLength()) {
                    endPeriod();
                    return;
                }
            }
        } else {
            if (gameState == 18) {
                updatePenaltyAim();
                return;
            }
            // States 3 to 11 are timed screens that hand over after 3000. In the shoot-out every
            // one of them except 8 fades to 407.
            if (gameState >= 3 && gameState < 12 && stateTime >= 3000) {
                if (matchStage == 2) {
                    if (gameState == 8) {
                        returnToMenu();
                        return;
                    }
                    if (gameState == 11) {
                        resetShootoutCount();
                        fadeToState(407, 1);
                        return;
                    }
                    fadeToState(407, 1);
                    return;
                }
                if (gameState == 3) {
                    fadeToState(401, 1);
                    return;
                }
                if (gameState == 4) {
                    fadeToState(402, 1);
                    return;
                }
                if (gameState == 5) {
                    fadeToState(403, 1);
                    return;
                }
                if (gameState == 6) {
                    fadeToState(404, 1);
                    return;
                }
                if (gameState == 9) {
                    fadeToState(405, 1);
                    return;
                }
                if (gameState == 10) {
                    fadeToState(406, 1);
                    return;
                }
                if (gameState == 7) {
                    fadeToState(401, 1);
                    return;
                }
                if (gameState == 11) {
                    resetMatchClock();
                    fadeToState(401, 1);
                    return;
                }
                if (gameState == 8) {
                    returnToMenu();
                }
            }
        }
    }

    public static final void restartPlay() {
        // Restarts only while no banner is showing.
        if (isBannerHidden()) {
            if (gameState == 17) {
                attackingTeam.passToTarget();
                attackingTeam.enterState(0);
                attackingTeam.opponent.enterState(1);
                if (attackingTeam.controlType == 1) {
                    attackingTeam.setUserBrain(attackingTeam.passTarget.brain);
                    attackingTeam.lockUserBrain();
                }
                attackingTeam.passTarget.headHome();
            } else if (gameState == 18) {
                attackingTeam.takePenalty();
                attackingTeam.enterState(0);
                attackingTeam.opponent.enterState(1);
            } else if (gameState == 12) {
                attackingTeam.throwIn();
                attackingTeam.enterState(0);
                attackingTeam.opponent.enterState(1);
            } else {
                attackingTeam.passToTarget();
                attackingTeam.enterState(0);
                attackingTeam.opponent.enterState(1);
            }
            setGameState(1);
        }
    }

    // Checks the ball's last move against the four field edges
    private static void checkBallOut() {
        boolean penaltyMode = matchStage == 2;
        int[] pos = ball.position;
        int[] prev = ball.prevPos;
        // Only indexes 0 and 2 take part in the edge tests; index 1 is checked against 786432 at
        // the end lines. The side edges are tested first, so a step through a corner counts as a
        // side exit.
        if (intersectSegments(pos[0], pos[2], prev[0], prev[2], -3801088, -5242880, -3801088, 5242880)) {
            // In the shoot-out, any exit that is not a score is recorded as a miss.
            if (penaltyMode) {
                recordShootoutKick(false);
                return;
            }
            attackingTeam = ball.lastController.owner.opponent;
            awardThrowIn(intersectX, intersectY);
            return;
        }
        if (intersectSegments(pos[0], pos[2], prev[0], prev[2], 3801088, -5242880, 3801088, 5242880)) {
            if (penaltyMode) {
                recordShootoutKick(false);
                return;
            }
            attackingTeam = ball.lastController.owner.opponent;
            awardThrowIn(intersectX, intersectY);
            return;
        }
        if (intersectSegments(pos[0], pos[2], prev[0], prev[2], -3801088, -5242880, 3801088, -5242880)) {
            // A crossing between -983040 and 983040 scores only if either end of the step is at or
            // below 786432. Otherwise it falls through to the restart cases.
            if (inRange(intersectX, -983040, 983040) && (prev[1] <= 786432 || pos[1] <= 786432)) {
                scoreGoal(-1);
                return;
            }
            if (penaltyMode) {
                recordShootoutKick(false);
                return;
            }
            // If drivers[0] touched last, drivers[1] restarts from the corner on the ball's side.
            // Otherwise drivers[0] restarts from the middle of this end line.
            if (drivers[0] == ball.lastController.owner) {
                attackingTeam = drivers[1];
                awardCornerKick(intersectX, intersectY);
                return;
            }
            attackingTeam = drivers[0];
            awardGoalKick(0, -5242880);
            return;
        }
        if (intersectSegments(pos[0], pos[2], prev[0], prev[2], -3801088, 5242880, 3801088, 5242880)) {
            if (inRange(intersectX, -983040, 983040) && (prev[1] <= 786432 || pos[1] <= 786432)) {
                scoreGoal(1);
                return;
            }
            if (penaltyMode) {
                recordShootoutKick(false);
                return;
            }
            if (drivers[1] == ball.lastController.owner) {
                attackingTeam = drivers[0];
                awardCornerKick(intersectX, intersectY);
                return;
            }
            attackingTeam = drivers[1];
            awardGoalKick(0, 5242880);
        }
    }

    private static final void addScore(int idx) {
        scores[idx]++;
    }

    private static int getScore(int idx) {
        return scores[idx];
    }

    public static final void recordInjury(Driver team) {
        // Any side value other than 1, including -1, is counted in slot 0.
        injuries[team.goalSide == 1 ? 1 : 0]++;
    }

    public static final void recordSendingOff(Driver team) {
        sendingsOff[team.goalSide == 1 ? 1 : 0]++;
    }

    public static final void recordBooking(Driver team) {
        bookings[team.goalSide == 1 ? 1 : 0]++;
    }

    /**
     * -1 is the crossing at -5242880 and credits scores[1]. attackingTeam becomes the side
     * that did not score.
     */
    private static void scoreGoal(int crossedEnd) {
        if (crossedEnd == -1) {
            addScore(1);
            attackingTeam = drivers[0];
        } else {
            addScore(0);
            attackingTeam = drivers[1];
        }
        if (matchStage == 2) {
            recordShootoutKick(true);
            return;
        }
        setGameState(3);
        setTeamsWaiting();
        showBanner(2);
    }

    private static void awardThrowIn(int px, int z) {
        restartSpot[0] = px;
        restartSpot[1] = z;
        setGameState(4);
        setTeamsWaiting();
    }

    public static final void awardPenalty(Unit fouler, Unit fouled) {
        restartSpot[0] = 0;
        // side acts as a sign. The spot lies 4194304 toward the opponent's end, and the aim point
        // is on its end line at 5242880.
        restartSpot[1] = 4194304 * fouled.owner.opponent.goalSide;
        aimPos[0] = 0;
        aimPos[1] = 1;
        aimPos[2] = 5242880 * fouled.owner.opponent.goalSide;
        aimSweep = 0;
        aimSweepDirection = randomSign(random);
        attackingTeam = fouled.owner;
        setGameState(10);
        setTeamsWaiting();
        showBanner(5);
        setBannerUnits(fouler, fouled);
        victimTeam = null;
        offenderTeam = null;
        // offenderTeam and victimTeam are only kept for units that can no longer play.
        // rebuildTeamsAfterFoul rebuilds them at the next free kick or penalty.
        if (!fouler.canPlay()) {
            offenderTeam = fouler.owner;
        }
        if (!fouled.canPlay()) {
            victimTeam = fouled.owner;
        }
    }

    public static final void awardFreeKick(Unit fouler, Unit fouled) {
        restartSpot[0] = fouled.position[0];
        restartSpot[1] = fouled.position[2];
        attackingTeam = fouled.owner;
        setGameState(9);
        setTeamsWaiting();
        showBanner(4);
        setBannerUnits(fouler, fouled);
        victimTeam = null;
        offenderTeam = null;
        if (!fouler.canPlay()) {
            offenderTeam = fouler.owner;
        }
        if (!fouled.canPlay()) {
            victimTeam = fouled.owner;
        }
    }

    private static void awardCornerKick(int px, int py) {
        // Snaps to the corner on the ball's side. Zero counts as positive, so px 0 picks 3801088.
        restartSpot[0] = 3801088 * (px < 0 ? -1 : 1);
        restartSpot[1] = 5242880 * (py < 0 ? -1 : 1);
        setGameState(5);
        setTeamsWaiting();
    }

    private static void awardGoalKick(int px, int py) {
        restartSpot[0] = px;
        restartSpot[1] = py;
        setGameState(6);
        setTeamsWaiting();
    }

    private static final void setTeamsWaiting() {
        drivers[1].enterState(3);
        drivers[0].enterState(3);
    }

    /**
     * Jumps to the limit of period 2, so endPeriod moves to period 3 and decides the result.
     */
    private static void skipToFullTime() {
        if (matchStage <= 1) {
            period = 2;
            matchTime = period * getPeriodLength();
            endPeriod();
        }
    }

    /**
     * Ends the current period: matchTime is set to its limit, and endPeriod moves on.
     */
    private static void skipToPeriodEnd() {
        if (matchStage <= 1) {
            matchTime = period * getPeriodLength();
            endPeriod();
        }
    }

    private static final boolean isDraw() {
        if (isCupKnockout() && scores[1] == scores[0]) {
            return true;
        }
        return false;
    }

    private static final void resetMatchClock() {
        matchTime = 0;
        period = 1;
    }

    private static final void startExtraTime() {
        matchStage = 1;
        requestLineupChange();
        showBanner(3);
        setGameState(11);
    }

    private static final void resetShootoutCount() {
        matchTime = 0;
        period = -1;
    }

    private static final void startShootout() {
        matchStage = 2;
        fillArray(shootoutResults, 0);
        showBanner(3);
        setGameState(11);
    }

    private static final void endShootout() {
        showBanner(3);
        setGameState(8);
    }

    /**
     * Shoot-out turns: period counts shots taken. Even values are side 0's shots and odd values
     * side 1's, so an even period means both sides have shot equally often.
     */
    private static void nextShootoutKick() {
        period++;
        if (period % 2 == 0) {
            if (period <= 10) {
                // In the first ten shots the round ends once the lead is larger than the shots
                // each side still has. At period 6 each side has 5 - 3 = 2 left, so a lead of 3
                // ends it. After ten shots, a lead of one at an even count ends it.
                if (absValue(scores[1] - scores[0]) > 5 - period / 2) {
                    endShootout();
                    return;
                }
            } else if (absValue(scores[1] - scores[0]) == 1) {
                endShootout();
                return;
            }
        }
        attackingTeam = drivers[period % 2];
        restartSpot[0] = 0;
        restartSpot[1] = 4194304 * attackingTeam.opponent.goalSide;
        aimPos[0] = 0;
        aimPos[1] = 1;
        aimPos[2] = 5242880 * attackingTeam.opponent.goalSide;
        aimSweep = 0;
        aimSweepDirection = randomSign(random);
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        setGameState(18);
        drivers[1].enterState(9);
        drivers[0].enterState(9);
        centerCameraOnBall();
        sortByDepth();
    }

    /**
     * shootoutResults keeps side 0 at even indexes and side 1 at odd ones, which is the layout
     * drawBanner reads. 1 is a hit, -1 a miss and 0 not taken yet.
     */
    private static final void recordShootoutKick(boolean scored) {
        int index = period;
        // Only the last five shots per side are kept: a pair moves out when side 0 shoots
        if (period >= 10) {
            for (int i = 0; i < 8 && period % 2 == 0; i++) {
                shootoutResults[i] = shootoutResults[i + 2];
            }
            index = 8 + period % 2;
        }
        shootoutResults[index] = scored ? 1 : -1;
        setGameState(10);
        setTeamsWaiting();
        showBanner(6);
    }

    /**
     * Period 3 means both periods are over. A draw in regular play leads to extra time
     * (matchStage 1), and a draw there leads to the shoot-out (matchStage 2). In the shoot-out
     * only the headings change.
     */
    private static final void endPeriod() {
        if (matchStage == 0) {
            if (++period == 3) {
                if (isDraw()) {
                    startExtraTime();
                } else {
                    showBanner(3);
                    setGameState(8);
                }
            } else {
                requestLineupChange();
                showBanner(3);
                setGameState(7);
            }
        } else if (matchStage == 1) {
            if (++period == 3) {
                if (isDraw()) {
                    startShootout();
                } else {
                    showBanner(3);
                    setGameState(8);
                }
            } else {
                requestLineupChange();
                showBanner(3);
                setGameState(7);
            }
        }
        drivers[1].enterState(3);
        drivers[0].enterState(3);
    }

    private static final void returnToMenu() {
        setGameState(0);
        if (gameMode == 3) {
            linkPhase = 0;
            disconnect();
        }
        fadeToState(295, 1);
    }

    public static final void requestLineupChange() {
        selectionPending = true;
    }

    /**
     * Parks the game in state 2 and keeps the phase to go back to. resumeAfterLineupChange resumes it.
     */
    private static void parkForLineupChange(int resumeState) {
        parkedState = resumeState;
        setGameState(2);
        continueSwap();
    }

    // In a linked game the host plays side 1: the side is known from the link before the first
    // match sets playerTeam.
    private static Track localTrack() {
        return teamTracks[hosting ? 1 : 0];
    }

    private static Track remoteTrack() {
        return teamTracks[hosting ? 0 : 1];
    }

    /**
     * After setGameState, gameState equals parkedState, so the branch below re-runs the phase that
     * was parked.
     */
    private static void resumeAfterLineupChange() {
        rebuildObjects();
        setGameState(parkedState);
        if (gameState == 17) {
            beginKickOff();
        } else if (gameState == 16) {
            beginKeeperBall();
        } else if (gameState == 15) {
            beginGoalKick();
        } else if (gameState == 13) {
            beginCornerKick();
        } else if (gameState == 12) {
            beginThrowIn();
        } else if (gameState == 14) {
            beginFreeKick();
        } else if (gameState == 18) {
            beginPenaltyKick();
        }
        showMatchScreen(1);
    }

    private static void setPlayerLineup(Track track) {
        // Cleared first because resumeAfterLineupChange re-enters the phase for parkedState, which would
        // otherwise park in state 2 again.
        selectionPending = false;
        teamTracks[playerTeam] = track;
        drivers[playerTeam].buildUnits(track);
        // In a linked game the choice is sent and a waiting message shown. resumeAfterLineupChange
        // is not called from here.
        if (gameMode == 3) {
            startFormationExchange();
            buildWaitingMenu(28);
            return;
        }
        resumeAfterLineupChange();
    }

    /**
     * Every state change restarts stateTime, which the 3000 ms screens depend on.
     */
    private static void setGameState(int newState) {
        gameState = newState;
        stateTime = 0;
    }

    public static final boolean isBallLoose() {
        if (gameState == 1 && !ball.isKeeperHolding()) {
            return true;
        }
        return false;
    }

    private static void beginThrowIn() {
        if (selectionPending) {
            parkForLineupChange(12);
            return;
        }
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        setGameState(12);
        drivers[1].enterState(4);
        drivers[0].enterState(4);
        centerCameraOnBall();
        sortByDepth();
    }

    /**
     * A victimTeam whose controlType is 1 is not rebuilt. Instead it raises selectionPending, so the
     * calling phase waits for a lineup choice. Objects are rebuilt only when a team was rebuilt.
     */
    private static final void rebuildTeamsAfterFoul() {
        boolean teamsRebuilt = false;
        if (offenderTeam != null) {
            offenderTeam.buildUnits(offenderTeam.squad);
            offenderTeam = null;
            teamsRebuilt = true;
        }
        if (victimTeam != null) {
            if (victimTeam.controlType == 1) {
                selectionPending = true;
            } else {
                victimTeam.squad.reset();
                victimTeam.buildUnits(victimTeam.squad);
                teamsRebuilt = true;
            }
            victimTeam = null;
        }
        if (teamsRebuilt) {
            rebuildObjects();
        }
    }

    private static void beginPenaltyKick() {
        rebuildTeamsAfterFoul();
        if (selectionPending) {
            parkForLineupChange(18);
            return;
        }
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        setGameState(18);
        drivers[1].enterState(9);
        drivers[0].enterState(9);
        centerCameraOnBall();
        sortByDepth();
    }

    private static void beginFreeKick() {
        rebuildTeamsAfterFoul();
        if (selectionPending) {
            parkForLineupChange(14);
            return;
        }
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        setGameState(14);
        drivers[1].enterState(7);
        drivers[0].enterState(7);
        centerCameraOnBall();
        sortByDepth();
    }

    private static void beginCornerKick() {
        if (selectionPending) {
            parkForLineupChange(13);
            return;
        }
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        setGameState(13);
        drivers[1].enterState(5);
        drivers[0].enterState(5);
        centerCameraOnBall();
        sortByDepth();
    }

    public static final void cancelSelection() {
        if (matchStage == 2) {
            recordShootoutKick(false);
        }
    }

    public static final void keeperCatch(Unit keeper, int posX, int z) {
        if (matchStage == 2) {
            recordShootoutKick(false);
            return;
        }
        restartSpot[0] = posX;
        restartSpot[1] = z;
        attackingTeam = keeper.owner;
        beginKeeperBall();
    }

    private static void beginKeeperBall() {
        if (selectionPending) {
            parkForLineupChange(16);
            return;
        }
        setGameState(16);
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        drivers[1].enterState(8);
        drivers[0].enterState(8);
        centerCameraOnBall();
    }

    private static void beginGoalKick() {
        if (selectionPending) {
            parkForLineupChange(15);
            return;
        }
        ball.stopAt(restartSpot[0], 0, restartSpot[1]);
        setGameState(15);
        drivers[1].enterState(6);
        drivers[0].enterState(6);
        centerCameraOnBall();
        sortByDepth();
    }

    /**
     * Headings reset before the pending check. The ball goes to 0,0,0 with no controller, under
     * banner 1.
     */
    private static void beginKickOff() {
        setTeamsWaiting();
        if (selectionPending) {
            parkForLineupChange(17);
            return;
        }
        ball.stopAt(0, 0, 0);
        ball.controller = null;
        setGameState(17);
        drivers[1].enterState(2);
        drivers[0].enterState(2);
        showBanner(1);
        centerCameraOnBall();
        sortByDepth();
    }

    private static int matchClock() {
        // This is the clock in the top bar. 240000 of matchTime shows as 5400000; matchTime 60000
        // shows as 1350000.
        return lerpFixed(0, 5400000, divFixed(matchTime, 240000));
    }

    public static final int elapsedFrameTime() {
        // Capped at 100, so a long stall moves the match, state and banner timers by at most 100
        // per frame.
        return minInt(GameCanvas.getFrameTime(), 100);
    }

    public static final void vibrateOnKick(Driver team) {
        if (team == drivers[playerTeam]) {
            vibrateShort();
        }
    }

    private static void updateBanner() {
        if (bannerType != 0) {
            bannerTime += elapsedFrameTime();
            // Past 3000 the banner is gone and its units are released. bannerSlide and
            // isBannerFullyShown use the same 500, 2500 and 3000 marks.
            if (bannerTime > 3000) {
                hideBanner();
            }
        }
    }

    private static boolean isBannerHidden() {
        if (bannerType == 0) {
            return true;
        }
        return false;
    }

    private static boolean isBannerFullyShown() {
        if (bannerType != 0 && bannerTime > 500 && bannerTime < 2500) {
            return true;
        }
        return false;
    }

    private static void showBanner(int type) {
        bannerType = type;
        bannerTime = 0;
    }

    private static void setBannerUnits(Unit a, Unit b) {
        offender = a;
        victim = b;
    }

    private static void dismissBanner() {
        // Jumping to 2500 starts the 500 ms slide-out at once.
        bannerTime = 2500;
    }

    private static void hideBanner() {
        bannerType = 0;
        victim = null;
        offender = null;
    }

    // Slide-in during the first 500 ms, slide-out during the last 500 ms
    private static int bannerSlide() {
        // bannerTime 250 gives 32768. Anything from 500 to 2500 gives 65536, 2750 gives 32768
        // again and 3000 gives 0.
        int alpha = minInt(bannerTime * 65536 / 500, 65536);
        if (bannerTime > 2500) {
            alpha = maxInt(0, minInt((3000 - bannerTime) * 65536 / 500, 65536));
        }
        return alpha;
    }

    private static void drawBanner(Graphics graphics) {
        int font;
        int fontH = getFontHeight(font = ensureFontLoaded(41));
        int bigFont;
        int bigFontH = getFontHeight(bigFont = ensureFontLoaded(42));
        int tileSet;
        int tileW = tileWidth(tileSet = ensureTiles(11));
        int tileH = tileHeight(tileSet);
        int spriteId = ensureSprite(20);
        int boxSize = 4 + spriteWidth(spriteId);
        int barH;
        // topShift goes from barH down to 0 as the fade rises, sliding the bar down from above.
        // The bottom bar slides up the same way.
        int topShift = lerpFixed(barH = 2 * tileH, 0, bannerSlide());
        drawBlobField(graphics, 0, -topShift, 240, barH, 1787167, 3309367);
        drawColorLine(graphics, 0, -topShift + barH + 1, 239, -topShift + barH + 1, 1787167);
        int topY = barH / 2 - topShift;
        if (bannerType == 2) {
            graphics.setColor(16777215);
            drawFontString(font, graphics, getString(74), 120, topY - fontH / 2, 17);
        } else if (bannerType == 4) {
            graphics.setColor(16777215);
            drawFontString(font, graphics, getString(75), 120, topY - fontH / 2, 17);
        } else if (bannerType == 5) {
            graphics.setColor(16777215);
            drawFontString(font, graphics, getString(76), 120, topY - fontH / 2, 17);
        } else {
            drawFontString(bigFont, graphics, new StringBuffer().append("#").append(formatTime(matchClock())).toString(), 120, topY - bigFontH / 2, 17);
        }
        // Banners from state 4 up need a bar twice as tall, for two names or two shoot-out rows.
        if (bannerType >= 4) {
            barH = 4 * tileH;
        }
        int bottomShift = lerpFixed(barH, 0, bannerSlide());
        drawBlobField(graphics, 0, 320 - barH + bottomShift, 240, barH, 1787167, 3309367);
        drawColorLine(graphics, 0, 320 - barH - 2 + bottomShift, 239, 320 - barH - 2 + bottomShift, 1787167);
        int bottomY = 320 - barH / 2 + bottomShift;
        if (bannerType == 2) {
            graphics.setColor(16777215);
            drawUnitLine(graphics, ball.lastController, bottomY);
            return;
        }
        if (bannerType != 4 && bannerType != 5) {
            if (bannerType == 6) {
                // Penalty shoot-out: one row of result boxes per side
                int rowY = 320 + bottomShift - barH / 4;
                int side = 2;
                while (--side >= 0) {
                    int trackId = drivers[side].teamId;
                    drawTile(tileSet, graphics, trackId, 5, rowY - tileH / 2);
                    graphics.setColor(16777215);
                    drawFontString(font, graphics, getTeamName(trackId), 5 + (tileW + 2), rowY - fontH / 2, 20);
                    int attempt = 5;
                    while (--attempt >= 0) {
                        // attempt 4 is the rightmost box and attempt 0 the leftmost. Each box is
                        // followed by a 2 pixel gap.
                        int boxX = 237 - (5 - attempt) * (2 + boxSize);
                        fillColorRect(graphics, boxX, rowY - boxSize / 2, boxSize, boxSize, 2250018);
                        int result;
                        // 1 draws the sprite, -1 draws a bar and 0 leaves the box empty.
                        if ((result = shootoutResults[(attempt << 1) + side]) == 1) {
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
                drawTile(tileSet, graphics, drivers[1].teamId, startX, bottomY - tileH / 2);
                int textX;
                drawFontString(bigFont, graphics, text, textX = startX + (tileW + 2 + digitW), bottomY - bigFontH / 2, 20);
                drawTile(tileSet, graphics, drivers[0].teamId, textX + (2 + textW + digitW), bottomY - tileH / 2);
            }
            return;
        }
        graphics.setColor(16711680);
        // States 4 and 5 show offender in red above victim in white.
        drawUnitLine(graphics, offender, bottomY - barH / 4);
        graphics.setColor(16777215);
        drawUnitLine(graphics, victim, bottomY + barH / 4);
    }

    /**
     * Badge, label and optional marks form one row centred on the 240-pixel width; y is the row's
     * vertical centre.
     */
    private static final void drawUnitLine(Graphics g, Unit unit, int y) {
        int markTiles = ensureTiles(12);
        int markHeight = tileHeight(markTiles);
        int markWidth = tileWidth(markTiles);
        int font = ensureFontLoaded(41);
        int badgeTiles = ensureTiles(11);
        // The badge slot is 1.5 tile widths, leaving half a tile between badge and label.
        int badgeWidth = 3 * tileWidth(badgeTiles) / 2;
        int status = unit.getStatus();
        String name = unit.getName();
        int textWidth = measureString(font, name);
        int total = textWidth + badgeWidth;
        if ((status & 12) != 0) {
            total += markWidth;
        }
        if ((status & 3) != 0) {
            total += markWidth;
        }
        int x = (240 - total) / 2;
        drawTile(badgeTiles, g, unit.owner.teamId, x, y - tileHeight(badgeTiles) / 2);
        x += badgeWidth;
        drawFontString(font, g, name, x, y, 6);
        x += textWidth;
        int markY = y - markHeight / 2;
        // Bits 4 and 8 pick one mark (tile 7 if 8 is set, else 6); bits 1 and 2 pick a second
        // (tile 14 if 2 is set, else 19).
        if ((status & 12) != 0) {
            if ((status & 8) != 0) {
                drawTile(markTiles, g, 7, x, markY);
            }
            else {
                drawTile(markTiles, g, 6, x, markY);
            }
            x += markWidth;
        }
        if ((status & 3) != 0) {
            if ((status & 2) != 0) {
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
     * Stores the length in lastVectorLength as a side effect. A zero length throws ArithmeticException
     * from the long division, so callers must exclude it.
     */
    private static void normalizeVector(int[] a) {
        lastVectorLength = fixedLength(a[0], a[1]);
        a[0] = (int)(((long)a[0] << 16) / lastVectorLength);
        a[1] = (int)(((long)a[1] << 16) / lastVectorLength);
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
        int radiusSq = square(radius);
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
     * The first three entries of point are treated as a point and matrix as the transform: the
     * point is rotated by matrix's 3x3 part and matrix's translation is added. out must not be
     * point.
     */
    private static void transformPoint(int[] point, int[] matrix, int[] out) {
        out[0] = (int)(((long)point[0] * matrix[0] + (long)point[1] * matrix[3] + (long)point[2] * matrix[6]) >> 16) + matrix[9];
        out[1] = (int)(((long)point[0] * matrix[1] + (long)point[1] * matrix[4] + (long)point[2] * matrix[7]) >> 16) + matrix[10];
        out[2] = (int)(((long)point[0] * matrix[2] + (long)point[1] * matrix[5] + (long)point[2] * matrix[8]) >> 16) + matrix[11];
    }

    private static void rebuildObjects() {
        // Starts with one slot that addObject grows. The ball is added after all team units,
        // and the draw list is rebuilt at the end.
        matchObjects = new Player[1];
        drawList = null;
        drawCount = 0;
        for (int i = drivers.length; --i >= 0; ) {
            for (int j = drivers[i].units.length; --j >= 0; ) {
                addObject(drivers[i].units[j]);
            }
        }
        addObject(ball);
        sortByDepth();
    }

    private static void refreshObjects() {
        sortByDepth();
    }

    private static void sortByDepth() {
        int n = matchObjects.length;
        // The buffer is reused while large enough, so entries at drawCount and beyond may hold
        // stale objects; only the first drawCount are valid.
        if (drawList == null || drawList.length < n) {
            drawList = new Player[n];
        }
        Player[] src = matchObjects;
        Player[] dst = drawList;
        drawCount = 0;
        // update() runs on every non-null object each sort, and only those reporting isVisible()
        // afterwards are kept for drawing.
        for (int i = src.length; --i >= 0; ) {
            Player obj = src[i];
            if (obj == null)
                continue;
            obj.update();
            if (obj.isVisible()) {
                dst[drawCount++] = obj;
            }
        }
        // Selection sort from the top: each pass moves the smallest position[2] among entries 0..i
        // into slot i, so the list ends in descending z and slot drawCount-1 holds the smallest.
        for (int i = drawCount; --i >= 0; ) {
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
        if (drawList == null)
            sortByDepth();
        // Iterating downward paints the smallest z first and the largest last, so larger z lands
        // on top. Overlays for every object come first, then objects whose isDown() is true, then
        // the rest, so the last group covers the second whatever their depth.
        for (int i = drawCount; --i >= 0; ) {
            drawList[i].paintOverlay(g);
        }
        for (int i = drawCount; --i >= 0; ) {
            if (drawList[i].isDown()) {
                drawList[i].paint(g);
            }
        }
        for (int i = drawCount; --i >= 0; ) {
            if (!drawList[i].isDown()) {
                drawList[i].paint(g);
            }
        }
    }

    private static void addObject(Player obj) {
        int i = 0;
        while (i < matchObjects.length && matchObjects[i] != null)
            i++;
        // With no null slot left the array is replaced by one of twice the length; i then equals
        // the old length, which lies inside the requested size.
        if (i >= matchObjects.length) {
            matchObjects = resizeArray(matchObjects, 2 * matchObjects.length);
        }
        matchObjects[i] = obj;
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
        for (int i = matchObjects.length; --i >= 0; ) {
            Player obj = matchObjects[i];
            if (obj == null || (obj.kind & kind) == 0 || obj == excluded)
                continue;
            if (absDiff(x, obj.position[0]) < dx
                && absDiff(z, obj.position[2]) < dz) {
                return obj;
            }
        }
        return null;
    }

    private static void setPitchStyle(int groundType) {
        pitchStyle = groundType;
    }

    private static void drawBackdrop(Graphics g) {
        drawGround(g);
        drawPitchLines(g);
        drawGoalAndFlags(g, true);
    }

    private static void drawNearGoal(Graphics g) {
        drawGoalAndFlags(g, false);
    }

    private static void drawGoalAndFlags(Graphics g, boolean top) {
        int goalTiles = ensureTiles(15);
        int goalHeight = tileHeight(goalTiles);
        int flagSprite = ensureSprite(24);

        // flagAnimTime is scaled by 8/1000: flagAnimTime 250 gives 2 before wrapInt bounds it with 0
        // and 3.
        int flagFrame = wrapInt(8 * flagAnimTime / 1000, 0, 3);

        if (top) {
            project(-1048576, 0, -5242880, screenPoint);
            int x = screenPoint[0];
            project(0x100000, 0, -5242880, screenPoint);
            int w = screenPoint[0] - x;
            // Bar width is rounded down to a multiple of 6 and centred: w=100 gives w2=96 and a
            // 2-pixel inset.
            int w2 = w / 6 * 6;

            drawTiledBar(goalTiles, g, x + (w - w2) / 2, screenPoint[1] - goalHeight + 4, w2, tileHeight(goalTiles), 0, 1, 2);

            project(-3801088, 0, -5242880, screenPoint);
            drawSprite(flagSprite, g, flagFrame,
                screenPoint[0] - spriteWidth(flagSprite) / 2, screenPoint[1] - spriteHeight(flagSprite));

            project(3801088, 0, -5242880, screenPoint);
            drawSprite(flagSprite, g, flagFrame,
                screenPoint[0] - spriteWidth(flagSprite) / 2, screenPoint[1] - spriteHeight(flagSprite));
        } else {
            project(-1048576, 0, 5242880, screenPoint);
            int x = screenPoint[0];
            project(0x100000, 0, 5242880, screenPoint);
            int w = screenPoint[0] - x;
            int w2 = w / 6 * 6;

            drawTiledBar(goalTiles, g, x + (w - w2) / 2, screenPoint[1] - goalHeight + 17, w2, goalHeight, 3, 4, 5);

            project(-3801088, 0, 5242880, screenPoint);
            drawSprite(flagSprite, g, flagFrame,
                screenPoint[0] - spriteWidth(flagSprite) / 2, screenPoint[1] - spriteHeight(flagSprite));

            project(3801088, 0, 5242880, screenPoint);
            drawSprite(flagSprite, g, flagFrame,
                screenPoint[0] - spriteWidth(flagSprite) / 2, screenPoint[1] - spriteHeight(flagSprite));
        }
    }

    private static void drawPitchLines(Graphics g) {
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
        int[] coords = screenPoint;

        int lowerImage = ensureImageLoaded(7);
        int upperImage = ensureImageLoaded(8);

        project(0, 0, -5898240, coords);

        int y = coords[1];

        // Starts one image width left of the wrapped x offset so the tiled row reaches the left
        // screen edge, and tiles until x passes 240.
        int x = wrapInt(coords[0], 0, getImageWidth(lowerImage)) - getImageWidth(lowerImage);
        y -= getImageHeight(lowerImage);

        for (; x < 240; x += getImageWidth(lowerImage)) {
            drawImage(lowerImage, g, x, y, 20);
        }

        x = wrapInt(coords[0], 0, getImageWidth(upperImage)) - getImageWidth(upperImage);
        // The second row is stacked directly above the first.
        y -= getImageHeight(upperImage);

        for (; x < 240; x += getImageWidth(upperImage)) {
            drawImage(upperImage, g, x, y, 20);
        }
    }

    // Fills the pitch with alternating colored stripes, then draws the markers behind it.
    private static void drawGround(Graphics g) {
        int[] coords = screenPoint;

        int block = pitchStripeWidth(pitchStyle);
        int colorA = pitchStripeColorA(pitchStyle);
        int colorB = pitchStripeColorB(pitchStyle);

        // Stripes span z from -90.0 to +90.0 in steps of block: lod 0 gives block 5.0, 18 per
        // half, row=36, starting at z=-90.0 (-5898240). A block that does not divide 90.0 evenly
        // shortens the span.
        int row = 2 * (5898240 / block);
        int z = -row * block / 2;
        project(-3801088, 0, z, coords);
        int leftY = coords[1];
        project(3801088, 0, z, coords);
        int rightY = coords[1];
        while (--row >= 0) {
            z += block;
            project(-3801088, 0, z, coords);
            int nextLeftY = coords[1];
            project(3801088, 0, z, coords);
            int nextRightY = coords[1];
            int stripeHeight = absValue(leftY - nextLeftY);
            // Only stripes with either edge inside the 320-pixel height are filled.
            if (inRange(rightY, 0, 320) || inRange(rightY + stripeHeight, 0, 320))
            {
                // Colour alternates with the stripe index, so neighbouring stripes always differ.
                g.setColor(row % 2 == 0 ? colorA : colorB);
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
    private static int cellStartZ(int i) {
        return (i - 1) / 5 * 0x200000 - 5242880;
    }

    public  static final int cellPosZ(int cell, int fraction) {
        return mulFixed(fraction, 0x200000) + cellStartZ(cell);
    }

    /**
     * Cycles every 5 indices in steps of 1520435 (about 23.2) from -58.0: i=1 gives -58.0, i=5
     * about 34.8. For i=0, (i-1)%5 is -1, one step below -58.0.
     */
    private static int cellStartX(int i) {
        return (i - 1) % 5 * 1520435 - 3801088;
    }

    public  static final int cellPosX(int cell, int fraction) {
        return mulFixed(fraction, 1520435) + cellStartX(cell);
    }

    public  static final boolean inBounds(int x, int y) {
        // Rectangle from (-58.0, -80.0) of size 116.0 by 160.0, so centred on the origin.
        return pointInRect(-3801088, -5242880, 0x740000, 0xa00000, x, y);
    }

    public  static final int sign(int a) {
        return a >= 0 ? 1 : -1;
    }

    public  static final int[] goalCenter(int side) {
        return new int[] {
            0, side * 5242880
        };
    }

    public  static final int goalLineZ(int z) {
        return z * 5242880;
    }

    public  static final boolean inPenaltyArea(int x, int z, int side) {
        // side picks an end by its sign; z must lie between side*56.0 and side*80.0 in either
        // order, and x within 34.0 of zero.
        if (inRange(x, -2228224, 2228224) && inRangeUnordered(z, side * 3670016, side * 5242880)) {
            return true;
        }
        return false;
    }

    /**
     * lod indexes pitchStripeWidths and pairs of pitchStripeColors entries, so valid values are
     * 0..5; pitchStyle from setPitchStyle is what gets passed.
     */
    private static int pitchStripeWidth(int style) {
        return 0x10000 * pitchStripeWidths[style];
    }

    private static int pitchStripeColorA(int lod) {
        return pitchStripeColors[2 * lod];
    }

    private static int pitchStripeColorB(int lod) {
        return pitchStripeColors[1 + 2 * lod];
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
    private static void loadFallbackFont(int slot, int kind) {
        if (kind == 41) {
            loadFont(slot, 0x40, 1, 8);
        } else if (kind == 42) {
            setFontData(slot, 17, 0, 0, loadResourceBytes(53), loadResourceBytes(51));
        } else if (kind == 43) {
            setFontData(slot, 18, 0, 0, loadResourceBytes(54), loadResourceBytes(52));
        }
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        applySoundOption();
    }

    private static void setLanguage(int language) {
        languageIndex = language;
        loadStrings(46 + language);
    }

    private static void toggleVibration() {
        vibrationOn = !vibrationOn;
    }

    private static void loadSettings() {
        // Defaults are set first, so a missing store or record leaves language 0 and both flags off.
        // soundOn is not stored and always starts false here.
        setLanguage(0);
        soundOn = false;
        vibrationOn = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SettingsStore", false);
            DataInputStream dataStream = new DataInputStream(
                new ByteArrayInputStream(recordStore.getRecord(1)));
            // The store can close before parsing because the record bytes are already in memory.
            recordStore.closeRecordStore();
            setLanguage(dataStream.readInt());
            vibrationOn = dataStream.readBoolean();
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
            // Record 1 holds languageIndex as an int then vibrationOn as a boolean, the order
            // loadSettings reads.
            dataStream.writeInt(languageIndex);
            dataStream.writeBoolean(vibrationOn);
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
        // partHeaders keeps five values per part, interleaved by i (0 or 1): slots i, 2+i, 4+i,
        // 6+i, with the row count at 8+i.
        partHeaders[0 + i] = buf.readUnsignedByte();
        partHeaders[2 + i] = buf.readUnsignedByte();
        int nameLen = buf.readUnsignedByte();
        int rows = buf.readUnsignedByte();
        partHeaders[8 + i] = rows;
        buf.readFully(partNames[i] = new byte[nameLen]);
        partCounts[i] = new byte[rows];
        partData[i] = new byte[rows][];
        for (int r = 0; r < rows; r++) {
            // Each row stores a signed piece count then four bytes per piece, so counts must stay
            // within 0..127.
            byte cols = partCounts[i][r] = buf.readByte();
            buf.readFully(partData[i][r] = new byte[cols << 2]);
        }
        partHeaders[4 + i] = buf.readUnsignedByte();
        partHeaders[6 + i] = buf.readUnsignedByte();
        // Eight bytes per row.
        buf.readFully(cellTables[i] = new byte[rows << 3]);
    }

    private static final void loadPart(int slot, int id) {
        try {
            DataInputStream buf = new DataInputStream(openResourceByIndex(id));
            readPartHeader(slot, buf);
            buf.close();
        } catch (Exception e) {
        }
        // Name bytes are sprite ids offset by 17, loaded up front.
        for (int n = partNames[slot].length; --n >= 0;) {
            ensureSprite(17 + partNames[slot][n]);
        }
    }

    // Draws every piece of a composite frame; each piece is four bytes read from the end.
    public  static final void drawComposite(int slot, Graphics g, int frame, int x, int y, int anchor,
        int transform, byte[] bankMap) {
        int w = getTransformedWidth(slot, transform);
        int h = getTransformedHeight(slot, transform);
        x = alignX(x, w, anchor);
        y = alignY(y, h, anchor);
        int n = partCounts[slot][frame];
        // i starts past the last piece and walks back four bytes per piece, laid out as [y, x,
        // frame, bank]. Pieces are drawn last to first, so piece 0 ends on top. The bank byte
        // indexes bankMap, and 28 is added to get the sprite id.
        int i = n << 2;
        byte[] data = partData[slot][frame];
        for (int j = n; --j >= 0;) {
            i--;
            int sprite = ensureSprite(28 + bankMap[data[i]]);
            i--;
            int pieceFrame = data[i];
            i--;
            int pieceX = data[i];
            i--;
            int pieceY = data[i];
            drawSpriteFrame(sprite, g, pieceFrame,
                x + getAnchorX(slot, sprite, pieceX, pieceY, transform),
                y + getAnchorY(slot, sprite, pieceX, pieceY, transform), transform);
        }
    }

	/**
	 * Transforms 2 and 3 mirror horizontally. 4 to 7 swap the axes, and 5 and 7 also mirror the
	 * swapped axis. Any other value leaves x unchanged. Example: extent 40, frame width 10, x 5
	 * mirrors to 25.
	 */
	private static final int getAnchorX(int slot, int sprite, int x,
			int y, int transform) {
		switch (transform) {
		case 2:
		case 3:
			return getPartWidth(slot) - spriteWidth(sprite) - x;
		case 4:
		case 6:
			return y;
		case 5:
		case 7:
			return getPartHeight(slot) - spriteHeight(sprite) - y;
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
			return getPartHeight(image) - spriteHeight(frame) - y;
		case 4:
		case 5:
			return x;
		case 6:
		case 7:
			return getPartWidth(image) - spriteWidth(frame) - x;
		}
		return y;
	}

	public static final int getPartWidth(int id) {
		return partHeaders[0 + id];
	}

	/**
	 * Transforms 4..7 swap the axes, so the first axis reads the Y extent.
	 */
	private static int getTransformedWidth(int id, int transform) {
		switch (transform) {
		case 4:
		case 5:
		case 6:
		case 7:
			return partHeaders[2 + id];
		}
		return partHeaders[0 + id];
	}

	public static final int getPartHeight(int id) {
		return partHeaders[2 + id];
	}

	private static int getTransformedHeight(int id, int transform) {
		switch (transform) {
		case 4:
		case 5:
		case 6:
		case 7:
			return partHeaders[0 + id];
		}
		return partHeaders[2 + id];
	}

	private static int getCellAreaWidth(int id) {
		return partHeaders[4 + id];
	}

	private static int getCellAreaHeight(int id) {
		return partHeaders[6 + id];
	}

	/**
	 * Each cell takes eight bytes, and bytes 4..7 hold x, y, width and height. These are
	 * signed bytes, so values run -128..127.
	 */
	public static final int getCellWidth(int id1, int id2) {
		return cellTables[id1][6 + 8 * id2];
	}

	public static final int getCellHeight(int id1, int id2) {
		return cellTables[id1][7 + 8 * id2];
	}

	private static int getCellX(int id1, int id2) {
		return cellTables[id1][4 + 8 * id2];
	}

	/**
	 * Uses the same transform rules as getAnchorX, applied inside the slot's Z by W area.
	 */
	public static final int getTransformedCellX(int slot, int frame, int transform) {
		switch (transform) {
		case 2:
		case 3:
			return getCellAreaWidth(slot) - getCellWidth(slot, frame) - getCellX(slot, frame);
		case 4:
		case 6:
			return getCellY(slot, frame);
		case 5:
		case 7:
			return getCellAreaHeight(slot) - getCellHeight(slot, frame) - getCellY(slot, frame);
		}
		return getCellX(slot, frame);
	}

	private static int getCellY(int id1, int id2) {
		return cellTables[id1][5 + 8 * id2];
	}

	public static final int getTransformedCellY(int id1, int id2, int transform) {
		switch (transform) {
		case 1:
		case 3:
			return getCellAreaHeight(id1) - getCellHeight(id1, id2) - getCellY(id1, id2);
		case 4:
		case 5:
			return getCellX(id1, id2);
		case 6:
		case 7:
			return getCellAreaWidth(id1) - getCellWidth(id1, id2) - getCellX(id1, id2);
		}
		return getCellY(id1, id2);
	}

	/**
	 * Only ids 36 and 37 are valid, because slot must be 0 or 1 to index partHeaders.
	 */
	public static final int ensurePartLoaded(int id) {
		int slot = id - 36;
		// load the part on first use
		if (partHeaders[8 + slot] == 0) {
			loadPart(slot, id);
		}
		return slot;
	}

	/**
	 * Returns the team's colour, except that a colour equal to b is bumped by one and wrapped
	 * through wrapInt.
	 */
	public static final byte getTeamKit(int team, byte clashKit) {
		byte kit;
		return ((kit = teamKits[team]) == clashKit) ? ((byte) wrapInt(1 + kit, 0, 5)) : kit;
	}

	/**
	 * teamColors keeps a first entry at owner and an alternate at 16 + owner. The alternate is
	 * used when the first entry equals tx.
	 */
	public static final int getTeamColor(int team, int clashColor) {
		return teamColors[(teamColors[team] == clashColor) ? (16 + team) : team];
	}

	private static int getDefaultFormation(int team) {
		return teamFormations[team];
	}

	/**
	 * 16 teams of 12 entries map to strings 77..268, so index must be 0..11. Example: team 2,
	 * index 5 gives getString(106). Every call builds all 192 strings.
	 */
	public static final String getPlayerName(int team, int player) {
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
		})[team * 12 + player];
	}

	private static String getTeamLabel(int team) {
		return (new String[] { getString(269), getString(270),
				getString(271), getString(272),
				getString(273), getString(274),
				getString(275), getString(276),
				getString(277), getString(278),
				getString(279), getString(280),
				getString(281), getString(282),
				getString(283), getString(284) })[team];
	}

	private static String getTeamName(int team) {
		return (new String[] { getString(285), getString(286), getString(287),
				getString(288), getString(289), getString(290),
				getString(291), getString(292), getString(293),
				getString(294), getString(295), getString(296),
				getString(297), getString(298), getString(299), getString(300) })[team];
	}

	private static int getTeamRating(int team) {
		return teamRatings[team];
	}

	private static int getTeamGround(int team) {
		return teamGrounds[team];
	}

	/**
	 * Each team holds 12 players of 3 ratings. Example: team 1, player 2, stat 1 reads
	 * playerRatings[43].
	 */
	public static final int getPlayerRating(int team, int player, int stat) {
		return playerRatings[stat + team * 3 * 12 + player * 3];
	}

	private static int getFirstRating(int team, int player) {
		return getPlayerRating(team, player, 0);
	}

	private static int getSecondRating(int team, int player) {
		return getPlayerRating(team, player, 1);
	}

	private static int getThirdRating(int team, int player) {
		return getPlayerRating(team, player, 2);
	}

	private static void setInputKey(int keyCode) {
		inputKey = GameCanvas.keyToGameAction(keyCode);
	}

	/**
	 * While no banner shows, reading consumes a pending key, and in gameState 1 the 0xc bits of
	 * GameCanvas.keys are merged in. While a banner is fully shown, a key pressed in gameMode 0..2
	 * dismisses it. The key is dropped either way.
	 */
	private static int readInputKey() {
		if (isBannerHidden()) {
			int i;
			i = (gameState == 1 ? GameCanvas.keys & 0xc : 0) | inputKey;
			inputKey = 0;
			return i;
		}
		if ((gameMode <= 2) && isBannerFullyShown() && (inputKey != 0)) {
			dismissBanner();
		}
		inputKey = 0;
		return 0;
	}

	private static void clearText() {
		textLines = null;
	}

	/**
	 * w is the wrap width and h caps the visible height. textHeight keeps the full height for
	 * scrolling.
	 */
	private static void setText(String text, int w, int h, int style) {
		textWrapWidth = w;
		textFontId = ensureFontLoaded(41);
		textLines = splitString(wrapLines(
				text, textFontId, textWrapWidth), '\n');
		visibleTextHeight = minInt(h, textHeight = measureTextHeight());
		textScroll = 0;
		textStyle = style;
	}

	/**
	 * Null lines add no height.
	 */
	private static final int measureTextHeight() {
		int n = 0;
		for (int i = 0; i < (textLines).length; i++) {
			if ((textLines[i]) != null) {
				n += getFontHeight(textFontId);
			}
		}
		return n;
	}

	/**
	 * textScroll is a 16.16 line position: the integer part picks the first line and the fraction
	 * shifts drawing up. Example: textScroll 0x18000 with 12-pixel lines starts at line 1, drawn 6
	 * pixels higher.
	 */
	private static void drawText(Graphics g, int x, int y, boolean clip) {
		if (clip) {
			g.setClip(x, y, textWrapWidth, visibleTextHeight);
		}
		int h = getFontHeight(textFontId);
		int firstLine = textScroll >> 16;
		// The two extra lines cover the partly visible lines at the top and bottom.
		int endLine = minInt(textLines.length, 2 + firstLine
				+ visibleTextHeight / h);
		y -= (textScroll - (firstLine << 16)) * h / 65536;
		for (int i = firstLine; i < endLine; ++i) {
			String s;
			if ((s = textLines[i]) != null) {
				// Style 4 anchors each line TOP|LEFT. Other styles centre each line across the
				// width.
				if (textStyle == 4) {
					drawFontString(textFontId, g, s, x, y, 20);
				} else {
					drawFontString(textFontId, g, s, x + textWrapWidth / 2, y, 0x01 | 0x10);
				}
				y += h;
			}
		}
		// This restores the full 240x320 clip, not the caller's clip.
		if (clip) {
			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Uses the same 16.16 line units as textScroll. Example: 36 pixels of 12-pixel text gives 3 <<
	 * 16.
	 */
	private static int getMaxScrollUnits() {
		return (textHeight << 16) / getFontHeight(textFontId);
	}

	private static int getVisibleUnits() {
		return (visibleTextHeight << 16) / getFontHeight(textFontId);
	}

	private static void setScrollPos(int value) {
		textScroll = value;
	}

	private static void setGameMode(int value) {
		gameMode = value;
	}

	/**
	 * Mode 0 (round robin) and mode 1 (groups then knockout) each keep a saved in-progress flag.
	 * Other modes always report false.
	 */
	private static boolean isInProgress() {
		if (gameMode == 0) {
			return leagueInProgress;
		}
		if (gameMode == 1) {
			return cupInProgress;
		}
		return false;
	}

	private static void enterGameMode() {
		loadGame();
		pauseMenuOpen = false;
		if (gameMode == 0) {
			if (leagueInProgress) {
				showYesNoDialog(20,
						getString(301),
						4);
			} else {
				showTeamSelect();
			}
		} else if (gameMode == 1) {
			if (cupInProgress) {
				showYesNoDialog(20,
						getString(302),
						4);
			} else {
				showTeamSelect();
			}
		} else if (gameMode == 2) {
			showTeamSelect();
		} else if (gameMode == 3) {
			showTeamSelect();
			resetProtocol();
		}
	}

	private static void confirmAbandon() {
		if (gameMode == 0) {
			showYesNoDialog(21,
					getString(303),
					4);
		} else if (gameMode == 1) {
			showYesNoDialog(21,
					getString(304),
					4);
		}
	}

	private static void resumeCompetition() {
		if (gameMode == 0) {
			startLeagueRound();
		} else if (gameMode == 1) {
			startCupRound();
		}
	}

	/**
	 * The flag is cleared before saving so the saved state no longer marks the competition as in
	 * progress.
	 */
	private static void abandonCompetition() {
		if (gameMode == 0) {
			leagueInProgress = false;
			saveGame();
		} else if (gameMode == 1) {
			cupInProgress = false;
			saveGame();
		}
		showTeamSelect();
	}

	// shuffled team order with the player's own team moved to the front
	private static final int[] shuffledTeamOrder(int count) {
		// Every value 0..count-1 appears once. If the player's team lies outside that range, no
		// swap happens.
		int[] order;
		int length = (order = new int[count]).length;
		while (--length >= 0) {
			order[length] = length;
		}
		shuffleArray(competitionRandom, order, 0, count);
		for (int j = order.length; --j >= 0;) {
			if (order[j] == ownTrack().team) {
				int temp = order[0];
				order[0] = order[j];
				order[j] = temp;
				break;
			}
		}
		return order;
	}

	private static void resetLeague() {
		leagueTeams = shuffledTeamOrder(16);
		// Each row has one counter per result, indexed by wonColumn, drawnColumn and lostColumn. Rows are
		// positions in leagueTeams, not team numbers.
		leagueTable = new int[16 * resultColumns];
		leagueRound = 0;
	}

	private static void resetCup() {
		cupTeams = shuffledTeamOrder(16);
		cupTable = new int[16 * resultColumns];
		cupStage = 0;
	}

	private static void showTeamSelect() {
		subState = 1;
		if (gameMode == 2) {
			buildTeamSelectMenu(15, getString(305), PICK_TWO_TEAMS | PICK_EDITABLE, 28);
		} else {
			buildTeamSelectMenu(15, getString(306), PICK_ONE_TEAM | PICK_EDITABLE, 28);
		}
	}

	/**
	 * In mode 2, opponent is kept as opponentTeam for advanceTurn. Mode 3 stores no
	 * opponent.
	 */
	private static void startWithTeams(int team, int opponent) {
		if (gameMode == 2) {
			friendlyTeam = new Track(team, 0);
			opponentTeam = opponent;
			advanceTurn();
		} else if (gameMode == 3) {
			friendlyTeam = new Track(team, 0);
			advanceTurn();
		} else if (gameMode == 0) {
			leagueTeam = new Track(team, 0);
			resetLeague();
			leagueInProgress = true;
			saveGame();
			startLeagueRound();
		} else if (gameMode == 1) {
			cupTeam = new Track(team, 0);
			resetCup();
			cupInProgress = true;
			saveGame();
			startCupRound();
		}
	}

	private static final void advanceTurn() {
		if (gameMode != 3) {
			setTeams(
					new Track(opponentTeam, getDefaultFormation(opponentTeam)),
					0, ownTrack(), 1);
		}
		showFormationMenu();
	}

	private static final void showLeagueTable() {
		subState = 6;
		buildLeagueTable(20);
	}

	private static void nextLeagueRound() {
		if (gameMode == 0) {
			// There are 15 rounds, one per opponent among 16 teams.
			if (++leagueRound >= 15) {
				finishLeague();
			} else {
				startLeagueRound();
			}
		} else if (gameMode == 1) {
			advanceCupStage();
		}
	}

	private static final void startLeagueRound() {
		leagueMatch = 0;
		saveGame();
		nextLeagueFixture();
	}

	private static final void nextLeagueFixture() {
		// A round has eight matches, since each pairs position j with 15 - j.
		if (leagueMatch >= 8) {
			finishLeagueRound();
			return;
		}
		// round-robin pairing for the current round
		int[] a = new int[16];
		int j;
		a[0] = 0;
		// Circle method: a[0] stays fixed while the other positions rotate by the round number
		// leagueRound.
		for (int i = a.length; --i > 0;) {
			a[i] = wrapInt(i + 1 + leagueRound, 1, 16);
		}
		int temp = a[j = (leagueMatch++)];
		leagueHomeRow = temp;
		temp = a[15 - j];
		leagueAwayRow = temp;
		resolveLeagueFixture();
	}

	/**
	 * The player's position always ends in leagueAwayRow, so leagueHomeRow names the opponent for
	 * playLeagueFixture.
	 */
	private static final void resolveLeagueFixture() {
		int firstTeam = leagueTeams[leagueHomeRow];
		int secondTeam = leagueTeams[leagueAwayRow];
		if ((firstTeam == (ownTrack().team)) || (secondTeam == (ownTrack().team))) {
			if (firstTeam == (ownTrack().team)) {
				int i3 = leagueHomeRow;
				leagueHomeRow = leagueAwayRow;
				leagueAwayRow = i3;
			}
			playLeagueFixture();
			return;
		}
		simulateLeagueMatch();
	}

	private static final void playLeagueFixture() {
		Track opponent = new Track(leagueTeams[leagueHomeRow],
				getDefaultFormation(leagueTeams[leagueHomeRow]));
		Track own;
		(own = (ownTrack())).reset();
		setTeams(opponent, 0,
				own, 1);
		showFixture();
	}

	private static final void simulateLeagueMatch() {
		int firstTeam = leagueTeams[leagueHomeRow];
		int secondTeam = leagueTeams[leagueAwayRow];
		// Each side rolls its weight plus a random bonus. A gap under 5 counts as a draw.
		int firstRoll = getTeamRating(firstTeam)
				+ randomRange(competitionRandom, 0, 30);
		int secondRoll = getTeamRating(secondTeam)
				+ randomRange(competitionRandom, 0, 30);
		if (absDiff(firstRoll, secondRoll) < 5) {
			addLeagueCount(leagueHomeRow, drawnColumn);
			addLeagueCount(leagueAwayRow, drawnColumn);
		} else {
			addLeagueCount(leagueHomeRow, firstRoll > secondRoll ? wonColumn
					: lostColumn);
			addLeagueCount(leagueAwayRow, firstRoll > secondRoll ? lostColumn
					: wonColumn);
		}
		nextLeagueFixture();
	}

	private static String getLeagueRoundLabel() {
		return formatMessage(
				getString(307),
				Integer.toString(1 + leagueRound));
	}

	/**
	 * True only for the player's team.
	 */
	private static boolean isPlayerTeam(int team) {
		if (team == ownTrack().team) {
			return true;
		}
		return false;
	}

	private static int getLeagueCount(int row, int col) {
		return leagueTable[resultColumns * row + col];
	}

	private static final void addLeagueCount(int row, int col) {
		leagueTable[resultColumns * row + col]++;
	}

	// one point per draw, three per win
	private static int leaguePoints(int slot) {
		return (getLeagueCount(slot, drawnColumn)) * 1
				+ (getLeagueCount(slot, wonColumn)) * 3;
	}

	private static final void finishLeagueRound() {
		showLeagueTable();
	}

	private static final void finishLeague() {
		leagueInProgress = false;
		saveGame();
		int[] order = rangeArray(0, 16);
		int[] points = new int[16];
		int i = 16;
		while (--i >= 0) {
			points[i] = leaguePoints(i);
		}
		sortByKey(order, points);
		// The loop runs downward and keeps overwriting, so place ends at the lowest index holding
		// the player's team.
		int place = -1;
		int j = 16;
		while (--j >= 0) {
			if (isPlayerTeam(leagueTeams[order[j]])) {
				place = j;
			}
		}
		showFinalPlace(0, leagueTeams[order[place]], place, 20);
	}

	private static final void startCupRound() {
		cupMatch = 0;
		saveGame();
		nextCupFixture();
	}

	private static final void nextCupFixture() {
		// group stage: four groups of four, two matches per group each round
		if (cupStage < 3) {
			if (cupMatch >= 8) {
				finishCupRound();
				return;
			}
			int round = cupStage;
			// Example: in round 1, group 2 plays entries 8 v 10, then 9 v 11.
			int group = cupMatch % 4;
			cupHomeRow = 0;
			cupAwayRow = round + 1;
			// the second match of a group pairs the two remaining teams
			if (((cupMatch / 4) % 2) != 0) {
				int newC = 0;
				int newF = 0;
				while (newC == cupHomeRow || newC == cupAwayRow) {
					newC++;
				}
				while (newF == cupHomeRow || newF == cupAwayRow
						|| newF == newC) {
					newF++;
				}
				cupHomeRow = newC;
				cupAwayRow = newF;
			}
			cupHomeRow += (group << 2);
			cupAwayRow += (group << 2);
			cupMatch++;
			resolveCupFixture();
			return;
		}
		// knockout stage: neighbouring entries play each other
		if (cupMatch >= (cupTeams.length / 2)) {
			finishCupRound();
			return;
		}
		cupHomeRow = 2 * cupMatch;
		cupAwayRow = 2 * cupMatch + 1;
		cupMatch++;
		resolveCupFixture();
	}

	private static final void resolveCupFixture() {
		int firstTeam = cupTeams[cupHomeRow];
		int secondTeam = cupTeams[cupAwayRow];
		// The opponent's index must end in cupHomeRow for playCupFixture.
		if ((firstTeam == (ownTrack().team))
				|| (secondTeam == (ownTrack().team))) {
			if (firstTeam == (ownTrack().team)) {
				cupHomeRow = cupAwayRow;
				cupAwayRow = 0;
			}
			playCupFixture();
			return;
		}
		simulateCupMatch();
	}

	private static final void playCupFixture() {
		Track opponent = new Track(cupTeams[cupHomeRow],
				getDefaultFormation(cupTeams[cupHomeRow]));
		Track own;
		(own = ownTrack()).reset();
		setTeams(opponent, 0,
				own, 1);
		showFixture();
	}

	private static final void simulateCupMatch() {
		int n = cupTeams[cupHomeRow];
		int n2 = cupTeams[cupAwayRow];
		int value = getTeamRating(n)
				+ randomRange(competitionRandom, 0, 30);
		int value2 = getTeamRating(n2)
				+ randomRange(competitionRandom, 0, 30);
		if (absDiff(value, value2) < 5) {
			addCupCount(cupHomeRow, drawnColumn);
			addCupCount(cupAwayRow, drawnColumn);
		} else {
			addCupCount(cupHomeRow, value > value2 ? wonColumn
					: lostColumn);
			addCupCount(
					cupAwayRow,
					value > value2 ? lostColumn
							: wonColumn);
		}
		nextCupFixture();
	}

	private static String getCupRoundLabel() {
		return formatMessage(getString(308), Integer.toString(1 + cupStage));
	}

	private static int getCupCount(int row, int col) {
		return cupTable[resultColumns * row + col];
	}

	private static final void addCupCount(int row, int col) {
		cupTable[resultColumns * row + col]++;
	}

	/**
	 * Scores the same way as leaguePoints.
	 */
	private static int cupPoints(int slot) {
		return (getCupCount(slot, drawnColumn)) * 1
				+ (getCupCount(slot, wonColumn)) * 3;
	}

	private static final void finishCupRound() {
		if (cupStage < 3) {
			showCupTable();
			return;
		}
		advanceCupStage();
	}

	private static boolean isCupKnockout() {
		if (gameMode == 1 && (cupStage >= 3)) {
			return true;
		}
		return false;
	}

	/**
	 * cupStage 0..2 are group rounds. Reaching 3 builds the last eight, 4 the last four and 5 the
	 * final pair, and 6 judges the final.
	 */
	private static final void advanceCupStage() {
		if (++cupStage >= 3) {
			if (cupStage == 3) {
				// rank each group, then cross the winners with the runners-up
				int[] order = rangeArray(0, 16);
				int[] scores = new int[16];
				int length = order.length;
				while (--length >= 0) {
					scores[length] = cupPoints(length);
				}
				// Each group of four is sorted on its own, and only two entries from each group go
				// through.
				sortByKeyRange(order, scores, 0, 4);
				sortByKeyRange(order, scores, 4, 8);
				sortByKeyRange(order, scores, 8, 12);
				sortByKeyRange(order, scores, 12, 16);
				int[] winners = { cupTeams[order[0]], cupTeams[order[9]], cupTeams[order[4]], cupTeams[order[13]],
						cupTeams[order[8]], cupTeams[order[1]], cupTeams[order[12]], cupTeams[order[5]] };
				boolean found = false;
				int i2 = winners.length;
				while (--i2 >= 0) {
					if ((winners[i2]) != (ownTrack().team)) {
						continue;
					}
					int tmp = winners[0];
					winners[0] = winners[i2];
					winners[i2] = tmp;
					found = true;
					break;
				}
				// If the player's team is not among the qualifiers, the cup ends as a loss.
				if (found) {
					cupTeams = winners;
					cupTable = new int[cupTeams.length * resultColumns];
					startCupRound();
					return;
				}
				loseCup();
				return;
			}
			if (cupStage == 4) {
				// The comparison is strict, so a tie sends the second entry of each pair through.
				int[] mappedWinners = { cupTeams[cupPoints(0) > cupPoints(1) ? 0 : 1],
						cupTeams[cupPoints(2) > cupPoints(3) ? 2 : 3],
						cupTeams[cupPoints(4) > cupPoints(5) ? 4 : 5],
						cupTeams[cupPoints(6) > cupPoints(7) ? 6 : 7] };
				boolean found = false;
				int i2 = mappedWinners.length;
				while (--i2 >= 0) {
					if ((mappedWinners[i2]) != (ownTrack().team)) {
						continue;
					}
					int tmp = mappedWinners[0];
					mappedWinners[0] = mappedWinners[i2];
					mappedWinners[i2] = tmp;
					found = true;
					break;
				}
				if (found) {
					cupTeams = mappedWinners;
					cupTable = new int[cupTeams.length * resultColumns];
					startCupRound();
					return;
				}
				loseCup();
				return;
			}
			if (cupStage == 5) {
				int[] mappedWinners = { cupTeams[cupPoints(0) > cupPoints(1) ? 0 : 1],
						cupTeams[cupPoints(2) > cupPoints(3) ? 2 : 3] };
				boolean found = false;
				int i2 = mappedWinners.length;
				while (--i2 >= 0) {
					if ((mappedWinners[i2]) != (ownTrack().team)) {
						continue;
					}
					int tmp = mappedWinners[0];
					mappedWinners[0] = mappedWinners[i2];
					mappedWinners[i2] = tmp;
					found = true;
					break;
				}
				if (found) {
					cupTeams = mappedWinners;
					cupTable = new int[cupTeams.length * resultColumns];
					startCupRound();
					return;
				}
				loseCup();
				return;
			}
			// The final needs a strictly higher score, so a tied final is a loss.
			if (cupPoints(0) > cupPoints(1)) {
				winCup();
				return;
			}
			loseCup();
			return;
		}
		startCupRound();
	}

	private static final void showCupTable() {
		subState = 8;
		buildCupTable(20);
	}

	private static final void winCup() {
		cupInProgress = false;
		saveGame();
		showFinalPlace(1, ownTrack().team, 0, 20);
	}

	private static final void loseCup() {
		cupInProgress = false;
		saveGame();
		String title = getString(309);
		// The text differs for elimination in the groups (cupStage 3) versus the knockout rounds.
		String desc = (cupStage == 3) ? getString(310) : getString(311);
		showMessage(24, title, desc,
				20);
	}

	private static void resetMenuA() {
		subState = 0;
		setIdleState();
		fadeToState(255, 4);
	}

	private static void resetMenuB() {
		subState = 0;
		setIdleState();
		queueReturnLoad();
	}

    private static void resetMenu() {
        subState = 0;

        disconnect();
        fadeToState(256, 28);
    }

    private static boolean isMenuActive() {
        if (subState != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void showFixture() {
        subState = 3;
        buildFixtureMenu(teamTracks[1].team, teamTracks[0].team, 20);
    }

    private static void continueFromFixture() {
        showFormationMenu();
    }

    private static void showFormationMenu() {
        subState = 2;
        buildFormationMenu(
            ownTrack(), 20);
    }

    private static void continueFromFormation() {
        showLineupMenu();
    }

    private static void showLineupMenu() {
        subState = 7;
        showLineup();
    }

    private static void continueSwap() {
        // With gameMode at 3, linkPhase is reset to 0 before the menu refreshes.
        if (gameMode == 3) {
            linkPhase = 0;
        }
        showLineup();
    }

    private static final void showLineup() {
        buildLineupMenu(
            ownTrack(), 20);
    }

    private static void confirmLineup(Track track) {
        // subState 4 is checked before gameMode, so it wins when both match.
        if (subState == 4) {
            setPlayerLineup(track);
        } else if (gameMode == 3) {
            startTeamExchange();
            buildWaitingMenu(28);
        } else if (subState == 7) {
            enterGame();
        }
    }

    private static void choosePlayerForSlot(int slot) {
        buildPlayerChoiceMenu(
            ownTrack(), slot, ownTrack().playerAt(slot), 20);
    }

    private static void setLineupSlot(int slot, int player) {
        // An player of -1 leaves the pair unchanged, but the menu still refreshes.
        if (player != -1) {
            ownTrack().putPlayer(slot, player);
        }
        showLineup();
    }

    private static void enterGame() {
        subState = 4;
        queueMatchLoad();
    }

    private static void recordMatchResult() {
        int homeScore = getScore(0);
        int awayScore = getScore(1);
        if (gameMode == 0) {
            // A tie stores drawnColumn. Otherwise the higher of counters 0 and 1 gets wonColumn and the
            // lower gets lostColumn, and the second call receives the mirrored outcome.
            addLeagueCount(
                leagueHomeRow,
                homeScore == awayScore ? drawnColumn : (homeScore > awayScore ? wonColumn : lostColumn));
            addLeagueCount(
                leagueAwayRow,
                homeScore == awayScore ? drawnColumn : (homeScore > awayScore ? lostColumn : wonColumn));
        } else if (gameMode == 1) {
            addCupCount(
                cupHomeRow,
                homeScore == awayScore ? drawnColumn : (homeScore > awayScore ? wonColumn : lostColumn));
            addCupCount(cupAwayRow, homeScore == awayScore ? drawnColumn
                    : (homeScore > awayScore ? lostColumn : wonColumn));
        }
        showResults(1);
    }

    private static void showResults(int transition) {
        playMusic(44);
        subState = 5;
        buildStatsMenu(transition);
    }

    private static void nextFixture() {
        if (gameMode == 0) {
            nextLeagueFixture();
        } else if (gameMode == 1) {
            nextCupFixture();
        } else {
            buildMainMenu(28);
        }
    }

    private static void resumeFromPause() {
        // Clearing the flag first lets the screen shown below raise a new prompt. subState picks
        // which screen to restore, and states not listed show nothing.
        pauseMenuOpen = false;
        if (subState == 4) {
            resumeMatchScreen();
        } else if (subState == 2) {
            showFormationMenu();
        } else if (subState == 3) {
            showFixture();
        } else if (subState == 5) {
            showResults(20);
        } else if (subState == 6) {
            showLeagueTable();
        } else if (subState == 8) {
            showCupTable();
        } else if (subState == 7) {
            showLineupMenu();
        }
    }


    private static boolean canSave() {
        return true;
    }

    // ---- Persistence ----
    private static void writeSaveData(DataOutputStream dataOutputStream) throws IOException {
        // readSaveData reads the same fields in the same order behind the same flags. A change
        // here must be mirrored there, or existing records misread.
        dataOutputStream.writeBoolean(leagueInProgress);
        if (leagueInProgress) {
            dataOutputStream.writeInt(leagueRound);
            writeIntArray(dataOutputStream, leagueTable);
            leagueTeam.writeTrack(dataOutputStream);
            writeIntArray(dataOutputStream, leagueTeams);
        }
        dataOutputStream.writeBoolean(cupInProgress);
        if (cupInProgress) {
            dataOutputStream.writeInt(cupStage);
            writeIntArray(dataOutputStream, cupTable);
            cupTeam.writeTrack(dataOutputStream);
            writeIntArray(dataOutputStream, cupTeams);
        }
    }

    private static void readSaveData(DataInputStream dataInputStream) throws IOException {
        // If a read fails part way, the fields already read keep their new values, because
        // loadGame swallows the exception.
        leagueInProgress = dataInputStream.readBoolean();
        if (leagueInProgress) {
            leagueRound = dataInputStream.readInt();
            leagueTable = readIntArray(dataInputStream);
            leagueTeam = Track.readTrack(dataInputStream);
            leagueTeams = readIntArray(dataInputStream);
        }
        cupInProgress = dataInputStream.readBoolean();
        if (!cupInProgress) {
            return;
        }
        cupStage = dataInputStream.readInt();
        cupTable = readIntArray(dataInputStream);
        cupTeam = Track.readTrack(dataInputStream);
        cupTeams = readIntArray(dataInputStream);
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

    private static Track ownTrack() {
        // gameMode values 0 and 1 select the entries that writeSaveData persists. Any other
        // value uses friendlyTeam, which is not saved.
        if (gameMode == 0) {
            return leagueTeam;
        }
        if (gameMode == 1) {
            return cupTeam;
        }
        return friendlyTeam;
    }

    private static int ownTeam() {
        return ownTrack().team;
    }

    private static int ownFormation() {
        return ownTrack().formation;
    }

    private static String currentRoundLabel() {
        if (gameMode == 0) {
            // leagueRound is shown 1-based.
            return formatMessage(getString(312), Integer.toString(leagueRound + 1));
        }
        // cupStage 0..2 gets a numbered label and 3..5 a fixed string. Values above 5 index
        // past the array.
        if (cupStage < 3) {
            return formatMessage(getString(312), Integer.toString(cupStage + 1));
        }
        return new String[]{getString(313), getString(314), getString(315)}[cupStage - 3];
    }

    // Applies a received packet according to the current link phase
    private static void handleMessage() {
        // The host steps through phases 1, 3 and 5 and the client through 2, 4 and 6,
        // mirroring each other. Byte 0 has already matched inSequence in pollInput, and the payload
        // starts at byte 2.
        if (hosting) {
            if (linkPhase == 1) {
                opponentTeam = inPacket[2];
                byte formation = inPacket[3];
                // The received track goes into the first config here, and the client puts its own
                // entry first, so both sides place the client's track first.
                setTeams(new Track(opponentTeam, formation), 1, ownTrack(), 1);
                linkPhase = 3;
                return;
            }
            if (linkPhase == 3) {
                int[] lineup = remoteTrack().lineup;
                int slot = lineup.length;
                while (--slot >= 0) {
                    // Each value is copied from one signed byte, so only -128..127 survive the
                    // transfer. The array length decides how many payload bytes are read.
                    lineup[slot] = inPacket[2 + slot];
                }
                if (subState == 4) {
                    linkPhase = 7;
                    // 1 - playerTeam picks the other side's driver, so playerTeam must be 0 or 1
                    // here.
                    drivers[1 - playerTeam].buildUnits(remoteTrack());
                    resumeAfterLineupChange();
                    return;
                }
                linkPhase = 0;
                enterGame();
                return;
            }
            if (linkPhase == 5) {
                remoteTrack().formation = inPacket[2];
                linkPhase = 3;
                return;
            }
            // Any other phase carries the peer's input key at offset 2.
            remoteInput = readIntAt(inPacket, 2);
            return;
        }
        if (linkPhase == 2) {
            opponentTeam = inPacket[2];
            byte formation = inPacket[3];
            Track track = new Track(opponentTeam, formation);
            setTeams(ownTrack(), 1, track, 1);
            // Seeding from the received byte makes this side's random sequence follow the seed the
            // peer sent.
            random.setSeed(inPacket[4]);
            linkPhase = 4;
            return;
        }
        if (linkPhase == 4) {
            int[] lineup = remoteTrack().lineup;
            int slot = lineup.length;
            while (--slot >= 0) {
                lineup[slot] = inPacket[2 + slot];
            }
            if (subState == 4) {
                linkPhase = 7;
                drivers[1 - playerTeam].buildUnits(remoteTrack());
                resumeAfterLineupChange();
                return;
            }
            linkPhase = 0;
            enterGame();
            return;
        }
        if (linkPhase == 6) {
            remoteTrack().formation = inPacket[2];
            linkPhase = 4;
            return;
        }
        remoteInput = readIntAt(inPacket, 2);
    }

    private static int pollInput() {
        int linkStatus = transfer();
        if (linkStatus == 0) {
            if (linkPhase != 0) {
                // A packet is handled only when its first byte matches inSequence. On a mismatch the
                // state is left untouched and netFrameReady stays false.
                netFrameReady = (inPacket[0] & 255) == inSequence;
                if (netFrameReady) {
                    dirty = false;
                    handleMessage();
                    nextSequence();
                }
            }
            return 0;
        }
        netFrameReady = false;
        if (subState == 4) {
            // During play, a result of 7 raises the prompt only when gameState isn't 2 and dirty
            // is clear, and each accepted packet clears dirty. Other nonzero results always try. A
            // pending confirm or an active fade suppresses both.
            if (!pauseMenuOpen && !isFading(-1) && (linkStatus != 7 || gameState != 2 && !dirty)) {
                requestPause(false);
            }
        } else if (linkStatus != 7 && linkState == 5) {
            requestPause(true);
        }
        return linkStatus;
    }

    private static boolean canPause() {
        if (subState == 4) {
            if (gameState != 0 && gameState != 2 && !pauseMenuOpen) {
                return true;
            }
        } else if (gameMode == 3) {
            if (linkState == 5 && !pauseMenuOpen) {
                return true;
            }
        }
        return false;
    }

    private static void requestPause(boolean immediate) {
        if (!canPause()) {
            return;
        }
        // pauseMenuOpen blocks repeat prompts until resumeFromPause clears it.
        pauseMenuOpen = true;
        if (immediate) {
            buildPauseMenu(0);
        } else {
            fadeToState(270, 1);
        }
    }

    private static String expandTemplate(String template) {
        return replaceAll(
                replaceAll(replaceAll(
                        replaceAll(
                                replaceAll(replaceAll(replaceAll(template, "%L", getString(316)), "%R",
                                        getString(317)), "%A", getString(318)),
                                "%S", getString(319)),
                        "%C", getString(320)),
                "%I", getString(321)),
                "%N", getString(322));
    }

    // ---- Math helpers ----
    public static final int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return value < 0 ? -value : value;
    }

    private static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    private static int maxInt(int i, int max) {
        return i > max ? i : max;
    }

    public static final boolean sameSign(int i, int j) {
        // Zero counts as positive, as in sign2.
        return (i < 0) == (j < 0);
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



    public static final int randomRange(Random rng, int min, int max) {
        // The result lies in [min, max): the remainder of nextInt() has a magnitude below max -
        // min, so Math.abs cannot overflow. max equal to min throws ArithmeticException.
        return min + Math.abs(rng.nextInt() % (max - min));
    }

    private static boolean randomBool(Random rng) {
        return (rng.nextInt() & 1) == 1;
    }

    public static final boolean randomChance(Random rng, int pct) {
        // A pct of 0 never succeeds, and a pct of 100 or more always does.
        return randomRange(rng, 0, 100) < pct;
    }

    private static int randomSign(Random rng) {
        return randomBool(rng) ? -1 : 1;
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
        int minutes = (ms / 1000) / 60;
        int seconds = (ms / 1000) % 60;
        return new StringBuffer().append(padLeft(Integer.toString(minutes), 2, '0')).append(":").append(padLeft(Integer.toString(seconds), 2, '0')).toString();
    }

    private static void queueMatchStart() {
        enqueueLoad(458752);
    }

    private static void runLoadAction(int action) {
        switch (action) {
            case 0:
                resetMatchClock();
                beginMatch();
                return;
            default:
                return;
        }
    }


    private static void drawSegment(Graphics graphics, int x1, int y1, int z1, int x2, int y2, int z2) {
        // Depth is capped at a fixed distance past cameraPos[2] before projecting.
        int z1Adjusted = minInt(z1, cameraPos[2] + 5242880);
        int z2Adjusted = minInt(z2, cameraPos[2] + 5242880);
        int[] outCoords = screenPoint;
        project(x1, y1, z1Adjusted, outCoords);
        int sx1 = outCoords[0];
        // screenPoint is shared, so the first point is copied out before the second projection
        // overwrites it.
        int sy1 = outCoords[1];
        project(x2, y2, z2Adjusted, outCoords);
        graphics.drawLine(sx1, sy1, outCoords[0], outCoords[1]);
    }

    private static void drawRay(Graphics graphics, int x1, int y1, int z1) {
        int clampedZ = minInt(z1, cameraPos[2] + 5242880);
        int[] array = screenPoint;
        // The start point is whatever the last project left in screenPoint, so this must
        // follow a projection of the ray's origin.
        int fromX = array[0];
        int fromY = array[1];
        project(x1, y1, clampedZ, array);
        graphics.drawLine(fromX, fromY, array[0], array[1]);
    }

    private static void drawCircle(Graphics g, int x, int y, int z, int radius) {
        drawArc(g, x, y, z, radius, 0, 360);
    }

    private static void drawArc(Graphics g, int x, int y, int z, int radius, int startAngle, int arcAngle) {
        drawArcFill(g, x, y, z, radius, startAngle, arcAngle, true);
    }

    private static void drawArcFill(Graphics g, int x, int y, int z, int radius, int startAngle, int arcAngle, boolean outline) {
        int[] screenPos = screenPoint;
        project(x, y, z, screenPos);
        int centerSX = screenPos[0];
        int centerSY = screenPos[1];
        project(x + radius, y, z, screenPos);
        // Radii come from projecting points one radius away, along x for the horizontal radius and
        // along -z for the vertical. The arc box is twice each radius.
        int rx = absValue(centerSX - screenPos[0]);
        project(x, y, z - radius, screenPos);
        int rz = absValue(centerSY - screenPos[1]);
        if (outline) {
            g.drawArc(centerSX - rx, centerSY - rz, rx * 2, rz * 2, startAngle, arcAngle);
        } else {
            g.fillArc(centerSX - rx, centerSY - rz, rx * 2, rz * 2, startAngle, arcAngle);
        }
    }


    private static void drawMatchScene(Graphics g) {
        // Later calls paint over earlier ones, so the rain ends up on top.
        drawBackdrop(g);
        drawPenaltyAim(g);
        renderObjects(g);
        drawNearGoal(g);
        drawRain(g);
    }

    private static void updateCamera() {
        flagAnimTime += GameCanvas.getFrameTime();
        // The camera follows the attacking team's pass target only when gameState is 12..16 and
        // attackingTeam is drivers[playerTeam]. Otherwise it tracks the ball's controller or,
        // without one, the ball itself.
        if (gameState < 12 || gameState >= 17 || attackingTeam != drivers[playerTeam]) {
            if (ball.controller == null) {
                setCameraTarget(ball.position[0], ball.position[2]);
                moveCameraTowardTarget(200);
                return;
            }
            setCameraTarget(ball.controller.position[0], ball.controller.position[2]);
            moveCameraTowardTarget(500);
            return;
        }
        setCameraTarget(attackingTeam.passTarget.position[0], attackingTeam.passTarget.position[2]);
        moveCameraTowardTarget(500);
    }

    // ---- Rain ----
    private static void setRainMode(int mode) {
        rainMode = mode;
    }

    private static void initRain() {
        if (rainMode == 0) {
            return;
        }
        // All 64 particles start on the same speed index, and each draws its own index only at its
        // first respawn.
        byte speedIndex = (byte) randomRange(rainRandom, 0, rainSpeeds.length);
        int i = 64;
        while (true) {
            int index = i - 1;
            if (index >= 0) {
                resetRainDrop(index, speedIndex);
                i = index;
            } else {
                return;
            }
        }
    }

    private static final void resetRainDrop(int i, byte life) {
        rainX[i] = (short) randomRange(rainRandom, 0, 240);
        rainY[i] = (short) randomRange(rainRandom, 0, 320);
        rainLife[i] = life;
    }

    private static void drawRain(Graphics g) {
        // Only mode 1 draws, while initRain fills positions for any nonzero mode.
        if (rainMode != 1) {
            return;
        }
        g.setColor(3193048);
        int i = 64;
        while (--i >= 0) {
            // Java evaluates arguments left to right, so the line starts at the old position and
            // the compound assignments then move the particle: x drops by half the speed and y
            // grows by the full speed, e.g. speed 5 gives x -= 2 and y += 5.
            g.drawLine(rainX[i], rainY[i], rainX[i] -= rainSpeeds[rainLife[i]] / 2,
                    rainY[i] += rainSpeeds[rainLife[i]]);
            // The life byte is both the speed index and the remaining lifetime, so a particle
            // slows as it ages (indices 5 down to 0 read 5,5,4,4,3,3) and respawns once it drops
            // below 0; new indices come from 0..5, which keeps the lookup in bounds.
            if (--rainLife[i] < 0) {
                resetRainDrop(i, (byte) randomRange(rainRandom, 0, rainSpeeds.length));
            }
        }
    }

    // ---- Menu builders ----
    private static void showMatchScreen(int transition) {
        playMusic(45);
        int matchScreen = createPlainScreen();
        if (gameMode == 3) {
            linkPhase = 7;
        }
        showScreen(matchScreen, transition);
    }

    // ---- Panel builders ----
    private static void showFinalPlace(int competition, int team, int place, int transition) {
        int frameHandle = createTitledScreen(24, getString(22));
        setShowHeader(false);
        setChildScreen(frameHandle, createPlaceScreen(24, competition, team, place));
        setSoftkeyTarget(frameHandle, 0, 11);
        showScreen(frameHandle, transition);
    }

    private static void buildLineupMenu(Track track, int transition) {
        int iOpenTitled = createTitledScreen(22, getString(23));
        setShowHeader(false);
        lineupHandle = createLineupScreen(22, track);
        setChildScreen(iOpenTitled, lineupHandle);
        showScreen(iOpenTitled, transition);
    }

    private static void buildPlayerChoiceMenu(Track track, int slot, int current, int transition) {
        int frameHandle = createTitledScreen(23, getString(24));
        setShowHeader(false);
        playerPickerHandle = createChoiceScreen(23, track, slot, current);
        setChildScreen(frameHandle, playerPickerHandle);
        setSoftkeyTarget(frameHandle, 1, 10);
        showScreen(frameHandle, transition);
    }

    private static void buildTeamSelectMenu(int screen, String title, int pickerFlags, int transition) {
        int iOpenTitled = createTitledScreen(screen, title);
        setShowHeader(false);
        screenHandle = createTeamPicker(screen, pickerFlags);
        setChildScreen(iOpenTitled, screenHandle);
        setSoftkeyTarget(iOpenTitled, 1, 10);
        showScreen(iOpenTitled, transition);
    }

    private static void buildFixtureMenu(int ownTeam, int opponentTeam, int transition) {
        int iOpenTitled = createTitledScreen(16, currentRoundLabel());
        setShowHeader(false);
        int fixtureSlot = createTeamPicker(16, PICK_TWO_TEAMS);
        setSlotValues(ownTeam, opponentTeam);
        setChildScreen(iOpenTitled, fixtureSlot);
        setSoftkeyTarget(iOpenTitled, 0, 11);
        setSoftkeyTarget(iOpenTitled, 1, 16);
        showScreen(iOpenTitled, transition);
    }

    private static void buildLeagueTable(int transition) {
        buildStandingsTable(false, transition);
    }

    private static void buildStandingsTable(boolean isCup, int transition) {
        int iOpenTitled = createTitledScreen(19, isCup ? getCupRoundLabel() : getLeagueRoundLabel());
        setShowHeader(false);
        // W, T and L line up with the count columns written at indices 2..4.
        String[] labels = {"", getString(25), "W", "T", "L", "P"};
        // The widest team name is picked by character count among teams 0..3. On a tie the higher
        // index stays.
        int widestTeam = 0;
        int longestLength = 0;
        for (int i = 3; i >= 0; i--) {
            int nameLength = getTeamName(i).length();
            if (nameLength > longestLength) {
                longestLength = nameLength;
                widestTeam = i;
            }
        }
        // Drop the W/T/L columns when the widest row does not fit the screen
        boolean wide = labels.length * 2 * 2 + measureString(ensureFontLoaded(41),
                getTeamName(widestTeam) + "00000000" + Integer.toString(labels.length)) < 232;
        if (!wide) {
            // The narrow layout keeps only rank, name and P. The score is still written to the
            // last column.
            labels = new String[]{"", getString(25), "P"};
        }
        int table = createTable(labels.length);
        setRowCount(isCup ? 4 : 16);
        setColumn(0, labels[0], 24);
        int col = labels.length;
        while (--col >= 1) {
            setColumn(col, labels[col], 20);
        }
        int playerRow = 0;
        if (isCup) {
            int n = 4;
            int[] order = rangeArray(0, n);
            int[] keys = new int[16];
            int k = 16;
            while (k-- > 0) keys[k] = cupPoints(k);
            sortByKey(order, keys);
            for (int r = n; r-- > 0; ) {
                int position = order[r];
                int team = cupTeams[position];
                setCell(r, 0, Integer.toString(r + 1));
                setCell(r, 1, getTeamName(team));
                setCell(r, labels.length - 1, padLeft(Integer.toString(cupPoints(position)), 2, '0'));
                if (wide) {
                    // Writes resultColumns columns starting at index 2, which matches the six-column
                    // header only while resultColumns is 3.
                    for (int cs = resultColumns; cs-- > 0; )
                        setCell(r, 2 + cs, padLeft(Integer.toString(getCupCount(position, cs)), 2, '0'));
                }
                setRowStyle(r, isPlayerTeam(team) ? 1 : 0);
            }
        } else {
            int n = 16;
            int[] order = rangeArray(0, n);
            int[] keys = new int[16];
            int k = 16;
            while (k-- > 0) keys[k] = leaguePoints(k);
            sortByKey(order, keys);
            for (int r = n; r-- > 0; ) {
                int position = order[r];
                int team = leagueTeams[position];
                setCell(r, 0, Integer.toString(r + 1));
                setCell(r, 1, getTeamName(team));
                setCell(r, labels.length - 1, padLeft(Integer.toString(leaguePoints(position)), 2, '0'));
                if (wide) {
                    for (int cs = resultColumns; cs-- > 0; )
                        setCell(r, 2 + cs, padLeft(Integer.toString(getLeagueCount(position, cs)), 2, '0'));
                }
                setRowStyle(r, isPlayerTeam(team) ? 1 : 0);
                // Rows run from the bottom up, so playerRow ends at the top-most flagged row,
                // or 0 if none is flagged. setTopRow then scrolls there.
                if (isPlayerTeam(team)) playerRow = r;
            }
        }
        setChildScreen(iOpenTitled, table);
        setSoftkeyTarget(iOpenTitled, 0, 11);
        setSoftkeyTarget(iOpenTitled, 1, 16);
        showScreen(iOpenTitled, transition);
        if (!isCup) {
            setTopRow(playerRow);
        }
    }

   private static int commandIconFor(int command) {
      // Commands that are not listed get type 2. Commands 42, 44 and 45 share type 4 with command
      // 17.
      switch(command) {
      case 7:
      case 15:
         return 3;
      case 10:
         return 1;
      case 11:
         return 0;
      case 16:
         return 5;
      case 17:
      case 42:
      case 44:
      case 45:
         return 4;
      default:
         return 2;
      }
   }

   private static void buildCupTable(int transition) {
      buildStandingsTable(true, transition);
   }

   private static void buildFormationMenu(Track track, int transition) {
      int title = createTitledScreen(17, getString(26));
      setShowHeader(false);
      // The handle is kept in formationHandle, so the slot created here can still be reached after
      // this method returns.
      formationHandle = createDetailScreen(17, track);
      setChildScreen(title, formationHandle);
      setSoftkeyTarget(title, 1, 16);
      showScreen(title, transition);
   }

   private static void buildPauseMenu(int transition) {
      String[] items = new String[]{getString(27), getString(28), getString(29), getString(30)};
      int title = createFrameScreen(4);
      setDarkBackground(true);
      pauseMenuHandle = createListScreen(4);
      // The four rows send pauseMenuCommands 0, 2, 3 and 6, which are the commands handled for screen 4.
      // The number of items must match the number of ids.
      setListItems(items, pauseMenuCommands);
      setListIndex(pauseMenuRow);
      setChildScreen(title, pauseMenuHandle);
      setSoftkeyTarget(title, 1, 10);
      showScreen(title, transition);
   }

   private static void buildLanguageMenu(boolean withBack, int transition) {
      int title = createFrameScreen(withBack?1:0);
      setDarkBackground(true);
      int list = createListScreen(withBack?1:0);
      int[] ids = new int[5];

      // The ids 51 to 55 line up with the five languageNames. Screens 0 and 1 subtract 51 to get
      // the language index, so id 53 selects index 2.
      for(int index = 0; index < 5; ++index) {
         ids[index] = 51 + index;
      }

      setListItems(languageNames, ids);
      setListIndex(languageIndex);
      // Only the variant on screen 1 gets a back command. Screen 0 can only be left by picking a
      // language.
      if(withBack) {
         setSoftkeyTarget(title, 1, 10);
      }

      setChildScreen(title, list);
      showScreen(title, transition);
   }

   private static final void buildModeMenu(int transition) {
      String[] items = new String[]{getString(31), getString(32), getString(33)};
      int title = createFrameScreen(14);
      setDarkBackground(true);
      modeMenuHandle = createListScreen(14);
      // The rows send modeMenuCommands 20 to 22, which screen 14 turns into gameMode 0 to 2 by
      // subtracting 20.
      setListItems(items, modeMenuCommands);
      setListIndex(modeMenuRow);
      setChildScreen(title, modeMenuHandle);
      setSoftkeyTarget(title, 1, 10);
      showScreen(title, transition);
   }

   private static final void setMainMenuItems() {
      String[] items = new String[]{
              getString(34),
              getString(35),
              getString(36),
              getString(28),
              getString(29),
              getString(37),
              getString(38)
      };
      String[] names = new String[mainMenuCommands.length];
      int[] ids = new int[mainMenuCommands.length];
      int count = 0;

      // names and ids are sized from mainMenuCommands, while the loop runs over items. Both arrays
      // must have the same length, which is currently 7. count always equals index here.
      for(int index = 0; index < items.length; ++index) {
         names[count] = items[index];
         // The id sent for each row is the matching entry of mainMenuCommands, not the row index. For
         // example, row 1 sends command 8, which screen 3 in handleMenuAction sends to fade 505.
         ids[count] = mainMenuCommands[index];
         ++count;
      }

      setListItems(names, ids);
   }

   private static void resetMainMenuRow() {
      mainMenuRow = 0;
   }

   private static void buildMainMenu(int transition) {
      playMusic(44);
      int title = createFrameScreen(3);
      setDarkBackground(true);
      mainMenuHandle = createListScreen(3);
      setMainMenuItems();
      setListIndex(mainMenuRow);
      setChildScreen(title, mainMenuHandle);
      setSoftkeyTarget(title, 1, 15);
      showScreen(title, transition);
   }

   private static final void refreshOptionsMenu() {
      String first = soundOn?getString(40):getString(41);
      String second = vibrationOn?getString(40):getString(41);
      // The three rows line up with optionsMenuCommands (42, 44 and 45), which screen 6 handles.
      // languageNames[languageIndex] requires languageIndex to be in the range 0 to 4.
      String[] items = new String[]{formatMessage(getString(39), first), formatMessage(getString(42), second), formatMessage(getString(43), languageNames[languageIndex])};
      setListItems(items, optionsMenuCommands);
   }

   private static void buildOptionsMenu() {
      int title = createFrameScreen(6);
      setDarkBackground(true);
      screenHandle = createListScreen(6);
      refreshOptionsMenu();
      setListIndex(optionsMenuRow);
      setChildScreen(title, screenHandle);
      setSoftkeyTarget(title, 1, 10);
      // This menu is always opened with transition 4, whatever the caller used.
      showScreen(title, 4);
   }

   private static void buildStatsMenu(int transition) {
      playMusic(44);
      int title = createTitledScreen(18, getString(44));
      setShowHeader(false);
      int table = createStatsScreen(18);
      setChildScreen(title, table);
      setSoftkeyTarget(title, 0, 11);
      // Back command 16 is added only when gameMode is neither 2 nor 3. In those two modes the
      // stats screen can be left only through command 11.
      if(gameMode != 2 && gameMode != 3) {
         setSoftkeyTarget(title, 1, 16);
      }

      showScreen(title, transition);
   }

   private static void buildScoreMenu() {
      int title = createTitledScreen(13, getString(45));
      setDarkBackground(false);
      setShowHeader(false);
      int hint = createHelpScreen(13);
      setChildScreen(title, hint);
      setSoftkeyTarget(title, 1, 10);
      showScreen(title, 28);
   }

   private static void showYesNoDialog(int screen, String text, int transition) {
      int title = createFrameScreen(screen);
      setDarkBackground(true);
      setShowHeader(true);
      int dialog = createTextDialog(text, defaultStyle, 1);
      setChildScreen(title, dialog);
      setSoftkeyTarget(title, 0, 14);
      setSoftkeyTarget(title, 1, 15);
      showScreen(title, transition);
   }

   private static void showMessage(int screen, String caption, String text, int transition) {
      int title = createTitledScreen(screen, caption);
      // The item is framed only when it has no caption, because a titled screen already gives the
      // text a heading.
      setShowHeader(caption == null);
      int message = createMessage(text);
      setChildScreen(title, message);
      setSoftkeyTarget(title, 0, 11);
      showScreen(title, transition);
   }

   private static void buildHelpMenu(int screen) {
      int title = createTitledScreen(screen, getString(46));
      setShowHeader(false);
      String[] names = new String[]{
              getString(47),
              getString(48),
              getString(49),
              getString(50),
              getString(51)
      };
      String[] texts = new String[]{
              expandTemplate(getString(52)),
              expandTemplate(getString(53)),
              expandTemplate(getString(54)),
              expandTemplate(getString(55)),
              expandTemplate(getString(56))
      };
      int choice = createDialog(names, texts, fullHeightFlag);
      setChildScreen(title, choice);
      setSoftkeyTarget(title, 1, 10);
      showScreen(title, 28);
   }

   private static void buildAboutMenu() {
      int title = createTitledScreen(8, getString(57));
      setShowHeader(false);
      String[] names = new String[]{getString(58), getString(59)};
      String[] texts = new String[]{getString(60), getString(61)};
      int choice = createDialog(names, texts, fullHeightFlag);
      setChildScreen(title, choice);
      setSoftkeyTarget(title, 1, 10);
      showScreen(title, 28);
   }

   private static void buildHostWaitMenu(int transition) {
      int title = createFrameScreen(25);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(getString(62));
      setChildScreen(title, message);
      setSoftkeyTarget(title, 1, 7);
      showScreen(title, transition);
   }

   private static void buildWaitingMenu(int transition) {
      int title = createFrameScreen(26);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(getString(62));
      setChildScreen(title, message);
      setSoftkeyTarget(title, 1, 16);
      showScreen(title, transition);
   }

   private static void addPlainItem(int screen, String text, int transition) {
      int title = createFrameScreen(screen);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(text);
      setChildScreen(title, message);
      setSoftkeyTarget(title, 1, 7);
      showScreen(title, transition);
   }

   private static void buildExitMenu(int transition) {
      int title = createFrameScreen(28);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(getString(63));
      setChildScreen(title, message);
      setSoftkeyTarget(title, 0, 14);
      setSoftkeyTarget(title, 1, 15);
      showScreen(title, transition);
   }

   private static void buildErrorMenu(int transition) {
      int title = createFrameScreen(29);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(linkErrorText);
      setChildScreen(title, message);
      setSoftkeyTarget(title, 0, 11);
      showScreen(title, transition);
   }

   private static void buildLinkMenu(int transition) {
      String[] items = new String[]{getString(64), getString(65)};
      int title = createFrameScreen(33);
      setDarkBackground(true);
      int list = createListScreen(33);
      // The two rows send 506 and 507, which screen 33 turns into fades 500 and 501.
      setListItems(items, linkMenuCommands);
      setListIndex(linkMenuRow);
      setChildScreen(title, list);
      setSoftkeyTarget(title, 1, 10);
      showScreen(title, transition);
   }

   private static void buildSearchMenu(int transition) {
      int title = createFrameScreen(34);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(getString(66));
      setChildScreen(title, message);
      setSoftkeyTarget(title, 1, 7);
      showScreen(title, transition);
   }

   private static void buildReconnectMenu(int transition) {
      int title = createFrameScreen(35);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(getString(67));
      setChildScreen(title, message);
      setSoftkeyTarget(title, 1, 7);
      showScreen(title, transition);
   }

   private static void buildAcceptAgainMenu(int transition) {
      int title = createFrameScreen(30);
      setDarkBackground(true);
      setShowHeader(false);
      int message = createMessage(getString(68));
      setChildScreen(title, message);
      showScreen(title, transition);
   }

   // Reacts to a command chosen on the given screen; screen 36 opens the screen named by the command.
   private static void handleMenuAction(int screen, int command) {
      if(screen == 3) {
         // The highlighted row is stored before leaving. buildMainMenu restores it through
         // setListIndex(mainMenuRow) when the screen is rebuilt.
         mainMenuRow = listSelection();
         if(command == 1) {
            fadeToState(267, 4);
         } else if(command == 8) {
            fadeToState(505, 4);
         } else if(command == 2) {
            fadeToState(252, 4);
         } else if(command == 3) {
            fadeToState(250, 28);
         } else if(command == 4) {
            fadeToState(251, 28);
         } else if(command == 5) {
            fadeToState(266, 28);
         } else {
            fadeToState(253, 4);
         }

      } else if(screen == 14) {
         // This remembers the game-mode row, which buildModeMenu restores through
         // setListIndex(modeMenuRow).
         modeMenuRow = listSelection();
         if(command == 10) {
            fadeToState(255, 4);
         } else {
            // The game-mode list sends modeMenuCommands 20, 21 and 22, so subtracting 20 gives a
            // gameMode of 0, 1 or 2.
            setGameMode(command - 20);
            fadeToState(290, isInProgress()?4:28);
         }

      } else if(screen == 15) {
         // On screen 15, commands other than 10 and 12 are ignored.
         if(command == 10) {
            resetMenu();
         } else if(command == 12) {
            fadeToState(296, 20);
         }

      } else if(screen == 16) {
         if(command == 16) {
            fadeToState(257, 20);
         } else {
            fadeToState(299, 20);
         }

      } else if(screen == 17) {
         if(command == 16) {
            fadeToState(257, 20);
         } else {
            fadeToState(297, 20);
         }

      } else if(screen == 19) {
         if(command == 16) {
            fadeToState(257, 20);
         } else {
            fadeToState(300, 20);
         }

      } else if(screen == 18) {
         if(command == 16) {
            fadeToState(257, 20);
         } else {
            fadeToState(298, 20);
         }

      } else if(screen == 13) {
         fadeToState(264, 20);
      } else if(screen == 12) {
         if(command == 14) {
            exitApp();
         } else {
            fadeToState(255, 4);
         }

      } else if(screen == 20) {
         if(command == 14) {
            fadeToState(301, 28);
         } else {
            fadeToState(308, 4);
         }

      } else if(screen == 21) {
         if(command == 14) {
            fadeToState(302, 28);
         } else {
            fadeToState(267, 4);
         }

      } else if(screen == 9) {
         if(command == 14) {
            disconnect();
            resetMenuA();
         } else {
            fadeToState(269, 4);
         }

      } else if(screen == 6) {
         if(command == 10) {
            saveSettings();
            // Going back from the options screen resets the remembered row to 0, so the next visit
            // starts at the top.
            optionsMenuRow = 0;
            // The screen goes back to the pause menu (269) when isMenuActive() is true, and to the
            // main menu (255) otherwise.
            if(isMenuActive()) {
               fadeToState(269, 4);
            } else {
               fadeToState(255, 4);
            }
         } else if(command == 42) {
            toggleSound();
            refreshOptionsMenu();
         } else if(command == 44) {
            toggleVibration();
            refreshOptionsMenu();
            vibrateShort();
         } else if(command == 45) {
            // The language cycles through the five entries and wraps around: index 4 becomes 0.
            setLanguage((languageIndex + 1) % languageNames.length);
            refreshOptionsMenu();
         }

      } else if(screen == 7) {
         fadeToState(256, 28);
      } else if(screen == 8) {
         fadeToState(256, 28);
      } else if(screen == 0) {
         // The command is one of the ids 51 to 55 set by buildLanguageMenu. Subtracting 51 gives
         // the language index 0 to 4.
         setLanguage(command - 51);
         saveSettings();
         fadeToState(50, 4);
      } else if(screen == 1) {
         // Command 10 is the back command, so the language stays unchanged and only the ids 51 to
         // 55 change it.
         if(command != 10) {
            setLanguage(command - 51);
         }

         fadeToState(252, 4);
      } else if(screen == 4) {
         // This remembers the pause menu row for buildPauseMenu. It is reset to 0 on commands 6,
         // 10 and 0, so those paths reopen the menu at the top.
         pauseMenuRow = listSelection();
         // Commands 0 and 10 both leave through fade 258. Commands 2, 3 and 6 come from
         // pauseMenuCommands, and any other command does nothing.
         if(command != 10 && command != 0) {
            if(command == 2) {
               fadeToState(252, 4);
            } else if(command == 3) {
               fadeToState(259, 28);
            } else if(command == 6) {
               pauseMenuRow = 0;
               fadeToState(260, 4);
            }
         } else {
            pauseMenuRow = 0;
            // Transition 1 is used only when subState is 4 and gameState is not 2. Every other
            // case uses 28.
            if(subState == 4) {
               if(gameState == 2) {
                  fadeToState(258, 28);
               } else {
                  fadeToState(258, 1);
               }
            } else {
               fadeToState(258, 28);
            }
         }

      } else if(screen == 10) {
         fadeToState(257, 28);
      } else if(screen == 2) {
         if(command == 14) {
            toggleSound();
         }

         fadeToState(255, 4);
      } else if(screen == 22) {
         // When subState is 4, command 11 uses transition 1 unless gameMode is 3. Outside
         // subState 4, both commands use transition 20.
         if(subState == 4) {
            if(command == 11) {
               if(gameMode == 3) {
                  fadeToState(307, 28);
               } else {
                  fadeToState(307, 1);
               }
            } else if(command == 17) {
               fadeToState(304, 20);
            }
         } else if(command == 11) {
            fadeToState(307, 20);
         } else if(command == 17) {
            fadeToState(304, 20);
         }

      } else if(screen == 23) {
         if(command == 12) {
            fadeToState(305, 20);
         } else if(command == 10) {
            fadeToState(309, 20);
         }

      } else if(screen == 24) {
         fadeToState(310, 20);
      } else if(screen == 29) {
         fadeToState(505, 20);
      } else if(screen == 25) {
         // On screens 25, 34 and 35, only command 7 acts. The remaining commands on those screens
         // are ignored.
         if(command == 7) {
            cancelHosting();
         }

      } else if(screen == 26) {
         if(command == 16) {
            requestPause(false);
         }

      } else if(screen == 34) {
         if(command == 7) {
            cancelHostSearch();
         }

      } else if(screen == 35) {
         if(command == 7) {
            cancelReconnect();
         }

      } else if(screen == 33) {
         // Back clears the remembered row. Any other choice stores the row first, and then
         // commands 506 and 507 (linkMenuCommands) pick the fade.
         if(command == 10) {
            linkMenuRow = 0;
            fadeToState(255, 20);
         } else {
            linkMenuRow = listSelection();
            if(command == 506) {
               fadeToState(500, 20);
            } else if(command == 507) {
               fadeToState(501, 20);
            }
         }

      } else if(screen == 28) {
         if(command == 14) {
            beginHandshake();
         } else if(command == 15) {
            restartSession();
         }

      } else if(screen == 27) {
         if(command == 7) {
            showYesNoDialog(32, getString(69), 20);
         }

      } else if(screen == 32) {
         if(command == 14) {
            restartSession();
         }

      } else if(screen == 36) {
         if(command == 204) {
            buildMainMenu(5);
         } else if(command == 255) {
            buildMainMenu(4);
         } else if(command == 256) {
            buildMainMenu(28);
         } else if(command == 257) {
            buildPauseMenu(28);
         } else if(command == 269) {
            buildPauseMenu(4);
         } else if(command == 270) {
            buildPauseMenu(1);
         } else if(command == 41) {
            showYesNoDialog(2, getString(70), 1);
         } else if(command == 261) {
            buildLanguageMenu(false, 1);
         } else if(command == 50) {
            showYesNoDialog(2, getString(70), 4);
         } else if(command == 250) {
            buildHelpMenu(7);
         } else if(command == 259) {
            buildHelpMenu(10);
         } else if(command == 260) {
            showYesNoDialog(9, getString(71), 4);
         } else if(command == 251) {
            buildAboutMenu();
         } else if(command == 252) {
            buildOptionsMenu();
         } else if(command == 253) {
            showYesNoDialog(12, getString(72), 4);
         } else if(command == 280) {
            queueReturnLoad();
         } else if(command == 266) {
            queueMenuLoad();
         } else if(command == 265) {
            buildScoreMenu();
         } else if(command == 264) {
            queueMenuReload();
         } else if(command == 267) {
            buildModeMenu(4);
         } else if(command == 268) {
            buildModeMenu(28);
         } else if(command == 258) {
            resumeFromPause();
         } else if(command == 290) {
            enterGameMode();
         } else if(command == 291) {
            showTeamSelect();
         } else if(command == 292) {
            showFormationMenu();
         } else if(command == 294) {
            enterGame();
         } else if(command == 295) {
            recordMatchResult();
         } else if(command == 292) {
            showFormationMenu();
         } else if(command == 297) {
            continueFromFormation();
         } else if(command == 296) {
            startWithTeams(getSlotValue(0), getSlotValue(1));
         } else if(command == 291) {
            showTeamSelect();
         } else if(command == 298) {
            nextFixture();
         } else if(command == 299) {
            continueFromFixture();
         } else if(command == 300) {
            nextLeagueRound();
         } else if(command == 301) {
            resumeCompetition();
         } else if(command == 308) {
            confirmAbandon();
         } else if(command == 302) {
            abandonCompetition();
         } else if(command == 304) {
            choosePlayerForSlot(getLineupSlot());
         } else if(command == 305) {
            setLineupSlot(getChoiceSlot(), selectedChoice());
         } else if(command == 309) {
            setLineupSlot(getChoiceSlot(), -1);
         } else if(command == 307) {
            confirmLineup(getLineupTrack());
         } else if(command == 310) {
            resetMenuB();
         } else if(command == 500) {
            // The screen is built first and then the mode is started, so the new menu is already
            // in the slot when the mode begins. Commands 509, 501 and 510 follow the same order.
            buildHostWaitMenu(20);
            startServerMode();
         } else if(command == 502) {
            buildWaitingMenu(20);
         } else if(command == 505) {
            buildLinkMenu(4);
         } else if(command == 504) {
            buildErrorMenu(20);
         } else if(command == 508) {
            addPlainItem(31, getString(73), 20);
         } else if(command == 509) {
            buildAcceptAgainMenu(20);
            startAcceptAgain();
         } else if(command == 501) {
            buildSearchMenu(20);
            startClientMode();
         } else if(command == 503) {
            buildHostWaitMenu(20);
         } else if(command == 510) {
            buildReconnectMenu(20);
            startReconnect();
         } else if(command == 401) {
            // Each phase is set up first, and then a fade-in of 500 is started with transition 1.
            beginKickOff();
            startFade(1, 500);
         } else if(command == 402) {
            beginThrowIn();
            startFade(1, 500);
         } else if(command == 403) {
            beginCornerKick();
            startFade(1, 500);
         } else if(command == 404) {
            beginGoalKick();
            startFade(1, 500);
         } else if(command == 405) {
            beginFreeKick();
            startFade(1, 500);
         } else if(command == 406) {
            beginPenaltyKick();
            startFade(1, 500);
         } else if(command == 407) {
            nextShootoutKick();
            startFade(1, 500);
         }

      }
   }

   private static void initScreens() {
      int index = 1;

      // activeSlots holds a single entry, so counting down from 1 visits only index 0. A value of
      // -1 marks the slot as empty, and computeLayout runs only after the slot has been cleared.
      while(--index >= 0) {
         activeSlots[index] = -1;
      }

      computeLayout();
   }

   private static final void setActiveScreen(int slot, int handle) {
      // The slot owns its handle. The previous occupant is freed before it is overwritten, so it
      // is not leaked, and -1 is never passed to freeSlot. The slot must be a valid index of
      // activeSlots, which here means only 0.
      if(activeSlots[slot] != -1) {
         freeSlot(activeSlots[slot]);
      }

      activeSlots[slot] = handle;
   }

   private static final void showScreenWithDuration(int handle, int transition, int duration) {
      setActiveScreen(0, handle);
      startFade(transition, duration);
   }

   private static void showScreen(int handle, int transition) {
      // A transition of 0 means the screen appears at once with a duration of 0. Any other
      // transition runs for 500.
      showScreenWithDuration(handle, transition, transition != 0?500:0);
   }

   private static void routeMenuAction(int screen, int command) {
      handleMenuAction(screen, command);
   }

   private static void paintScreens(Graphics graphics) {
      // Slots are drawn first and drawFade last, so the fade overlay always covers the menu
      // contents.
      for(int index = 0; index < 1; ++index) {
         if(activeSlots[index] != -1) {
            drawSlot(activeSlots[index], graphics);
         }
      }

      drawFade(graphics);
   }

   // Offers the key to the active slot unless a fade is running.
   private static void dispatchSoftkey(int softkey) {
      // While any fade is running, keys are dropped instead of queued. The first occupied slot
      // that accepts the key consumes it, and no later slot sees it.
      if(!isFading(-1)) {
         int index = 1;

         while(--index >= 0) {
            if(activeSlots[index] != -1 && slotSelect(activeSlots[index], softkey)) {
               return;
            }
         }

      }
   }

   private static void dispatchKey(int keyCode) {
      // Keys are ignored during a fade, just like soft keys in dispatchSoftkey. Otherwise every
      // occupied slot receives the key.
      if(!isFading(-1)) {
         int index = 1;

         while(--index >= 0) {
            if(activeSlots[index] != -1) {
               slotKey(activeSlots[index], keyCode);
            }
         }

      }
   }

   private static int contentTop() {
      int result = 0;
      int handle;
      // Only a slot of type 3 contributes a height. An empty slot, or any other type, gives 0.
      if((handle = activeSlots[0]) != -1 && getSlotType(handle) == 3) {
         result = frameHeaderHeight();
      }

      return result;
   }

   private static int availableHeight() {
      // For example, with softkeyBarHeight 20 and a type 3 menu whose frameHeaderHeight is 40, this
      // gives 320 - 20 - 40 = 260. With no type 3 menu it gives 300.
      return 320 - softkeyBarHeight - contentTop();
   }

   private static int backgroundColor() {
      int result = 0;
      int handle;
      // This follows the same rule as contentTop: a value is taken only from a type 3 slot
      // in slot 0, and 0 is returned otherwise.
      if((handle = activeSlots[0]) != -1 && getSlotType(handle) == 3) {
         result = frameBackgroundColor();
      }

      return result;
   }

   private static void tickScreens() {
      // Time advances before the slot is processed. The slot therefore always works with the
      // current tick, not the previous one.
      advanceTime();
      int index = 1;

      while(--index >= 0) {
         if(activeSlots[index] != -1) {
            slotTick(activeSlots[index]);
         }
      }

   }

	private static int panelColor() {
		int handle;
		// While the top slot holds type 3, highlight colours replace the fixed ones.
		if ((handle = activeSlots[0]) != -1
				&& getSlotType(handle) == 3) {
			return framePanelColor();
		}
		return 10537216;
	}

	private static int panelDotColor() {
		int handle;
		if ((handle = activeSlots[0]) != -1
				&& getSlotType(handle) == 3) {
			return framePanelDotColor();
		}
		return 12902150;
	}

	private static void computeLayout() {
		int fontHeight = getFontHeight(ensureFontLoaded(41));
		softkeyBarHeight = tileWidth(ensureTiles(10)) + 8;
		int rowHeight = fontHeight + 4;
		int space;
		int rows;
		// Height left after the soft key bar and image 1; the row count is what remains after
		// three rows, falling back to at most 3 when fewer fit. With rowHeight 16,
		// softkeyBarHeight 28 and a 100 px image: space = 192, rows = 9, logoTop = (192 - 144) / 3
		// = 16.
		if ((rows = ((space = 320 - softkeyBarHeight
				- getImageHeight(ensureImageLoaded(1))) - 3 * rowHeight) / rowHeight) < 3) {
			rows = minInt(space / rowHeight, 3);
		}
		logoTop = (space - rows * rowHeight) / 3;
	}

	private static final void drawSoftkeyIcon(final Graphics g, final int command, final int x, final int y, final int anchor,
			final boolean animated) {
		final int icons = ensureTiles(10);
		final int tileWidth = tileWidth(icons);
		final int tileHeight = tileHeight(icons);
		final int fade = fadeLevelFor(-1);
		int slide = 0;
		final int slideDistance = 10 + tileWidth + (8 + tileHeight) / 2;
		if (animated && fade != 0) {
			slide = lerpFixed(0, slideDistance, fade);
		}
		int iconX;
		// Bit 0x8 anchors the tile to the left of x, otherwise it starts 5 px right of x; slide moves
		// it toward and past the nearer screen edge while the fade runs.
		if ((anchor & 0x8) != 0x0) {
			iconX = x - (5 + tileWidth - slide);
		} else {
			iconX = x + (5 - slide);
		}
		int iconBottom = y;
		// Bit 0x20 lifts the tile 4 px; the tile is drawn with its bottom at iconBottom.
		if ((anchor & 0x20) != 0x0) {
			iconBottom -= 4;
		}
		drawTile(icons, g, commandIconFor(command), iconX, iconBottom - tileHeight);
	}

	private static void drawSoftkey(final Graphics graphics, final int command, final int side) {
		// 40 is 0x8 | 0x20 (right edge, lifted) and 36 is 0x4 | 0x20, of which drawSoftkeyIcon reads
		// only 0x20.
		if (side == 8) {
			drawSoftkeyIcon(graphics, command, 240, 320, 40, true);
		} else if (side == 4) {
			drawSoftkeyIcon(graphics, command, 0, 320, 36, true);
		}
	}

	private static int formationHeight() {
		final int image = ensureImageLoaded(6);
		return getImageHeight(image);
	}

	private static void drawFormation(Graphics graphics, int y, Track track, int selected) {
		final int image = ensureImageLoaded(6);
		final int height = getImageHeight(image);
		final int width = getImageWidth(image);
		final int icons = ensureTiles(12);
		final int halfIconWidth = tileWidth(icons) / 2;
		final int halfIconHeight = tileHeight(icons) / 2;
		final int x = (240 - width) / 2;
		drawImage(image, graphics, x, y, 20);
		int i = 7;
		// Exactly seven entries are drawn, so cells and ids must hold at least seven.
		while (--i >= 0) {
			final int v = getFormationPreviewCell(track.formation, i);
			// Tile 9 marks the selected entry; adding 2 picks the variant for uncleared entries,
			// but only while a selection exists (selected != -1).
			int marker = (i == selected) ? 9 : 8;
			if (!track.canPlay(track.lineup[i]) && selected != -1) {
				marker += 2;
			}
			// A value v from 1 to 25 maps to a 5x5 grid, column (v-1)%5 and row (v-1)/5, placed at
			// the cell centre (2k+1)/10 of the image. v = 7 gives column 1, row 1, so 3/10 of
			// width and height, less half a tile to centre it.
			drawTile(icons, graphics, marker, x + lerpFixed(0, width, ((v - 1) % 5 * 2 + 1) * 65536 / 10) - halfIconWidth,
					y + lerpFixed(0, height, ((v - 1) / 5 * 2 + 1) * 65536 / 10) - halfIconHeight);
		}
	}

	private static void drawCaptionBar(final Graphics graphics, final int y, final String text, final boolean arrows,
			final int fade) {
		drawCaptionBarFull(graphics, y, text, arrows, fade, 0);
	}

	private static void drawCaptionBarFull(final Graphics graphics, final int y, final String text, final boolean arrows,
			final int fade, final int statusFlags) {
		final int font = ensureFontLoaded(41);
		final int barHeight = getFontHeight(font) + 4;
		final int icons = ensureTiles(12);
		final int tileWidth = tileWidth(icons);
		final int tileHeight = tileHeight(icons);
		graphics.setColor(6532352);
		graphics.drawLine(0, y, 240, y);
		graphics.fillRect(0, y + 2, 240, barHeight - 4);
		graphics.drawLine(0, y + barHeight - 1, 240, y + barHeight - 1);
		// The width counts one tile per set flag so text plus icons is centred on x = 120; the
		// flag order here must match the drawing order below. Text of 80 px with flags 0x3 and 12
		// px tiles gives 104 px, starting at x = 68.
		int blockWidth = measureString(font, text);
		if ((statusFlags & 0x2) != 0x0) {
			blockWidth += tileWidth;
		}
		if ((statusFlags & 0x1) != 0x0) {
			blockWidth += tileWidth;
		}
		if ((statusFlags & 0x8) != 0x0) {
			blockWidth += tileWidth;
		}
		if ((statusFlags & 0x4) != 0x0) {
			blockWidth += tileWidth;
		}
		final int textX = 120 - blockWidth / 2;
		graphics.setColor(blendColor(0, 6532352, fade));
		drawFontString(font, graphics, text, textX, y + 2, 20);
		int iconX = textX + measureString(font, text);
		if ((statusFlags & 0x2) != 0x0) {
			drawTile(icons, graphics, 14, iconX, y + (barHeight - tileHeight) / 2);
			iconX += tileWidth;
		}
		if ((statusFlags & 0x1) != 0x0) {
			drawTile(icons, graphics, 19, iconX, y + (barHeight - tileHeight) / 2);
			iconX += tileWidth;
		}
		if ((statusFlags & 0x8) != 0x0) {
			drawTile(icons, graphics, 7, iconX, y + (barHeight - tileHeight) / 2);
			iconX += tileWidth;
		}
		if ((statusFlags & 0x4) != 0x0) {
			drawTile(icons, graphics, 6, iconX, y + (barHeight - tileHeight) / 2);
		}
		if (arrows) {
			final int arrowTiles = ensureTiles(14);
			final int arrowWidth = tileWidth(arrowTiles);
			final int arrowHeight = tileHeight(arrowTiles);
			// The arrows sit half a tile outside the centred block on each side.
			drawTile(arrowTiles, graphics, 0, 120 - blockWidth / 2
					- 3 * arrowWidth / 2, y + (barHeight - arrowHeight) / 2);
			drawTile(arrowTiles, graphics, 1, 120 + blockWidth
					/ 2 + arrowWidth / 2, y + (barHeight - arrowHeight) / 2);
		}
	}

	private static void drawScrollList(Graphics graphics, int y, String[] labels, int top, int rows, int selection, int scroll,
			int step) {
		final int font = ensureFontLoaded(41);
		final int fontHeight = getFontHeight(font);
		final int rowHeight = fontHeight + 4;
		final int fade = fadeLevelFor(4);
		final int selected = selection % labels.length;
		int firstRow;
		// Rendering starts one row above the selection, or two while step > 0, so the row sliding in
		// is already drawn; rows + 1 rows cover the partial row at the bottom.
		if (scroll != 0 && step > 0) {
			firstRow = selected - 2;
		} else {
			firstRow = selected - 1;
		}
		final int expandFade = fadeLevelFor(8);
		graphics.setClip(0, y, 240, rows * rowHeight);
		int rowY = y;
		// scroll is the scroll progress in 16.16 and step its direction; the whole column shifts by up
		// to one row height.
		if (scroll == 0) {
			rowY = y;
		} else if (step > 0) {
			rowY = lerpFixed(y, y - rowHeight, 65536 - scroll);
		} else if (step < 0) {
			rowY = lerpFixed(y, y - rowHeight, scroll);
		}
		int selectedY = rowY;
		for (int i = firstRow; i < firstRow + rows + 1; ++i) {
			final int item = wrapInt(i, 0, labels.length);
			int color = 10537216;
			// When the list is short the wrapped index can repeat; skipping the first drawn row
			// keeps only one copy of the selected item highlighted.
			if (item == selected && i != firstRow) {
				color = blendColor(0, 10537216, scroll);
				final int lineColor = blendColor(6532352, backgroundColor(), fade);
				selectedY = rowY;
				drawColorLine(graphics, 0, rowY, 240, rowY, lineColor);
				fillColorRect(graphics, 0, rowY + 2, 240, rowHeight - 4, lineColor);
				drawColorLine(graphics, 0, rowY + rowHeight - 1, 240, rowY + rowHeight - 1, lineColor);
			}
			graphics.setColor(blendColor(color, backgroundColor(), fade));
			drawFontString(font, graphics, labels[item], 120, rowY + (rowHeight - fontHeight) / 2, 17);
			rowY += rowHeight;
		}
		// The clip goes back to the full 240x320 screen, not to the caller's previous clip.
		graphics.setClip(0, 0, 240, 320);
		if (expandFade > 0) {
			// Grows the selected row's band, remembered in selectedY, to the full screen as
			// fadeLevelFor(8) goes from 0 to 65536.
			fillColorRect(graphics, 0, lerpFixed(selectedY, 0, expandFade), 240, lerpFixed(rowHeight, 320, expandFade), 6532352);
		}
	}

	private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {

		int fillColor = blendColor(panelColor(), backgroundColor(), fadeLevelFor(4));
		int dotColor = blendColor(panelDotColor(), backgroundColor(), fadeLevelFor(4));

		drawColorLine(graphics, x, y, x + width - 1, y, fillColor);
		drawBlobField(graphics, x, y + 2, width, height - 4, fillColor, dotColor);
		drawColorLine(graphics, x, y + height - 1, x + width - 1, y + height - 1, fillColor);

	}

	private static void drawBevelFrame(Graphics graphics, int x, int y, int width, int height, int frameColor, int shadeColor, int fillColor,
			int fillWidth, int emptyColor) {

		graphics.setColor(frameColor);
		// Two-pixel frame in frameColor: outer line on all sides, inner line on top and left;
		// shadeColor shades the inner bottom and right.
		graphics.drawLine(x - 1, y - 2, x + width + 1, y - 2);
		graphics.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
		graphics.drawLine(x - 2, y - 1, x - 2, y + height);
		graphics.drawLine(x + width + 2, y - 1, x + width + 2, y + height);
		graphics.drawLine(x - 1, y - 1, x + width + 1, y - 1);
		graphics.drawLine(x - 1, y - 1, x - 1, y + height);

		graphics.setColor(shadeColor);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width + 1, y, x + width + 1, y + height);

		graphics.setColor(fillColor);
		// The left part spans fillWidth + 1 px in fillColor and the rest width - fillWidth px in
		// emptyColor, width + 1 px in all, so fillWidth is the split point.
		graphics.fillRect(x, y, fillWidth + 1, height);
		graphics.setColor(emptyColor);
		graphics.fillRect(x + fillWidth + 1, y, width - fillWidth, height);

	}

	private static void drawLogo(Graphics graphics) {
		final int logo = ensureImageLoaded(1);
		final int fade = fadeLevelFor(2);
		// The image slides from logoTop to just above the screen as fadeLevelFor(2) runs.
		drawImage(logo, graphics, 120, lerpFixed(logoTop, -getImageHeight(logo), fade), 17);
	}

	private static void drawFullPanel(Graphics graphics, int fillColor, int dotColor) {
		drawBlobField(graphics, 0, 0, 240, 320, fillColor, dotColor);
	}

	private static void drawGauge(Graphics graphics, int x, int y, int width, int height, int start, int end) {
		final int barColor = blendColor(6532352, backgroundColor(), fadeLevelFor(4));
		final int thumbColor = blendColor(10537216, backgroundColor(), fadeLevelFor(4));
		fillColorRect(graphics, x + 1, y, width - 2, height, barColor);
		fillColorRect(graphics, x, y + 1, width, height - 2, barColor);
		// start and end are 16.16 fractions of the inner height marking where the fill starts and
		// ends; 16384 and 49152 on a 42 px gauge fill inner rows 10 through 29.
		final int thumbTop = start * (height - 2) / 65536;
		fillColorRect(graphics, x + 1, y + 1 + thumbTop, width - 2, end * (height - 2) / 65536 - thumbTop, thumbColor);
	}

	private static void drawTitleBox(Graphics graphics, String text) {
		if (text != null) {
			final int font = ensureFontLoaded(41);
			final int fontHeight = getFontHeight(font);
			final int textWidth = measureString(font, text);
			// The box is at least 160 px plus margins wide and slides up past the top edge as
			// fadeLevelFor(16) reaches 65536.
			final int boxWidth = 2 * titleBoxMargin + maxInt(160, textWidth);
			final int boxHeight = titleBoxMargin + fontHeight;
			final int boxY = lerpFixed(0, -boxHeight, fadeLevelFor(16));
			graphics.setColor(0);
			graphics.fillRoundRect(titleBoxMargin, boxY - titleBoxMargin, boxWidth, boxHeight + titleBoxMargin, 2 * titleBoxMargin, 2 * titleBoxMargin);
			graphics.setColor(blendColor(6532352, 0, fadeLevelFor(16)));
			drawFontString(font, graphics, text, titleBoxMargin + titleBoxMargin, boxY + (boxHeight - fontHeight) / 2, 20);
		}
	}

	// Pulsing size factor (16.16 fixed point) of the background dot in the given cell.
	private static int dotScale(final int column, final int row) {
		final int angle = (10 - row + column) * 360 * 65536 / 2 / 10;
		// Phase angle in 16.16 degrees that rises 18 degrees per column and falls 18 per row, so
		// the pulse runs along the diagonal; column 0, row 0 gives 180 degrees.
		final int timeAngle = (int) wrapLong(waveTime * 114L * 65536L / 1000L, 0L, 23592960L);
		// Three quarters of cos(a) plus a quarter of cos(4a) scaled by the time term, giving a
		// factor between -1 and 1 in 16.16.
		return 3 * cosFixed(angle) / 4 + mulFixed(cosFixed(angle << 2) / 4, cosFixed(timeAngle));
	}

	/**
	 * Ten cells span the 240 px width, 24 px each.
	 */
	private static int scaleToScreen(final int n) {
		return n * 240 / 10;
	}

	private static void drawBlobField(Graphics graphics, int x, int y, int width, int height, int fillColor, int dotColor) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// The caller's clip is saved above and restored below because clipRect only narrows it.
		graphics.clipRect(x, y, width, height);
		// Passing -1 skips the background fill and draws only the dots over what is already there.
		if (fillColor != -1) {
			fillColorRect(graphics, x, y, width, height, fillColor);
		}
		// The cell range is widened by 6 px and one cell on every side so dots straddling the clip
		// edges are still drawn.
		final int lastRow = (y + height + 6) * 10 / 240 + 1;
		final int lastColumn = (x + width + 6) * 10 / 240 + 1;
		for (int i = (y - 6) * 10 / 240 - 1; i <= lastRow; ++i) {
			for (int j = (x - 6) * 10 / 240 - 1; j <= lastColumn; ++j) {
				final int left = scaleToScreen(j);
				final int top = scaleToScreen(i);
				final int right = scaleToScreen(j + 1);
				final int bottom = scaleToScreen(i + 1);
				final int centerX = (right + left) / 2;
				final int centerY = (bottom + top) / 2;
				final int size = (right - left + 1) * dotScale(j, i) / 65536;
				fillColorRect(graphics, centerX - size / 2, centerY - size / 2, size, size, dotColor);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawBlobFieldShaded(Graphics graphics, int x, int y, int width, int height, int dotColor, boolean fadeOut,
			int level) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		final int lastRow = (y + height + 6) * 10 / 240 + 1;
		final int lastColumn = (x + width + 6) * 10 / 240 + 1;
		for (int i = (y - 6) * 10 / 240 - 1; i <= lastRow; ++i) {
			for (int j = (x - 6) * 10 / 240 - 1; j <= lastColumn; ++j) {
				final int left = scaleToScreen(j);
				final int top = scaleToScreen(i);
				final int right = scaleToScreen(j + 1);
				final int bottom = scaleToScreen(i + 1);
				final int centerX = (right + left) / 2;
				final int centerY = (bottom + top) / 2;
				// Dot size grows toward one corner, chosen by fadeOut, and is capped at a full cell;
				// with level = 32768, i = 0, j = 0 and fadeOut false: 32768 + 65536 * 10 / 121 = 38184.
				final int size = (right - left + 1) * (fadeOut ? Math.min(level + 2 * level * ((i + 1) * (10 - j)) / 121, 65536)
						: Math.min(level + 2 * level * ((10 - i) * (j + 1)) / 121, 65536)) / 65536;
				fillColorRect(graphics, centerX - size / 2, centerY - size / 2, size, size, dotColor);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void advanceTime() {
		// The accumulated frame time drives the wave phase in dotScale.
		waveTime += GameCanvas.getFrameTime();
	}

	// Claims the highest free slot for the given type; returns -1 when none is free.
	private static int allocSlot(int type) {
		// Type 0 marks a free slot, so the type passed in must be non-zero; the slot's handle is
		// reset to -1.
		int i = 8;
		while (--i >= 0) {
			if (slotTypes[i] == 0) {
				slotTypes[i] = type;
				slotScreens[i] = -1;
				break;
			}
		}
		return i;
	}

	private static void freeSlot(int slot) {
		if (slotTypes[slot] == 3) {
			frameClose(slot);
		} else if (slotTypes[slot] == 4) {
			loadingClose(slot);
		}
		// Type 3 and 4 slots release their state first; zeroing last makes the slot reusable by
		// allocSlot.
		slotTypes[slot] = 0;
	}

	private static void drawSlot(int handle, Graphics g) {
		switch (slotTypes[handle]) {
			case 1:
				paintPlain(g);
				return;
			case 2:
				paintList(handle, g);
				return;
			case 3:
				paintFrame(handle, g);
				return;
			case 4:
				paintLoading(g);
				return;
			case 5:
				paintTeamPicker(g);
				return;
			case 6:
				paintDetail(g);
				return;
			case 7:
				paintChoice(handle, g);
				return;
			case 8:
				paintLineup(handle, g);
				return;
			case 9:
				paintDialog(handle, g);
				return;
			case 10:
				drawTable(handle, g);
				return;
			case 11:
				paintStats(g);
				return;
			case 12:
				paintPlace(g);
				return;
			case 13:
				paintHelp(handle, g);
		}
	}

	private static void slotKey(int handle, int key) {
		switch (slotTypes[handle]) {
			case 1:
				setInputKey(key);
				return;
			case 2:
				listKey(handle, key);
				return;
			case 3:
				frameKey(handle, key);
				return;
			case 5:
				teamPickerKey(handle, key);
				return;
			case 6:
				detailKey(handle, key);
				return;
			case 7:
				choiceKey(handle, key);
				return;
			case 8:
				lineupKey(handle, key);
				return;
			case 9:
				dialogKey(handle, key);
				return;
			case 13:
				helpKey(key);
		}
	}

	/**
	 * Slot types without a handler report the input as not consumed.
	 */
	private static boolean slotSelect(int handle, int softkey) {
		switch (slotTypes[handle]) {
			case 1:
				return plainBack();
			case 2:
				return listSelect(handle, softkey);
			case 3:
				return frameSelect(handle, softkey);
			case 5:
				return teamPickerSelect(handle, softkey);
			case 6:
				return detailSelect(handle, softkey);
			case 7:
				return choiceSelect(handle, softkey);
			case 8:
				return handleConfirmKey(handle, softkey);
			case 9:
				return dialogSelect(handle, softkey);
			default:
				return false;
		}
	}

	private static void slotTick(int handle) {
		switch (slotTypes[handle]) {
			case 1:
				plainTick();
				return;
			case 2:
				listTick();
				return;
			case 3:
				frameTick(handle);
				return;
			case 4:
				loadingTick();
				return;
			case 5:
				updateTimers();
				return;
			case 6:
				detailTick();
				return;
			case 7:
				choiceTick();
				return;
			case 8:
				tickDelay();
				return;
			case 9:
				dialogTick();
				return;
			case 10:
				scrollByInput();
				return;
			case 13:
				helpTick();
		}
	}

	private static void notifySlot(int handle, int command) {
		routeMenuAction(slotScreens[handle], command);
	}

	private static int getSlotType(int handle) {
		return slotTypes[handle];
	}

	private static int createLineupScreen(int parent, Track track) {
		int slot = allocSlot(8);
		slotScreens[slot] = parent;
		lineupTeam = track;
		return slot;
	}

	private static int getLineupSlot() {
		return lineupSlot;
	}

	private static Track getLineupTrack() {
		return lineupTeam;
	}

	private static void paintLineup(int handle, Graphics g) {
		int rowHeight = getFontHeight(ensureFontLoaded(41)) + 4;
		int top = contentTop();

		drawPanel(g, 0, top, 240, availableHeight());

		// The free height is split into three equal gaps around the grid and the caption bar.
		int gap = (availableHeight() - rowHeight - formationHeight()) / 3;
		int gridY = top + gap;

		drawFormation(g, gridY, lineupTeam, lineupSlot);

		int barY = gridY + (formationHeight() + gap);
		// Remaining hold as a 16.16 fraction for the caption colour: 250 gives 32768.
		int timerFill = lineupAnimTime * 65536 / 500;

		int player = lineupTeam.lineup[lineupSlot];
		drawCaptionBarFull(g, barY, getPlayerName(lineupTeam.team, player), true, timerFill,
				lineupTeam.statusOf(player));

		if (lineupAcceptable()) {
			drawSoftkey(g, 11, 4);
		}

		drawSoftkey(g, 0x11, 0x8);
	}

	private static void lineupKey(int handle, int key) {
		int action = GameCanvas.keyToGameAction(key);

		if (action == 16) {
			if (lineupAcceptable() && lineupAnimTime == 0) {
				notifySlot(handle, 11);
			}
			return;
		}

		// Actions 4/1 and 8/2 step through seven entries with wraparound and restart the 500 hold;
		// confirming waits until the hold has run out.
		if (action == 4 || action == 1) {
			lineupSlot = wrapInt(lineupSlot - 1, 0, 7);
			lineupAnimTime = 500;
		} else if (action == 8 || action == 2) {
			lineupSlot = wrapInt(lineupSlot + 1, 0, 7);
			lineupAnimTime = 500;
		}
	}

	private static void tickDelay() {
		if (lineupAnimTime > 0) {
			// Clamped at 0 so the == 0 checks in the key handlers can fire.
			lineupAnimTime = maxInt(lineupAnimTime - GameCanvas.getFrameTime(), 0);
		}
	}

	private static boolean handleConfirmKey(int handle, int softkey) {
		if (lineupAnimTime == 0) {
			// Soft key 1 sends command 17 and soft key 0 sends 11, the same ids the soft key icons
			// in paintLineup show.
			if (softkey == 1) {
				notifySlot(handle, 17);
				return true;
			}
			if (softkey == 0 && lineupAcceptable()) {
				notifySlot(handle, 11);
				return true;
			}
		}
		return false;
	}

	private static final boolean lineupAcceptable() {

		// True only when isInjured is false for every id, and also for an empty id list.
		int i = lineupTeam.lineup.length;

		while (--i >= 0) {
			if (lineupTeam.isInjured(lineupTeam.lineup[i])) {
				return false;
			}
		}
		return true;
	}

	private static int createPlaceScreen(int parent, int competition, int team, int place) {
		int slot = allocSlot(12);
		resultTrophy = competition;
		resultTeam = team;
		resultPlace = place;
		slotScreens[slot] = parent;
		return slot;
	}

	private static void paintPlace(Graphics g) {
		int font = ensureFontLoaded(41);
		int fontHeight = getFontHeight(font);
		int badges = ensureTiles(11);
		int rowHeight = fontHeight + 4;

		// Place 0 (the winner) shows the trophy from tile set 16 indexed by resultTrophy; other
		// places show the team badge from tile set 13 indexed by resultTeam.
		boolean champion = resultPlace == 0;
		int pictures = ensureTiles(champion ? 16 : 13);
		int pictureHeight = tileHeight(pictures);
		int panelH = 3 * rowHeight + pictureHeight;

		int top = contentTop();
		int h = availableHeight();

		drawPanel(g, 0, top, 240, h);

		int y = top + (h - panelH) / 2;

		int fade = fadeLevelFor(-1);

		g.setColor(6532352);
		g.drawLine(0, y, 240, y);
		g.fillRect(0, y + 2, 240, rowHeight - 4);
		g.drawLine(0, y + rowHeight - 1, 240, y + rowHeight - 1);

		String prefix = getTeamLabel(resultTeam) + ' ';
		int totalW = measureString(font, prefix) + tileWidth(badges);
		int textX = (240 - totalW) / 2;

		g.setColor(blendColor(0, 6532352, fade));
		drawFontString(font, g, prefix, textX, y + 2, 20);
		textX += measureString(font, prefix);
		drawTile(badges, g, resultTeam, textX, y + (rowHeight - tileHeight(badges)) / 2);

		y += 3 * rowHeight / 2;
		int pictureIndex = champion ? resultTrophy : resultTeam;
		int tileX = (240 - tileWidth(pictures)) / 2;

		drawTile(pictures, g, pictureIndex, tileX, y);

		// The place is shown 1-based.
		drawCaptionBar(g, y + (pictureHeight + rowHeight / 2),
				formatMessage(getString(323), Integer.toString(resultPlace + 1)),
				false, fade);
	}

	private static int createDetailScreen(int parent, Track track) {
		int slot = allocSlot(6);
		slotScreens[slot] = parent;
		formationTeam = track;
		return slot;
	}

    private static void paintDetail(Graphics graphics) {
        int rowHeight = getFontHeight(ensureFontLoaded(41)) + 4;
        int top = contentTop();
        drawPanel(graphics, 0, top, 240, availableHeight());
        int gap = (availableHeight() - rowHeight - formationHeight()) / 3;
        int gridY = top + gap;
        drawFormation(graphics, gridY, formationTeam, -1);
        int barY = gridY + (formationHeight() + gap);
        // animation time scaled to 16.16 fixed point
        int anim = formationAnimTime * 65536 / 500;
        drawCaptionBar(graphics, barY, formationName(formationTeam.formation), true, anim);
        drawSoftkey(graphics, 11, 4);
    }

    private static void detailKey(int handle, int key) {
        int action;
        // 16 selects, 4 and 8 step the value down and up
        if ((action = GameCanvas.keyToGameAction(key)) == 16) {
            detailSelect(handle, 0);
            return;
        }
        if (action == 4 || action == 8) {
            // Left and right wrap the formation around instead of stopping at the ends, and restart
            // the bar animation.
            formationTeam.formation = wrapInt(formationTeam.formation + (action == 4 ? -1 : 1), 0, 7);
            formationAnimTime = 500;
        }
    }

    private static void detailTick() {
        if (formationAnimTime > 0) {
            formationAnimTime = maxInt(formationAnimTime - GameCanvas.getFrameTime(), 0);
        }
    }

    private static boolean detailSelect(int handle, int softkey) {
        // Confirming is refused until the value bar animation has finished, and only for the first
        // softkey.
        if (formationAnimTime == 0 && softkey == 0) {
            notifySlot(handle, 11);
            return true;
        }
        return false;
    }

    private static int createPlainScreen() {
        return allocSlot(1);
    }

    private static void paintPlain(Graphics graphics) {
        drawMatchScene(graphics);
        drawHud(graphics);
    }

    private static void plainTick() {
        if (!isFading(-1)) {
            stepFrame();
        }
        refreshObjects();
    }

    private static void plainClose(int handle) {
        freeSlot(handle);
    }

    private static boolean plainBack() {
        showPauseMenu(false);
        return true;
    }

    private static int createLoadingScreen(int style) {
        int handle = allocSlot(4);
        loadingStyle = style;
        pulseTime = 0;
        pulseFalling = true;
        return handle;
    }

    private static void loadingClose(int handle) {
        // Only closing handle 0 returns to state 0.
        if (handle == 0) {
            setGameState(0);
        }
    }

    private static void paintLoading(Graphics graphics) {
        if (loadingStyle == 0) {
            // queuedCount of 0 would divide by zero, so the bar stays empty until a total is known.
            // For example, 3 of 12 loaded gives 52 of 210 px.
            int barWidth = queuedCount > 0 ? loadedCount * 210 / queuedCount : 0;
            fillColorRect(graphics, 0, 0, 240, 320, 16777215);
            drawImage(ensureImageLoaded(0), graphics, 120, 160, 3);
            drawBevelFrame(graphics,15,299,210,6,491968,7785976,173033,barWidth,16777215);
            return;
        }
        if (loadingStyle == 1) {
            drawFullPanel(graphics, 0, 3947580);
            int fade = fadeLevelFor(8);
            int lineColor = blendColor(10277638, 6532352, fade);
            int fillColor = blendColor(5138947, 6532352, fade);
            // As fade grows, the bar expands from one row height to the full 320 px screen and its
            // top moves from just above the softkey bar to 0.
            int barHeight = lerpFixed(getFontHeight(ensureFontLoaded(41)) + 4, 320, fade);
            int barY = lerpFixed(320 - softkeyBarHeight - barHeight, 0, fade);
            int barWidth = queuedCount > 0 ? loadedCount * 240 / queuedCount : 0;
            drawColorLine(graphics, 0, barY, 240, barY, lineColor);
            fillColorRect(graphics, 0, barY + 2, 240, barHeight - 4, fillColor);
            fillColorRect(graphics, 0, barY + 2, barWidth, barHeight - 4, lineColor);
            drawColorLine(graphics, 0, barY + barHeight - 1, 240, barY + barHeight - 1, lineColor);
        }
    }

    private static void loadingTick() {
        if (!isFading(-1)) {
            processLoadQueue();
        }
        // pulseTime swings between 0 and 500. The direction flips once it reaches 500 or goes
        // below 0, so it can overshoot by up to one frame before turning. It starts falling from
        // 0, so the first tick goes negative and the next one turns it around.
        if (pulseTime >= 500 || pulseTime < 0) {
            pulseFalling = !pulseFalling;
        }
        pulseTime += GameCanvas.getFrameTime() * (pulseFalling ? -1 : 1);
    }

    private static int createListScreen(int parent) {
        listLabels = null;
        listValues = null;
        listExtra = null;
        listIndex = 0;
        listAnimTime = 0;
        listTop = 0;
        int handle = allocSlot(2);
        // List state is reset before the screen is allocated. setListItems must be called before
        // the first paint, because the labels start as null.
        slotScreens[handle] = parent;
        return handle;
    }

    private static int visibleListRows() {
        return minInt(listMaxRows, listLabels.length);
    }

    private static void setListItems(String[] labels, int[] values) {
        listLabels = labels;
        listValues = values;
    }

    private static void setListIndex(int index) {
        // Unlike the key movement, an explicit index is clamped to the valid range, not wrapped.
        listIndex = clampInt(index, 0, listValues.length - 1);
    }

    private static int listSelection() {
        // Wraps rather than clamps, so an index that has run past either end still names a valid
        // entry. An index of -1 with 5 values gives the last one.
        return wrapInt(listIndex, 0, listValues.length);
    }

    private static void moveListTo(int index) {
        // The signed step tells drawScrollList which way to slide. The 500 ms timer also blocks
        // selection until it reaches 0.
        listStep = index - listIndex;
        listIndex = index;
        listAnimTime = 500;
    }

    private static void paintList(int handle, Graphics graphics) {
        int rowHeight = getFontHeight(ensureFontLoaded(41)) + 4;
        int logo = ensureImageLoaded(1);
        int space;
        int rows;
        // The list keeps three rows' worth of space free and takes whatever is left. If that
        // leaves fewer than three rows, it shows as many as fit, but at most three. With 200 px of
        // space and 20 px rows that gives (200 - 60) / 20 = 7; with 100 px it gives min(5, 3) = 3.
        if ((rows = ((space = 320 - softkeyBarHeight - getImageHeight(logo)) - 3 * rowHeight) / rowHeight) < 3) {
            rows = minInt(space / rowHeight, 3);
        }
        // visibleListRows reads this cap, so it holds the previous paint's value, or 0 before the
        // first paint.
        listMaxRows = rows;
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
        drawScrollList(graphics, contentTop() + (availableHeight() - listHeight) / 2, listLabels, listTop, visibleListRows(),
                wrapInt(listIndex, 0, listValues.length), listAnimTime * 65536 / 500, listStep);
        drawSoftkey(graphics, listValues[wrapInt(listIndex, 0, listValues.length)], 4);
    }

    private static void listKey(int handle, int key) {
        int action;
        if ((action = GameCanvas.keyToGameAction(key)) == 16) {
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
            notifySlot(handle, listValues[wrapInt(listIndex, 0, listValues.length)]);
            return true;
        }
        return false;
    }

    private static void listTick() {
        if (listAnimTime > 0) {
            listAnimTime = maxInt(listAnimTime - GameCanvas.getFrameTime(), 0);
        }
    }

    private static int createHelpScreen(int parent) {
        int handle = allocSlot(13);
        slotScreens[handle] = parent;
        helpScroll = 0;
        helpScrollTarget = 0;
        helpText = getString(324);
        clearText();
        return handle;
    }

    private static void layoutHelpText() {
        int height = availableHeight() - 8;
        int arrowWidth = tileWidth(ensureTiles(14));
        // The first layout uses the full width only to learn whether the text overflows. Only if
        // it does, the text is laid out again 11 px narrower so the 7 px scroll bar at 225 -
        // arrowWidth does not overlap it.
        setText(helpText, 232 - 2 * arrowWidth - 8, height, 1);
        helpScrollable = getVisibleUnits() < getMaxScrollUnits();
        if (helpScrollable) {
            // narrower layout leaves room for the scroll bar
            setText(helpText, 221 - 2 * arrowWidth - 8, height, 4);
        }
    }

    private static void paintHelp(int handle, Graphics graphics) {
        int top = contentTop();
        int height = availableHeight();
        drawPanel(graphics, 0, top, 240, height);
        int middle = top + height / 2;
        int arrows;
        int arrowWidth = tileWidth(arrows = ensureTiles(14));
        int arrowY = middle - tileHeight(arrows) / 2;
        drawTile(arrows, graphics, 0, 4, arrowY);
        drawTile(arrows, graphics, 1, 236 - arrowWidth, arrowY);
        // An entry of -1 in helpPages marks the scrolling text page; every other entry is an image
        // id drawn centred.
        if (helpPages[helpPage] != -1) {
            drawImage(ensureImageLoaded(helpPages[helpPage]), graphics, 120, middle, 3);
            return;
        }
        // Layout runs only while textLines is null rather than on every paint.
        if (textLines == null) {
            layoutHelpText();
        }
        int boxHeight = minInt(height - 8, textHeight);
        int textY = contentTop() + (height - boxHeight) / 2;
        if (helpScrollable) {
            drawGauge(graphics, 225 - arrowWidth, textY, 7, boxHeight, divFixed(helpScrollTarget, getMaxScrollUnits()),
                    divFixed(helpScrollTarget + getVisibleUnits(), getMaxScrollUnits()));
        }
        graphics.setColor(0);
        setScrollPos(helpScroll);
        drawText(graphics, 8 + arrowWidth, textY, true);
    }

    private static void helpKey(int key) {
        int action;
        if ((action = GameCanvas.keyToGameAction(key)) == 4) {
            helpPage = wrapInt(helpPage - 1, 0, helpPages.length);
            return;
        }
        if (action == 8) {
            helpPage = wrapInt(helpPage + 1, 0, helpPages.length);
        }
    }

    private static void helpTick() {
        if (helpPages[helpPage] == -1) {
            // A new scroll target is taken only once the previous scroll has caught up, so holding
            // a key moves the text in whole steps of 65536, in the same units as getMaxScrollUnits.
            if (helpScrollable && helpScroll == helpScrollTarget) {
                int range = getMaxScrollUnits() - getVisibleUnits();
                if (GameCanvas.keys == 1) {
                    helpScrollTarget = clampInt(helpScrollTarget - 65536, 0, range);
                } else if (GameCanvas.keys == 2) {
                    helpScrollTarget = clampInt(helpScrollTarget + 65536, 0, range);
                }
            }
            // Scroll speed is 3 * 65536 units per second. A 50 ms frame moves 9830 units, and the
            // min and max below stop it exactly on the target.
            int step = 196608 * GameCanvas.getFrameTime() / 1000;
            if (helpScroll < helpScrollTarget) {
                helpScroll = minInt(helpScroll + step, helpScrollTarget);
                return;
            }
            if (helpScroll > helpScrollTarget) {
                helpScroll = maxInt(helpScroll - step, helpScrollTarget);
            }
        }
    }

    private static int createFrameScreen(int parent) {
        return createTitledScreen(parent, null);
    }

    private static int createTitledScreen(int parent, String title) {
        int handle = allocSlot(3);
        slotScreens[handle] = parent;
        // Per handle, entry 0 holds the command for softkey 0 and entry 1 the command for softkey
        // 1; -1 means that softkey does nothing.
        softkeyCommands[handle][1] = -1;
        softkeyCommands[handle][0] = -1;
        // childSlots[handle] is the frame's child screen, or -1 for none. The frame paints,
        // ticks and closes that child.
        childSlots[handle] = -1;
        // These flags are shared statics, not per handle, so the most recently created titled
        // screen sets how every frame draws.
        darkBackground = false;
        showLogo = true;
        drawBackground = true;
        titleText = title;
        return handle;
    }

    private static void frameClose(int handle) {
        if (childSlots[handle] != -1) {
            freeSlot(childSlots[handle]);
            childSlots[handle] = -1;
        }
    }

    private static void setDarkBackground(boolean dark) {
        darkBackground = dark;
    }

    private static void setShowHeader(boolean show) {
        showLogo = show;
    }

    private static int frameBackgroundColor() {
        if (drawBackground) {
            if (darkBackground) {
                return 0;
            }
            return 6532352;
        }
        return 0;
    }

    private static int framePanelColor() {
        if (drawBackground) {
            if (darkBackground) {
                return 6532352;
            }
            return 10537216;
        }
        return 10537216;
    }

    private static int framePanelDotColor() {
        if (drawBackground) {
            if (darkBackground) {
                return 10277638;
            }
            return 12902150;
        }
        return 12902150;
    }

    private static void paintFrame(int handle, Graphics graphics) {
        if (drawBackground) {
            if (darkBackground) {
                drawFullPanel(graphics, 0, 3947580);
            } else {
                drawFullPanel(graphics, 6532352, 10277638);
            }
        }
        if (titleText != null) {
            drawTitleBox(graphics, titleText);
        }
        if (showLogo) {
            drawLogo(graphics);
        }
        if (childSlots[handle] != -1) {
            drawSlot(childSlots[handle], graphics);
        }
        if (softkeyCommands[handle][0] != -1) {
            drawSoftkey(graphics, softkeyCommands[handle][0], 4);
        }
        if (softkeyCommands[handle][1] != -1) {
            drawSoftkey(graphics, softkeyCommands[handle][1], 8);
        }
    }

    private static void frameKey(int handle, int key) {
        if (!isFading(-1)) {
            // Select goes to the frame's own softkey when there is no child or the child's type is
            // 9 or above. Every other key goes to the child.
            if (GameCanvas.keyToGameAction(key) == 16 && (childSlots[handle] == -1 || getSlotType(childSlots[handle]) >= 9)) {
                frameSelect(handle, 0);
                return;
            }
            if (childSlots[handle] != -1) {
                slotKey(childSlots[handle], key);
            }
        }
    }

    private static void frameTick(int handle) {
        if (childSlots[handle] != -1) {
            slotTick(childSlots[handle]);
        }
    }

    private static boolean frameSelect(int handle, int softkey) {
        if (!isFading(-1)) {
            // The child gets the first chance at a softkey. The frame's own command is sent only
            // if the child does not take it. This always reports the key as handled.
            if (childSlots[handle] != -1 && slotSelect(childSlots[handle], softkey)) {
                return true;
            }
            if (softkeyCommands[handle][softkey] != -1) {
                notifySlot(handle, softkeyCommands[handle][softkey]);
            }
        }
        return true;
    }

    private static void setSoftkeyTarget(int handle, int softkey, int command) {
        softkeyCommands[handle][softkey] = command;
    }

    private static void setChildScreen(int handle, int child) {
        // Any previous child is closed before it is replaced, so a frame owns at most one open
        // child.
        if (childSlots[handle] != -1) {
            freeSlot(childSlots[handle]);
            childSlots[handle] = -1;
        }
        childSlots[handle] = child;
    }

    private static int frameHeaderHeight() {
        // The header takes priority over the title; a title adds height only when there is no
        // header.
        if (showLogo) {
            int logo = ensureImageLoaded(1);
            return logoTop + getImageHeight(logo) + 4;
        }
        if (titleText != null) {
            int fh = getFontHeight(ensureFontLoaded(41));
            return titleBoxMargin + fh + 4;
        }
        return 0;
    }

    private static int createChoiceScreen(int parent, Track source, int slot, int current) {
        int handle = allocSlot(7);
        slotScreens[handle] = parent;
        // Slot 6 (the goalkeeper) always lists candidates for slot 6. A free slot lists candidates for slot 6's
        // value; otherwise candidates are listed around current.
        if (slot == 6) {
            choiceItems = source.candidates(1, source.lineup[6]);
        } else if (source.isSentOff(source.lineup[slot])) {
            choiceItems = source.candidatesFor(source.lineup[6]);
        } else {
            choiceItems = source.candidates(1, current);
        }
        choiceTeam = source.team;
        choiceSlot = slot;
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
        return choiceItems[wrapInt(choiceIndex, 0, choiceItems.length)];
    }

    private static int getChoiceSlot() {
        return choiceSlot;
    }

    private static void drawChoiceList(Graphics graphics, int y, int height, int anim) {
        int font;
        int fh;
        int rowHeight = (fh = getFontHeight(font = ensureFontLoaded(41))) + 4;
        int top = choiceTop;
        // With fewer than three items only that many rows are drawn, centred in the given height.
        int rows = minInt(3, choiceItems.length);
        int selected = wrapInt(choiceIndex, 0, choiceItems.length);
        int pulse = fadeLevelFor(4);
        int fade = fadeLevelFor(8);
        int rowY;
        int selectedY = rowY = y + (height - rows * rowHeight) / 2;
        for (int row = top; row < top + rows; row++) {
            int item = wrapInt(row, 0, choiceItems.length);
            int color = 6532352;
            if (item == selected) {
                color = blendColor(0, 10537216, anim);
                int lineColor = blendColor(6532352, backgroundColor(), pulse);
                selectedY = rowY;
                drawColorLine(graphics, 0, rowY, 240, rowY, lineColor);
                fillColorRect(graphics, 0, rowY + 2, 240, rowHeight - 4, lineColor);
                drawColorLine(graphics, 0, rowY + rowHeight - 1, 240, rowY + rowHeight - 1, lineColor);
            }
            graphics.setColor(blendColor(color, backgroundColor(), pulse));
            int value = choiceItems[item];
            drawFontString(font, graphics, getPlayerName(choiceTeam, value), 120, rowY + (rowHeight - fh) / 2, 17);
            rowY += rowHeight;
        }
        if (fade > 0) {
            // As fade grows, the fill spreads from the selected row until it covers the whole 320
            // px screen.
            fillColorRect(graphics, 0, lerpFixed(selectedY, 0, fade), 240, lerpFixed(rowHeight, 320, fade), 6532352);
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
        int height = availableHeight();
        drawPanel(graphics, 0, contentTop() + (availableHeight() - height) / 2, 240, height);
        int arrows;
        int arrowWidth = tileWidth(arrows = ensureTiles(14));
        int arrowHeight = tileHeight(arrows);
        int font;
        int fh;
        int rowHeight = (fh = getFontHeight(font = ensureFontLoaded(41))) + 4;
        int icons;
        int iconWidth = tileWidth(icons = ensureTiles(12));
        int iconHeight = tileHeight(icons);
        int listHeight = 3 * rowHeight;
        // Space left after the two arrows, the three-row list and two icon rows is split into
        // three equal gaps.
        int gap = (availableHeight() - (2 * arrowHeight + listHeight + 2 * iconHeight)) / 3;
        int arrowY = contentTop() + gap;
        drawTile(arrows, graphics, 2, (240 - arrowWidth) / 2, arrowY);
        int listY = arrowY + arrowHeight;
        drawChoiceList(graphics, listY, listHeight, choiceAnimTime * 65536 / 500);
        int bottomArrowY = listY + listHeight;
        drawTile(arrows, graphics, 3, (240 - arrowWidth) / 2, bottomArrowY);
        int statsY = bottomArrowY + arrowHeight + gap;
        int choice = selectedChoice();
        // Each stat column is sized to an icon plus a sample of " 99%" so both columns line up.
        int statWidth = iconWidth + measureString(font, " 99%");
        int spacing = (240 - 2 * statWidth) / 3;
        graphics.setColor(0);
        String pattern = " %%1%";
        drawTile(icons, graphics, 0, spacing, statsY);
        drawFontString(font, graphics, formatMessage(pattern, Integer.toString(getFirstRating(choiceTeam, choice))), spacing + iconWidth,
                statsY + (iconHeight - fh) / 2, 20);
        drawTile(icons, graphics, 1, spacing + statWidth + spacing, statsY);
        drawFontString(font, graphics, formatMessage(pattern, Integer.toString(getSecondRating(choiceTeam, choice))),
                spacing + statWidth + spacing + iconWidth, statsY + (iconHeight - fh) / 2, 20);
        int secondRowY = statsY + iconHeight;
        drawTile(icons, graphics, 2, spacing, secondRowY);
        drawFontString(font, graphics, formatMessage(pattern, Integer.toString(getThirdRating(choiceTeam, choice))), spacing + iconWidth,
                secondRowY + (iconHeight - fh) / 2, 20);
        drawTile(icons, graphics, 3, spacing + statWidth + spacing, secondRowY);
        drawFontString(font, graphics, formatMessage(pattern, formatFixed(choiceSource.energyOf(choice), 0)),
                spacing + statWidth + spacing + iconWidth, secondRowY + (iconHeight - fh) / 2, 20);
        drawSoftkey(graphics, 12, 4);
    }

    private static void moveChoiceTo(int index) {
        choiceIndex = index;
        choiceAnimTime = 500;
    }

    private static void choiceKey(int handle, int key) {
        int action;
        if ((action = GameCanvas.keyToGameAction(key)) == 16) {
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
            notifySlot(handle, 12);
            return true;
        }
        return false;
    }

    private static void choiceTick() {
        if (choiceAnimTime > 0) {
            choiceAnimTime = maxInt(choiceAnimTime - GameCanvas.getFrameTime(), 0);
        }
    }

    private static int createStatsScreen(int parent) {
        int handle = allocSlot(11);
        slotScreens[handle] = parent;
        return handle;
    }

    private static void paintStats(Graphics graphics) {
        int[] rowIcons = {15, 14, 7, 6};
        int font;
        int fh = getFontHeight(font = ensureFontLoaded(41));
        int badges;
        int badgeHeight = tileHeight(badges = ensureTiles(11));
        int badgeWidth = tileWidth(badges);
        int icons;
        int iconHeight = tileHeight(icons = ensureTiles(12));
        int headerHeight = badgeHeight + fh;
        int rowHeight = maxInt(iconHeight, fh);
        int leftTeam = drivers[1].teamId;
        int rightTeam = drivers[0].teamId;
        int[] stats = {scores[0], scores[1], injuries[0], injuries[1], sendingsOff[0], sendingsOff[1], bookings[0],
                bookings[1]};
        // The shift binds after the addition, so this is (headerHeight + 4) * 2: the top and
        // bottom header bars, plus one row of rowHeight + 1 (the row and its separator line) per
        // stat pair, minus the last separator. With headerHeight 30 and rowHeight 16 that is 68 +
        // 4 * 17 - 1 = 135.
        int height = (headerHeight + 4 << 1) + stats.length / 2 * (rowHeight + 1) - 1;
        // Four stat rows plus the bottom bar; rows is cut below until the table fits the content
        // area.
        int rows = stats.length / 2 + 1;
        // drop the bottom bar first, then stat rows, until the table fits
        if (height > availableHeight()) {
            // The bottom bar goes first and costs one less than its full height, because it shares
            // its top line with the last row's separator.
            height -= headerHeight + 4 - 1;
            rows--;
        }
        while (height > availableHeight()) {
            height -= rowHeight + 1;
            rows--;
        }
        int top = contentTop() + (availableHeight() - height) / 2;
        drawPanel(graphics, 0, top, 240, height);
        graphics.setColor(6532352);
        graphics.drawLine(0, top, 239, top);
        graphics.fillRect(0, top + 2, 239, headerHeight);
        graphics.drawLine(0, top + 2 + headerHeight + 1, 239, top + 2 + headerHeight + 1);
        graphics.setColor(0);
        drawFontString(font, graphics, getTeamName(leftTeam), 60, top + 2, 17);
        drawFontString(font, graphics, getTeamName(rightTeam), 180, top + 2, 17);
        drawTile(badges, graphics, leftTeam, 60 - badgeWidth / 2, top + 2 + fh);
        drawTile(badges, graphics, rightTeam, 180 - badgeWidth / 2, top + 2 + fh);
        int rowY = top + (headerHeight + 4);
        for (int row = 0; row < minInt(stats.length / 2, rows); row++) {
            graphics.setColor(0);
            // Each stat pair is stored with the first value for drivers[0] and the second for
            // drivers[1]. drivers[1] is shown on the left at x 60, so the second value of the pair
            // is drawn here.
            drawFontString(font, graphics, new StringBuffer().append("").append(stats[1 + 2 * row]).toString(), 60,
                    rowY + (rowHeight - fh) / 2, 17);
            drawFontString(font, graphics, new StringBuffer().append("").append(stats[0 + 2 * row]).toString(), 180,
                    rowY + (rowHeight - fh) / 2, 17);
            drawTile(icons, graphics, rowIcons[row], 120 - tileWidth(icons) / 2, rowY);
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
        tableColumnCount = columns;
        rowCount = 0;
        columnX = new int[columns];
        columnWidths = new int[columns];
        columnAnchors = new int[columns];
        columnHeaders = new String[columns];
        tableDirty = true;
        // Column arrays are sized here, but no cells exist until setRowCount is called.
        return allocSlot(10);
    }

    private static void setRowCount(int rows) {
        rowCount = rows;
        // Replaces every cell and row style, so it must be called before setCell and drops
        // anything set earlier.
        cells = new String[rows][tableColumnCount];
        rowStyles = new int[rows];
    }

    private static void setCell(int row, int column, String value) {
        cells[row][column] = value;
        tableDirty = true;
    }

    private static void setRowStyle(int row, int style) {
        rowStyles[row] = style;
    }

    private static void setColumn(int column, String header, int align) {
        columnAnchors[column] = align;
        columnHeaders[column] = header;
    }

    private static final void computeColumnWidths()
    {
        final int FONT_ID = 0x0029;
        int font = ensureFontLoaded( FONT_ID );
        int h = getFontHeight( font );

        // Visible row count: the height left after the header strip (2 + h + 1 + 1) and a 2-pixel
        // bottom margin, divided by the row pitch h + 1. For example, 200 pixels with h = 12 gives
        // (200 - 16 - 2) / 13 = 14 rows.
        tableVisibleRows =
                ( availableHeight()
                - ( 2 + h + 1 + 1 )
                - 2 )
                / ( h + 1 );

        final int WIDTH_WITH_GAUGE = 225;
        final int WIDTH_FULLSCREEN  = 232;
        // The narrower total applies only when rows overflow, which leaves x 233 onward free for
        // the gauge that drawTable draws in that same case.
        int targetSum = ( rowCount > tableVisibleRows ) ? WIDTH_WITH_GAUGE
                : WIDTH_FULLSCREEN;

        for ( int col = 0; col < tableColumnCount; col++ )
        {
            columnWidths[ col ] = 4 + measureString( font, columnHeaders[ col ] );
            for ( int row = 0; row < rowCount; row++ )
            {
                if ( cells[ row ][ col ] != null )
                {
                    columnWidths[ col ] = Math.max(
                            columnWidths[ col ],
                            4 + measureString( font, cells[ row ][ col ] ) );
                }
            }
        }

        // the second column takes up whatever width is left over
        if ( tableColumnCount > 1 )
        {
            int sum = 0;
            for ( int col = tableColumnCount; --col >= 0; )
            {
                sum += columnWidths[ col ];
            }
            // Column 1 absorbs the difference to the target total. If the content is wider than
            // the target, column 1 shrinks by the excess.
            columnWidths[ 1 ] += targetSum - sum;
        }
        columnX[ 0 ] = 0;
        for ( int col = 1; col < tableColumnCount; col++ )
        {
            columnX[ col ] = columnX[ col - 1 ] + columnWidths[ col - 1 ];
        }

        // This is a recompute request flag. drawTable calls this method only while it is true, so
        // clearing it keeps the widths until the table contents change.
        tableDirty = false;
    }

    private static final void drawCell( Graphics g, String txt, int x, int y,
                                  int colW, int rowH,
                                  int align, int font, int color )
    {
        final int ICON_NONE = -1;
        int txtX;
        int anchor;

        // Bit 8 of the alignment means right-aligned. Otherwise the text is left-aligned. Either
        // way there is a 2-pixel inset from the cell edge.
        if ( (align & 8) != 0 )
        {
            txtX = x + colW - 2;
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        else
        {
            txtX = x + 2;
            anchor = Graphics.TOP | Graphics.LEFT;
        }

        int icon = ICON_NONE;
        // Only these exact one-letter texts are replaced by a tile from set 12, centred in the
        // cell. The colour and alignment arguments are then unused.
        if ( txt.equals( "P" ) ) icon = 13;
        else if ( txt.equals( "W" ) ) icon = 16;
        else if ( txt.equals( "L" ) ) icon = 17;
        else if ( txt.equals( "T" ) ) icon = 18;

        if ( icon != ICON_NONE )
        {
            int itemSet = ensureTiles( 12 );
            int w = tileWidth( itemSet ),
                    h = tileHeight( itemSet );

            drawTile( itemSet, g, icon, x + ( colW - w ) / 2,
                    y + ( rowH - h ) / 2 );
        }
        else
        {
            g.setColor( color );
            drawFontString( font, g, txt, txtX, y, anchor );
        }
    }

    private static final void drawRows( Graphics g, int startX, int startY )
    {
        final int FONT_ID = 0x0029;
        int font = ensureFontLoaded( FONT_ID );
        final int LINE_H  = getFontHeight( font ) + 1;

        int y = startY;
        int endRow  = Math.min( rowCount, tableTopRow + tableVisibleRows );

        for ( int r = tableTopRow; r < endRow; r++ )
        {
            for ( int c = 0; c < tableColumnCount; c++ )
            {
                int cellX = startX + columnX[ c ];
                int cellW = columnWidths[ c ];

                // rowStyles values must be 0 or 1, because they index the two-entry rowColors.
                int color = rowColors[ rowStyles[ r ] ];

                // Rows with order 0 colour every column except the first two and the last in
                // green.
                if ( ( rowStyles[ r ] == 0) && ( ( c > 1 ) && ( c < tableColumnCount-1) ) )
                {
                    color=0x3B6800;
                }

                if ( cells[ r ][ c ] != null )
                {
                    drawCell( g, cells[ r ][ c ],
                            cellX,  y,
                            cellW,  LINE_H - 1,
                            columnAnchors[ c ],
                            font, color );
                }
            }

            // Each row is LINE_H - 1 pixels of text plus a 1-pixel separator line, so rows advance
            // by exactly LINE_H.
            y += LINE_H - 1;
            g.setColor( 0x63AD00 );
            g.drawLine( 0, y, 239, y );
            y++;
        }
    }
    private static void drawTable( int handle, Graphics g )
    {
        final int FONT_ID = 0x0029;
        int font = ensureFontLoaded( FONT_ID );
        int h = getFontHeight( font );
        final int LINE_H  = h + 1;

        if ( tableDirty ) computeColumnWidths();

        int headerH  = 2 + h + 1 + 1,
                rowsH    = minInt( rowCount, tableVisibleRows ) * LINE_H,
                panelH   = headerH + rowsH + 2,
                panelY   = contentTop() + ( availableHeight() - panelH ) / 2;

        drawPanel( g, 0, panelY, 240, panelH );
        g.setColor( 0x63AD00 );
        g.drawLine( 0, panelY, 239, panelY );
        g.fillRect( 0, panelY + 2, 239, h );
        g.drawLine( 0, panelY + 2 + h + 1,
                239, panelY + 2 + h + 1 );

        for ( int c = 0; c < tableColumnCount; c++ )
        {
            int cx = 4 + columnX[ c ];
            drawCell( g, columnHeaders[ c ],
                    cx, panelY + 2,
                    columnWidths[ c ], h,
                    columnAnchors[ c ], font, 0 );
        }

        drawRows( g, 4, panelY + headerH );

        if ( rowCount > tableVisibleRows )
        {
            drawGauge( g, 233, panelY + headerH+1, 7,
                    rowsH - 3,
                    ( tableTopRow << 16 ) / rowCount,
                    ( (tableTopRow + tableVisibleRows) << 16 ) / rowCount );
        }
    }

    private static void setTopRow( int top )
    {
        final int h = getFontHeight( ensureFontLoaded( 0x0029 ) );

        tableVisibleRows =
                ( availableHeight() -
                        ( 2 + h
                                + 1 + 1
                        )
                        - 2
                ) / ( h + 1 );

        // The top row stays within 0 to rows minus visible rows. When everything fits, the upper
        // bound is 0, so the table is pinned to the top.
        tableTopRow = clampInt( top, 0, Math.max( rowCount - tableVisibleRows, 0 ) );
    }

    private static void scrollByInput()
    {
        // Only an exact key state of 1 or 2 scrolls. Any combined state leaves the top row
        // unchanged.
        int delta = ( GameCanvas.keys == 1 ) ?
                -1 :
                ( GameCanvas.keys == 2 ) ?
                        +1 :
                        0;
        // Clamping keeps the top row valid even when all rows fit, in which case it stays 0.
        tableTopRow = clampInt( tableTopRow + delta, 0, Math.max( rowCount - tableVisibleRows, 0 ) );
    }

    private static int createTeamPicker(int parent, int flags)
    {
        // All slot state lives in shared statics, so allocating another slot resets whatever slot
        // was open before.
        final int SLOT_TYPE=5;

        int slot=allocSlot(SLOT_TYPE);

        slotScreens[slot]=parent;
        teamPickFlags=flags;
        teamPickTimers[0] = teamPickTimers[1] = 0;
        teamPickFocus=0;
        pickedTeams[0]=pickedTeams[1]=0;

        return slot;
    }

    private static int getSlotValue( int index )    { return pickedTeams[ index ];   }

    private static void setSlotValues( int v0, int v1 )
    {
        pickedTeams[ 0 ] = v0;
        pickedTeams[ 1 ] = v1;
    }

    private static void paintTeamPicker(Graphics g)
    {
        final int FONT_ID = 0x0029;
        int font = ensureFontLoaded(FONT_ID);
        final int LINE_H  = getFontHeight(font) + 4;

        int top= contentTop(),
                y= availableHeight();

        int itemSet= ensureTiles(13);
        int width= tileWidth(itemSet),
                height= tileHeight(itemSet);

        drawPanel( g, 0, top, 240, y );

        if ( ( teamPickFlags & PICK_TWO_TEAMS ) != 0 )
        {
            // The free height after two tiles and three text lines is divided by 6 to give the
            // spacing between elements.
            int gap= ( y- ( 2 * height+3*LINE_H ) ) / 6;
            y= top+ gap;
            drawTile( itemSet, g,
                    pickedTeams[ 0 ],
                    ( 240 - width ) / 2,
                    y );
            y+= height+ gap;

            // Highlight fill is the timer scaled to 16.16 over its 500 ms span, so 250 ms left
            // gives 32768, half full.
            int fillB = teamPickTimers[ 0 ] * 65536 / 500;
            drawCaptionBar( g,
                    y,
                    getTeamLabel(
                            pickedTeams[ 0 ] ),
                    ( teamPickFlags & PICK_EDITABLE ) != 0 &&
                            teamPickFocus == 0,
                    fillB );

            y+= LINE_H+gap;
            g.setColor( 0x000000 );
            drawFontString( font, g,
                    getString( 325 ),
                    120, y, Graphics.TOP|Graphics.HCENTER );
            y+= LINE_H+gap;

            int fillA = teamPickTimers[ 1 ] * 65536 / 500;
            drawCaptionBar( g,
                    y,
                    getTeamLabel(
                            pickedTeams[ 1 ] ),
                    ( teamPickFlags & PICK_EDITABLE ) != 0 &&
                            teamPickFocus == 1,
                    fillA
            );

            drawTile( itemSet, g,
                    pickedTeams[ 1 ],
                    ( 240 - width ) / 2,
                    y+ ( LINE_H+gap ) );
        }
        else
        {
            y= top + ( ( y - ( height + 2 * LINE_H)) / 2 );
            drawTile( itemSet, g,
                    pickedTeams[0],
                    ( 240 - width ) / 2,
                    y);
            y+=height+ LINE_H;

            int fillF = teamPickTimers[ 0 ] * 65536 / 500;
            drawCaptionBar( g,
                    y,
                    getTeamLabel(
                            pickedTeams[ 0 ] ),
                    ( teamPickFlags & PICK_EDITABLE ) != 0, fillF );
        }

        drawSoftkey(g,12,4);
    }

    private static void setSlotValue(int value)
    {
        final int MAX_ITEMS=16;
        // The value wraps over 16 items, so stepping past either end comes round to the other.
        // Restarting the timer to 500 starts the highlight fill again.
        pickedTeams[teamPickFocus]=wrapInt(value,0,MAX_ITEMS);
        teamPickTimers[teamPickFocus]=500;
    }

    private static void teamPickerKey(int handle, int key)
    {
        int action=GameCanvas.keyToGameAction(key);

        // 16 confirms, 4/8 step the value, 1/2 switch between the slots
        if (action==16) {
            teamPickerSelect(handle,0);
            return;
        }
        // Left and right change the value only in editable mode. Up and down switch slots only
        // when editing with both slots shown.
        if (( teamPickFlags&PICK_EDITABLE )==0) return;

        if (action==4) setSlotValue(pickedTeams[teamPickFocus]-1);
        else if (action==8) setSlotValue(pickedTeams[teamPickFocus]+1);

        if (( teamPickFlags&PICK_TWO_TEAMS )==0) return;

        if (action==1) teamPickFocus=wrapInt(teamPickFocus-1,0,2);
        else if (action==2) teamPickFocus=wrapInt(teamPickFocus+1,0,2);
    }

    private static boolean teamPickerSelect(int handle, int softkey)
    {
        // Fire is ignored while the selected slot's highlight timer runs, and for the right soft
        // key. A false return tells the caller the key was not consumed.
        if ((teamPickTimers[teamPickFocus]!=0)||(softkey!=0)) return false;

        // When both slots are editable, fire on the first slot moves to the second instead of
        // notifying. Fire on the second slot notifies.
        if ((teamPickFocus==0)
                &&((teamPickFlags&PICK_TWO_TEAMS)!=0)
                &&((teamPickFlags&PICK_EDITABLE)!=0))
        {
            teamPickFocus=wrapInt(teamPickFocus+1,0,2);
        }
        else
        {
            notifySlot(handle,12);
        }
        return true;
    }

    private static void updateTimers()
    {
        // The timers stop at 0 so the fill ratio never goes negative, and fire is accepted again
        // after that.
        if (teamPickTimers[0]>0) teamPickTimers[0]=maxInt(teamPickTimers[0]-GameCanvas.getFrameTime(),0);
        if (teamPickTimers[1]>0) teamPickTimers[1]=maxInt(teamPickTimers[1]-GameCanvas.getFrameTime(),0);
    }


    private static int createMessage(String text) { return createDialog( null,new String[]{text},defaultStyle ); }
    private static int createTextDialog(String text,int flags,int style) { return createDialogWithStyle(null,new String[]{text},flags,style); }
    private static int createDialog(String[] titles,String[] prompts,int flags) { return createDialogWithStyle(titles,prompts,flags,4); }

    private static int createDialogWithStyle(String[] titles,String[] prompts,int flags,int style)
    {
        final int SLOT_TYPE=9;
        int slot=allocSlot(SLOT_TYPE);

        dialogTitles=titles;
        dialogTexts=prompts;
        dialogStyle=style;
        dialogFlags=flags;
        setDialogPage(0);

        return slot;
    }

    private static void setDialogPage( int page )
    {
        dialogPage=page;
        // Changing the page resets the scroll and restarts the 500 ms fade, and clears the
        // laid-out text so the new prompt is laid out again.
        scrollTarget=scrollPos=0;

        final int FADE_TIME=500;
        fadeTimer=FADE_TIME;
        clearText();
    }

    private static void layoutDialogText()
    {
        boolean paged=(dialogTitles!=null)&&(dialogTitles.length>1);
        int titleHeight=getFontHeight(ensureFontLoaded(0x0029));

        int textHeight=availableHeight()-8-(paged?titleHeight:0);
        setText(dialogTexts[dialogPage],232,textHeight,dialogStyle);

        // narrower layout leaves room for the scroll gauge
        scrollable=getVisibleUnits()<getMaxScrollUnits();
        if (scrollable) setText( dialogTexts[dialogPage],
                221,textHeight,dialogStyle );
    }

    private static void paintDialog( int handle, Graphics g )
    {
        if (textLines==null) layoutDialogText();

        boolean paged=( dialogTitles!=null )&&( dialogTitles.length>1 );

        int headerHeight=paged ? getFontHeight(textFontId) : 0;
        int fadeA=fadeLevelFor( 4 );
        int fadeB=fadeLevelFor( 8 );

        int panelColor=panelColor();
        int background=backgroundColor();
        int textColor=blendColor(panelColor,background,fadeLevelFor(4));

        boolean fullHeight=( dialogFlags&fullHeightFlag )!=0;

        int maxHeight=availableHeight(),
                height=visibleTextHeight+headerHeight+8,
                panelY=contentTop();

        // With the fullHeightFlag flag the panel takes the full available height. Otherwise it fits
        // its content, but never exceeds the available height.
        height=minInt(fullHeight?maxHeight:height,maxHeight);
        // As fadeB grows, the panel height shrinks towards 0 and the panel stays centred.
        height=lerpFixed(height,0,fadeB);

        panelY+= ( ( availableHeight() - height ) / 2 );
        drawPanel(g,0,panelY,240,height);

        int topY=panelY+4;
        int panelH=height-8;
        int lineY=topY;

        g.setClip(0,topY,240,panelH);

        if (scrollable)
        {
            final int SCROLL_X=229,
                    SCROLL_Y=topY,
                    SCROLL_W=7;

            drawGauge(g,SCROLL_X,SCROLL_Y,SCROLL_W,
                    panelH,
                    divFixed(scrollTarget,
                            getMaxScrollUnits()),
                    divFixed(scrollTarget+getVisibleUnits(),
                            getMaxScrollUnits()));
        }

        // The last mix weight is fadeTimer scaled to 16.16: 500 ms gives 65536 and 250 ms gives
        // 32768.
        textColor=blendColor(blendColor(0x00000000,textColor,
                                fadeA),textColor,
                fadeTimer*65536/500);
        g.setColor(textColor);

        if (paged)
        {
            // The page counter is shown 1-based, for example "< title 2/3 >".
            String headerA="< "+dialogTitles[dialogPage]
                    +" "+(dialogPage+1)
                    +"/"+dialogTitles.length+" >";
            drawFontString(textFontId,g,headerA,120,lineY,
                    Graphics.TOP|Graphics.HCENTER);
            lineY+=headerHeight;
            g.setClip(0,lineY,240,maxInt(0,panelH-headerHeight));
        }

        setScrollPos(scrollPos);
        drawText(g,4,lineY,false);
        // The clip is restored to the full 240 x 320 screen so later drawing is not cut off.
        g.setClip(0,0,240,320);

        if ((!fullHeight)&&(fadeB>0))
        {
            fillColorRect(g,0,lerpFixed(panelY,0,fadeB),240,
                    lerpFixed(height,320,fadeB),0x63AD00);
        }

        if (paged) drawSoftkey(g,11,4);
    }

    private static void dialogTick()
    {
        final int SCROLL_AMOUNT=65536,
                SCROLL_SPEED=196608;

        if (fadeTimer>0) fadeTimer=maxInt(fadeTimer-GameCanvas.getFrameTime(),0);

        // A new scroll step is taken only once the previous animation has reached its target, so
        // holding a key cannot queue several steps.
        if (scrollable&&(scrollPos==scrollTarget))
        {
            int maxScroll=getMaxScrollUnits()-getVisibleUnits();

            if (GameCanvas.keys==1)
                scrollTarget=clampInt(scrollTarget-SCROLL_AMOUNT,0,maxScroll);
            else if (GameCanvas.keys==2)
                scrollTarget=clampInt(scrollTarget+SCROLL_AMOUNT,0,maxScroll);
        }

        // SCROLL_SPEED is three 16.16 units per second. A 50 ms frame moves 196608 * 50 / 1000 =
        // 9830.
        int scrollDelta=SCROLL_SPEED*GameCanvas.getFrameTime()/1000;
        if (scrollPos<scrollTarget)
        {
            scrollPos=minInt(scrollPos+scrollDelta,scrollTarget);

        }
        else if (scrollPos>scrollTarget)
        {
            scrollPos=maxInt(scrollPos-scrollDelta,scrollTarget);
        }
    }

    private static void dialogKey(int handle,int key)
    {
        int action=GameCanvas.keyToGameAction(key);

        // Only multi-page choices react. Right and fire both advance a page, wrapping from the
        // last page back to the first.
        if ((dialogTitles==null)||(dialogTitles.length<=1)) return;

        if (action==4)
        {
            // dialogTexts and dialogTitles are indexed by the same dialogPage, so both arrays
            // must have the same length.
            setDialogPage(wrapInt(dialogPage-1,0,dialogTexts.length));
        }
        else if ((action==8)||(action==16))
        {
            setDialogPage(wrapInt(dialogPage+1,0,dialogTexts.length));
        }
    }

    private static boolean dialogSelect(int handle,int softkey)
    {
        if (softkey!=0) return false;

        // Single-page choices return false so the caller handles the fire key itself.
        if ((dialogTitles!=null)&&(dialogTitles.length>1))
        {
            setDialogPage(wrapInt(dialogPage+1,0,dialogTexts.length));
            return true;
        }
        return false;
    }
}
