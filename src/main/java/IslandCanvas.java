/*
 * Runs the game on one full-screen canvas. A background thread asks for a repaint about every 100
 * ms, and paint both draws the current screen and advances the game, so drawing and game ticks
 * share one clock. screenState picks the screen (splash, menus, map select, loading, game, pause,
 * SMS prompt). Inside the game screen, subState picks how keys are read (free cursor, hero, tower
 * and city menus, shop, cheats, minimap, game over, victory). Key presses pass through mapKey and
 * then handleKey, which dispatches on screenState to a handler that only changes fields; the next
 * paint shows the result. Per-map and per-mode data live in static tables indexed by mode and
 * mapIndex, and progress goes through the record-store wrapper in saveGame, loadGame and the
 * unlock-flag methods.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IslandCanvas extends Canvas implements Runnable {
    /**
     * Codes accepted in SUB_CHEAT_INPUT. applyCheat uses the position of the matching code (0 to
     * 11) to pick both the effect and the message at the same index in cheatMessages, so the two
     * arrays must keep the same order and length.
     */
    static int[] cheatCodes = {4029, 5005, 1016, 1010, 8310, 4001, 4030, 1017, 1011, 8311, 4002, 6666};
    /**
     * Frames to wait between two spawns of a wave. updateWaves spawns when spawnTimer is 0 and
     * then counts it down from this value, so one monster appears every 9 paint frames.
     */
    static int spawnInterval;
    /**
     * Pixels the cursor moves per arrow press. It is also half the side of the square around the
     * cursor that findUnderCursor (side 24 - 4 = 20) and canPlaceHere (side 24 - 8 = 16) test
     * against.
     */
    static int cursorStep;
    /**
     * Length in frames of the pause before each wave starts spawning. startMap loads it into
     * breakTimer for the first wave, and updateWaves loads it again once a wave's quota has
     * spawned.
     */
    static int breakDuration;
    /**
     * Set to 900001 in the constructor, the value mapKey returns for the confirm soft key. The
     * handlers compare against the literal, not this field.
     */
    final int softKeyOk;
    /**
     * One bit per map in unlockFlags, indexed by mapIndex. The constructor's default opens maps 0
     * and 1.
     */
    static int[] mapUnlockBits;
    /**
     * Route of each map as {x, y, flag} points in map pixels. A monster spawns at the first point.
     * A monster whose pathIndex reaches length - 3 has reached the city, so the last two points
     * lie beyond that goal.
     */
    static int[][][] paths;
    /**
     * Frames a message stays at the front of the list before paint drops it. At one paint about
     * every 100 ms, that is roughly one second per message.
     */
    static int messageDuration;
    static int cheatUnlockBit;
    /**
     * Bits in unlockFlags for mode indexes 0 to 2. Only mode 0's bit is set by default; the others
     * are bought through the SMS prompt.
     */
    static int[] modeUnlockBits;
    final int softKeyBack;
    /**
     * Values of subState, read only while screenState is STATE_GAME. They are only compared with
     * ==, and they live in a different field from the STATE_ values, so overlaps such as
     * SUB_HERO_MENU and STATE_PAUSE_MENU both being 300000 do not clash.
     */
    static final int SUB_HERO_ATTACK = 300001;
    static final int SUB_BUILD_MENU = 300005;
    static final int SUB_BUILD_PLACE = 300002;
    static final int SUB_HERO_MOVE = 300003;
    static final int SUB_CHEAT_MENU = 300008;
    static final int SUB_CHEAT_LIST = 300009;
    static final int SUB_CHEAT_INPUT = 300006;
    static final int SUB_HERO_MENU = 300000;
    static final int SUB_HERO_INFO = 300004;
    static final int SUB_GAME_OVER = 700000;
    static final int SUB_VICTORY = 700001;
    static final int SUB_INTRO = 100000;
    static final int SUB_TUTORIAL = 300007;
    static final int SUB_CITY_MENU = 200000;
    static final int SUB_CITY_INFO = 200001;
    static final int SUB_MINIMAP = 100002;
    static final int SUB_CURSOR = 100001;
    static final int SUB_IDLE = 500000;
    static final int SUB_SHOP = 600000;
    static final int SUB_SHOP_BOUGHT = 600003;
    static final int SUB_SHOP_CONFIRM = 600002;
    static final int SUB_SHOP_REPLACE = 600005;
    static final int SUB_SHOP_ITEM = 600001;
    static final int SUB_SHOP_OWNED = 600004;
    static final int SUB_SHOP_NO_CRYSTAL = 600006;
    static final int SUB_TOWER_TARGET = 400003;
    static final int SUB_TOWER_MOVE = 400002;
    static final int SUB_TOWER_MENU = 400000;
    static final int SUB_TOWER_INFO = 400001;
    /**
     * Values of screenState. paint and handleKey each dispatch on them. STATE_HELP, STATE_ABOUT
     * and STATE_PAUSE_HELP share paintTextPage.
     */
    static final int STATE_ABOUT = 100004;
    static final int STATE_TRANSITION = 200002;
    static final int STATE_GAME = 200001;
    static final int STATE_PAUSE_HELP = 300003;
    static final int STATE_LOADING = 300005;
    static final int STATE_PAUSE_MENU = 300000;
    static final int STATE_SAVED = 300001;
    static final int STATE_PAUSE_SETTINGS = 300002;
    static final int STATE_MISSION_COMPLETE = 200003;
    static final int STATE_HELP = 100005;
    static final int STATE_LOGO = 100000;
    static final int STATE_MAIN_MENU = 100001;
    static final int STATE_MODE_SELECT = 100002;
    static final int STATE_NO_BALANCE = 100009;
    static final int STATE_NO_RECORD = 300004;
    static final int STATE_BLANK = 100007;
    static final int STATE_MAP_SELECT = 100003;
    static final int STATE_SMS_CONFIRM = 100008;
    static final int STATE_SETTINGS = 100006;
    Image splashSecond;
    /**
     * Height in pixels of intro text shown so far. It starts at 8 and grows by 2 per intro frame
     * while midlet.canScrollDown() is true.
     */
    int introScroll;
    Image splashLogo;
    /**
     * Text of the help or about page from readText, with line ends turned into '^'.
     */
    String textPage;
    /**
     * Monsters spawned so far in the current wave. It is compared with the wave quota and with the
     * boss counts in getBossType.
     */
    int spawnedCount;
    static Image[] arrowImages;
    static String[] arrowPaths;
    /**
     * Index into tower of the tower found by findUnderCursor. The tower menu, info, target and
     * move states all read it.
     */
    int selectedTower;
    /**
     * Index into monster of the monster found by findUnderCursor(1). It is stored as the hero's or
     * tower's targetIndex.
     */
    int selectedMonster;
    /**
     * Digits typed in SUB_CHEAT_INPUT. Back removes the last digit, and applyCheat clears it.
     */
    String cheatInput = "";
    /**
     * Codes and their descriptions for SUB_CHEAT_LIST, with entries separated by '^'. This is the
     * same separator readText produces for line ends.
     */
    static String cheatList;
    static String[] cheatMessages = {"\u542f\u52a8\u79d8\u7c4d,\u83b7\u5f97\u91d1\u94b11000",
            "\u542f\u52a8\u79d8\u7c4d,\u83b7\u5f97\u7ecf\u9a8c100",
            "\u542f\u52a8\u79d8\u7c4d,\u6240\u6709\u70ae\u53f0\u653b\u51fb\u529b\u63d0\u53471",
            "\u542f\u52a8\u79d8\u7c4d,\u6240\u6709\u70ae\u53f0\u8fdc\u7a0b\u63d0\u53471",
            "\u542f\u52a8\u79d8\u7c4d,\u6240\u6709\u70ae\u53f0\u901f\u5ea6\u63d0\u53471",
            "\u542f\u52a8\u79d8\u7c4d,\u4e3b\u57ce\u9632\u5fa1\u63d0\u5347\u4e00\u7ea7",
            "\u53d6\u6d88\u79d8\u7c4d,\u91d1\u94b1\u51cf\u5c111000",
            "\u53d6\u6d88\u79d8\u7c4d,\u6240\u6709\u70ae\u53f0\u653b\u51fb\u529b\u51cf1",
            "\u53d6\u6d88\u79d8\u7c4d,\u6240\u6709\u70ae\u53f0\u8fdc\u7a0b\u51cf1",
            "\u53d6\u6d88\u79d8\u7c4d,\u6240\u70ae\u53f0\u901f\u5ea6\u51cf1",
            "\u53d6\u6d88\u79d8\u7c4d,\u4e3b\u57ce\u9632\u5fa1\u51cf\u4e00\u7ea7",
            "\u542f\u52a8\u79d8\u7c4d,\u56de\u6ee1\u4e3b\u57ce\u4eba\u53e3"};
    int splashFrame;
    String[] coverPaths;
    /**
     * Frames left until the next spawn. Spawning only counts it down while breakTimer is 0.
     */
    int spawnTimer;
    /**
     * Cursor start position for each map, indexed by mapIndex and set by startMap.
     */
    static int[][] cursorStarts;
    static Image[] cursorImages;
    static String[] cursorPaths;
    /**
     * Selects the cursor image in paintCursor. Types 0 and 1 draw their own images directly. Type
     * 2 draws image 2 only where canPlaceHere holds and image 0 elsewhere. Type 3 draws image 2
     * without any check.
     */
    int cursorType;
    /**
     * Cursor centre in map pixels, not screen pixels. Drawing subtracts viewX and viewY.
     */
    int cursorX;
    int cursorY;
    int buildType;
    Vector tower;
    static Image[] softKeyImages;
    static String[] softKeyPaths;
    static Image[] statusImages;
    static String[] statusPaths;
    Hero hero;
    /**
     * Hero start position for each map, read by startMap.
     */
    static int[][] heroStarts;
    /**
     * For each map, two indexes into arrowImages: the arrow drawn at the route start and the arrow
     * drawn at the goal point (length - 3). arrowPaths lists the up, down, left and right images
     * in that order.
     */
    static int[][] pathArrows;
    /**
     * Counts frames in STATE_LOADING. The sprite sets are loaded on the frame where it is already
     * above 0.
     */
    int loadFrame;
    /**
     * Frames of play that run before the tutorial panel covers the game. It counts to 11.
     */
    int tutorialDelay;
    /**
     * 0, 1 or 2, the first index into waveConfig, waveGroups and spawnTypes, and the column
     * bossWaves is matched against.
     */
    int mode;
    /**
     * These four counters drive the game-over and victory animations. resetEndAnimation resets
     * them before either sub state starts.
     */
    int revealWidth;
    int slideX;
    int curtainHeight;
    int endingScroll;
    static Image[] gameOverImages;
    static String[] gameOverPaths;
    /**
     * Step of the ending animation: 0 curtains close, 1 white band widens, 2 images slide in or
     * the ending text scrolls. Keys are only accepted in step 2.
     */
    int endPhase;
    int subState;
    int screenState;
    static String introText;
    static String endingText;
    /**
     * Frames left in the pause between waves. While it is not 0, no monsters spawn.
     */
    int breakTimer;
    /**
     * True while breakTimer is counting down. It is false from the end of the pause until every
     * monster of the wave is finished and faded.
     */
    boolean inBreak;
    boolean waiting;
    /**
     * Zero-based wave number. The status bar shows wave + 1.
     */
    int wave;
    static int[] mapNumbers;
    mainMenu mainChoice;
    City city;
    GameMap map;
    /**
     * Same array as paths (assigned, not copied), indexed by mapIndex.
     */
    int[][][] routes;
    static String[] mapNames;
    String[] mapPaths;
    static String[] pauseItems;
    int messageTimer;
    Vector messages;
    GameMidlet midlet;
    menu modeMenu;
    static String[] modeNames;
    SmsSender sms;
    /**
     * Bit set of purchased content: bits 1 to 16 maps, 32 to 128 modes, 256 the cheat list. It is
     * stored through saveUnlockFlags.
     */
    int unlockFlags;
    String smsPrompt;
    static String[] musicPaths;
    boolean soundOn;
    static int[][][] spawnTypes;
    static int[][][] waveConfig;
    Vector monster;
    database recordStore;
    static String tutorialText;
    menu pauseMenu;
    int mapIndex;
    MapSelector mapSelector;
    /**
     * Initial top-left corner of the visible area for each map, in map pixels.
     */
    static int[][] viewStarts;
    /**
     * Top-left corner of the screen in map pixels. The cursor handlers scroll it so the free
     * cursor stays on screen.
     */
    int viewX;
    int viewY;
    static int[][][] waveGroups;
    int shopItem;
    menu shopMenu;
    static String[] minimapPaths;
    static Image minimapImage;
    /**
     * Width and height in pixels of each minimap image, used to scale map coordinates onto it.
     */
    static int[][] minimapSizes;
    /**
     * Monster indexes sorted by elevation, rebuilt by initDrawIndex on every game frame.
     */
    public int[] drawIndex;
    MusicPlayer song;
    static int[][] bossWaves;
    /**
     * Screen to return to from the SMS prompt. handleSmsConfirm also reads it to decide which bit
     * a successful send unlocks.
     */
    int returnState;
    Thread gameThread;
    menu towerMenu;
    menu fixedTowerMenu;
    menu movableTowerMenu;
    static String[] fixedTowerItems;
    static String[] movableTowerItems;
    long lastTime;
    Image splashFirst;

    static {
        // '^' separates the entries. The codes must match cheatCodes for each listed line to have
        // an effect.
        cheatList = "4029:\u83b7\u5f97\u91d1\u94b11000^5005:\u83b7\u5f97\u7ecf\u9a8c100^1016:\u6240\u6709\u70ae\u53f0\u653b\u51fb\u529b\u63d0\u53471^1010:\u6240\u6709\u70ae\u53f0\u8fdc\u7a0b\u63d0\u53471^8310:\u6240\u6709\u70ae\u53f0\u901f\u5ea6\u63d0\u53471^4001:\u4e3b\u57ce\u9632\u5fa1\u63d0\u5347\u4e00\u7ea7^4030:\u91d1\u94b1\u51cf\u5c111000^1017:\u6240\u6709\u70ae\u53f0\u653b\u51fb\u529b\u51cf1^1011:\u6240\u6709\u70ae\u53f0\u8fdc\u7a0b\u51cf1^8311:\u6240\u70ae\u53f0\u901f\u5ea6\u51cf1^4002:\u4e3b\u57ce\u9632\u5fa1\u51cf\u4e00\u7ea7^6666:\u56de\u6ee1\u4e3b\u57ce\u4eba\u53e3";
        // Index 0 is the menu music. Each map plays index mapIndex + 1.
        musicPaths = new String[]{"/music/begin.mid", "/music/first.mid", "/music/spring.mid", "/music/summer.mid",
                "/music/autumn.mid", "/music/winter.mid"};
        fixedTowerItems = new String[]{"\u653b\u51fb\u76ee\u6807", "\u5347\u7ea7\u5b88\u536b", "\u67e5\u770b\u5c5e\u6027",
                "\u53d6\u6d88\u64cd\u4f5c"};
        movableTowerItems = new String[]{"\u79fb\u52a8\u70ae\u53f0", "\u5347\u7ea7\u5b88\u536b", "\u67e5\u770b\u5c5e\u6027",
                "\u53d6\u6d88\u64cd\u4f5c"};
        pauseItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
        modeNames = new String[]{"\u6545\u4e8b\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u751f\u5b58\u6a21\u5f0f",
                "\u8fd4\u56de"};
        // All of these are counted in paint frames, not in milliseconds.
        spawnInterval = 8;
        breakDuration = 80;
        messageDuration = 10;
        cursorStep = 12;
        introText = "\u5728\u548c\u5e73\u7684\u83b1\u897f\u5c9b,\u4eba\u4e0e\u795e\u4e00\u8d77\u751f\u6d3b\u7740.^\u56e0\u4e3a\u4e00\u4e2a\u4e16\u7eaa\u4e00\u6b21\u7684\u795e\u7684\u5ba1\u5224\u5373\u5c06\u5f00\u59cb,\u4f17\u795e\u90fd\u56de\u5230\u4e86\u5929\u754c.^\u8fd9\u65f6\uff0c\u84c4\u8c0b\u5df2\u4e45\u7684\u5996\u65cf\uff0c\u6b63\u51c6\u5907\u8fdb\u653b\u8fd9\u4e2a\u5b89\u9759\u5374\u53c8\u5145\u6ee1\u9b54\u529b\u7684\u5730\u65b9\u3002\u4ed6\u4eec\u53ea\u4e00\u4e2a\u76ee\u7684,\u5c31\u662f\u83b7\u5f97\u795e\u7559\u5728\u8fd9\u91cc\u7684---\u795e\u6676.^\u5f53\u4eba\u4eec\u5728\u65e0\u610f\u4e2d\u53d1\u73b0\u4e86\u5996\u7684\u9634\u8c0b\u65f6,\u60ca\u614c\u4e0d\u5df2.\u8fd9\u65f6\u552f\u4e00\u4e00\u4e2a\u62e5\u6709\u795e\u548c\u4eba\u7c7b\u8840\u7edf\u7684\u4eba\u7ad9\u4e86\u51fa\u6765,\u4ed6\u53d1\u52a8\u4eba\u4eec\u53bb\u52a0\u56fa\u57ce\u5899,\u5e76\u8ba9\u4eba\u4eec\u5728\u57ce\u91cc\u5907\u6218,\u800c\u81ea\u5df1\u5374\u72ec\u81ea\u7ad9\u5728\u57ce\u5916\u7684\u5ced\u58c1\u4e24\u4fa7,\u8fd0\u7528\u7740\u8fd8\u5e76\u4e0d\u719f\u7ec3\u7684\u795e\u529b\u51c6\u5907\u8fce\u63a5\u6218\u706b\u7684\u6d17\u793c\u2026\u2026";
        endingText = "    \u8303\u7279\u897f\u7684\u8fdb\u5316\u9707\u52a8\u4e86\u795e,\u867d\u7136\u4ed6\u52aa\u529b\u7684\u5b88\u62a4\u4f4f\u4e86\u83b1\u897f\u5c9b\u7684\u4eba\u4eec\u4e0e\u548c\u5e73\u7684\u751f\u6d3b.\u4f46\u662f\u795e\u662f\u4e0d\u80fd\u4e0e\u4eba\u7c7b\u901a\u5a5a\u7684,\u795e\u7684\u9886\u5bfc\u8005\u51b3\u5b9a\u8981\u8ffd\u7a76\u64c5\u81ea\u751f\u5b50\u7684\u795e,\u4ee5\u53ca\u8981\u5c01\u5370\u4f4f\u8303\u7279\u897f\u7684\u795e\u529b,\u5e76\u5c06\u4ed6\u5e26\u5f80\u795e\u754c\u6c38\u4e45\u5f97\u4e0e\u4eba\u4e16\u9694\u79bb.\u751f\u5e73\u6840\u9a9c\u4e0d\u8bad\u7684\u8303\u7279\u897f\u6124\u6012\u4e86,\u4e8e\u662f\u4ed6\u6740\u6b7b\u770b\u5b88\u4ed6\u7684\u5b88\u536b\u9003\u51fa\u4e86\u83b1\u897f\u5c9b.\u8fd9\u4e00\u5207\u90fd\u53ea\u662f\u4e2a\u5f00\u59cb\u800c\u5df2\u2026\u2026^^^\u6e38\u620f\u5236\u4f5c\u4eba\u5458:^^\u7a0b\u5e8f:\u674e\u660e^^\u7b56\u5212:\u6797\u95f4\u5c0f\u9e7f^^\u7f8e\u5de5:\u5468\u5b81^      \u5b59\u6d9b^^ \u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4 ^^          \u6e38\u620f\u7ed3\u675f";
        mapNames = new String[]{"\u83b1\u897f\u8fd1\u6ee9", "\u83b1\u897f\u6625\u751f\u5c9b",
                "\u83b1\u897f\u590f\u65e5\u5c9b", "\u83b1\u897f\u79cb\u67ab\u5c9b", "\u83b1\u897f\u51ac\u4e91\u5c9b"};
        // Worked example for map 0: it has 11 points, so the goal is index 8 at (168, 12) and the
        // two points after it lie above the top edge. pathArrows[0] = {3, 0} draws image 3 at the
        // start point (12, 444) and image 0 at (168, 12).
        paths = new int[][][]{{{12, 444, 0}, {72, 444, 0}, {72, 252, 1}, {168, 252, 0}, {168, 156, 1}, {24, 156, 0},
                {24, 60, 1}, {168, 60, 0}, {168, 12, 1}, {168, -12, 1}, {168, -36, 1}},
                {{12, 372, 0}, {138, 372, 0}, {138, 468, 1}, {258, 468, 0}, {258, 228, 1}, {100, 228, 0}, {100, 84, 1},
                {356, 84, 0}, {356, 252, 1}, {474, 252, 0}, {474, 356, 1}, {340, 356, 0}, {340, 474, 1}, {516, 474, 0},
                {540, 468, 0}, {564, 468, 0}},
                {{48, 12, 0}, {48, 288, 1}, {336, 288, 0}, {336, 144, 1}, {144, 144, 0}, {144, 36, 1}, {432, 36, 0},
                {432, 408, 1}, {96, 408, 0}, {96, 552, 1}, {516, 552, 0}, {504, 148, 1}, {618, 148, 0}, {618, 480, 1},
                {696, 480, 0}, {792, 480, 0}, {860, 480, 0}},
                {{48, 12, 0}, {48, 336, 1}, {156, 336, 0}, {156, 168, 1}, {256, 168, 0}, {252, 36, 1}, {348, 36, 0},
                {348, 192, 1}, {638, 192, 0}, {638, 72, 1}, {758, 72, 0}, {758, 504, 1}, {312, 504, 0}, {312, 288, 1},
                {618, 288, 0}, {618, 696, 1}, {216, 696, 0}, {216, 504, 1}, {120, 504, 0}, {120, 696, 1}, {12, 696, 0},
                {-40, 696, 0}, {-120, 696, 0}},
                {{12, 156, 0}, {192, 156, 0}, {192, 300, 1}, {384, 300, 0}, {384, 72, 1}, {504, 72, 0}, {504, 420, 1},
                {816, 420, 0}, {816, 24, 1}, {576, 24, 0}, {576, 252, 1}, {960, 252, 0}, {960, 684, 1}, {768, 684, 0},
                {768, 504, 1}, {348, 504, 0}, {348, 660, 1}, {648, 660, 0}, {648, 780, 1}, {48, 780, 0}, {48, 948, 1},
                {264, 948, 0}, {264, 864, 1}, {672, 864, 0}, {672, 948, 1}, {816, 948, 0}, {816, 804, 1}, {960, 804, 0},
                {960, 1068, 1}, {960, 1144, 1}, {960, 1244, 1}}};
        // Each of these tables has one entry per map, in the same order as mapNames and mapPaths.
        heroStarts = new int[][]{{132, 396}, {84, 420}, {108, 120}, {108, 168}, {132, 204}};
        cursorStarts = new int[][]{{132, 372}, {60, 420}, {108, 144}, {108, 192}, {108, 204}};
        viewStarts = new int[][]{{0, 272}, {0, 320}, {0, 0}, {0, 0}, {0, 44}};
        // waveConfig[mode][map] = {base count, extra per wave, number of waves}. Wave w spawns
        // base + extra * w monsters. Example, mode 0 map 1 {5, 2, 15}: wave 0 spawns 5, wave 3
        // spawns 5 + 2 * 3 = 11, and the map ends after wave index 14. Mode 2 runs 100 waves on
        // every map.
        waveConfig = new int[][][]{{{5, 3, 5}, {5, 2, 15}, {8, 2, 20}, {10, 2, 25}, {15, 2, 30}},
                {{5, 3, 5}, {10, 2, 25}, {15, 3, 25}, {20, 4, 25}, {25, 5, 25}},
                {{5, 3, 100}, {5, 3, 100}, {5, 3, 100}, {5, 3, 100}, {5, 3, 100}}};
        // Wave thresholds per mode and map. getWaveGroup returns the first index whose value is
        // above the wave, or 0 when none is. Example, mode 0 map 1 {5, 10, 15}: waves 0 to 4 are
        // group 0, waves 5 to 9 group 1, waves 10 to 14 group 2.
        waveGroups = new int[][][]{{{2, 5}, {5, 10, 15}, {4, 10, 15, 20}, {5, 10, 20, 25}, {5, 10, 20, 30}},
                {{2, 5}, {5, 15, 25}, {4, 9, 15, 25}, {4, 8, 15, 25}, {4, 8, 15, 25}},
                {{5, 10, 20, 100}, {5, 10, 20, 100}, {5, 10, 20, 100}, {5, 10, 20, 100}, {5, 10, 20, 100}}};
        // For the group chosen from waveGroups, the value t gives the random monster type range
        // [max(0, t - 3), t - 1]. Example: t = 6 gives types 3 to 5, and t = 2 gives 0 to 1.
        spawnTypes = new int[][][]{{{1, 2}, {2, 4, 6}, {2, 4, 6, 7}, {2, 4, 6, 9}, {2, 4, 6, 9}},
                {{1, 2}, {2, 4, 6}, {2, 4, 5, 7}, {2, 4, 7, 9}, {2, 4, 7, 9}},
                {{2, 4, 6, 9}, {2, 4, 6, 9}, {2, 4, 6, 9}, {2, 4, 6, 9}, {2, 4, 6, 9}}};
        mapUnlockBits = new int[]{1, 2, 4, 8, 16};
        modeUnlockBits = new int[]{32, 64, 128};
        cheatUnlockBit = 256;
        tutorialText = "\u4f7f\u7528\u65b9\u5411\u952e\u5c06\u5149\u6807\u79fb\u52a8\u5230\u4e3b\u89d2\u8eab\u4e0a,\u6309\u53f3\u952e\u9009\u62e9\u51fa\u83dc\u5355,\u5728\u83dc\u5355\u4e2d\u9009\u62e9\u5efa\u9020\u70ae\u53f0,\u5f39\u51fa\u70ae\u53f0\u83dc\u5355\u540e,\u9009\u62e9\u9700\u8981\u5efa\u9020\u7684\u70ae\u53f0\u540e,\u79fb\u52a8\u5149\u6807\u5230\u6240\u8981\u5efa\u9020\u7684\u5730\u70b9,\u6309\u786e\u5b9a\u952e\u5f00\u59cb\u5efa\u9020.\u5f53\u6676\u77f3\u8fbe\u5230\u4e00\u5b9a\u7684\u6570\u76ee\u540e\u53ef\u4ee5\u5347\u7ea7\u70ae\u53f0,\u5f53\u5149\u6807\u505c\u7559\u5728\u70ae\u53f0\u4e0a,\u5de6\u952e\u5f39\u51fa\u70ae\u53f0\u83dc\u5355,\u9009\u62e9\u5347\u7ea7\u5373\u53ef;\u5728\u4e3b\u89d2\u83dc\u5355\u4e2d,\u9009\u62e9\u8fd4\u56de\u4e3b\u57ce\u5373\u53ef\u8fdb\u5165\u4e3b\u57ce\u83dc\u5355;^\u6ce8:\u4e3b\u89d2\u548c\u7279\u6b8a\u70ae\u53f0\u53ef\u4ee5\u79fb\u52a8,\u5176\u4ed6\u4e0d\u53ef;\u53ef\u4ee5\u5347\u7ea7\u4e3b\u57ce\u6765\u63d0\u5347\u6240\u6709\u70ae\u53f0\u7684\u5c5e\u6027;";
        pathArrows = new int[][]{{3, 0}, {3, 3}, {1, 3}, {1, 2}, {3, 1}};
        minimapSizes = new int[][]{{83, 208}, {176, 176}, {176, 163}, {176, 161}, {176, 189}};
        mapNumbers = new int[]{5, 8, 7, 10, 12};
        // Each row is {mode, map, wave, type, count}: the last count spawns of that wave use the
        // fixed type. Example {0, 0, 2, 1, 4}: mode 0, map 0, wave 2 has a quota of 5 + 3 * 2 =
        // 11, so spawns 7 to 10 are type 1. Rows for mode 2 are matched on the wave alone, and the
        // first matching row wins.
        bossWaves = new int[][]{{0, 0, 2, 1, 4}, {0, 0, 3, 1, 4}, {0, 0, 4, 1, 5}, {0, 1, 6, 3, 10}, {0, 1, 12, 5, 15},
                {0, 2, 6, 3, 10}, {0, 2, 12, 5, 15}, {0, 3, 7, 3, 10}, {0, 3, 14, 5, 20}, {0, 3, 22, 8, 15},
                {0, 4, 5, 3, 10}, {0, 4, 14, 5, 20}, {0, 4, 22, 8, 15}, {0, 4, 29, 9, 1}, {1, 0, 2, 1, 4},
                {1, 0, 3, 1, 4}, {1, 0, 4, 1, 5}, {1, 1, 6, 3, 15}, {1, 1, 16, 5, 20}, {1, 2, 5, 3, 15},
                {1, 2, 16, 5, 20}, {1, 3, 5, 3, 10}, {1, 3, 12, 5, 20}, {1, 3, 19, 8, 15}, {1, 4, 5, 3, 10},
                {1, 4, 12, 5, 20}, {1, 4, 17, 8, 15}, {1, 4, 19, 9, 1}, {1, 4, 21, 9, 1}, {1, 4, 23, 9, 1},
                {2, 1, 6, 3, 10}, {2, 1, 14, 5, 15}, {2, 1, 24, 8, 30}, {2, 1, 29, 9, 1}, {2, 1, 39, 9, 1},
                {2, 1, 49, 9, 1}, {2, 1, 59, 9, 1}, {2, 1, 69, 9, 1}, {2, 1, 79, 9, 1}, {2, 1, 89, 9, 1},
                {2, 1, 99, 9, 1}};
        cursorPaths = new String[]{"/other/cursor1.png", "/other/cursor2.png", "/other/cursor3.png"};
        statusPaths = new String[]{"/other/ex0.png", "/other/ex1.png", "/other/ex2.png", "/other/ex3.png"};
        softKeyPaths = new String[]{"/other/done.png", "/other/cancel.png"};
        gameOverPaths = new String[]{"/other/gameover_1.png", "/other/gameover_2.png"};
        minimapPaths = new String[]{"/map/first.png", "/map/spring.png", "/map/summer.png", "/map/autumn.png", "/map/winter.png"};
        arrowPaths = new String[]{"/other/up.png", "/other/down.png", "/other/left.png", "/other/right.png"};
    }

    /**
     * Builds the menus and the player state, reads stored unlock flags and the sound setting, and
     * starts the menu music. Starting the thread last means the first repaint comes after all of
     * these exist.
     */
    public IslandCanvas(GameMidlet midlet) {
        textPage = "";
        messageTimer = 0;
        smsPrompt = "";
        splashFrame = 0;
        loadFrame = 0;
        lastTime = 0L;
        waiting = false;
        introScroll = 8;
        tutorialDelay = 0;
        curtainHeight = 0;
        revealWidth = 0;
        slideX = -22;
        endingScroll = 0;
        endPhase = 0;
        inBreak = true;
        // The two soft-key values are fixed here because the fields are final instance fields.
        softKeyOk = 900001;
        softKeyBack = 900002;
        mapPaths = new String[]{"/map/map/scene.map", "/map/map1/scene.map", "/map/map2/scene.map", "/map/map3/scene.map",
                "/map/map4/scene.map"};
        coverPaths = new String[]{"/map/map/scenecoverData.cov", "/map/map1/scenecoverData.cov",
                "/map/map2/scenecoverData.cov", "/map/map3/scenecoverData.cov", "/map/map4/scenecoverData.cov"};
        setFullScreenMode(true);
        this.midlet = midlet;
        sms = new SmsSender();
        screenState = STATE_LOGO;
        recordStore = new database();
        soundOn = true;
        mainChoice = new mainMenu(this.midlet);
        pauseMenu = new menu(this.midlet, pauseItems, 56, 54);
        modeMenu = new menu(this.midlet, modeNames, 58, 60);
        shopMenu = new menu(this.midlet, City.props, 45, 52);
        mapSelector = new MapSelector(mapNames, 42, 60, 5);
        fixedTowerMenu = new menu(this.midlet, fixedTowerItems, 57, 60);
        movableTowerMenu = new menu(this.midlet, movableTowerItems, 57, 60);
        // A result of -1 is treated as nothing stored. In that case maps 0 and 1 and mode 0 are
        // open, 1 + 2 + 32 = 35.
        unlockFlags = loadUnlockFlags();
        if (unlockFlags == -1) {
            unlockFlags = mapUnlockBits[0] + mapUnlockBits[1] + modeUnlockBits[0];
        }
        // This replaces the true set a few lines above, so the stored setting decides whether the
        // menu music starts.
        soundOn = recordStore.loadSoundSetting();
        song = new MusicPlayer(this.midlet, musicPaths[0]);
        if (soundOn) {
            song.play();
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Keeps at most 8 messages by dropping the oldest first. paint also drops the oldest every
     * messageDuration frames, and paintGame stacks them upward from the bottom edge with the
     * newest lowest.
     */
    public void addMessage(String str) {
        if (messages != null && messages.size() >= 8) {
            messages.removeElementAt(0);
        }
        messages.addElement(str);
    }

    /**
     * Reads the leading decimal digits of text and stops at the first other character: "4029"
     * gives 4029, "12a3" gives 12, and "" or "a1" give 0. More than nine or ten digits overflow
     * int and wrap around without an error.
     */
    public static int parseNumber(String text) {
        int sum = 0;
        for (int index = 0; index < text.length() && (text.charAt(index) <= '9' && text.charAt(index) >= '0'); index++) {
            sum = sum * 10 + (text.charAt(index) - '0');
        }
        return sum;
    }

    /**
     * Advances the wave cycle once per game frame; paintGame calls it. While breakTimer is 0, it
     * spawns monsters until the quota is reached, which sets breakTimer. Next it waits until every
     * monster is finished and faded, then sets inBreak and moves to the next wave. Finally it
     * counts breakTimer down and clears the monster list before spawning starts again.
     */
    public void updateWaves() {
        if (breakTimer == 0) {
            if (spawnTimer == 0) {
                spawnMonster();
                spawnedCount++;
                spawnTimer = spawnInterval;
                // Quota check. Example for mode 0 map 0 {5, 3, 5} at wave 2: the eleventh spawn (5
                // + 3 * 2) starts the pause.
                if (spawnedCount >= waveConfig[mode][mapIndex][0] + waveConfig[mode][mapIndex][1] * wave) {
                    breakTimer = breakDuration;
                }
            } else {
                spawnTimer--;
            }
        } else if (!inBreak && allMonstersGone()) {
            inBreak = true;
            spawnedCount = 0;
            wave++;
            // Past the last wave. Decrementing wave keeps the status bar at total / total during
            // the victory screen.
            if (wave >= waveConfig[mode][mapIndex][2]) {
                if (mode == 0) {
                    if (mapIndex == 4) {
                        wave--;
                        resetEndAnimation();
                        subState = SUB_VICTORY;
                    } else {
                        // In mode 0, a cleared map leads to the next one. The per-map image sets
                        // are released and the map selector is opened with only the new map
                        // enabled.
                        mapIndex++;
                        Monster.releaseImages();
                        Tower.releaseImages();
                        releaseMinimap();
                        Effect.releaseImages();
                        releaseGameOverImages();
                        releaseStatusImages();
                        releaseArrowImages();
                        releaseSoftKeyImages();
                        if (mode == 0) {
                            for (int index = 0; index < mapSelector.items.length; index++) {
                                if (index == mapIndex) {
                                    mapSelector.selected = mapIndex;
                                    mapSelector.disabled[index] = false;
                                } else {
                                    mapSelector.disabled[index] = true;
                                }
                            }
                        } else {
                            for (int index = 0; index < mapSelector.items.length; index++) {
                                mapSelector.disabled[index] = false;
                            }
                        }
                        screenState = STATE_MAP_SELECT;
                    }
                } else {
                    wave--;
                    resetEndAnimation();
                    subState = SUB_VICTORY;
                }
            }
        } else if (inBreak) {
            breakTimer--;
            if (breakTimer == 0) {
                inBreak = false;
                // Monsters stay in the list through the pause, so finished ones are dropped only
                // when the next wave is about to spawn.
                monster.removeAllElements();
            }
        }
    }

    /**
     * Uses the boss table's type when getBossType returns one. Otherwise it picks a random type
     * from the current wave group. Example: a spawnTypes value of 4 calls randomRange(1, 3). The
     * monster starts at the route's first point and is given its future index in the list.
     */
    private void spawnMonster() {
        int type = getBossType();
        if (type == -1) {
            int group = getWaveGroup();
            type = (int) GameMidlet.randomRange(Math.max(0, spawnTypes[mode][mapIndex][group] - 3),
                    spawnTypes[mode][mapIndex][group] - 1);
        }
        Monster spawned = new Monster(routes[mapIndex][0][0], routes[mapIndex][0][1], type, monster.size(), midlet);
        monster.addElement(spawned);
    }

    private void handleMissionComplete(int action) {
        if (action == 900002 || action == 900001 || action == 8) {
            screenState = STATE_MAIN_MENU;
        }
    }

    private void handlePauseHelp(int action) {
        if (action == 1) {
            midlet.scrollUp();
        } else if (action == 6) {
            midlet.scrollDown();
        } else if (action == 900002 || action == 900001) {
            screenState = STATE_PAUSE_MENU;
        }
    }

    /**
     * Handles a key during STATE_GAME, branching on subState. Game actions 1, 6, 2 and 5 are UP,
     * DOWN, LEFT and RIGHT, 8 is FIRE, and 900001 and 900002 are the confirm and back soft keys.
     * Each branch only changes fields. In most menus FIRE or confirm chooses, and back goes up one
     * level.
     */
    private void handleGame(int action, int keyCode) {
        if (subState == SUB_INTRO) {
            if (action == 8) {
                cursorType = 0;
                tutorialDelay = 0;
                subState = SUB_TUTORIAL;
            }
        } else if (subState == SUB_CURSOR) {
            // With the free cursor, FIRE and back select what lies under the cursor. The confirm
            // soft key opens the pause menu and '#' opens the minimap.
            if (action != 8 && action != 900002) {
                if (action == 1) {
                    // Cursor moves are clamped to the map, and the view follows. Example going
                    // down: if the cursor ends at viewY + 212, then 212 + 12 > 208, so viewY
                    // becomes cursorY + 12 - 208 and the cursor's lower edge sits at the screen
                    // bottom.
                    cursorY -= cursorStep;
                    cursorY = Math.max(cursorY, cursorStep);
                    if (cursorY - 12 < viewY) {
                        viewY = cursorY - cursorStep;
                    }
                } else if (action == 6) {
                    cursorY += cursorStep;
                    cursorY = Math.min(cursorY, (map.rows - 1) * map.tileSize + 12);
                    if (cursorY + cursorStep > viewY + getHeight()) {
                        viewY = cursorY + cursorStep - getHeight();
                    }
                } else if (action == 2) {
                    cursorX -= cursorStep;
                    cursorX = Math.max(cursorX, cursorStep);
                    if (cursorX - cursorStep < viewX) {
                        viewX = cursorX - cursorStep;
                    }
                } else if (action == 5) {
                    cursorX += cursorStep;
                    cursorX = Math.min(cursorX, (map.cols - 1) * map.tileSize + cursorStep);
                    if (cursorX + cursorStep > viewX + getWidth()) {
                        viewX = cursorX + cursorStep - getWidth();
                    }
                } else if (action == 900001) {
                    screenState = STATE_PAUSE_MENU;
                } else if (keyCode == KEY_POUND) {
                    subState = SUB_MINIMAP;
                }
            } else {
                // Only the hero (0) and towers (1) open menus here. A monster hit (2) or nothing
                // (-1) is ignored.
                int found = findUnderCursor(0);
                if (found == 0) {
                    subState = SUB_HERO_MENU;
                } else if (found == 1) {
                    subState = SUB_TOWER_MENU;
                    Tower selected = (Tower) tower.elementAt(selectedTower);
                    // towerMenu points at one of two prebuilt menus, chosen by whether the tower
                    // type can move. Choice 0 is handled differently for each kind in state
                    // SUB_TOWER_MENU.
                    if (!Tower.movable[selected.type]) {
                        towerMenu = fixedTowerMenu;
                    } else {
                        towerMenu = movableTowerMenu;
                    }
                }
            }
        } else if (subState == SUB_HERO_MENU) {
            if (action == 900002) {
                cursorType = 0;
                subState = SUB_CURSOR;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    hero.actionMenu.moveUp();
                } else if (action == 6) {
                    hero.actionMenu.moveDown();
                }
            } else {
                // Menu positions: 0 choose a target, 1 build, 2 move the hero, 3 hero info, 4 city
                // menu, 5 cheat menu, 6 close.
                int choice = hero.actionMenu.getSelected();
                if (choice == 0) {
                    cursorType = 1;
                    subState = SUB_HERO_ATTACK;
                } else if (choice == 1) {
                    subState = SUB_BUILD_MENU;
                } else if (choice == 2) {
                    cursorType = 2;
                    subState = SUB_HERO_MOVE;
                } else if (choice == 3) {
                    subState = SUB_HERO_INFO;
                } else if (choice == 4) {
                    subState = SUB_CITY_MENU;
                } else if (choice == 6) {
                    cursorType = 0;
                    subState = SUB_CURSOR;
                } else if (choice == 5) {
                    subState = SUB_CHEAT_MENU;
                }
            }
        } else if (subState == SUB_HERO_ATTACK) {
            // In target choosing, the cursor is clamped to the visible screen and the view does
            // not scroll, so only monsters on screen can be picked.
            if (action == 900002) {
                subState = SUB_HERO_MENU;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    cursorY -= cursorStep;
                    cursorY = Math.max(cursorY, viewY + cursorStep);
                } else if (action == 6) {
                    cursorY += cursorStep;
                    cursorY = Math.min(cursorY, viewY + getHeight() - cursorStep);
                } else if (action == 2) {
                    cursorX -= cursorStep;
                    cursorX = Math.max(cursorX, viewX + cursorStep);
                } else if (action == 5) {
                    cursorX += cursorStep;
                    cursorX = Math.min(cursorX, viewX + getWidth() - cursorStep);
                }
            } else if (findUnderCursor(1) == 2) {
                Monster target = (Monster) monster.elementAt(selectedMonster);
                int dx = hero.x - target.x;
                int dy = hero.y - target.y;
                // Range test uses squared distances to avoid a square root. Example: dx = 30 and
                // dy = 40 give 2500, which is in range for a range of 60 (3600).
                if (dx * dx + dy * dy < hero.getRange() * hero.getRange()) {
                    cursorType = 0;
                    subState = SUB_CURSOR;
                    hero.targetIndex = selectedMonster;
                } else {
                    addMessage("\u4e0d\u5728\u653b\u51fb\u8303\u56f4\u5185!");
                }
            }
        } else if (subState == SUB_BUILD_MENU) {
            if (action == 900002) {
                subState = SUB_HERO_MENU;
            } else if (action == 1) {
                hero.buildMenu.moveUp();
            } else if (action == 6) {
                hero.buildMenu.moveDown();
            } else if (action == 8 || action == 900001) {
                // Index 5 closes the menu. The crystals are checked against the build price,
                // cost[type][0], but are only deducted when the tower is placed.
                buildType = hero.buildMenu.getSelected();
                if (buildType == 5) {
                    cursorType = 0;
                    subState = SUB_CURSOR;
                } else if (hero.crystals >= Tower.cost[buildType][0]) {
                    if (buildType == 4) {
                        cursorType = 3;
                    } else {
                        cursorType = 2;
                    }
                    subState = SUB_BUILD_PLACE;
                } else {
                    addMessage("\u6676\u77f3\u4e0d\u8db3!");
                }
            }
        } else if (subState == SUB_BUILD_PLACE) {
            if (action == 900002) {
                subState = SUB_HERO_MENU;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    cursorY -= cursorStep;
                    cursorY = Math.max(cursorY, cursorStep);
                    if (cursorY - 12 < viewY) {
                        viewY = cursorY - cursorStep;
                    }
                } else if (action == 6) {
                    cursorY += cursorStep;
                    cursorY = Math.min(cursorY, (map.rows - 1) * map.tileSize + 12);
                    if (cursorY + cursorStep > viewY + getHeight()) {
                        viewY = cursorY + cursorStep - getHeight();
                    }
                } else if (action == 2) {
                    cursorX -= cursorStep;
                    cursorX = Math.max(cursorX, cursorStep);
                    if (cursorX - cursorStep < viewX) {
                        viewX = cursorX - cursorStep;
                    }
                } else if (action == 5) {
                    cursorX += cursorStep;
                    cursorX = Math.min(cursorX, (map.cols - 1) * map.tileSize + cursorStep);
                    if (cursorX + cursorStep > viewX + getWidth()) {
                        viewX = cursorX + cursorStep - getWidth();
                    }
                }
            } else if (!Tower.movable[buildType] && !canPlaceHere()) {
                addMessage("\u4e0d\u80fd\u5728\u6b64\u5efa\u9020\uff01");
            } else {
                Tower built = new Tower(cursorX, cursorY, buildType, midlet);
                tower.addElement(built);
                hero.crystals -= Tower.cost[buildType][0];
                cursorType = 0;
                subState = SUB_CURSOR;
            }
        } else if (subState == SUB_HERO_MOVE) {
            if (action == 900002) {
                subState = SUB_HERO_MENU;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    cursorY -= cursorStep;
                    cursorY = Math.max(cursorY, cursorStep);
                    if (cursorY - 12 < viewY) {
                        viewY = cursorY - cursorStep;
                    }
                } else if (action == 6) {
                    cursorY += cursorStep;
                    cursorY = Math.min(cursorY, (map.rows - 1) * map.tileSize + 12);
                    if (cursorY + cursorStep > viewY + getHeight()) {
                        viewY = cursorY + cursorStep - getHeight();
                    }
                } else if (action == 2) {
                    cursorX -= cursorStep;
                    cursorX = Math.max(cursorX, cursorStep);
                    if (cursorX - cursorStep < viewX) {
                        viewX = cursorX - cursorStep;
                    }
                } else if (action == 5) {
                    cursorX += cursorStep;
                    cursorX = Math.min(cursorX, (map.cols - 1) * map.tileSize + cursorStep);
                    if (cursorX + cursorStep > viewX + getWidth()) {
                        viewX = cursorX + cursorStep - getWidth();
                    }
                }
            } else if (canPlaceHere()) {
                hero.moveTo(cursorX, cursorY);
                cursorType = 0;
                subState = SUB_CURSOR;
            } else {
                addMessage("\u4e0d\u80fd\u79fb\u52a8\u5230\u6b64\uff01");
            }
        } else if (subState == SUB_HERO_INFO) {
            if (action == 900002) {
                subState = SUB_HERO_MENU;
            } else if (action == 1) {
                if (midlet.canScrollUp()) {
                    midlet.scrollUp();
                }
            } else if (action == 6 && midlet.canScrollDown()) {
                midlet.scrollDown();
            }
        } else if (subState == SUB_CHEAT_MENU) {
            if (action == 1) {
                hero.cheatMenu.moveUp();
            } else if (action == 6) {
                hero.cheatMenu.moveDown();
            } else if (action != 8 && action != 900001) {
                if (action == 900002) {
                    subState = SUB_HERO_MENU;
                }
            } else {
                int choice = hero.cheatMenu.getSelected();
                if (choice == 0) {
                    // Without bit 256, the SMS prompt opens instead. returnState is STATE_GAME
                    // here, which handleSmsConfirm uses to unlock the cheat list and return to it.
                    if ((unlockFlags & cheatUnlockBit) != 0) {
                        subState = SUB_CHEAT_LIST;
                    } else {
                        returnState = screenState;
                        screenState = STATE_SMS_CONFIRM;
                        smsPrompt = "\u60a8\u8fd8\u672a\u5f00\u901a\u67e5\u770b\u79d8\u7c4d\u529f\u80fd,\u662f\u5426\u53d1\u77ed\u4fe1\u5f00\u901a?(\u77ed\u4fe1\u6536\u8d39\u4e00\u5143)";
                    }
                } else if (choice == 1) {
                    subState = SUB_CHEAT_INPUT;
                }
            }
        } else if (subState == SUB_CHEAT_LIST) {
            if (action == 1) {
                midlet.scrollUp();
            } else if (action == 6) {
                midlet.scrollDown();
            } else if (action == 900002) {
                subState = SUB_CHEAT_MENU;
            }
        } else if (subState == SUB_CHEAT_INPUT) {
            // Digit keys are checked by key code before the game action. On devices where a digit
            // key also maps to a game action, it is still typed as a digit.
            if (keyCode == KEY_NUM0) {
                cheatInput = cheatInput + "0";
            } else if (keyCode == KEY_NUM1) {
                cheatInput = cheatInput + "1";
            } else if (keyCode == KEY_NUM2) {
                cheatInput = cheatInput + "2";
            } else if (keyCode == KEY_NUM3) {
                cheatInput = cheatInput + "3";
            } else if (keyCode == KEY_NUM4) {
                cheatInput = cheatInput + "4";
            } else if (keyCode == KEY_NUM5) {
                cheatInput = cheatInput + "5";
            } else if (keyCode == KEY_NUM6) {
                cheatInput = cheatInput + "6";
            } else if (keyCode == KEY_NUM7) {
                cheatInput = cheatInput + "7";
            } else if (keyCode == KEY_NUM8) {
                cheatInput = cheatInput + "8";
            } else if (keyCode == KEY_NUM9) {
                cheatInput = cheatInput + "9";
            } else if (action != 8 && action != 900001) {
                // Back removes the last digit. On empty input it leaves cheat entry.
                if (action == 900002) {
                    if (cheatInput.length() == 0) {
                        cursorType = 0;
                        subState = SUB_CURSOR;
                    } else {
                        cheatInput = cheatInput.substring(0, cheatInput.length() - 1);
                    }
                }
            } else {
                // FIRE or confirm always applies the code and leaves. A code with no match changes
                // nothing but clears the input.
                applyCheat();
                cursorType = 0;
                subState = SUB_CURSOR;
            }
        } else if (subState == SUB_TOWER_MENU) {
            if (action == 900002) {
                cursorType = 0;
                subState = SUB_CURSOR;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    towerMenu.moveUp();
                } else if (action == 6) {
                    towerMenu.moveDown();
                }
            } else {
                Tower selected = (Tower) tower.elementAt(selectedTower);
                int choice = towerMenu.getSelected();
                // Choice 0 depends on the tower kind: movable towers go to placement (cursor 3),
                // fixed towers to target choosing (cursor 1).
                if (choice == 0) {
                    if (Tower.movable[selected.type]) {
                        cursorType = 3;
                        subState = SUB_TOWER_MOVE;
                    } else {
                        cursorType = 1;
                        subState = SUB_TOWER_TARGET;
                    }
                } else if (choice == 1) {
                    // Level n upgrades to n + 1 at cost[type][n + 1] and starts the upgrade timer.
                    // Example: a level 0 tower pays cost[type][1] and becomes level 1, until
                    // maxLevel[type] is reached.
                    if (selected.level < Tower.maxLevel[selected.type]) {
                        if (hero.crystals >= Tower.cost[selected.type][selected.level + 1]) {
                            hero.crystals -= Tower.cost[selected.type][selected.level + 1];
                            selected.level++;
                            selected.upgradeTimer = Tower.upgradeTime;
                            cursorType = 0;
                            subState = SUB_CURSOR;
                        } else {
                            addMessage("\u6676\u77f3\u4e0d\u8db3!");
                        }
                    } else {
                        addMessage("\u5df2\u7ecf\u662f\u6700\u9ad8\u7ea7!");
                    }
                } else if (choice == 2) {
                    subState = SUB_TOWER_INFO;
                } else if (choice == 3) {
                    cursorType = 0;
                    subState = SUB_CURSOR;
                }
            }
        } else if (subState == SUB_TOWER_INFO) {
            if (action == 900002) {
                cursorType = 0;
                subState = SUB_TOWER_MENU;
            } else if (action == 1) {
                if (midlet.canScrollUp()) {
                    midlet.scrollUp();
                }
            } else if (action == 6 && midlet.canScrollDown()) {
                midlet.scrollDown();
            }
        } else if (subState == SUB_TOWER_TARGET) {
            Tower selected = (Tower) tower.elementAt(selectedTower);
            if (action == 900002) {
                subState = SUB_TOWER_MENU;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    cursorY -= cursorStep;
                    cursorY = Math.max(cursorY, viewY + cursorStep);
                } else if (action == 6) {
                    cursorY += cursorStep;
                    cursorY = Math.min(cursorY, viewY + getHeight() - cursorStep);
                } else if (action == 2) {
                    cursorX -= cursorStep;
                    cursorX = Math.max(cursorX, viewX + cursorStep);
                } else if (action == 5) {
                    cursorX += cursorStep;
                    cursorX = Math.min(cursorX, viewX + getWidth() - cursorStep);
                }
            } else if (findUnderCursor(1) == 2) {
                Monster target = (Monster) monster.elementAt(selectedMonster);
                // Tower coordinates are kept scaled by 1000, so dividing gives map pixels before
                // the range test, which is done as for the hero.
                int dx = selected.fixedX / 1000 - target.x;
                int dy = selected.fixedY / 1000 - target.y;
                if (dx * dx + dy * dy < selected.getRange() * selected.getRange()) {
                    cursorType = 0;
                    subState = SUB_CURSOR;
                    selected.targetIndex = selectedMonster;
                } else {
                    addMessage("\u4e0d\u5728\u653b\u51fb\u8303\u56f4\u5185!");
                }
            }
        } else if (subState == SUB_TOWER_MOVE) {
            Tower selected = (Tower) tower.elementAt(selectedTower);
            if (action == 900002) {
                subState = SUB_HERO_MENU;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    cursorY -= cursorStep;
                    cursorY = Math.max(cursorY, cursorStep);
                    if (cursorY - 12 < viewY) {
                        viewY = cursorY - cursorStep;
                    }
                } else if (action == 6) {
                    cursorY += cursorStep;
                    cursorY = Math.min(cursorY, (map.rows - 1) * map.tileSize + 12);
                    if (cursorY + cursorStep > viewY + getHeight()) {
                        viewY = cursorY + cursorStep - getHeight();
                    }
                } else if (action == 2) {
                    cursorX -= cursorStep;
                    cursorX = Math.max(cursorX, cursorStep);
                    if (cursorX - cursorStep < viewX) {
                        viewX = cursorX - cursorStep;
                    }
                } else if (action == 5) {
                    cursorX += cursorStep;
                    cursorX = Math.min(cursorX, (map.cols - 1) * map.tileSize + cursorStep);
                    if (cursorX + cursorStep > viewX + getWidth()) {
                        viewX = cursorX + cursorStep - getWidth();
                    }
                }
            } else {
                // A movable tower is moved without any placement check.
                selected.moveTo(cursorX, cursorY);
                cursorType = 0;
                subState = SUB_CURSOR;
            }
        } else if (subState == SUB_CITY_MENU) {
            if (action == 900002) {
                cursorType = 0;
                subState = SUB_CURSOR;
            } else if (action != 8 && action != 900001) {
                if (action == 1) {
                    city.cityMenu.moveUp();
                } else if (action == 6) {
                    city.cityMenu.moveDown();
                }
            } else {
                // Choice 0 raises the defense level up to defenseNames.length - 1. Choices 2 to 4
                // raise speed, power and range; each next level needs defenseLevel at least that
                // level's requirement and its cost. Choice 5 opens the shop from shopLevel on, and
                // 6 closes the menu.
                int choice = city.cityMenu.getSelected();
                if (choice == 0) {
                    if (city.defenseLevel < City.defenseNames.length - 1) {
                        if (hero.crystals >= City.defenseCost[city.defenseLevel + 1]) {
                            hero.crystals -= City.defenseCost[city.defenseLevel + 1];
                            city.defenseLevel++;
                        } else {
                            addMessage("\u5347\u7ea7\u4e3b\u57ce\u9632\u5fa1\u6676\u77f3\u4e0d\u8db3!");
                        }
                    } else {
                        addMessage("\u4e3b\u57ce\u5df2\u662f\u6700\u9ad8\u7ea7!");
                    }
                } else if (choice == 1) {
                    subState = SUB_CITY_INFO;
                } else if (choice == 2) {
                    if (city.speedLevel < City.speedRequirement.length - 1) {
                        // Example: to raise speedLevel from 1 to 2, defenseLevel must be at least
                        // speedRequirement[2], and speedCost[2] crystals are paid.
                        if (city.defenseLevel >= City.speedRequirement[city.speedLevel + 1]) {
                            if (hero.crystals >= City.speedCost[city.speedLevel + 1]) {
                                hero.crystals -= City.speedCost[city.speedLevel + 1];
                                city.speedLevel++;
                            } else {
                                addMessage("\u5347\u7ea7\u901f\u5ea6\u795e\u6676\u6676\u77f3\u4e0d\u8db3!");
                            }
                        } else {
                            addMessage("\u6761\u4ef6\u4e0d\u8db3,\u5347\u7ea7\u5931\u8d25!");
                        }
                    } else {
                        addMessage("\u901f\u5ea6\u795e\u6676\u5df2\u662f\u6700\u9ad8\u7ea7!");
                    }
                } else if (choice == 3) {
                    if (city.powerLevel < City.powerRequirement.length - 1) {
                        if (city.defenseLevel >= City.powerRequirement[city.powerLevel + 1]) {
                            if (hero.crystals >= City.powerCost[city.powerLevel + 1]) {
                                hero.crystals -= City.powerCost[city.powerLevel + 1];
                                city.powerLevel++;
                            } else {
                                addMessage("\u5347\u7ea7\u529b\u91cf\u795e\u6676\u6676\u77f3\u4e0d\u8db3!");
                            }
                        } else {
                            addMessage("\u6761\u4ef6\u4e0d\u8db3,\u5347\u7ea7\u5931\u8d25!");
                        }
                    } else {
                        addMessage("\u529b\u91cf\u795e\u6676\u5df2\u662f\u6700\u9ad8\u7ea7!");
                    }
                } else if (choice == 4) {
                    if (city.rangeLevel < City.rangeRequirement.length - 1) {
                        if (city.defenseLevel >= City.rangeRequirement[city.rangeLevel + 1]) {
                            if (hero.crystals >= City.rangeCost[city.rangeLevel + 1]) {
                                hero.crystals -= City.rangeCost[city.rangeLevel + 1];
                                city.rangeLevel++;
                            } else {
                                addMessage("\u5347\u7ea7\u8fdc\u7a0b\u795e\u6676\u6676\u77f3\u4e0d\u8db3!");
                            }
                        } else {
                            addMessage("\u6761\u4ef6\u4e0d\u8db3,\u5347\u7ea7\u5931\u8d25!");
                        }
                    } else {
                        addMessage("\u8fdc\u7a0b\u795e\u6676\u5df2\u662f\u6700\u9ad8\u7ea7!");
                    }
                } else if (choice == 5) {
                    if (city.defenseLevel >= City.shopLevel) {
                        subState = SUB_SHOP;
                    } else {
                        addMessage("\u4e3b\u57ce\u5347\u7ea7\u5230\"\u795e\u4e4b\u5723\u5730\"\u624d\u80fd\u8fdb\u5165\u5546\u5e97!");
                    }
                } else if (choice == 6) {
                    cursorType = 0;
                    subState = SUB_CURSOR;
                }
            }
        } else if (subState == SUB_TUTORIAL) {
            if (action == 1) {
                midlet.scrollUp();
            } else if (action == 6) {
                midlet.scrollDown();
            } else if (action == 900002) {
                subState = SUB_CURSOR;
            }
        } else if (subState == SUB_CITY_INFO) {
            if (action == 1) {
                midlet.scrollUp();
            } else if (action == 6) {
                midlet.scrollDown();
            } else if (action == 900002) {
                subState = SUB_CITY_MENU;
            }
        } else if (subState == SUB_GAME_OVER) {
            // Keys are ignored until the end animation reaches step 2. After that, FIRE returns to
            // the main menu.
            if (endPhase == 2 && action == 8) {
                screenState = STATE_MAIN_MENU;
            }
        } else if (subState == SUB_VICTORY) {
            if (endPhase == 2 && action == 8) {
                screenState = STATE_MAIN_MENU;
            }
        } else if (subState == SUB_SHOP) {
            if (action == 900002) {
                subState = SUB_CITY_MENU;
            } else if (action == 1) {
                shopMenu.moveUp();
            } else if (action == 6) {
                shopMenu.moveDown();
            } else if (action == 8 || action == 900001) {
                this.shopItem = shopMenu.getSelected();
                subState = SUB_SHOP_ITEM;
            }
        } else if (subState == SUB_SHOP_ITEM) {
            if (action == 1) {
                midlet.scrollUp();
            } else if (action == 6) {
                midlet.scrollDown();
            } else if (action != 8 && action != 900001) {
                if (action == 900002) {
                    subState = SUB_SHOP;
                }
            } else if (hero.crystals >= City.propPrices[this.shopItem]) {
                subState = SUB_SHOP_CONFIRM;
            } else {
                subState = SUB_SHOP_NO_CRYSTAL;
            }
        } else if (subState == SUB_SHOP_NO_CRYSTAL) {
            if (action == 8 || action == 900001 || action == 900002) {
                subState = SUB_SHOP;
            }
        } else if (subState == SUB_SHOP_CONFIRM) {
            if (action == 1) {
                midlet.scrollUp();
            } else if (action == 6) {
                midlet.scrollDown();
            } else if (action != 8 && action != 900001) {
                if (action == 900002) {
                    subState = SUB_SHOP;
                }
            } else if (this.shopItem <= 2) {
                if ((hero.items & Hero.itemBits[this.shopItem]) == 0) {
                    hero.items += Hero.itemBits[this.shopItem];
                    hero.crystals -= City.propPrices[this.shopItem];
                    subState = SUB_SHOP_BOUGHT;
                } else {
                    subState = SUB_SHOP_OWNED;
                }
            } else if ((hero.items & Hero.itemBits[3]) == 0 && (hero.items & Hero.itemBits[4]) == 0) {
                hero.items += Hero.itemBits[this.shopItem];
                hero.crystals -= City.propPrices[this.shopItem];
                subState = SUB_SHOP_BOUGHT;
            } else if ((hero.items & Hero.itemBits[this.shopItem]) != 0) {
                subState = SUB_SHOP_OWNED;
            } else {
                subState = SUB_SHOP_REPLACE;
            }
        } else if (subState == SUB_SHOP_BOUGHT) {
            if (action == 8 || action == 900001 || action == 900002) {
                subState = SUB_SHOP;
            }
        } else if (subState == SUB_SHOP_OWNED) {
            if (action == 900002) {
                subState = SUB_SHOP;
            }
        } else if (subState == SUB_SHOP_REPLACE) {
            // Example: holding item 3 and buying item 4 adds bit 4 and removes bit 3, then charges
            // the price of item 4.
            if (action == 900002) {
                subState = SUB_SHOP;
            } else if (action == 900001 || action == 8) {
                // only one of the two crystal shells can be carried, so swap them
                hero.items += Hero.itemBits[this.shopItem];
                if (this.shopItem == 3) {
                    hero.items -= Hero.itemBits[4];
                } else {
                    hero.items -= Hero.itemBits[3];
                }
                hero.crystals -= City.propPrices[this.shopItem];
                subState = SUB_SHOP_BOUGHT;
            }
        } else if (subState == SUB_MINIMAP && keyCode == KEY_POUND) {
            subState = SUB_CURSOR;
        }
    }

    /**
     * Pause menu positions: 0 resume, 1 save, 2 settings, 3 help, 4 quit to the main menu. Back
     * also resumes.
     */
    private void handlePauseMenu(int action) {
        if (action == 1) {
            pauseMenu.moveUp();
        } else if (action == 6) {
            pauseMenu.moveDown();
        } else if (action == 900002) {
            screenState = STATE_GAME;
        } else if (action == 900001 || action == 8) {
            int choice = pauseMenu.getSelected();
            if (choice == 0) {
                screenState = STATE_GAME;
            } else if (choice == 1) {
                saveGame();
                screenState = STATE_SAVED;
            } else if (choice == 2) {
                screenState = STATE_PAUSE_SETTINGS;
            } else if (choice == 3) {
                textPage = readText("/help.txt");
                screenState = STATE_PAUSE_HELP;
            } else if (choice == 4) {
                // Quitting frees the map and all per-game image sets, then restarts the menu
                // music. The game objects stay in their fields until a new map or a load replaces
                // them.
                GameMap.release();
                Monster.releaseImages();
                Tower.releaseImages();
                releaseMinimap();
                Effect.releaseImages();
                releaseGameOverImages();
                releaseStatusImages();
                releaseArrowImages();
                releaseSoftKeyImages();
                song.stop();
                song = new MusicPlayer(midlet, musicPaths[0]);
                if (soundOn) {
                    song.play();
                }
                screenState = STATE_MAIN_MENU;
            }
        }
    }

    private void handleSaved(int action) {
        if (action == 900002) {
            screenState = STATE_GAME;
        }
    }

    /**
     * FIRE toggles the music, stores the setting at once and starts or stops the current song.
     * Either soft key goes back to the pause menu.
     */
    private void handlePauseSettings(int action) {
        if (action != 900002 && action != 900001) {
            if (action == 8) {
                soundOn = !soundOn;
                recordStore.saveSoundSetting(soundOn);
                if (soundOn) {
                    song.play();
                } else {
                    song.stop();
                }
            }
        } else {
            screenState = STATE_PAUSE_MENU;
        }
    }

    private void handleTextPage(int action) {
        if (action == 1) {
            midlet.scrollUp();
        } else if (action == 6) {
            midlet.scrollDown();
        } else if (action == 900002 || action == 900001) {
            screenState = STATE_MAIN_MENU;
        }
    }

    /**
     * Main menu positions: 0 new game, 1 continue, 2 settings, 3 help, 4 about, 5 exit.
     */
    private void handleMainMenu(int action) {
        if (action == 1) {
            mainChoice.moveUp();
        } else if (action == 6) {
            mainChoice.moveDown();
        } else if (action == 8 || action == 900001) {
            int choice = mainChoice.getSelected();
            if (choice == 0) {
                screenState = STATE_MODE_SELECT;
            } else if (choice == 1) {
                // loadGame restores the game objects only. The map, tiles, routes, music and a new
                // message list are rebuilt here from the restored mapIndex, and STATE_LOADING then
                // loads the sprite sets.
                if (loadGame()) {
                    messages = new Vector(0);
                    this.map = new GameMap();
                    this.map.loadMap(mapPaths[mapIndex]);
                    this.map.loadCover(coverPaths[mapIndex]);
                    GameMap.loadTiles(mapIndex);
                    routes = paths;
                    song.stop();
                    song = new MusicPlayer(midlet, musicPaths[mapIndex + 1]);
                    if (soundOn) {
                        song.play();
                    }
                    screenState = STATE_LOADING;
                    loadFrame = 0;
                    subState = SUB_CURSOR;
                } else {
                    screenState = STATE_NO_RECORD;
                }
            } else if (choice == 2) {
                screenState = STATE_SETTINGS;
            } else if (choice == 3) {
                textPage = readText("/help.txt");
                screenState = STATE_HELP;
            } else if (choice == 4) {
                textPage = readText("/about.txt");
                screenState = STATE_ABOUT;
            } else if (choice == 5) {
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * Positions 0 to 2 are modes and 3 goes back. An open mode leads to map select starting at map
     * 0; a locked one leads to the SMS prompt.
     */
    private void handleModeSelect(int action) {
        if (action == 1) {
            modeMenu.moveUp();
        } else if (action == 6) {
            modeMenu.moveDown();
        } else if (action != 8 && action != 900001) {
            if (action == 900002) {
                screenState = STATE_MAIN_MENU;
            }
        } else {
            int choice = modeMenu.getSelected();
            if (choice < 3) {
                if ((unlockFlags & modeUnlockBits[choice]) != 0) {
                    mode = choice;
                    mapIndex = 0;
                    mainMenu.releaseImages();
                    mainMenu.releaseBackground();
                    // Story mode (0) enables only the current map in the selector. The other modes
                    // enable every map, and the unlock bits are checked when a map is chosen.
                    if (mode == 0) {
                        for (int index = 0; index < mapSelector.items.length; index++) {
                            if (index == mapIndex) {
                                mapSelector.selected = mapIndex;
                                mapSelector.disabled[index] = false;
                            } else {
                                mapSelector.disabled[index] = true;
                            }
                        }
                    } else {
                        for (int index = 0; index < mapSelector.items.length; index++) {
                            mapSelector.disabled[index] = false;
                        }
                    }
                    screenState = STATE_MAP_SELECT;
                } else {
                    // mode is set even for a locked mode, because handleSmsConfirm reads it to
                    // know which bit to add.
                    mode = choice;
                    mapIndex = 0;
                    returnState = STATE_MODE_SELECT;
                    screenState = STATE_SMS_CONFIRM;
                    smsPrompt = "\u60a8\u8fd8\u672a\u5f00\u901a" + modeNames[choice]
                            + ",\u662f\u5426\u53d1\u77ed\u4fe1\u5f00\u901a?(\u77ed\u4fe1\u6536\u8d39\u4e00\u5143)";
                }
            } else {
                screenState = STATE_MAIN_MENU;
            }
        }
    }

    private void handleNoBalance(int action) {
        if (action == 900002) {
            screenState = returnState;
        }
    }

    private void handleNoRecord(int action) {
        if (action == 900002) {
            screenState = STATE_MAIN_MENU;
        }
    }

    private void handleBlank(int action) {
        if (action == 900002) {
            screenState = STATE_MAIN_MENU;
        }
    }

    /**
     * In modes 1 and 2 the player moves through the map list. In mode 0 the arrows are ignored and
     * the map selected when the selector was set up is used.
     */
    private void handleMapSelect(int action) {
        if (mode != 0) {
            if (action == 6) {
                mapSelector.moveDown();
            } else if (action == 1) {
                mapSelector.moveUp();
            } else if (action != 8 && action != 900001) {
                if (action == 900002) {
                    screenState = STATE_MODE_SELECT;
                }
            } else {
                mapIndex = mapSelector.getSelected();
                if ((unlockFlags & mapUnlockBits[mapIndex]) != 0) {
                    startMap();
                    mainMenu.releaseImages();
                    mainMenu.releaseBackground();
                    subState = SUB_CURSOR;
                    screenState = STATE_LOADING;
                    loadFrame = 0;
                    song.stop();
                    song = new MusicPlayer(midlet, musicPaths[mapIndex + 1]);
                    if (soundOn) {
                        song.play();
                    }
                } else {
                    returnState = screenState;
                    screenState = STATE_SMS_CONFIRM;
                    smsPrompt = "\u60a8\u8fd8\u672a\u5f00\u901a\u5730\u56fe:" + mapNames[mapIndex]
                            + ",\u662f\u5426\u53d1\u77ed\u4fe1\u5f00\u901a?(\u77ed\u4fe1\u6536\u8d39\u4e00\u5143)";
                }
            }
        } else if (action != 8 && action != 900001) {
            if (action == 900002) {
                screenState = STATE_MODE_SELECT;
            }
        } else {
            mapIndex = mapSelector.getSelected();
            if ((unlockFlags & mapUnlockBits[mapIndex]) != 0) {
                startMap();
                mainMenu.releaseImages();
                mainMenu.releaseBackground();
                // In story mode, map 0 starts with the scrolling intro text instead of the free
                // cursor.
                if (mapIndex == 0) {
                    subState = SUB_INTRO;
                } else {
                    subState = SUB_CURSOR;
                }
                screenState = STATE_LOADING;
                loadFrame = 0;
                song.stop();
                song = new MusicPlayer(midlet, musicPaths[mapIndex + 1]);
                if (soundOn) {
                    song.play();
                }
            } else {
                returnState = screenState;
                screenState = STATE_SMS_CONFIRM;
                smsPrompt = "\u60a8\u8fd8\u672a\u5f00\u901a\u5730\u56fe:" + mapNames[mapIndex]
                        + ",\u662f\u5426\u53d1\u77ed\u4fe1\u5f00\u901a?(\u77ed\u4fe1\u6536\u8d39\u4e00\u5143)";
            }
        }
    }

    /**
     * returnState tells what the send unlocks: STATE_MODE_SELECT the selected mode (mode was set
     * before the prompt), STATE_MAP_SELECT the map at mapIndex, STATE_GAME the cheat list. Result 0
     * is success, 1 returns to where the prompt came from, and 2 shows the no-balance screen. The
     * bit is added with += because the prompt only appears while that bit is clear. The flags are
     * stored after every success.
     */
    private void handleSmsConfirm(int action) {
        if (action == 900002) {
            screenState = returnState;
        } else if (action == 900001 || action == 8) {
            int result = sms.send();
            smsPrompt = "\u53d1\u9001\u4e2d...";
            repaint();
            if (result == 0) {
                if (returnState == STATE_MODE_SELECT) {
                    unlockFlags += modeUnlockBits[mode];
                    mainMenu.releaseImages();
                    mainMenu.releaseBackground();
                    if (mode == 0) {
                        for (int index = 0; index < mapSelector.items.length; index++) {
                            if (index == mapIndex) {
                                mapSelector.selected = mapIndex;
                                mapSelector.disabled[index] = false;
                            } else {
                                mapSelector.disabled[index] = true;
                            }
                        }
                    } else {
                        for (int index = 0; index < mapSelector.items.length; index++) {
                            mapSelector.disabled[index] = false;
                        }
                    }
                    screenState = STATE_MAP_SELECT;
                } else if (returnState == STATE_MAP_SELECT) {
                    unlockFlags += mapUnlockBits[mapIndex];
                    startMap();
                    mainMenu.releaseImages();
                    mainMenu.releaseBackground();
                    subState = SUB_CURSOR;
                    screenState = STATE_LOADING;
                    loadFrame = 0;
                    song.stop();
                    song = new MusicPlayer(midlet, musicPaths[mapIndex + 1]);
                    if (soundOn) {
                        song.play();
                    }
                } else if (returnState == STATE_GAME) {
                    unlockFlags += cheatUnlockBit;
                    screenState = returnState;
                    subState = SUB_CHEAT_LIST;
                }
                saveUnlockFlags();
            } else if (result == 1) {
                screenState = returnState;
            } else if (result == 2) {
                screenState = STATE_NO_BALANCE;
            }
        }
    }

    /**
     * Same toggle as handlePauseSettings, but the soft keys return to the main menu.
     */
    private void handleSettings(int action) {
        if (action != 900002 && action != 900001) {
            if (action == 8) {
                soundOn = !soundOn;
                recordStore.saveSoundSetting(soundOn);
                if (soundOn) {
                    song.play();
                } else {
                    song.stop();
                }
            }
        } else {
            screenState = STATE_MAIN_MENU;
        }
    }

    /**
     * Turns the typed digits into a number and searches cheatCodes in order. The first match
     * applies its effect, shows its message and stops the search. Example: "5005" matches index 1,
     * adds 100 experience, and raises the level by at most one if experience now passes
     * levelTable[level + 1][4]. Losses are clamped: crystals and bonuses stop at 0, and defense
     * stays within 0 to 5.
     */
    private void applyCheat() {
        int code = parseNumber(cheatInput);
        int index = 0;
        while (index < cheatCodes.length) {
            if (code != cheatCodes[index]) {
                index++;
                continue;
            }
            if (index == 0) {
                hero.crystals += 1000;
            } else if (index == 1) {
                hero.experience += 100;
                if (hero.level < Hero.maxLevel && hero.experience > Hero.levelTable[hero.level + 1][4]) {
                    hero.level++;
                    hero.levelUpTimer = Hero.levelUpTime;
                }
            } else if (index == 2) {
                city.bonus[0]++;
            } else if (index == 3) {
                city.bonus[1]++;
            } else if (index == 4) {
                city.bonus[2]++;
            } else if (index == 5) {
                city.defenseLevel++;
                city.defenseLevel = Math.min(city.defenseLevel, 5);
            } else if (index == 6) {
                hero.crystals -= 1000;
                hero.crystals = Math.max(0, hero.crystals);
            } else if (index == 7) {
                city.bonus[0]--;
                city.bonus[0] = Math.max(city.bonus[0], 0);
            } else if (index == 8) {
                city.bonus[1]--;
                city.bonus[1] = Math.max(city.bonus[1], 0);
            } else if (index == 9) {
                city.bonus[2]--;
                city.bonus[2] = Math.max(city.bonus[2], 0);
            } else if (index == 10) {
                city.defenseLevel--;
                city.defenseLevel = Math.max(city.defenseLevel, 0);
            } else if (index == 11) {
                city.population = 100;
            }
            addMessage(cheatMessages[index]);
            break;
        }
        cheatInput = "";
    }

    /**
     * Draws arrows at the route start and at the goal point (length - 3), converted to screen
     * coordinates. Anchor 3 centres each image on its point.
     */
    private void paintPathArrows(Graphics graphics) {
        loadArrowImages();
        graphics.drawImage(arrowImages[pathArrows[mapIndex][0]], routes[mapIndex][0][0] - viewX, routes[mapIndex][0][1] - viewY, 3);
        graphics.drawImage(arrowImages[pathArrows[mapIndex][1]], routes[mapIndex][routes[mapIndex].length - 3][0] - viewX,
                routes[mapIndex][routes[mapIndex].length - 3][1] - viewY, 3);
    }

    /**
     * Loads the cursor images if needed and draws the one cursorType selects, centred on the
     * cursor.
     */
    private void paintCursor(Graphics graphics) {
        loadCursorImages();
        if (cursorType == 3) {
            graphics.drawImage(cursorImages[2], cursorX - viewX, cursorY - viewY, 3);
        } else if (cursorType < 2) {
            graphics.drawImage(cursorImages[cursorType], cursorX - viewX, cursorY - viewY, 3);
        } else if (canPlaceHere()) {
            graphics.drawImage(cursorImages[cursorType], cursorX - viewX, cursorY - viewY, 3);
        } else {
            graphics.drawImage(cursorImages[0], cursorX - viewX, cursorY - viewY, 3);
        }
    }

    /**
     * keys 1 draws both soft-key images, cancel at the left and done at the right. keys 2 draws
     * only cancel. Both sit 18 pixels above the bottom, anchored top-left (20).
     */
    private void paintSoftKeys(Graphics graphics, int keys) {
        loadSoftKeyImages();
        if (keys == 1) {
            graphics.drawImage(softKeyImages[1], 5, getHeight() - 18, 20);
            graphics.drawImage(softKeyImages[0], getWidth() - 32, getHeight() - 18, 20);
        } else if (keys == 2) {
            graphics.drawImage(softKeyImages[1], 5, getHeight() - 18, 20);
        }
    }

    /**
     * Tiles the first image every 8 pixels from x = -2, which takes 176 / 8 + 1 = 23 tiles. It
     * then draws crystals, population and wave + 1 / total. With a two-digit wave the separator
     * and total move 8 pixels right, for example 143 and 150 for wave 12.
     */
    public void paintStatusBar(Graphics graphics) {
        loadStatusImages();
        for (int index = 0; index < getWidth() / 8 + 1; index++) {
            graphics.drawImage(statusImages[0], 8 * index - 2, 0, 20);
        }
        graphics.drawImage(statusImages[1], 8, 0, 20);
        GameMidlet.drawNumber(graphics, hero.crystals, 21, 2);
        graphics.drawImage(statusImages[2], 70, 0, 20);
        GameMidlet.drawNumber(graphics, city.population, 85, 2);
        graphics.drawImage(statusImages[3], 110, 0, 20);
        GameMidlet.drawNumber(graphics, wave + 1, 128, 2);
        graphics.setColor(16774912);
        if (wave + 1 >= 10) {
            GameMidlet.drawSymbol(graphics, 10, 143, 2);
            GameMidlet.drawNumber(graphics, waveConfig[mode][mapIndex][2], 150, 2);
        } else {
            GameMidlet.drawSymbol(graphics, 10, 135, 2);
            GameMidlet.drawNumber(graphics, waveConfig[mode][mapIndex][2], 142, 2);
        }
    }

    private void paintMissionComplete(Graphics graphics) {
        paintGame(graphics);
        graphics.setColor(16711680);
        graphics.drawString("\u4efb\u52a1\u5b8c\u6210\uff01", getWidth() / 2, getHeight() / 2, 17);
        graphics.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed!", getWidth() / 2, getHeight() / 2 + 20, 17);
    }

    /**
     * The game screen (STATE_GAME) takes over on the second frame, once the image sets are loaded.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.drawString("\u88c5\u8f7d\u56fe\u7247!", getWidth() / 2, getHeight() / 2, 17);
        // the text is shown for one frame before the images are loaded
        if (loadFrame > 0) {
            Hero.loadImages();
            Monster.loadImages();
            Monster.loadEffectImages();
            Effect.loadImages();
            Tower.loadImages();
            screenState = STATE_GAME;
        }
        loadFrame++;
    }

    /**
     * Draws one game frame and advances the game in the same call. The map, route arrows and wave
     * step come first, then the monster layers, towers, hero, cursor and status bar. Mission
     * complete, game over, victory and the shown tutorial return before the towers, monsters and
     * hero update. updateWaves has already run by then, so its timers still advance.
     */
    private void paintGame(Graphics graphics) {
        if (subState != SUB_INTRO) {
            map.paint(graphics, viewX, viewY, getWidth(), getHeight());
            paintPathArrows(graphics);
            updateWaves();
            initDrawIndex();
            for (int index = 0; index < monster.size(); index++) {
                Monster enemy = (Monster) monster.elementAt(drawIndex[index]);
                // Monsters are drawn in elevation order, skipping any whose box lies outside the
                // view. Layer 0 is drawn before the towers and hero, and layer 1 after them.
                if (Monster.layers[enemy.type] != 1 && enemy.drawX - enemy.width / 2 <= viewX + getWidth() && enemy.drawX + enemy.width / 2 >= viewX
                        && enemy.elevation - enemy.height / 2 <= viewY + getHeight() && enemy.elevation + enemy.height / 2 >= viewY) {
                    enemy.paint(graphics);
                }
            }
            for (int index = 0; index < tower.size(); index++) {
                Tower guard = (Tower) tower.elementAt(index);
                // Fixed towers are drawn below the hero and movable ones after the upper monster
                // layer.
                if (!Tower.movable[guard.type] && guard.fixedX / 1000 - guard.width / 2 <= viewX + getWidth() && guard.fixedX / 1000 + guard.width / 2 >= viewX
                        && guard.fixedY / 1000 - guard.height / 2 <= viewY + getHeight() && guard.fixedY / 1000 + guard.height / 2 >= viewY) {
                    guard.paint(graphics);
                }
            }
            hero.paint(graphics);
            for (int index = 0; index < monster.size(); index++) {
                Monster enemy = (Monster) monster.elementAt(drawIndex[index]);
                if (Monster.layers[enemy.type] != 0 && enemy.drawX - enemy.width / 2 <= viewX + getWidth() && enemy.drawX + enemy.width / 2 >= viewX
                        && enemy.elevation - enemy.height / 2 <= viewY + getHeight() && enemy.elevation + enemy.height / 2 >= viewY) {
                    enemy.paint(graphics);
                }
            }
            for (int index = 0; index < tower.size(); index++) {
                Tower guard = (Tower) tower.elementAt(index);
                if (Tower.movable[guard.type] && guard.fixedX / 1000 - guard.width / 2 <= viewX + getWidth() && guard.fixedX / 1000 + guard.width / 2 >= viewX
                        && guard.fixedY / 1000 - guard.height / 2 <= viewY + getHeight() && guard.fixedY / 1000 + guard.height / 2 >= viewY) {
                    guard.paint(graphics);
                }
            }
            paintCursor(graphics);
            paintStatusBar(graphics);
            if (screenState == STATE_MISSION_COMPLETE) {
                return;
            }
            if (subState == SUB_GAME_OVER) {
                paintGameOver(graphics);
                return;
            }
            if (subState == SUB_VICTORY) {
                paintVictory(graphics);
                return;
            }
            if (subState == SUB_TUTORIAL) {
                // For the first 11 frames of the tutorial the game runs and is drawn. After that
                // the panel is drawn and the update steps below are skipped.
                if (tutorialDelay > 10) {
                    paintTutorial(graphics);
                    return;
                }
                tutorialDelay++;
            }
            for (int index = 0; index < tower.size(); index++) {
                ((Tower) tower.elementAt(index)).update();
            }
            for (int index = 0; index < monster.size(); index++) {
                Monster enemy = (Monster) monster.elementAt(index);
                enemy.update();
                // a monster reaching the end of its route damages the city
                if (!enemy.finished && enemy.pathIndex == routes[mapIndex].length - 3) {
                    enemy.finished = true;
                    enemy.fadeTimer = 2;
                    // The city's defense value absorbs part of each hit. Example: damage 10
                    // against defense 4 costs 6 population, and damage at or below the defense
                    // costs nothing.
                    if (enemy.damage > City.defenseValues[city.defenseLevel]) {
                        city.population -= enemy.damage - City.defenseValues[city.defenseLevel];
                    }
                    // The frame stops here, so monsters later in the list do not update on the
                    // frame the game is lost.
                    if (city.population <= 0) {
                        resetEndAnimation();
                        subState = SUB_GAME_OVER;
                        return;
                    }
                }
            }
            hero.update();
            if (subState != SUB_CURSOR) {
                if (subState == SUB_HERO_MENU) {
                    hero.actionMenu.paintAt(graphics, 120, 186);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_BUILD_MENU) {
                    loadStatusImages();
                    hero.buildMenu.paintAt(graphics, 150, 155);
                    for (int index = 0; index < Tower.typeNames.length; index++) {
                        // Lists each tower type's build price with the crystal icon next to the
                        // build menu, one row per menu line.
                        GameMidlet.drawNumber(graphics, Tower.cost[index][0], 115, 55 + index * hero.buildMenu.itemHeight);
                        graphics.drawImage(statusImages[1], 132, 52 + index * hero.buildMenu.itemHeight, 20);
                    }
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_HERO_INFO) {
                    hero.paintInfo(graphics, 130, 170);
                    paintSoftKeys(graphics, 2);
                } else if (subState == SUB_CHEAT_MENU) {
                    hero.cheatMenu.paintAt(graphics, 120, 90);
                } else if (subState == SUB_CHEAT_LIST) {
                    hero.cheatMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    midlet.drawText(graphics, cheatList, 35, 45, getWidth() - 70, getHeight() - 90);
                    paintSoftKeys(graphics, 2);
                } else if (subState == SUB_CHEAT_INPUT) {
                    graphics.setColor(0);
                    graphics.drawString("\u8f93\u5165\u79d8\u7c4d:", getWidth() / 2, getHeight() / 2 - 20, 17);
                    graphics.drawString(cheatInput, getWidth() / 2, getHeight() / 2, 17);
                } else if (subState == SUB_TOWER_MENU) {
                    towerMenu.paintAt(graphics, 120, 156);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_TOWER_INFO) {
                    ((Tower) tower.elementAt(selectedTower)).paintInfo(graphics, 130, 170);
                    paintSoftKeys(graphics, 2);
                } else if (subState == SUB_CITY_MENU) {
                    city.cityMenu.paintAt(graphics, 120, 186);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_CITY_INFO) {
                    city.paintInfo(graphics, 130, 170);
                    paintSoftKeys(graphics, 2);
                } else if (subState == SUB_SHOP) {
                    shopMenu.paint(graphics);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_SHOP_ITEM) {
                    shopMenu.paintBackground(graphics);
                    shopMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    midlet.drawText(graphics,
                            City.props[shopItem] + "^" + City.propDescriptions[shopItem] + "^\u4ef7\u683c: "
                            + City.propPrices[shopItem], 32, 45, 110, 120);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_SHOP_NO_CRYSTAL) {
                    shopMenu.paintBackground(graphics);
                    shopMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    graphics.drawString("\u795e\u6676\u4e0d\u8db3!", getWidth() / 2, 50, 17);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_SHOP_CONFIRM) {
                    shopMenu.paintBackground(graphics);
                    shopMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    midlet.drawText(graphics,
                            "\u662f\u5426\u8d2d\u4e70" + City.props[shopItem]
                            + "^(\u53ea\u80fd\u643a\u5e26\u4e00\u79cd\u795e\u6676\u5f39.\u8d2d\u4e70\u795e\u6676\u5f39\u4f1a\u66ff\u6362\u6389\u539f\u5148\u7684\u795e\u6676\u5f39.)",
                            32, 50, 110, 120);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_SHOP_BOUGHT) {
                    shopMenu.paintBackground(graphics);
                    shopMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    graphics.drawString("\u8d2d\u4e70\u6210\u529f!", getWidth() / 2, 50, 17);
                    paintSoftKeys(graphics, 1);
                } else if (subState == SUB_SHOP_OWNED) {
                    shopMenu.paintBackground(graphics);
                    shopMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    graphics.drawString("\u5df2\u643a\u5e26\u6709\u6b64\u7269\u54c1!", getWidth() / 2, 50, 17);
                    paintSoftKeys(graphics, 2);
                } else if (subState == SUB_SHOP_REPLACE) {
                    shopMenu.paintBackground(graphics);
                    shopMenu.paintPanel(graphics, 146, 156);
                    graphics.setColor(0);
                    midlet.drawText(graphics,
                            "\u5df2\u643a\u5e26\u6709\u4e00\u79cd\u795e\u6676\u5f39,\u662f\u5426\u8981\u66ff\u6362\u6389?",
                            32, 50, 110, 120);
                    paintSoftKeys(graphics, 1);
                } else if (subState != SUB_HERO_ATTACK && subState != SUB_TOWER_TARGET) {
                    if (subState == SUB_MINIMAP) {
                        paintMinimap(graphics);
                    }
                } else {
                    paintSoftKeys(graphics, 1);
                }
            }
            // Newest message is drawn lowest, each older one 20 pixels higher.
            for (int index = messages.size() - 1; index >= 0; index--) {
                graphics.setColor(16711680);
                graphics.drawString((String) messages.elementAt(index), 10, getHeight() - 20 * (messages.size() - index), 20);
            }
            return;
        }
        // Intro screen: no map and no simulation. The text area's top is at height - introScroll -
        // 20 and its height is introScroll, so the text rises as introScroll grows.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 220, 220);
        graphics.setColor(16777215);
        midlet.drawText(graphics, introText, 8, getHeight() - introScroll - 20, getWidth() - 16, introScroll);
        if (midlet.canScrollDown()) {
            introScroll += 2;
        }
        graphics.drawString("\u6309\u786e\u8ba4\u952e\u8df3\u8fc7!", getWidth() / 2, getHeight() - 19, 17);
    }

    private void paintPauseMenu(Graphics graphics) {
        pauseMenu.paint(graphics);
    }

    private void paintSaved(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paintBackground(graphics);
            modeMenu.paintPanel(graphics, 146, 156);
        }
        graphics.setColor(0);
        graphics.drawString("\u4fdd\u5b58\u5b8c\u6bd5!", getWidth() / 2, getHeight() / 2 - 20, 17);
        paintSoftKeys(graphics, 2);
    }

    private void paintTextPage(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paintBackground(graphics);
            modeMenu.paintPanel(graphics, 146, 156);
        }
        graphics.setColor(0);
        midlet.drawText(graphics, textPage, 35, 45, getWidth() - 70, getHeight() - 90);
        paintSoftKeys(graphics, 2);
    }

    /**
     * Shows three images for fixed frame counts: the first for frames 1 to 11, the second for 12
     * to 24, the logo for 25 to 31. The images are then dropped and the main menu opens. An image
     * that fails to load is skipped but keeps its frames.
     */
    public void paintSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        try {
            if (splashFirst == null) {
                splashFirst = Image.createImage("/ydmw.png");
            }
            if (splashSecond == null) {
                splashSecond = Image.createImage("/bbx.png");
            }
            if (splashLogo == null) {
                splashLogo = Image.createImage("/logo.png");
            }
        } catch (Exception e) {}
        splashFrame++;
        if (splashFrame < 12 && splashFirst != null) {
            graphics.drawImage(splashFirst, getWidth() / 2, getHeight() / 2, 3);
        } else if (splashFrame < 25 && splashSecond != null) {
            graphics.drawImage(splashSecond, getWidth() / 2, getHeight() / 2, 3);
        } else if (splashFrame < 32 && splashLogo != null) {
            graphics.drawImage(splashLogo, getWidth() / 2, getHeight() / 2, 3);
        }
        if (splashFrame >= 31) {
            splashFirst = null;
            splashSecond = null;
            splashLogo = null;
            screenState = STATE_MAIN_MENU;
        }
    }

    private void paintMainMenu(Graphics graphics) {
        mainChoice.paint(graphics);
    }

    private void paintModeSelect(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paint(graphics);
        }
    }

    private void paintNoBalance(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paintBackground(graphics);
            modeMenu.paintPanel(graphics, 146, 106);
        }
        midlet.drawText(graphics, "\u4f59\u989d\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c!", 35, 90, 110, 60);
        paintSoftKeys(graphics, 2);
    }

    private void paintNoRecord(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paintBackground(graphics);
            modeMenu.paintPanel(graphics, 146, 156);
        }
        graphics.setColor(0);
        graphics.drawString("\u6ca1\u6709\u8bb0\u5f55!", getWidth() / 2, getHeight() / 2 - 20, 17);
        paintSoftKeys(graphics, 2);
    }

    /**
     * Scales a map position onto the minimap centred on screen. Example for map 0 (83 pixels
     * wide): the left offset is 88 - 41 = 47, so a point halfway across the map lands near x = 88.
     * The dot's top-left corner is that point.
     */
    private void paintMinimapDot(Graphics graphics, int worldX, int worldY, int color) {
        int dotX = worldX * minimapSizes[mapIndex][0] / (map.tileSize * map.cols) + (getWidth() / 2 - minimapSizes[mapIndex][0] / 2);
        int dotY = worldY * minimapSizes[mapIndex][1] / (map.tileSize * map.rows) + (getHeight() / 2 - minimapSizes[mapIndex][1] / 2);
        graphics.setColor(color);
        graphics.fillRoundRect(dotX, dotY, 5, 5, 5, 5);
    }

    private void paintBlank(Graphics graphics) {}

    /**
     * Step 0 grows black bars from top and bottom by 10 per frame until they reach height / 3: 69,
     * reached after 7 frames at 70. Step 1 widens a white band by 15 per frame past the width: 180
     * after 12 frames. Step 2 slides the two images in from both sides by 10 per frame until the
     * left one stops at x = 176 / 2 - 24 = 64.
     */
    private void paintGameOver(Graphics graphics) {
        loadGameOverImages();
        if (endPhase == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), curtainHeight);
            graphics.fillRect(0, getHeight() - curtainHeight, getWidth(), curtainHeight);
            curtainHeight += 10;
            if (curtainHeight >= getHeight() / 3) {
                endPhase = 1;
            }
        } else if (endPhase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), curtainHeight);
            graphics.fillRect(0, getHeight() - curtainHeight, getWidth(), curtainHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, curtainHeight, revealWidth, getHeight() - curtainHeight * 2);
            revealWidth += 15;
            if (revealWidth > getWidth()) {
                endPhase = 2;
            }
        } else if (endPhase == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), curtainHeight);
            graphics.fillRect(0, getHeight() - curtainHeight, getWidth(), curtainHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, curtainHeight, revealWidth, getHeight() - curtainHeight * 2);
            graphics.drawImage(gameOverImages[0], slideX, getHeight() / 2, 3);
            graphics.drawImage(gameOverImages[1], getWidth() - slideX, getHeight() / 2, 3);
            slideX += 10;
            if (slideX > getWidth() / 2 - 24) {
                slideX = getWidth() / 2 - 24;
            }
        }
    }

    /**
     * Same first two steps as paintGameOver. In step 2 the ending text scrolls up by 4 pixels per
     * frame from twice the bar height while more text remains.
     */
    private void paintVictory(Graphics graphics) {
        if (endPhase == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), curtainHeight);
            graphics.fillRect(0, getHeight() - curtainHeight, getWidth(), curtainHeight);
            curtainHeight += 10;
            if (curtainHeight >= getHeight() / 3) {
                endPhase = 1;
            }
        } else if (endPhase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), curtainHeight);
            graphics.fillRect(0, getHeight() - curtainHeight, getWidth(), curtainHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, curtainHeight, revealWidth, getHeight() - curtainHeight * 2);
            revealWidth += 15;
            if (revealWidth > getWidth()) {
                endPhase = 2;
            }
        } else if (endPhase == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), curtainHeight);
            graphics.fillRect(0, getHeight() - curtainHeight, getWidth(), curtainHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, curtainHeight, revealWidth, getHeight() - curtainHeight * 2);
            graphics.setColor(0);
            midlet.drawText(graphics, endingText, 5, curtainHeight * 2 - endingScroll, getWidth() - 10, endingScroll);
            if (midlet.canScrollDown()) {
                endingScroll += 4;
            }
        }
    }

    private void paintTutorial(Graphics graphics) {
        modeMenu.paintPanel(graphics, 146, 156);
        graphics.setColor(0);
        midlet.drawText(graphics, tutorialText, 35, 45, getWidth() - 70, getHeight() - 90);
        paintSoftKeys(graphics, 2);
    }

    private void paintMapSelect(Graphics graphics) {
        graphics.setColor(672666);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        mapSelector.paint(graphics);
    }

    private void paintSmsConfirm(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paintBackground(graphics);
            modeMenu.paintPanel(graphics, 146, 126);
        }
        graphics.setColor(0);
        midlet.drawText(graphics, smsPrompt, 35, 60, 110, 100);
        paintSoftKeys(graphics, 1);
    }

    private void paintSettings(Graphics graphics) {
        if (modeMenu != null) {
            modeMenu.paintBackground(graphics);
            modeMenu.paintPanel(graphics, 146, 156);
        }
        graphics.setColor(0);
        if (soundOn) {
            graphics.drawString("\u97f3\u4e50: \u5f00", getWidth() / 2, getHeight() / 2 - 20, 17);
        } else {
            graphics.drawString("\u97f3\u4e50: \u5173", getWidth() / 2, getHeight() / 2 - 20, 17);
        }
        paintSoftKeys(graphics, 2);
    }

    /**
     * Red dots mark unfinished monsters, green dots towers and a blue dot the hero. The blue frame
     * shows the visible area, scaled the same way as the dots.
     */
    private void paintMinimap(Graphics graphics) {
        loadMinimap(mapIndex);
        graphics.drawImage(minimapImage, getWidth() / 2, getHeight() / 2, 3);
        for (int index = 0; index < monster.size(); index++) {
            Monster enemy = (Monster) monster.elementAt(index);
            if (!enemy.finished) {
                paintMinimapDot(graphics, enemy.drawX, enemy.elevation, 16711680);
            }
        }
        for (int index = 0; index < tower.size(); index++) {
            Tower guard = (Tower) tower.elementAt(index);
            paintMinimapDot(graphics, guard.fixedX / 1000, guard.fixedY / 1000, 65280);
        }
        paintMinimapDot(graphics, hero.x, hero.y, 255);
        // frame of the visible area
        int left = viewX * minimapSizes[mapIndex][0] / (map.tileSize * map.cols) + (getWidth() / 2 - minimapSizes[mapIndex][0] / 2);
        int right = (viewX + getWidth()) * minimapSizes[mapIndex][0] / (map.tileSize * map.cols) + (getWidth() / 2 - minimapSizes[mapIndex][0] / 2);
        int top = viewY * minimapSizes[mapIndex][1] / (map.tileSize * map.rows) + (getHeight() / 2 - minimapSizes[mapIndex][1] / 2);
        int bottom = (viewY + getHeight()) * minimapSizes[mapIndex][1] / (map.tileSize * map.rows) + (getHeight() / 2 - minimapSizes[mapIndex][1] / 2);
        graphics.setColor(255);
        graphics.drawLine(left, top, left, bottom);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(right, top, right, bottom);
        graphics.drawLine(right, bottom, left, bottom);
    }

    // returns 0 for the hero, 1 for a tower, 2 for a monster, -1 for nothing
    private int findUnderCursor(int scope) {
        // The test square is centred on the cursor, 20 pixels wide. Scope 0 checks the hero, then
        // towers, then monsters, and scope 1 checks monsters only. The first hit returns and sets
        // selectedTower or selectedMonster.
        Rect area = new Rect(cursorX - cursorStep + 2, cursorY - cursorStep + 2, cursorStep * 2 - 4, cursorStep * 2 - 4);
        if (scope == 0) {
            if (area.intersects(new Rect(hero.x - hero.width / 2, hero.y - hero.height / 2, hero.width, hero.height))) {
                return 0;
            }
            for (int index = 0; index < tower.size(); index++) {
                Tower guard = (Tower) tower.elementAt(index);
                if (area.intersects(new Rect(guard.fixedX / 1000 - guard.width / 2, guard.fixedY / 1000 - guard.height / 2, guard.width, guard.height))) {
                    selectedTower = index;
                    return 1;
                }
            }
        }
        if (scope == 0 || scope == 1) {
            for (int index = 0; index < monster.size(); index++) {
                Monster enemy = (Monster) monster.elementAt(index);
                Rect bounds = new Rect(enemy.drawX - enemy.width / 2, enemy.elevation - enemy.height / 2, enemy.width, enemy.height);
                // Finished monsters cannot be selected even while they are still fading.
                if (!enemy.finished && area.intersects(bounds)) {
                    selectedMonster = index;
                    return 2;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the fixed type for the last spawns of a boss wave. For the earlier spawns of a boss
     * wave it returns a random type in [0, t - 2], where t comes from spawnTypes. Waves with no
     * matching row return -1, and spawnMonster then picks from the normal group range. Mode 2 rows
     * match on the wave alone.
     */
    private int getBossType() {
        for (int index = 0; index < bossWaves.length; index++) {
            if (mode == 2) {
                if (mode == bossWaves[index][0] && wave == bossWaves[index][2]) {
                    if (spawnedCount >= waveConfig[mode][mapIndex][0] + waveConfig[mode][mapIndex][1] * wave - bossWaves[index][4]) {
                        return bossWaves[index][3];
                    }
                    int group = getWaveGroup();
                    return (int) GameMidlet.randomRange(0L, spawnTypes[mode][mapIndex][group] - 2);
                }
            } else if (mode == bossWaves[index][0] && mapIndex == bossWaves[index][1] && wave == bossWaves[index][2]) {
                if (spawnedCount >= waveConfig[mode][mapIndex][0] + waveConfig[mode][mapIndex][1] * wave - bossWaves[index][4]) {
                    return bossWaves[index][3];
                }
                int group = getWaveGroup();
                return (int) GameMidlet.randomRange(0L, spawnTypes[mode][mapIndex][group] - 2);
            }
        }
        return -1;
    }

    /**
     * Returns the first group whose threshold is above the current wave. A wave past every
     * threshold falls back to group 0.
     */
    private int getWaveGroup() {
        for (int index = 0; index < waveGroups[mode][mapIndex].length; index++) {
            if (waveGroups[mode][mapIndex][index] > wave) {
                return index;
            }
        }
        return 0;
    }

    /**
     * True for an empty list, and otherwise only when every monster is finished and its fadeTimer
     * has run out.
     */
    private boolean allMonstersGone() {
        for (int index = 0; index < monster.size(); index++) {
            Monster enemy = (Monster) monster.elementAt(index);
            if (!enemy.finished || enemy.fadeTimer > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests a 16-pixel square centred on the cursor. Any non-empty tile of layer 2 in the 4 by 4
     * tile window around the cursor that overlaps the square blocks it, and so does any
     * overlapping fixed tower. Window edges are clamped to the layer's size.
     */
    private boolean canPlaceHere() {
        Rect area = new Rect(cursorX - cursorStep + 4, cursorY - cursorStep + 4, cursorStep * 2 - 8, cursorStep * 2 - 8);
        for (int row = Math.max(0, cursorY / map.tileSize - 2); row < Math.min(map.layers[2].length, cursorY / map.tileSize + 2); row++) {
            for (int col = Math.max(0, cursorX / map.tileSize - 2); col < Math.min(map.layers[2][row].length, cursorX / map.tileSize + 2); col++) {
                if (map.layers[2][row][col] != -1 && area.intersects(new Rect(col * map.tileSize, row * map.tileSize, map.tileSize, map.tileSize))) {
                    return false;
                }
            }
        }
        for (int index = 0; index < tower.size(); index++) {
            Tower guard = (Tower) tower.elementAt(index);
            if (!Tower.movable[guard.type] && area.intersects(new Rect(guard.x - guard.width / 2, guard.y - guard.height / 2, guard.width, guard.height))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The load methods run on every frame that draws these images. The release methods null the
     * arrays when a map or game is left.
     */
    public static void loadArrowImages() {
        arrowImages = GameMidlet.loadImages(arrowPaths, arrowImages);
    }

    static void loadCursorImages() {
        cursorImages = GameMidlet.loadImages(cursorPaths, cursorImages);
    }

    public static void loadSoftKeyImages() {
        softKeyImages = GameMidlet.loadImages(softKeyPaths, softKeyImages);
    }

    public static void loadStatusImages() {
        statusImages = GameMidlet.loadImages(statusPaths, statusImages);
    }

    public static void loadGameOverImages() {
        gameOverImages = GameMidlet.loadImages(gameOverPaths, gameOverImages);
    }

    public int loadUnlockFlags() {
        return recordStore.loadUnlockFlags();
    }

    /**
     * Reads fields in exactly the order saveGame writes them, so both methods must change
     * together. An empty record returns false. Any exception also returns false, and fields read
     * before the failure keep their new values.
     */
    public boolean loadGame() {
        try {
            recordStore.openSave();
            if (recordStore.recordSize == 0) {
                return false;
            }
            DataInputStream in = recordStore.input;
            mode = in.readInt();
            mapIndex = in.readInt();
            wave = in.readInt();
            soundOn = in.readBoolean();
            viewX = in.readInt();
            viewY = in.readInt();
            cursorX = in.readInt();
            cursorY = in.readInt();
            breakTimer = in.readInt();
            spawnTimer = in.readInt();
            spawnedCount = in.readInt();
            inBreak = in.readBoolean();
            hero = new Hero(midlet);
            hero.load(in);
            monster = new Vector(0);
            int monsterCount = in.readInt();
            for (int index = 0; index < monsterCount; index++) {
                Monster loaded = new Monster();
                loaded.load(in);
                // Saved monsters, towers and the city are rebuilt from stream data, and init then
                // supplies the game objects each one needs.
                loaded.init(midlet);
                monster.addElement(loaded);
            }
            tower = new Vector(0);
            int towerCount = in.readInt();
            for (int index = 0; index < towerCount; index++) {
                Tower loaded = new Tower();
                loaded.load(in);
                loaded.init(midlet);
                tower.addElement(loaded);
            }
            city = new City(midlet);
            city.load(in);
            city.init(midlet);
            recordStore.input.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadMinimap(int index) {
        minimapImage = GameMidlet.loadImage(minimapPaths[index], minimapImage);
    }

    /**
     * Decodes a UTF-16LE resource, low byte first, into a String. Example: bytes 0x41 0x00 give
     * 'A'. A CR or LF becomes '^' and the next character is skipped, so a CRLF pair gives one '^'.
     * A missing resource makes getResourceAsStream return null, and the exception returns the
     * fixed error text.
     */
    public String readText(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        try {
            // skip the byte order mark of the UTF-16LE file
            in.read();
            in.read();
            StringBuffer buffer = new StringBuffer();
            int low;
            while ((low = in.read()) >= 0) {
                char ch = (char) (in.read() << 8 | low);
                if (ch == '\r' || ch == '\n') {
                    ch = '^';
                    in.read();
                    in.read();
                }
                buffer.append(ch);
            }
            in.close();
            return buffer.toString();
        } catch (Exception e) {
            return "\u8bfb\u53d6\u8d44\u6e90\u9519\u8bef";
        }
    }

    // soft keys become 900001 (confirm) and 900002 (back), other keys their game action
    private int mapKey(int keyCode) {
        if (keyCode != 22 && keyCode != -22) {
            if (keyCode != 21 && keyCode != -21) {
                // Canvas.getGameAction returns 0 for a key with no game action, and no handler
                // reacts to 0.
                return getGameAction(keyCode);
            }
            return 900002;
        }
        return 900001;
    }

    public static void releaseArrowImages() {
        GameMidlet.releaseImages(arrowImages);
        arrowImages = null;
    }

    public static void releaseSoftKeyImages() {
        GameMidlet.releaseImages(softKeyImages);
        softKeyImages = null;
    }

    public static void releaseStatusImages() {
        GameMidlet.releaseImages(statusImages);
        statusImages = null;
    }

    public static void releaseGameOverImages() {
        GameMidlet.releaseImages(gameOverImages);
        gameOverImages = null;
    }

    public static void releaseMinimap() {
        GameMidlet.releaseImage(minimapImage);
        minimapImage = null;
    }

    /**
     * The starting values match the constructor's. This must run before entering SUB_GAME_OVER or
     * SUB_VICTORY, or the animation starts from where the last one ended.
     */
    private void resetEndAnimation() {
        curtainHeight = 0;
        revealWidth = 0;
        slideX = -22;
        endingScroll = 0;
        endPhase = 0;
    }

    public void saveUnlockFlags() {
        recordStore.saveUnlockFlags(unlockFlags);
    }

    /**
     * Writes the run state and then the hero, monsters, towers and city in the order loadGame
     * reads them. Fresh streams are built for each save. Exceptions are swallowed, so the pause
     * menu moves to STATE_SAVED even if writing failed.
     */
    public void saveGame() {
        recordStore.byteOutput = new ByteArrayOutputStream();
        recordStore.output = new DataOutputStream(recordStore.byteOutput);
        DataOutputStream out = recordStore.output;
        try {
            out.writeInt(mode);
            out.writeInt(mapIndex);
            out.writeInt(wave);
            out.writeBoolean(soundOn);
            out.writeInt(viewX);
            out.writeInt(viewY);
            out.writeInt(cursorX);
            out.writeInt(cursorY);
            out.writeInt(breakTimer);
            out.writeInt(spawnTimer);
            out.writeInt(spawnedCount);
            out.writeBoolean(inBreak);
            hero.save(out);
            out.writeInt(monster.size());
            for (int index = 0; index < monster.size(); index++) {
                ((Monster) monster.elementAt(index)).save(out);
            }
            out.writeInt(tower.size());
            for (int index = 0; index < tower.size(); index++) {
                ((Tower) tower.elementAt(index)).save(out);
            }
            city.save(out);
            recordStore.writeSave();
        } catch (Exception e) {}
    }

    // orders the monsters from top to bottom for drawing
    public void initDrawIndex() {
        // Sorts by exchanging pairs, O(n²) per frame, into ascending elevation. Monsters lower on
        // the map are drawn later and cover those above them; equal elevations have no fixed
        // order.
        if (monster != null) {
            int monsters = monster.size();
            drawIndex = new int[monsters];
            for (int i = 0; i < monsters; i++) {
                drawIndex[i] = i;
            }
            for (int i = 0; i < monsters - 1; i++) {
                for (int j = i + 1; j < monsters; j++) {
                    if (((Monster) monster.elementAt(drawIndex[i])).elevation > ((Monster) monster.elementAt(drawIndex[j])).elevation) {
                        int tempZ = drawIndex[i];
                        drawIndex[i] = drawIndex[j];
                        drawIndex[j] = tempZ;
                    }
                }
            }
        }
    }

    /**
     * Resets everything for a fresh run on mapIndex: empty monster, tower and message lists, a new
     * city, the map and its tiles, and start positions from the per-map tables. The first wave
     * begins with a full breakDuration pause. The zero view set at the start is replaced by
     * viewStarts.
     */
    private void startMap() {
        viewX = 0;
        viewY = 0;
        wave = 0;
        spawnTimer = 0;
        spawnedCount = 0;
        breakTimer = breakDuration;
        inBreak = true;
        cursorType = 0;
        monster = new Vector(0);
        tower = new Vector(0);
        messages = new Vector(0);
        city = new City(midlet);
        this.map = new GameMap();
        this.map.loadMap(mapPaths[mapIndex]);
        this.map.loadCover(coverPaths[mapIndex]);
        GameMap.loadTiles(mapIndex);
        routes = paths;
        cursorX = cursorStarts[mapIndex][0];
        cursorY = cursorStarts[mapIndex][1];
        viewX = viewStarts[mapIndex][0];
        viewY = viewStarts[mapIndex][1];
        hero = new Hero(heroStarts[mapIndex][0], heroStarts[mapIndex][1], midlet);
    }

    /**
     * About and help (STATE_ABOUT, STATE_HELP) share handleTextPage. A screen state with no
     * handler ignores the key.
     */
    private void handleKey(int keyCode) {
        int action = mapKey(keyCode);
        if (screenState == STATE_MAIN_MENU) {
            handleMainMenu(action);
        } else if (screenState != STATE_ABOUT && screenState != STATE_HELP) {
            if (screenState == STATE_SETTINGS) {
                handleSettings(action);
            } else if (screenState == STATE_BLANK) {
                handleBlank(action);
            } else if (screenState == STATE_GAME) {
                handleGame(action, keyCode);
            } else if (screenState == STATE_PAUSE_MENU) {
                handlePauseMenu(action);
            } else if (screenState == STATE_MISSION_COMPLETE) {
                handleMissionComplete(action);
            } else if (screenState == STATE_MAP_SELECT) {
                handleMapSelect(action);
            } else if (screenState == STATE_MODE_SELECT) {
                handleModeSelect(action);
            } else if (screenState == STATE_SAVED) {
                handleSaved(action);
            } else if (screenState == STATE_PAUSE_SETTINGS) {
                handlePauseSettings(action);
            } else if (screenState == STATE_PAUSE_HELP) {
                handlePauseHelp(action);
            } else if (screenState == STATE_NO_RECORD) {
                handleNoRecord(action);
            } else if (screenState == STATE_SMS_CONFIRM) {
                handleSmsConfirm(action);
            } else if (screenState == STATE_NO_BALANCE) {
                handleNoBalance(action);
            }
        } else {
            handleTextPage(action);
        }
    }

    /**
     * The layout is fixed at 176 by 208 whatever the device reports. Every position and clamp in
     * this class uses these two methods or constants matching them.
     */
    public int getHeight() {
        return 208;
    }

    public int getWidth() {
        return 176;
    }

    /**
     * Hiding the canvas during play opens the pause menu and stops the music. showNotify restarts
     * the music only if sound is on, and the game stays paused.
     */
    protected void hideNotify() {
        if (screenState == STATE_GAME) {
            screenState = STATE_PAUSE_MENU;
        }
        song.stop();
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void keyReleased(int keyCode) {}

    /**
     * Repeats are passed on only in the sub states that move the cursor, so holding an arrow keeps
     * moving it while menus move one step per press.
     */
    public void keyRepeated(int keyCode) {
        if (screenState == STATE_GAME
                && (subState == SUB_CURSOR || subState == SUB_HERO_ATTACK || subState == SUB_BUILD_PLACE || subState == SUB_HERO_MOVE || subState == SUB_TOWER_TARGET || subState == SUB_TOWER_MOVE)) {
            handleKey(keyCode);
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 220, 220);
        // messageTimer counts frames while messages exist and drops the oldest every
        // messageDuration frames. An empty or missing list resets the count.
        if (messages != null) {
            if (messages.size() > 0) {
                messageTimer++;
            } else {
                messageTimer = 0;
            }
        } else {
            messageTimer = 0;
        }
        if (messageTimer >= messageDuration) {
            if (messages.size() > 0) {
                messages.removeElementAt(0);
            }
            messageTimer = 0;
        }
        // Pause help (STATE_PAUSE_HELP) is drawn by paintTextPage like help and about, but
        // handleKey sends its keys to handlePauseHelp, so back returns to the pause menu.
        if (screenState == STATE_LOGO) {
            paintSplash(graphics);
        } else if (screenState == STATE_MAIN_MENU) {
            paintMainMenu(graphics);
        } else if (screenState != STATE_HELP && screenState != STATE_ABOUT && screenState != STATE_PAUSE_HELP) {
            if (screenState == STATE_SETTINGS) {
                paintSettings(graphics);
            } else if (screenState == STATE_BLANK) {
                paintBlank(graphics);
            } else if (screenState == STATE_GAME) {
                paintGame(graphics);
            } else if (screenState == STATE_PAUSE_MENU) {
                paintPauseMenu(graphics);
            } else if (screenState == STATE_MISSION_COMPLETE) {
                paintMissionComplete(graphics);
            } else if (screenState == STATE_MODE_SELECT) {
                paintModeSelect(graphics);
            } else if (screenState == STATE_MAP_SELECT) {
                paintMapSelect(graphics);
            } else if (screenState == STATE_SAVED) {
                paintSaved(graphics);
            } else if (screenState == STATE_PAUSE_SETTINGS) {
                paintSettings(graphics);
            } else if (screenState == STATE_NO_RECORD) {
                paintNoRecord(graphics);
            } else if (screenState == STATE_LOADING) {
                paintLoading(graphics);
            } else if (screenState == STATE_SMS_CONFIRM) {
                paintSmsConfirm(graphics);
            } else if (screenState == STATE_NO_BALANCE) {
                paintNoBalance(graphics);
            }
        } else {
            paintTextPage(graphics);
        }
    }

    /**
     * Requests a repaint about ten times a second; repaint returns at once and the paint runs
     * later. This loop is the only clock for the game, and it never ends.
     */
    public void run() {
        while (true) {
            repaint();
            sleep(100);
            System.gc();
        }
    }

    protected void showNotify() {
        if (soundOn) {
            song.play();
        }
    }

    /**
     * An interrupted sleep is ignored and the loop continues.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }
}
