/*
 * Holds the shared state of a game: static layout sizes, the menu, help, story and dialogue
 * strings, per-player and per-object arrays, and fixed numeric tables, plus a few helpers. The
 * constructor sets default option values and creates the Random that initRandomOffsets draws from.
 * initSineTable must run before sinAt or cosAt, since both index sinTable, which stays null until
 * then. readResource is static and loads a packaged resource into a byte array, returning null on
 * every failure path.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class GameCore {
    public static short baseWidth = 176;
    /**
     * Computed once at class initialization from baseWidth (176 >> 1 = 88); assigning baseWidth
     * later does not update it.
     */
    public static short halfBaseWidth = (short) (baseWidth >> 1);
    /**
     * Exclusive bound for the random vertical offsets in initRandomOffsets, which yields values in
     * 0..207 before rounding.
     */
    public static short randomRange = 208;
    public static short barHeight = 20;
    public static short frameMillis = 100;

    public int maxX;
    public int maxY;
    public int[] unitStats;
    public int selectedIndex;
    public int cursorY;
    public int scrollOffset;

    public String feeNotice;
    public String feeFailMessage;

    /**
     * Ten score slots; any index into scores must stay within 0..9.
     */
    public int[] scores = new int[10];
    public byte scores2;
    public String codeA;
    public String codeB;

    public byte soundOn;
    public byte dialogueOn;
    public byte currentTrack;
    public int screen;

    /**
     * Must stay declared above aboutText, because field initializers run in source order and
     * aboutText concatenates this value when the object is built; later changes to weaponName do
     * not reach aboutText.
     */
    public String weaponName = "垂直打击";

    /**
     * Lines are separated by the pair "\n\r", the same separator used in aboutText and storyTexts.
     */
    public String helpText =
        "【游戏控制】\n\r开火: 操作杆中间键或者5键\n\r前进:操作杆向上或者2键\n\r后退:操作杆向下或者8键\n\r逆时针转动: 操作杆向左或者4键\n\r顺时针转动: 操作杆向右或者6键\n\r向左侧平移: 1键\n\r向右侧平移: 3键\n\r特殊技能(卧倒或者站立或者扔手雷): * 或者 #键\n\r地道专家在地道中卧倒:按#键\n\r切换角色: 右软键\n\r暂停: 左软键\n\r【菜单控制】\n\r向上滚:上键 或者 2键\n\r下滚: 下键 或者 8键\n\r选择: 左软键\n\r取消: 右软键";
    public String aboutText =
        "【游戏名称】\n\r" + weaponName + "\n\r【版本】\n\rV1.0.0\n\r【开发商】\n\r示例软件工作室";

    public String[] storyTexts =
        new String[] {
        "",
        "作为特战大队成员的你滞留在敌人的后方\n\r只有穿过敌人的封锁线到达接头地点才能回到我方阵地\n\r拼死一搏,才有出路\n\r祝你好运",
        "东突恐怖分子偷了特战大队一辆搜集情报用的专业汽车\n\r你必须渗透到恐怖分子的老巢把车夺回来\n\r必须把车安全带回来\n\r如果遇到敌人要毫不犹豫的消灭他",
        "东突恐怖分子抓了特战大队的一名成员.\n\r你必须把他从重兵看守的村庄救出来，并把他安全带回后方",
        "特战大队小分队完成上个任务后,返回我方基地时要经过一个致命的沼泽地,\n\r恐怖分子已经占领附近整个地区.\n\r杀出一条血路,胜利归来",
        "东突恐怖分子在其老巢的某个地道里修建了一个秘密弹药库,存储了大量的炸药,伺机搞恐怖活动.\n\r带上你的队员找到它并摧毁它.",
        "紧急撤退.\n\r在恐怖分子汽油炸弹袭击之前,你和你的战友只有两分钟到达集合地点.\n\r情况异常危急.",
        "特战夜间行动.\n\r特战大队小分队必须在夜晚深入东突恐怖分子的老巢进行侦查.\n\r夜幕将会极大影响队员们的视力.",
        "致命袭击.\n\r带上你的小分队乘夜突袭东突恐怖分子盘踞的村庄,摧毁他们的军火库\n\r务必保证你的队员活着回来",
        "迅速集结.\n\r特战大队完成了一个重要任务,现在带着你的队员乘坐卡车到集结地与大队汇合.\n\r恐怖分子在路上埋了地雷,一路小心",
        "突围.\n\r恐怖分子正在搜索你的小分队所在的区域,设法尽快到达接头地点.\n\r一路上会有持续的炮火袭击,但是同志们,一定要前进,再前进."
        };

    /**
     * Six rows of four strings each; the second row ends with an empty string, so code that prints
     * all four fields shows a blank there.
     */
    public String[][] roleNames =
        new String[][] {
        { "杨中士", "地道专家", "擅长清除", "地道障碍" },
        { "陈少尉", "工兵", "爆炸专家", "" }, { "耿上尉", "狙击兵", "能精确", "点杀敌人" },
        { "方下士", "普通战士", "勇敢", "顽强" }, { "罗中士", "重机枪手", "武器威猛", "打击面广" },
        { "谷医生", "战地医生", "能治疗", "伤员" }
    };

    public String[] dialogues =
        new String[] {
        "", "我被攻击了", "嘘嘘...", "危机四伏", "前进!不要掉队!",
        "我们必须离开这里!", "小心陷阱!", "敌人来了!", "等等我!", "我感觉好一些了!",
        "我出不去!", "没有陷阱!", "没有一个人!", "我在出口!", "任务完成了!"
    };
    public String[] menuLabels =
        new String[] {
        "?野战排?", "选择游戏点!", "新游戏", "重置整个游戏", "继续", "开始任务",
        "设置", "帮助", "排行榜", "确定", "退出", "返回", "暂停", "游戏", "空",
        "选择战士!", "分数", "任务", "声音", "开", "关", "游戏内的对话", "改变游戏点",
        "装载中...", "内存溢出", "请重启", "暂停菜单", "重启游戏", "回主菜单", "继续", "菜单",
        "任务完成", "任务失败", "本关分数:", "消灭敌人:", "本关奖励:", "总分数:", "团队",
        "你确定吗?", "是", "否", "任务失败", "必须有2个人", "祝贺你", "游戏通关", "游戏关于", "帮助"
    };

    public boolean running;
    /**
     * In MIDP terms, face 64 is FACE_PROPORTIONAL, style 1 is STYLE_BOLD and size 0 is
     * SIZE_MEDIUM; the next font uses plain style (0) and SIZE_SMALL (8).
     */
    public Font boldFont = Font.getFont(64, 1, 0);
    public Font smallFont = Font.getFont(64, 0, 8);

    public byte menuRow = 0;
    public byte[] levelSpeeds = new byte[] { 5, 5, 6, 7 };
    public int tick;
    public byte blinkTimer = 0;
    public byte stage = 1;
    public byte unitType;
    public byte lives;
    public byte ammo;
    public byte splashTimer;
    public byte cooldown = 0;
    public byte wave;
    public byte team;
    public byte rank;
    public byte firstMan;
    public byte secondMan;
    public byte spare;
    public byte missiles;
    public byte shields;
    public byte tooFewSoldiers = 0;
    public byte moveDelay = 0;
    public byte idleTimer = 0;
    public byte[] tileMap;
    public byte[] mapLayer;
    public byte[] enemyTypes;
    public byte[] enemyHp;
    public byte[] enemyAnim;

    /**
     * trackX, trackLeft, trackRight and trackMid each hold 24 entries, while trackY holds 15, so
     * they cannot share one index range.
     */
    public short[] trackX = new short[] {
        2751, 0, 0, 215, 215, 488, 488, 719, 719, 966, 966, 1235,
        1235, 1440, 1440, 1693, 1693, 1970, 1970, 2219, 2219, 2478, 2478, 2751
    };
    public short[] trackY = new short[] {
        0, 11, 84, 201, 372, 575, 776, 985, 1206, 1305, 1305, 0, 0, 0, 0
    };
    public short[] trackLeft = new short[] {
        2209, 0, 0, 187, 187, 388, 388, 559, 559, 740, 740, 929,
        929, 1156, 1156, 1375, 1375, 1598, 1598, 1789, 1789, 1990, 1990, 2209
    };
    public short[] trackRight = new short[] {
        86, 86, 313, 313, 540, 540, 745, 745, 956, 956, 1141, 1141,
        1294, 1294, 1447, 1447, 1632, 1632, 1843, 1843, 2048, 2048, 2275, 2275
    };
    public short[] trackMid = new short[] {
        2665, 0, 0, 267, 267, 536, 536, 777, 777, 1012, 1012, 1285,
        1285, 1466, 1466, 1647, 1647, 1920, 1920, 2155, 2155, 2396, 2396, 2665
    };

    public byte[][] spriteFrames = new byte[][] {
        { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }
    };

    public byte[][] terrainGrid = new byte[22][22];
    public int[][] terrainCost = new int[22][22];
    public byte bulletType;
    public byte gunLevel;
    public byte armor;
    public byte speedLevel;
    public byte dashState;

    public byte playerCount = 2;
    public short targetX;
    public short targetY;
    public short targetAngle;
    public byte heading;
    public byte musicOn;
    public byte keyState;
    public byte pauseFlag;
    public int score;
    public int bonus;
    public int timeLeft;
    /**
     * These per-player arrays take their length from playerCount when the object is built, so they
     * hold two entries; changing playerCount afterwards does not resize them.
     */
    public byte[] playerLives = new byte[playerCount];
    public byte[] playerHp = new byte[playerCount];
    public byte[] playerAmmo = new byte[playerCount];
    public byte[] playerBombs = new byte[playerCount];
    public byte[] playerShield = new byte[playerCount];
    public int[] playerScore = new int[playerCount];
    public int[] playerKills = new int[playerCount];
    public byte[] playerRank = new byte[playerCount];
    public byte[] playerState = new byte[playerCount];
    public byte[] playerTeam = new byte[playerCount];
    public int totalScore;
    public int levelScore;
    public int levelBonus;
    public int levelKills;
    public int missionScore;
    public int enemyKillScore;
    public int rewardScore;

    public byte selectedRole;
    public byte difficulty;
    public byte menuCursor;
    public byte menuTop;
    public byte hudIcon;
    public byte optionIndex;
    public byte friendlyCount = 0;
    public byte[] squadSlots = new byte[2];
    public byte squadSlots2;
    public byte mapCols;
    public byte mapRows;
    public byte camX;
    public byte camY;
    public byte cursorCol;
    public byte cursorRow;
    public byte dirX;
    public byte dirY;
    public short spawnX;
    public short spawnY;
    public int cellOffsetX;
    public int cellOffsetY;
    public int unitCount;
    /**
     * Six entries, the same count as the rows of roleNames; weaponRange below also has six.
     */
    public byte[] roleHalfWidth = new byte[] { 14, 13, 16, 13, 14, 13 };
    public byte[] spriteHeight = new byte[6];
    public byte[] bulletHitboxX = new byte[6];
    public byte frameIndex;

    /**
     * Each of these per-object arrays and the particle arrays below has 40 slots, so indices must
     * stay within 0..39.
     */
    public byte[] objectHp = new byte[40];
    public byte[] facingFrame = new byte[40];
    public byte[] bulletDir = new byte[40];
    public byte[] bulletSpeed = new byte[40];
    public byte[] bulletLife = new byte[40];
    public byte[] bulletOwner = new byte[40];
    public byte[] bulletDamage = new byte[40];

    public int[] particleX = new int[40];
    public int[] particleY = new int[40];
    public int[] particleVx = new int[40];
    public int[] particleVy = new int[40];
    public int[] particleLife = new int[40];
    public int[] particleColor = new int[40];
    public byte[] weaponRange = new byte[] { 5, 5, 3, 16, 5, 5 };
    public byte[] bandData = new byte[25];
    /**
     * 25 rows, matching mapRowCount; levelHeight has the same 25 by 110 shape.
     */
    public byte[][] levelData = new byte[25][110];
    public short[][] levelHeight = new short[25][110];
    public short[] sinTable;
    public short[] xOffsets = new short[30];
    public short[] yOffsets = new short[30];

    public byte comboCount;
    public byte hitCount;
    public byte missCount;
    public byte resultType;
    public byte[] comboTimer = new byte[2];

    public byte itemType;
    public byte itemCount;
    public byte mapRowCount = 25;
    public byte mapColCount = 35;
    public byte screenX;
    public byte screenY;
    public byte timedLevel;
    public byte fadeStep;
    public byte flashTimer;
    public byte shakeTimer;
    public byte pauseTimer;
    public byte endFlag;
    public byte visorOverlay;
    public byte resultTimer;
    public byte missionFailed;
    public short loadProgress;
    public int frameCounter;
    public byte[] bulletX = new byte[] { 33, 38, 42, 42, 40, 35 };
    public byte[] bulletY = new byte[] { 22, 26, 28, 29, 27, 23 };
    public byte[] bulletZ = new byte[] { 5, 9, 10, 10, 10, 8 };
    public byte[] arcPoints = new byte[] {
        5, 12, 20, 26, 29, 29, 36, 48, 60, 66, 69, 66,
        65, 66, 68, 65, 54, 41, 33, 27, 26, 21, 14, 8
    };
    public byte[] arcRadii = new byte[] {
        20, 27, 32, 35, 36, 33, 35, 36, 36, 33, 29, 21,
        15, 14, 14, 12, 8, 3, 3, 8, 11, 14, 15, 15
    };
    public short[] roleIconX = new short[2];
    public short[] roleIconY = new short[2];
    public Random random;

    /**
     * Sets the strings, option flags (soundOn and dialogueOn start at 1) and the Random that
     * initRandomOffsets relies on; it does not build sinTable, so initSineTable must still be
     * called before any angle lookup.
     */
    public GameCore() {
        unitStats = new int[3];
        selectedIndex = 0;
        cursorY = 0;
        scrollOffset = 0;
        feeNotice =
            "为了向您提供更好的服务，本关将收费1元，更多游戏亮点等你挑战。";
        feeFailMessage =
            "收费失败，请仔细查看手机短信发送功能是否正常。请您稍后再试。";

        codeA = "YOUR_SMS_PORT";
        codeB = "YOUR_SMS_COMMAND";
        soundOn = 1;
        dialogueOn = 1;
        currentTrack = 10;
        screen = 13;
        running = true;
        random = new Random();
        maxX = 319;
    }

    // Builds a 0..360 degree sine table in fixed point (4096 = 1.0) from the first quadrant.
    public final void initSineTable() {
        // First-quadrant values for 0..90 degrees, 91 entries, rising to 4096 at 90 degrees.
        short[] src = new short[] {       0,
            71, 142, 214, 285, 356, 428, 499, 570, 640, 711,
            781, 851, 921, 990,1060,1129,1197,1265,1333,1400,
           1467,1534,1600,1665,1731,1795,1859,1922,1985,2047,
           2109,2170,2230,2290,2349,2407,2465,2521,2577,2632,
           2687,2740,2793,2845,2896,2946,2995,3043,3091,3137,
           3183,3227,3271,3313,3355,3395,3435,3473,3510,3547,
           3582,3616,3649,3681,3712,3741,3770,3797,3823,3848,
           3872,3895,3917,3937,3956,3974,3991,4006,4020,4033,
           4045,4056,4065,4073,4080,4086,4090,4093,4095,4096
        };
        // 361 slots so that index 360 is valid; the loop never writes it, so it keeps the default
        // 0, which equals sin 360.
        sinTable = new short[361];
        for (int i = 0; i < 90; i++) {
            sinTable[i] = src[i];
            // The second quadrant mirrors the first, sin(90+i) = sin(90-i): i=0 puts src[90]=4096
            // at index 90 and i=89 puts src[1]=71 at index 179.
            sinTable[90 + i] = src[90 - i];
            // The third and fourth quadrants negate the first two: index 180 gets -0 = 0 and index
            // 270 gets -src[90] = -4096.
            sinTable[180 + i] = (short) -src[i];
            sinTable[270 + i] = (short) -src[90 - i];
        }
    }

    /**
     * Fills 30 entries: xOffsets step evenly by 6 (0, 6, ..., 174) while yOffsets are random.
     */
    public final void initRandomOffsets() {
        for (int i = 0; i < xOffsets.length; i++) {
            xOffsets[i] = (short) (i * 6);
            // nextInt() % 208 lies in -207..207, so abs gives 0..207.
            yOffsets[i] = (short) Math.abs(random.nextInt() % randomRange);
            // Integer division followed by multiplication rounds down to a multiple of 6, e.g. 205
            // / 6 = 34 and 34 * 6 = 204.
            yOffsets[i] = (short) (yOffsets[i] / 6 * 6);
        }
    }

    /**
     * Wraps by a single 360 step only, so the angle must lie within -360..720 or the lookup throws
     * ArrayIndexOutOfBoundsException; e.g. -30 becomes 330 and returns sinTable[330] = -src[30] =
     * -2047, about -0.5 in 4096 units.
     */
    public final int sinAt(int angle) {
        if (angle < 0) angle += 360;
        if (angle > 360) angle -= 360;
        return sinTable[angle];
    }

    /**
     * Uses cos(a) = sin(90 - a) with the same single-wrap range as sinAt; e.g. 0 reads
     * sinTable[90] = 4096.
     */
    public final int cosAt(int angle) {
        if (angle < 0) angle += 360;
        if (angle > 360) angle -= 360;
        // Angles above 90 are shifted down by 360 so that 90 - angle stays within 0..360; e.g. 180
        // becomes -180 and reads sinTable[270] = -4096, while 300 becomes -60 and reads
        // sinTable[150] = 2047.
        if (angle > 90) angle -= 360;
        return sinTable[90 - angle];
    }

    // The resource length (at most 32 KB) is measured with skip(), then the stream is reopened and read.
    public static byte[] readResource(String name) {
        // Any exception, including one from skip or read, ends in the null return below.
        try {
            if (name == null)
                return null;
            InputStream s;
            // Loads through the Class of the runtime object, so the name is resolved by
            // Class.getResourceAsStream rules for that class.
            s = Runtime.getRuntime().getClass().getResourceAsStream(name);
            if (s == null)
                return null;
            int len = 32768;
            // skip() returns how many bytes were actually skipped, and that count becomes the
            // buffer length; a resource larger than 32768 bytes is cut to 32768.
            len = (int) s.skip(len);
            s.close();
            // An empty resource gives null, not a zero-length array.
            if (len < 1)
                return null;
            // Reopened because the first stream was advanced and closed by the length probe.
            s = Runtime.getRuntime().getClass().getResourceAsStream(name);
            byte[] ret = new byte[len];
            int bytesRead = 0;
            int totalBytesRead = 0;
            // read() may return fewer bytes than asked, so it loops until the buffer is full or
            // the end of the stream is reached.
            do {
                bytesRead = s.read(ret, totalBytesRead,
                                   ret.length - totalBytesRead);
                totalBytesRead = totalBytesRead + bytesRead;
            } while (bytesRead != -1 && totalBytesRead < ret.length);
            s.close();
            return ret;
        } catch (Exception e) {
        }
        return null;
    }
}
