import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends Nokia's FullCanvas, which paints over the whole screen, and implements Runnable so an
 * instance can be passed to a Thread as its body.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Static fields are shared by every GameCanvas and keep their values while the class stays
	 * loaded, so a new instance sees whatever an earlier one left; instance fields start from
	 * their defaults.
	 */
	private static Font font = Font.getFont(0, 0, 8);
	private static int cjkCharWidth;
	/**
	 * Both are blank finals, so each must be assigned exactly once in a static initializer, or the
	 * class will not compile.
	 */
	private static final int glyphWidth;
   /**
    * Derived once at class load from the font above. It does not follow any later font change.
    */
	private static final int lineHeight;
	Game game;
	private static DirectGraphics directGraphics;
    // game thread object
	private static Thread gameThread;
    // image resources
	private static Image[] images;
	private static long frameStartTime;
	private static long frameTime;
	static long frameCounter = 0L;
    // game states
	static byte gameState;
	private static byte menuScreen;
	private static byte playState;
	private static boolean quitRequested = false;
    // never read; the static block allocates four empty slots
	private static Image[] images2;
    // index of the image being loaded
	private static byte loadIndex;
	private static int[] tpTimeoutTable = new int[]{63, 110};
   /**
    * The table has two rows of 16 ints each, and every entry starts at 0.
    */
	private static int[][] frameTable = new int[2][16];
	private static Player[] players;
    // sound
	private static Control[] volumeControls;
	private static int[] trackVolumes;
	private static int currentTrack;
	private static int soundVolume = 60;
	private static int savedVolume;
	private static byte volumeReturnScreen;
	private static DataInputStream assetStream;
   /**
    * Never used: text is built by string concatenation.
    */
	private static StringBuffer textBuffer = new StringBuffer();
   /**
    * A single generator is shared across all uses. Its sequence therefore depends on the order in
    * which callers draw from it.
    */
	private static Random random = new Random();
	private static short helpScroll;
	private static byte interruptedState;
	private static RecordStore recordStore;
   /**
    * As a byte, it only holds -128 to 127. Adding past 127 wraps to negative values.
    */
	private static byte keyCooldown = 0;
	private Image[] titleImages;
	private Sprite titleSprite;
	private Effect[] titleActors;
	private int titleTimer;
	private int titlePhase; // title sequence: 0 sound prompt, 1 intro, 2 black gap, 3 title, 4 credits
	private Image[] menuImages;
	private Sprite menuSprite;
	private byte cursor;
	// Menu entries, indexed by menu
	private short[][][] menuEntries;
	private int stage; // stage number
	private Image[] backgroundImages;
	private Image[] middleImages;
	private int gravityStep;
	private int gravityShiftTimer;
	/**
	 * Y positions of the strips drawn while gravityShiftTimer runs, wrapped with % 240.
	 */
	private int[] stripYs;
	private int clearTimer;
	private int difficulty;
	private int wipeEndTimer;
	private int wipeLineInset;
	private int wipeBarHeight;
	private int wipeLineStep;
	private int wipeBarStep;
	private Sprite hud;
	private byte hudFaceTimer;
	private int lives;
	private short maxHealth;
	private int weapon;
	private int spareWeapon;
	private Effect weaponIcon;
	private Effect spareWeaponIcon;
	private byte swapCooldown;
	private int bombCount;
	private Sprite debrisSprite;
	private Vector debris;
	private Sprite itemSprite;
	private Vector mapItems;
	private Vector sparks;
	private Sprite sparkSprite;
	private int playerSpriteIndex;
	private Actor player; // Player
	private byte invulnerableTimer;
	private byte aimInput;
	// Time of the last key press
	private long lastKeyTime;
	// Code of the last key pressed
	private int lastKeyCode;
	private boolean moveKeyHeld;
	private short respawnTimer;
	private boolean autoFireOn;
	private long fireStart;
	private boolean gameplayActive;
	private byte dropByte;
	private boolean jumpQueued;
	private int pendingFallDamage;
	private short[][] powerUpSpawns;
	private Vector powerUps;
	private Sprite powerUpSprite;
	private Vector playerShots; // the player's shots and the bomb burst
	private Vector enemyShots; // the enemies' shots
	private Vector enemies; // Enemies
	private Sprite[] enemySprites; // enemy sprites
	private byte[] enemyHitPoints;
	private byte[] enemyDamage;
	private byte onScreenEnemyCount;
	private Sprite bossSprite;
	private Actor boss;
	private short aiStep;
	private byte bossPhase;
	private byte bossPatternRow;
	private Actor[] bossParts;
	public static Eye eye;
	private Vector mapObjects;
	private Sprite[] mapObjectSprites;
	private short[][] stars;
	private short[][] platforms;
	private short[][] blockers;
	private short[][] cameraFloors;
	private short[][] spawnZones;
	private Vector spawners;
	private short[][] bulletData;
	private short[][] cameraZones;
	private int cameraZoneIndex;
	private short targetPlatform;
	private short bombCooldown;
	private short shakeTimer; // screen-shake frames left
	private short gravity;
	private short jumpPower;
	private short moveSpeed;
	private Actor introActor;
	private Image[] dialogImages;
	private int textProgress; // typewriter text progress
	private int fadeLevel;
	private int tileScrollX;
	private int tileScrollY;
	private int scrollVelX;
	private int scrollVelY;
	private int targetScrollVelX;
	private int targetScrollVelY;
	private byte edgeTileFill;
	private byte floorDirection;
    /**
     * updateFloor keeps this in -60..20. It moves in steps of 15 toward the sign of floorDirection.
     */
	private byte floorOffset;
	private byte floorDropDelay;
	private Vector movingPlatforms;
	private Sprite platformSprite;
	private Vector circlingPlatforms;
	private Vector slidingBlocks;
	private short scriptTime;
	private short nextRespawnPlatform;
	private short[][] levelScript;
	private short scriptIndex;
	private short lastPlatformSlot;
	private short respawnPlatformDelay;
	private short respawnPlatform;
	private byte transitionMode;
	private byte transitionTimer;
	private int currentScore;
	private int pendingPoints;
	private int extraLifeTimer;
	private int scoreBlink;
	private int stagePoints;
	private int stageFrames;
	private int panelWidth; // result panel width
	private int panelHeight; // result panel height
	private int[] highScores;
	private Menu menu;
	private boolean replayClearTune;
	Image titleScreenImage;
	Image iconImage;
	Image soundAskImage;
	Image lastImage;
	Image gradeImage;
	Image confirmImage;
	Image exitImage;
	Image backImage;
	Image diamondImage;
	Image bgImage;
	Image castleImage;
	Image[] logoFrames;
	Image logo51Image;
	Image logo52Image;
	boolean introDone;
	boolean jumpFlag;
	boolean splashFinished;
	/**
	 * Set on the first paint of states -104..-102 so that each state's images are loaded once.
	 */
	boolean exitImagesLoaded;
	boolean soundAnswered;
	int abIndex;
	int firstOption;
	int lastOption;
	int gradeFrames;
	String forumUrl;
	int splashStep;
	int logoRow;
	int baseWidth;
	int baseHeight;
	Player musicPlayer;
	private long lastFrameTime;
	public int frameDelayMs;
	int[] columnXs;
	int sceneTop;
	int offsetX;
	int[] logoYs;
	int[] logoVariants;
	int[] factorArray;
	int dropRate;
	int[][] logoAnimation;
	private int cheatIndex;
   // PNG file signature
	static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   // empty PNG IEND chunk
	static byte[] pngEnd = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	private static String[] strings;
   // encoded resource bytes
	private static byte[] data;
	/**
	 * Number of strings entries decoded so far, up to 20.
	 */
	private int counter = 0;
	private int frameDelay;
	private long endTime;
	private static long splashTime;
	private static MIDlet midlet;
	private Image cacheImage;
	private byte formatTag = 2;
	/**
	 * Allocated at 256 bytes per instance; final fixes only the array reference, so its contents
	 * can still be written.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int loadProgress;
	private int loadCount;
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int mapCount;
	private int clockBase;
	private long sha1Count;
	private int sha1Pending;
	private byte[] byteBuffer;
	private int[] intBuffer;
	private static int debugLevel;
	/**
	 * These are static and not final, so any code that assigns one changes it for all instances.
	 */
	private static int x1 = -380046988;
	/**
	 * The long fields take int literals. Each value is within int range, so widening keeps the
	 * sign, and a negative literal stays negative. A value outside int range would need an L
	 * suffix to compile.
	 */
	private static long x2 = -1671684058;
	private static int x3 = -1340881207;
	private static long x4 = 3172254;
	private static int x5 = -118880052;
	private static long expectedHash5 = -1340881207;
	private static int clockA = -380046988;
	private static long clockB = 162494330;
	private static int clockC = -1312988850;
	private static long clockE = -1340881207;
	private static int expectedHash10 = 466737406;
	private static long keyBase = -1340881207;
	private static int offset = 2041371898;
	private static long shift = 456141970;
	private static int count2 = 19526;
	private static long hash0 = -531976851;
	private static int hash1 = -956485776;
	private static long hash2 = -93731927;
	private static int hash3 = 408513641;
	private static long expectedHash19 = 285017570;
	private static final byte STATE_MENU = 15;
	private static final byte STATE_INTERRUPTED = 60;
	private static final byte STATE_PLAY = 20;
	private static final int ORBITER_KIND = 31;
	private static final byte MODE_IDLE = 0;
	private static final byte MODE_MOVE = 1;
	private static final byte MODE_JUMP = 2;
	private static final byte MODE_HURT = 3;
	private static final byte MODE_DYING = 4;
	private static final byte MODE_ATTACK = 5;

   /**
    * This block reads font, so it must stay below the font field; Java runs static field
    * initializers and static blocks in textual order. It is also the only place that assigns the
    * blank finals glyphWidth and lineHeight, each exactly once.
    */
   static
   {
      // A CJK glyph is measured rather than a Latin letter, so text made of full-width characters
      // gets a per-character width that fits them.
      cjkCharWidth = font.charWidth('口');
      // Some fonts return 0 for a glyph they cannot draw. A zero width would collapse any layout
      // that divides or steps by glyphWidth. For example, a width of 0 gives 12, and a width of 11
      // stays 11.
      glyphWidth = cjkCharWidth == 0 ? 12 : cjkCharWidth;
      // The extra pixel leaves a one-pixel gap between stacked lines. For example, a font height
      // of 14 gives a line step of 15.
      lineHeight = font.getHeight() + 1;
      // All four slots start as null.
      images2 = new Image[4];
   }

   /**
    * This block runs after the first static block and after every field initializer above it. Any
    * field it reads already holds its initial value by then.
    */
   static
   {
      // All 20 slots start as null. Anything reading an entry before it is assigned gets null.
      strings = new String[20];
      // The length 1083 must match the assignments below, which fill indices 0 through 1082 once
      // each. Shortening the array makes the highest indices throw ArrayIndexOutOfBoundsException
      // during class initialization. Lengthening it leaves the extra trailing slots at 0.
      data = new byte[1083];
      debugLevel = 0;
      Object unusedRef = null;
      byte[] scratchBuffer = new byte[1083];
      // Java bytes are signed, so values of 128 and up are written as negatives. A reader that
      // needs the unsigned value must mask with & 0xFF, which turns a stored -1 into 255.
      data[0] = 2;
      data[1] = -99;
      data[2] = -90;
      data[3] = -91;
      data[4] = -53;
      data[5] = 71;
      data[6] = -51;
      data[7] = -67;
      data[8] = -115;
      data[9] = -50;
      data[10] = 35;
      data[11] = -15;
      data[12] = -20;
      data[13] = -90;
      data[14] = -40;
      data[15] = 95;
      data[16] = 93;
      data[17] = 33;
      data[18] = 48;
      data[19] = 110;
      data[20] = 78;
      data[21] = 118;
      data[22] = 97;
      data[23] = -7;
      data[24] = 22;
      data[25] = 55;
      data[26] = 89;
      data[27] = 41;
      data[28] = 103;
      data[29] = -21;
      data[30] = 51;
      data[31] = 93;
      data[32] = 29;
      data[33] = -123;
      data[34] = -91;
      data[35] = 124;
      data[36] = -54;
      data[37] = -100;
      data[38] = 29;
      data[39] = 18;
      data[40] = -124;
      data[41] = 47;
      data[42] = -76;
      data[43] = -9;
      data[44] = 116;
      data[45] = -128;
      data[46] = -52;
      data[47] = -70;
      data[48] = 6;
      data[49] = -47;
      data[50] = 62;
      data[51] = 61;
      data[52] = 61;
      data[53] = -65;
      data[54] = 22;
      data[55] = -63;
      data[56] = -113;
      data[57] = 12;
      data[58] = -46;
      data[59] = 34;
      data[60] = 68;
      data[61] = -44;
      data[62] = 44;
      data[63] = -102;
      data[64] = 49;
      data[65] = 125;
      data[66] = -105;
      data[67] = -30;
      data[68] = -61;
      data[69] = -114;
      data[70] = -92;
      data[71] = -87;
      data[72] = -46;
      data[73] = -83;
      data[74] = 57;
      data[75] = -18;
      data[76] = -125;
      data[77] = 82;
      data[78] = -56;
      data[79] = 65;
      data[80] = 94;
      data[81] = 4;
      data[82] = -124;
      data[83] = -102;
      data[84] = 50;
      data[85] = 40;
      data[86] = -4;
      data[87] = -61;
      data[88] = 46;
      data[89] = -74;
      data[90] = 113;
      data[91] = 116;
      data[92] = 70;
      data[93] = -47;
      data[94] = 70;
      data[95] = -49;
      data[96] = 70;
      data[97] = -100;
      data[98] = -8;
      data[99] = 31;
      data[100] = 99;
      data[101] = -75;
      data[102] = 12;
      data[103] = -68;
      data[104] = -117;
      data[105] = -65;
      data[106] = -99;
      data[107] = -78;
      data[108] = 4;
      data[109] = -86;
      data[110] = 32;
      data[111] = 12;
      data[112] = -84;
      data[113] = -25;
      data[114] = -42;
      data[115] = 96;
      data[116] = -116;
      data[117] = 65;
      data[118] = 109;
      data[119] = -92;
      data[120] = -47;
      data[121] = 103;
      data[122] = 126;
      data[123] = -29;
      data[124] = 46;
      data[125] = 119;
      data[126] = 94;
      data[127] = -11;
      data[128] = -34;
      data[129] = 122;
      data[130] = 74;
      data[131] = 124;
      data[132] = -40;
      data[133] = -53;
      data[134] = 22;
      data[135] = 25;
      data[136] = 92;
      data[137] = -43;
      data[138] = 0;
      data[139] = 45;
      data[140] = -51;
      data[141] = 16;
      data[142] = 45;
      data[143] = 22;
      data[144] = -50;
      data[145] = 107;
      data[146] = -12;
      data[147] = -106;
      data[148] = -112;
      data[149] = -22;
      data[150] = -36;
      data[151] = 94;
      data[152] = 58;
      data[153] = 104;
      data[154] = 121;
      data[155] = -64;
      data[156] = -62;
      data[157] = 87;
      data[158] = -3;
      data[159] = -54;
      data[160] = -103;
      data[161] = -120;
      data[162] = 20;
      data[163] = 125;
      data[164] = -34;
      data[165] = 58;
      data[166] = 87;
      data[167] = 117;
      data[168] = -117;
      data[169] = -97;
      data[170] = 61;
      data[171] = -64;
      data[172] = -74;
      data[173] = -17;
      data[174] = 35;
      data[175] = 14;
      data[176] = 87;
      data[177] = -38;
      data[178] = 125;
      data[179] = 16;
      data[180] = 49;
      data[181] = 10;
      data[182] = -50;
      data[183] = -82;
      data[184] = -126;
      data[185] = -93;
      data[186] = -3;
      data[187] = 1;
      data[188] = 116;
      data[189] = 74;
      data[190] = 111;
      data[191] = -104;
      data[192] = -59;
      data[193] = 72;
      data[194] = 82;
      data[195] = -121;
      data[196] = 34;
      data[197] = -120;
      data[198] = -117;
      data[199] = -105;
      data[200] = -49;
      data[201] = 10;
      data[202] = 114;
      data[203] = -2;
      data[204] = -5;
      data[205] = 26;
      data[206] = 117;
      data[207] = 109;
      data[208] = -51;
      data[209] = -71;
      data[210] = 102;
      data[211] = -28;
      data[212] = 44;
      data[213] = -54;
      data[214] = 85;
      data[215] = 66;
      data[216] = -96;
      data[217] = -50;
      data[218] = -112;
      data[219] = 108;
      data[220] = -85;
      data[221] = 42;
      data[222] = -9;
      data[223] = 101;
      data[224] = -69;
      data[225] = 103;
      data[226] = 97;
      data[227] = -5;
      data[228] = -10;
      data[229] = 56;
      data[230] = -20;
      data[231] = 58;
      data[232] = 52;
      data[233] = -61;
      data[234] = 63;
      data[235] = -3;
      data[236] = -122;
      data[237] = 96;
      data[238] = 6;
      data[239] = 90;
      data[240] = -93;
      data[241] = 71;
      data[242] = 66;
      data[243] = 6;
      data[244] = -80;
      data[245] = -8;
      data[246] = -106;
      data[247] = 27;
      data[248] = -53;
      data[249] = -38;
      data[250] = -14;
      data[251] = 97;
      data[252] = -120;
      data[253] = 35;
      data[254] = -117;
      data[255] = 92;
      data[256] = -76;
      data[257] = -18;
      data[258] = 89;
      data[259] = -37;
      data[260] = -81;
      data[261] = -96;
      data[262] = -90;
      data[263] = -15;
      data[264] = 7;
      data[265] = 72;
      data[266] = 77;
      data[267] = -13;
      data[268] = 74;
      data[269] = 9;
      data[270] = -47;
      data[271] = -116;
      data[272] = 117;
      data[273] = 93;
      data[274] = 127;
      data[275] = 19;
      data[276] = 116;
      data[277] = 96;
      data[278] = 108;
      data[279] = -93;
      data[280] = 98;
      data[281] = 63;
      data[282] = -28;
      data[283] = 35;
      data[284] = -12;
      data[285] = 29;
      data[286] = -76;
      data[287] = 69;
      data[288] = 47;
      data[289] = -54;
      data[290] = 81;
      data[291] = 34;
      data[292] = -19;
      data[293] = 113;
      data[294] = -59;
      data[295] = 124;
      data[296] = -107;
      data[297] = 90;
      data[298] = 88;
      data[299] = -39;
      data[300] = 111;
      data[301] = -1;
      data[302] = 116;
      data[303] = 43;
      data[304] = -15;
      data[305] = 106;
      data[306] = -93;
      data[307] = 60;
      data[308] = -95;
      data[309] = -4;
      data[310] = 43;
      data[311] = -111;
      data[312] = -125;
      data[313] = 95;
      data[314] = 80;
      data[315] = 44;
      data[316] = -15;
      data[317] = -101;
      data[318] = -107;
      data[319] = -45;
      data[320] = 21;
      data[321] = -8;
      data[322] = 69;
      data[323] = 71;
      data[324] = -109;
      data[325] = -13;
      data[326] = 3;
      data[327] = -100;
      data[328] = 1;
      data[329] = 32;
      data[330] = 113;
      data[331] = 3;
      data[332] = -51;
      data[333] = -107;
      data[334] = 83;
      data[335] = 43;
      data[336] = 8;
      data[337] = -84;
      data[338] = -97;
      data[339] = -61;
      data[340] = 43;
      data[341] = 116;
      data[342] = 50;
      data[343] = 54;
      data[344] = 52;
      data[345] = -44;
      data[346] = -111;
      data[347] = 0;
      data[348] = 50;
      data[349] = 101;
      data[350] = -115;
      data[351] = 25;
      data[352] = 65;
      data[353] = 46;
      data[354] = -21;
      data[355] = -99;
      data[356] = 49;
      data[357] = -40;
      data[358] = -47;
      data[359] = -37;
      data[360] = 14;
      data[361] = -112;
      data[362] = -19;
      data[363] = -78;
      data[364] = 44;
      data[365] = 20;
      data[366] = -2;
      data[367] = 108;
      data[368] = -106;
      data[369] = 33;
      data[370] = -93;
      data[371] = -104;
      data[372] = -31;
      data[373] = 18;
      data[374] = 90;
      data[375] = -54;
      data[376] = -55;
      data[377] = -30;
      data[378] = -46;
      data[379] = -114;
      data[380] = -81;
      data[381] = 29;
      data[382] = 56;
      data[383] = -100;
      data[384] = 52;
      data[385] = -19;
      data[386] = 84;
      data[387] = 0;
      data[388] = -42;
      data[389] = -67;
      data[390] = 44;
      data[391] = -84;
      data[392] = 49;
      data[393] = 124;
      data[394] = -68;
      data[395] = -104;
      data[396] = -31;
      data[397] = 56;
      data[398] = -120;
      data[399] = 83;
      data[400] = 118;
      data[401] = 60;
      data[402] = 20;
      data[403] = 75;
      data[404] = 48;
      data[405] = -17;
      data[406] = 111;
      data[407] = 97;
      data[408] = -32;
      data[409] = 52;
      data[410] = -98;
      data[411] = -91;
      data[412] = -85;
      data[413] = -36;
      data[414] = -120;
      data[415] = 76;
      data[416] = 14;
      data[417] = 9;
      data[418] = 89;
      data[419] = 92;
      data[420] = 97;
      data[421] = 115;
      data[422] = 85;
      data[423] = -105;
      data[424] = 111;
      data[425] = 34;
      data[426] = 114;
      data[427] = -8;
      data[428] = 73;
      data[429] = 93;
      data[430] = 112;
      data[431] = -52;
      data[432] = -110;
      data[433] = 68;
      data[434] = -61;
      data[435] = -105;
      data[436] = -10;
      data[437] = -42;
      data[438] = -40;
      data[439] = -113;
      data[440] = 51;
      data[441] = 22;
      data[442] = -50;
      data[443] = 23;
      data[444] = 120;
      data[445] = -58;
      data[446] = 127;
      data[447] = 62;
      data[448] = -55;
      data[449] = -39;
      data[450] = -10;
      data[451] = -45;
      data[452] = -87;
      data[453] = 18;
      data[454] = -25;
      data[455] = -43;
      data[456] = 81;
      data[457] = -25;
      data[458] = -70;
      data[459] = 89;
      data[460] = 75;
      data[461] = 90;
      data[462] = -6;
      data[463] = 78;
      data[464] = -67;
      data[465] = 115;
      data[466] = -16;
      data[467] = 11;
      data[468] = -58;
      data[469] = -40;
      data[470] = -104;
      data[471] = -83;
      data[472] = 68;
      data[473] = -32;
      data[474] = -83;
      data[475] = 117;
      data[476] = 86;
      data[477] = -80;
      data[478] = 9;
      data[479] = -62;
      data[480] = 104;
      data[481] = -61;
      data[482] = 8;
      data[483] = -113;
      data[484] = -6;
      data[485] = -46;
      data[486] = -90;
      data[487] = 87;
      data[488] = -16;
      data[489] = -67;
      data[490] = 67;
      data[491] = -60;
      data[492] = -97;
      data[493] = -79;
      data[494] = -90;
      data[495] = -59;
      data[496] = -80;
      data[497] = -59;
      data[498] = 75;
      data[499] = -110;
      data[500] = -82;
      data[501] = 50;
      data[502] = -49;
      data[503] = 70;
      data[504] = -43;
      data[505] = 28;
      data[506] = 19;
      data[507] = 84;
      data[508] = -24;
      data[509] = -106;
      data[510] = 13;
      data[511] = 97;
      data[512] = 18;
      data[513] = -119;
      data[514] = 82;
      data[515] = 32;
      data[516] = -113;
      data[517] = -43;
      data[518] = -62;
      data[519] = 101;
      data[520] = 91;
      data[521] = -100;
      data[522] = -45;
      data[523] = 73;
      data[524] = 15;
      data[525] = 116;
      data[526] = 107;
      data[527] = -95;
      data[528] = 34;
      data[529] = 97;
      data[530] = -26;
      data[531] = -84;
      data[532] = -12;
      data[533] = 77;
      data[534] = -48;
      data[535] = -102;
      data[536] = -103;
      data[537] = -27;
      data[538] = 35;
      data[539] = 50;
      data[540] = 58;
      data[541] = 7;
      data[542] = 0;
      data[543] = 25;
      data[544] = 88;
      data[545] = -110;
      data[546] = 123;
      data[547] = 53;
      data[548] = 39;
      data[549] = -20;
      data[550] = -48;
      data[551] = -101;
      data[552] = -127;
      data[553] = -14;
      data[554] = 56;
      data[555] = -39;
      data[556] = -45;
      data[557] = 49;
      data[558] = -55;
      data[559] = -128;
      data[560] = 69;
      data[561] = -101;
      data[562] = 124;
      data[563] = -36;
      data[564] = 24;
      data[565] = 89;
      data[566] = 2;
      data[567] = 59;
      data[568] = -100;
      data[569] = 45;
      data[570] = 44;
      data[571] = 83;
      data[572] = 94;
      data[573] = -105;
      data[574] = -23;
      data[575] = 8;
      data[576] = 8;
      data[577] = 107;
      data[578] = 47;
      data[579] = 21;
      data[580] = -97;
      data[581] = 16;
      data[582] = 91;
      data[583] = 54;
      data[584] = 50;
      data[585] = -109;
      data[586] = -14;
      data[587] = -74;
      data[588] = 66;
      data[589] = 105;
      data[590] = 78;
      data[591] = 97;
      data[592] = -42;
      data[593] = 88;
      data[594] = -60;
      data[595] = -96;
      data[596] = -55;
      data[597] = -5;
      data[598] = 22;
      data[599] = 86;
      data[600] = -55;
      data[601] = -122;
      data[602] = -89;
      data[603] = -83;
      data[604] = 93;
      data[605] = -102;
      data[606] = -112;
      data[607] = 113;
      data[608] = -40;
      data[609] = -53;
      data[610] = 53;
      data[611] = 69;
      data[612] = -90;
      data[613] = -116;
      data[614] = 27;
      data[615] = 27;
      data[616] = 91;
      data[617] = -118;
      data[618] = -86;
      data[619] = -33;
      data[620] = -83;
      data[621] = 104;
      data[622] = -42;
      data[623] = -60;
      data[624] = 97;
      data[625] = -89;
      data[626] = 11;
      data[627] = -72;
      data[628] = -82;
      data[629] = -100;
      data[630] = 95;
      data[631] = 50;
      data[632] = 111;
      data[633] = -127;
      data[634] = -106;
      data[635] = -52;
      data[636] = 98;
      data[637] = -75;
      data[638] = 7;
      data[639] = 10;
      data[640] = -83;
      data[641] = 80;
      data[642] = 72;
      data[643] = 4;
      data[644] = -31;
      data[645] = -68;
      data[646] = 56;
      data[647] = -105;
      data[648] = -112;
      data[649] = 39;
      data[650] = 115;
      data[651] = 68;
      data[652] = 84;
      data[653] = -28;
      data[654] = 76;
      data[655] = 63;
      data[656] = 64;
      data[657] = -47;
      data[658] = -86;
      data[659] = 6;
      data[660] = -12;
      data[661] = -112;
      data[662] = -42;
      data[663] = -12;
      data[664] = -76;
      data[665] = -99;
      data[666] = -56;
      data[667] = 48;
      data[668] = -124;
      data[669] = 76;
      data[670] = 12;
      data[671] = 49;
      data[672] = -63;
      data[673] = -40;
      data[674] = -56;
      data[675] = -12;
      data[676] = 20;
      data[677] = 34;
      data[678] = 67;
      data[679] = -55;
      data[680] = -37;
      data[681] = 21;
      data[682] = 12;
      data[683] = 45;
      data[684] = 74;
      data[685] = 4;
      data[686] = 83;
      data[687] = -112;
      data[688] = -28;
      data[689] = -118;
      data[690] = 83;
      data[691] = -50;
      data[692] = -21;
      data[693] = 55;
      data[694] = 86;
      data[695] = -48;
      data[696] = -85;
      data[697] = -120;
      data[698] = 82;
      data[699] = -123;
      data[700] = -74;
      data[701] = 71;
      data[702] = 53;
      data[703] = 72;
      data[704] = 126;
      data[705] = 64;
      data[706] = 17;
      data[707] = -78;
      data[708] = 91;
      data[709] = 96;
      data[710] = 54;
      data[711] = -35;
      data[712] = 98;
      data[713] = -40;
      data[714] = -124;
      data[715] = 61;
      data[716] = -9;
      data[717] = 82;
      data[718] = 12;
      data[719] = 89;
      data[720] = -108;
      data[721] = -38;
      data[722] = -11;
      data[723] = 36;
      data[724] = 17;
      data[725] = 16;
      data[726] = -33;
      data[727] = -98;
      data[728] = 108;
      data[729] = -75;
      data[730] = 87;
      data[731] = 15;
      data[732] = 96;
      data[733] = 50;
      data[734] = 51;
      data[735] = 102;
      data[736] = 101;
      data[737] = 114;
      data[738] = 37;
      data[739] = 54;
      data[740] = 85;
      data[741] = 110;
      data[742] = -94;
      data[743] = -96;
      data[744] = 63;
      data[745] = -31;
      data[746] = 101;
      data[747] = 78;
      data[748] = -53;
      data[749] = 107;
      data[750] = -117;
      data[751] = -43;
      data[752] = 3;
      data[753] = -10;
      data[754] = 71;
      data[755] = 96;
      data[756] = -85;
      data[757] = 46;
      data[758] = 42;
      data[759] = 44;
      data[760] = -72;
      data[761] = -85;
      data[762] = 52;
      data[763] = -112;
      data[764] = 119;
      data[765] = -68;
      data[766] = 52;
      data[767] = -50;
      data[768] = 80;
      data[769] = 102;
      data[770] = 115;
      data[771] = -90;
      data[772] = -102;
      data[773] = -87;
      data[774] = 47;
      data[775] = 30;
      data[776] = -3;
      data[777] = 52;
      data[778] = 11;
      data[779] = -98;
      data[780] = -115;
      data[781] = 127;
      data[782] = -40;
      data[783] = 27;
      data[784] = -77;
      data[785] = -101;
      data[786] = -18;
      data[787] = 67;
      data[788] = 87;
      data[789] = 67;
      data[790] = -99;
      data[791] = 46;
      data[792] = -62;
      data[793] = 35;
      data[794] = -44;
      data[795] = -115;
      data[796] = 69;
      data[797] = 77;
      data[798] = -74;
      data[799] = 102;
      data[800] = 106;
      data[801] = 109;
      data[802] = 53;
      data[803] = 2;
      data[804] = 1;
      data[805] = -86;
      data[806] = 6;
      data[807] = 36;
      data[808] = 63;
      data[809] = 111;
      data[810] = 75;
      data[811] = -56;
      data[812] = -77;
      data[813] = -102;
      data[814] = 2;
      data[815] = 55;
      data[816] = -4;
      data[817] = 37;
      data[818] = -90;
      data[819] = -31;
      data[820] = -14;
      data[821] = 15;
      data[822] = -23;
      data[823] = 80;
      data[824] = 93;
      data[825] = -124;
      data[826] = 36;
      data[827] = 122;
      data[828] = 78;
      data[829] = 43;
      data[830] = 51;
      data[831] = 78;
      data[832] = 44;
      data[833] = 56;
      data[834] = 122;
      data[835] = -93;
      data[836] = 38;
      data[837] = -88;
      data[838] = -28;
      data[839] = 30;
      data[840] = -122;
      data[841] = -64;
      data[842] = 117;
      data[843] = -87;
      data[844] = 116;
      data[845] = -103;
      data[846] = -77;
      data[847] = -54;
      data[848] = 71;
      data[849] = -69;
      data[850] = -14;
      data[851] = -1;
      data[852] = -30;
      data[853] = 52;
      data[854] = 67;
      data[855] = 89;
      data[856] = 89;
      data[857] = -98;
      data[858] = 73;
      data[859] = 81;
      data[860] = 101;
      data[861] = 67;
      data[862] = -19;
      data[863] = -69;
      data[864] = -57;
      data[865] = 100;
      data[866] = -52;
      data[867] = -59;
      data[868] = -126;
      data[869] = -25;
      data[870] = 90;
      data[871] = 69;
      data[872] = 20;
      data[873] = -71;
      data[874] = 59;
      data[875] = 111;
      data[876] = -116;
      data[877] = -100;
      data[878] = 92;
      data[879] = -31;
      data[880] = 9;
      data[881] = 29;
      data[882] = 29;
      data[883] = -8;
      data[884] = -94;
      data[885] = 56;
      data[886] = 28;
      data[887] = -22;
      data[888] = -98;
      data[889] = -42;
      data[890] = -10;
      data[891] = 59;
      data[892] = 102;
      data[893] = 88;
      data[894] = 68;
      data[895] = -72;
      data[896] = 115;
      data[897] = 111;
      data[898] = 95;
      data[899] = -79;
      data[900] = -19;
      data[901] = 15;
      data[902] = -94;
      data[903] = 106;
      data[904] = -83;
      data[905] = 7;
      data[906] = 120;
      data[907] = 17;
      data[908] = -71;
      data[909] = -5;
      data[910] = -106;
      data[911] = 75;
      data[912] = 33;
      data[913] = 24;
      data[914] = -111;
      data[915] = 23;
      data[916] = 78;
      data[917] = -103;
      data[918] = 48;
      data[919] = -110;
      data[920] = -50;
      data[921] = 107;
      data[922] = -35;
      data[923] = -57;
      data[924] = 81;
      data[925] = 7;
      data[926] = -75;
      data[927] = 39;
      data[928] = -62;
      data[929] = -43;
      data[930] = -123;
      data[931] = -101;
      data[932] = -49;
      data[933] = -105;
      data[934] = -76;
      data[935] = 32;
      data[936] = -92;
      data[937] = 105;
      data[938] = 25;
      data[939] = -77;
      data[940] = -115;
      data[941] = 46;
      data[942] = -5;
      data[943] = 117;
      data[944] = -124;
      data[945] = -13;
      data[946] = 23;
      data[947] = -17;
      data[948] = -19;
      data[949] = 72;
      data[950] = -83;
      data[951] = -95;
      data[952] = 44;
      data[953] = -121;
      data[954] = 59;
      data[955] = 0;
      data[956] = 96;
      data[957] = -58;
      data[958] = -94;
      data[959] = -4;
      data[960] = 29;
      data[961] = -97;
      data[962] = 111;
      data[963] = -63;
      data[964] = 22;
      data[965] = 36;
      data[966] = 93;
      data[967] = -30;
      data[968] = 38;
      data[969] = 10;
      data[970] = 93;
      data[971] = -61;
      data[972] = 114;
      data[973] = 26;
      data[974] = 65;
      data[975] = -94;
      data[976] = 89;
      data[977] = -100;
      data[978] = 41;
      data[979] = 36;
      data[980] = -42;
      data[981] = 71;
      data[982] = 18;
      data[983] = -21;
      data[984] = -76;
      data[985] = -56;
      data[986] = -15;
      data[987] = 70;
      data[988] = 111;
      data[989] = -53;
      data[990] = -127;
      data[991] = -84;
      data[992] = -32;
      data[993] = 84;
      data[994] = -20;
      data[995] = 0;
      data[996] = -5;
      data[997] = 14;
      data[998] = -68;
      data[999] = 96;
      data[1000] = 56;
      data[1001] = -22;
      data[1002] = -45;
      data[1003] = 95;
      data[1004] = 9;
      data[1005] = -114;
      data[1006] = 116;
      data[1007] = -111;
      data[1008] = -22;
      data[1009] = 18;
      data[1010] = -111;
      data[1011] = 97;
      data[1012] = -46;
      data[1013] = -41;
      data[1014] = 15;
      data[1015] = -107;
      data[1016] = 115;
      data[1017] = 86;
      data[1018] = -29;
      data[1019] = 51;
      data[1020] = 111;
      data[1021] = 50;
      data[1022] = -24;
      data[1023] = -46;
      data[1024] = -10;
      data[1025] = 27;
      data[1026] = -68;
      data[1027] = 30;
      data[1028] = 4;
      data[1029] = -124;
      data[1030] = 56;
      data[1031] = 21;
      data[1032] = -60;
      data[1033] = -41;
      data[1034] = -29;
      data[1035] = 105;
      data[1036] = -28;
      data[1037] = -42;
      data[1038] = 39;
      data[1039] = -117;
      data[1040] = 32;
      data[1041] = 102;
      data[1042] = 14;
      data[1043] = -98;
      data[1044] = -126;
      data[1045] = -104;
      data[1046] = 30;
      data[1047] = 79;
      data[1048] = 61;
      data[1049] = -118;
      data[1050] = 35;
      data[1051] = -99;
      data[1052] = -55;
      data[1053] = 20;
      data[1054] = 117;
      data[1055] = -110;
      data[1056] = 46;
      data[1057] = 65;
      data[1058] = -24;
      data[1059] = 17;
      data[1060] = 80;
      data[1061] = -48;
      data[1062] = -39;
      data[1063] = 79;
      data[1064] = 97;
      data[1065] = -64;
      data[1066] = -81;
      data[1067] = -124;
      data[1068] = -94;
      data[1069] = -107;
      data[1070] = -66;
      data[1071] = -103;
      data[1072] = 42;
      data[1073] = 100;
      data[1074] = -101;
      data[1075] = 88;
      data[1076] = -119;
      data[1077] = 35;
      data[1078] = 85;
      data[1079] = -60;
      data[1080] = 102;
      data[1081] = -24;
      // This is the last slot, data.length - 1. Any byte added past it needs the array length
      // raised first.
      data[1082] = -119;
   }

    /**
     * Any failed load ends the method at that point. Later fields keep their previous values and
     * loadSplashMusic is not reached.
     */
    public void loadSplashImages() {
        try {
            titleScreenImage = Image.createImage("/title.png");
            gradeImage = Image.createImage("/gplus_gameGrade.png");
            soundAskImage = Image.createImage("/gplus_soundAsk.png");
            logoFrames = new Image[6];
            for (int index = 0; index < 6; index++) {
                logoFrames[index] = null;
            }
            bgImage = Image.createImage("/gplus_bg.png");
            for (int index = 0; index < 3; index++) {
                logoFrames[index] = Image.createImage("/gplus_logo" + index + ".png");
            }
            logoFrames[3] = Image.createImage("/gplus_logo3.png");
            logoFrames[4] = Image.createImage("/gplus_logo4.png");
            logoFrames[5] = Image.createImage("/gplus_logo5.png");
            logo51Image = Image.createImage("/gplus_logo51.png");
            logo52Image = Image.createImage("/gplus_logo52.png");
            splashStep = 0;
            logoRow = 0;
            // Layout is computed against a 240x320 base, not the real canvas size.
            baseWidth = 240;
            baseHeight = 320;
            splashFinished = false;
            soundAnswered = true;
            loadSplashMusic();
            gradeFrames = 0;
            exitImagesLoaded = false;
        } catch (Exception exception) {
        }
    }

    /**
     * The player is realized so that its VolumeControl can be obtained; the level is 60 on the 0
     * to 100 scale. Playback waits for startSplashMusic.
     */
    public void loadSplashMusic() {
        try {
            musicPlayer = Manager.createPlayer(openResource(getClass(), "/sound1.mp3"), "audio/mpeg");
            musicPlayer.realize();
            VolumeControl volume = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(60);
            }
        } catch (Exception e) {
        }
    }

    public void startSplashMusic() {
        try {
            // Music starts only when soundVolume is above 10 and a player was created.
            if (soundVolume > 10 && musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public void drawTitleScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 320);
        g.drawImage(titleScreenImage, getWidth() / 2, getHeight() * 2 / 5, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void drawGradeScreen(Graphics g) {
        g.drawImage(gradeImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawSoundScreen(Graphics g) {
        g.setClip(0, 0, 320, 320);
        g.drawImage(soundAskImage, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws one logoAnimation row. Each column pair is (image index, y); an image of -1 skips that
     * column. Image 3 is always placed at the left column's x and image 4 at the right one's. For
     * image 5, the second value is not a y but a selector matched against logoVariants[0..2];
     * logoVariants[3] draws nothing.
     */
    public void drawLogoFrame(Graphics g, int row) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // sceneTop is the top margin that centres bgImage vertically. Other items are placed at y +
        // 100 + sceneTop. For example, logoYs[6] = 2 gives 102 + sceneTop.
        sceneTop = (g.getClipHeight() - bgImage.getHeight()) / 2;
        g.drawImage(bgImage, baseWidth / 2 + offsetX, sceneTop, Graphics.HCENTER | Graphics.TOP);

        for (int column = 0; column < 3; column++) {
            if (logoAnimation[row][column * 2] != -1) {

                int x = columnXs[column];
                if (logoAnimation[row][column * 2] == 3) {
                    x = columnXs[0];
                } else if (logoAnimation[row][column * 2] == 4) {
                    x = columnXs[2];
                }
                // Nudges logo51Image and logo52Image one pixel left in the second and third columns
                // only.
                int[] xShift = {0, -1, -1};
                if (logoAnimation[row][column * 2] == 5) {
                    if (logoAnimation[row][2 * column + 1] == logoVariants[0]) {
                        g.drawImage(logo51Image, x + xShift[column] + offsetX, 73 + sceneTop, Graphics.HCENTER | Graphics.TOP);
                    } else if (logoAnimation[row][2 * column + 1] == logoVariants[1]) {
                        g.drawImage(logoFrames[logoAnimation[row][column * 2]], x + offsetX, 100 + sceneTop, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (logoAnimation[row][2 * column + 1] == logoVariants[2]) {
                        g.drawImage(logo52Image, x + xShift[column] + offsetX, 72 + sceneTop, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    g.drawImage(logoFrames[logoAnimation[row][column * 2]], x + offsetX, logoAnimation[row][2 * column + 1] + 100 + sceneTop, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void collectGarbage() {
        System.gc();
    }

    public void loadExitImages() {
        // releaseImages nulls every image and closes the player first, so the three images below
        // are always loaded fresh.
        collectGarbage();
        releaseImages();
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/gplus_last.png");
            }
            if (confirmImage == null) {
                confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (exitImage == null) {
                exitImage = Image.createImage("/gplus_exit.png");
            }
        } catch (Exception exception) {
        }
    }

    public void drawExitPrompt(Graphics g) {
        g.setClip(0, 0, 320, 320);
        g.setColor(0);
        g.fillRect(0, 0, baseWidth, baseHeight);
        if (lastImage != null) {
            g.drawImage(lastImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(0xFFFFFF);
        g.drawString("\u0425\u043e\u0442\u0438\u0442\u0435 \u043e\u0431\u0441\u0443\u0434\u0438\u0442\u044c",
                getWidth() / 2, baseHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0438\u0433\u0440\u0443",
                getWidth() / 2, baseHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("http://forum.example ",
                getWidth() / 2, baseHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
        if (confirmImage != null) {
            g.drawImage(confirmImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
        if (exitImage != null) {
            // A LEFT anchor at width minus image width puts the button flush with the right edge.
            g.drawImage(exitImage, getWidth() - exitImage.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public void loadQuitConfirmImages() {
        try {
            if (confirmImage == null) {
                confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/gplus_back.png");
            }
        } catch (Exception exception) {
        }
    }

    /**
     * confirmImage and backImage are not checked for null here, so loadQuitConfirmImages or
     * loadOpenLinkImages must have run first.
     */
    public void drawOpenLinkConfirm(Graphics g) {
        g.setClip(0, 0, 320, 320);
        g.setColor(0);
        g.fillRect(0, 0, 320, 320);
        g.setColor(0x00FFFFFF);
        g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0432\u044b\u0445\u043e\u0434", getWidth() / 2, baseHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(confirmImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, getWidth() - backImage.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * An interrupt ends the sleep early without a signal.
     */
    private void sleepMillis(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception exception) {
        }
    }

    /**
     * If the platform cannot handle the request, the exception is dropped and nothing happens.
     */
    public void openUrl(String url) {
        try {
            game.platformRequest(url);
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
        }
    }

    public void releaseImages() {
        titleScreenImage = null;
        iconImage = null;
        soundAskImage = null;
        lastImage = null;
        gradeImage = null;
        confirmImage = null;
        exitImage = null;
        backImage = null;
        diamondImage = null;
        bgImage = null;
        castleImage = null;
        if (logoFrames != null) {
            for (int index = 0; index < logoFrames.length; index++) {
                logoFrames[index] = null;
            }
            logoFrames = null;
        }
        logo51Image = null;
        logo52Image = null;
        // deallocate comes before close. If either throws, musicPlayer keeps its reference, so a
        // later call tries again.
        try {
            if (musicPlayer != null) {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception exception) {
            System.out.println("gplus_clear.........." + exception.toString());
        }
        System.gc();
    }

    // Advances the splash sequence by one step per call: title, grade and sound screens, then the logo animation.
    public void drawSplashStep(Graphics graphics) {
        switch (splashStep) {
            case 0:
                loadSplashImages();
                break;
            case 1:
            case 2:
                drawTitleScreen(graphics);

                drawGradeScreen(graphics);


                if (splashStep == 1) {
                    if (gradeFrames < 15) {
                        ++gradeFrames;
                        --splashStep;
                    } else {
                        gradeFrames = 0;
                        soundAnswered = false;
                    }
                } else {
                    drawSoundScreen(graphics);
                    if (!soundAnswered) {
                        --splashStep;
                    }
                }
                break;
            case 3:
                // Column 6 of the current row is the pause after that row was shown. For example,
                // row 1 is drawn when logoRow becomes 1, and the next call sleeps 200 + 30 = 230 ms.
                // The last row's 1000 gives a pause of about a second before the sequence ends.
                sleepMillis(logoAnimation[logoRow][6] + 30);
                if (lastFrameTime == 0L) {
                    lastFrameTime = currentMillis();
                } else {
                    long elapsed = currentMillis() - lastFrameTime;
                    if (elapsed < frameDelayMs) {
                        sleepMillis((int) (frameDelayMs - elapsed));
                    }
                    lastFrameTime = currentMillis();
                }
                ++logoRow;
                // The title and sound images are dropped only when the first animation row is
                // reached, which is also when the music starts; the grade image stays until
                // releaseImages.
                if (logoRow == 1) {
                    titleScreenImage = null;
                    iconImage = null;
                    soundAskImage = null;
                    System.gc();
                    startSplashMusic();
                }
                // Row 0 is never drawn, because logoRow is incremented before drawing; only its
                // delay is used. Once logoRow reaches the row count, the images and the player are
                // released and finished is set.
                if (logoRow < logoAnimation.length) {
                    this.drawLogoFrame(graphics, logoRow);
                    --splashStep;
                } else {
                    logoRow = 0;
                    releaseImages();
                    splashFinished = true;
                    System.gc();
                }
                break;
            // Any index past 3 counts as the end of the splash sequence: it blanks the screen and
            // releases resources.
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                splashFinished = true;
                releaseImages();
                System.gc();
                break;

        }
        ++splashStep;
    }

    public void loadOpenLinkImages() {

        try {
            if (confirmImage == null) {
                confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/gplus_back.png");
            }
            if (lastImage == null) {
                lastImage = Image.createImage("/gplus_last.png");
            }
        } catch (Exception exception) {
        }

    }

    /**
     * Drawn in state -103, reached only from -102, so lastImage comes from loadExitImages and
     * confirmImage and backImage from loadQuitConfirmImages; they are drawn
     * without null checks.
     */
    public void drawQuitConfirm(Graphics g) {
        g.setClip(0, 0, 320, 320);
        g.setColor(0);
        g.fillRect(0, 0, 320, 320);
        g.setColor(0x00FFFFFF);
        g.drawImage(lastImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0431\u0441\u0443\u0434\u0438\u0442\u044c \u0438\u0433\u0440\u0443?", getWidth() / 2, baseHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", getWidth() / 2, baseHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(confirmImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, getWidth() - backImage.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }

    public GameCanvas(final Game midlet) {
        menuEntries = new short[][][]{
                {
                        {0, 127, 71},
                        {1, 110, 104},
                        {2, 110, 137},
                        {3, 127, 168},
                        {4, 110, 200},
                        {5, 127, 233}
                },
                {
                        {6, 127, 71},
                        {3, 110, 105},
                        {7, 127, 137},
                        {8, 110, 166}
                },
                {
                        {9, 127, 71}, {0xA, 110, 105}
                },
                {
                        {0xB, 127, 71}, {7, 110, 105}, {0xF, 127, 137}
                },
                new short[0][], {
                        {0xC, 127, 71}, {0xD, 110, 105}, {0xE, 127, 137}
                }
        };
        stripYs = new int[6];
        difficulty = 1;
        lives = 5;
        maxHealth = 100;
        weapon = 0;
        spareWeapon = 0;
        enemySprites = new Sprite[12];
        // Both tables have 12 entries, one per enemySprites slot.
        enemyHitPoints = new byte[]{4, 1, 3, 1, 1, 5, 5, 10, 30, 20, 3, 5};
        enemyDamage = new byte[]{5, 15, 15, 1, 15, 5, 5, 10, 30, 20, 3, 5};
        mapObjectSprites = new Sprite[5];
        platforms = new short[][]{{0, 134, -2, 150, 134, -1, 0}, {150, 164, -1, 240, 164, -1, 0},
                {240, 104, -1, 330, 104, -1, 0}, {330, 134, -1, 450, 134, -1, 0}, {480, 164, -1, 600, 164, -1, 0},
                {630, 134, -1, 750, 134, -1, 0}, {780, 104, -1, 1170, 104, -1, 0}, {1200, 134, -1, 1320, 134, -1, 0},
                {1350, 74, -1, 1440, 74, -1, 0}, {1470, 104, -1, 1560, 104, -1, 0}, {1590, 134, -1, 1680, 134, -1, 0},
                {1680, 164, -1, 1860, 164, -1, 0}, {1860, 104, -1, 1950, 104, -1, 0}, {2640, 74, -1, 2730, 74, -1, 0},
                {2730, 104, -1, 2820, 104, -1, 0}, {2850, 134, -1, 2940, 134, -1, 0}, {3270, 164, -1, 3360, 164, -1, 0},
                {3390, 74, -1, 3750, 74, -1, 1}, {3390, 164, -1, 3480, 164, -1, 0}, {3510, 164, -1, 3600, 164, -1, 0},
                {3630, 164, -1, 3720, 164, -1, 0}, {3750, 134, -1, 4020, 134, -1, 0}, {3990, 74, -1, 4260, 74, -1, 0},
                {4290, 104, -1, 4380, 104, -1, 0}, {4410, 74, -1, 4500, 74, -1, 0}, {4560, 74, -1, 4650, 74, -1, 0},
                {4650, 104, -1, 4770, 104, -1, 0}, {5040, 134, -1, 5280, 134, -2, 0}, {4992, 644, -1, 5040, 644, -1, 0},
                {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0},
                {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0},
                {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0},
                {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0}, {4992, 644, -1, 5040, 644, -1, 0},
                {4992, 644, -1, 5040, 644, -1, 0}};
        // The far blocker at x 5280 matches the right end of platform 27 and the width of
        // the widest camera zone.
        blockers = new short[][]{{0, 0, 0, 240}, {5280, 0, 5280, 240}};
        cameraFloors = null;
        spawnZones = new short[0][];
        bulletData = new short[0][];
        cameraZones = new short[][]{{4770, -60, 270, 300, -5}, {2940, -60, 330, 300, -5}, {1920, -60, 720, 300, -5},
                {0, -60, 5280, 300, 5}};
        gravity = 12;
        jumpPower = 6;
        moveSpeed = 45;
        panelWidth = 200;
        panelHeight = 130;
        highScores = new int[3];
        replayClearTune = false;
        titleScreenImage = null;
        iconImage = null;
        soundAskImage = null;
        lastImage = null;
        gradeImage = null;
        confirmImage = null;
        exitImage = null;
        backImage = null;
        diamondImage = null;
        bgImage = null;
        castleImage = null;
        logoFrames = null;
        logo51Image = null;
        logo52Image = null;
        introDone = false;
        jumpFlag = false;
        splashFinished = false;
        exitImagesLoaded = false;
        abIndex = 0;
        firstOption = 1;
        lastOption = 2;
        forumUrl = "http://forum.example";
        gradeFrames = 0;
        splashStep = 0;
        logoRow = 0;
        lastFrameTime = 0L;
        frameDelayMs = 40;
        columnXs = new int[]{67, 120, 172};
        sceneTop = 56;
        offsetX = 0;
        logoYs = new int[]{16, 14, 5, 1, -3, -2, 2};
        logoVariants = new int[]{18, 15, -2, 0};
        factorArray = new int[]{16, 12, 2, -8, -12};
        dropRate = 72;
        // each row: three (image, y) pairs for the logo columns, then the frame delay
        logoAnimation = new int[][]{{2, logoYs[6], 0, logoYs[6], 1, logoYs[6], frameDelayMs},
                {2, logoYs[2], 0, logoYs[2], 1, logoYs[2], 200},
                {2, logoYs[1], 0, logoYs[1], 1, logoYs[1], frameDelayMs},
                {2, logoYs[0], 0, logoYs[0], 1, logoYs[0], frameDelayMs, 2},
                {-1, logoVariants[0], -1, logoVariants[0], -1, logoVariants[0], frameDelayMs},
                {-1, logoVariants[0], 5, logoVariants[0], -1, logoVariants[0], frameDelayMs},
                {-1, logoVariants[0], 5, logoVariants[1], -1, logoVariants[0], frameDelayMs},
                {-1, logoVariants[0], 5, logoVariants[2], -1, logoVariants[0], frameDelayMs},
                {-1, logoVariants[0], 5, logoVariants[3], -1, logoVariants[0], frameDelayMs},
                {-1, logoVariants[0], 5, logoVariants[0], -1, logoVariants[0], frameDelayMs},
                {-1, logoVariants[0], 5, logoVariants[1], 5, logoVariants[0], frameDelayMs, 1},
                {-1, logoVariants[0], 5, logoVariants[2], 5, logoVariants[1], frameDelayMs},
                {5, logoVariants[0], 5, logoVariants[3], 5, logoVariants[2], frameDelayMs},
                {5, logoVariants[1], 5, logoVariants[0], 5, logoVariants[3], frameDelayMs},
                {5, logoVariants[2], 5, logoVariants[1], 5, logoVariants[0], frameDelayMs},
                {5, logoVariants[3], 5, logoVariants[2], 5, logoVariants[1], frameDelayMs},
                {5, logoVariants[0], 5, logoVariants[3], 5, logoVariants[2], frameDelayMs},
                {5, logoVariants[1], 5, logoVariants[0], 5, logoVariants[3], frameDelayMs},
                {5, logoVariants[2], 2, logoYs[0], 5, logoVariants[0], frameDelayMs},
                {5, logoVariants[3], 2, logoYs[1], 5, logoVariants[1], frameDelayMs},
                {5, logoVariants[0], 2, logoYs[2], 5, logoVariants[2], frameDelayMs},
                {5, logoVariants[1], 2, logoYs[3], 5, logoVariants[3], frameDelayMs},
                {5, logoVariants[2], 2, logoYs[4], 5, logoVariants[0], frameDelayMs},
                {5, logoVariants[3], 2, logoYs[5], 5, logoVariants[1], frameDelayMs},
                {3, logoYs[0], 2, logoYs[6], 5, logoVariants[2], frameDelayMs},
                {3, logoYs[1], 2, logoYs[6], 5, logoVariants[3], frameDelayMs},
                {3, logoYs[2], 2, logoYs[6], 5, logoVariants[0], frameDelayMs},
                {3, logoYs[3], 2, logoYs[6], 5, logoVariants[1], frameDelayMs},
                {3, logoYs[4], 2, logoYs[6], 5, logoVariants[2], frameDelayMs},
                {3, logoYs[5], 2, logoYs[6], 5, logoVariants[3], frameDelayMs},
                {4, logoYs[0], 2, logoYs[6], 3, logoYs[6], frameDelayMs},
                {4, logoYs[1], 2, logoYs[6], 3, logoYs[6], frameDelayMs},
                {4, logoYs[2], 2, logoYs[6], 3, logoYs[6], frameDelayMs},
                {4, logoYs[6], 2, logoYs[6], 3, logoYs[6], 1000}};
        cheatIndex = 0;
        game = midlet;
        // notifyDestroyed only asks for shutdown. The constructor still finishes and sets the
        // initial state below.
        if (!game.getAppProperty("MIDlet-Vendor").equals("GAMEVENDOR")) {
            game.notifyDestroyed();
        }
        gameState = -101;
    }

    // Remembers the current state and switches to STATE_INTERRUPTED while the canvas is hidden.
    protected final void hideNotify() {
        if (debugLevel == 1) {
            debugLevel++;
            return;
        }
        if (gameState != -4 && gameState != STATE_INTERRUPTED && (gameState != STATE_MENU || menuScreen != 7)) {
            stopMusic();

            // In the play state with playState 1, movement is stopped, and replayClearTune is set
            // if clearTimer was above 0 at the time of hiding.
            if (gameState == STATE_PLAY && playState == 1) {
                stopMovement();
                if (clearTimer > 0) {
                    replayClearTune = true;
                }
            }
            // Saves the interrupted state in interruptedState so it can be restored after STATE_INTERRUPTED.
            interruptedState = gameState;
            gameState = STATE_INTERRUPTED;
        }

    }

    protected final void showNotify() {
    }

    private final void loadSceneImages() throws Exception {
        images = new Image[13];

        loadIndex = 0;
        // Loads "/0.p1" to "/12.p1" in order. While gameState is STATE_INTERRUPTED (from hideNotify until
        // Back is pressed) the loop spins without loading and resumes at the same index.
        while (loadIndex < 13) {
            if (gameState != STATE_INTERRUPTED) {
                images[loadIndex] = loadImage("/" + loadIndex + ".p1");
                // Any integer modulo 1 is zero, so a repaint is forced after every image.
                if (0 == loadIndex % 1) {
                    repaint();
                    serviceRepaints();
                }
            } else {
                // retry the same image once loading is resumed
                --loadIndex;
            }
            ++loadIndex;
        }
        // Sprites use images 1, 2, 3 and 12 with the matching .act files, so these indices must
        // stay within the 13 loaded above.
        hud = new Sprite(new Image[]{images[1]});
        hud.load("/1.act");
        weaponIcon = new Effect(hud);
        spareWeaponIcon = new Effect(hud);
        debrisSprite = new Sprite(new Image[]{images[2]});
        debrisSprite.load("/2.act");

        powerUpSprite = new Sprite(new Image[]{images[3]});
        powerUpSprite.load("/3.act");

        sparkSprite = new Sprite(new Image[]{images[12]});
        sparkSprite.load("/12.act");
        // These calls run only after all images and sprites exist; an exception from any of them
        // ends the load.
        resetPlayState();
        loadHighScores();
        loadMusic();
    }

    private final void resetPlayState() throws Exception {
        playState = 0;
    }

    /**
     * Every call creates and starts a new thread on this canvas.
     */
    public final void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Stops music before destroyApp; gameThread is cleared so the canvas no longer holds the
     * thread.
     */
    public final void quitGame() {
        stopMusic();
        gameThread = null;
        game.destroyApp(true);
    }

    public final void run()
    {
    	if (debugLevel < 1)
    	{
    		// splashTime only advances while the canvas is shown. The splash length is counted in
    		// shown frames of frameDelay each, not in wall time. With frameDelay 64 and endTime
    		// 2048 it lasts 32 shown frames.
    		while (splashTime < endTime)
    		{
    			if (isShown())
    			{
    				long startTime = System.currentTimeMillis();
    				noOp();
    				repaint();
    				serviceRepaints();
    				int time = (int)(System.currentTimeMillis() - startTime);
    				if (time < frameDelay)
    				{
    					try
    					{
    						Thread.sleep(frameDelay - time);
    					} catch (Exception _ex) {}
    					// Time is added even when the frame overran, so a slow frame still counts
    					// as one frame budget.
    					splashTime += frameDelay;
    				} else
    					splashTime += frameDelay;
    			}
    		}
    		// After the splash this call returns. The main loop below only runs when debugLevel is
    		// at least 1 on entry. Exceptions from startGame are dropped.
    		incrementDebugLevel();
    		try
    		{
    			startGame();
    		} catch (Exception _ex) {}
    		return;	
    	}
        try {
            // The loop continues while quitRequested is false and ends once it is set to true.
            for (; !quitRequested;)
            {
                frameStartTime = System.currentTimeMillis();
                // The counter wraps to zero at this bound instead of running on toward a negative
                // long, so the frame count stays non-negative.
                frameCounter = (frameCounter < 2432902008176640000L) ? frameCounter + 1L : 0L;

                switch (gameState)
                {
                    case 0:
                    {
                        if (menu == null)
                        	menu = new Menu(this);
   
                        break;
                    }
                    case STATE_PLAY:
                    {
                        if (playState == 0)
                        {
                            // Draws the current screen before the blocking stage load, so it stays
                            // visible while loading.
                            repaint();
                            serviceRepaints();
                            loadStage();
                            initStage();
                            // After loading, the stage opens with the intro in state 2. State 6
                            // then sets up the level and switches to play in state 1.
                            playState = 2;

                        } else if (playState == 6)
                        {
                            setupLevel();
                            updatePlayerState();
                            transitionMode = 2;
                            transitionTimer = 0;
                            playState = 1;
                        } else if (playState == 1)
                            switch (stage)
                            {
                                case 1:
                                    if (!updateStage1Clear())
                                    {
                                        // A pending respawn takes priority over the boss check for
                                        // this frame.
                                        if (respawnTimer > 0)
                                            updateRespawn(true);
                                        else if (clearTimer <= 0 && boss != null && boss.state == MODE_DYING)
                                        {
                                            clearEnemies();
                                            // Setting clearTimer above 0 keeps this branch from
                                            // running again, because it needs clearTimer <= 0.
                                            if (boss.action == 14 && boss.playMode == 0)
                                                clearTimer = 1;
                                        }
                                        // The camera target follows the player only while the
                                        // player is on a platform and not dying.
                                        if (player.platformIndex >= 0 && player.state != MODE_DYING)
                                            targetPlatform = player.platformIndex;
                                        updatePowerUps();
                                        updateBomb();
                                        updatePlayerState();
                                        moveWithCollisions(player, clearTimer > 0, true, true);
                                        if (invulnerableTimer > 0)
                                            invulnerableTimer--;
                                        updateEnemyShots();
                                        if (gameplayActive)
                                        {
                                            updateEnemies();
                                            updateSpawners();
                                            // Boss AI only runs while the boss overlaps the 240 x
                                            // 320 screen widened by the camera margins on every
                                            // side.
                                            if (Collision.pointInRect(boss.getX(), boss.getY(), Camera.x - Camera.marginX, Camera.y - Camera.marginY, 240 + Camera.marginX * 2, 320 + Camera.marginY * 2))
                                                updateBoss1();
                                        }
                                        updateMapObjects();
                                        updateCamera();
                                        updatePlayerShots();
                                        fireWeapon(weapon);
                                    }
                                    break;

                                case 2:
                                    if (!updateStage2Clear())
                                    {
                                        if (respawnTimer > 0)
                                            updateRespawn(true);
                                        else if (clearTimer <= 0 && boss != null && boss.state == MODE_DYING)
                                        {
                                            clearEnemies();
                                            if (boss.timer <= 1)
                                                clearTimer = 1;
                                        }
                                        // The last 8 platforms never become the camera target in
                                        // stage 2.
                                        if (player.platformIndex >= 0 && player.state != MODE_DYING && player.platformIndex < platforms.length - 8)
                                            targetPlatform = player.platformIndex;
                                        updatePowerUps();
                                        updateBomb();
                                        updatePlayerState();
                                        moveWithCollisions(player, clearTimer > 0, true, true);
                                        if (invulnerableTimer > 0)
                                            invulnerableTimer--;
                                        updateEnemyShots();
                                        if (gameplayActive)
                                        {
                                            updateEnemies();
                                            updateSpawners();
                                            // The height here uses three margins against a top
                                            // offset of one, so the area reaches two margins below
                                            // the screen and one above.
                                            if (Collision.pointInRect(boss.getX(), boss.getY(), Camera.x - Camera.marginX, Camera.y - Camera.marginY, 240 + Camera.marginX * 2, 320 + Camera.marginY * 3))
                                                updateBoss2();
                                        }
                                        updateMapObjects();
                                        updateCamera();
                                        updatePlayerShots();
                                        fireWeapon(weapon);
                                        if (gravityShiftTimer > 0)
                                        {
                                            // gravityStep is 1 while more than 30 frames remain and
                                            // 6 for the last 30.
                                            gravityStep = gravityShiftTimer <= 30 ? 6 : 1;
                                            gravityShiftTimer--;
                                            if (gravityShiftTimer <= 0)
                                            {
                                                gravityShiftTimer = 0;
                                                gravityStep = 1;
                                                if (player.state == MODE_JUMP && player.getVelY() < 0)
                                                    player.setVelY(Math.min(0, player.getVelY() + 0x5000));
                                            }
                                        }
                                    }
                                    break;

                                case 3:
                                    if (!updateStage3Clear())
                                    {
                                        smoothScroll();
                                        if (respawnTimer > 0)
                                        {
                                            // respawnPlatform serves as the camera target while a respawn
                                            // is pending. The player's platform check below can still
                                            // override it in the same frame.
                                            targetPlatform = respawnPlatform;
                                            updateRespawn(false);
                                        } else
                                        if (clearTimer <= 0 && boss != null && boss.state == MODE_DYING)
                                        {
                                            clearEnemies();
                                            if (boss.timer <= 1)
                                                clearTimer = 1;
                                        }
                                        if (player.platformIndex >= 0 && player.state != MODE_DYING)
                                            targetPlatform = player.platformIndex;
                                        updateScreenPowerUps();
                                        updateBomb();
                                        updatePlayerState();
                                        moveWithCollisions(player, clearTimer > 0, true, true);
                                        if (invulnerableTimer > 0)
                                            invulnerableTimer--;
                                        updateEnemyShots();
                                        if (gameplayActive)
                                        {
                                            updateEnemies();
                                            // The test is strict, so the boss AI only starts
                                            // after the one-shot reset below has run, at 61 past
                                            // the last script row.
                                            if (scriptTime > levelScript[levelScript.length - 1][0] + 60)
                                                updateBoss3();
                                            updateFloor();

                                        }
                                        runLevelScript();
                                        // scriptTime counts up to the last script row's [0] plus
                                        // 60, then takes the one-shot branch below exactly once,
                                        // then stops. With a last script row at 500 it climbs to
                                        // 560, the one-shot runs and moves it to 561, and after
                                        // that neither branch fires.
                                        if (scriptTime < levelScript[levelScript.length - 1][0] + 60)
                                            scriptTime++;
                                        else
                                        if (scriptTime < levelScript[levelScript.length - 1][0] + 61)
                                        {
                                            enemies.removeAllElements();
                                            boss.setX(0x1e000);
                                            boss.setY(-0x20800);
                                            boss.setVelY(0x400);
                                            scriptTime++;
                                        }
                                        updateMovingPlatforms();
                                        updateCirclingPlatforms();
                                        updateSlidingBlocks();
                                        if (respawnPlatformDelay > 0)
                                            respawnPlatformDelay--;
                                        else
                                            respawnPlatform = nextRespawnPlatform;
                                        int i;
                                        // Only the first platform that spans the player's x and
                                        // has [1] greater than the player's y is used. The flag is
                                        // set on the player's own platform row, not on row i.
                                        for (i = 0; i < platforms.length; i++)
                                            if (player.platformIndex >= 0 && platforms[i][0] < player.getX() && platforms[i][3] > player.getX() && platforms[i][1] > player.getY())
                                            {
                                                platforms[player.platformIndex][6] = 1;
                                                break;
                                            }

                                        updatePlayerShots();
                                        fireWeapon(weapon);
                                    }
                                    break;

                                case 4:
                                    if (!updateStage4Clear())
                                    {
                                        if (respawnTimer > 0)
                                            updateRespawn(true);
                                        else if (clearTimer <= 0 && boss != null && boss.state == MODE_DYING)
                                        {
                                            clearEnemies();
                                            if (boss.timer <= 1)
                                            {
                                                clearTimer = 1;
                                                // Parts 3 and 4 are set to -1 only in stage 4,
                                                // together with clearTimer.
                                                boss.data[3] = -1;
                                                boss.data[4] = -1;
                                            }
                                        }
                                        if (player.platformIndex >= 0 && player.state != MODE_DYING)
                                            targetPlatform = player.platformIndex;
                                        updatePowerUps();
                                        updateBomb();
                                        updatePlayerState();
                                        moveWithCollisions(player, clearTimer > 0, true, true);
                                        if (invulnerableTimer > 0)
                                            invulnerableTimer--;
                                        updateEnemyShots();
                                        if (gameplayActive)
                                        {
                                            updateEnemies();
                                            updateSpawners();
                                            if (Collision.pointInRect(boss.getX(), boss.getY(), Camera.x - Camera.marginX, Camera.y - Camera.marginY, 240 + Camera.marginX * 2, 320 + Camera.marginY * 2))
                                                updateBoss4();
                                        }
                                        updateMapObjects();
                                        updateCamera();
                                        updatePlayerShots();
                                        fireWeapon(weapon);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        else if (playState == 2)
                        {
                            switch (stage)
                            {
                                default:
                                    break;

                                case 1:
                                {
                                    // This takes back all but 1 << 10 of the gravity that moveWithCollisions adds, so the
                                    // intro pod falls the same way whatever gravityStep is.
                                    introActor.setVelY(introActor.getVelY() - ((gravityStep - 1) << 10));
                                    switch (introActor.action)
                                    {
                                        case 0:
                                            if (introActor.getY() > 930)
                                                introActor.setAnimation(2, 0, 1, false, false);
                                            else
                                            if((introActor.playMode) == 0)
                                                introActor.setAnimation(2, 0, 0, false, false);
                                            break;

                                        case 1:
                                            if((introActor.playMode) == 0)
                                                introActor.setAnimation(2, 0, 2, false, false);
                                            break;

                                        case 2:
                                            if((introActor.playMode) == 0)
                                                introActor.setAnimation(2, 0, 3, false, false);
                                            break;

                                        case 3:
                                            if((introActor.playMode) == 0)
                                                if (player.getX() < Camera.x)
                                                {
                                                    // 16384 is 16 << 10. The player is placed past the
                                                    // pod and sent off at speed 8 << 10 in MODE_JUMP.
                                                    player.setX((introActor.getFixedX() + 16384));
                                                    player.setY(introActor.getFixedY());
                                                    player.setVelX((8 << 10));
                                                    player.counter = 0;
                                                    player.state = MODE_JUMP;
                                                } else
                                                if (player.platformIndex >= 0)
                                                    player.state = MODE_MOVE;
                                            break;

                                        default:
                                            break;
                                    }
                                    // Passing 30 beyond the right edge ends the intro through
                                    // endIntro. Within 30 of the left edge, textProgress is
                                    // reset.
                                    if (player.getX() > (Camera.x + 240) + 30)
                                        endIntro();
                                    else
                                    if (player.getX() < Camera.x + 30)
                                        textProgress = 0;
                                }
                                break;

                                case 2:
                                {
                                    if (player.getX() > (Camera.x + 240) + 30)
                                        endIntro();
                                    else
                                    {
                                        player.setVelX((8 << 10));
                                        player.state = MODE_MOVE;
                                        if (player.getX() < Camera.x + 30)
                                            textProgress = 0;
                                    }
                                }
                                break;

                                case 4:
                                {
                                    if (player.getX() > (Camera.x + 240) + 30)
                                        endIntro();
                                    else
                                    {
                                        player.setVelX((8 << 10));
                                        player.state = MODE_MOVE;
                                        if (player.getX() < Camera.x + 30)
                                            textProgress = 0;
                                    }
                                }
                                break;

                                case 3:
                                {
                                    // Triggers once only, because transitionMode must still be 0.
                                    if (player.getX() > (Camera.x + 240) + 200 && transitionMode == 0)
                                    {
                                        transitionMode = 1;
                                        transitionTimer = 0;
                                    }
                                    if (transitionTimer >= 15)
                                    {
                                        // keep only the first moving platform and reset it
                                        for (int i2 = 1; i2 < movingPlatforms.size(); i2++)
                                            movingPlatforms.removeElementAt(i2--);

                                        // Row layout as used below: [0] x, [1] y, [2] step added
                                        // to [0] each frame, [3] width in 30-pixel units, [5]
                                        // index into platforms. Here the right edge is -75 + 4 *
                                        // 30 = 45, and the platform surface sits at 130 + 3 = 133.
                                        short resetRow[] = {
                                                -75, 
                                                130, 
                                                4, 
                                                4, 
                                                0, 0
                                        };
                                        // Overwrites element 0 in place, so the array kept in
                                        // movingPlatforms is reused. Element 0 must be at least 6 shorts
                                        // long.
                                        System.arraycopy(resetRow, 0, (short[])movingPlatforms.elementAt(0), 0, resetRow.length);
                                        platforms[0] = new short[] {
                                                resetRow[0], (short)(resetRow[1] + 3), -1, (short)(resetRow[0] + resetRow[3] * 30), (short)(resetRow[1] + 3), -1, 1
                                        };
                                        playState = 6;
                                        // This break only leaves the stage switch, so the player
                                        // movement below still runs this frame.
                                        break;
                                    }
                                    short firstPlatform[] = (short[])movingPlatforms.elementAt(0);
                                    firstPlatform[0] += (firstPlatform[2]);
                                    for (int i2 = 1; i2 < movingPlatforms.size(); i2++)
                                    {
                                        short platformRow[] = (short[])movingPlatforms.elementAt(i2);
                                        platformRow[0] += platformRow[2];
                                    }

                                    if (player.platformIndex == firstPlatform[5])
                                    {
                                        // The shift applies to the whole sum, because << binds
                                        // weaker than + and -. The player is carried by exactly
                                        // the distance the platform moved this frame. For example,
                                        // at 110 on a platform moving from 100 to 104, the player
                                        // gets (110 + 4) << 10.
                                        player.setX(player.getX() + firstPlatform[0] - platforms[firstPlatform[5]][0] << 10);
                                    }
                                    // Rebuilds the platform row from the moving data each frame in
                                    // the same layout as the reset above. [6] is cleared to 0 each
                                    // time.
                                    platforms[firstPlatform[5]][0] = firstPlatform[0];
                                    platforms[firstPlatform[5]][1] = (short)(firstPlatform[1] + 3);
                                    platforms[firstPlatform[5]][2] = -1;
                                    platforms[firstPlatform[5]][3] = (short)(firstPlatform[0] + firstPlatform[3] * 30);
                                    platforms[firstPlatform[5]][4] = (short)(firstPlatform[1] + 3);
                                    platforms[firstPlatform[5]][5] = -1;
                                    platforms[firstPlatform[5]][6] = 0;
                                }
                                break;
                            }

                            updatePlayerState();
                            moveWithCollisions(player, true, true, true);
                            if (introActor != null)
                                moveWithCollisions(introActor, true, false, true);

                        } else if (playState == 4 && wipeEndTimer > 20)
                        {
                            // The score is saved only when it beats the stored one. An equal score
                            // causes no write.
                            if (currentScore > highScores[difficulty])
                            {
                                highScores[difficulty] = currentScore;
                                saveHighScores();
                            }
                            showMenu(6, 0);
                        }
                        break;
                    }

                    case 5:
                        loadSceneImages();
                        enterTitle(0);
                        // Dropping the menu means the next pass through state 0 builds a fresh
                        // Menu.
                        menu = null;
                        sparks = null;
                        break;

                    default:
                        break;
                }

                updateMusic();
                repaint();
                serviceRepaints();
                // Counts down once per frame and stops at 0.
                keyCooldown -= (keyCooldown > 0) ? 1 : 0;
                frameTime = System.currentTimeMillis() - frameStartTime;

                synchronized(this)
                {
	                // Paces frames to 100 ms. A 30 ms frame waits 70 ms. An overrun frame still
	                // waits 5 ms so other threads get time. wait needs this object's monitor, and
	                // a notify on it ends the wait early.
	                if(frameTime < 100L)
	                    wait(100L - frameTime);
	                else
	                    wait(5L);
	            }
            }
        } catch(Exception e)
        {
            // Any exception ends the game loop. quitGame below runs both after this and after a
            // normal exit.
            System.out.println("method run() error: " + e);
        }
        quitGame();
    }

	/**
	 * Clears and draws one frame for gameState. Most states return directly.
	 */
	protected final void paint(Graphics graphics) {

		if (debugLevel < 1) {
			if (counter < 20) {
				// Decodes one entry per paint, up to 20. Until debugLevel reaches 1 only a black
				// screen and cacheImage are shown.
				strings[counter] = decodeString(strings[counter]);
				counter++;
			}
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(0xffffff);
			if (cacheImage != null) {
				graphics.drawImage(cacheImage, getWidth() / 2, getHeight() / 2,
				        Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}

		// Everything past this point uses a fixed 240x320 layout, not getWidth()/getHeight().
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x00000);
		graphics.fillRect(0, 0, 240, 320);
		// Fetched again on each paint because it wraps the Graphics passed in.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setFont(font);
		try {
			switch (gameState) {
				case -104 :
					// The first paint in this state only loads images and then shows the menu.
					// Drawing starts on the next paint. The same flag gates states -103 and -102.
					if (!exitImagesLoaded) {
						exitImagesLoaded = true;
						loadOpenLinkImages();
						break;
					}
					drawOpenLinkConfirm(graphics);
					break;
				case -103 :
					if (!exitImagesLoaded) {
						exitImagesLoaded = true;
						loadQuitConfirmImages();
						return;
					}
					drawQuitConfirm(graphics);
					return;
				case -102 :
					if (!exitImagesLoaded) {
						exitImagesLoaded = true;
						loadExitImages();
						return;
					}
					drawExitPrompt(graphics);
					return;
				case -101 :
					if (!splashFinished) {
						drawSplashStep(graphics);
						return;
					}
					// Once finished, the next paint goes to state 0 and the menu.
					gameState = 0;
					return;
				case 0 :
					// Only state 0, and -104 on its loading paint, leave the switch and reach
					// menu.draw below.
					break;
				case 5 : {
					drawLoadingBar(graphics);
					return;
				}
				case 10 : {
					if (titlePhase == 0) {
						drawSoundPrompt(graphics, directGraphics);
						// Falls by 7 per frame and stops at -42. From 0 that takes six frames: -7,
						// -14 ... -42.
						titleTimer -= titleTimer <= -42 ? 0 : 7;
					} else if (titlePhase == 1) {
						drawIntro(graphics, directGraphics);
					} else if (titlePhase == 2) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						// Counts black frames and moves on once titleTimer passes 5. That is six frames
						// when titleTimer starts at 0.
						++titleTimer;
						if (titleTimer > 5) {
							titleTimer = 0;
							titlePhase = 3;
						}
					} else if (titlePhase == 3) {
						drawTitle(graphics, directGraphics);
					} else if (titlePhase == 4) {
						graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
						int posX;
						int posY;
						// The image slides in while fadeLevel drops by 16 per frame from 255. At 63 it is
						// drawn at (122,-4). The zoom below waits until fadeLevel is no longer above 0.
						if (fadeLevel > 0) {
							fadeLevel -= 16;
							graphics
							        .drawImage(titleImages[3],
							                91 + fadeLevel / 2, 11 - fadeLevel
							                        / 4, Graphics.TOP | Graphics.LEFT);
						} else {
							// Over titleTimer 0..80 the eye zoom moves its centre from (161,35) toward
							// (58,170) and shrinks it from 141x49 to nothing. At titleTimer 40 this
							// gives centre (110,102) and size 70x24 after integer division.
							int zoomFrames = 80;
							posX = 161 - 103 * titleTimer / zoomFrames;
							posY = 35 + 135 * titleTimer / zoomFrames;
							int dstWidth = 141 * (zoomFrames - titleTimer)
							        / zoomFrames;
							int dstHeight = 49 * (zoomFrames - titleTimer)
							        / zoomFrames;
							// dstHeight stays above 1 only up to titleTimer 76. From 77 to 84 a marker
							// is drawn instead, and at 85 posY reaches 178 and nothing is drawn.
							// Past 80 neither size is above 0, so this branch cannot come back.
							if (dstHeight > 1) {
								eye.drawScaled(0, 0, 141, 49, posX - dstWidth / 2, posY
								        - dstHeight / 2, dstWidth, dstHeight, 0,
								        false, 255, directGraphics);
							} else if (posY < 177) {
								graphics.setColor(12499117);
								drawMarker(graphics, posX, posY,
								        1 + (int) (frameCounter % 2L));
							}
							String[] lines = new String[]{
							        "",
							        "",
							        "Производитель:",
							        "Sample Studio Ltd.",
							        "E-mail: support@studio.example",
							        "Тел: 5550000000",
							        "Перевод игры:",
							        "translation.example",
							        "translator@mail.example",
							        ""};
							drawTypewriterLines(graphics, lines, 0,
							        lines.length, 50, 60, titleTimer);
							titleTimer += titleTimer < 500 ? 1 : 0;
						}
						drawFade(graphics, directGraphics);
						// titleTimer is capped at 500 above, but this exit at 200 always comes
						// first.
						if (titleTimer >= 200) {
							enterTitle(2);
							return;
						}
					}
					return;
				}
				case STATE_MENU: {
					drawMenu(graphics, directGraphics);
					return;
				}
				case STATE_PLAY: {

					if (playState == 1 || playState == 3) {
						int shakeX = 0;
						int shakeY = 0;
						if (shakeTimer > 0) {
							byte[] shakeXs = new byte[]{-6, 6, 0, 0};
							byte[] shakeYs = new byte[]{0, 0, -6, 6};
							// The shake cycles with shakeTimer % 4. shakeTimer 4, 3, 2, 1 gives
							// offsets (-6,0), (0,6), (0,-6), (6,0).
							shakeX = shakeXs[shakeTimer % shakeXs.length];
							shakeY = shakeYs[shakeTimer % shakeYs.length];
						}

						// Draw order is layering: each call paints over the earlier ones, and the
						// order differs per stage.
						switch (stage) {
							case 1 : {

								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, 0, 0);
								drawSprites(graphics, shakeX, shakeY);

								drawSpawners(graphics, directGraphics, shakeX,
								        shakeY);

								drawFlash(graphics);
								drawMapObjects(graphics, directGraphics, shakeX,
								        shakeY);
								drawEnemies(graphics, directGraphics, shakeX,
								        shakeY);
								drawShots(graphics, directGraphics);
								drawPlayer(graphics, directGraphics, shakeX,
								        shakeY);
								// Passes Camera.x-240, Camera.y-320 and 720x960, one 240x320
								// screen beyond the view on each side.
								if (boss != null
								        && Collision.pointInRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									boss.draw(graphics, directGraphics,
									        Camera.x - shakeX,
									        Camera.y - shakeY);
								}
								drawPowerUps(graphics, directGraphics);
								drawDebris(graphics, directGraphics, shakeX,
								        shakeY);
								drawSparks(graphics, directGraphics);
								break;
							}
							case 2 : {
								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, 0, 0);
								drawSprites(graphics, shakeX, shakeY);
								drawFlash(graphics);
								drawMapItems(graphics, directGraphics, shakeX,
								        shakeY);
								drawMapObjects(graphics, directGraphics, shakeX,
								        shakeY);

								if (boss != null
								        && Collision.pointInRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									boss.draw(graphics, directGraphics,
									        Camera.x - shakeX,
									        Camera.y - shakeY);
								}
								drawEnemies(graphics, directGraphics, shakeX,
								        shakeY);
								drawShots(graphics, directGraphics);
								drawPlayer(graphics, directGraphics, shakeX,
								        shakeY);
								drawPowerUps(graphics, directGraphics);
								drawDebris(graphics, directGraphics, shakeX,
								        shakeY);
								if (gravityShiftTimer > 0) {
									int maxStep = 20;
									int step;
									// Above 30 the step is negative (gravityShiftTimer 40 gives -10) and
									// only even strips are drawn. At 30 or below the step is
									// 20*gravityShiftTimer/30, e.g. 15 gives 10.
									if (gravityShiftTimer > 30) {
										step = 30 - gravityShiftTimer;
									} else {
										step = maxStep * gravityShiftTimer / 30;
									}
									for (int i = 0; i < stripYs.length; ++i) {
										if (gravityShiftTimer <= 30 || i % 2 == 0) {
											drawStrip(stripYs[i],
											        graphics, directGraphics);
										}
										stripYs[i] += step;
										// Java's % keeps the sign, so a negative step leaves
										// offsets anywhere in -239..239.
										stripYs[i] %= 240;
									}
								}
								drawSparks(graphics, directGraphics);
								break;
							}
							case 3 : {
								if (floorOffset < 0 && floorDropDelay > 0) {
									// While both hold, a vertical jitter of +2/-2 alternates every
									// frame.
									shakeY += (new int[]{2, -2})[(int) (frameCounter % 2)];
								}
								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, shakeX, shakeY);
								drawSprites(graphics, shakeX, shakeY);
								drawFlash(graphics);
								drawMapObjects(graphics, directGraphics, shakeX,
								        shakeY);

								if (boss != null
								        && Collision.pointInRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									// Unlike the other stages, the boss and its part effects are
									// placed with negated offsets rather than with Camera.
									boss.draw(graphics, directGraphics, -shakeX,
									        -shakeY);
									for (int i = 0; i < 4; ++i) {
										// Only parts in a state above 1 get an effect. The state's
										// parity picks which effect is used. A new Effect is built
										// every frame.
										if (boss.data[i] > 1) {
											Effect effect = new Effect(
											        bossSprite);
											effect
											        .setAnimation(
											                2,
											                boss.data[i] % 2,
											                7,
											                false, false);
											// Each actionBoxes entry is x, y, w, h. The effect is
											// placed at the part's centre, e.g. {10,20,30,40}
											// gives 25,40. The centre is mirrored when the boss is
											// flipped.
											short sx = (short) (bossSprite.actionBoxes[boss.frameIndex][i][0] + bossSprite.actionBoxes[boss.frameIndex][i][2]
											        / 2);
											short sy = (short) (bossSprite.actionBoxes[boss.frameIndex][i][1] + bossSprite.actionBoxes[boss.frameIndex][i][3]
											        / 2);
											short worldX = (short) (boss.getX() + (boss.flipX
											        ? -sx
											        : sx));
											int bossY = boss.getY();
											int offsetY = boss.flipY ? -sy : sy;
											effect
											        .draw(
											                graphics,
											                directGraphics,
											                -worldX - shakeX,
											                -(short) (bossY + offsetY)
											                        - shakeY);
										}
									}
								}
								if (floorOffset < 0) {
									graphics.setClip(0, 0, 240, 320);
									int jitterY = 0;
									if (floorDropDelay > 0) {
										jitterY = (new int[]{0, 2, 0, -2})[(int) (frameCounter % 4)];
									}
									// Five copies form a staggered row at x 20..220. Each y is 240
									// + max(-20, floorOffset + 0/20/40); floorOffset -30 gives 220,
									// 230 and 250. The jitter is added or subtracted in turn, so
									// neighbours move against each other.
									graphics.drawImage(images[7], 120,
									        240
									                + Math.max(-20, floorOffset)
									                + jitterY,
									        Graphics.TOP | Graphics.HCENTER);
									graphics
									        .drawImage(images[7],
									                70,
									                240
									                        + Math
									                                .max(
									                                        -20,
									                                        floorOffset
									                                                + 20)
									                        - jitterY, Graphics.TOP
									                        | Graphics.HCENTER);
									graphics
									        .drawImage(images[7],
									                20,
									                240
									                        + Math.max(
									                                -20,
									                                floorOffset
									                                        + 40)
									                        + jitterY, Graphics.TOP
									                        | Graphics.HCENTER);
									graphics.drawImage(images[7], 170, 240
									        + Math.max(-20, floorOffset + 20)
									        - jitterY, Graphics.TOP | Graphics.HCENTER);
									graphics.drawImage(images[7], 220, 240
									        + Math.max(-20, floorOffset + 40)
									        + jitterY, Graphics.TOP | Graphics.HCENTER);
								}
								if (movingPlatforms != null && movingPlatforms.size() > 0) {
									for (int i = 0; i < movingPlatforms.size(); ++i) {
										short[] row = (short[]) movingPlatforms
										        .elementAt(i);
										drawMovingPlatform(graphics, directGraphics,
										        row, -shakeX, -shakeY);
									}
								}
								if (circlingPlatforms != null && circlingPlatforms.size() > 0) {
									graphics.setClip(0, 0, 240, 320);
									for (int i = 0; i < circlingPlatforms.size(); ++i) {
										short[] row = (short[]) circlingPlatforms
										        .elementAt(i);
										// Row holds origin x, y in [0],[1], angle in [3] and
										// radius in [4]. The >> 10 divides each product by 1024.
										// Sine is subtracted so the y offset grows upward on
										// screen.
										graphics
										        .drawImage(
										                images[7],
										                row[0]
										                        + (Trig
										                                .cos(row[3]) * row[4] >> 10)
										                        - shakeX,
										                row[1]
										                        - (Trig
										                                .sin(row[3]) * row[4] >> 10)
										                        - shakeY,
										                Graphics.HCENTER
										                        | Graphics.TOP);
									}
								}
								if (slidingBlocks != null && slidingBlocks.size() > 0) {
									graphics.setClip(0, 0, 240, 320);
									for (int i = 0; i < slidingBlocks.size(); ++i) {
										short[] row = (short[]) slidingBlocks
										        .elementAt(i);
										graphics.drawImage(images[9], row[0]
										        - shakeX, row[1] - shakeY,
										        Graphics.TOP
										                | Graphics.LEFT);
									}
								}
								drawEnemies(graphics, directGraphics, shakeX,
								        shakeY);
								drawShots(graphics, directGraphics);
								drawPlayer(graphics, directGraphics, shakeX,
								        shakeY);
								drawPowerUps(graphics, directGraphics);
								drawDebris(graphics, directGraphics, shakeX,
								        shakeY);
								drawSparks(graphics, directGraphics);
								break;
							}
							case 4 : {
								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, 0, 0);
								drawSprites(graphics, shakeX, shakeY);
								drawSpawners(graphics, directGraphics, shakeX,
								        shakeY);
								drawFlash(graphics);
								drawMapObjects(graphics, directGraphics, shakeX,
								        shakeY);
								if (boss != null
								        && Collision.pointInRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									for (int i = 0; i < bossParts.length - 1; ++i) {
										if (boss.data[i] >= 0) {
											// The action is only reset when it has changed or has
											// finished (playMode 0), so a running animation is not
											// restarted every frame.
											if (bossParts[i].playMode == 0
											        || bossParts[i].action != boss.data[i]) {
												bossParts[i].setAnimation(2, 0,
												        (byte) boss.data[i],
												        false, false);
											}
											bossParts[i].draw(graphics,
											        directGraphics,
											        Camera.x - shakeX,
											        Camera.y - shakeY);
										}
									}
								}
								drawEnemies(graphics, directGraphics, shakeX,
								        shakeY);
								drawShots(graphics, directGraphics);
								if (boss.data[4] >= 0) {
									if (bossParts[4].playMode == 0
									        || bossParts[4].action != 25) {
										bossParts[4]
										        .setAnimation(2, 0, 25, true,
										                false);
									}
									bossParts[4].draw(graphics, directGraphics,
									        Camera.x - shakeX,
									        Camera.y - shakeY);
									// The second draw is mirrored about x = Camera.x + 120, the
									// screen centre. flipX is left false after this.
									bossParts[4].flipX = false;
									// mirrored copy on the other half of the screen
									bossParts[4]
									        .draw(graphics, directGraphics,
									                Camera.x - shakeX
									                        - (Camera.x + 120 - bossParts[4]
									                                .getX()) * 2,
									                Camera.y - shakeY);
								}
								drawPlayer(graphics, directGraphics, shakeX,
								        shakeY);
								drawPowerUps(graphics, directGraphics);
								drawDebris(graphics, directGraphics, shakeX,
								        shakeY);
								drawSparks(graphics, directGraphics);
								drawFade(graphics, directGraphics);
								break;
							}
							default :
								break;
						}
						drawHud(graphics);

						if (dropByte > 0) {
						}
						// The shake counts down only in playState 1, so it holds still while paused
						// (playState 3).
						if (playState == 1 && shakeTimer > 0) {
							--shakeTimer;
						}

						// result panel grows until it is fully open
						if (clearTimer > 50) {
							// Precedence makes 240 - panelWidth >> 1 equal to (240 - panelWidth) / 2. At the
							// full 200x160 size the panel sits at x 20 and y 25 + (-30 >> 1) = 10.
							int panelX = 240 - panelWidth >> 1;
							int panelY = 25 + (130 - panelHeight >> 1);
							graphics.setClip(0, 0, 240, 320);
							graphics.setColor(0x008aff);
							graphics.fillRoundRect(panelX, panelY, panelWidth,
							        panelHeight, 8, 8);
							graphics.setColor(0x00000);
							graphics.fillRoundRect(panelX + 1, panelY + 1,
							        panelWidth - 2, panelHeight - 2, 8, 8);

							// fully opened to show info
							if (panelWidth >= 200 && panelHeight >= 160) {
								graphics.setColor(16775806);
								graphics.drawString("Оценка статистики",
								        panelX + panelWidth / 2, panelY + 5,
								        Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("Убито врагов:", panelX
								        + 10, panelY + 30, Graphics.LEFT
								        | Graphics.TOP);
								graphics.drawString(stagePoints + "", panelX
								        + panelWidth - 10, panelY + 30,
								        Graphics.RIGHT | Graphics.TOP);

								graphics.drawString("Время, бонус:", panelX
								        + 10, panelY + 30 + lineHeight,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(getTimeBonus() + "", panelX
								        + panelWidth - 10, panelY + 30 + lineHeight,
								        Graphics.RIGHT | Graphics.TOP);

								graphics.drawString("Жизнь, награды:", panelX
								        + 10, panelY + 30 + lineHeight * 2,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(getHealthBonus() + "", panelX
								        + panelWidth - 10, panelY + 30 + lineHeight
								        * 2, Graphics.RIGHT | Graphics.TOP);

								graphics.drawString("Оружие, премии:", panelX
								        + 10, panelY + 30 + lineHeight * 3,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(getWeaponBonus() + "",
								        panelX + panelWidth - 10, panelY + 30
								                + lineHeight * 3, Graphics.RIGHT
								                | Graphics.TOP);

								graphics.drawString("Всего:", panelX + 10,
								        panelY + 40 + lineHeight * 4,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(
								        stagePoints + getTimeBonus() + getHealthBonus()
								                + getWeaponBonus() + "", panelX
								                + panelWidth - 10, panelY + 40
								                + lineHeight * 4, Graphics.RIGHT
								                | Graphics.TOP);
							} else {
								// Each frame quadruples both sides and caps them, e.g. 2x2 becomes
								// 8x8, 32x32, 128x128, then 200x160. If either side is 0 it never
								// grows, so the text below never shows.
								panelWidth <<= 2;
								panelHeight <<= 2;
								panelWidth = Math.min(panelWidth, 200);
								panelHeight = Math.min(panelHeight, 160);
							}
						}

						// stage dialogue panel
						if (clearTimer == 200) {
							graphics.setClip(0, 158, 115, 82);
							graphics.drawImage(dialogImages[0], -277, 158, Graphics.TOP | Graphics.LEFT);
							graphics.setClip(0, 0, 240, 320);
							graphics.setColor(0x008aff);
							graphics.fillRoundRect(1, 241, 238, 78, 8, 8);
							graphics.setColor(0x00000);
							graphics.fillRoundRect(2, 242, 236, 76, 8, 8);
							String[] lines = null;
							switch (stage) {
								case 1 :
									lines = new String[]{
									        "Командующий смертью уничтожил перед зергов",
									        "Гравитация системы управления базы ",
									        "Я должен быть осторожным действиям "};
									break;
								case 2 :
									lines = new String[]{
									        "Черт, нет дороги в передней части ",
									        "Я не могу назвать штаб-квартирой в поддержку ",
									        "С ракетами для меня ударом пути через"};
									break;
								case 3 :
									lines = new String[]{
									        "Интеллектуальное ядро в перед лицом врага крепость",
									        "Взрыв ликвидации врагов внутри бара"};
									break;
								case 4 :
									lines = new String[]{
									        "Я боюсь, что это просто интеллектуальная система управления",
									        "Первый матч фронта противника",
									        "Это только начало......"};
									break;
								default :
									break;
							}
							int typingLine = lines.length - 1;
							for (int i = 0; i < lines.length; ++i) {
								// Picks the first line whose running character count is still
								// above the progress. If progress is past every line, the last
								// line is kept.
								if (textProgress < Trig.totalLength(lines,
								        0, i + 1)) {
									typingLine = i;
									break;
								}
							}
							// The clip is three lines tall.
							graphics.setClip(5, 245, 236, lineHeight * 3);
							// Lifts the text one line per line past the third, so the newest line
							// stays inside the three-line clip.
							drawTypewriterLines(graphics, lines, 0,
							        lines.length, 5, 245
							                - Math.max(0, typingLine - 2)
							                * lineHeight, textProgress);
							// Reveals one character every second frame, capped at 1000.
							textProgress += textProgress < 1000
							        && frameCounter % 2L == 0L ? 1 : 0;
							// About twenty frames after the last character, the dialogue hands
							// over to clearTimer 300.
							if (textProgress > Trig.totalLength(lines, 0,
							        lines.length) + 10) {
								clearTimer = 300;
							}
						}
						if (playState == 3) {
							graphics.setClip(0, 0, 240, 320);
							drawOutlinedText(
							        "Пауза", 120, 0x6a,
							        16775806, 35583, graphics, Graphics.HCENTER
							                | Graphics.TOP);
						}
					} else {
						if (playState == 0) {
							graphics.setColor(0x00000);
							graphics.fillRect(0, 0, 240, 320);
						} else {
							if (playState == 2) {
								drawBackdrop(graphics, 0, 27);
								drawScrolling(graphics, 0, 27);
								drawSprites(graphics, 0, 27);
								String[] lines = null;
								switch (stage) {
									case 1 :
										lines = new String[]{
										        "Первый барьер лунной базы",
										        "Возглавлять искоренения войска зерга борьбе"};
										introActor.draw(graphics,
										        directGraphics, Camera.x,
										        Camera.y - 30);
										player.draw(
										        graphics,
										        directGraphics, Camera.x,
										        Camera.y - 27);
										break;
									case 2 :
										lines = new String[]{
										        "Темная сторона Второе препятствие",
										        "Благодаря тяжести контроль ненормальный",
										        "Региональный"};
										player
										        .draw(graphics, directGraphics,
										                Camera.x,
										                Camera.y - 27);
										break;
									case 3 :
										lines = new String[]{
										        "В-третьих, в углубленном Diying",
										        "Использования в штаб-квартире запущен ракетой",
										        "Ворвались в базу противника в"};
										for (int i = 0; i < movingPlatforms.size(); ++i) {
											short[] row = (short[]) movingPlatforms
											        .elementAt(i);
											drawMovingPlatform(graphics,
											        directGraphics, row,
											        0, 30);
										}
										player.draw(graphics, directGraphics, Camera.x,
										Camera.y - 27);

										graphics.setClip(0, 0, 240, 320);
										graphics.drawImage(images[11], 240, 27,
										        Graphics.TOP | Graphics.RIGHT);
										break;
									case 4 :
										lines = new String[]{
										        "4 Гуан Sx Звезды основные интеллектуальные крепость",
										        "Разрушение центрального командования форта",
										        "Система"};
										player.draw(graphics, directGraphics, Camera.x, Camera.y - 27);
										break;
									default :
										break;
								}
								graphics.setClip(0, 0, 240, 320);
								graphics.setColor(0x00000);
								// Letterbox bars cover 0..27 and 267..320. The scene above was
								// drawn 27 pixels lower to fit between them.
								graphics.fillRect(0, 0, 240, 27);
								graphics.fillRect(0, 267, 240, 53);
								drawOutlinedText(
								        lines[0], 120, 5, 16775806, 35583,
								        graphics, Graphics.HCENTER
								                | Graphics.TOP);
								drawOutlinedText("Задача:", 5, 272, 16775806,
								        35583, graphics, Graphics.LEFT
								                | Graphics.TOP);
								// lines[0] is the heading. The rest is typed three character
								// widths right of the label, advancing one character per frame.
								drawTypewriterLines(graphics, lines, 1,
								        lines.length, 5 + glyphWidth * 3, 272,
								        textProgress);
								textProgress += textProgress < 1000 ? 1 : 0;
							} else if (playState == 6) {
								graphics.setColor(0x00000);
								graphics.fillRect(0, 0, 240, 320);
							} else {
								if (playState == 4) {
									drawWipeTransition("GAME OVER", graphics);
								}
							}
						}
					}
					// Runs after every state-20 branch, including pause and game over.
					drawTransition(graphics);
					return;
				}
				case 40 : {
					graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(menuImages[3], 0, 320,
					        Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawImage(menuImages[4], 240, 6,
					        Graphics.RIGHT | Graphics.TOP);
					drawOutlinedText("Помощь", 120, 25, 16775806, 35583,
					        graphics, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(13231871);
					String[] lines = new String[]{
					        "Описание:",
					        "AD 2641, зергов нападение",
					        "Плечах человечества наиболее",
					        "После проблеска надежды, Земля заставляет сделать",
					        "Капитан Коммандо проникнуть в битве один",
					        "Лунная база пытаются сломать зергов",
					        "Централизованный контроль противника система плохо",
					        "……",
					        "",
					        "Геймплей:",
					        "Левый софт: меню игры",
					        "Правый софт: пауза",
					        "Джой влево/4: влево",
					        "Джой вправо/6: вправо",
					        "Джой вверх/2: огонь вверх",
					        "Джой вниз/8: огонь низом",
					        "(Дважды вниз: спрыгнуть)",
					        "1/3/7/9: косый огонь",
					        "Джой центр/5: прыжок",
					        "2+2: скачок",
					        "0: вкл/выкл автом. огня",
					        "*: переключение оружия",
					        "#: использовать бомбы",
					        "Место в мультиплатформенный, быстро",
					        "Скорость, в два раза следующий ключ/8 кнопок ",
					        "Перейти к следующему уровню",
					        "",
					        "Меню:",
					        "Левая софт: выбор",
					        "Правый софт: отмена",
					        "",
					        "В названии отображает “контрас”",
					        "Когда за ним по типу:",
					        ", “О вверх, вниз, вниз, влево",
					        "Справа, слева, справа, правой клавишей,",
					        "Левая софт-клавиша”, а затем запустите игру",
					        "Там будет 30 жизни"};
					// scroll bar
					graphics.drawRect(220, 50, 5, 230);
					graphics.drawRect(220, 55, 5, 220);
					// The thumb moves 6 pixels per scroll step and is 52 tall. At helpScroll 28
					// its bottom reaches 275, the end of the inner track.
					graphics.drawRect(221, 55 + helpScroll * 6, 3, 52);
					graphics.setClip(25, 50, 190, 230);
					for (int i = 0; i < lines.length; ++i) {
						int lineY = 50 + lineHeight * i - helpScroll * lineHeight;
						// Only lines whose top lands between 50 and 280 are drawn. The clip above
						// trims any overhang.
						if (lineY >= 50 && lineY <= 280) {
							drawOutlinedText(lines[i], 25, lineY, 16775806,
							        35583, graphics, Graphics.TOP | Graphics.LEFT);
						}
					}
					menuSprite.drawFrame(33, 205, 304, graphics, directGraphics,
					        false, false);
					return;
				}
				case 45 : {
					graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(menuImages[3], 0, 320,
					        Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawImage(menuImages[4], 240, 6,
					        Graphics.RIGHT | Graphics.TOP);
					String[] lines = new String[]{
					        "",
					        "Производитель:",
					        "Sample Studio Ltd.",
					        "E-mail: support@studio.example",
					        "Тел: 5550000000",
					        "Перевод игры:",
					        "translation.example",
					        "translator@mail.example",
					        ""};
					for (int i = 0; i < lines.length; ++i) {
						// Credit lines are packed one pixel tighter than lineHeight.
						drawOutlinedText(lines[i], 120, 25 + (lineHeight - 1)
						        * i, 16775806, 35583, graphics, Graphics.TOP
						        | Graphics.HCENTER);
					}
					menuSprite.drawFrame(33, 205, 304, graphics, directGraphics,
					        false, false);
					return;
				}
				case STATE_INTERRUPTED: {
					// If menuImages is null or empty, the pause screen falls back to plain black
					// with the two labels only.
					if (menuImages != null && menuImages.length > 0) {
						graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(menuImages[3], 0, 320,
						        Graphics.LEFT | Graphics.BOTTOM);
						graphics.drawImage(menuImages[4], 240, 6,
						        Graphics.RIGHT | Graphics.TOP);
						drawOutlinedText("Пауза", 120, 106, 16775806, 35583,
						        graphics, Graphics.HCENTER | Graphics.TOP);
						menuSprite.drawFrame(33, 205, 304, graphics,
						        directGraphics, false, false);
						return;
					}
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					drawOutlinedText("Пауза", 120, 106, 16775806, 35583,
					        graphics, Graphics.HCENTER | Graphics.TOP);
					drawOutlinedText("Назад", 235, 315, 16775806, 35583,
					        graphics, Graphics.RIGHT | Graphics.BOTTOM);
					return;
				}
				default :
					return;
			}
			menu.draw(graphics);
			return;
		} catch (Exception e) {
			System.out.println("paint error: " + e);
			return;
		}
	}

	/**
	 * Processes input from the player and keeps the key code and time of the press to handle repeated input.
	 */
	protected final void keyPressed(int keyCode) {
		switch (gameState) {

		case -104:
			if (keyCode == FullCanvas.KEY_SOFTKEY1) {
				openUrl(forumUrl);
				quitRequested = true;
				return;
			} 
			if (keyCode == FullCanvas.KEY_SOFTKEY2) {
				gameState = STATE_MENU;
				releaseImages();
				exitImagesLoaded = false;
				return;
			}
			break;
		case -103:
			if (keyCode == FullCanvas.KEY_SOFTKEY1) {
				openUrl(forumUrl);
			}
			quitRequested = true;
			return;
		case -102:
			if (keyCode == FullCanvas.KEY_SOFTKEY1) {
				gameState = -103;
				exitImagesLoaded = false;
				return;
			}
			if (keyCode == FullCanvas.KEY_SOFTKEY2) {
				gameState = STATE_MENU;
				exitImagesLoaded = false;
				return;
			}
			break;
		case -101:
			if (!soundAnswered) {
				if (keyCode == FullCanvas.KEY_SOFTKEY2) {
					soundVolume = 1;
					soundAnswered = true;
				} else if (keyCode == FullCanvas.KEY_SOFTKEY1) {
					soundVolume = 60;
					soundAnswered = true;
				}
			}
			break;
		}
		// -104 and -102 return on their soft keys and -103 on every key; every other press goes
		// on to handleKey.
		handleKey(keyCode);

	}

	private final void handleKey(int keyCode) {
		try {
			switch (gameState) {
			// Title screen
			case 10: 
				if (titlePhase == 0) {
					if (keyCode == FullCanvas.KEY_SOFTKEY1) {
						titlePhase = 1;
					} else if (keyCode == FullCanvas.KEY_SOFTKEY2) {
						soundVolume = 0;
						titlePhase = 1;
					} 
				}
				if (titlePhase == 1) {
					if (keyCode == FullCanvas.KEY_SOFTKEY3 || keyCode == Canvas.KEY_NUM5) {
						titleTimer = 0;
						titlePhase = 2;
					}
				} else if (titlePhase == 3) {
					// The soft key works only once titleActors[1] has slid to x 240, which
					// drawTitle clamps to exactly; until then keys go to cheat input.
					if (titleActors[1].getX() == 240 && keyCode == FullCanvas.KEY_SOFTKEY1) {
						showMenu(0, 0);
					} else {
						handleCheatKey(keyCode);
					}
				} else if (titlePhase == 4 && titleTimer > 90) {
					enterTitle(2);
				}
				break;
			// Menus
			case STATE_MENU:
				if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY3 || keyCode == Canvas.KEY_NUM5) {
					switch (menuScreen) {
					case 0:
						switch (cursor) {
						case 0:
							startStage(1);
							break;
						case 1:
							gameState = -104;
							exitImagesLoaded = false;
							break;
						case 2:
							showMenu(3, 0);
							break;
						case 3:
							helpScroll = 0;
							gameState = 40;
							break;
						case 4:
							gameState = 45;
							break;
						case 5:
							gameState = -102;
							break;
						}
						break;
					case 1:
						switch (cursor) {
						case 0:
							gameState = STATE_PLAY;
							break;
						case 1:
							helpScroll = 0;
							gameState = 40;
							break;
						case 2:
							volumeReturnScreen = 1;
							// savedVolume keeps soundVolume so that Back on menu screen 4 can restore
							// it, and volumeReturnScreen records which menu to return to.
							savedVolume = soundVolume;
							menuScreen = 4;
							break;
						case 3:
							showMenu(0, 0);
							break;
						}
						break;
					case 2:
						break;
					case 3:
						switch (cursor) {
						case 0:
							menuScreen = 5;
							// The cursor starts on the current difficulty.
							cursor = (byte) difficulty;
							break;
						case 1:
							volumeReturnScreen = 3;
							savedVolume = soundVolume;
							menuScreen = 4;
							break;
						case 2:
							showMenu(8, 0);
							break;
						}
						break;
					case 4:
						saveSettings();
						menuScreen = volumeReturnScreen;
						break;
					case 5:
						// Indexed by difficulty, so the cursor must be 0 to 2 here.
						final short[] healthByDifficulty = {200, 100, 1};
						difficulty = cursor;
						maxHealth = healthByDifficulty[difficulty];
						showMenu(0, 0);
						break;
					case 6:
						lives = 5;
						bombCount = 3;
						weapon = 0;
						spareWeapon = 0;
						currentScore = 0;
						startStage(stage);
						break;
					}
				} else if (keyCode == FullCanvas.KEY_SOFTKEY2) {
					switch (menuScreen) {
					case 0:
						enterTitle(0);
						break;
					case 1:
						gameState = STATE_PLAY;
						break;
					case 2:
						showMenu(0, 0);
						break;
					case 3:
						showMenu(0, 1);
						break;
					case 4:
						soundVolume = savedVolume;
						showMenu(volumeReturnScreen, 0);
						break;
					case 5:
						showMenu(3, 0);
						break;
					case 6:
						showMenu(8, 1);
						break;
					case 7:
						gameState = STATE_PLAY;
						break;
					case 8:
						if (cursor == 0) {
							showMenu(3, 2);
						} else if (cursor == 1) {
							enterTitle(1);
						}
						break;
					}
				} else if (menuScreen == 0 || menuScreen == 1 || menuScreen == 3 || menuScreen == 5) {
					if (keyCode == FullCanvas.KEY_UP_ARROW || keyCode == Canvas.KEY_NUM2) {
						// The cursor wraps around within the entries of the current menu.
						cursor = (byte) (cursor > 0 ? cursor - 1 : menuEntries[menuScreen].length - 1);
					} else if (keyCode == FullCanvas.KEY_DOWN_ARROW || keyCode == Canvas.KEY_NUM8) {
						cursor = (byte) (cursor < menuEntries[menuScreen].length - 1 ? cursor + 1 : 0);
					}
				} else if (menuScreen == 4) {
					if (keyCode == FullCanvas.KEY_LEFT_ARROW || keyCode == Canvas.KEY_NUM4) {
						// soundVolume moves in steps of 10 and stays within 0 to 100 as long as it
						// starts at a multiple of 10.
						soundVolume -= soundVolume > 0 ? 10 : 0;
					} else if (keyCode == FullCanvas.KEY_RIGHT_ARROW || keyCode == Canvas.KEY_NUM6) {
						soundVolume += soundVolume < 100 ? 10 : 0;
					}
				}
				break;
			// In game
			case STATE_PLAY:
				if (keyCode == FullCanvas.KEY_SOFTKEY1) {
					if (playState == 1 || playState == 3) {
						showMenu(1, 0);
						if (clearTimer > 0) {
							replayClearTune = true;
						}
					}
					stopMovement();
				} else if (keyCode == FullCanvas.KEY_SOFTKEY2) {
					showMenu(7, 0);
					if (clearTimer > 0) {
						replayClearTune = true;
					}
					stopMovement();
				} else if (playState == 1 && player.state != MODE_DYING && player.state != MODE_HURT && gameplayActive) {
					handleKeyGame(keyCode);
				}
				break;
			// Help
			case 40:
				if (keyCode == FullCanvas.KEY_SOFTKEY2) {
					showMenu(menuScreen, cursor);
				} else if (keyCode == FullCanvas.KEY_DOWN_ARROW || keyCode == Canvas.KEY_NUM8) {
					helpScroll += helpScroll < 28 ? 1 : 0;

				} else if (keyCode == FullCanvas.KEY_UP_ARROW || keyCode == Canvas.KEY_NUM2) {
					helpScroll -= helpScroll > 0 ? 1 : 0;
				}
				break;
			case 45:
				if (keyCode == FullCanvas.KEY_SOFTKEY2) showMenu(menuScreen, cursor);
				break;
			case STATE_INTERRUPTED:
				if (keyCode == FullCanvas.KEY_SOFTKEY2) gameState = interruptedState;
				break;
			default:
				break;
			}
		} catch (final Exception ex) {
			System.out.println("method keyPressed error : " + ex);
		}
		// keyRepeated acts only while keyCooldown is 0, so every handled press holds back repeats;
		// presses that return early in keyPressed skip this update.
		keyCooldown = 4;
		lastKeyCode = keyCode;
		lastKeyTime = currentMillis();
	}

	/**
	 * Handles a held key like a new press once the key cooldown has run out.
	 */
	protected final void keyRepeated(int keyCode) {
		if (keyCooldown == 0) handleKey(keyCode);
	}

	private void stopMovement() {
		if (playState == 1 && player != null) {
			aimInput = 0;
			moveKeyHeld = false;
			player.timer = 0;
			if (player.state == MODE_MOVE) {
				player.state = MODE_IDLE;
			}
			if (player.state != MODE_DYING) {
				player.setVelX(0);
			}
		}
	}

	private void handleKeyGame(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM5:
		case FullCanvas.KEY_SOFTKEY3:
			if (player.action == 5 && aimInput < 0 && player.platformIndex >= 0 && platforms[player.platformIndex][6] == 1) {
				player.platformIndex = -1;
				break;
			}
			jump();
			break;
		case Canvas.KEY_NUM6:
		case FullCanvas.KEY_RIGHT_ARROW:

			player.direction = 0x5;
			if (player.state == MODE_MOVE || player.state == MODE_IDLE) {
				player.state = MODE_MOVE;
			}
			// Speed is in 10-bit fixed point, so gravityStep 4 gives (5 + 2) << 10 = 7168.
			player.setVelX((5 + gravityStep / 2) << 10);
			moveKeyHeld = true;
			// fireStart is -1 when no timing is running, so only the first move after a reset
			// records the frame.
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case Canvas.KEY_NUM4:
		case FullCanvas.KEY_LEFT_ARROW:
			player.direction = 0x2;
			if (player.state == MODE_MOVE || player.state == MODE_IDLE) {
				player.state = MODE_MOVE;
			}
			player.setVelX(-(5 + gravityStep / 2) << 10);
			moveKeyHeld = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case FullCanvas.KEY_DOWN_ARROW:
		case Canvas.KEY_NUM8:
			// A second press within 300 ms leaves a platform marked in column 6
			final long deltaTime = currentMillis() - lastKeyTime;
			// lastKeyTime and lastKeyCode still hold the previous press here, because handleKey
			// updates them only after this method returns.
			if (deltaTime < 300
					&& (lastKeyCode == FullCanvas.KEY_DOWN_ARROW || lastKeyCode == Canvas.KEY_NUM8)) {
				if (player.platformIndex >= 0 && platforms[player.platformIndex][6] == 1) {
					player.platformIndex = -1;
				}
			} else {
				aimInput = -90;
				if (fireStart == -1) fireStart = frameCounter;
			}
			break;
		case FullCanvas.KEY_UP_ARROW:
		case Canvas.KEY_NUM2:
			// A second press within 300 ms jumps
			final long deltaTime2 = currentMillis() - lastKeyTime;
			if (deltaTime2 < 300 && (lastKeyCode == FullCanvas.KEY_UP_ARROW || lastKeyCode == Canvas.KEY_NUM2)) jump();
			else {
				aimInput = 90;
				if (fireStart == -1) fireStart = frameCounter;
			}
			break;
		case Canvas.KEY_POUND:
			dropBomb();
			break;
		case Canvas.KEY_STAR:
			swapWeapons();
			break;
		case Canvas.KEY_NUM0:
			if (autoFireOn) {
				fireStart = -1;
				autoFireOn = false;
			} else {
				fireStart = frameCounter;
				autoFireOn = true;
			}
			break;
		case Canvas.KEY_NUM1:
			aimInput = 32;
			player.direction = 0x2;
			if (player.platformIndex >= 0) player.state = MODE_MOVE;
			player.setVelX(-(5 + gravityStep / 2) << 10);
			moveKeyHeld = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case Canvas.KEY_NUM3:
			aimInput = 32;
			player.direction = 0x5;
			if (player.platformIndex >= 0) player.state = MODE_MOVE;
			player.setVelX((5 + gravityStep / 2) << 10);
			moveKeyHeld = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case Canvas.KEY_NUM7:
			aimInput = -32;
			player.direction = 0x2;
			if (player.platformIndex >= 0) player.state = MODE_MOVE;
			player.setVelX(-(5 + gravityStep / 2) << 10);
			moveKeyHeld = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case Canvas.KEY_NUM9:
			aimInput = -32;
			player.direction = 0x5;
			if (player.platformIndex >= 0) player.state = MODE_MOVE;
			player.setVelX((5 + gravityStep / 2) << 10);
			moveKeyHeld = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		}
	}

	/**
	 * Stops the player's movement when a movement key is released.
	 */
	protected final void keyReleased(int keyCode) {
		switch (gameState) {
		case STATE_PLAY:
			if (player == null) return;
			if (keyCode == FullCanvas.KEY_UP_ARROW || keyCode == Canvas.KEY_NUM2 || keyCode == FullCanvas.KEY_DOWN_ARROW || keyCode == Canvas.KEY_NUM8) {
				aimInput = 0;
			} else if (keyCode == FullCanvas.KEY_LEFT_ARROW || keyCode == Canvas.KEY_NUM4 || keyCode == FullCanvas.KEY_RIGHT_ARROW || keyCode == Canvas.KEY_NUM6) {
				player.timer = 0;
				if (player.state == MODE_MOVE) player.state = MODE_IDLE;
				if (player.state != MODE_DYING) player.setVelX(0);
				moveKeyHeld = false;
			} else if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9) {
				aimInput = 0;
				player.timer = 0;
				if (player.state == MODE_MOVE) player.state = MODE_IDLE;
				if (player.state != MODE_DYING) player.setVelX(0);
				moveKeyHeld = false;
			}
			break;
		}
	}

	private void jump() {
		// && binds tighter than ||, so a player on a platform can always jump, and the
		// isJustAbovePlatform test applies only when stage is 2.
		if (player.platformIndex >= 0 || stage == 2 && isJustAbovePlatform()) {
			player.counter = 0;
			player.state = MODE_JUMP;
		} else if (stage == 2 && (player.state != MODE_JUMP || player.getVelY() > 0)) {
			jumpQueued = true;
		}
	}

	private boolean isJustAbovePlatform() {
		final int playerX = player.getX();
		final int playerY = player.getY();
		for (int i = 0; i < platforms.length; i++) {
			// Equal y at both ends marks a flat platform, tested against its x range; a sloped one
			// is tested by its interpolated y at the player's x. Either way the player must be
			// less than 16 px above it.
			if (platforms[i][1] == platforms[i][4]) {
				if (platforms[i][0] <= playerX && platforms[i][3] >= playerX && playerY < platforms[i][1]
						&& platforms[i][1] - playerY < 16) return true;
			} else {
				final int platformY = Collision.lineY(platforms[i][0], platforms[i][1], platforms[i][3],
						platforms[i][4], playerX);
				if (playerY < platformY && platformY - playerY < 16) {
					return true;
				}
			}
		}
		return false;
	}

	private void dropBomb() {
		if (bombCooldown == 0 && bombCount > 0 && player.state != MODE_DYING) {
			bombCooldown = 10;
			bombCount--;
			invulnerableTimer = 5;
		}
	}

	private void swapWeapons() {
		// swapCooldown must be 0 before a swap, and the swap sets it to 6, so swaps cannot repeat while
		// it is nonzero.
		if (swapCooldown == 0) {
			final int t = weapon;
			weapon = spareWeapon;
			spareWeapon = t;
			swapCooldown = 6;
		}
	}

	private void drawMarker(final Graphics gc, final int x, final int y, final int size) {
		// Sizes other than 1 or 2 draw nothing.
		if (size == 1) gc.drawLine(x, y, x, y);
		else if (size == 2) {
			gc.drawLine(x - size, y, x + size, y);
			gc.drawLine(x, y - size, x, y + size);
			gc.drawRect(x - 1, y - 1, size, size);
		}
	}

	/**
	 * Returns a random int in the range [0, bound).
	 */
	public static int randomBelow(final int bound) {
		// Shifting left then unsigned right clears the sign bit, so the remainder is never
		// negative; bound must be positive or the modulo throws ArithmeticException.
		return (random.nextInt() << 1 >>> 1) % bound;
	}

	/**
	 * Returns a random int in the range [min, max].
	 */
	public static int randomRange(final int min, final int max) {
		// The span is max + 1 - min, so randomRange(3, 5) returns 3 + n % 3, which is 3, 4 or 5; max
		// must not be below min.
		return min + (random.nextInt() << 1 >>> 1) % (max + 1 - min);
	}

	private void drawLoadingBar(final Graphics gc) {
		gc.setColor(0x000000);
		gc.fillRect(0, 0, 240, 320);
		gc.setColor(0xE4DC04);
		gc.drawRoundRect(69, 305, 101, 6, 4, 4);
		gc.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", 120, 301, Graphics.BOTTOM
				| Graphics.HCENTER);
		// Bar segments fade from red to green
		for (int i = 0; i < loadIndex * 33 / 13; i++) {
			gc.setColor(250 - i * 7, 150 + i * 3, i * 3);
			gc.fillRect(69 + i * 3 + 2, 307, 2, 3);
		}
	}

	private void enterTitle(final int titlePhase) throws Exception {
		// Images and actors are built only on the first call; later calls only reset positions and
		// state.
		if (titleImages == null) {
			titleImages = new Image[4];
			for (int i = 0; i < titleImages.length; i++) {
				// The condition is always false, so every name ends in ".p1", from /title_0.p1 to
				// /title_3.p1.
				titleImages[i] = loadImage("/title_" + i + ".p"
						+ (1 >= 10 ? "" : "" + 1));
			}

			titleSprite = new Sprite(new Image[] {titleImages[2]});
			titleSprite.load("/title.act");
			titleActors = new Effect[5];
			for (int i = 0; i < titleActors.length; i++) {
				titleActors[i] = new Effect(titleSprite);
			}

			generateStars(64, 240, 320, 40);
		}
		titleActors[0].setAnimation(0x2, 0, 0, false, false);
		titleActors[1].setAnimation(0x2, 0, 1, false, false);
		titleActors[2].setAnimation(0x2, 0, 2, false, false);
		titleActors[3].setAnimation(0x2, 0, 3, false, false);
		titleActors[4].setAnimation(0x2, 0, 4, false, false);
		// Positions are in 10-bit fixed point
		for (int i = 0; i < titleActors.length; i++) {
			// 112 << 10 is 114688, meaning pixel 112.
			titleActors[i].setX(112<<10);
			titleActors[i].setY(127<<10);


		}
		titleActors[1].setX(0 << 10);
		titleActors[1].setY(278<<10);

		titleActors[2].setY( 47<<10);
		titleTimer = 0;
		resetCheatCode();
		this.titlePhase = titlePhase;
		loadSettings();

		gameState = 10;
	}

	private void drawTitle(final Graphics gc, final DirectGraphics directGraphics) {
		gc.drawImage(titleImages[0], 0, -31, Graphics.TOP | Graphics.LEFT);
		gc.drawImage(titleImages[1], 0, 320, Graphics.BOTTOM
				| Graphics.LEFT);
		// These index expressions always pick 3, 0, 2, 4 and 1, which sets the draw order.
		titleActors[0 == 0 ? 3 : 0 == 1 ? 2 : 3].draw(gc, directGraphics, 0, 0);
		if (titleActors[3].step >= 7) {
			titleActors[0 == 0 ? 0 : 0 == 1 ? 1 : 0].draw(gc, directGraphics, 0, 0);
		}
		titleActors[0 == 0 ? 2 : 0 == 1 ? 0 : 2].draw(gc, directGraphics, 4, 0);
		if (titleTimer > 20) {
			titleActors[0 == 0 ? 4 : 0 == 1 ? 3 : 4].draw(gc, directGraphics, 0, 0);
		}
		titleActors[0 == 0 ? 1 : 0 == 1 ? 4 : 1].draw(gc, directGraphics, 0, 0);

		titleTimer += titleTimer < 100 ? 1 : 0;
		if (titleTimer > 0) {
			// getY returns whole pixels, so actor 2 drops from 47 to 127 in 10 px steps over 8
			// frames.
			titleActors[2].setY(Math.min(127, titleActors[2].getY()+10)<<10);
		}
		if (titleTimer > 30) {
			// The x step grows with titleTimer: at titleTimer 31 it is 48 px. The 0xf0 clamp makes the exact
			// x == 240 tests reachable.
			titleActors[1].setX(Math.min(0xf0, titleActors[1].getX()+(titleTimer - 25)*8)<<10);
		}



		if (titleActors[1].getX() == 240) {
			gc.setClip(0, 0, 240, 320);
			drawOutlinedText("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0443", 120, 306, 16775806, 35583, gc, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
	}

    private void drawIntro(Graphics graphics, DirectGraphics dgfx) {
        // A negative titleTimer slides the sound prompt down by 7 per frame until titleTimer reaches zero.
        if (titleTimer < 0) {
            drawSoundPrompt(graphics, dgfx);
            titleTimer += 7;
        } else {
            String[] lines = {"2641 году на Землю", "Степень паника", " ",
                    "Sx Звезда, Звезда зергов игнорировать", "Объявлен мирный договор",
                    "Бал люди идут на войну"};
            String[] endLines = {"ООН решила зергов решающим",
                    "Лунная база для запуска молниеносные набеги ", "Я поручил пойти только на Луну",
                    "Цель", "10 лет назад, жестокие битвы отчетливо",
                    "Сегодня Земля на карту в Головном", "На этот раз я не должна упустить их"};
            // The stages run in this order: typing until the text length plus 4, then 320 units of
            // scrolling at 40 per frame (8 frames), then 2 more units before the dialog box
            // appears.
            int[] timings = {Trig.totalLength(lines, 0, lines.length) + 4, 320, 2};
            if (titleTimer < timings[0]) {
                graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawTypewriterLines(graphics, lines, 0, lines.length, 46, 40, titleTimer);
                // Reveals one character every second frame.
                titleTimer += frameCounter % 2L == 0L ? 1 : 0;
            } else if (titleTimer < timings[0] + timings[1]) {
                graphics.drawImage(titleImages[0], 0, titleTimer - timings[0], Graphics.TOP | Graphics.LEFT);
                for (int line = 0; line < lines.length; line++) {
                    drawOutlinedText(lines[line], 46, 40 + line * lineHeight + titleTimer - timings[0], 16775806, 35583, graphics, Graphics.TOP | Graphics.LEFT);
                }
                // The gradient enters from above; it sits 320 above its final place and reaches y
                // = 0 as the scroll stage ends.
                fillGradient(0, titleTimer - timings[0] - 320, 240, 320, 2, 2, 2, 55, 62, 71, 26, graphics);
                drawStars(graphics, 0, titleTimer - timings[0] - 320);
                dgfx.drawImage(titleImages[3], 120, -280 + titleTimer - timings[0], Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                titleTimer += 40;
            } else {
                fillGradient(0, 0, 240, 320, 2, 2, 2, 55, 62, 71, 26, graphics);
                drawStars(graphics, 0, 0);
                dgfx.drawImage(titleImages[3], 120, 40, Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                if (titleTimer > timings[0] + timings[1] + timings[2]) {
                    titleSprite.drawFrame(1, 144, 290, graphics, dgfx, false, false);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(35583);
                    graphics.fillRoundRect(3, 320 - lineHeight * 2 - 12, 233, lineHeight * 2 + 12, 8, 8);
                    graphics.setColor(0);
                    graphics.fillRoundRect(4, 320 - lineHeight * 2 - 12 + 1, 231, lineHeight * 2 + 12 - 2, 8, 8);
                    int scroll = titleTimer - (timings[0] + timings[1] + timings[2]);
                    int limit = Trig.totalLength(endLines, 0, 4);
                    if (scroll >= limit) {
                        // Holds the reveal one character short of the first four lines for five
                        // frames, then continues five behind. With limit 100, scroll values 100 to
                        // 104 become 99 and 105 becomes 100.
                        scroll = Math.max(limit - 1, scroll - 5);
                    }
                    // Picks the first line whose cumulative end is past scroll. Shifting y up by
                    // one line less than that keeps the typing line and the one above it inside
                    // the two-line clip.
                    int lineIndex = endLines.length - 1;
                    for (int probe = 0; probe < endLines.length; probe++) {
                        if (scroll < Trig.totalLength(endLines, 0, probe + 1)) {
                            lineIndex = probe;
                            break;
                        }
                    }
                    graphics.setClip(9, 320 - lineHeight * 2 - 6, 221, lineHeight * 2);
                    drawTypewriterLines(graphics, endLines, 0, endLines.length, 9,
                            320 - lineHeight * 2 - 6 - Math.max(0, lineIndex - 1) * lineHeight, scroll);
                    // Ten units after the last character, the intro resets titleTimer and moves to
                    // titlePhase 2.
                    if (scroll > Trig.totalLength(endLines, 0, endLines.length) + 10) {
                        titleTimer = 0;
                        titlePhase = 2;
                        return;
                    }
                }
                // Advances one per frame, since any value mod 1 is zero.
                titleTimer += frameCounter % 1L == 0L ? 1 : 0;
            }
        }
    }

    private void drawTypewriterLines(Graphics graphics, String[] lines, int first, int end, int x, int y, int visible) {
        // visible counts characters revealed across all lines. A line is drawn whole once visible
        // passes its last index; otherwise its prefix is drawn with an underscore that blinks on
        // even frames.
        drawOutlinedText(visible > lines[first].length() - 1 ? lines[first]
                : lines[first].substring(0, visible) + (frameCounter % 2L == 0L ? "_" : ""), x,
                y, 16775806, 35583, graphics, Graphics.TOP | Graphics.LEFT);
        for (int row = first + 1; row < end; row++) {
            int prefix = Trig.totalLength(lines, first, row);
            // When the count sits exactly at the start of a row, only the blinking cursor is drawn
            // there.
            if (visible > prefix) {
                drawOutlinedText(visible > prefix + lines[row].length() - 1 ? lines[row]
                        : lines[row].substring(0, visible - prefix) + (frameCounter % 2L == 0L ? "_" : ""), x, y + (row - first) * lineHeight, 16775806, 35583, graphics, Graphics.TOP | Graphics.LEFT);
            } else if (visible == prefix) {
                drawOutlinedText(frameCounter % 2L == 0L ? "_" : "", x, y + row * lineHeight, 16775806, 35583, graphics, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawSoundPrompt(Graphics graphics, DirectGraphics dgfx) {
        graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleImages[1], 0, 362 + titleTimer, Graphics.LEFT | Graphics.BOTTOM);
        drawOutlinedText("Включить музыку?", 120,
                310 - lineHeight / 2 + 42 + titleTimer, 16775806, 35583, graphics, Graphics.HCENTER | Graphics.BOTTOM);
        drawOutlinedText("Да", 10, 349 + titleTimer - 6, 16775806, 35583, graphics, Graphics.LEFT | Graphics.BOTTOM);
        drawOutlinedText("Нет", 230, 349 + titleTimer - 6, 16775806, 35583, graphics, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void showMenu(int screen, int cursorPos) throws Exception {
        // Menu images and the menuSprite load once, on the first call; later calls only change the
        // cursor and substate.
        if (menuImages == null) {
            menuImages = new Image[6];
            for (int slot = 0; slot < menuImages.length; slot++) {
                menuImages[slot] = loadImage("/menu_" + slot + ".p1");
            }
            menuSprite = new Sprite(menuImages);
            menuSprite.load("/menu.act");
        }
        cursor = (byte) cursorPos;
        menuScreen = (byte) screen;
        // showMenu always switches the game to STATE_MENU, whatever the screen.
        gameState = STATE_MENU;
    }

    private void drawMenu(Graphics graphics, DirectGraphics dgfx) {
        graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuImages[3], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(menuImages[4], 240, 6, Graphics.RIGHT | Graphics.TOP);
        if (menuScreen == 6) {
            graphics.drawImage(menuImages[5], 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (menuScreen == 8) {
            drawOutlinedText("Рекорды", 120, 35, 16775806, 35583, graphics, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText("Новичок", 25, 90, 16757760, 22879, graphics, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText("Ветеран", 25, 120, 16757760, 22879, graphics, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText("Герой", 25, 150, 16757760, 22879, graphics, Graphics.TOP | Graphics.LEFT);
            for (int index = 0; index < highScores.length; index++) {
                // Only the slot that matches difficulty and holds exactly the current score is
                // highlighted, and only when cursor is 1.
                if (difficulty == index && currentScore == highScores[index] && cursor == 1) {
                    drawOutlinedText(String.valueOf(highScores[index]), 220, 90 + index * 30, 16775806, 35583,
                            graphics, Graphics.RIGHT | Graphics.TOP);
                } else {
                    drawOutlinedText(String.valueOf(highScores[index]), 220, 90 + index * 30, 16757760, 22879,
                            graphics, Graphics.RIGHT | Graphics.TOP);
                }
            }
            if (cursor == 1) {
                drawOutlinedText("Текущий счет", 25, 225, 16775806, 35583,
                        graphics, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(String.valueOf(currentScore), 220, 225, 16775806, 35583, graphics, Graphics.RIGHT | Graphics.TOP);
            }
        } else if (menuScreen == 7) {
            drawOutlinedText("Пауза", 120, 106, 16775806, 35583, graphics, Graphics.HCENTER | Graphics.TOP);
        } else if (menuScreen == 4) {
            drawOutlinedText("Установка громкости",
                    120, 71, 16775806, 35583, graphics, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(35583);
            graphics.fillRect(16, 173, 18, 5);
            graphics.fillRect(202, 173, 18, 5);
            graphics.fillRect(209, 167, 5, 18);
            graphics.setColor(16775806);
            graphics.fillRect(17, 174, 16, 3);
            graphics.fillRect(203, 174, 16, 3);
            graphics.fillRect(210, 168, 3, 16);
            // soundVolume runs 0 to 100 in steps of 10, giving ten segments 16 px apart from x = 38.
            // At 30, three segments are filled at 38, 54 and 70, and seven are empty.
            for (int index = 0; index < soundVolume; index += 10) {
                graphics.setColor(2059435);
                graphics.fillRect(38 + index * 16 / 10, 163, 16, 25);
                graphics.setColor(16775806);
                graphics.fillRect(38 + index * 16 / 10 + 2, 165, 12, 21);
            }
            for (int segment = soundVolume; segment < 100; segment += 10) {
                graphics.setColor(22879);
                graphics.fillRect(38 + segment * 16 / 10, 163, 16, 25);
                graphics.setColor(16757760);
                graphics.fillRect(38 + segment * 16 / 10 + 2, 165, 12, 21);
            }
        } else {
            for (int index = 0; index < menuEntries[menuScreen].length; index++) {
                if (cursor == index) {
                    // The highlighted entry uses the frame sixteen past its normal one.
                    menuSprite.drawFrame(menuEntries[menuScreen][index][0] + 15 + 1, menuEntries[menuScreen][index][1], menuEntries[menuScreen][index][2], graphics, dgfx, false, false);
                } else {
                    menuSprite.drawFrame(menuEntries[menuScreen][index][0], menuEntries[menuScreen][index][1], menuEntries[menuScreen][index][2], graphics, dgfx, false, false);
                }
            }
        }
        if (menuScreen == 0 || menuScreen == 1 || menuScreen == 2 || menuScreen == 3 || menuScreen == 4 || menuScreen == 5 || menuScreen == 6) {
            menuSprite.drawFrame(32, 30, 304, graphics, dgfx, false, false);
        }
        if (menuScreen == 0 || menuScreen == 1 || menuScreen == 2 || menuScreen == 3 || menuScreen == 4 || menuScreen == 5 || menuScreen == 7 || menuScreen == 8) {
            menuSprite.drawFrame(33, 205, 304, graphics, dgfx, false, false);
        }
        if (menuScreen == 6) {
            menuSprite.drawFrame(34, 205, 304, graphics, dgfx, false, false);
        }
    }

    // Closing-shutter transition: bars close vertically, a line collapses, then the text is shown
    private void drawWipeTransition(String text, Graphics graphics) {
        graphics.setColor(0);
        if (wipeBarHeight < 160) {
            graphics.fillRect(0, 0, 240, wipeBarHeight);
            graphics.fillRect(0, 320 - wipeBarHeight, 240, wipeBarHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, wipeBarHeight, 240, 1);
            graphics.fillRect(0, 320 - wipeBarHeight, 240, 1);
            // The step starts at 20 and grows by 40 each frame, so wipeBarHeight goes 0, 60, 160. This
            // stage lasts two frames.
            wipeBarStep += 40;
            wipeBarHeight += wipeBarStep;
        } else if (wipeLineInset < 120) {
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            // The horizontal line narrows from both sides. At wipeLineInset 40 it is 160 wide, and at
            // 80 it is 80 wide. The vertical line only appears once its half-height exceeds 2.
            graphics.fillRect(wipeLineInset, 160, 240 - (wipeLineInset << 1), 1);
            int half = wipeLineInset / 40 << 1;
            if (half > 2) {
                graphics.fillRect(120, 160 - half, 1, half << 1);
            }
            wipeLineStep = 40;
            wipeLineInset += wipeLineStep;
        } else {
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (wipeEndTimer < 1) {
                // Pinned at 110: a line 20 wide with a vertical line 8 tall, drawn only on the
                // first frame of this stage.
                wipeLineInset = 110;
                graphics.fillRect(wipeLineInset, 160, 240 - (wipeLineInset << 1), 1);
                int half = wipeLineInset / 40 << 1;
                graphics.fillRect(120, 160 - half, 1, half << 1);
            } else if (wipeEndTimer > 2) {
                graphics.drawString(text, 120, 160 - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
            }
            wipeEndTimer++;
        }
    }

    private void endIntro() {
        // On the first call this only sets transitionMode to 1 and clears transitionTimer.
        // playState 6 is set on a later call once transitionTimer reaches 15.
        if (transitionMode == 0) {
            transitionMode = 1;
            transitionTimer = 0;
        } else if (transitionTimer >= 15) {
            playState = 6;
        }
    }

    /**
     * Replaces every list with a new empty Vector and resets the camera, so nothing from the
     * previous map carries over.
     */
    private void resetLists() {
        introActor = null;
        dialogImages = null;
        playerShots = new Vector<Object>();
        enemyShots = new Vector<Object>();
        enemies = new Vector<Object>();
        debris = new Vector<Object>();
        mapItems = new Vector<Object>();
        sparks = new Vector<Object>();
        mapObjects = new Vector<Object>();
        powerUps = new Vector<Object>();
        spawners = new Vector<Object>();
        Camera.reset();
    }

    // Reads the level tables from /stage/map<N>.bin
    private void loadMap() throws Exception {
        // The file is read strictly in order: twelve interleaved byte pairs, then seven tables,
        // each preceded by a signed short row count. Any change to the order or the row widths
        // misreads every value that follows.
        String path = "/stage/map" + stage + ".bin";
        // An exception while reading leaves assetStream open and assigned, and tables already read
        // keep their new values.
        assetStream = new DataInputStream(openResource(getClass(), path));
        enemyHitPoints = new byte[12];
        enemyDamage = new byte[12];
        for (int index = 0; index < enemyHitPoints.length; index++) {
            enemyHitPoints[index] = assetStream.readByte();
            enemyDamage[index] = assetStream.readByte();
        }
        short platformCount = assetStream.readShort();
        // A count of zero or less stores null rather than an empty array, so readers of each table
        // must check for null.
        if (platformCount > 0) {
            platforms = new short[platformCount][7];
            for (int row = 0; row < platforms.length; row++) {
                for (int col = 0; col < platforms[row].length; col++) {
                    platforms[row][col] = assetStream.readShort();
                }
            }
        } else {
            platforms = null;
        }
        short blockerCount = assetStream.readShort();
        if (blockerCount > 0) {
            blockers = new short[blockerCount][4];
            for (int row = 0; row < blockers.length; row++) {
                for (int col = 0; col < blockers[row].length; col++) {
                    blockers[row][col] = assetStream.readShort();
                }
            }
        } else {
            blockers = null;
        }
        short cameraFloorCount = assetStream.readShort();
        if (cameraFloorCount > 0) {
            cameraFloors = new short[cameraFloorCount][4];
            for (int row = 0; row < cameraFloors.length; row++) {
                for (int col = 0; col < cameraFloors[row].length; col++) {
                    cameraFloors[row][col] = assetStream.readShort();
                }
            }
        } else {
            cameraFloors = null;
        }
        short spawnZoneCount = assetStream.readShort();
        if (spawnZoneCount > 0) {
            spawnZones = new short[spawnZoneCount][];
            for (int row = 0; row < spawnZones.length; row++) {
                // Rows here have their own length, read as a signed byte, so at most 127 entries.
                // A negative length throws NegativeArraySizeException.
                byte rowLength = assetStream.readByte();
                spawnZones[row] = new short[rowLength];
                for (int col = 0; col < spawnZones[row].length; col++) {
                    spawnZones[row][col] = assetStream.readShort();
                }
            }
        } else {
            spawnZones = null;
        }
        short bulletDataCount = assetStream.readShort();
        if (bulletDataCount > 0) {
            bulletData = new short[bulletDataCount][4];
            for (int row = 0; row < bulletData.length; row++) {
                for (int col = 0; col < bulletData[row].length; col++) {
                    bulletData[row][col] = assetStream.readShort();
                }
            }
        } else {
            bulletData = null;
        }
        short cameraZoneCount = assetStream.readShort();
        if (cameraZoneCount > 0) {
            cameraZones = new short[cameraZoneCount][5];
            for (int row = 0; row < cameraZones.length; row++) {
                for (int col = 0; col < cameraZones[row].length; col++) {
                    cameraZones[row][col] = assetStream.readShort();
                }
            }
            // Only set when camera zones exist; otherwise the value from the previous map stays.
            cameraZoneIndex = cameraZones.length - 1;
        } else {
            cameraZones = null;
        }
        short powerUpSpawnCount = assetStream.readShort();
        if (powerUpSpawnCount > 0) {
            powerUpSpawns = new short[powerUpSpawnCount][7];
            for (int row = 0; row < powerUpSpawns.length; row++) {
                for (int col = 0; col < powerUpSpawns[row].length; col++) {
                    powerUpSpawns[row][col] = assetStream.readShort();
                }
            }
        } else {
            powerUpSpawns = null;
        }
        assetStream.close();
        assetStream = null;
    }

    private void loadStage() throws Exception {
        // Allocates a large buffer before loading the stage
        (new byte[204800])[0] = 0;
        resetLists();
        // Stages 1, 2 and 4 read a map and stage files; stage 3 builds its layout in code. Any
        // other stage loads nothing here but still reaches the per-stage tables below, which
        // throw for values above 4.
        switch (stage) {
            case 1: {
                loadMap();
                // Only stage 1 zeroes weapon and spareWeapon; other stages keep the values they had.
                weapon = 0;
                spareWeapon = 0;
                generateStars(64, 240, 240, 25);
                Image enemy1Image = this.loadImage("/enemy1.p1");
                Image enemy2Image = this.loadImage("/enemy2.p1");
                Image enemy3Image = this.loadImage("/enemy3.p1");
                Image enemy5Image = this.loadImage("/enemy5.p1");
                Image enemy7Image = this.loadImage("/enemy7.p1");
                this.enemySprites[1] = new Sprite(new Image[]{enemy1Image});
                this.enemySprites[2] = new Sprite(new Image[]{enemy2Image});
                this.enemySprites[3] = new Sprite(new Image[]{enemy3Image});
                this.enemySprites[5] = new Sprite(new Image[]{enemy5Image});
                this.enemySprites[7] = new Sprite(new Image[]{enemy7Image});
                this.enemySprites[1].load("/enemy1.act");
                this.enemySprites[2].load("/enemy2.act");
                this.enemySprites[3].load("/enemy3.act");
                this.enemySprites[5].load("/enemy5.act");
                this.enemySprites[7].load("/enemy1.act");
                Image bossImage = this.loadImage("/boss1.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.load("/boss1.act");
                this.boss = new Actor(this.bossSprite);
                // Positions are in 1/1024 units: 5560320 is 5430 << 10 and 235520 is 230 << 10.
                this.boss.setX(5560320);
                this.boss.setY(235520);
                // Counted back from the end of platforms, so platforms must already hold at least
                // five rows by this point.
                this.boss.platformIndex = (short)(this.platforms.length - 5);
                this.boss.kind = 1;
                this.boss.health = 340;
                this.bossPhase = 0;
                this.aiStep = 0;
                this.bossPatternRow = 0;
                Image item1Image = this.loadImage("/item1.p1");
                this.mapObjectSprites[1] = new Sprite(new Image[]{item1Image});
                this.mapObjectSprites[1].load("/item1.act");
                // The path is built from stage, so stage 1 reads "/stage/ef1.p1".
                Image spawnerImage = this.loadImage("/stage/ef" + this.stage + ".p1");
                Sprite spawnerSprite = new Sprite(new Image[]{spawnerImage});
                spawnerSprite.load("/stage/ef" + this.stage + ".act");
                // x, y, then six data values per stage effect
                short[][] spawnerTable = new short[][]{{1651, 772, 1, 3, 4, 2, -10, 10}, {4346, 592, 1, 3, 4, 2, 0, -10}, {4585, 592, 1, 3, 4, 2, 10, -10}};

                for(int row = 0; row < spawnerTable.length; ++row) {
                    Effect spawner = new Effect(spawnerSprite);
                    // Table coordinates are whole units; shifting by 10 gives the 1/1024 units
                    // setX expects, so 1651 becomes 1690624.
                    spawner.setX(spawnerTable[row][0] << 10);
                    spawner.setY(spawnerTable[row][1] << 10);
                    spawner.setAnimation(2, 0, 0, false, false);
                    // Columns 2 to 7 are copied, so every table row needs at least eight values or
                    // the copy throws.
                    spawner.data = new short[6];

                    for(int col = 0; col < spawner.data.length; ++col) {
                        spawner.data[col] = spawnerTable[row][col + 2];
                    }

                    this.spawners.addElement(spawner);
                }

                // Slot 0 takes the stage's .mtp file and slot 1 its .map file, for example
                // "/stage/1.mtp" and "/stage/1.map".
                Camera.load(0, "/stage/" + this.stage + ".mtp", assetStream, this.getClass());
                Camera.load(1, "/stage/" + this.stage + ".map", assetStream, this.getClass());
                break;
            }
            case 2: {
                loadMap();
                generateStars(64, 240, 240, 25);
                Image enemy3Image = this.loadImage("/enemy3.p1");
                Image enemy4Image = this.loadImage("/enemy4.p1");
                Image enemy5Image = this.loadImage("/enemy5.p1");
                Image enemy8Image = this.loadImage("/enemy8.p1");
                this.enemySprites[3] = new Sprite(new Image[]{enemy3Image});
                this.enemySprites[4] = new Sprite(new Image[]{enemy4Image});
                this.enemySprites[5] = new Sprite(new Image[]{enemy5Image});
                this.enemySprites[8] = new Sprite(new Image[]{enemy8Image});
                this.enemySprites[3].load("/enemy3.act");
                this.enemySprites[4].load("/enemy4.act");
                this.enemySprites[5].load("/enemy5.act");
                this.enemySprites[8].load("/enemy8.act");
                Image bossImage = this.loadImage("/boss2.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.load("/boss2.act");
                this.boss = new Actor(this.bossSprite);
                // 5836800 is 5700 << 10 and 122880 is 120 << 10.
                this.boss.setX(5836800);
                this.boss.setY(122880);
                this.boss.platformIndex = 32;
                this.boss.kind = 2;
                this.boss.health = 330;
                this.bossPhase = 0;
                this.aiStep = 0;
                this.bossPatternRow = 0;
                this.boss.state = -1;
                this.boss.setAnimation(1, 0, 22, false, false);
                this.boss.data = new short[2];
                Image item1Image = this.loadImage("/item1.p1");
                Image item2Image = this.loadImage("/item2.p1");
                this.mapObjectSprites[1] = new Sprite(new Image[]{item1Image});
                this.mapObjectSprites[2] = new Sprite(new Image[]{item2Image});
                this.mapObjectSprites[1].load("/item1.act");
                this.mapObjectSprites[2].load("/item2.act");
                Image item0Image = this.loadImage("/item0.p1");
                this.itemSprite = new Sprite(new Image[]{item0Image});
                this.itemSprite.load("/item0.act");
                Camera.load(0, "/stage/" + this.stage + ".mtp", assetStream, this.getClass());
                Camera.load(1, "/stage/" + this.stage + ".map", assetStream, this.getClass());
                break;
            }
            case 3: {
                generateStars(64, 240, 240, 25);
                scrollVelX = 0;
                scrollVelY = 0;
                // These copies run after scrollVelX and scrollVelY are zeroed, so both values start at 0.
                targetScrollVelX = scrollVelX;
                targetScrollVelY = scrollVelY;
                tileScrollX = 0;
                tileScrollY = -60;
                this.scriptTime = 0;
                scriptIndex = 0;
                lastPlatformSlot = 0;
                respawnPlatformDelay = 0;
                respawnPlatform = 0;
                nextRespawnPlatform = 0;
                edgeTileFill = 3;
                floorOffset = 100;
                floorDirection = 0;
                floorDropDelay = 0;
                movingPlatforms = new Vector();
                circlingPlatforms = new Vector();
                slidingBlocks = new Vector();
                // Stage 3 does not call loadMap; it allocates its own twelve platforms of seven
                // values each.
                platforms = new short[12][7];
                // runLevelScript reads this as the starting health of each enemy it spawns,
                // indexed by kind.
                this.enemyHitPoints = new byte[]{4, 1, 3, 1, 1, 5, 5, 10, 30, 20, 3, 5};
                this.enemyDamage = new byte[]{5, 15, 15, 1, 15, 5, 5, 10, 30, 20, 30, 5};
                // Rows are kept in ascending order of their first value. Row length follows the
                // second value: 4 has five entries, 1 has seven, 2 has nine, and 3, 5, 7 and 9
                // have four.
                this.levelScript = new short[][]{{0, 7, 1, 2}, {0, 5, -12, 0}, {5, 4, 250, 40, 1}, {5, 4, 250, 180, 1},
                        {8, 1, 250, 60, -3, 4, 1}, {10, 4, 250, 40, 1}, {10, 4, 250, 180, 1}, {15, 4, 250, 40, 1},
                        {15, 4, 250, 180, 1}, {20, 4, 250, 40, 1}, {20, 4, 250, 180, 1}, {20, 4, -10, 110, 1},
                        {25, 4, -10, 110, 1}, {30, 4, -10, 110, 1}, {50, 4, -10, 40, 1}, {55, 4, -10, 40, 1},
                        {60, 4, -10, 40, 1}, {65, 4, -10, 40, 1}, {65, 1, -90, 130, 5, 3, 2}, {70, 4, 250, 40, 1},
                        {75, 4, 250, 40, 1}, {80, 4, 250, 40, 1}, {85, 4, 250, 40, 1}, {85, 1, 250, 200, -3, 5, 3},
                        {90, 9, -20, 190}, {100, 9, 260, 50}, {120, 5, -30, 0}, {130, 4, -10, -30, 3},
                        {132, 4, 250, -30, 3}, {135, 4, -10, -30, 3}, {137, 4, 250, -30, 3}, {140, 4, -10, -30, 3},
                        {142, 4, 250, -30, 3}, {145, 1, -150, 130, 5, 5, 4}, {150, 9, 260, 50}, {150, 9, -20, 50},
                        {180, 1, 250, 60, -5, 4, 5}, {200, 1, -120, 200, 4, 4, 6}, {230, 4, 250, 180, 1},
                        {235, 4, 250, 180, 1}, {235, 1, 250, 130, -4, 4, 3}, {240, 4, 250, 180, 1},
                        {245, 4, 250, 180, 1}, {250, 9, -20, 50}, {250, 9, -20, 120}, {250, 9, -20, 190},
                        {290, 1, 250, 200, -7, 5, 4}, {315, 1, 250, 130, -7, 5, 4}, {340, 1, 250, 60, -7, 5, 4},
                        {340, 4, 250, 270, 2}, {345, 4, 250, 270, 2}, {345, 7, 5, 5}, {350, 4, 250, 270, 2},
                        {360, 1, 250, 200, -7, 4, 4}, {385, 1, 250, 130, -7, 4, 4}, {410, 1, 250, 60, -7, 4, 4},
                        {410, 9, 260, 190}, {410, 4, 250, 270, 2}, {415, 4, 250, 270, 2}, {420, 4, 250, 270, 2},
                        {435, 1, 250, 200, -7, 3, 4}, {455, 1, 250, 130, -7, 3, 4}, {470, 1, 250, 130, -3, 5, 3},
                        {475, 1, 250, 60, -7, 3, 4}, {480, 5, -18, 0}, {505, 3, 21, 2}, {512, 3, 21, 2},
                        {520, 3, 83, 1}, {532, 3, 83, 1}, {537, 1, 250, 130, -3, 5, 5}, {540, 3, 21, 2},
                        {550, 3, 83, 1}, {560, 3, 21, 2}, {575, 3, 83, 1}, {590, 3, 21, 2},
                        {604, 1, 250, 130, -3, 4, 7}, {605, 3, 83, 1}, {615, 3, 21, 2}, {625, 3, 83, 1},
                        {645, 3, 83, 1}, {661, 1, 250, 130, -3, 5, 8}, {665, 3, 83, 1}, {675, 3, 21, 2},
                        {680, 3, 83, 1}, {702, 3, 83, 1}, {706, 7, 1, 6}, {706, 5, -12, 12},
                        {706, 2, 120, -50, 8, 90, 45, 2, 2}, {706, 2, 120, -50, 8, 270, 45, 2, 3}, {766, 5, 0, 18},
                        {786, 2, 60, -70, -6, 0, 60, 2, 4}, {786, 2, 60, -70, -6, 180, 60, 2, 5},
                        {786, 2, 60, -70, -6, 90, 60, 2, 4}, {786, 2, 60, -70, -6, 270, 60, 2, 5},
                        {846, 9, 260, 190}, {866, 2, 180, -50, 8, 90, 45, 3, 6},
                        {866, 2, 180, -50, 8, 270, 45, 3, 7}, {916, 2, 120, -50, 6, 90, 45, 4, 8},
                        {916, 2, 120, -50, 6, 270, 45, 4, 9}, {926, 9, -20, 50}, {956, 2, 60, -70, -6, 0, 60, 4, 1},
                        {956, 2, 60, -70, -6, 180, 60, 4, 2}, {956, 2, 60, -70, -6, 90, 60, 4, 3},
                        {956, 2, 60, -70, -6, 270, 60, 4, 4}, {981, 5, 0, 28},
                        {1001, 2, 120, -50, -10, 0, 45, 4, 9}, {1001, 2, 120, -50, -10, 180, 45, 4, 0},
                        {1026, 9, 260, 120}, {1031, 2, 180, -50, 10, 0, 45, 4, 4},
                        {1031, 2, 180, -50, 10, 180, 45, 4, 5}, {1061, 2, 120, -50, -10, 0, 45, 4, 6},
                        {1061, 2, 120, -50, -10, 180, 45, 4, 7}, {1091, 2, 60, -50, 10, 0, 45, 4, 8},
                        {1091, 2, 60, -50, 10, 180, 45, 4, 9}, {1121, 2, 120, -50, 10, 0, 45, 4, 1},
                        {1121, 2, 120, -50, 10, 180, 45, 4, 2}, {1126, 9, -20, 50},
                        {1151, 2, 180, -50, -10, 0, 45, 4, 3}, {1151, 2, 180, -50, -10, 180, 45, 4, 4},
                        {1186, 2, 120, -90, -3, 0, 80, 4, 1}, {1186, 2, 120, -90, -3, 180, 80, 4, 2},
                        {1186, 2, 120, -90, -3, 90, 80, 4, 3}, {1186, 2, 120, -90, -3, 270, 80, 4, 4},
                        {1186, 5, 0, 18}, {1186, 7, 2, 6}};
                // Uses the shared static images array, which must already hold at least nine
                // entries.
                this.platformSprite = new Sprite(new Image[]{images[8]});
                this.platformSprite.load("/8.act");
                Image enemy4Image = this.loadImage("/enemy4.p1");
                Image enemy9Image = this.loadImage("/enemy9.p1");
                Image enemy10Image = this.loadImage("/enemy10.p1");
                this.enemySprites[4] = new Sprite(new Image[]{enemy4Image});
                this.enemySprites[9] = new Sprite(new Image[]{enemy9Image});
                this.enemySprites[10] = new Sprite(new Image[]{enemy10Image});
                this.enemySprites[4].load("/enemy4.act");
                this.enemySprites[9].load("/enemy9.act");
                this.enemySprites[10].load("/enemy10.act");
                Image bossImage = this.loadImage("/boss3.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.load("/boss3.act");
                this.boss = new Actor(this.bossSprite);
                this.boss.state = 1;
                this.boss.kind = 3;
                this.boss.health = 70;
                this.boss.setAnimation(2, 0, 0, false, false);
                this.boss.setX(480 << 10);
                this.boss.setY(640 << 10);
                this.boss.data = new short[4];
                this.bossPhase = 0;
                // Unlike stages 1 and 2, this boss has no platform link.
                this.boss.platformIndex = -1;
                // Six sequences of six tile values each, set only for stage 3.
                Camera.tiles = new byte[][]{{1, 2, 3, 4, 5, 6}, {1, 2, 3, 9, 10, 11}, {1, 2, 3, 12, 13, 14},
                        {1, 2, 7, 4, 5, 6}, {1, 2, 3, 7, 3, 3}, {1, 2, 3, 4, 5, 4}};
                break;
            }
            case 4: {
                loadMap();
                Image enemy1Image = this.loadImage("/enemy1.p1");
                Image enemy2Image = this.loadImage("/enemy2.p1");
                Image enemy3Image = this.loadImage("/enemy3.p1");
                Image enemy5Image = this.loadImage("/enemy5.p1");
                Image enemy7Image = this.loadImage("/enemy7.p1");
                Image enemy8Image = this.loadImage("/enemy8.p1");
                this.enemySprites[1] = new Sprite(new Image[]{enemy1Image});
                this.enemySprites[2] = new Sprite(new Image[]{enemy2Image});
                this.enemySprites[3] = new Sprite(new Image[]{enemy3Image});
                this.enemySprites[5] = new Sprite(new Image[]{enemy5Image});
                this.enemySprites[7] = new Sprite(new Image[]{enemy7Image});
                this.enemySprites[8] = new Sprite(new Image[]{enemy8Image});
                this.enemySprites[1].load("/enemy1.act");
                this.enemySprites[2].load("/enemy2.act");
                this.enemySprites[3].load("/enemy3.act");
                this.enemySprites[5].load("/enemy5.act");
                this.enemySprites[7].load("/enemy1.act");
                this.enemySprites[8].load("/enemy8.act");
                Image bossImage = this.loadImage("/boss4.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.load("/boss4.act");
                this.boss = new Actor(this.bossSprite);
                this.boss.kind = 4;
                this.boss.health = 150;
                // 1105920 is 1080 << 10 and 104448 is 102 << 10; the boss parts below start at the
                // same point.
                this.boss.setX(1105920);
                this.boss.setY(104448);
                this.bossPhase = 0;
                this.bossPatternRow = 0;
                this.boss.setAnimation(2, 0, 0, false, false);
                // The part loop reads only the first five entries, one per part. Entries 0, 3 and
                // 4 are -1, so those parts get no animation. The array must be at least as long as
                // bossParts.
                this.boss.data = new short[]{-1, 10, 16, -1, -1, 100, 100};
                this.bossParts = new Actor[5];

                // Boss parts share the boss sprite; a negative link leaves the part without an animation
                for(int part = 0; part < this.bossParts.length; ++part) {
                    this.bossParts[part] = new Actor(this.bossSprite);
                    this.bossParts[part].setX(1105920);
                    this.bossParts[part].setY(104448);
                    if (this.boss.data[part] >= 0) {
                        this.bossParts[part].setAnimation(2, 0, (byte)this.boss.data[part], false, false);
                    }
                }

                // eye is static and only stage 4 assigns it here, so it keeps its value across
                // later loads.
                eye = new Eye(this.loadImage("/eye.p1"), true);
                this.boss.state = 0;
                this.boss.status = 2;
                this.boss.platformIndex = -1;
                this.aiStep = 0;
                Image item1Image = this.loadImage("/item1.p1");
                Image item3Image = this.loadImage("/item3.p1");
                Image item4Image = this.loadImage("/item4.p1");
                this.mapObjectSprites[1] = new Sprite(new Image[]{item1Image});
                this.mapObjectSprites[3] = new Sprite(new Image[]{item3Image});
                this.mapObjectSprites[4] = new Sprite(new Image[]{item4Image});
                this.mapObjectSprites[1].load("/item1.act");
                this.mapObjectSprites[3].load("/item3.act");
                this.mapObjectSprites[4].load("/item4.act");
                Image spawnerImage = this.loadImage("/stage/ef" + this.stage + ".p1");
                Sprite spawnerSprite = new Sprite(new Image[]{spawnerImage});
                spawnerSprite.load("/stage/ef" + this.stage + ".act");
                // x, y, then six data values per stage effect
                short[][] spawnerTable = new short[][]{{270, 2823, 1, 3, 2, 2, 0, 30}, {810, 2823, 1, 3, 2, 2, -2, 30}, {510, 2373, 1, 3, 2, 2, 2, 30}, {270, 2373, 1, 3, 2, 2, 0, 30}, {570, 1653, 1, 3, 2, 2, 0, 30}};

                // Same layout as stage 1: x and y in whole units, then six data values copied into
                // each effect.
                for(int row = 0; row < spawnerTable.length; ++row) {
                    Effect spawner = new Effect(spawnerSprite);
                    spawner.setX(spawnerTable[row][0] << 10);
                    spawner.setY(spawnerTable[row][1] << 10);
                    spawner.setAnimation(2, 0, 0, false, false);
                    spawner.data = new short[6];

                    for(int col = 0; col < spawner.data.length; ++col) {
                        spawner.data[col] = spawnerTable[row][col + 2];
                    }

                    this.spawners.addElement(spawner);
                }

                Camera.load(0, "/stage/" + this.stage + ".mtp", assetStream, this.getClass());
                Camera.load(1, "/stage/" + this.stage + ".map", assetStream, this.getClass());
                break;
            }
            default:
                break;
        }

        this.loadStageImages();
        // Stage 3 loads no map here, so the list can be null or empty, and the spawn and
        // map object setup is then skipped.
        if (Camera.entities != null && Camera.entities.size() > 0) {
            // Kinds 1..11 are enemies, 13..16 mapObjects, 12 map items (drawn only)
            for(int index = 0; index < Camera.entities.size(); ++index) {
                Effect entity = (Effect)Camera.entities.elementAt(index);
                if (entity.kind > 0 && entity.kind < 12) {
                    // The sprite for this kind must have been loaded by the current stage's case;
                    // a kind not loaded there gets whatever enemySprites already holds at that
                    // slot.
                    Actor enemy = new Actor(this.enemySprites[entity.kind]);
                    enemy.setX(entity.getFixedX());
                    enemy.setY(entity.getFixedY());
                    enemy.platformIndex = -1;
                    enemy.kind = entity.kind;
                    // Health is read from enemyHitPoints by kind, so that array needs at least twelve
                    // entries; loadMap reads twelve.
                    enemy.health = this.enemyHitPoints[entity.kind];
                    enemy.state = MODE_IDLE;
                    enemy.status = 0;
                    this.enemies.addElement(enemy);
                } else if (entity.kind > 12 && entity.kind < 17) {
                    // Kinds 13 to 16 map to mapObjectSprites slots 1 to 4; a slot the current stage did
                    // not load keeps its earlier sprite.
                    entity.sprite = this.mapObjectSprites[entity.kind - 12];
                    this.mapObjects.addElement(entity);
                } else if (entity.kind == 12) {
                    // Only stage 2 loads itemSprite in this method, so map items in other stages get
                    // whatever itemSprite already holds.
                    entity.sprite = this.itemSprite;
                    entity.setAnimation(2, 0, entity.param, false, false);
                    this.mapItems.addElement(entity);
                }
            }

            // Emptying and nulling the list makes the spawning above run once per loaded map; a
            // later call finds null and skips the whole block.
            Camera.entities.removeAllElements();
            Camera.entities = null;
            // Indexed by stage, with slot 0 null because stages start at 1. The whole table is
            // built whatever the stage, so platforms must be non-null here even when the current
            // stage's row does not use it. Platform indices count back from the end, so they
            // follow the length of platforms.
            short[][][] mapObjectData = new short[][][]{null,
                    {{1, (short)(this.platforms.length - 3), 4960, 646, 4960, 510, 0, 0, 1},
                    {1, (short)(this.platforms.length - 2), 4948, 265, 5025, 265, 0, 0, 1},
                    {1, (short)(this.platforms.length - 1), 4907, 439, 4907, 300, 0, 0, 1}},
                    {{1, (short)(this.platforms.length - 8)}, {1, (short)(this.platforms.length - 7)},
                    {1, (short)(this.platforms.length - 10), 3030, 210, 3120, 210, 0, 0, 2},
                    {1, (short)(this.platforms.length - 9), 4110, 210, 4200, 210, 0, 0, 5}, {1, (short)(this.platforms.length - 6)},
                    {1, (short)(this.platforms.length - 5)}, {1, (short)(this.platforms.length - 4)},
                    {1, (short)(this.platforms.length - 17), 3150, 180, 3240, 180, 0, 0, 2},
                    {1, (short)(this.platforms.length - 16), 3270, 210, 3360, 210, 0, 0, 5},
                    {1, (short)(this.platforms.length - 15), 3390, 180, 3480, 180, 0, 0, 2},
                    {1, (short)(this.platforms.length - 14), 3510, 210, 3600, 210, 0, 0, 5},
                    {1, (short)(this.platforms.length - 13), 3660, 210, 3750, 210, 0, 0, 5},
                    {1, (short)(this.platforms.length - 12), 3810, 210, 3900, 210, 0, 0, 5},
                    {1, (short)(this.platforms.length - 11), 3960, 210, 4050, 210, 0, 0, 2}}, new short[0][],
                    {{1, 5, 18, 0}, {1, 2, 12, 2}, {1, 5, 18, 0}, {1, 6, 12, 3}, {1, 6, 12, 4}, {1, 2, 18, 8},
                    {1, 2, 18, 0}, {1, 2, 12, 7}, {1, 5, 18, 6}, {1, 2, 12, 4}, {1, 5, 12, 2}, {1, 2, 12, 3},
                    {1, (short)(this.platforms.length - 6), 840, 1620, 840, 1500, 0, 0, 1},
                    {1, (short)(this.platforms.length - 5), 840, 750, 840, 630, 0, 0, 1}, {1, 6, 12, 0}, {1, 6, 12, 6},
                    {1, 6, 12, 6}, new short[0], {0, (short)(this.platforms.length - 4), 840, 1470, 840, 1290, 0, 0, 1},
                    {1, (short)(this.platforms.length - 3), 840, 1230, 840, 1080, 0, 0, 1},
                    {0, (short)(this.platforms.length - 2), 870, 600, 870, 465, 0, 0, 1},
                    {0, (short)(this.platforms.length - 1), 840, 450, 840, 300, 0, 0, 1}}};

            for(int index = 0; index < this.mapObjects.size(); ++index) {
                Effect mapObject = (Effect)this.mapObjects.elementAt(index);
                // The row is picked by the map object's position in mapObjects, so mapObjects must
                // arrive from Camera.entities in the same order as this stage's rows. There must
                // be no more mapObjects than rows; stage 3 has an empty row, so any map object
                // there throws.
                mapObject.data = mapObjectData[this.stage][index];
                // Kind 13 takes its direction from data[8] and so needs a full nine-value row, kind 15
                // takes it from data[1], and kinds 14 and 16 leave direction untouched. For stage 1's
                // first row, direction becomes 1.
                switch(mapObject.kind - 12) {
                    case 1:
                        mapObject.direction = mapObject.data[8];
                        break;
                    case 3:
                        mapObject.direction = mapObject.data[1];
                        break;
                    default:
                        break;
                }
            }
        }

        // Both tables are indexed by stage. Every stage from 1 to 4 maps to area 1, so the player
        // always loads "/player_1.p1" here.
        int[] areaByStage = new int[]{0, 1, 1, 1, 1};
        // Stage 2 has the low gravity 1, while stages 1, 3 and 4 have 6.
        byte[] gravityByStage = new byte[]{0, 6, 1, 6, 6};
        this.playerSpriteIndex = areaByStage[this.stage];
        Image playerImage = this.loadImage("/player_" + this.playerSpriteIndex + ".p1");
        Sprite playerSprite = new Sprite(new Image[]{playerImage});
        playerSprite.load("/player_" + this.playerSpriteIndex + ".act");
        this.player = new Actor(playerSprite);
        // Lives reset only on stage 1, to 30 once the cheat code was entered or 5 otherwise; later stages carry the
        // count over.
        this.lives = this.stage == 1 ? (this.isCheatActivated() ? 30 : 5) : this.lives;
        // Health refills to maxHealth on every stage load.
        this.player.health = this.maxHealth;
        // A larger bomb count is kept; anything below 3 is raised to 3.
        this.bombCount = Math.max(this.bombCount, 3);
        this.gravityStep = gravityByStage[this.stage];
        // This runs before the assignments below, so those fields end with the values set here
        // whatever resetState leaves in them.
        this.resetState();
        this.bombCooldown = 0;
        this.shakeTimer = 0;
        this.onScreenEnemyCount = 0;
        this.gravityShiftTimer = 0;
        this.fadeLevel = 0;
        this.pendingFallDamage = -1;
        this.pendingPoints = 0;
        this.extraLifeTimer = 0;
        this.scoreBlink = 0;
        this.stagePoints = 0;
        this.stageFrames = 0;
        this.panelWidth = 2;
        this.panelHeight = 1;
    }

    private void loadStageImages() throws Exception {
        int[] backgroundCounts = {0, 1, 1, 1, 1};
        int[] middleCounts = {0, 2, 1, 1, 0};
        int[] itemFileCounts = {0, 2, 2, 0, 1};

        for (int i = 0; i < itemFileCounts[this.stage]; ++i) {
            Camera.loadItems(2, "/stage/" + this.stage + "_" + i + ".itm", assetStream, getClass());
        }

        this.backgroundImages = new Image[backgroundCounts[this.stage]];
        this.middleImages = new Image[middleCounts[this.stage]];

        for (int i = 0; i < this.backgroundImages.length; ++i) {
            this.backgroundImages[i] = loadImage("/stage/" + this.stage + "_b_" + i + ".p1");
        }
        for (int i = 0; i < this.middleImages.length; ++i) {
            this.middleImages[i] = loadImage("/stage/" + this.stage + "_m_" + i + ".p1");
        }
    }

    private void initStage() {
        int[] tileXs = {0, 11, 31, 0, 6};
        int[] tileYs = {0, 25, 0, 0, 88};
        byte[] playerFacings = {0, 5, 5, 5, 5};
        short[] playerX = {0, 300, 900, -260, 30};
        short[] playerY = {0, 950, 186, 120, 2827};
        short[] playerPlatforms = {0, 0, 31, 0, 0};
        byte[] playerActions = {0, 0, 2, 0, 2};

        this.player.setX(playerX[this.stage] << 10);
        this.player.setY(playerY[this.stage] << 10);
        this.player.direction = (short) playerFacings[this.stage];
        this.player.platformIndex = playerPlatforms[this.stage];
        this.player.setAnimation(2, 0, playerActions[this.stage], false, false);
        Camera.x = tileXs[this.stage] * Camera.tileWidth;
        Camera.y = tileYs[this.stage] * Camera.tileHeight;

        this.textProgress = 0;

        switch (this.stage) {
            case 1:
                Sprite spr = new Sprite(new Image[]{images[4]});
                spr.load("/4.act");
                this.introActor = new Actor(spr);
                this.introActor.setX(360 << 10);
                this.introActor.setY(870 << 10);
                this.introActor.setAnimation(2, 0, 0, false, false);
                this.introActor.platformIndex = -1;
                break;
            case 3:
                short[] firstPlatform = {-320, 130, 30, 4, 0, 0};
                this.movingPlatforms.addElement(firstPlatform);
                short[][] extraPlatforms = {
                        {-20, 130, 30, 4, 0, 0}, {-140, 90, 30, 4, 0, 0},
                        {-200, 170, 30, 4, 0, 0}, {-800, 90, 30, 4, 0, 0}, {-740, 170, 30, 4, 0, 0}
                };

                for (int i = 0; i < extraPlatforms.length; ++i) {
                    this.movingPlatforms.addElement(extraPlatforms[i]);
                }

                this.platforms[0] = new short[]{
                        firstPlatform[0],
                        (short) (firstPlatform[1] + 3),
                        -1,
                        (short) (firstPlatform[0] + firstPlatform[3] * 30),
                        (short) (firstPlatform[1] + 3),
                        -1, 1
                };
        }

    }

    private void setupLevel() {
        this.resetState();

        int[] tileXs = {0, 0, 0, 0, 0};
        int[] tileYs = {0, 25, 0, 0, 88};
        byte[] playerFacings = {0, 5, 5, 5, 5};
        short[] playerX = {0, 30, 30, 10, 30};
        short[] playerY = {0, 950, 156, 133, 2857};
        short[] playerPlatforms = {0, 0, 0, 0, 0};

        this.player.setX(playerX[this.stage] << 10);
        this.player.setY(playerY[this.stage] << 10);
        this.player.direction = (short) playerFacings[this.stage];
        this.player.platformIndex = playerPlatforms[this.stage];
        Camera.x = tileXs[this.stage] * Camera.tileWidth;
        Camera.y = tileYs[this.stage] * Camera.tileHeight;
    }

    private void resetState() {
        this.dropByte = 0;
        this.fireStart = 0L;
        this.autoFireOn = true;
        this.invulnerableTimer = 0;
        this.player.setPreviousPosition(this.player.getFixedX(), this.player.getFixedY());
        this.player.setVelX(0);
        this.player.setVelY(0);
        this.player.state = MODE_IDLE;
        this.aimInput = 0;
        this.respawnTimer = 0;
        this.swapCooldown = 0;
        this.hudFaceTimer = 0;
        this.player.counter = 0;
        this.jumpQueued = false;
        this.gameplayActive = true;
        this.clearTimer = 0;
    }

    private void generateStars(int count, int xRange, int yRange, int rareChance) {
        this.stars = new short[count][3];

        for (int i = 0; i < this.stars.length; ++i) {
            this.stars[i][0] = (short) randomBelow(xRange);
            this.stars[i][1] = (short) randomBelow(yRange);
            this.stars[i][2] = (short) (randomBelow(100) < rareChance ? 3 + randomBelow(3) : randomBelow(3));
        }
    }

    private void startGameOver() {
        this.resetWipe();
        playState = 4;
    }

    private void clearEnemies() {
        if (this.enemies != null && this.enemies.size() > 0) {
            for (int i = 0; i < this.enemies.size(); ++i) {
                this.explodeSprite((Actor) this.enemies.elementAt(i), (byte) 1);
            }
        }

        this.enemyShots.removeAllElements();
        this.fireStart = -1L;
        this.autoFireOn = false;
    }

    private void resetWipe() {
        this.wipeEndTimer = 0;
        this.wipeLineInset = 0;
        this.wipeBarHeight = 0;
        this.wipeLineStep = 0;
        this.wipeBarStep = 20;
    }

    private void startStage(int stage) {
        this.stage = stage;
        this.currentScore = 0;
        this.wipeEndTimer = 2;
        this.wipeLineInset = 120;
        this.wipeBarHeight = 160;
        playState = 0;
        gameState = STATE_PLAY;
    }

    private void drawBackdrop(Graphics graphics, int originX, int originY) {
        switch (this.stage) {
            case 1:
            case 2:
                graphics.setColor(200230);
                graphics.fillRect(originX, originY, 240, 240);
                this.fillGradient(originX, originY, 240, 53, 35, 53, 71, 3, 14, 38, 26, graphics);
                this.drawStars(graphics, originX, originY);
                graphics.drawImage(this.backgroundImages[0], 70 + originX, 20 + originY, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                graphics.setColor(200230);
                graphics.fillRect(originX, originY, 240, 240);
                this.drawStars(graphics, originX, originY);
                graphics.drawImage(this.backgroundImages[0], 170 + originX, 20 + originY, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);

                for (int row = 0; row < 240; row += Camera.tileHeight) {
                    graphics.drawImage(this.backgroundImages[0], originX, row + originY, Graphics.TOP | Graphics.LEFT);

                    for (int col = Camera.tileWidth; col < 240 - Camera.tileWidth; col += Camera.tileWidth) {
                        graphics.drawImage(this.backgroundImages[0], col + originX, row + originY, Graphics.TOP | Graphics.LEFT);
                    }
                }
        }
    }

    private void drawScrolling(Graphics graphics, int offsetX, int offsetY) {
        int scrollX;

        switch (this.stage) {
            case 1:
                scrollX = offsetX + Camera.x / 8;
                int[] waveOffsets = {-1, -1, -1, -1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0};

                graphics.drawImage(this.middleImages[1], scrollX / 240 * 240 + 55 - scrollX,
                        80 + waveOffsets[(int) frameCounter % waveOffsets.length], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.middleImages[1], (1 + scrollX / 240) * 240 + 55 - scrollX,
                        80 + waveOffsets[(int) frameCounter % waveOffsets.length], Graphics.TOP | Graphics.LEFT);

                graphics.drawImage(this.middleImages[1], scrollX / 240 * 240 + 180 - scrollX,
                        90 + waveOffsets[(int) (frameCounter + 2L) % waveOffsets.length], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.middleImages[1], (1 + scrollX / 240) * 240 + 180 - scrollX,
                        90 + waveOffsets[(int) (frameCounter + 2L) % waveOffsets.length], Graphics.TOP | Graphics.LEFT);

                for (int step = 0; step < 360; step += 120) {
                    int drawX = step - scrollX % 120;
                    graphics.drawImage(this.middleImages[0], drawX, 240 + offsetY, Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            case 2:
                scrollX = offsetX + Camera.x / 8;

                for (int step = 0; step < 480; step += 240) {
                    int drawX = step - scrollX % 240;
                    graphics.drawImage(this.middleImages[0], drawX, 240 + offsetY, Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            case 3:
                if (playState == 2) {
                    for (int row = offsetY; row < 240; row += 60) {
                        graphics.drawImage(this.middleImages[0], 138, row, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.drawImage(images[10], 112, offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    for (int row = 0; row < Camera.tiles.length; ++row) {
                        for (int col = 0; col < Camera.tiles[0].length; ++col) {
                            graphics.setClip(this.tileScrollX + col * 60 + offsetX, this.tileScrollY + row * 60 + offsetY, 60, 60);
                            graphics.drawImage(this.middleImages[0],
                                    this.tileScrollX + col * 60 - (Camera.tiles[row][col] - 1) * 60 + offsetX,
                                    this.tileScrollY + row * 60 + offsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    this.tileScrollX += this.scrollVelX >> 10;
                    this.tileScrollY += this.scrollVelY >> 10;

                    int col;
                    if (this.tileScrollX < -60) {
                        this.tileScrollX += 60;

                        for (int row = Camera.tiles.length - 1; row >= 0; --row) {
                            for (col = 0; col < Camera.tiles[0].length - 1; ++col) {
                                Camera.tiles[row][col] = Camera.tiles[row][col + 1];
                            }

                            if (this.edgeTileFill == 3) {
                                Camera.tiles[row][Camera.tiles.length - 1] = this.randomTile(row, Camera.tiles.length - 1);
                            } else {
                                Camera.tiles[row][Camera.tiles.length - 1] = this.edgeTileFill;
                            }
                        }

                        if (this.edgeTileFill > 0) {
                            this.edgeTileFill = 3;
                        }
                    }

                    if (this.tileScrollY > 0) {
                        this.tileScrollY -= 60;

                        for (col = 0; col < Camera.tiles[0].length; ++col) {
                            for (int row = Camera.tiles.length - 1; row > 0; --row) {
                                Camera.tiles[row][col] = Camera.tiles[row - 1][col];
                            }

                            if (this.edgeTileFill == 3) {
                                Camera.tiles[0][col] = this.randomTile(0, col);
                            }
                        }
                    }
                }
            default:
                break;
            case 4:
                Camera.drawLayer(graphics, 0, 20 * Camera.x / 100 - offsetX, Camera.y - offsetY);
        }

    }

    private byte randomTile(int row, int col) {
        byte tile = 3;
        if (col > 0
                && (Camera.tiles[row][col - 1] == 1 || Camera.tiles[row][col - 1] == 0x09
                || Camera.tiles[row][col - 1] == 0x0a || Camera.tiles[row][col - 1] == 0x0c
                || Camera.tiles[row][col - 1] == 0x0d)) {
            tile = (byte) (Camera.tiles[row][col - 1] + 1);
        } else if (col > 0 && (Camera.tiles[row][col - 1] == 0x08 || Camera.tiles[row][col - 1] == 0x0)) {
            tile = 0x00;
        } else if (row < Camera.tiles.length - 1 && (Camera.tiles[row + 1][col] < 3
                || Camera.tiles[row + 1][col] == 0x08)) {
            tile = Camera.tiles[row + 1][col];
        } else if (row < Camera.tiles.length - 1 && Camera.tiles[row + 1][col] > 0x0b) {
            tile = (byte) (Camera.tiles[row + 1][col] - 3);
        } else if (row < Camera.tiles.length - 1
                && (Camera.tiles[row + 1][col] == 0x08 || Camera.tiles[row + 1][col] == 0x0)) {
            tile = 0x00;
        } else {
            int roll = randomBelow(100);
            if (roll % 20 == 0 && (this.scriptTime < 475 || this.scriptTime > 800)
                    && (col == 0 || row == 0 || Camera.tiles[row - 1][col - 1] < 0x09
                    && Camera.tiles[row - 1][col] < 0x09)
                    && (row > Camera.tiles.length - 3 || col > Camera.tiles[0].length - 3
                    || Camera.tiles[row + 2][col + 2] < 0x09 && Camera.tiles[row][col + 2] < 0x09)
                    && (row == Camera.tiles.length - 1 || col == Camera.tiles[0].length - 1
                    || Camera.tiles[row + 1][col + 1] < 0x09 && Camera.tiles[row][col + 1] < 0x09)) {
                tile = 0x0c;
            } else if (roll > 60) {
                tile = (byte) ('\u0004' + randomBelow(4));
            }
        }

        return tile;
    }

    private void drawSprites(Graphics graphics, int offsetX, int offsetY) {
        switch (this.stage) {
            case 1:
                for (int i = 0; i < Camera.layers.size(); ++i) {
                    Camera.drawLayer(graphics, i, Camera.x - offsetX, Camera.y - offsetY);
                }

                Camera.drawItems(graphics, false, offsetX, offsetY);
                break;
            case 2:
                Camera.drawLayer(graphics, 0, Camera.x / 20 - offsetX, Camera.y - offsetY);
                Camera.drawItems(graphics, false, offsetX, offsetY);
                break;
            case 4:
                if (Camera.y < 210) {
                    this.boss.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
                }

                Camera.drawItems(graphics, false, offsetX, offsetY);
            default:
        }

    }

    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        int rows = this.hudFaceTimer / 20;
        if (this.hudFaceTimer % 20 > 0) {
            ++rows;
            --this.hudFaceTimer;
        } else {
            rows = 0;
            this.hudFaceTimer = 0;
        }

        this.hud.drawFrame(rows, 0, 320, graphics, directGraphics, false, false);
        rows = this.lives - 1;
        if (this.extraLifeTimer > 0) {
            graphics.setClip(0, 0, 240, 320);
            this.drawOutlinedText("" + rows, 203, 307, 16755712, 14175490, graphics, Graphics.HCENTER | Graphics.BOTTOM);
            --this.extraLifeTimer;
        } else {
            this.drawNumber(rows, 203, 297, graphics, directGraphics);
        }

        graphics.setClip(0, 0, 240, 320);
        int barWidth = this.player.health * 111 / this.maxHealth;
        graphics.setColor(8269868);
        graphics.fillRect(71, 297, barWidth, 6);
        graphics.setColor(12796195);
        graphics.fillRect(72, 298, Math.max(0, barWidth - 2), 4);
        graphics.setColor(16007680);
        graphics.fillRect(73, 299, Math.max(0, barWidth - 4), 2);
        if (this.bombCount < 4) {
            for (rows = 0; rows < this.bombCount; ++rows) {
                this.hud.drawFrame(14, 75 + rows * 20, 276, graphics, directGraphics, false, false);
            }
        } else {
            this.hud.drawFrame(14, 75, 276, graphics, directGraphics, false, false);
            this.drawNumber(this.bombCount, 98, 280, graphics, directGraphics);
        }

        if (this.spareWeapon > 0) {
            this.spareWeaponIcon.setAnimation(2, this.spareWeaponIcon.step, (byte) this.spareWeapon, false, false);
            this.spareWeaponIcon.setX(192 << 10);
            this.spareWeaponIcon.setY(271 << 10);
            this.spareWeaponIcon.draw(graphics, directGraphics, 0, 0);
            if (this.spareWeaponIcon.playMode == 0) {
                this.spareWeaponIcon.step = 0;
            }
        }

        if (this.weapon > 0) {
            this.weaponIcon.setAnimation(2, this.weaponIcon.step, (byte) this.weapon, false, false);
            this.weaponIcon.setX(150 << 10);
            this.weaponIcon.setY(274 << 10);
            this.weaponIcon.draw(graphics, directGraphics, 0, 0);
            if (this.weaponIcon.playMode == 0) {
                this.weaponIcon.step = 0;
            }
        }

        this.swapCooldown = 0;
        if (this.scoreBlink % 2 == 1) {
            graphics.setClip(0, 0, 240, 320);
            this.drawOutlinedText("" + this.currentScore, 145, 269, 16755712, 14175490, graphics, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            this.drawNumber(this.currentScore, 145 - (5 * Integer.toString(this.currentScore).length() >> 1), 259,
                    graphics, directGraphics);
        }

        if (this.pendingPoints > 0) {
            int gained = randomRange(1, this.pendingPoints);
            this.currentScore += gained;
            this.stagePoints += gained;
            this.pendingPoints -= gained;
            this.checkExtraLife(this.currentScore - gained, this.currentScore);
        }

        if (this.scoreBlink > 0) {
            --this.scoreBlink;
        }

    }

    private void drawNumber(int value, int x, int y, Graphics graphics, DirectGraphics directGraphics) {
        int length = Integer.toString(value).length();

        for (int i = 0; i < length; ++i) {
            this.hud.drawFrame(Integer.parseInt(Integer.toString(value).substring(i, i + 1)) + 4, x + i * 5, y, graphics,
                    directGraphics, false, false);
        }

    }

    private void addPoints(int points) {
        this.pendingPoints += points;
        ++this.scoreBlink;
    }

    private void checkExtraLife(int before, int after) {
        if (after / 30000 > before / 30000) {
            ++this.lives;
            this.extraLifeTimer = 2;
        }

    }

    private void fillGradient(int x, int y, int width, int height, int r0, int g0, int b0, int r1, int g1, int b1,
                              int maxBands, Graphics graphics) {
        int bands = Math.max(1, Math.min(height, maxBands));
        int bandHeight = height / bands;
        // int shift counts are masked to 5 bits, so 1000 acts as a shift by 8
        int dr = (r1 - r0 << 1000) / bands;
        int dg = (g1 - g0 << 1000) / bands;
        int db = (b1 - b0 << 1000) / bands;

        for (int offset = 0; offset < height; offset += bandHeight) {
            graphics.setColor(
                    r0 + (dr * offset / bandHeight >> 1000),
                    g0 + (dg * offset / bandHeight >> 1000),
                    b0 + (db * offset / bandHeight >> 1000));
            graphics.fillRect(x, y + offset, width, bandHeight);
        }
    }

    private void drawFade(Graphics graphics, DirectGraphics directGraphics) {
        if (this.fadeLevel > 0) {
            graphics.setClip(0, 0, 240, 320);
            if (this.fadeLevel < 255) {
                directGraphics.fillPolygon(new int[]{0, 240, 240, 0}, 0, new int[]{0, 0, 320, 320}, 0, 4,
                        16777215 | this.fadeLevel << 24);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
            }
        }

    }

    private void drawStars(Graphics graphics, int x, int y) {
        int[] colors = {4341843, 4410712, 7106211};

        for (int i = 0; i < this.stars.length; ++i) {
            if (this.stars[i][2] < colors.length) {
                graphics.setColor(colors[this.stars[i][2]]);
            } else {
                graphics.setColor(colors[(int) (frameCounter + this.stars[i][2]) % colors.length]);
            }

            int starX = this.stars[i][0] + x;
            int starY = this.stars[i][1] + y;
            graphics.fillRect(starX, starY - 1, 1, 3);
            graphics.fillRect(starX - 1, starY, 3, 1);
        }

    }

    private void drawSpawners(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        if (this.spawners != null && this.spawners.size() > 0) {
            for (int i = 0; i < this.spawners.size(); ++i) {
                Effect effect = (Effect) this.spawners.elementAt(i);
                if (Collision.pointInRect(effect.getX(), effect.getY(), Camera.x - 30, Camera.y, 300, 320)
                        && (effect.playMode != 0 || effect.action == 0)) {
                    effect.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
                }
            }
        }

    }

    private void drawFlash(Graphics graphics) {
        if (this.bombCooldown > 0 && this.bombCooldown > 8) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }

    }

    private void drawMapItems(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        if (this.mapItems != null && this.mapItems.size() > 0) {
            for (int i = 0; i < this.mapItems.size(); ++i) {
                Effect effect = (Effect) this.mapItems.elementAt(i);
                if (Collision.pointInRect(effect.getX(), effect.getY(), Camera.x - 60, Camera.y - 60,
                        240 + 120, 240 + 120)) {
                    effect.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
                    if (effect.playMode == 0) {
                        effect.setAnimation(2, 0, effect.action, false, false);
                    }
                }
            }
        }

    }

    private void drawMapObjects(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        if (this.mapObjects != null && this.mapObjects.size() > 0) {
            for (int i = 0; i < this.mapObjects.size(); ++i) {
                Effect effect = (Effect) this.mapObjects.elementAt(i);
                if (Collision.pointInRect(effect.getX(), effect.getY(), Camera.x - 150, Camera.y - 180, 540, 600)) {
                    if (effect.kind - 12 == 2) {
                        for (int y = effect.getY() - Camera.y - 45 - 30; y > -30; y -= 30) {
                            Camera.drawTile(21, effect.getX() - Camera.x - 15, y, graphics);
                        }
                    }

                    effect.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
                } else {
                    effect.advanceAnimation();
                }
            }
        }

    }

    private void drawEnemies(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        for (int i = 0; i < this.enemies.size(); ++i) {
            Actor actor = (Actor) this.enemies.elementAt(i);
            if (Collision.pointInRect(actor.getX(), actor.getY(), Camera.x - 100, Camera.y - 100, 240 + 200, 240 + 200)
                    && (actor.kind != ORBITER_KIND || actor.timer >= 0 || actor.timer <= -3)) {
                actor.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
            }
        }

    }

    private void awardClearBonus(int points) throws Exception {
        this.addPoints(points);
        int previousScore = this.currentScore;
        this.currentScore += this.getTimeBonus() + this.getHealthBonus() + this.getWeaponBonus();
        this.checkExtraLife(previousScore, this.currentScore);
        if (this.currentScore > this.highScores[this.difficulty]) {
            this.highScores[this.difficulty] = this.currentScore;
            this.saveHighScores();
        }

    }

    private boolean updateStage1Clear() throws Exception
    {
        if (this.clearTimer > 0) {
            if (this.clearTimer <= 100) {
                this.gameplayActive = false;
                if (this.player.getX() > Camera.x + 240 + 30) {
                    // The clear sequence waits here until the stage-clear tune (track 1) has
                    // stopped.
                    if (this.players[1].getState() != Player.STARTED) {
                        this.dialogImages = new Image[1];
                        this.dialogImages[0] = loadImage("/title_2.p1");
                        this.textProgress = 0;
                        this.clearTimer = 200;
                    }
                }
                else {
                    if (this.clearTimer >= 30) {
                        this.player.direction = 5;
                        this.player.state = MODE_MOVE;
                        this.player.setVelX(8192);
                    }
                    if (this.boss != null) {
                        final int bossX = this.boss.getX();
                        final int bossY = this.boss.getY() - 25;
                        this.blockers = null;
                        this.boss = null;
                        this.spawnSparks(bossX, bossY);
                        this.shakeTimer = 10;
                        this.platforms[this.platforms.length - 5][3] = 5550;
                        this.awardClearBonus(1500);
                    }
                }
                // Counts up to 100 and then holds. Only 300 returns true, after bumping stage.
                this.clearTimer += ((this.clearTimer < 100) ? 1 : 0);
            }
            else if (this.clearTimer == 300) {
                GameCanvas.playState = 0;
                ++this.stage;
                return true;
            }
        }
        else {
            // clearTimer 0 means the stage is still running. This counter goes up once per frame
            // spent in this branch.
            ++this.stageFrames;
            // Lock window. The camera is pushed 6 units a frame while firing is off and the enemies'
            // and the player's shots are cleared every frame. From 5131, fifteen frames reach 5221 and firing
            // comes back.
            if (Camera.x > 5130 && Camera.x < 5220) {
                this.gameplayActive = false;
                if (this.player.platformIndex >= 0) {
                    this.player.state = MODE_IDLE;
                }
                this.player.setVelX(0);
                Camera.x += 6;
                this.fireStart = -1L;
                this.autoFireOn = false;
                this.enemyShots.removeAllElements();
                this.playerShots.removeAllElements();
                if (Camera.x >= 5220) {
                    this.gameplayActive = true;
                    this.fireStart = 0L;
                    this.autoFireOn = true;
                }
            }
        }
        return false;
    }

    private boolean updateStage2Clear() throws Exception
    {
        if (this.clearTimer > 0) {
            if (this.clearTimer <= 100) {
                this.gameplayActive = false;
                if (this.player.getX() > Camera.x + 240 + 30) {
                    if (this.players[1].getState() != Player.STARTED) {
                        this.dialogImages = new Image[1];
                        this.dialogImages[0] = loadImage("/title_2.p1");
                        this.textProgress = 0;
                        this.clearTimer = 200;
                    }
                }
                else {
                    if (this.clearTimer >= 30) {
                        this.player.direction = 5;
                        this.player.state = MODE_MOVE;
                        this.player.setVelX(8192);
                    }
                    if (this.boss != null) {
                        if (this.clearTimer == 1) {
                            if (this.boss.action != 23) {
                                // Shift binds looser than plus, so this is (Camera.x + 240) << 10, the
                                // right edge of the view in fixed point. 245760 is 240 << 10.
                                this.boss.setX(Camera.x + 240 << 10);
                                this.boss.setY(245760);
                                this.boss.setAnimation(2, 0, 23, false, false);
                            }
                            if (this.boss.playMode != 0) {
                                // Setting clearTimer to 0 here, with the increment below, holds it
                                // at 1 for as long as the boss animation runs, so this block
                                // repeats each frame until boss.playMode returns to 0.
                                this.clearTimer = 0;
                                if (this.boss.step >= 6) {
                                    if (this.boss.step == 7) {
                                        this.boss.setY(this.boss.getFixedY() + 2048);
                                    }
                                    final int topEdge = this.boss.getTopEdge(true);
                                    final int leftEdge = this.boss.getLeftEdge(true);
                                    this.spawnDebris(this.boss.getX() - randomBelow(-leftEdge), this.boss.getY() - randomBelow(-topEdge), 3);
                                }
                            }
                            else {
                                this.spawnSparks(this.boss.getX() - 133, this.boss.getY() - 88);
                                this.clearTimer = 2;
                                this.awardClearBonus(2000);
                            }
                        }
                        else {
                            // Only on the frames after the spark burst (clearTimer 2 or more). The
                            // last blocker is moved to x 6000 on both ends, the boss is dropped
                            // and platform 31 is extended.
                            this.blockers[this.blockers.length - 1][0] = 6000;
                            this.blockers[this.blockers.length - 1][2] = 6000;
                            this.boss = null;
                            this.shakeTimer = 10;
                            this.platforms[31][3] = 7020;
                        }
                    }
                }
                // The increment stops at 100, so clearTimer counts 1 to 100 and then stays there.
                // 200 is left alone by this method, and only 300 ends the stage.
                this.clearTimer += ((this.clearTimer < 100) ? 1 : 0);
            }
            else if (this.clearTimer == 300) {
                GameCanvas.playState = 0;
                ++this.stage;
                return true;
            }
        }
        else {
            ++this.stageFrames;
            if (Camera.x >= 5205) {
                if (Camera.x < 5280) {
                    this.gameplayActive = false;
                    if (this.player.platformIndex >= 0) {
                        this.player.state = MODE_IDLE;
                    }
                    this.player.setVelX(0);
                    Camera.x += 6;
                    this.fireStart = -1L;
                    this.autoFireOn = false;
                    this.enemyShots.removeAllElements();
                    this.playerShots.removeAllElements();
                }
                else if (this.boss.action == 22) {
                    if (this.boss.playMode == 0) {
                        this.gameplayActive = true;
                        this.fireStart = 0L;
                        this.autoFireOn = true;
                        this.boss.state = 0;
                        this.boss.setAnimation(2, 0, 0, false, false);
                    }
                    else if (this.boss.playMode == 1) {
                        // 5567488 is 5437 << 10 and 166912 is 163 << 10. These are fixed-point
                        // coordinates, as with every setX and setY here.
                        this.boss.setX(5567488);
                        this.boss.setY(166912);
                        this.boss.playMode = 2;
                    }
                    else if (this.boss.playMode == 2 && this.boss.step == 2) {
                        this.shakeTimer = 6;
                    }
                }
            }
        }
        return false;
    }

    private boolean updateStage3Clear() throws Exception
    {
        if (this.clearTimer > 0) {
            this.gameplayActive = false;
            if (this.clearTimer <= 100) {
                this.clearTimer += ((this.clearTimer < 50) ? 1 : 0);
                if (this.boss != null) {
                    // Pinned to 1 while the boss is still falling. Once it is gone, counting
                    // resumes from 30 and stops at 50.
                    this.clearTimer = 1;
                    if (this.boss.getY() < Camera.y + 320) {
                        // On three frames out of four the boss sinks 4096 (4 << 10), which is 12
                        // units every four frames, until it passes the bottom of the view.
                        this.boss.setY(this.boss.getFixedY() + (((GameCanvas.frameCounter % 4L == 0L) ? 0 : 4096)));
                        if (GameCanvas.frameCounter % 3L == 0L) {
                            this.spawnDebris(this.boss.getX() - 90 + randomBelow(180), this.boss.getY() - 90 + randomBelow(180), 3);
                        }
                    }
                    else {
                        this.boss = null;
                        this.clearTimer = 30;
                    }
                }
                else if (this.players[1].getState() != Player.STARTED) {
                    this.dialogImages = new Image[1];
                    this.dialogImages[0] = loadImage("/title_2.p1");
                    this.textProgress = 0;
                    this.clearTimer = 200;
                    this.awardClearBonus(3000);
                }
            }
            else if (this.clearTimer == 300) {
                GameCanvas.playState = 0;
                ++this.stage;
                return true;
            }
        }
        else {
            ++this.stageFrames;
        }
        return false;
    }

    private boolean updateStage4Clear() throws Exception
    {
        if (this.clearTimer > 0) {
            // The camera is held at 960 for the whole clear sequence.
            Camera.x = 960;
            this.gameplayActive = false;
            if (this.clearTimer <= 100) {
                // The player walks left at -8192 (-8 << 10) until it is more than 30 units left of
                // Camera.x, which is 930.
                if (this.player.getX() < Camera.x - 30) {
                    if (this.players[1].getState() != Player.STARTED) {
                        this.dialogImages = new Image[1];
                        this.dialogImages[0] = loadImage("/title_2.p1");
                        this.textProgress = 0;
                        this.clearTimer = 200;
                    }
                }
                else {
                    this.platforms[36][2] = -2;
                    this.player.direction = 2;
                    this.player.state = MODE_MOVE;
                    this.player.setVelX(-8192);
                    if (this.blockers != null) {
                        final int x = this.boss.getX();
                        final int y = this.boss.getY();
                        this.blockers = null;
                        this.shakeTimer = 10;
                        this.spawnSparks(x, y);
                        this.fadeLevel = 15;
                        this.clearTimer = 25;
                        this.awardClearBonus(4000);
                    }
                    if (GameCanvas.frameCounter % 3L == 0L) {
                        this.spawnDebris(Camera.x + 120 + randomRange(-90, 90), Camera.y + 120 + randomRange(-90, 90), 3);
                        this.shakeTimer = 1;
                    }
                }
                // Grows by 16 each frame. It drops back to 15 once, on the frame the blockers are
                // cleared.
                this.fadeLevel += 16;
                this.clearTimer += ((this.clearTimer < 100) ? 1 : 0);
            }
            else if (this.clearTimer == 300) {
                GameCanvas.playState = 0;
                this.enterTitle(4);
                this.fadeLevel = 255;
                GameCanvas.eye = new Eye(this.titleImages[3], true);
                return true;
            }
        }
        else {
            ++this.stageFrames;
            if (Camera.x >= 810 && Camera.y <= 60) {
                // Scroll the camera forward while the player runs along, then stop at the arena edge
                if (Camera.x + 6 < 960) {
                    this.gameplayActive = false;
                    if (this.player.platformIndex >= 0) {
                        this.player.state = MODE_MOVE;
                    }
                    this.aimInput = 0;
                    this.player.direction = 5;
                    // Speed grows with gravityStep. With gravityStep 6 this gives (5 + 3) << 10 =
                    // 8192.
                    this.player.setVelX(5 + this.gravityStep / 2 << 10);
                    Camera.x += 6;
                    this.fireStart = -1L;
                    this.autoFireOn = false;
                    this.enemyShots.removeAllElements();
                    this.playerShots.removeAllElements();
                    if (Camera.x + 6 >= 960) {
                        Camera.x = 960;
                        this.gameplayActive = true;
                        this.fireStart = 0L;
                        this.autoFireOn = true;
                        this.player.state = MODE_IDLE;
                        this.player.setVelX(0);
                    }
                }
                else {
                    // Reached at or past the edge. The restore runs only on the first such frame,
                    // while gameplayActive is still false.
                    if (!this.gameplayActive) {
                        this.fireStart = 0L;
                        this.autoFireOn = true;
                        this.player.state = MODE_IDLE;
                        this.player.setVelX(0);
                    }
                    Camera.x = 960;
                    this.gameplayActive = true;
                }
            }
        }
        return false;
    }

    /**
     * hopSpeed is the upward speed in whole pixels given when the player leaves a platform. For
     * hopSpeed = 5, (-hopSpeed) << 10 sets the y velocity to -5120.
     */
    private void updateMotionState(final int hopSpeed) {
        // Steps 2 to 4 become 5, 3 or 4. Any other step becomes 2, 0 or 1, chosen the same way: on
        // a platform, moving left, or not moving left.
        if (this.player.step > 1 && this.player.step < 5) {
            if (this.player.platformIndex >= 0) {
                this.player.step = 5;
            }
            else if (this.player.getVelX() >> 10 < 0) {
                this.player.step = 3;
            }
            else if (this.player.getVelX() >> 10 >= 0) {
                this.player.step = 4;
            }
        }
        else if (this.player.platformIndex >= 0) {
            this.player.step = 2;
        }
        else if (this.player.getVelX() >> 10 < 0) {
            this.player.step = 0;
        }
        else if (this.player.getVelX() >> 10 >= 0) {
            this.player.step = 1;
        }
        // Leaving a platform (step 2 or 5) gives the player an upward speed and detaches it, so the platform
        // test must come before this step.
        if (this.player.step == 2 || this.player.step == 5) {
            this.player.setVelY(-hopSpeed << 10);
            this.player.platformIndex = -1;
        }
    }

    private void updatePlayerState() {
        final int n = 5;
        switch (this.player.state) {
            case MODE_DYING: {
                if (this.player.action == 10) {
                    if (this.respawnTimer == 0 && this.player.playMode == 0) {
                        this.respawnTimer = 1;
                    }
                    else if (this.player.step == 1) {
                        if (this.player.platformIndex == -1) {
                            this.player.setVelX(((this.player.direction == 2) ? 10 : -10) << 10);
                            this.player.playMode = 1;
                        }
                        else {
                            this.player.setVelX(0);
                            this.player.playMode = 2;
                            if (this.respawnTimer == 0) {
                                this.respawnTimer = 1;
                            }
                        }
                    }
                }
                else {
                    this.player.setAnimation(2, 0, 10, this.player.direction == 2, false);
                    final int speed = 8 + this.gravityStep;
                    this.player.setVelX(((this.player.direction == 2) ? speed : (-speed)) << 10);
                    // Knock-back at the start of the fall. Minus binds before shift, so with
                    // gravityStep 6 this is (-4 - 24) << 10 = -28672.
                    this.player.setVelY(-4 - 4 * this.gravityStep << 10);
                    this.player.platformIndex = -1;
                    this.invulnerableTimer = 0;
                }
                // respawnTimer 0 and below the view's bottom margin means the fall is past the view,
                // so the respawn countdown starts at 10.
                if (this.respawnTimer == 0 && this.player.getY() > Camera.y + 320 - 80 + Camera.marginY / 2) {
                    this.respawnTimer = 10;
                }
                if (this.pendingFallDamage <= 0) {
                    this.weapon = 0;
                }
                this.hudFaceTimer = 1;
                this.jumpQueued = false;
                break;
            }
            case MODE_HURT: {
                // Hurt state. Once animation 9 has played through, the player returns to the state
                // saved by damagePlayer, or to state 4 if health has run out.
                if (this.player.action == 9 && this.player.playMode == 0) {
                    this.player.state = ((this.player.health <= 0) ? MODE_DYING : this.player.prevState);
                    break;
                }
                if (this.player.playMode == 0 || this.player.action != 9) {
                    this.player.setAnimation(2, 0, 9, this.player.direction == 2, false);
                    this.invulnerableTimer = 20;
                    break;
                }
                break;
            }
            case MODE_JUMP: {
                int anim = 7;
                // counter 0 is the first frame of state 2. It sets an upward speed of (12 + 4 *
                // gravityStep) << 10, detaches the player and shows animation 6. Later frames show 7
                // in the air and 5 on landing.
                if (this.player.counter == 0) {
                    this.player.setVelY(-12 - 4 * this.gravityStep << 10);
                    this.player.platformIndex = -1;
                    anim = 6;
                }
                else if (this.player.platformIndex >= 0) {
                    anim = 5;
                    // Landing chooses state 1 or 0 from moveKeyHeld.
                    this.player.state = this.moveKeyHeld ? MODE_MOVE : MODE_IDLE;
                }
                if (this.player.playMode == 0 || this.player.action != anim) {
                    this.player.setAnimation(2, 0, (byte)anim, this.player.direction == 2, false);
                }
                ++this.player.counter;
                break;
            }
            case MODE_MOVE: {
                int anim = 2;
                if (this.aimInput > 0) {
                    anim = 3;
                }
                else if (this.aimInput < 0) {
                    anim = 4;
                }
                // Above gravityStep 5, the animations use setAnimation mode 2 instead of 1. In the air
                // the player always gets animation 8.
                if (this.gravityStep > n) {
                    if (this.player.platformIndex == -1) {
                        this.player.setAnimation(2, 0, 8, this.player.direction == 2, false);
                    }
                    else if (this.player.playMode == 0) {
                        this.player.setAnimation(2, 0, (byte)anim, this.player.direction == 2, false);
                    }
                    else if (this.player.action != anim) {
                        this.player.setAnimation(2, this.player.step, (byte)anim, this.player.direction == 2, false);
                    }
                }
                else {
                    if (this.player.platformIndex == -1 && this.player.getVelX() >> 10 > 5) {
                        this.player.setAnimation(2, 0, 8, this.player.direction == 2, false);
                    }
                    else if (this.player.playMode == 0) {
                        this.player.setAnimation(1, 0, (byte)anim, this.player.direction == 2, false);
                    }
                    else if (this.player.action != anim) {
                        this.player.setAnimation(1, this.player.step, (byte)anim, this.player.direction == 2, false);
                    }
                    // jumpQueued works as a one-shot trigger. It starts state 2 and is cleared so it
                    // fires only once.
                    if (this.player.platformIndex >= 0 && this.jumpQueued) {
                        this.player.counter = 0;
                        this.player.state = MODE_JUMP;
                        this.jumpQueued = false;
                    }
                    if (this.player.action == anim) {
                        this.updateMotionState(n);
                    }
                }
                // With gravityStep 6 this is (6 + 2) << 10 = 8192. Facing 2 moves left.
                final int speed = 6 + this.gravityStep / 3;
                this.player.setVelX(((this.player.direction == 2) ? (-speed) : speed) << 10);
                break;
            }
            case MODE_IDLE: {
                int anim = 0;
                if (this.aimInput > 0) {
                    anim = 1;
                }
                else if (this.aimInput < 0) {
                    anim = 5;
                }
                if (this.player.platformIndex == -1) {
                    if (this.gravityStep > n) {
                        this.player.setAnimation(2, 0, 8, this.player.direction == 2, false);
                    }
                    else if (this.player.getVelX() >> 10 > 5) {
                        this.player.setAnimation(2, 0, 8, this.player.direction == 2, false);
                    }
                    else {
                        this.player.setAnimation(1, this.player.step, 2, this.player.direction == 2, false);
                        this.updateMotionState(n);
                    }
                }
                else {
                    if (this.jumpQueued) {
                        this.player.counter = 0;
                        this.player.state = MODE_JUMP;
                        this.jumpQueued = false;
                    }
                    if (this.player.playMode == 0 || this.player.action != anim) {
                        this.player.setAnimation(2, 0, (byte)anim, this.player.direction == 2, false);
                    }
                }
                if (this.player.platformIndex >= 0) {
                    this.player.setVelX(0);
                    break;
                }
                break;
            }
        }
        final short[] hits = this.checkHits(this.enemyShots, this.player);
        // Damage is taken only while invulnerableTimer is 0 and the player is not already hurt (3) or
        // down (4). hits[1] is the amount.
        if (hits != null && hits.length > 0 && this.invulnerableTimer == 0 && this.player.state != MODE_HURT && this.player.state != MODE_DYING) {
            this.damagePlayer(hits[1]);
        }
        // Fell below the visible area: start the falling state
        if (this.player.state != MODE_DYING && this.player.getY() > Camera.y + 320 - 80 + Camera.marginY / 2) {
            // respawnTimer starts at 5, so it takes ten more increments in updateRespawn to
            // reach 15. pendingFallDamage 35 is the health charged at the respawn.
            this.respawnTimer = 5;
            // Puts the player at Camera.y + 240 in fixed point.
            this.player.setY(Camera.y + 320 - 80 << 10);
            this.player.state = MODE_DYING;
            this.pendingFallDamage = 35;
        }
    }

    /**
     * Saves the current state so the hurt state can return to it.
     */
    private void damagePlayer(final int damage) {
        this.player.health -= damage;
        this.player.prevState = this.player.state;
        this.player.state = MODE_HURT;
        this.hudFaceTimer = 19;
        this.dropByte = 6;
        this.shakeTimer = 2;
    }

    // Picks a platform on screen and puts the player back on it after a fall
    private void updateRespawn(final boolean findPlatform) {
        final int left = Camera.x + 30;
        final int right = Camera.x + 240 - 30;
        final int top = Camera.y + 30;
        final int bottom = Camera.y + 320 - 80;
        if (findPlatform) {
            // Keeps the current target while it still overlaps the view inset by 30 on the left, right and top,
            // which is Camera.x+30..Camera.x+210 by Camera.y+30..Camera.y+240. Otherwise it takes the first
            // platform that overlaps.
            if (this.targetPlatform == -1 || left >= Math.max(this.platforms[this.targetPlatform][3], this.platforms[this.targetPlatform][0]) || right <= Math.min(this.platforms[this.targetPlatform][0], this.platforms[this.targetPlatform][3]) || top >= Math.max(this.platforms[this.targetPlatform][4], this.platforms[this.targetPlatform][1]) || bottom <= Math.min(this.platforms[this.targetPlatform][1], this.platforms[this.targetPlatform][4])) {
                this.targetPlatform = -1;
                for (int i = 0; i < this.platforms.length; ++i) {
                    // Platform rows hold two end points, x and y at [0],[1] and [3],[4], in either
                    // order. That is why min and max are taken.
                    final int maxX = Math.max(this.platforms[i][3], this.platforms[i][0]);
                    final int minX = Math.min(this.platforms[i][0], this.platforms[i][3]);
                    final int maxY = Math.max(this.platforms[i][4], this.platforms[i][1]);
                    final int minY = Math.min(this.platforms[i][1], this.platforms[i][4]);
                    if (left < maxX && right > minX && top < maxY && bottom > minY) {
                        this.targetPlatform = (short)i;
                        break;
                    }
                }
                if (this.targetPlatform == -1) {
                    // No platform on screen, so the camera slides back 3 units and the search runs
                    // again next call.
                    Camera.x -= 3;
                }
            }
        }
        // Respawn happens only after respawnTimer reaches 15, and only when a target platform
        // exists.
        if (this.respawnTimer < 15) {
            ++this.respawnTimer;
        }
        else if (this.targetPlatform >= 0) {
            this.respawnTimer = 0;
            boolean lifeLost = false;
            // A pending fall charge is taken from health and then marked used with -1. A life is
            // lost only if health reaches 0. With no pending charge, a life is always lost.
            if (this.pendingFallDamage > 0) {
                this.player.health -= this.pendingFallDamage;
                this.pendingFallDamage = -1;
                if (this.player.health <= 0) {
                    this.weapon = 0;
                    this.player.health = 0;
                    --this.lives;
                    lifeLost = true;
                }
            }
            else {
                --this.lives;
                lifeLost = true;
            }
            if (this.lives > 0) {
                this.player.platformIndex = this.targetPlatform;
                // Platform starting left of the view: x is the smaller of its [3] end and Camera.x+30.
                // Platform ending right of the view: x is the larger of its [0] end and Camera.x+210.
                // Otherwise x is the midpoint.
                if (this.platforms[this.targetPlatform][0] < Camera.x) {
                    this.player.setX(((this.platforms[this.targetPlatform][3] > Camera.x + 30) ? (Camera.x + 30) : this.platforms[this.targetPlatform][3]) << 10);
                }
                else if (this.platforms[this.targetPlatform][3] > Camera.x + 240) {
                    this.player.setX(((this.platforms[this.targetPlatform][0] < Camera.x + 240 - 30) ? (Camera.x + 240 - 30) : this.platforms[this.targetPlatform][0]) << 10);
                }
                else {
                    this.player.setX((this.platforms[this.targetPlatform][0] + this.platforms[this.targetPlatform][3]) / 2 << 10);
                }
                this.player.setY(Collision.lineY(this.platforms[this.targetPlatform][0], this.platforms[this.targetPlatform][1], this.platforms[this.targetPlatform][3], this.platforms[this.targetPlatform][4], this.player.getX()) << 10);
                this.player.setVelX(0);
                this.player.setVelY(0);
                // Facing is copied from the zone only when it holds one of the two facing values
                // used here, 2 or 5.
                if (this.cameraZones[this.cameraZoneIndex][4] == 2 || this.cameraZones[this.cameraZoneIndex][4] == 5) {
                    this.player.direction = this.cameraZones[this.cameraZoneIndex][4];
                }
                // After a lost life, health and bombCount are refilled and spareWeapon moves into weapon.
                if (lifeLost) {
                    this.player.health = this.maxHealth;
                    this.bombCount = 3;
                    this.weapon = this.spareWeapon;
                    this.spareWeapon = 0;
                }
                this.invulnerableTimer = 30;
                this.player.setAnimation(2, 0, 0, this.player.direction == 2, false);
                this.player.state = MODE_IDLE;
            }
            else {
                // No lives left, so the game-over wipe starts instead of a respawn.
                startGameOver();
            }
        }
    }

    private void updateMapObjects() {
   if (this.mapObjects != null && this.mapObjects.size() > 0) {
      for(int i = 0; i < this.mapObjects.size(); ++i) {
         Effect fx = (Effect)this.mapObjects.elementAt(i);
         // Effect types 13..16 map to cases 1..4; other types are left untouched.
         switch(fx.kind - 12) {
         case 1:
            // Horizontal runs (direction 2 or 5) move 3 px per frame and vertical ones move 4.
            int step = fx.direction != 2 && fx.direction != 5?4:3;
            // Standing on the platform sets data[0] to 1, and it stays set after the player
            // leaves.
            if (this.player.platformIndex == fx.data[1]) {
               fx.data[0] = 1;
            }

            // data[2..5] are the two end points. Equal x gives a vertical run, equal y a
            // horizontal one, and any other pair never moves. At an end, a positive data[6] or
            // data[7] clears data[0] after reversing, so the platform waits there until
            // boarded again.
            if (fx.data[0] == 1) {
               if (fx.data[2] == fx.data[4]) {
                  if (fx.direction == 1) {
                     if (fx.getY() > Math.min(fx.data[3], fx.data[5])) {
                        // The shift applies to the whole difference, so this is (y - step) << 10,
                        // not y - (step << 10).
                        fx.setY(fx.getY() - step << 10);
                     } else {
                        if (fx.data[6] > 0) {
                           --fx.data[0];
                        }

                        fx.direction = 6;
                     }
                  } else if (fx.getY() < Math.max(fx.data[3], fx.data[5])) {
                     fx.setY(fx.getY() + step << 10);
                  } else {
                     if (fx.data[7] > 0) {
                        --fx.data[0];
                     }

                     fx.direction = 1;
                  }
               } else if (fx.data[3] == fx.data[5]) {
                  if (fx.direction == 2) {
                     if (fx.getX() > Math.min(fx.data[2], fx.data[4])) {
                        fx.setX(fx.getX() - step << 10);
                     } else {
                        if (fx.data[6] > 0) {
                           --fx.data[0];
                        }

                        fx.direction = 5;
                     }
                  } else if (fx.getX() < Math.max(fx.data[2], fx.data[4])) {
                     fx.setX(fx.getX() + step << 10);
                  } else {
                     if (fx.data[7] > 0) {
                        --fx.data[0];
                     }

                     fx.direction = 2;
                  }
               }
            }

            // carry the player along while standing on this platform, or land on it
            if (this.player.platformIndex == fx.data[1]) {
               // The carry uses the gap between the platform's new left edge and the one still
               // stored in platforms from the last frame. It must therefore run before that row is
               // overwritten below; otherwise the gap is always zero.
               this.player.setX(this.player.getX() + fx.getX() - 24 - this.platforms[fx.data[1]][0] << 10);
               this.player.setY(this.player.getY() + fx.getY() - 17 - this.platforms[fx.data[1]][1] << 10);
            } else if (this.player.platformIndex == -1 && this.player.getX() >= fx.getX() - 24 && this.player.getX() <= fx.getX() + 24 && this.player.getY() < this.platforms[fx.data[1]][1] && this.player.getY() >= fx.getY() - 17) {
               // Landing needs the player above the stored top but at or below the new top, so
               // only a platform that rose through the player's feet this frame catches them. The
               // y shift adds just that rise.
               this.player.platformIndex = fx.data[1];
               this.player.setY(this.player.getY() + fx.getY() - 17 - this.platforms[fx.data[1]][1] << 10);
            }

            if (this.powerUps != null && this.powerUps.size() > 0) {
               for(int k = 0; k < this.powerUps.size(); ++k) {
                  Actor item = (Actor)this.powerUps.elementAt(k);
                  // Items riding the platform get only the horizontal carry.
                  if (item.platformIndex == fx.data[1]) {
                     item.setX(item.getX() + fx.getX() - 24 - this.platforms[fx.data[1]][0] << 10);
                  }
               }
            }

            // The platform row is 48 px wide, with its top 17 px above the effect's origin.
            this.platforms[fx.data[1]][0] = (short)(fx.getX() - 24);
            this.platforms[fx.data[1]][1] = (short)(fx.getY() - 17);
            this.platforms[fx.data[1]][3] = (short)(fx.getX() + 24);
            this.platforms[fx.data[1]][4] = (short)(fx.getY() - 17);
            break;
         case 2:
            // Restarts animation 0 whenever another animation is set or animation 0 has finished.
            if (fx.playMode == 0 || fx.action != 0) {
               fx.setAnimation(2, 0, 0, false, false);
            }

            // No damage while invulnerableTimer runs or in player states 3 and 4. A missing body box on
            // either frame skips the test.
            if (this.invulnerableTimer == 0 && this.player.state != MODE_HURT && this.player.state != MODE_DYING && this.player.sprite.bodyBoxes[this.player.frameIndex] != null && this.player.sprite.bodyBoxes[this.player.frameIndex][0] != null && fx.sprite.bodyBoxes[fx.frameIndex] != null && fx.sprite.bodyBoxes[fx.frameIndex][0] != null) {
               short[] playerBox = this.player.sprite.bodyBoxes[this.player.frameIndex][0];
               short[] fxBox = fx.sprite.bodyBoxes[fx.frameIndex][0];
               // When flipped, a box's x offset becomes -x - width, mirroring it about the actor's
               // origin.
               if (Collision.rectsOverlap(this.player.getX() + (this.player.flipX?-playerBox[0] - playerBox[2]:playerBox[0]), this.player.getY() + playerBox[1], playerBox[2], playerBox[3], fx.getX() + fxBox[0], fx.getY() + fxBox[1], fxBox[2], fxBox[3])) {
                  this.damagePlayer(25);
               }
            }

            // This platform is 32 px wide, with its top 44 px below the origin.
            this.platforms[fx.data[1]][0] = (short)(fx.getX() - 16);
            this.platforms[fx.data[1]][1] = (short)(fx.getY() + 44);
            this.platforms[fx.data[1]][3] = (short)(fx.getX() + 16);
            this.platforms[fx.data[1]][4] = (short)(fx.getY() + 44);
            break;
         case 3:
            // Even animations wait, counting data[3] up to data[2] while data[0] is 1, then
            // switch to the next odd one. When the odd one ends, the count resets and the even one
            // returns.
            if (fx.action % 2 == 0) {
               if (fx.playMode == 0) {
                  fx.setAnimation(2, 0, fx.action, fx.direction == 2, fx.direction == 1);
               }

               if (fx.data[0] == 1) {
                  if (fx.data[3] < fx.data[2]) {
                     ++fx.data[3];
                  } else {
                     fx.setAnimation(2, 0, (byte)(fx.action + 1), fx.direction == 2, fx.direction == 1);
                  }
               }
            } else if (fx.playMode == 0) {
               fx.data[3] = 0;
               fx.setAnimation(2, 0, (byte)(fx.action - 1), fx.direction == 2, fx.direction == 1);
            }

            if (this.invulnerableTimer == 0 && this.player.state != MODE_HURT && this.player.state != MODE_DYING && this.player.sprite.bodyBoxes[this.player.frameIndex] != null && this.player.sprite.bodyBoxes[this.player.frameIndex][0] != null && fx.sprite.bodyBoxes[fx.frameIndex] != null && fx.sprite.bodyBoxes[fx.frameIndex][0] != null) {
               short[] playerBox = this.player.sprite.bodyBoxes[this.player.frameIndex][0];
               short[] fxBox = fx.sprite.bodyBoxes[fx.frameIndex][0];
               if (Collision.rectsOverlap(this.player.getX() + (this.player.flipX?-playerBox[0] - playerBox[2]:playerBox[0]), this.player.getY() + playerBox[1], playerBox[2], playerBox[3], fx.getX() + (fx.flipX?-fxBox[0] - fxBox[2]:fxBox[0]), fx.getY() + (fx.flipY?-fxBox[1] - fxBox[3]:fxBox[1]), fxBox[2], fxBox[3])) {
                  this.damagePlayer(50);
               }
            }
            break;
         case 4:
            // Active only while stage is 4 and boss.data[4] is not negative; otherwise it is
            // parked at x 0.
            if (this.stage == 4 && this.boss.data[4] >= 0) {
               short[] fxBox = fx.sprite.bodyBoxes[fx.frameIndex][0];
               short[] attackBox = this.player.sprite.actionBoxes != null && this.player.sprite.actionBoxes[this.player.frameIndex] != null?this.player.sprite.actionBoxes[this.player.frameIndex][0]:null;
               int attackHit = attackBox != null && Collision.rectsOverlap(this.player.getX() + (this.player.flipX?-attackBox[0] - attackBox[2]:attackBox[0]), this.player.getY() + attackBox[1], attackBox[2], attackBox[3], fx.getX() + (fx.flipX?-fxBox[0] - fxBox[2]:fxBox[0]), fx.getY() + (fx.flipY?-fxBox[1] - fxBox[3]:fxBox[1]), fxBox[2], fxBox[3])?1:0;
               short[] hits = this.checkHits(this.playerShots, fx);
               if (hits != null && hits.length > 0) {
                  int total = 0;

                  // checkHits returns pairs. The values at odd indices are summed, and each unit
                  // adds 500 to the push.
                  for(int k = 1; k < hits.length; k += 2) {
                     total += hits[k];
                  }

                  fx.setAnimation(2, 0, 2, true, false);
                  if (this.bossParts[4].timer <= 0 && this.bossParts[4].getX() > Camera.x) {
                     this.bossParts[4].setX(Math.max(this.bossParts[4].getFixedX() - 1000 - 500 * total, Camera.x));
                  }
               } else if (attackHit != 0) {
                  // A player attack pushes like a total of 1: 1000 + 500.
                  fx.setAnimation(2, 0, 2, true, false);
                  if (this.bossParts[4].timer <= 0 && this.bossParts[4].getX() > Camera.x) {
                     this.bossParts[4].setX(Math.max(this.bossParts[4].getFixedX() - 1000 - 500, Camera.x));
                  }
               } else if (fx.action == 2) {
                  fx.setAnimation(2, 0, 1, true, false);
               }

               fx.flipX = true;
               // 19456 and 208896 are 19 px and 204 px, so it rides 19 px right of bossParts[4] at a
               // fixed height.
               fx.setX(this.bossParts[4].getFixedX() + 19456);
               fx.setY(208896);
            } else {
               fx.setX(0);
            }
         }
      }
   }

   }

    /**
     * Runs every script entry whose trigger time has passed, spawning
     * platforms, hazards, enemies and items.
     */
    private void runLevelScript() {
        // Rows must be sorted by column 0. scriptIndex points at the next row not yet run, and
        // scanning stops at the first row whose time is not below scriptTime.
        if (this.levelScript != null && this.levelScript.length > 0 && this.scriptIndex < this.levelScript.length && this.levelScript[this.scriptIndex][0] < this.scriptTime) {
         short[] entry;
         switch(this.levelScript[this.scriptIndex][1]) {
         case 1:
            entry = new short[6];
            entry[0] = this.levelScript[this.scriptIndex][2];
            entry[1] = this.levelScript[this.scriptIndex][3];
            entry[2] = this.levelScript[this.scriptIndex][4];
            entry[3] = this.levelScript[this.scriptIndex][5];
            // Slots cycle through 1..platforms.length-1 and never use 0, with lastPlatformSlot holding
            // the last slot handed out. With 5 rows the order is 1,2,3,4,1,... A slot still owned
            // by a live moving or circling platform is written by both.
            entry[5] = (short)(this.lastPlatformSlot < this.platforms.length - 1?this.lastPlatformSlot + 1:1);
            this.lastPlatformSlot = entry[5];
            if (this.respawnPlatformDelay == 0) {
               this.nextRespawnPlatform = entry[5];
               // Only a spawn made while respawnPlatformDelay is 0 records its slot and 60 / |speed|, e.g. a
               // speed of -4 gives 15. A speed of 0 throws ArithmeticException.
               this.respawnPlatformDelay = (short)(60 / Math.abs(entry[2]));
            }

            this.movingPlatforms.addElement(entry);
            break;
         case 2:
            entry = new short[7];
            entry[0] = this.levelScript[this.scriptIndex][2];
            entry[1] = this.levelScript[this.scriptIndex][3];
            entry[2] = this.levelScript[this.scriptIndex][4];
            entry[3] = this.levelScript[this.scriptIndex][5];
            entry[4] = this.levelScript[this.scriptIndex][6];
            entry[5] = this.levelScript[this.scriptIndex][7];
            entry[6] = (short)(this.lastPlatformSlot < this.platforms.length - 1?this.lastPlatformSlot + 1:1);
            this.lastPlatformSlot = entry[6];
            if (this.respawnPlatformDelay == 0) {
               this.nextRespawnPlatform = entry[6];
               // Same rule with radius / vertical speed, e.g. 60 / 2 gives 30. A zero in row
               // column 7 throws.
               this.respawnPlatformDelay = (short)(entry[4] / entry[5]);
            }

            this.circlingPlatforms.addElement(entry);
            break;
         case 3:
            // Adds row[3] blocks at x 250, stacked 40 px apart downward from row[2]. A count of 0
            // adds nothing.
            for(int k = 0; k < this.levelScript[this.scriptIndex][3]; ++k) {
               entry = new short[3];
               entry[0] = 250;
               entry[1] = (short)(this.levelScript[this.scriptIndex][2] + 40 * k);
               entry[2] = this.levelScript[this.scriptIndex][3];
               this.slidingBlocks.addElement(entry);
            }
            break;
         case 4:
            Actor actor = new Actor(this.enemySprites[4]);
            actor.data = new short[3];
            actor.platformIndex = -1;
            actor.setX(this.levelScript[this.scriptIndex][2] << 10);
            actor.setY(this.levelScript[this.scriptIndex][3] << 10);
            actor.data[1] = (short)actor.getX();
            actor.data[2] = (short)actor.getY();
            // -3072 is an upward 3 px.
            actor.setVelY(-3072);
            actor.kind = 4;
            actor.health = this.enemyHitPoints[actor.kind];
            actor.state = MODE_MOVE;
            // Column 4 is narrowed to a byte first, so values outside -128..127 wrap.
            actor.data[0] = (byte)this.levelScript[this.scriptIndex][4];
            // Rows at x <= 0 spawn on the left with direction 5; all others get 2.
            actor.direction = (short)(this.levelScript[this.scriptIndex][2] <= 0?5:2);
            this.enemies.addElement(actor);
            break;
         case 5:
            this.targetScrollVelX = this.levelScript[this.scriptIndex][2] << 10;
            this.targetScrollVelY = this.levelScript[this.scriptIndex][3] << 10;
            break;
         case 7:
            actor = new Actor(this.powerUpSprite);
            actor.kind = (byte)this.levelScript[this.scriptIndex][2];
            actor.direction = this.levelScript[this.scriptIndex][3];
            actor.platformIndex = -1;
            actor.timer = 4;
            // Spawn points are in screen coordinates: direction 1 starts at (120,240), 2 at
            // (240,80), 5 at (0,80) and 6 at (120,0). Any other direction gets no position or
            // velocity here.
            switch(actor.direction) {
            case 1:
               actor.setX(122880);
               actor.setY(245760);
               actor.setVelX(-6144);
               actor.setVelY(-8192);
               break;
            case 2:
               actor.setX(245760);
               actor.setY(81920);
               actor.setVelX(-8192);
               actor.setVelY(-6144);
               break;
            case 5:
               actor.setX(0);
               actor.setY(81920);
               actor.setVelX(8192);
               actor.setVelY(-6144);
               break;
            case 6:
               actor.setX(122880);
               actor.setY(0);
               actor.setVelX(-6144);
               actor.setVelY(8192);
            }

            actor.setAnimation(2, 0, 0, false, false);
            this.powerUps.addElement(actor);
            break;
         case 9:
            actor = new Actor(this.enemySprites[9]);
            actor.data = new short[4];
            actor.platformIndex = -1;
            actor.setX(this.levelScript[this.scriptIndex][2] << 10);
            actor.setY(this.levelScript[this.scriptIndex][3] << 10);
            actor.setVelY(-this.gravityStep << 10);
            actor.kind = 9;
            actor.health = this.enemyHitPoints[actor.kind];
            actor.state = MODE_MOVE;
            actor.direction = (short)(this.levelScript[this.scriptIndex][2] <= 0?5:2);
            actor.data[2] = 10;
            actor.data[3] = 10;
            // Left spawns get data[0] 10 and right ones 240 - 10 - 10 = 220. data[1] is 5 px
            // above the spawn y, half of data[3].
            actor.data[0] = (short)(this.levelScript[this.scriptIndex][2] <= 0?10:240 - actor.data[2] - 10);
            actor.data[1] = (short)(actor.getY() - actor.data[3] / 2);
            this.enemies.addElement(actor);
         }

         ++this.scriptIndex;
         // Recursing runs every row that is already due within one call, so rows with the same
         // time fire on the same tick. Unknown kinds still advance scriptIndex.
         this.runLevelScript();
        }
   }

   private void updateMovingPlatforms() {
      if (this.movingPlatforms != null && this.movingPlatforms.size() > 0) {
         for(int i = 0; i < this.movingPlatforms.size(); ++i) {
            short[] platform = (short[])this.movingPlatforms.elementAt(i);
            // Kept while the left end is at most 300 and the right end (x + 30 per length unit) is
            // at least -60. Decrementing i after a removal keeps the next element from being
            // skipped.
            if (platform[0] <= 300 && platform[0] + platform[3] * 30 >= -60) {
               platform[0] += platform[2];
               if (this.player.platformIndex == platform[5]) {
                  this.player.setX(this.player.getX() + platform[0] - this.platforms[platform[5]][0] << 10);
                  // Clamps the carried player between 10 px and (240 + Camera.x - 10) px.
                  this.player.setX(Math.max(Math.min(240 + Camera.x - 10 << 10, this.player.getFixedX()), 10240));
               }

               // Writes left x and y, -1, right x and y, -1, 0, with the top 3 px below the
               // platform's y. Moving platforms only carry a player already on them and never catch one.
               this.platforms[platform[5]][0] = platform[0];
               this.platforms[platform[5]][1] = (short)(platform[1] + 3);
               this.platforms[platform[5]][2] = -1;
               this.platforms[platform[5]][3] = (short)(platform[0] + platform[3] * 30);
               this.platforms[platform[5]][4] = (short)(platform[1] + 3);
               this.platforms[platform[5]][5] = -1;
               this.platforms[platform[5]][6] = 0;
            } else {
               this.movingPlatforms.removeElementAt(i);
               --i;
            }
         }
      }

   }

   private void updateCirclingPlatforms() {
      if (this.circlingPlatforms != null && this.circlingPlatforms.size() > 0) {
         for(int i = 0; i < this.circlingPlatforms.size(); ++i) {
            short[] platform = (short[])this.circlingPlatforms.elementAt(i);
            // Removed once the centre is more than one radius below y 320.
            if (platform[1] > 320 + platform[4]) {
               this.circlingPlatforms.removeElementAt(i);
               --i;
            } else {
               // The angle stays in 0..360 degrees; 360 itself is not wrapped.
               platform[3] += platform[2];
               if (platform[3] < 0) {
                  platform[3] += 360;
               } else if (platform[3] > 360) {
                  platform[3] -= 360;
               }

               // Vertical drift stops 55 ticks after the last script row's time, leaving the platform
               // circling in place.
               if (this.scriptTime < this.levelScript[this.levelScript.length - 1][0] + 55) {
                  platform[1] += platform[5];
               }

               // The product is shifted down by 10 bits, so Trig results count in 1/1024. At angle
               // 90 with radius 40 the point sits 40 px above shot[1]; y is subtracted because
               // screen y grows downward.
               int x = platform[0] + (Trig.cos(platform[3]) * platform[4] >> 10);
               int y = platform[1] - (Trig.sin(platform[3]) * platform[4] >> 10);
               if (this.player.platformIndex == platform[6]) {
                  this.player.setX(this.player.getX() + x - 25 - this.platforms[platform[6]][0] << 10);
                  this.player.setX(Math.max(Math.min(240 + Camera.x - 10 << 10, this.player.getFixedX()), 10240));
                  this.player.setY(this.player.getY() + y - this.platforms[platform[6]][1] << 10);
               } else if (this.player.platformIndex == -1 && y >= 30 && this.player.getX() >= x - 25 && this.player.getX() <= x + 25 && this.player.getY() < this.platforms[platform[6]][1] && this.player.getY() >= y) {
                  // Besides y >= 30, landing needs the player between the old and new top, so only
                  // a rising platform catches them.
                  this.player.platformIndex = platform[6];
                  this.player.setY(this.player.getY() + y - this.platforms[platform[6]][1] << 10);
               }

               this.platforms[platform[6]][0] = (short)(x - 25);
               this.platforms[platform[6]][1] = (short)y;
               this.platforms[platform[6]][2] = -1;
               this.platforms[platform[6]][3] = (short)(x + 25);
               this.platforms[platform[6]][4] = (short)y;
               this.platforms[platform[6]][5] = -1;
               this.platforms[platform[6]][6] = 0;
            }
         }
      }

   }

   private void updateSlidingBlocks() {
      if (this.slidingBlocks != null && this.slidingBlocks.size() > 0) {
         for(int i = 0; i < this.slidingBlocks.size(); ++i) {
            short[] block = (short[])this.slidingBlocks.elementAt(i);
            if (block[0] < -60) {
               this.slidingBlocks.removeElementAt(i);
               --i;
            } else {
               // Blocks move left 18 px per frame and are dropped below x -60.
               block[0] -= 18;
               if (this.player.getX() < block[0] + 10 && this.player.sprite.bodyBoxes[this.player.frameIndex] != null) {
                  short[] playerBox = this.player.sprite.bodyBoxes[this.player.frameIndex][0];
                  if (this.invulnerableTimer == 0 && Collision.rectsOverlap(this.player.getX() + playerBox[0], this.player.getY() + playerBox[1], playerBox[2], playerBox[3], block[0], block[1] + 6, 20, 40)) {
                     // Pushes the player so the body box's right edge ends 10 px left of the
                     // block, which spans shot[0]..shot[0]+20. If that leaves x under 10, the
                     // player takes 50 and is pinned at 10 px (10240).
                     this.player.setX(block[0] - 10 - playerBox[0] - playerBox[2] << 10);
                     if (this.player.getX() < 10) {
                        this.damagePlayer(50);
                        this.player.setX(10240);
                     }
                  }
               }
            }
         }
      }

   }

   private void drawPowerUps(Graphics g, DirectGraphics dg) {
      if (this.powerUps != null && this.powerUps.size() > 0) {
         for(int i = 0; i < this.powerUps.size(); ++i) {
            Actor p = (Actor)this.powerUps.elementAt(i);
            // Animation-0 items are in screen coordinates and draw without camera offset, while
            // released items are in world coordinates. stage 3 swaps the two offsets.
            if (p.action == 0) {
               if (this.stage == 3) {
                  p.draw(g, dg, Camera.x, Camera.y);
               } else {
                  p.draw(g, dg, 0, 0);
               }
            } else if (this.stage == 3) {
               p.draw(g, dg, 0, 0);
            } else if (p.timer > 10 || frameCounter % 2L == 0L) {
               p.draw(g, dg, Camera.x, Camera.y);
            }
         }
      }

   }

   /**
     * Moves the items in the item list, lets the player collect them,
     * and spawns new ones once the camera enters their trigger areas.
     */
    private void updatePowerUps() {
        if (this.powerUps != null && this.powerUps.size() > 0) {
         for(int i = 0; i < this.powerUps.size(); ++i) {
               Actor item = (Actor)this.powerUps.elementAt(i);
            if (item.action == 0) {
               // Animation-0 items are stored in screen space. They move into world space only for
               // checkHits and are moved back afterwards.
               item.setX(item.getFixedX() + (Camera.x << 10));
               item.setY(item.getFixedY() + (Camera.y << 10));
                  short[] hits = this.checkHits(this.playerShots, item);
               item.setX(item.getFixedX() - (Camera.x << 10));
               item.setY(item.getFixedY() - (Camera.y << 10));
               // A hit or a running bombCooldown releases the item. It rises at 4 + 4 * gravityStep
               // px per frame (8 px when gravityStep is 1), stays in world space from then on and
               // lives 100 frames.
               if (hits != null && hits.length > 0 || this.bombCooldown > 0) {
                     item.setAnimation(2, 0, item.kind, false, false);
                  item.setVelX(0);
                  item.setVelY(-4 - 4 * this.gravityStep << 10);
                  item.setX(item.getFixedX() + (Camera.x << 10));
                  item.setY(item.getFixedY() + (Camera.y << 10));
                  item.timer = 100;
               } else {
                  if (!Collision.pointInRect(item.getX(), item.getY(), -30, -30, 300, 300)) {
                        this.powerUps.removeElementAt(i);
                     // Returning after a removal skips the rest of the list and the spawn-table
                     // pass until the next call.
                     return;
                  }

                  this.bounceSprite(item, 6);
               }
            } else {
                  // Pickup tests the player's unmirrored body box and ignores invulnerableTimer.
                  if (this.player.state != MODE_DYING && this.player.sprite.bodyBoxes[this.player.frameIndex] != null && this.player.sprite.bodyBoxes[this.player.frameIndex][0] != null && Collision.rectsOverlap(this.player.getX() + this.player.sprite.bodyBoxes[this.player.frameIndex][0][0], this.player.getY() + this.player.sprite.bodyBoxes[this.player.frameIndex][0][1], this.player.sprite.bodyBoxes[this.player.frameIndex][0][2], this.player.sprite.bodyBoxes[this.player.frameIndex][0][3], item.getX() + item.sprite.bodyBoxes[item.frameIndex][0][0], item.getY() + item.sprite.bodyBoxes[item.frameIndex][0][1], item.sprite.bodyBoxes[item.frameIndex][0][2], item.sprite.bodyBoxes[item.frameIndex][0][3])) {
                  // Type 5 adds a bomb. Otherwise weapon is the current slot and spareWeapon the second.
                  // The held second type swaps the two, the current type changes nothing, a new
                  // type with one slot filled pushes the old one to second, and every other case
                  // replaces the current one.
                  if (item.kind == 5) {
                     ++this.bombCount;
                  } else if (this.weapon != 0 && this.spareWeapon != 0 && (this.weapon == item.kind || this.spareWeapon == item.kind)) {
                     if (this.spareWeapon == item.kind) {
                        this.spareWeapon = this.weapon;
                        this.weapon = item.kind;
                     }
                  } else if (this.weapon != 0 && this.spareWeapon == 0) {
                     this.spareWeapon = this.weapon;
                     this.weapon = item.kind;
                  } else {
                     this.weapon = item.kind;
                  }

                  this.hudFaceTimer = 39;
                     this.powerUps.removeElementAt(i);
                  return;
               }

               if (item.timer <= 0) {
                     this.powerUps.removeElementAt(i);
                  return;
               }

                  this.moveWithCollisions(item, true, false, true);
               --item.timer;
            }
         }
      }

      if (this.powerUpSpawns != null && this.powerUpSpawns.length > 0) {
         for(int i = 0; i < this.powerUpSpawns.length; ++i) {
            // Column 6 arms a row and is cleared on spawn, so each row fires at most once. Columns
            // 1..4 give the area the camera position must fall inside.
            if (this.powerUpSpawns[i][6] > 0 && Collision.pointInRect(Camera.x, Camera.y, this.powerUpSpawns[i][1], this.powerUpSpawns[i][2], this.powerUpSpawns[i][3], this.powerUpSpawns[i][4])) {
               Actor item = new Actor(this.powerUpSprite);
               item.kind = (byte)this.powerUpSpawns[i][0];
               item.direction = this.powerUpSpawns[i][5];
               item.platformIndex = -1;
               item.timer = 4;
               switch(item.direction) {
               case 1:
                  item.setX(122880);
                  item.setY(245760);
                  item.setVelX(-6144);
                  item.setVelY(-8192);
                  break;
               case 2:
                  item.setX(245760);
                  item.setY(81920);
                  item.setVelX(-8192);
                  item.setVelY(-6144);
                  break;
               case 5:
                  item.setX(0);
                  item.setY(81920);
                  item.setVelX(8192);
                  item.setVelY(-6144);
                  break;
               case 6:
                  item.setX(122880);
                  item.setY(0);
                  item.setVelX(-6144);
                  item.setVelY(8192);
               }

               item.setAnimation(2, 0, 0, false, false);
               this.powerUps.addElement(item);
               this.powerUpSpawns[i][6] = 0;
            }
         }
      }

   }

   /**
    Steer the sprite back into its band, move it by its velocity and bounce it off the screen edge.
   */
   private void bounceSprite(Actor a, int speed)
   {
      // Directions 1 and 6 hold x between 100 and 140, and 2 and 5 hold y between 60 and 90. The
      // velocity always points back toward the band.
      switch (a.direction)
      {
         case 1: if (a.getX() < 100) a.setVelX(speed << 10);
                  else if (a.getX() > 140) a.setVelX(-speed << 10);
                  break;
         case 6: if (a.getX() < 100) a.setVelX(speed << 10);
                  else if (a.getX() > 140) a.setVelX(-speed << 10);
                  break;
         case 2: if (a.getY() < 60) a.setVelY(speed << 10);
                  else if (a.getY() > 90) a.setVelY(-speed << 10);
                  break;
         case 5: if (a.getY() < 60) a.setVelY(speed << 10);
                  else if (a.getY() > 90) a.setVelY(-speed << 10);
                  break;

      }
      // Positions and velocities are fixed point with 10 fraction bits, so speed 6 gives 6
      // << 10 = 6144, i.e. 6 pixels per tick.
      a.setX(a.getFixedX() + a.getVelX()); a.setY(a.getFixedY() + a.getVelY());

      // Each flip at the far edge uses one of timer's bounces. At zero the sprite keeps going
      // and leaves the area.
      if (a.timer > 0)
         if ((a.direction == 1 && a.getY() < 0) || (a.direction == 6 && a.getY() > 240) || (a.direction == 2 && a.getX()<0) || (a.direction == 5 && a.getX()>240))
         {
            a.timer--;
            switch (a.direction)
            {
               case 1: a.direction = 6; a.setVelY(-a.getVelY()); break;
               case 6: a.direction = 1; a.setVelY(-a.getVelY()); break;
               case 2: a.direction = 5; a.setVelX(-a.getVelX()); break;
               case 5: a.direction = 2; a.setVelX(-a.getVelX()); break;
            }
         }
   }

   private void updateScreenPowerUps()
   {
      short[] hits;
      if (powerUps != null && powerUps.size() > 0)
         for (int i = 0; i < powerUps.size(); i++)
         {
            Actor item = (Actor) powerUps.elementAt(i);
            if (item.action == 0)
            {
               hits = checkHits(playerShots, item);
               if ((hits != null && hits.length > 0) || bombCooldown > 0)
               {
                  item.setAnimation(2, 0, item.kind, false, false);
                  item.setVelX(((randomBelow(100) < 50? -5 : 5) << 10)); item.setVelY(((randomBelow(100) < 50? -5 : 5) << 10));
                  // Subtracting the camera puts the item in screen coordinates. The other branch
                  // adds Camera back for the player test and checks bounds against the screen (-30
                  // to 270).
                  item.setX(item.getFixedX() - (Camera.x << 10));
                  item.setY(item.getFixedY() - (Camera.y << 10));
                  item.timer = 200;
               }
               else if (Collision.pointInRect(item.getX(), item.getY(), Camera.x-30, Camera.y-30, 300, 300)) bounceSprite(item, 6);
               else { powerUps.removeElementAt(i); return; }
            }
            else
            {
               if (player.state != MODE_DYING && player.sprite.bodyBoxes[player.frameIndex] != null && player.sprite.bodyBoxes[player.frameIndex][0] != null 
                  && Collision.rectsOverlap(player.getX() + player.sprite.bodyBoxes[player.frameIndex][0][0], player.getY() + player.sprite.bodyBoxes[player.frameIndex][0][1],
                  player.sprite.bodyBoxes[player.frameIndex][0][2], player.sprite.bodyBoxes[player.frameIndex][0][3], 
                  item.getX() + item.sprite.bodyBoxes[item.frameIndex][0][0] + Camera.x, item.getY() + item.sprite.bodyBoxes[item.frameIndex][0][1] + Camera.y, item.sprite.bodyBoxes[item.frameIndex][0][2], item.sprite.bodyBoxes[item.frameIndex][0][3]))
               {
                  if (item.kind == 5)
                     bombCount++;
                  else if (weapon != 0 && spareWeapon != 0 && (weapon == item.kind || spareWeapon == item.kind))
                  {
                     if (spareWeapon == item.kind)
                     {
                        spareWeapon = weapon;
                        weapon = item.kind;
                     }
                  }
                  else if (weapon != 0 && spareWeapon == 0)
                  {
                     spareWeapon = weapon;
                     weapon = item.kind;
                  }
                  else
                     weapon = item.kind;
                  hudFaceTimer = 39;
                  powerUps.removeElementAt(i);
                  // Removing shifts later elements down, so the loop stops here and the rest wait
                  // for the next call. The spawn pass is also skipped for this frame.
                  return;
               }
               else if (!Collision.pointInRect(item.getX(), item.getY(), -30, -30, 300, 300))
               {
                  powerUps.removeElementAt(i);
                  return;
               }
               item.setX(item.getFixedX() + item.getVelX());
               item.setY(item.getFixedY() + item.getVelY());
               if (item.timer > 0)
               {
                  if (item.getX() < 10) item.setVelX(5120); if (item.getX() > 235) item.setVelX(-5120);
                  if (item.getY() < 10) item.setVelY(5120); if (item.getY() > 235) item.setVelY(-5120);
                  item.timer--;
               }
            }
         }
      if (powerUpSpawns != null && powerUpSpawns.length > 0)
         for (int i = 0; i < powerUpSpawns.length; i++)
            if (powerUpSpawns[i][6] > 0 && Collision.pointInRect(Camera.x, Camera.y, powerUpSpawns[i][1], powerUpSpawns[i][2], powerUpSpawns[i][3], powerUpSpawns[i][4]))
            {
               Actor item = new Actor(powerUpSprite);
               item.kind = (byte) powerUpSpawns[i][0]; item.direction = powerUpSpawns[i][5]; item.platformIndex = -1; item.timer = 4;
               switch (item.direction)
               {
                  // Only direction 2 gets a start position, 17 pixels past the right edge of the
                  // 240-wide screen.
                  case 2: item.setX(Camera.x + 240 + 17 << 10);
                          item.setY(Camera.y + 80 << 10);
                          item.setVelX(-5120); item.setVelY(0); break;
               }
               item.setAnimation(2, 0, 0, false, false);
               powerUps.addElement(item);
               // Clearing column 6 makes each row spawn only once. Columns 1 to 4 are the area the
               // camera must be in.
               powerUpSpawns[i][6] = 0;
            }

   }

   private void updateBomb()
   {
      if (bombCooldown > 0)
      {
         if (bombCooldown == 10)
         {
            if (player != null && player.sprite != null && player.sprite.actionBoxes != null && player.sprite.actionBoxes[player.frameIndex] != null)
            {
               short x = (short) (player.sprite.actionBoxes[player.frameIndex][0][0] + player.sprite.actionBoxes[player.frameIndex][0][2]/2);
               short y = (short) (player.sprite.actionBoxes[player.frameIndex][0][1] + player.sprite.actionBoxes[player.frameIndex][0][3]/2);
               short bulletX = (short) (player.getX() + (player.flipX? -x : x));
               short bulletY = (short) (player.getY() + y);
               // Twelve bullets in 30° steps (0, 30, ..., 330) from the centre of the first attack
               // box, mirrored with the player.
               for (int angle = 0, count = 12; angle < count; angle++)
               {
                  Bullet bullet = Bullet.create(hud, (short) 8, bulletX << 10, bulletY << 10);
                  bullet.timer = 0; bullet.speed = 6; bullet.angle = (short) (angle*360/count);
                  playerShots.addElement(bullet);
               }
            }
         }
         else if (bombCooldown == 2) shakeTimer = 4;
         // From cooldown 7 down to 1, enemies lose 1 health per tick. The orbiter kind is hurt only while
         // its timer is 0.
         if (bombCooldown < 8 && enemies != null && enemies.size() > 0)
         for (int i = 0; i < enemies.size(); i++)
         {
            //Damage enemies.
            Actor enemy = (Actor) enemies.elementAt(i);
            if (enemy.status == Actor.STATE_ACTIVE && (enemy.kind != ORBITER_KIND || enemy.timer == 0))
               if (--enemy.health <= 0)
               {
               if (enemy.kind == 1)
                  explodeSprite(enemy, (byte) 3);
               else
                  enemy.state = MODE_DYING;
               }
               else if (enemy.kind != 5)
               {
                  if (stage != 3) enemy.prevState = enemy.state;
                  enemy.state = MODE_HURT;
               }
         }
         // Enemy shots are cleared on every tick while the countdown runs.
         if (enemyShots != null && enemyShots.size() > 0) enemyShots.removeAllElements();
         bombCooldown--;
      }
   }

	private void updateEnemies() {
		onScreenEnemyCount = 0;
		for (int i = 0; i < enemies.size(); i++) {
			Actor enemy = (Actor) enemies.elementAt(i);
			
			if (enemy.status == Actor.STATE_REMOVED) {
				// Step back after removing so the element that shifted into slot i is not skipped.
				enemies.removeElementAt(i);
				i--;
				continue;
			}
			
			// The active window is the 240-pixel-wide view, 320 - 80 pixels tall, with a 45-pixel
			// margin on every side. The orbiter kind is always processed wherever it is.
			if (enemy.kind == ORBITER_KIND || (enemy.getX() >= Camera.x - 45 && enemy.getX() <= Camera.x + 240 + 45 && enemy.getY() >= Camera.y - 45 && enemy.getY() <= Camera.y + 320 - 80 + 45)) {
				enemy.status = Actor.STATE_ACTIVE;
				
			} else { //Enemy is far from the screen
				// Only actors that were already active are dropped when they leave the window, so
				// unactivated actors wait off screen. Kind 5 is never dropped.
				if (enemy.status == Actor.STATE_ACTIVE && enemy.kind != 5)
					enemy.status = Actor.STATE_REMOVED;
				continue;
			}
			
			switch (enemy.kind) {
			case 1:
			case 7:
				switch (enemy.state) {
				case MODE_IDLE:
					if (enemy.playMode == 0 || enemy.action != 0)
						enemy.setAnimation(2, 0, 0, (enemy.direction == 5), false);
					enemy.setVelX(0);
					enemy.timer--;
					break;
				case MODE_MOVE:					
					if (enemy.playMode == 0 || enemy.action != 2)
						enemy.setAnimation(2, 0, 2, (enemy.direction == 5), false);
					enemy.timer--;
					break;
				case MODE_JUMP:
					if (enemy.timer == 3) {
						if (enemy.playMode == 0 || enemy.action != 3) {
							enemy.setAnimation(2, 0, 3, (enemy.direction == 5), false);
							// The jump starts upward at 24 pixels per frame. platformIndex -1 marks
							// "not landed", and the timer-2 branch waits until platformIndex is
							// non-negative.
							enemy.timer = 2;
							enemy.setVelY(-24 * 1024);
							enemy.platformIndex = -1;
						}
					} else if (enemy.timer == 2) {
						if (enemy.platformIndex >= 0) {
							enemy.timer = 1;
							enemy.setAnimation(2, 0, 5, (enemy.direction == 5), false);
						} else if (enemy.playMode == 0 || enemy.action != 4)
							enemy.setAnimation(2, 0, 4, (enemy.direction == 5), false);
					} else {
						enemy.timer = 0;
						enemy.setVelX(0);
					}
					break;
				case MODE_HURT:
					enemy.state = enemy.prevState;
					break;
				case MODE_DYING:
					if (enemy.timer <= 0)
						explodeSprite(enemy, (byte)1);
					else if (enemy.playMode == 0 || enemy.action != 1) {
						enemy.setAnimation(2, 0, 1, (enemy.direction == 5), false);
						enemy.timer = 0;
					}							
					addPoints((enemy.kind == 1) ? 50 : 100);
					break;
				case MODE_ATTACK:
					explodeSprite(enemy, (byte)1);
					break;
				default:
					break;
				}
				break; 
			case 2:
				switch (enemy.state) {
				case MODE_IDLE:
					if (enemy.playMode == 0 || enemy.action != 0)
						enemy.setAnimation(2, 0, 0, (enemy.direction == 5), false);
					enemy.setVelX(0);
					enemy.timer--;
					break;
				case MODE_MOVE:
					if (enemy.playMode == 0 || enemy.action != 1)
						enemy.setAnimation(2, 0, 1, (enemy.direction == 5), false);
					enemy.timer--;
					break;
				case MODE_HURT:
					enemy.setVelX(0);
					if (enemy.playMode == 0 && enemy.action == 3) { //animation finished
						enemy.state = enemy.prevState;
						enemy.timer = 0;
						break;
					} else if (enemy.playMode != 0 && enemy.action == 3) //in transition
						break;
					
					enemy.setAnimation(2, 0, 3, (enemy.direction == 5), false);
					break;
				case MODE_DYING:
					enemy.setVelX(0);
					
					if (enemy.timer <= 0)
						explodeSprite(enemy, (byte)3);
					else if (enemy.playMode == 0 || enemy.action != 2) {
						enemy.setAnimation(2, 0, 2, (enemy.direction == 5), false);
						enemy.timer--;
					}	
					addPoints(200);
					break;
				case MODE_ATTACK:
					if (enemy.timer <= 7) {
						if (enemy.playMode == 0 || enemy.action != 2)
							enemy.setAnimation(2, 0, 2, (enemy.direction == 5), false);
						enemy.timer--;
					} else {
						if (enemy.playMode == 0 && enemy.action == 4) {
							enemy.setAnimation(2, 0, 2, (enemy.direction == 5), false);
							enemy.timer--;
						}
						
						if (enemy.playMode == 0 || enemy.action != 4)
							enemy.setAnimation(2, 0, 4, (enemy.direction == 5), false);
						
						spawnEnemyShot(enemy, (byte)4, -10 * 1024, 0, false, 0, 0, 0, 0, enemyDamage[enemy.kind]);
					}	
					enemy.setVelX(0);
					
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (enemy.state) {
				case MODE_IDLE:
					if (player.state == MODE_HURT || player.state == MODE_DYING) {
						if (enemy.playMode == 0 || enemy.action != 3)
							enemy.setAnimation(2, 0, 3, (enemy.direction == 5), false);
						enemy.timer = 8;
					} else {				
						if (enemy.timer <= 0) {
							enemy.state = MODE_ATTACK;
							enemy.timer = 5;
						} else if (enemy.playMode == 0 || enemy.action != 0)
							enemy.setAnimation(2, 0, 0, (enemy.direction == 5), false);
					}
					enemy.timer--;
					break;
				case MODE_HURT:
					enemy.state = enemy.health > 0 ? MODE_IDLE : MODE_DYING;
					break;
				case MODE_DYING:
					explodeSprite(enemy, (byte)3);
					addPoints(150);
					break;
				case MODE_ATTACK:
					switch (enemy.timer) {
					case 1:
						if (enemy.playMode == 0 && enemy.action == 2) { //finish attack animation
							enemy.state = MODE_IDLE;
							enemy.timer = 20;
						} else if (enemy.playMode == 0 || enemy.action != 2)
							enemy.setAnimation(2, 0, 2, (enemy.direction == 5), false);

						// Fixed point with 10 fractional bits. With gravityStep 6 this is -46080 / 5
						// = -9216, 9 pixels per frame.
						spawnEnemyShot(enemy, (byte)5, -(21 + gravityStep * 4) * 1024 / 5, 0, true, 0, 0, 0, 0, enemyDamage[enemy.kind]);

						break;
					default:
						enemy.setAnimation(2, 0, 1, (enemy.direction == 5), false);
						enemy.timer--;
						break;
					}
					
					break;
				default:
					break;
				}
				enemy.setVelX(0);
				break;
			case 4:
				switch (enemy.state) {
				// Falls through into MODE_MOVE, so the animation check still runs this frame and the
				// explosion happens on the next one.
				case MODE_HURT:
					enemy.state = MODE_DYING;
				case MODE_MOVE:
					if (enemy.playMode == 0 || enemy.action != 0)
						enemy.setAnimation(2, 0, 0, (enemy.direction == 5), false);
					break;
				case MODE_DYING:
					explodeSprite(enemy, (byte)1);
					addPoints(50);
					break;
				default:
					break;
				}
				
				// data[0] picks the flight pattern. In pattern 1, data[2] is the cruise height,
				// approached by 800 fixed-point units per frame.
				switch (enemy.data[0]) {
				case 1:
					enemy.setVelX(((enemy.direction == 2) ? -8 : 8) * 1024);
					enemy.setVelY(enemy.getVelY() - gravityStep * 1024);
					if (enemy.getY() < enemy.data[2])
						enemy.setVelY(enemy.getVelY() + 800);
					else if (enemy.getY() > enemy.data[2])
						enemy.setVelY(enemy.getVelY() - 800);
					break;
				case 2:
					enemy.setVelX(((enemy.direction == 2) ? -10 : 10) * 1024);
					enemy.setVelY((-10 - gravityStep) * 1024);
					break;
				case 3:
					enemy.setVelX(((enemy.direction == 2) ? -18 : 18) * 1024);
					enemy.setVelY((18 - gravityStep) * 1024);
					break;
				}
				
				break;
			case 5:
				switch (enemy.state) {
				case MODE_IDLE: {
					int anim = 0;
					if (enemy.direction == 0)
						anim = 0;
					else if (enemy.direction == 45)
						anim = 1;
					else if (enemy.direction == 90)
						anim = 3;
					
					enemy.setAnimation(2, 0, (byte)anim, enemy.flipX, enemy.flipY);
					break;
				}
				case MODE_MOVE: {
					int anim = 12;
					if (enemy.prevState == MODE_ATTACK) {
						if (enemy.direction == 0)
							anim = 12;
						else if (enemy.direction == 45)
							anim = 14;
						else if (enemy.direction == 90)
							anim = 15;
					} else if (enemy.prevState == MODE_IDLE) {
						if (enemy.direction == 0)
							anim = 16;
						else if (enemy.direction == 45)
							anim = 17;
						else if (enemy.direction == 90)
							anim = 19;
					}
					
					if (enemy.playMode == 0 && enemy.action == anim) { //transition finished
						enemy.state = enemy.prevState;
						break;
					} else if (enemy.playMode != 0 && enemy.action == anim) { //transition is going on
						break;
					}

					enemy.setAnimation(2, 0, (byte)anim, enemy.flipX, enemy.flipY);				
					break;
				}
				case MODE_DYING:
					explodeSprite(enemy, (byte)3);
					addPoints(200);
					break;
				case MODE_ATTACK: {
					final byte attackAnim = getAnimationIndex(enemy);
					// With gravityStep 6 this is -60 / 5 = -12, before scaling by the heading's cos
					// and sin.
					int projectileMove = -(36 + gravityStep * 4) / 5;
					
					spawnEnemyShot(enemy, (byte)4, projectileMove * Trig.cos(enemy.direction), projectileMove * Trig.sin(enemy.direction), false, 0, 0, 0, 0, enemyDamage[enemy.kind]);
									
					if (enemy.playMode == 0 || enemy.action != attackAnim)
						enemy.setAnimation(2, enemy.step, attackAnim, enemy.flipX, enemy.flipY);
					break;
				}
				default:
					break;
				}
				// The vertical velocity is rewritten every frame, so kind 5 only counters
				// gravityStep.
				enemy.setVelY(-gravityStep * 1024);
				break;
			case 8:
				switch (enemy.state) {
				case MODE_MOVE:
					if (enemy.counter == 0) {
						if (enemy.getVelY() > 1024) {
							enemy.setAnimation(2, 0, 2, false, false);
						} else if (enemy.playMode == 0 || enemy.action != 1) {
							enemy.setAnimation(2, 0, 1, false, false);
						}
					} else {
						if (enemy.playMode == 0 || enemy.action != 0) {
							enemy.setAnimation(2, 0, 0, false, false);
						}	
					}				
					
					break;
				case MODE_HURT:
					enemy.state = enemy.health > 0 ? MODE_MOVE : MODE_DYING;
					break;
				case MODE_DYING: //dead
					// Killing kind 8 in stage 4 rewrites blocker 9, the first two camera zones
					// and the last cameraFloors entry, and awards 800 extra points.
					if (stage == 4) {
						blockers[9] = new short[] { 720, 0, 720, 1500 };
						cameraZones[0] = new short[] { 930, 0, 270, 240, 5 };
						cameraZones[1] = new short[] { 720, 0, 300, 270, 5 };
						cameraFloors[cameraFloors.length - 1] = new short[] { 720, 0, 720 + 480, 0 };
						addPoints(800);
					}
					
					explodeSprite(enemy, (byte)3);
					addPoints(400);
					break;
				default:
					break;
				}
				
				break;
			case 9:
				switch (enemy.state) {
				case MODE_MOVE:
					if (enemy.playMode == 0 || enemy.action != 0)
						enemy.setAnimation(2, 0, 0, (enemy.direction == 5), false);
					break;
				case MODE_HURT:
					enemy.state = enemy.health > 0 ? MODE_MOVE : MODE_DYING;
					break;
				case MODE_DYING: //dead
					explodeSprite(enemy, (byte)3);
					addPoints(600);
					break;
				default:
					break;
				}
				break;
			case 10:
				switch (enemy.state) {
				case MODE_MOVE:
					if (enemy.playMode == 0)
						enemy.setAnimation(2, 0, 0, false, false);
					break;
				case MODE_HURT:
					enemy.state = enemy.health > 0 ? MODE_MOVE : MODE_DYING;
					break;
				case MODE_DYING: //dead
					explodeSprite(enemy, (byte)1);
					addPoints(40);
					break;
				default:
					break;
				}
				break;
			case 21:
				switch (enemy.state) {
				case MODE_MOVE:
					if (enemy.playMode == 0 || enemy.action != 21)
						enemy.setAnimation(2, 0, 21, false, false);
					
					
					enemy.setVelX(-2 * 1024);
					break;
				case MODE_JUMP:
					if (enemy.playMode == 0 || enemy.action != 20)
						enemy.setAnimation(2, 0, 20, false, false);
					break;
				case MODE_HURT:
					enemy.state = enemy.health > 0 ? MODE_MOVE : MODE_DYING;
					break;
				case MODE_DYING: //dead
					explodeSprite(enemy, (byte)1);
					addPoints(10);
					break;
				default:
					break;
				}
				break;
			case ORBITER_KIND:
				switch (enemy.state) {
				case MODE_MOVE:
					if (enemy.health > 0) {
						if (enemy.playMode == 0 || enemy.action != 2)
							enemy.setAnimation(2, 0, 2, false, false);
					} else {
						if (enemy.playMode == 0 || enemy.action != 5)
							enemy.setAnimation(2, 0, 5, false, false);
					}
					
					break;
				case MODE_HURT:
					enemy.state = enemy.prevState;
					break;
				case MODE_DYING: //dead
					enemy.health = 0;
					// Debris appears at the centre of the actor's box.
					spawnDebris(enemy.getX() + (enemy.getLeftEdge(true) + enemy.getRightEdge(true)) / 2, enemy.getY() + (enemy.getTopEdge(true) + enemy.getBottomEdge(true)) / 2, 1);
					
					enemy.state = MODE_MOVE;
					addPoints(100);
					break;
				case MODE_ATTACK:
					if (enemy.health > 0) {
						if (enemy.action != 4)
							enemy.setAnimation(2, 0, 4, false, false);
						else if (enemy.playMode == 0)
							enemy.state = MODE_MOVE;
						
						spawnEnemyShot(enemy, (byte)5, -10 * 1024, 0, true, 0, 0, 0, 0, 15);
					} else {
						if (enemy.action != 10)
							enemy.setAnimation(2, 0, 10, false, false);
						else if (enemy.playMode == 0)
							enemy.state = MODE_MOVE;
					}
					break;
				default:
					enemy.state = MODE_MOVE;
					break;
				}
				
				// The orbiter kind copies state into prevState every frame. The orbit code below
				// reads prevState to hold the angle still while an attack is running.
				enemy.prevState = enemy.state;
								
				enemy.setX(enemy.getFixedX() + enemy.getVelX());
				enemy.setY(enemy.getFixedY() + enemy.getVelY());
				enemy.setVelY(enemy.getVelY() - gravityStep * 1024);
				break;
			default:
				break;
			}
			
			// The orbiter kind only takes damage while timer is 0, which is its orbiting phase.
			if (enemy.kind != ORBITER_KIND || enemy.timer == 0)
				applyDamage(enemy, false);
					
			// Kinds 5 and ORBITER_KIND skip this hit check. Kinds beyond enemyDamage fall back to 25
			// here, but the other spawnEnemyShot calls in this loop index enemyDamage[k.kind] directly, so those
			// kinds must be in range.
			if (enemy.kind != 5 && enemy.kind != ORBITER_KIND && checkPlayerContact(enemy, enemy.kind < enemyDamage.length ? enemyDamage[enemy.kind] : 25, false)) {
				switch (enemy.kind) {
				case 1:
				case 7:
					enemy.state = MODE_ATTACK;
					enemy.timer = 5;
					break;
				case 10:
					enemy.state = MODE_DYING;
					break;
				}
			}
			
			// Flying kinds pass false for both collision flags.
			boolean walker = enemy.kind != 4 && enemy.kind != 8 && enemy.kind != 9 && enemy.kind != 10 && enemy.kind != ORBITER_KIND;
			moveWithCollisions(enemy, true, walker, walker);
			
			switch (enemy.kind) {
			case 1:
				if (enemy.state != MODE_DYING) {
					if (enemy.direction == 0)
						enemy.direction = (byte)((enemy.getX() > player.getX()) ? 2 : 5);
					
					int link = findLinkedIndex(enemy);

					if (enemy.state == MODE_MOVE && link < 0) {
						// -3 means the way is blocked, so turn round before jumping.
						if (link == -3)
							enemy.direction = (short)((enemy.direction == 2) ? 5 : 2);
						
						enemy.state = MODE_JUMP;
						enemy.timer = 3;
						enemy.setVelX(((enemy.direction == 2) ? -9 : 9) * 1024);						
					} else if (enemy.timer <= 0) { //move time
						enemy.state = MODE_MOVE;
						enemy.timer = 18;
						enemy.setVelX(((enemy.direction == 2) ? -9 : 9) * 1024);
					}
				}
				break;
			case 2:
				if (enemy.state != MODE_DYING) {
					enemy.direction = (byte)((enemy.getX() > player.getX()) ? 2 : 5);
				
					if (enemy.timer <= 0) {
						// When timer runs out, the first 60 frames of every 100-frame cycle choose
						// an attack.
						if (((frameCounter) % 100) < 60) { //attack
							enemy.state = MODE_ATTACK;
							enemy.setVelX(0);
							enemy.timer = 8;
						} else if (Math.abs(enemy.getX() - player.getX()) < 70) {
							enemy.state = MODE_MOVE;
							enemy.setVelX(((enemy.direction == 2) ? 4 : -4) * 1024);
							enemy.timer = 7;
						} else if (Math.abs(enemy.getX() - player.getX()) > 70) {
							enemy.state = MODE_MOVE;
							enemy.setVelX(((enemy.direction == 2) ? -4 : 4) * 1024);
							enemy.timer = 5;
						} else if (randomBelow(5) == 0) { //stop for a moment
							enemy.state = MODE_IDLE;
							enemy.timer = 10;
						}
					}
				}
				break;				
			case 3:
				if (enemy.state != MODE_DYING)
					enemy.direction = (byte)((enemy.getX() > player.getX()) ? 2 : 5);
				break;
			case 5: {
				int distX = Math.abs(enemy.getX() - player.getX());
				// Vertical distance to 6 px below the top of the player's first body box, or to 32 px
				// above the player's y when the frame has no body box.
				int distY = Math.abs(enemy.getY() - (player.getY() + 6 + ((player.sprite.bodyBoxes[player.frameIndex] != null) ? player.sprite.bodyBoxes[player.frameIndex][0][1] : -38)));
				
				if (enemy.state == MODE_IDLE) { //check if we can see the player
					// Sight range is six half-screens on each axis.
					if (distX <= Camera.marginX * 6 && distY <= Camera.marginY * 6) {						
						enemy.prevState = MODE_ATTACK;
						enemy.state = MODE_MOVE;
					}
				} else if (enemy.state == MODE_ATTACK) { //check if we lost the player
					if (distX <= Camera.marginX * 6 && distY <= Camera.marginY * 6) {				
						int facingAngle = 0;
						
						int angleStep = 45;
						
						if (enemy.direction == 0) {
							facingAngle = enemy.flipX ? 0 : 180;
						} else if (enemy.direction == 45) {
							if (enemy.flipX)
								facingAngle = enemy.flipY ? 360 - angleStep : angleStep;
							else
								facingAngle = enemy.flipY ? 225 : 180 - angleStep;
						} else if (enemy.direction == 90) {
							facingAngle = enemy.flipY ? 270 : 90;
						}
						
						//Direction towards the player
						int targetAngle = 0;
						
						// An axis counts as dominant only when its distance is more than twice the
						// other; otherwise one of the four diagonals is used.
						if (distX > distY * 2) {
							targetAngle = (enemy.getX() < player.getX()) ? 0 : 180;
						} else if (distY > distX * 2) {
							// 270 when the player has the larger y, 90 when the player has the
							// smaller or equal y.
							targetAngle = (enemy.getY() < player.getY()) ? 270 : 90;
						} else {
							//diagonal directions
							if (enemy.getX() < player.getX()) { //right
								targetAngle = (enemy.getY() < player.getY()) ? 360 - angleStep : angleStep;
							} else { //left
								targetAngle = (enemy.getY() < player.getY()) ? 225 : 180 - angleStep;
							}
						}
						
						if (targetAngle != facingAngle) {
							// Turns only on even frames, so each 45-degree step takes two frames.
							if (frameCounter % 2 != 0)
								break;
							
							//turn one 45 degree step towards the player
							if (Math.abs(targetAngle - facingAngle) > 180) {
								targetAngle = (targetAngle > facingAngle) ? facingAngle - angleStep : facingAngle + angleStep;
							} else {
								targetAngle = (targetAngle > facingAngle) ? facingAngle + angleStep : facingAngle - angleStep;
							}
							
							targetAngle %= 360;
							
							if (targetAngle < 0)
								targetAngle += 360;
							
							//Get heading
							enemy.direction = (byte)((targetAngle == 0 || targetAngle == 180) ? 0 : ((targetAngle == 90 || targetAngle == 270) ? 90 : 45));
							enemy.flipX = (targetAngle > 270 || targetAngle < 90);
							enemy.flipY = (targetAngle > 180);

							enemy.setAnimation(2, enemy.step, getAnimationIndex(enemy), enemy.flipX, enemy.flipY);
						}
					} else {						
						enemy.prevState = MODE_IDLE;
						enemy.state = MODE_MOVE;
					}
				}
				break;
			}
			case 7:
				if (enemy.state != MODE_DYING) {
					if (enemy.direction == 0 || (frameCounter % 10) == 0)
						enemy.direction = (byte)((enemy.getX() > player.getX()) ? 2 : 5);

					int link = findLinkedIndex(enemy);

					// Any result below platforms.length, every negative one included, triggers the
					// jump. Kind 1 jumps only on negative results.
					if (enemy.state == MODE_MOVE && link < platforms.length) {
						if (link == -3)
							enemy.direction = (short)((enemy.direction == 2) ? 5 : 2);
						
						enemy.state = MODE_JUMP;
						enemy.timer = 3;
						enemy.setVelX(((enemy.direction == 2) ? -8 : 8) * 1024);						
					} else if (enemy.timer <= 0) {
						if ((enemy.getX() > Camera.x - 15 && enemy.getX() < Camera.x) || ((enemy.getX() > Camera.x + 240 && enemy.getX() < Camera.x + 240 + 15))) {
							enemy.state = MODE_JUMP;
							enemy.timer = 3;
							enemy.setVelX(((enemy.direction == 2) ? -8 : 8) * 1024);	
						} else if (randomBelow(100) < 50) {
							enemy.state = MODE_MOVE;
							enemy.timer = 18;
							enemy.setVelX(((enemy.direction == 2) ? -8 : 8) * 1024);
						} else if (randomBelow(100) < 70) {
							enemy.state = MODE_JUMP;
							enemy.timer = 3;
							enemy.setVelX(((enemy.direction == 2) ? -8 : 8) * 1024);
						} else {
							enemy.state = MODE_IDLE;
							enemy.timer = 2;
							enemy.setVelX(0);
						}
					}					
				}
				break;
			case 8: //fly along a fixed path relative to the camera
				// Waypoints are offsets from the camera, so the path scrolls with the view. timer
				// indexes both arrays and wraps to 0 after the last of 20 entries.
				short[] waypointX = new short[] { 135, 90, 71, 83, 114, 135, 155, 177, 204, 206, 135, 90, 71, 83, 114, 135, 155, 177, 204, 206 };
				short[] waypointY = new short[] { 120, 100, 121, 143, 143, 120, 80, 51, 30, 120, 120, 140, 119, 97, 97, 120, 160, 189, 210, 120 };
				
				int sx = Camera.x + waypointX[enemy.timer], sy = Camera.y + waypointY[enemy.timer];
				
				int distSq = Trig.square(enemy.getX() - sx) + Trig.square(enemy.getY() - sy);
				int distance = Trig.sqrt(distSq);
				
				// An actor counts as arrived within 12 pixels of Manhattan distance. Otherwise it
				// moves straight at the waypoint.
				if ((Math.abs(enemy.getX() - sx) + Math.abs(enemy.getY() - sy)) < 12) {
					if (enemy.timer < waypointX.length - 1)
						enemy.timer++;
					else
						enemy.timer = 0;
				} else {
					int move = 14;
					// Speed is 14 pixels per frame along the line. For example, dx 30, dy 40,
					// distance 50 gives velX 8 and velY 11 (14 * 40 / 50 = 11.2, truncated), each
					// shifted to fixed point.
					enemy.setVelX(move * (sx - enemy.getX()) / distance << 10);
					enemy.setVelY(move * (sy - enemy.getY()) / distance << 10);
				}
				
				// Fires downward every 10th frame while rising through the upper part of the view.
				if (enemy.getVelY() < 0 && ((frameCounter) % 10 == 0) && enemy.getY() < Camera.y + 120 + 15) {					
					spawnEnemyShot(enemy, (byte)5, 0, 8 * 1024, false, 0, 0, 0, 0, enemyDamage[enemy.kind]);
				}
				
				break;
			case 9:
				// Kind 9 uses timer as a phase: above 20 it moves on x, from 6 to 20 it wanders,
				// and below 6 it parks inside data[0]..data[0] + data[2].
				if (enemy.timer > 20) { //move on x
					enemy.setVelX((enemy.data[0] > 120) ? 4 * 1024 : -4 * 1024);
				} else if (enemy.timer < 6) { //stop
					if (enemy.getX() < enemy.data[0]) {
						enemy.setVelX(4 * 1024);
					} else if (enemy.getX() > enemy.data[0] + enemy.data[2]) {
						enemy.setVelX(-4 * 1024);
					} else {
						if (enemy.timer == 4) { //spawn a projectile
							Actor homingShot = new Actor(enemySprites[10]);
							
							homingShot.platformIndex = -1;
							// The shot starts at the centre of the first box of the current frame,
							// mirrored by the flips.
							short x = (short)(enemy.sprite.actionBoxes[enemy.frameIndex][0][0] + enemy.sprite.actionBoxes[enemy.frameIndex][0][2] / 2);
							short y = (short)(enemy.sprite.actionBoxes[enemy.frameIndex][0][1] + enemy.sprite.actionBoxes[enemy.frameIndex][0][3] / 2);
							
							x = (short)(enemy.getX() + (enemy.flipX ? -x : x));							
							y = (short)(enemy.getY() + (enemy.flipY ? -y : y));
							
							homingShot.setX(x << 10);
							homingShot.setY(y << 10);
							homingShot.kind = 10;
							homingShot.health = 1;
							homingShot.state = MODE_MOVE;
							homingShot.timer = 0;							
							// The new element lies past index i, so this loop updates it in the
							// same frame.
							enemies.addElement(homingShot);
						}
						
						enemy.setVelX(0);
						enemy.timer++;
					}
				} else {
					if (((frameCounter) % 10) == 0) {
						// Random step of -1, 0 or 1 pixel on each axis, re-rolled every 10th frame
						// and clamped back into the data box.
						enemy.setVelX((-1 + randomBelow(3)) << 10);
						enemy.setVelY((-1 + randomBelow(3)) << 10);
						
						if (enemy.getX() > enemy.data[0] + enemy.data[2])
							enemy.setVelX(-1024);
						else if (enemy.getX() < enemy.data[0])
							enemy.setVelX(1024);
						
						if (enemy.getY() > (enemy.data[1] + enemy.data[3]))
							enemy.setVelY(-1024);
						else if (enemy.getY() < enemy.data[1])
							enemy.setVelY(1024);
					}
					
					enemy.timer++;
				}
				
				enemy.setVelY(enemy.getVelY() - gravityStep * 1024);
				break;
			case 10: //projectile homing on the player
				// While timer is positive the shot flies ballistically. After that it homes at 3
				// pixels per frame on a point 8 pixels above the player's y.
				if (enemy.timer > 0) {
					enemy.setX(enemy.getFixedX() + enemy.getVelX());
					enemy.setY(enemy.getFixedY() + enemy.getVelY());
					enemy.setVelY(enemy.getVelY() - gravityStep * 1024);
					enemy.timer--;
				} else {
					int yoff = -8;
					int dx = player.getX() - enemy.getX();
					int dy = player.getY() + yoff - enemy.getY();
					int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
					
					int speed = 3 * 1024;
					enemy.setVelX((speed * dx) / dist);
					enemy.setVelY((speed * dy) / dist - gravityStep * 1024);
				}
				break;
			case 21:
				if (enemy.state != MODE_DYING && enemy.platformIndex >= 0)
					enemy.state = MODE_MOVE;
				break;
			case ORBITER_KIND: {
				// Orbit round the boss: while timer is 0, sit 120 px from the boss and step the angle 5
				// degrees down per frame. After 37 steps, timer = -12 starts the regroup phase.
				if (enemy.timer == 0) { //circle around the boss
					enemy.setVelX(0);
					enemy.setVelY(0);
					
					if (enemy.counter <= 36) {
						// Counter values 1 and 19 trigger an attack, giving two attacks per orbit.
						if ((enemy.counter % 18) == 1)
							enemy.state = MODE_ATTACK;						
					
						enemy.setX(boss.getFixedX() + 120 * Trig.cos(enemy.direction));
						enemy.setY(boss.getFixedY() + 120 * Trig.sin(enemy.direction));
						
						if (enemy.prevState != MODE_ATTACK) {
							enemy.counter++;						
							enemy.direction -= 5;
							if (enemy.direction < 0)
								enemy.direction += 360;
							enemy.direction %= 360;
						}
					} else {
						enemy.timer = -12;
					}
				} else if (enemy.timer > 0) {
					enemy.timer--;
					
					if (enemy.timer == 0)
						enemy.counter = 0;
					
					if (enemy.timer < 5) {
						enemy.setVelX(0);
						enemy.setVelY(0);
					}
				} else if (enemy.timer < 0) {
					// Counts up toward -1 and then holds there. Only a positive timer set
					// elsewhere leads back to the orbit.
					enemy.timer += (enemy.timer < -1) ? 1 : 0;
					
					// From -7 to -2 the actor moves 7 pixels per frame toward the boss on each
					// axis, and it is still otherwise.
					if (enemy.timer >= -7 && enemy.timer < -1) {
						enemy.setVelX(((enemy.getX() > boss.getX()) ? -7 : 7) << 10);
						enemy.setVelY(((enemy.getY() > boss.getY()) ? -7 : 7) << 10);
					} else {
						enemy.setVelX(0);
						enemy.setVelY(0);
					}
				}
				break;
			}
			default:
				break;
			}
			
			// Counts only actors that passed the on-screen check this frame, because the
			// off-screen branch continues before reaching here.
			onScreenEnemyCount++;
		}			
	}	

    private void applyDamage(Actor actor, boolean keepPrevState) {
        short[] hits;
        if ((hits = checkHits(playerShots, actor)) != null && hits.length > 0) {
            // Hurt (3) and dead (4) actors take no further damage.
            if (actor.state != MODE_HURT && actor.state != MODE_DYING) {
                int damage = 0;

                // hits holds pairs; the second value of each pair is the damage
                for(int k = 0; k < hits.length / 2; ++k) {
                    damage += hits[k * 2 + 1];
                }

                actor.health -= damage;
                if (actor.health <= 0) {
                    actor.state = MODE_DYING;
                    actor.timer = 2;
                } else if (actor.kind != 5) {
                    // The caller can keep an earlier saved state instead of overwriting it with
                    // the current one.
                    if (!keepPrevState) {
                        actor.prevState = actor.state;
                    }

                    actor.state = MODE_HURT;
                }
            }

            if (actor.kind == 1) {
                actor.setVelX((actor.getX() > player.getX() ? 8 : -8) << 10);
                // Knockback also applies to actors already hurt or dead. An actor on a platform is
                // thrown upward and detached from it.
                if (actor.platformIndex >= 0) {
                    actor.setVelY(-gravityStep * 4 << 10);
                    actor.platformIndex = -1;
                }
            } else if (actor.kind == 2) {
                actor.setVelX((actor.getX() > player.getX() ? 2 : -2) << 10);
            }
        }

    }

    private void updateSpawners() {
        int index;
        if (spawners != null && spawners.size() > 0) {
            for(index = 0; index < spawners.size(); ++index) {
                Effect spawner;
                // Spawners act only while their position lies in the 240 by 240 view.
                if (Collision.pointInRect((spawner = (Effect)spawners.elementAt(index)).getX(), spawner.getY(), Camera.x, Camera.y, 240, 240)) {
                    if (spawner.action == 0) {
                        spawner.setAnimation(2, 0, 1, false, false);
                    } else if (spawner.playMode == 0) {
                        if (spawner.data[1] > 0) {
                            // data[2] must be nonzero, or the modulo throws ArithmeticException.
                            if (frameCounter % spawner.data[2] == 0L) {
                                Actor spawned = new Actor(enemySprites[spawner.data[0]]);
                                spawned.platformIndex = -1;
                                spawned.setX(spawner.getFixedX());
                                spawned.setY(spawner.getFixedY());
                                spawned.kind = (byte)spawner.data[0];
                                spawned.health = enemyHitPoints[spawned.kind];
                                spawned.state = (byte)spawner.data[3];
                                spawned.timer = 3;
                                // The facing follows the sign of the spawn velocity: 5 goes with
                                // positive, 2 with negative.
                                spawned.direction = (short)(spawner.data[4] > 0 ? 5 : 2);
                                spawned.setVelX(spawner.data[4] << 10);
                                enemies.addElement(spawned);
                                spawner.data[1]--;
                            }
                        } else {
                            // This refills only when the counter sits at a value like 1 or -1. A
                            // negative counter counts up to -1 and then resets to -20, so the
                            // refill repeats every 20 passes.
                            if (Math.abs(spawner.data[5]) % 20 == 1) {
                                spawner.data[1] = (short)(3 - randomBelow(3));
                                if (stage == 4) {
                                    spawner.setAnimation(2, 0, 0, false, false);
                                }
                            }

                            if (spawner.data[5] > 0) {
                                spawner.data[5]--;
                            } else if (spawner.data[5] < 0) {
                                spawner.data[5] = (short)(spawner.data[5] < -1 ? spawner.data[5] + 1 : -20);
                            }
                        }
                    }
                }
            }
        }

        if (spawnZones != null && spawnZones.length > 0 && frameCounter % 10L == 0L) {
            for(index = 0; index < spawnZones.length; ++index) {
                if (Collision.pointInRect(Camera.x, Camera.y, spawnZones[index][0] * Camera.tileWidth, spawnZones[index][1] * Camera.tileHeight, spawnZones[index][2] * Camera.tileWidth, spawnZones[index][3] * Camera.tileHeight)) {
                    // For example, a row of length 12 holds three spawn slots.
                    int slotCount = (spawnZones[index].length - 6) / 2;
                    short entry;
                    // A zero in the first slot makes the whole row a trigger zone, whatever the
                    // cursor says. Otherwise the entry is the kind at the cursor. Rows are four
                    // tile-rect values, a platform index or height, a cursor, and then (kind,
                    // offsetX) pairs.
                    if ((entry = spawnZones[index][6] == 0 ? 0 : spawnZones[index][6 + spawnZones[index][5] * 2]) > 0) {
                        // While onScreenEnemyCount is 2 or more, nothing spawns and the cursor stays put,
                        // so the same slot is retried ten frames later.
                        if (onScreenEnemyCount < 2) {
                            short offsetX = spawnZones[index][6 + spawnZones[index][5] * 2 + 1];
                            Actor spawned = new Actor(enemySprites[entry]);
                            // Any negative column 4 becomes -1, meaning no platform.
                            spawned.platformIndex = (short)Math.max(-1, spawnZones[index][4]);
                            // Because + binds tighter than <<, this is (Camera.x + offsetX) << 10,
                            // the same ten-bit fixed-point shift used for every velocity here.
                            spawned.setX(Camera.x + offsetX << 10);
                            if (spawnZones[index][4] >= 0) {
                                spawned.setY(Collision.lineY(platforms[spawned.platformIndex][0], platforms[spawned.platformIndex][1], platforms[spawned.platformIndex][3], platforms[spawned.platformIndex][4], spawned.getX()) << 10);
                            } else {
                                // A negative column 4 puts the spawn that many tiles below the
                                // camera top. For example, -3 with 16-pixel tiles gives Camera.y +
                                // 48 before the shift.
                                spawned.setY(Camera.y - spawnZones[index][4] * Camera.tileHeight << 10);
                            }

                            spawned.kind = (byte)entry;
                            spawned.health = enemyHitPoints[spawned.kind];
                            spawned.state = MODE_MOVE;
                            spawned.direction = (byte)(spawned.getX() > player.getX() ? 2 : 5);
                            switch(spawned.kind) {
                            case 4:
                                spawned.data = new short[3];
                                spawned.data[0] = 1;
                                spawned.data[1] = (short)spawned.getX();
                                spawned.data[2] = (short)spawned.getY();
                                spawned.setVelY(-3072);
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            default:
                                break;
                            case 9:
                                spawned.data = new short[4];
                            }

                            enemies.addElement(spawned);
                            // The cursor wraps after the last slot. With three slots it runs 0, 1,
                            // 2, 0.
                            spawnZones[index][5] = (short)(spawnZones[index][5] < slotCount - 1 ? spawnZones[index][5] + 1 : 0);
                        }
                    } else if (entry == 0) {
                        switch(spawnZones[index][4]) {
                        case 1:
                            if (gravityShiftTimer == 0) {
                                gravityShiftTimer = 50;
                                // The strip y positions run from 240 to 540 in steps of 60.
                                stripYs = new int[]{240, 300, 360, 420, 480, 540};
                            } else if (gravityStep == 6 && gravityShiftTimer <= 30) {
                                gravityShiftTimer = 30;
                            }
                            break;
                        case 2:
                            gravityShiftTimer = 0;
                            break;
                        case 3:
                            if (spawnZones[index][5] == 0) {
                                gravityShiftTimer = 50;
                                stripYs = new int[]{240, 300, 360, 420, 480, 540};
                            }

                            // The cursor cycles 0 to 7 and the gravity shift re-arms only at 0. Since
                            // rows are checked every tenth frame, that is once per 80 frames
                            // inside the zone.
                            spawnZones[index][5] = (short)(spawnZones[index][5] < 7 ? spawnZones[index][5] + 1 : 0);
                        }
                    } else if (entry < 0) {
                        // A negative kind is an empty slot that only advances the cursor.
                        spawnZones[index][5] = (short)(spawnZones[index][5] < slotCount - 1 ? spawnZones[index][5] + 1 : 0);
                    }
                }
            }
        }

    }

    private byte getAnimationIndex(Actor actor) {
        byte result = actor.action;
        // Facings 0, 45 and 90 pick from 8, 9 and 11 every twentieth frame or while an animation
        // is running, and from 4, 5 and 7 otherwise. Any other facing keeps the current animation.
        if (frameCounter % 20L == 0L || actor.playMode != 0) {
            if (actor.direction == 0) {
                result = 8;
            } else if (actor.direction == 45) {
                result = 9;
            } else if (actor.direction == 90) {
                result = 11;
            }
        } else if (actor.direction == 0) {
            result = 4;
        } else if (actor.direction == 45) {
            result = 5;
        } else if (actor.direction == 90) {
            result = 7;
        }

        return result;
    }

    private int findLinkedIndex(Actor actor) {
        short platform;
        if ((platform = actor.platformIndex) >= 0) {
            // Within 30 pixels of a platform end, while facing that way, this returns the linked
            // index from column 2 or 5. platforms.length means no link.
            if (actor.direction == 2 && platforms[platform][0] + 30 > actor.getX()) {
                return platforms[platform][2];
            }

            if (actor.direction == 5 && platforms[platform][3] - 30 < actor.getX()) {
                return platforms[platform][5];
            }
        }

        return platforms.length;
    }

    private void updateBoss1() {
        switch(boss.state) {
        case 0:
            byte idleAnim = (byte)(bossPhase < 2 ? 0 : 4);
            // Idle only counts down when its animation restarts, so beginWait(2) lasts two idle
            // loops, while walking counts down every frame.
            if (boss.playMode == 0 || boss.action != idleAnim) {
                boss.setAnimation(2, 0, (byte)idleAnim, boss.direction == 5, false);
                --boss.timer;
            }

            boss.setVelX(0);
            break;
        case 1:
            byte walkAnim = (byte)(bossPhase < 2 ? 1 : 5);
            if (boss.playMode == 0 || boss.action != walkAnim) {
                boss.setAnimation(2, 0, (byte)walkAnim, boss.direction == 5, false);
            }

            --boss.timer;
            break;
        case 2:
            if (boss.timer == 3) {
                if (boss.playMode != 0 && boss.action == 3) {
                    break;
                }

                // 120 is the middle of the 240-pixel view, so the boss jumps toward the centre.
                boss.direction = (byte)(boss.getX() - Camera.x > 120 ? 2 : 5);
                boss.setVelX((boss.direction == 5 ? 10 : -10) << 10);
                // -32768 is -32 << 10.
                boss.setVelY(-32768);
                boss.setAnimation(2, 0, 7, boss.direction == 5, false);
                boss.timer = 2;
                boss.platformIndex = -1;
                break;
            }

            // The boss stays airborne until platformIndex is non-negative again, then plays the
            // landing animation.
            if (boss.timer == 2) {
                if (boss.platformIndex >= 0) {
                    boss.timer = 1;
                    boss.setAnimation(2, 0, 9, boss.direction == 5, false);
                    break;
                }

                if (boss.playMode != 0 && boss.action == 8) {
                    break;
                }

                boss.setAnimation(2, 0, 8, boss.direction == 5, false);
                break;
            }

            boss.timer = 0;
            boss.setVelX(0);
            break;
        case MODE_HURT:
            byte hurtAnim = (byte)(bossPhase < 2 ? 12 : 13);
            if (boss.playMode == 0 && boss.action == hurtAnim) {
                boss.timer = 0;
            } else if (boss.playMode == 0 || boss.action != hurtAnim) {
                boss.setAnimation(2, 0, (byte)hurtAnim, boss.direction == 5, false);
            }

            // In phase 2 debris appears every third frame, otherwise every sixth.
            if (frameCounter % 3L == 0L && (bossPhase == 2 || frameCounter % 6L == 0L)) {
                spawnDebris(boss.getX() - 25 + randomBelow(40), boss.getY() - randomBelow(64), 2);
            }

            // Knockback starts only after ten steps of the hurt animation.
            boss.setVelX(boss.action == hurtAnim && boss.step >= 10 ? (boss.flipX ? -4 : 4) << 10 : 0);
            break;
        case MODE_DYING:
            if (boss.action != 14) {
                boss.setAnimation(2, 0, 14, boss.direction == 5, false);
            }

            if (frameCounter % 3L == 0L && boss.step < 19) {
                spawnDebris(boss.getX() - 25 + randomBelow(40), boss.getY() - randomBelow(64), 3);
            }

            boss.setVelX(0);
            break;
        case 5:
            byte attackAnim = (byte)(bossPhase < 2 ? (boss.timer < 8 ? 2 : 3) : (boss.timer < 8 ? 10 : 11));
            if (boss.playMode == 0 && boss.action == attackAnim) {
                boss.timer = 0;
            } else if (boss.playMode == 0 || boss.action != attackAnim) {
                boss.setAnimation(2, 0, (byte)attackAnim, boss.direction == 5, false);
            }

            boss.setVelX(0);
            spawnEnemyShot(boss, (byte)4, -16384, 0, targetPlatform >= 0 && targetPlatform != boss.platformIndex, 0, 0, 0, 0, 25);
            break;
        case 6:
            if (boss.action == 6 && boss.playMode == 0) {
                boss.timer = 0;
            } else if (boss.action != 6 || boss.playMode == 0) {
                boss.setAnimation(2, 0, 6, boss.direction == 5, false);
            }

            boss.setVelX(0);
            break;
        case 7:
            // charge: wind up, run across the screen, then bounce back off the edge
            if (boss.timer == 3) {
                boss.setVelX(0);
                // This falls through only when animation 16 has finished (playMode 0), meaning the
                // wind-up has played once.
                if (boss.action != 16 || boss.playMode != 0) {
                    if (boss.action != 16 || boss.playMode == 0) {
                        boss.setAnimation(2, 0, 16, boss.direction == 5, false);
                    }
                    break;
                }

                boss.timer = 2;
                boss.setVelX((boss.direction == 2 ? -18 : 18) << 10);
                break;
            }

            if (boss.timer == 2) {
                // The charge gains 8 << 10 every frame until it comes within 30 pixels of the
                // screen edge it is heading for.
                boss.setVelX(boss.getVelX() + ((boss.direction == 2 ? -8 : 8) << 10));
                if (!(boss.direction == 2 && boss.getX() < Camera.x + 30) && (!(boss.direction == 5) || !(boss.getX() > Camera.x + 240 - 30))) {
                    if (boss.action != 17 || boss.playMode == 0) {
                        boss.setAnimation(2, 0, 17, boss.direction == 5, false);
                    }
                    break;
                }

                shakeTimer = 10;
                boss.timer = 1;
                // The bounce goes back the other way at 25 << 10, with an upward kick.
                boss.setVelX((boss.direction == 2 ? 25 : -25) << 10);
                boss.setVelY(-gravityStep * 2 << 10);
                boss.platformIndex = -1;
                break;
            }

            if (boss.timer == 1) {
                // This slows by 15 << 10 per frame, clamped at zero so the sign never flips. For
                // example, 25 becomes 10, then 0.
                boss.setVelX(boss.getVelX() > 0 ? Math.max(0, boss.getVelX() - 15360) : Math.min(0, boss.getVelX() + 15360));
                if (boss.action != 15 || boss.playMode != 0) {
                    if (boss.action != 15 || boss.playMode == 0) {
                        boss.setAnimation(2, 0, 15, boss.direction == 5, false);
                    }
                    break;
                }

                boss.timer = 0;
            }
        }

        // pick the next action once the current one has run out
        if (boss.timer <= 0) {
            switch(bossPhase) {
            case 0:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1 && beginAttack()) {
                    ++aiStep;
                }

                if (aiStep > 1) {
                    aiStep = 0;
                }
                break;
            case 1:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1) {
                    if (boss.state == 1) {
                        beginAttack();
                    } else if (beginMove(10, Camera.x)) {
                        ++aiStep;
                    }
                } else if (aiStep == 2) {
                    if (boss.state == 1) {
                        beginAttack();
                    } else if (beginMove(10, Camera.x + 240)) {
                        ++aiStep;
                    }
                }

                if (aiStep > 2) {
                    aiStep = 0;
                }
                break;
            case 2:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1) {
                    if (boss.state == 1) {
                        beginAttack();
                    } else if (beginMove(10, Camera.x)) {
                        ++aiStep;
                    }
                } else if (aiStep == 2) {
                    // On the fourth-from-last platform the boss attacks. On the fifth-from-last it
                    // plays state 6 and then jumps.
                    if (boss.platformIndex == platforms.length - 4) {
                        if (beginAttack()) {
                            ++aiStep;
                        }
                    } else if (boss.platformIndex == platforms.length - 5) {
                        if (boss.state == 6) {
                            boss.timer = 3;
                            boss.state = 2;
                        } else {
                            boss.timer = 1;
                            boss.state = 6;
                        }
                    }
                } else if (aiStep == 3) {
                    if (boss.state == 1) {
                        beginAttack();
                    } else if (beginMove(10, Camera.x + 240)) {
                        ++aiStep;
                    }
                }

                if (aiStep > 3) {
                    aiStep = 0;
                }
                break;
            case 3:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1) {
                    if (boss.state == 1) {
                        beginAttack();
                    } else if (beginMove(10, Camera.x)) {
                        // If randomBelow(100) is under 35, the jump route is taken; otherwise the
                        // boss charges.
                        aiStep = (byte)(randomBelow(100) < 35 ? 2 : 3);
                    }
                } else if (aiStep == 2) {
                    if (boss.platformIndex == platforms.length - 4) {
                        if (beginAttack()) {
                            aiStep = 5;
                        }
                    } else if (boss.platformIndex == platforms.length - 5) {
                        if (boss.state == 6) {
                            boss.timer = 3;
                            boss.state = 2;
                        } else {
                            boss.timer = 1;
                            boss.state = 6;
                        }
                    }
                } else if (aiStep == 3) {
                    boss.direction = (byte)(boss.getX() > player.getX() ? 2 : 5);
                    boss.timer = 3;
                    boss.state = 7;
                    ++aiStep;
                } else if (aiStep == 4) {
                    ++aiStep;
                } else if (aiStep == 5) {
                    if (beginMove(10, Camera.x + 240)) {
                        aiStep = (byte)(randomBelow(100) < 35 ? 6 : 7);
                    }
                } else if (aiStep == 6) {
                    if (boss.platformIndex == platforms.length - 4) {
                        if (beginAttack()) {
                            aiStep = 9;
                        }
                    } else if (boss.platformIndex == platforms.length - 5) {
                        if (boss.state == 6) {
                            boss.timer = 3;
                            boss.state = 2;
                        } else {
                            boss.timer = 1;
                            boss.state = 6;
                        }
                    }
                } else if (aiStep == 7) {
                    boss.direction = (byte)(boss.getX() > player.getX() ? 2 : 5);
                    boss.timer = 3;
                    boss.state = 7;
                    ++aiStep;
                } else if (aiStep == 8) {
                    ++aiStep;
                }

                if (aiStep > 8) {
                    aiStep = 0;
                }
            }
        }

        // The boss turns toward the player only while on a platform and not charging.
        if (boss.platformIndex >= 0 && boss.state != 7) {
            boss.direction = (byte)(boss.getX() > player.getX() ? 2 : 5);
        }

        short[] hits;
        int damage;
        int k;
        if ((hits = checkHits(playerShots, boss)) != null && hits.length > 0 && boss.state != MODE_HURT && boss.state != MODE_DYING) {
            damage = 0;

            for(k = 0; k < hits.length / 2; ++k) {
                damage += hits[k * 2 + 1];
            }

            damageBoss1(damage);
        }

        // The boss takes 5 damage on every frame bombCooldown equals 9.
        if (bombCooldown == 9 && boss.state != MODE_DYING) {
            damageBoss1(5);
        }

        // Contact damage rises from 25 to 40 during the charge run animation (17).
        checkPlayerContact(boss, boss.action == 17 ? 40 : 25, false);
        moveWithCollisions(boss, false, true, true);
    }

    private void damageBoss1(int damage) {
        if (damage > 0) {
            boss.health -= damage;
            if (boss.health <= 0) {
                boss.state = MODE_DYING;
                boss.timer = 20;
            } else {
                // health thresholds at which the boss enters its next phase
                short[] thresholds;
                // A single hit can cross several thresholds; the loop then ends at the highest
                // phase. For example, 290 minus 100 leaves 190, which passes phases 1 and 2.
                for(int k = 0; k < (thresholds = new short[]{280, 200, 100}).length; ++k) {
                    if (boss.health < thresholds[k] && bossPhase < k + 1) {
                        boss.prevState = boss.state;
                        boss.state = MODE_HURT;
                        bossPhase = (byte)(k + 1);
                        aiStep = 0;
                    }
                }
            }
        }

    }

    private boolean beginWait(int timer) {
        boss.timer = timer;
        boss.state = 0;
        return true;
    }

    private boolean beginAttack() {
        // The delay is longer, 1 + randomBelow(30) instead of 1 + randomBelow(10), while the
        // player's action is 5.
        boss.timer = player.action == 5 ? 1 + randomBelow(30) : 1 + randomBelow(10);
        boss.state = 5;
        return true;
    }

    private boolean beginMove(int timer, int targetX) {
        boss.timer = timer;
        boss.state = 1;
        boss.setVelX((boss.getX() > targetX ? -6 : 6) << 10);
        // Arrival counts within 45 pixels on the approach side. For example, a boss at x 40
        // heading to 0 arrives at once.
        return boss.getVelX() < 0 ? boss.getX() < targetX + 45 : boss.getX() > targetX - 45;
    }

    /**
     * floorDropDelay is a delay. armFloorDrop loads it with 10, it counts down to 1, and from then
     * floorDirection is forced to 1 every tick until the 20 clamp clears both.
     */
    private void updateFloor() {
        if (this.floorDropDelay > 0) {
            if (this.floorDropDelay <= 1) {
                this.floorDirection = 1;
            } else {
                this.floorDropDelay--;
            }
        }

        if (this.floorOffset < 100) {
            // Compound assignment narrows back to byte. Starting inside the clamps the sum stays
            // in -75..35, so it never wraps.
            this.floorOffset += (this.floorDirection * 15);

            if (this.floorOffset >= 20) {
                this.floorOffset = 20;
                this.floorDirection = 0;
                this.floorDropDelay = 0;
            } else if (this.floorOffset <= -60) {
                this.floorOffset = -60;
                this.floorDirection = 0;
            }

            // rebuild the first platform segment from the current offset
            int lift = Math.max(-20, this.floorOffset);
            // Integer division truncates toward zero. At 0 the segment runs 95..145 at y 240. At
            // -50, spread is 100 (-50/20 = -2). At -60, spread is 150 and lift floors at -20,
            // giving x -55..295 at y 220.
            int spread = -(this.floorOffset / 20) * 50;
            short leftX = (short) (95 - spread);
            short rightX = (short) (145 + spread);
            short topY = (short) (240 + lift);
            this.platforms[0] = new short[]{leftX, topY, -1, rightX, topY, -1, 0};
        }
    }

    /**
     * This only acts above 0. It resets to 0 and starts the offset falling toward the -60 clamp.
     */
    private void raiseFloor() {
        if (this.floorOffset > 0) {
            this.floorOffset = 0;
            this.floorDirection = -1;
        }
    }

    /**
     * The delayed drop can start only from the -60 clamp, where the floor is highest.
     */
    private void armFloorDrop() {
        if (this.floorOffset <= -60) {
            // Each call while at -60 reloads 10, so repeated calls keep restarting the
            // delay.
            this.floorDropDelay = 10;
        }
    }

    /**
     * boss.state picks the action, and boss.timer counts the ticks or animation loops it has
     * left. When the timer runs out, the next {state, duration} pair comes from schedule.
     * boss.data[0] picks the volley kind: 3 means lobbed shots inside state 0, 2 means
     * spawnEnemyShot bursts. boss.data[1] counts what remains.
     */
    private void updateBoss2() {
        int anim;
        switch (this.boss.state) {
            case 0:
                if (this.boss.data[1] > 0 && this.boss.data[0] == 3) {
                    // boss.data[1] goes 3, 2, 1, 0, so the remainders visit 0, 2, 1 in order:
                    // wind-up loop, firing loop, closing loop. boss.timer drops only on the closing
                    // step, so the schedule clock is paused during a volley.
                    if (this.boss.data[1] % 3 == 0) {
                        anim = this.bossPhase < 1 ? 7 : 17;
                        if (this.boss.action != anim) {
                            this.boss.setAnimation(2, 0, (byte) anim, false, false);
                        } else if (this.boss.playMode == 0) {
                            this.boss.data[1]--;
                        }
                    } else if (this.boss.data[1] % 3 == 2) {
                        anim = this.bossPhase < 1 ? 7 : 17;
                        if (this.boss.action != anim) {
                            this.boss.setAnimation(2, 0, (byte) anim, false, false);
                        } else if (this.boss.playMode == 0) {
                            this.boss.data[1]--;
                        }

                        // A shot spawns on every tick whose frame has a third box, placed at that
                        // box's centre. Box offsets are shifted by 10 to match the fixed-point
                        // positions.
                        if (this.boss.sprite.actionBoxes[this.boss.frameIndex].length > 2 && this.boss.sprite.actionBoxes[this.boss.frameIndex][2] != null) {
                            Actor shot = new Actor(this.bossSprite);
                            shot.kind = 21;
                            short centerX = (short) (this.boss.sprite.actionBoxes[this.boss.frameIndex][2][0] + this.boss.sprite.actionBoxes[this.boss.frameIndex][2][2] / 2);
                            short centerY = (short) (this.boss.sprite.actionBoxes[this.boss.frameIndex][2][1] + this.boss.sprite.actionBoxes[this.boss.frameIndex][2][3] / 2);
                            shot.setX(this.boss.getFixedX() + (centerX << 10));
                            shot.setY(this.boss.getFixedY() + (centerY << 10));
                            shot.health = 7;
                            shot.state = 2;
                            shot.setAnimation(2, 0, 20, false, false);
                            shot.platformIndex = -1;
                            shot.setVelX(-4 << 10);
                            shot.setVelY(-6 << 10);
                            this.enemies.addElement(shot);
                        }
                    } else if (this.boss.data[1] % 3 == 1) {
                        anim = this.bossPhase < 1 ? 7 : 17;
                        if (this.boss.action != anim) {
                            this.boss.setAnimation(2, 0, (byte) anim, false, false);
                        } else if (this.boss.playMode == 0) {
                            this.boss.data[1]--;
                            this.boss.timer--;
                        }
                    }
                } else {
                    anim = this.bossPhase < 1 ? 0 : 10;
                    if (this.boss.playMode == 0 || this.boss.action != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    }

                    this.boss.timer--;
                }

                this.boss.setVelX(0);
                break;
            // This is the stagger after the phase change. damageBoss2 sets boss.timer to 3, and each
            // ends when the animation wraps. The last one shows 10, the phase-1 idle.
            case MODE_HURT:
                if (this.boss.playMode == 0 || this.boss.action != 0) {
                    this.boss.setAnimation(2, 0, this.boss.timer == 1 ? 10 : 0, false, false);
                    this.boss.timer--;
                }

                this.spawnDebris(this.boss.getX() + randomBelow(90), this.boss.getY() - 50 - randomBelow(59), 3);
                break;
            // Death fall. damageBoss2 sets boss.timer to 20, so the first 10 ticks only count down. After that
            // the boss moves right by 3 << 10 per tick, and its fall speed grows by 3 << 10 on two
            // ticks of every three. Reaching y 320 pins boss.timer at 1. State 4 skips the
            // scheduling block below, so nothing leaves this state.
            case MODE_DYING:
                if (this.boss.getY() >= 320) {
                    this.boss.timer = 1;
                } else {
                    if (this.boss.timer > 10) {
                        this.boss.timer--;
                    } else {
                        if (frameCounter % 3L != 0L) {
                            this.boss.setVelY(this.boss.getVelY() + (3 << 10));
                        }

                        this.boss.setX(this.boss.getFixedX() + (3 << 10));
                        this.boss.setY(this.boss.getFixedY() + this.boss.getVelY());
                    }

                    int top = this.boss.getTopEdge(true);
                    int left = this.boss.getLeftEdge(true);
                    int right = this.boss.getRightEdge(true);
                    // The debris offsets assume top <= 0 and right >= left for the current hit
                    // box.
                    this.spawnDebris(this.boss.getX() + left + randomBelow(right - left), this.boss.getY() - randomBelow(-top), 3);
                }
                break;
            // There are four sub-steps counted down by boss.timer. First the boss walks right 1 <<
            // 10 per tick until x 5469. Then it slides left by steps[boss.step] while an animation
            // plays, with x snapped at its end. Then two more animations play.
            case 5:
                if (this.boss.timer == 4) {
                    anim = this.bossPhase < 1 ? 1 : 11;
                    if (this.boss.getX() >= 5469) {
                        this.boss.timer--;
                    } else {
                        this.boss.setX(this.boss.getFixedX() + 1024);
                    }

                    if (this.boss.playMode != 0 && this.boss.action == anim) {
                        ;
                    } else {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    }
                } else if (this.boss.timer == 3) {
                    anim = this.bossPhase < 1 ? 2 : 12;
                    if (this.boss.action != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.playMode == 0) {
                        // 5567488 is 5437 << 10. The slide below still applies on this tick, after
                        // the snap.
                        this.boss.setX(5567488);
                        this.boss.timer--;
                        this.shakeTimer = 3;
                    }

                    int[] steps = {2, 4, 6, 8, 12};
                    // boss.step must be 0..4 or this index throws.
                    this.boss.setX(this.boss.getFixedX() - (steps[this.boss.step] << 10));
                } else if (this.boss.timer == 2) {
                    anim = this.bossPhase < 1 ? 3 : 13;
                    if (this.boss.action != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.playMode == 0) {
                        this.boss.timer--;
                    }
                } else if (this.boss.timer == 1) {
                    anim = this.bossPhase < 1 ? 4 : 14;
                    if (this.boss.action != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.playMode == 0) {
                        this.boss.timer--;
                    }
                }
                break;
            case 7:
                if (this.boss.timer == 2) {
                    anim = this.bossPhase < 1 ? 5 : 15;
                    if (this.boss.action != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.playMode == 0) {
                        this.boss.timer--;
                    }
                } else if (this.boss.timer == 1) {
                    anim = this.bossPhase < 1 ? 6 : 16;
                    if (this.boss.action != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.playMode == 0) {
                        this.boss.timer--;
                    }

                    if (this.boss.step == 2) {
                        this.shakeTimer = 6;
                    }
                }
                break;
            default:
                break;
        }

        // State 4 skips scheduling, volleys and damage, so a dead boss can't be hit again.
        if (this.boss.state != MODE_DYING) {
            if (this.boss.data[1] > 0) {
                // A boss.data[0] == 2 burst fires one spawnEnemyShot per tick whose frame has a second
                // box, until boss.data[1] reaches 0.
                if (this.boss.data[0] == 2 && this.boss.sprite.actionBoxes[this.boss.frameIndex].length > 1 && this.boss.sprite.actionBoxes[this.boss.frameIndex][1] != null) {
                    this.spawnEnemyShot(this.boss, (byte) 9, -15360, 0, false, 1, 0, 0, 17, 25);
                    this.boss.data[1]--;
                }
            } else {
                if (this.bossPhase == 0) {
                    // aiStep already points past the running schedule entry. So case 3 is entry 2,
                    // the 80-tick idle of phase 0, and its volleys start at boss.timer 75, 50 and
                    // 20.
                    switch (this.aiStep) {
                        case 3: {
                            int cycle = 80;
                            if (this.boss.timer == cycle - 5) {
                                this.boss.data[0] = 3;
                                this.boss.data[1] = 3;
                            } else if (this.boss.timer == cycle - 5 - 25) {
                                this.boss.data[0] = 2;
                                this.boss.data[1] = 7;
                            } else if (this.boss.timer == cycle - 5 - 25 - 30) {
                                this.boss.data[0] = 3;
                                this.boss.data[1] = 3;
                            } else {
                                this.boss.data[1] = 0;
                            }
                            break;
                        }
                        default:
                            this.boss.data[1] = 0;
                            break;
                    }
                } else if (this.bossPhase == 1) {
                    // The same off-by-one applies here. Case 2 runs {7, 2}, case 3 runs {0, 30}
                    // with a volley at 20, and case 7 runs {0, 20} with a volley at 10.
                    switch (this.aiStep) {
                        case 2:
                            if (this.boss.timer == 1 && this.boss.step == 8) {
                                this.boss.data[0] = 2;
                                this.boss.data[1] = 7;
                            }
                            break;
                        case 3:
                            if (this.boss.timer == 30 - 10) {
                                this.boss.data[0] = 3;
                                this.boss.data[1] = 3;
                            }
                            break;
                        case 7:
                            if (this.boss.timer == 20 - 10) {
                                this.boss.data[0] = 3;
                                this.boss.data[1] = 3;
                            }
                            break;
                        default:
                            this.boss.data[1] = 0;
                            break;
                    }
                }

                if (this.boss.timer <= 0) {
                    // per phase, a cycle of {state, duration} steps
                    byte[][][] schedule = new byte[][][]{{{0, 5}, {5, 4}, {0, 80}, {5, 4}}, {{0, 5}, {7, 2}, {0, 30}, {7, 2}, {0, 8}, {7, 2}, {0, 20}, {5, 4}, {0, 5}}};
                    this.boss.state = schedule[this.bossPhase][this.aiStep][0];
                    this.boss.timer = schedule[this.bossPhase][this.aiStep][1];
                    // This wraps to 0 after the last entry. Both cycles have 4 or 9 entries, so
                    // the byte cast keeps the value.
                    this.aiStep = (short) ((byte) (this.aiStep < schedule[this.bossPhase].length - 1 ? this.aiStep + 1 : 0));
                }
            }

            short[] hits = this.checkHits(this.playerShots, this.boss);
            // Hits are ignored while staggering or dying. hits[1] is taken as the damage.
            if (hits != null && hits.length > 0 && this.boss.state != MODE_HURT && this.boss.state != MODE_DYING) {
                this.damageBoss2(hits[1]);
            }

            // Bomb damage lands on the tick bombCooldown equals 9.
            if (this.bombCooldown == 9 && this.boss.state != MODE_DYING && this.boss.state != MODE_HURT) {
                this.damageBoss2(5);
            }

            this.checkPlayerContact(this.boss, 65, true);
        }
    }

    /**
     * Non-positive damage does nothing. The death check runs first, so a killing blow in phase 0
     * goes straight to the fall. Otherwise, in phase 0, health at 150 or less switches once to
     * phase 1. That switch repositions the boss, staggers it for 3, cancels any volley and
     * restarts the schedule at entry 0.
     */
    private void damageBoss2(int damage) {
        if (damage > 0) {
            this.boss.health -= damage;
            if (this.boss.health <= 0) {
                this.boss.state = MODE_DYING;
                this.boss.timer = 20;
            } else if (this.bossPhase == 0 && this.boss.health <= 150) {
                this.boss.status = 0;
                this.boss.state = MODE_HURT;
                this.boss.timer = 3;
                this.boss.setX(5567488);
                this.boss.setAnimation(2, 0, 0, false, false);
                this.boss.data[1] = 0;
                this.bossPhase = 1;
                this.aiStep = 0;
            }
        }
    }

    /**
     * bossPhase: 0 is the entry, 1-4 are the attack cycles, and 21 and 31 are
     * descents between them. aiStep is a tick counter within the phase, and boss.data[0..3] are
     * per-direction shot timers.
     */
    private void updateBoss3() {
        // These are the diagonal signs for i = 0..3, matching angles 45, 135, 225 and 315.
        byte[] xs = new byte[]{1, -1, -1, 1};
        byte[] ys = new byte[]{1, 1, -1, -1};

        // A dead boss only holds animation 6. No movement or timers run.
        if (this.boss.state == MODE_DYING) {
            this.boss.setAnimation(2, 0, 6, false, false);

        } else {
            switch (this.boss.state) {
                case 1:
                    this.boss.setAnimation(2, 0, 0, false, false);
                    break;
                // Hit flash: animation 1 plays once, then state returns to 1. Shots can't hit
                // during state 3, but the bomb still can.
                case MODE_HURT:
                    if (this.boss.action != 1) {
                        this.boss.setAnimation(2, 0, 1, false, false);
                    } else if (this.boss.playMode == 0) {
                        this.boss.state = 1;
                    }
                    break;
                default:
                    this.boss.state = 1;
            }

            // Each counter is a countdown for one direction, in the bxs/bys order. The shot fires
            // when the counter reads 1, then it drops to 0. This loop runs before the phase
            // switch, so a counter set to 12 fires 12 ticks later.
            for (int i = 0; i < 4; ++i) {
                if (this.boss.data[i] > 0) {
                    if (this.boss.data[i] == 1) {
                        int[] bxs = new int[]{1024, 0, -1024, 0};
                        int[] bys = new int[]{0, -1024, 0, 1024};

                        this.spawnEnemyShot(this.boss, (byte) 3, bxs[i], bys[i], false, i, 0, 0, 5, 50);
                    }

                    --this.boss.data[i];
                }
            }
            Actor minion;
            switch (this.bossPhase) {
                case 0:
                    // The boss descends 2048 (2 << 10) per tick while y is between -60 and 40. At
                    // 40 it stops and phase 1 begins.
                    if (this.boss.getY() >= 40) {
                        this.boss.setVelY(0);
                        this.bossPhase = 1;
                        this.aiStep = 0;
                        this.raiseFloor();
                    } else if (this.boss.getY() > -60) {
                        this.boss.setVelY(2048);
                    }
                    break;
                case 1:
                    if (this.aiStep < 250) {
                        if (this.aiStep == 20) {
                            // Later phases reuse these four as enemies elements 0..3, so they must
                            // be its first four entries.
                            for (int i = 0; i < 4; ++i) {
                                minion = new Actor(this.bossSprite);
                                minion.kind = ORBITER_KIND;
                                minion.health = 10;
                                minion.platformIndex = -1;
                                minion.setX(this.boss.getFixedX());
                                minion.setY(this.boss.getFixedY());
                                minion.direction = (short) (45 + i * 90);
                                minion.state = 1;
                                minion.setAnimation(2, 0, 2, false, false);
                                minion.setVelX(xs[i] * 7 << 10);
                                minion.setVelY(ys[i] * 7 << 10);
                                minion.timer = 10;

                                this.enemies.addElement(minion);
                            }
                        } else if (this.aiStep == 170) {
                            this.boss.data[0] = 12;
                            this.boss.data[2] = 12;
                        } else if (this.aiStep == 190) {
                            this.boss.data[1] = 12;
                            this.boss.data[3] = 12;
                        } else if (this.aiStep == 210) {
                            this.boss.data[0] = 12;
                            this.boss.data[2] = 12;
                        } else if (this.aiStep == 230) {
                            this.boss.data[1] = 12;
                            this.boss.data[3] = 12;
                        }

                        ++this.aiStep;
                    } else {
                        this.bossPhase = 2;
                        this.aiStep = 0;
                    }
                    break;
                case 2:
                    // At 50 health is clamped and the descent to phase 3 begins.
                    if (this.boss.health <= 50) {
                        this.boss.health = 50;

                        this.bossPhase = 21;
                        this.aiStep = 0;

                        this.spawnDebris(this.boss.getX(), this.boss.getY(), 3);
                    } else if (this.aiStep < 220) {
                        if (this.aiStep == 10) {
                            for (int i = 0; i < 4; ++i) {
                                // This expects elements 0..3 to be the phase 1 orbiters. With
                                // fewer than four entries, elementAt throws.
                                minion = (Actor) this.enemies.elementAt(i);
                                minion.setX(this.boss.getFixedX());
                                minion.setY(this.boss.getFixedY());
                                minion.direction = (short) (45 + i * 90);
                                minion.state = 1;
                                minion.setVelX(xs[i] * 7 << 10);
                                minion.setVelY(ys[i] * 7 << 10);
                                minion.timer = 10;
                            }
                        }

                        if (this.aiStep == 90) {
                            this.boss.data[0] = 12;
                            this.boss.data[1] = 12;
                            this.boss.data[2] = 12;
                            this.boss.data[3] = 12;
                        } else if (this.aiStep == 180) {
                            this.boss.data[1] = 8;
                        } else if (this.aiStep == 185) {
                            this.boss.data[0] = 8;
                        } else if (this.aiStep == 190) {
                            this.boss.data[3] = 8;
                        } else if (this.aiStep == 195) {
                            this.boss.data[2] = 8;
                        }

                        ++this.aiStep;
                    } else {
                        // The reset tick doesn't advance, so one cycle takes 221 ticks.
                        this.aiStep = 0;
                    }
                    break;
                case 3:
                    if (this.boss.health <= 10) {
                        this.boss.health = 10;

                        this.bossPhase = 31;
                        this.aiStep = 0;

                        this.spawnDebris(this.boss.getX(), this.boss.getY(), 3);
                    } else if (this.aiStep < 290) {
                        if (this.aiStep == 10) {
                            for (int i = 0; i < 4; ++i) {
                                minion = (Actor) this.enemies.elementAt(i);
                                minion.setX(this.boss.getFixedX());
                                minion.setY(this.boss.getFixedY());
                                minion.direction = (short) (45 + i * 90);
                                minion.state = 1;
                                minion.setVelX(xs[i] * 7 << 10);
                                minion.setVelY(ys[i] * 7 << 10);
                                minion.timer = 10;
                            }
                        }

                        if (this.aiStep == 90) {
                            this.boss.data[0] = 12;
                            this.boss.data[1] = 12;
                            this.boss.data[2] = 12;
                            this.boss.data[3] = 12;

                            this.armFloorDrop();
                        } else if (this.aiStep == 180) {
                            this.boss.data[1] = 8;
                        } else if (this.aiStep == 185) {
                            this.boss.data[0] = 8;
                        } else if (this.aiStep == 190) {
                            this.boss.data[3] = 8;
                        } else if (this.aiStep == 195) {
                            this.boss.data[2] = 8;
                        } else if (this.aiStep == 250) {
                            this.boss.data[1] = 8;
                        } else if (this.aiStep == 255) {
                            this.boss.data[0] = 8;
                        } else if (this.aiStep == 260) {
                            this.boss.data[3] = 8;
                        } else if (this.aiStep == 265) {
                            this.boss.data[2] = 8;

                            this.raiseFloor();
                        }

                        ++this.aiStep;
                    } else {
                        this.aiStep = 0;
                    }
                    break;
                case 4:
                    if (this.aiStep < 290) {
                        if (this.aiStep == 10) {
                            for (int i = 0; i < 4; ++i) {
                                minion = (Actor) this.enemies.elementAt(i);
                                minion.setX(this.boss.getFixedX());
                                minion.setY(this.boss.getFixedY());
                                minion.direction = (short) (45 + i * 90);
                                minion.state = 1;
                                minion.setVelX(xs[i] * 7 << 10);
                                minion.setVelY(ys[i] * 7 << 10);
                                minion.timer = 10;
                            }

                            this.raiseFloor();
                        } else if (this.aiStep == 60) {
                            for (int i = 0; i < 4; ++i) {
                                minion = new Actor(this.enemySprites[10]);
                                minion.platformIndex = -1;
                                minion.setX(this.boss.getFixedX());
                                minion.setY(this.boss.getFixedY());
                                minion.kind = 10;
                                minion.health = 1;
                                minion.state = 1;
                                minion.timer = 5;
                                minion.setVelX(xs[i] * 7 << 10);
                                // The shift binds looser than the subtraction. For gravityStep 0, i
                                // < 2 gives -14 << 10 and the others -7 << 10. A larger gravityStep
                                // makes both more negative.
                                minion.setVelY((i < 2 ? -2 : -1) * 7 - this.gravityStep << 10);

                                this.enemies.addElement(minion);
                            }
                        }

                        if (this.aiStep == 90) {
                            this.boss.data[0] = 12;
                            this.boss.data[1] = 12;
                            this.boss.data[2] = 12;
                            this.boss.data[3] = 12;

                            this.armFloorDrop();
                        } else if (this.aiStep == 120) {
                            // An extra all-direction round fires only while health is under 50.
                            if (this.boss.health < 50) {
                                this.boss.data[0] = 12;
                                this.boss.data[1] = 12;
                                this.boss.data[2] = 12;
                                this.boss.data[3] = 12;
                            }
                        } else if (this.aiStep == 180) {
                            this.boss.data[1] = 8;
                        } else if (this.aiStep == 185) {
                            this.boss.data[0] = 8;
                        } else if (this.aiStep == 190) {
                            this.boss.data[3] = 8;
                        } else if (this.aiStep == 195) {
                            this.boss.data[2] = 8;
                        } else if (this.aiStep == 250) {
                            this.boss.data[1] = 8;
                        } else if (this.aiStep == 255) {
                            this.boss.data[0] = 8;
                        } else if (this.aiStep == 260) {
                            this.boss.data[3] = 8;
                        } else if (this.aiStep == 265) {
                            this.boss.data[2] = 8;
                        }

                        ++this.aiStep;
                    } else {
                        this.aiStep = 0;
                    }
                    break;
                case 21:
                    if (this.boss.getY() >= 60) {
                        this.boss.setVelY(0);

                        this.bossPhase = 3;
                        // Starting at -10 adds 10 ticks before tick 0, so the orbiter reset at
                        // aiStep 10 comes 20 ticks after arrival.
                        this.aiStep = -10;
                    } else {
                        if (frameCounter % 5L == 0L) {
                            this.spawnDebris(this.boss.getX(), this.boss.getY(), 1);
                        }

                        // The boss sinks 2048 on two ticks of every three, with debris every fifth
                        // frame.
                        if (frameCounter % 3L == 0L) {
                            this.boss.setVelY(0);
                        } else {
                            this.boss.setVelY(2048);
                        }
                    }

                    // This runs every tick of the descent, so at the -60 clamp the floor-drop delay
                    // keeps restarting.
                    this.armFloorDrop();
                    break;
                case 31:
                    if (this.boss.getY() >= 120) {
                        this.boss.setVelY(0);

                        this.bossPhase = 4;
                        this.aiStep = -10;
                    } else {
                        if (frameCounter % 5L == 0L) {
                            this.spawnDebris(this.boss.getX(), this.boss.getY(), 1);
                        }

                        if (frameCounter % 3L == 0L) {
                            this.boss.setVelY(0);
                        } else {
                            this.boss.setVelY(2048);
                        }
                    }

                    this.armFloorDrop();
                    break;
                default:
                    break;
            }

            this.boss.setX(this.boss.getFixedX() + this.boss.getVelX());
            this.boss.setY(this.boss.getFixedY() + this.boss.getVelY());
            short[] hits = this.checkHits(this.playerShots, this.boss);
            // Only attack phases 1-9 take damage. The entry and the descents are immune.
            if (hits != null && hits.length > 0 && this.boss.state != MODE_HURT && this.boss.state != MODE_DYING && this.bossPhase > 0 && this.bossPhase < 10) {
                this.boss.state = MODE_HURT;
                this.boss.health -= hits[1];
            }

            // Unlike shots, bomb damage ignores the hit flash.
            if (this.bombCooldown == 9 && this.boss.state != MODE_DYING && this.bossPhase > 0 && this.bossPhase < 10) {
                this.boss.state = MODE_HURT;
                this.boss.health -= 5;
            }

            // Running out of health skips ahead. Phases 1 and 2 refill to 50 and descend to phase
            // 3. Phase 3 refills to 25 and descends to phase 4. Only phase 4 dies.
            if (this.boss.health <= 0) {
                switch (this.bossPhase) {
                    case 1:
                    case 2:
                        this.boss.health = 50;
                        this.bossPhase = 21;
                        this.aiStep = 0;

                        break;
                    case 3:
                        this.boss.health = 25;
                        this.bossPhase = 31;
                        this.aiStep = 0;
                        break;
                    case 4:
                        this.boss.state = MODE_DYING;
                        break;
                    default:
                        break;
                }
            }
        }
    }

        /**
         * Boss fight update, run once the camera has reached the boss area.
         */
        private void updateBoss4() {

    	// Boss sequence
    	
        if ((Camera.x >= 960) && (Camera.y <= 60)) {
    		// State 4 is the death sequence; debris bursts every third frame while the timer runs
    		// down from the 20 set on death.
    		if (boss.state == MODE_DYING) {
                boss.data[0] = -1;
                boss.data[3] = 22;                
                if ((frameCounter%3)==0) {
                    spawnDebris(boss.getX()+randomRange(-95, 95), boss.getY()+randomRange(-72, 59), 3);
                    spawnDebris(bossParts[4].getX(), 30+randomBelow(200), 3);
                    spawnDebris((Camera.x + 120 - bossParts[4].getX())*2, 30+randomBelow(200), 3);
                    this.shakeTimer = 1;
                }
                boss.timer--;
    		} else {
                boss.setAnimation(2, 0, this.bossPhase, false, false);
    	// Part 1 cycle: 9 returns to idle 10 next frame, 11 fires at loop end then 12, 13; 14
    	// returns to 10. Part 2 mirrors it with 15 to 20.
    	switch (boss.data[1]) {
    	

    	case 9:
            boss.data[1] = 10;        	
    	break;
    	case 11:
                if (bossParts[1].playMode == 0) {
    			boss.data[1] = 12;
                    // Fired 40 px left of the boss and 2 px below it, aimed at the player's x at y
                    // 240.
                    Bullet bullet = Bullet.create(null, (short) 11, boss.getFixedX()-40960, boss.getFixedY()+2048); 
    				int speed = 2500;
    				int dx = player.getX() - bullet.getX();
    				int dy = 240 - bullet.getY();
    	            int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
    	            // Velocity keeps a fixed length of 2500: with dx 30 and dist 50 it gets 1500.
    	            bullet.setVelX(speed * dx / dist);
            bullet.setVelY(speed * dy / dist);
    	            bullet.timer = 0;
    	            bullet.power = 25;
              this.enemyShots.addElement(bullet);    	            	   
    			}
    	break;
    	case 12:
                if (bossParts[1].playMode == 0) {
    			boss.data[1] = 13;
    	}
    	break;
    	case 14:
                if (bossParts[1].playMode == 0) {
    			boss.data[1] = 10;   	
    	}
    	break;
    	}
    	switch (boss.data[2]) {
    	case 15:
            boss.data[2] = 16;        	
    	break;
    	case 17:
                if (bossParts[2].playMode == 0) {
    			boss.data[2] = 18;
                    Bullet bullet = Bullet.create(null, (short) 11, boss.getFixedX()+40960, boss.getFixedY()+2048); 
    				int speed = 2500;
    				int dx = player.getX() - bullet.getX();
    				int dy = 240 - bullet.getY();
    	            int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
    	            bullet.setVelX(speed * dx / dist);
            bullet.setVelY(speed * dy / dist);
    	            bullet.timer = 0;
    	            bullet.power = 25;
              this.enemyShots.addElement(bullet);    	            	   
    			}
    	break;
    	case 18:
                if (bossParts[2].playMode == 0) {
    			boss.data[2] = 19;
    			}
    	break;
    	case 20:
                if (bossParts[2].playMode == 0) {
    			boss.data[2] = 16;   	
    			}
    	break;
    	}
    	switch (boss.data[3]) {
    	case 21:
                if (bossParts[3].playMode == 0) {
    			boss.data[3] = 22;
    		}
    	break;
    	case 23:
                if (bossParts[3].playMode == 0) {
    			boss.data[3] = -1;
    		}
    	break;
    	case 24:
                if (bossParts[3].playMode == 0) {
    			boss.data[3] = 22;        	
    		}
    	break;
    	}
    	switch (boss.data[0]) {
    	case 4:
            if (this.bossParts[0].playMode == 0) {
            boss.timer--;
    		}
    	break;
    	case 5:
                if (bossParts[0].playMode == 0) {
                    boss.timer--;
    		} else {
                    // Fires on the first tick of even animation steps only; state 7 uses odd
                    // steps.
                    if ((this.bossParts[0].step % 2 == 0) && (this.bossParts[0].tick == 0)) {
                    	spawnEnemyShot(this.bossParts[0], (byte) 10, this.randomRange(-200, 1000), this.randomRange(1500, 3000), false, 0, 0, 0, 0, 25);
                    	spawnEnemyShot(this.bossParts[0], (byte) 10, this.randomRange(-1000, 200), this.randomRange(1500, 3000), false, 1, 0, 0, 0, 25);    	
    		}
    		}
    	break;
    	case 6:
                if (bossParts[0].playMode == 0) {
            boss.data[0] = 7;
    		}
    	break;
    	case 7:
                if (bossParts[0].playMode == 0) {
                    boss.timer--;
    		} else {
                    if ((this.bossParts[0].step % 2 == 1) && (this.bossParts[0].tick == 0)) {
    				int speed = 20;
                // Indexed by bossParts[0].step, so it needs an entry for every step; only odd entries are
                // read.
                int[] angles = new int[] {240, 240, 225, 225, 240, 240, 270, 270, 300, 300, 315, 315, 300, 300, 270, 270, 240, 240, 225, 225, 240, 240};
        		int vx = speed*Trig.cos(angles[this.bossParts[0].step]);
        		// Negated so angles between 180 and 360 move down the screen; the mirrored shot uses
        		// -vx.
        		int vy = -speed*Trig.sin(angles[this.bossParts[0].step]);
                    spawnEnemyShot(this.bossParts[0], (byte) 4, vx, vy, false, 0, 0, 0, 0, 25);
                    spawnEnemyShot(this.bossParts[0], (byte) 4, -vx, vy, false, 1, 0, 0, 0, 25);
    		}
    		}
    	break;
    	case 8:
                if (bossParts[0].playMode == 0) {
            boss.data[0] = 4;
    		}
    	break;
    	}
      // Attack pattern of the current phase
    	switch (this.bossPhase) {
    	case 0:
                // Rows are {part 0 state, part 1 state, part 2 state, timer}; the timer drops by
                // one each time part 0 ends a loop in states 4, 5 or 7.
                short[][] sequence = new short[][] {{4, 10, 16, 1}, {6, 12, 18, 1}, {8, 14, 20, 3}, {5, 12, 18, 1}, {4, 14, 20, 3}, {4, 10, 16, 1}};
                if (boss.timer <= 0) {
            boss.data[0] = sequence[bossPatternRow][0];
            boss.data[1] = sequence[bossPatternRow][1];
            boss.data[2] = sequence[bossPatternRow][2];
            boss.timer = sequence[bossPatternRow][3];
                    // bossPatternRow now holds the row to start next, so during a row bossPatternRow is one
                    // past it.
                    bossPatternRow = (byte) ((bossPatternRow < sequence.length - 1) ? bossPatternRow + 1 : 0);    
    		}
                // bossPatternRow 4 or 5 means rows 3 or 4 are playing. Every 8 frames an enemy spawns
                // 180 px down, on alternating view edges: (frameCounter % 16) / 8 gives 0 for the
                // left and 1 for the right.
                if (((bossPatternRow == 4) || (bossPatternRow == 5)) && ((frameCounter%8)==0)) {
                   int[] locations = new int[] {Camera.x + 1, Camera.x + 240 - 1};
        	                	Actor spawn = new Actor(this.enemySprites[1]); 	
                	spawn.platformIndex = -1;
                    spawn.setX(locations[(int)(frameCounter%16)/8] << 10);
                	spawn.setY(184320);
                	spawn.kind = 1;
                    spawn.health = this.enemyHitPoints[1];
                	spawn.state = MODE_MOVE;                	
                	spawn.direction = (byte) ((spawn.getX() > this.player.getX()) ? 2 : 5); // Facing
                	enemies.addElement(spawn); 
            	}        	
    		short[] hits = checkHits(playerShots, boss);        		 		 
    		if (hits != null) {
    			if (hits.length > 0) {
    				for (int i = 0; i < hits.length/2; i++) {    					
                           // Hitbox 0 damages part 1 and hitbox 1 part 2, only while that part is
                           // in its idle state (10 or 16); moving to the hit state allows one hit
                           // per part per frame.
                           if ((hits[i*2] == 0) && (boss.data[1] == 10)) {
                              boss.data[5] -= hits[(i)*2+1];
                              boss.data[1] = 9;
                           } 
                           if ((hits[i*2] == 1) && (boss.data[2] == 16)) {
                              boss.data[6] -= hits[(i)*2+1];
                              boss.data[2] = 15;
                           }
                	}
    			}
    		}
    		// The bomb deals 5 to each idle part, only on the frame bombCooldown equals 9.
    		if (this.bombCooldown == 9) {
                if (boss.data[1] == 10) {
    				boss.data[5] -= 5;
                    boss.data[1] = 9;
    			}
                if (boss.data[2] == 16) {
    				boss.data[6] -= 5;
                    boss.data[2] = 15;
    			}    			
    		}
                // Tested before each single part so both parts breaking on one frame goes straight
                // to phase 3.
                if ((boss.data[5] <= 0) && (boss.data[6] <= 0)) {
    			this.bossPhase = 3;
                boss.data[1] = -1;
                boss.data[2] = -1;
                boss.data[4] = 0;
                // Subtraction binds tighter than the shift, so this places the pusher 20 px left
                // of the view's edge, at y 30 px (30720 = 30 << 10).
                this.bossParts[4].setX(Camera.x - 20 << 10);
                this.bossParts[4].setY(30720);
                boss.timer = 0;
                this.bossPatternRow = 0;
                spawnDebris(boss.getX()-24, boss.getY()+1, 3);
                spawnDebris(boss.getX()+24, boss.getY()+1, 3);    			
          } else {
                // Part 1 is gone, so phase 2 runs part 2 alone; the branch below does the opposite
                // for phase 1.
                if (boss.data[5] <= 0) {
    			this.bossPhase = 2;
                boss.data[1] = -1;
                boss.timer = 0;
                this.bossPatternRow = 0;
                spawnDebris(boss.getX()-24, boss.getY()+1, 3);
                } else {
                    if (boss.data[6] <= 0) {
    			this.bossPhase = 1;
                boss.data[2] = -1;
                boss.timer = 0;
                this.bossPatternRow = 0;
                spawnDebris(boss.getX()+24, boss.getY()+1, 3);
              }
          }
    		}
    		break;
    	case 1:
                short[][] sequence1 = new short[][] {{4, 10, -1, 2}, {6, 12, -1, 1}, {7, 13, -1, 1}, {8, 14, -1, 1}, {4, 11, -1, 2}, {4, 14, -1, 3}, {4, 11, -1, 2}, {4, 14, -1, 3}, {4, 11, -1, 2}, {4, 14, -1, 1}};
                if (boss.timer <= 0) {
            boss.data[0] = sequence1[bossPatternRow][0];
            boss.data[1] = sequence1[bossPatternRow][1];
            boss.data[2] = sequence1[bossPatternRow][2];
            boss.timer = sequence1[bossPatternRow][3];
                    bossPatternRow = (byte) ((bossPatternRow < sequence1.length - 1) ? bossPatternRow + 1 : 0);    
    		}
    		short[] hits1 = checkHits(playerShots, boss);  
    		if (hits1 != null) {
    			if (hits1.length > 0) {
    				for (int i = 0; i < hits1.length/2; i++) {
                           if (boss.data[1] == 10) {
                              boss.data[5] -= hits1[(i)*2+1];
                              boss.data[1] = 9;
                           }
                	}
    			}
    		}
    		if (this.bombCooldown == 9) {
                if (boss.data[1] == 10) {
    				boss.data[5] -= 5;
                    boss.data[1] = 9;
    			}    			
    		}    		
                if (boss.data[5] <= 0) {
    			this.bossPhase = 3;
                boss.data[1] = -1;
                boss.data[2] = -1;
                boss.data[4] = 0;
                this.bossParts[4].setX(Camera.x - 20 << 10);
                this.bossParts[4].setY(30720);
    			boss.timer = 0;
                this.bossPatternRow = 0;
                spawnDebris(boss.getX()-24, boss.getY()+1, 3);
          }
    		break;
    	case 2:
                short[][] sequence2 = new short[][] {{4, -1, 16, 2}, {6, -1, 18, 1}, {7, -1, 19, 1}, {8, -1, 20, 1}, {4, -1, 17, 1}, {4, -1, 20, 3}, {4, -1, 17, 1}, {4, -1, 20, 3}, {4, -1, 17, 1}, {4, -1, 20, 1}};
                if (boss.timer <= 0) {
            boss.data[0] = sequence2[bossPatternRow][0];
            boss.data[1] = sequence2[bossPatternRow][1];
            boss.data[2] = sequence2[bossPatternRow][2];
            boss.timer = sequence2[bossPatternRow][3];
                    bossPatternRow = (byte) ((bossPatternRow < sequence2.length - 1) ? bossPatternRow + 1 : 0);    
    		}
    		short[] hits2 = checkHits(playerShots, boss);  
    		if (hits2 != null) {
    			if (hits2.length > 0) {
    				for (int i = 0; i < hits2.length/2; i++) {
                           if (boss.data[2] == 16) {
                              boss.data[6] -= hits2[(i)*2+1];
                              boss.data[2] = 15;
                           }
                	}
    			}
    		}
    		if (this.bombCooldown == 9) {
                if (boss.data[2] == 16) {
    				boss.data[6] -= 5;
                    boss.data[2] = 15;
    			}    			
 		}    		
         if (boss.data[6] <= 0) {
     			this.bossPhase = 3;
         boss.data[1] = -1;
         boss.data[2] = -1;
         boss.data[4] = 0;
            this.bossParts[4].setX(Camera.x - 20 << 10);
            this.bossParts[4].setY(30720);
    			boss.timer = 0;
                this.bossPatternRow = 0;
                spawnDebris(boss.getX()+24, boss.getY()+1, 3);
          }
    		break;
    	case 3:
                // Rows here are {part 0 state, part 3 state, timer}.
                short[][] sequence3 = new short[][] {{4, 22, 1}, {4, 22, 1}, {4, 22, 1}, {4, 22, 1}, {6, 23, 1}, {8, 21, 1}};
                if (boss.timer <= 0) {
            boss.data[0] = sequence3[bossPatternRow][0];
            boss.data[3] = sequence3[bossPatternRow][1];
            boss.timer = sequence3[bossPatternRow][2];
                    bossPatternRow = (byte) ((bossPatternRow < sequence3.length - 1) ? bossPatternRow + 1 : 0);    
    		}
        // bossPatternRow is 0 while the last row (index 5) plays, because phase entry leaves timer 0 and
        // row 0 starts on the next frame, moving bossPatternRow to 1.
        if ((bossPatternRow == 0) && ((frameCounter%8)==0)) {
         	Actor spawn = new Actor(this.enemySprites[1]);
               	spawn.platformIndex = -1;                
            spawn.setX(Camera.x + 240 - 1 << 10);
               	spawn.setY(184320);
               	spawn.kind = 1;
            spawn.health = this.enemyHitPoints[1];
               	spawn.state = MODE_MOVE;                  
               	spawn.direction = (byte) ((spawn.getX() > player.getX()) ? 2 : 5);
               	this.enemies.addElement(spawn);
        	}        	
         // Triggers 2 px before the knockback, once, since player.state 4 blocks a repeat.
         if ((bossParts[4].getX() >= Camera.x + 120 - 19) && (player.state != MODE_DYING)) {
         	this.respawnTimer = 5;
         	player.state = MODE_DYING;
         	}
         // From Camera.x + 103 the pusher is knocked back 5000 per frame for 12 frames, about 58 px;
         // otherwise it creeps forward 500 (under half a pixel) per frame.
         if (bossParts[4].getX() >= Camera.x + 120 - 17) {
        bossParts[4].setX(bossParts[4].getFixedX() - 5000);
        	bossParts[4].timer = 11;
        } else {
        if (bossParts[4].timer <= 0) {
        	bossParts[4].setX(bossParts[4].getFixedX() + 500);
        } else {
             bossParts[4].setX(bossParts[4].getFixedX() - 5000);
            bossParts[4].timer--;
            }
            // Keep the player between the pusher and its mirrored position
            player.setX(Math.max(Math.min(player.getFixedX(), bossParts[4].getFixedX() + ((Camera.x + 120 - bossParts[4].getX())*2-20 << 10)), bossParts[4].getFixedX() + 20 * 1024));
        }
        // Part 3 takes damage only in state 22, from the boss's own health; a hit moves it to 24
        // until its loop ends.
        if (boss.data[3] == 22) {
        	short[] hits3 = checkHits(playerShots, boss);  
        		if (hits3 != null) {
        			if (hits3.length > 0) {
        				for (int i = 0; i < hits3.length/2; i++) {
                               boss.health -= hits3[(i)*2+1];
                               boss.data[3] = 24;
                    	}
        			}
        		}
        	}
        if (this.bombCooldown == 9) {
           if (boss.data[3] == 22) {
           boss.health -= 5;
           boss.data[3] = 24;
           }
            		}
           if (boss.health <= 0) {
           boss.state = MODE_DYING; 
           boss.timer = 20;
        }
    	} 	
    	}
    	} 
        }

  private void moveWithCollisions(Actor actor, boolean mayLeaveView, boolean useBlockers, boolean allowLand) {
    actor.setPreviousPosition(actor.getFixedX(), actor.getFixedY());
    // Gravity: gravityStep is added as whole pixels per frame to the fixed vertical velocity.
    actor.setVelY(actor.getVelY() + (gravityStep << 10));
    // Addition binds tighter than the shift, so this is (fixed position + velocity) >> 10: the
    // next position in whole pixels.
    int nextX = actor.getFixedX() + actor.getVelX() >> 10;
    int nextY = actor.getFixedY() + actor.getVelY() >> 10;
    if (!mayLeaveView) {
      // Unless mayLeaveView is set, the actor is held 10 px inside the 240 px wide view and below its
      // top.
      nextX = Math.max(Camera.x + 10, Math.min(Camera.x + 240 - 10, nextX));
      nextY = Math.max(Camera.y + 10, nextY);
    }
    // Ground
    if ((actor.platformIndex == -1) && (allowLand) && (this.platforms != null) && (nextY >= actor.getY())) {
        for (int i = 0; i < this.platforms.length; i++) {
          if ((nextX >= platforms[i][0]) && (nextX <= platforms[i][3])) {
            if (platforms[i][1] == platforms[i][4]) {
              // Horizontal
              if ((nextY >= platforms[i][1]) && (actor.getY() < platforms[i][1])) {
                nextY = this.platforms[i][1];
                // Keeps an upward velocity and drops a downward one.
                actor.setVelY(Math.min(0, actor.getVelY()));
                actor.platformIndex = (short) i;
              }
            } else {
              // Sloped
              int slopeY = Collision.lineY(platforms[i][0], platforms[i][1], platforms[i][3], platforms[i][4], nextX);
              // Slopes snap whenever the actor is at or below the line. The loop does not stop at
              // a match, so a later platform can override an earlier one.
              if (nextY >= slopeY) {
                nextY = slopeY;
                actor.setVelY(Math.min(0, actor.getVelY()));
                actor.platformIndex = (short) i;
              }
            }
          }
        }
    }
    // Blockers
    if ((useBlockers) && (this.blockers != null) && (this.blockers.length > 0)) {
    	for (int j = 0; j < this.blockers.length; j++) {
    		if (actor.sprite.bodyBoxes[actor.frameIndex] != null) {
    			if (Collision.lineIntersectsRect(blockers[j][0], blockers[j][1], blockers[j][2], blockers[j][3], nextX + actor.sprite.bodyBoxes[actor.frameIndex][0][0], nextY + actor.sprite.bodyBoxes[actor.frameIndex][0][1], actor.sprite.bodyBoxes[actor.frameIndex][0][2], actor.sprite.bodyBoxes[actor.frameIndex][0][3])) {
    				// Platform rows are {x1, y1, left link, x2, y2, right link}; blockers are {x1,
    				// y1, x2, y2}. The first box of the current frame is tested; a non-horizontal
    				// blocker cancels x movement and a non-vertical one cancels y, so a diagonal
    				// cancels both.
    				if (blockers[j][1] != blockers[j][3]) {
    					nextX = actor.getX();
    				}
    				if (blockers[j][0] != blockers[j][2]) {
    					nextY = actor.getY();    			
    				}
 				}
    		}
    	}
    } 
    // Can stay?
    if (actor.platformIndex >= 0) {
    	int currentPlatform = actor.platformIndex;
        if ((nextX >= platforms[currentPlatform][0]) && (nextX <= platforms[currentPlatform][3])) {
            if (platforms[currentPlatform][1] == platforms[currentPlatform][4]) {
              // Horizontal
              if (nextY > platforms[currentPlatform][1]) {
                nextY = this.platforms[currentPlatform][1];
                actor.setVelY(Math.min(0, actor.getVelY()));
              }
            } else {
              // Sloped
              int slopeY = Collision.lineY(platforms[currentPlatform][0], platforms[currentPlatform][1], platforms[currentPlatform][3], platforms[currentPlatform][4], actor.getX());
              if (nextY > slopeY) {
                nextY = (short) slopeY;
                actor.setVelY(Math.min(0, actor.getVelY()));
              }
            }
        } else {
        	  // A link of 0 or more moves onto that platform, -1 makes the actor airborne, and -2
        	  // or less acts as a wall.
        	  if (nextX < platforms[currentPlatform][0]) {
        		  if (platforms[currentPlatform][2] >= 0) {        			  
        			  actor.platformIndex = platforms[currentPlatform][2];
        		  } else if (platforms[currentPlatform][2] == -1) {
        			  actor.platformIndex = -1;
        		  } else if (platforms[currentPlatform][2] <= -2) {
        			  nextX = actor.getX();
        		  }
        	  } else if (nextX > platforms[currentPlatform][3]) {
        		  if (platforms[currentPlatform][5] >= 0) {        			  
        			  actor.platformIndex = platforms[currentPlatform][5];
        		  } else if (platforms[currentPlatform][5] == -1) {
        			  actor.platformIndex = -1; 
        		  } else if (platforms[currentPlatform][5] <= -2){
        			  nextX = actor.getX();
        		  }
        	  } 
        	  // Snaps to the new platform on the same frame so the step across the join shows no
        	  // gap.
        	  if (actor.platformIndex >= 0) {
        		    int nextPlatform = actor.platformIndex;
        	        if (platforms[nextPlatform][1] == platforms[nextPlatform][4]) {
        	              // Horizontal
        	              if (nextY > platforms[nextPlatform][1]) {
        	                nextY = this.platforms[nextPlatform][1];
        	                actor.setVelY(Math.min(0, actor.getVelY()));
        	              }
        	            } else {
        	              // Sloped
        	              int nextSlopeY = Collision.lineY(platforms[nextPlatform][0], platforms[nextPlatform][1], platforms[nextPlatform][3], platforms[nextPlatform][4], actor.getX());
        	              if (nextY > nextSlopeY) {
        	                nextY = (short) nextSlopeY;
        	                actor.setVelY(Math.min(0, actor.getVelY()));
        	              }
        	            }        			  
              }
        	}
    }
    // Final
    actor.setX(nextX << 10);
    actor.setY(nextY << 10);
  }

  /**
   * Returns a flat array of (hitbox index, damage) pairs, one pair per hit, or null when nothing
   * hit; it is never empty. Hitting bullets are removed from the list unless they are type 3 or 11.
   */
  private short[] checkHits(Vector list, Effect actor) {
    Vector hits = new Vector();
    for (int i = 0; i < list.size(); i++) {
      if (actor.sprite.bodyBoxes[actor.frameIndex] != null) {
        Bullet bullet = (Bullet) list.elementAt(i);
        for (int j = 0; j < actor.sprite.bodyBoxes[actor.frameIndex].length; j++) {
          if (actor.sprite.bodyBoxes[actor.frameIndex][j] != null) {
            short[] box = actor.sprite.bodyBoxes[actor.frameIndex][j];
            if (bullet.type != 11) {
            // Path from the previous to the current position against the hitbox
            if (Collision.lineIntersectsRect(bullet.getPrevX(), bullet.getPrevY(), bullet.getX(), bullet.getY(), actor.getX() + (actor.flipX ? (-box[0] - box[2]) : box[0]), actor.getY() + box[1], box[2], box[3])) {
              // Spark
              int sparkX = bullet.getX();
              int sparkY = bullet.getY();
              boolean found = false;
              if (bullet.getX() == bullet.getPrevX()) {
                // With no horizontal movement the spark sits on the top edge when moving down,
                // else on the bottom edge.
                sparkY = ((bullet.getY() > bullet.getPrevY())) ? (actor.getY() + box[1]) : (actor.getY() + box[1] + box[3]);
                found = true;
              } else if (bullet.getX() > bullet.getPrevX()) {
                  // Moving right enters through the left side of the box, mirrored when flipped;
                  // the left-moving case below uses the right side.
                  int sparkStartX = actor.getX() + (actor.flipX ? (-box[0] - box[2]) : box[0]);
                  int sparkStartY = Collision.lineY(bullet.getPrevX(), bullet.getPrevY(), bullet.getX(), bullet.getY(), sparkStartX);
                  if ((sparkStartY >= actor.getY() + box[1]) && (sparkStartY <= actor.getY() + box[1] + box[3])) {
                    sparkX = sparkStartX;
                    sparkY = sparkStartY;
                    found = true;
                  }
              } else {
                  int sparkStartX = actor.getX() + (actor.flipX ? (-box[0]) : (box[0]) + box[2]);
                  int sparkStartY = Collision.lineY(bullet.getPrevX(), bullet.getPrevY(), bullet.getX(), bullet.getY(), sparkStartX);
                  if ((sparkStartY >= actor.getY() + box[1]) && (sparkStartY <= actor.getY() + box[1] + box[3])) {
                    sparkX = sparkStartX;
                    sparkY = sparkStartY;
                    found = true;
                  }
              }
              // The path did not cross the side within the box's height, so it entered through the
              // top or bottom; x is taken where the path meets that edge.
              if (!found) {
                if (bullet.getY() > bullet.getPrevY()) {
                  sparkY = actor.getY() + box[1];
                } else {
                  sparkY = actor.getY() + box[1] + box[3];
                }
                sparkX = Collision.lineXAt(bullet.getPrevX(), bullet.getPrevY(), bullet.getX(), bullet.getY(), sparkY);
              }
              // Debris
              int debrisType = 0;
              if (bullet.type == 2) {
                debrisType = 1;
              }
              spawnDebris(sparkX, sparkY, debrisType);
              if (bullet.type == 3) {
                // Stays at the impact point
                  bullet.setX(sparkX << 10);
                  bullet.setY(sparkY << 10);
              } else {
                // Consumed by the hit
                list.removeElementAt(i);
                // The removal shifts the later bullets down one slot; stepping back keeps the next
                // one from being skipped.
                i--;
              }
              // Add hit
              hits.addElement(new short[] {(short) j, bullet.power});
              // A bullet counts once, on the first hitbox it crosses, even if it stays in the
              // list.
              break;
            }
                      } else {
                       // Growing area hit, tested as a box
                       int sizeX = Math.min(19+bullet.timer, 95)*3/4; 
                       int sizeY = Math.min(17+bullet.timer, 85)*3/4;
                       // The box is centred on the bullet and grows with age: 14 by 12 px at age
                       // 0, reaching 71 px wide at age 76 and 63 px high at age 68. It is never consumed and may hit
                       // several hitboxes in one call.
                       if (Collision.rectsOverlap(bullet.getX() - sizeX/2, bullet.getY() - sizeY/2, sizeX, sizeY,
                    		   actor.getX() + (actor.flipX ? (-box[0] - box[2]) : box[0]), actor.getY() + box[1], box[2], box[3])) {                        			                    	   
                 						 hits.addElement(new short[] {(short) j, bullet.power});
                         }
            }
                    }
        }
      }
    }
    short[] allHits = null;
    if (hits.size() > 0) {
      allHits = new short[hits.size() * 2];
      for (int i = 0; i < hits.size(); i++) {
        short[] hit = (short[]) hits.elementAt(i);
        allHits[i * 2] = hit[0];
        allHits[i * 2 + 1] = hit[1];
      }
    }
    return allHits;
  }

  private void explodeSprite(Actor actor, byte debrisKind) {
	  // Edge values are added to the position, so they are offsets; debris spawns at the centre of
	  // the box.
	  spawnDebris(actor.getX() + (actor.getLeftEdge(true) + actor.getRightEdge(true)) / 2, actor.getY() + (actor.getTopEdge(true) + actor.getBottomEdge(true)) / 2, debrisKind);
	  actor.status = Actor.STATE_REMOVED;
  }

    /**
     * Tests the player's first body box of the current frame against the attacker's body
     * boxes, and with useActionBoxes also its action boxes. Returns true on any overlap, even when no
     * damage is dealt because the player is blinking or in state 3 or 4. Returns false when the
     * player has no box this frame or the attacker is in state 4.
     */
    private boolean checkPlayerContact(Actor attacker, int damage, boolean useActionBoxes) {
        if (player.sprite.bodyBoxes[player.frameIndex] == null || attacker.state == MODE_DYING) {
            return false;
        }
        short[] playerBox = player.sprite.bodyBoxes[player.frameIndex][0];

        if (attacker.sprite.bodyBoxes[attacker.frameIndex] != null) {
            for (int i = 0; i < attacker.sprite.bodyBoxes[attacker.frameIndex].length; i++) {
                if (attacker.sprite.bodyBoxes[attacker.frameIndex][i] != null) {
                    short[] box = attacker.sprite.bodyBoxes[attacker.frameIndex][i];
                    // A flipped box is mirrored about the actor's x, so offset 4 with width 10
                    // becomes -14 and still spans 10 px, now on the other side.
                    if (Collision.rectsOverlap(player.getX() + (player.flipX ? -playerBox[0] - playerBox[2] : playerBox[0]), player.getY() + playerBox[1], playerBox[2], playerBox[3], attacker.getX() + (attacker.flipX ? -box[0] - box[2] : box[0]), attacker.getY() + box[1], box[2], box[3])) {
                        if (invulnerableTimer == 0 && player.state != MODE_HURT && player.state != MODE_DYING) {
                            damagePlayer(damage);
                        }
                        return true;
                    }
                }
            }
        }

        if (!useActionBoxes || attacker.sprite.actionBoxes[attacker.frameIndex] == null) {
            return false;
        }
        for (int a = 0; a < attacker.sprite.actionBoxes[attacker.frameIndex].length; a++) {
            if (attacker.sprite.actionBoxes[attacker.frameIndex][a] != null) {
                short[] box = attacker.sprite.actionBoxes[attacker.frameIndex][a];
                if (Collision.rectsOverlap(player.getX() + (player.flipX ? -playerBox[0] - playerBox[2] : playerBox[0]), player.getY() + playerBox[1], playerBox[2], playerBox[3], attacker.getX() + (attacker.flipX ? -box[0] - box[2] : box[0]), attacker.getY() + box[1], box[2], box[3])) {
                    if (invulnerableTimer == 0 && player.state != MODE_HURT && player.state != MODE_DYING) {
                        damagePlayer(damage);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void fireWeapon(int weapon) {
        // Positions are fixed point with 10 fractional bits, 1024 units per pixel, hence the
        // shifts. Shots start at the center of the first action box of the player's frame, mirrored
        // when flipped. A fireStart below 0 means not firing.
        if (player.sprite.actionBoxes[player.frameIndex] != null && fireStart >= 0L) {
            short centerX = (short) (player.sprite.actionBoxes[player.frameIndex][0][0] + player.sprite.actionBoxes[player.frameIndex][0][2] / 2);
            short centerY = (short) (player.sprite.actionBoxes[player.frameIndex][0][1] + player.sprite.actionBoxes[player.frameIndex][0][3] / 2);
            short x = (short) (player.getX() + (player.flipX ? -centerX : centerX));
            short y = (short) (player.getY() + centerY);
            int tilt = getAimAngle();
            switch (weapon) {
                case 0:
                    // Fire rate counts from fireStart: the first shot comes on the frame after it,
                    // then every 2nd frame here. Weapons 2, 3 and 4 fire every 4th, 5th and 11th
                    // frame.
                    if (frameCounter % 2L == (fireStart + 1L) % 2L) {
                        int speed = 19;
                        Bullet shot = Bullet.create(hud, (short) 0, x << 10, y << 10);
                        shot.power = 1;
                        shot.setVelX(speed * Trig.cos(tilt));
                        shot.setVelY(-speed * Trig.sin(tilt));
                        // The player's horizontal travel this frame is added before mirroring, so
                        // it always speeds the shot up whichever way the player moved. A vertical
                        // shot, with x speed 0, gets none.
                        shot.setVelX(shot.getVelX() + (shot.getVelX() == 0 ? 0 : Math.abs(player.getX() - player.getPrevX()) << 10));
                        shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                        playerShots.addElement(shot);
                    }
                    break;
                case 1:
                    if (frameCounter % 2L == (fireStart + 1L) % 2L) {
                        int speed = 28;
                        for (int n = 0; n < 3; n++) {
                            // Three shots spaced 15 px per step along the aiming direction.
                            Bullet shot = Bullet.create(hud, (short) 1, (x << 10) + (player.flipX ? -1 : 1) * 15 * n * Trig.cos(tilt),
                                    (y << 10) - 15 * n * Trig.sin(tilt));
                            shot.power = 1;
                            shot.setVelX(speed * Trig.cos(tilt));
                            shot.setVelY(-speed * Trig.sin(tilt));
                            shot.setVelX(shot.getVelX() + (shot.getVelX() == 0 ? 0 : Math.abs(player.getX() - player.getPrevX()) << 10));
                            shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                            playerShots.addElement(shot);
                        }
                    }
                    break;
                case 2:
                    if (frameCounter % 4L == (fireStart + 1L) % 4L) {
                        int speed = 24;
                        // five shots fanned out around the aiming angle
                        for (int spread = -20; spread <= 20; spread += 10) {
                            Bullet shot = Bullet.create(hud, (short) 12, x << 10, y << 10);
                            shot.power = 1;
                            shot.setVelX(speed * Trig.cos(tilt + spread));
                            shot.setVelY(-speed * Trig.sin(tilt + spread));
                            shot.setVelX(shot.getVelX() + (Math.abs(player.getX() - player.getPrevX()) << 10));
                            shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                            playerShots.addElement(shot);
                        }
                    }
                    break;
                case 3:
                    if (frameCounter % 5L == (fireStart + 1L) % 5L) {
                        int speed = 20;
                        Bullet shot = Bullet.create(hud, (short) 2, x << 10, y << 10);
                        shot.power = 8;
                        shot.setVelX(speed * Trig.cos(tilt));
                        shot.setVelY(-speed * Trig.sin(tilt));
                        shot.setVelX(shot.getVelX() + (shot.getVelX() == 0 ? 0 : Math.abs(player.getX() - player.getPrevX()) << 10));
                        shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                        playerShots.addElement(shot);
                    }
                    break;
                case 4:
                    if (frameCounter % 11L == (fireStart + 1L) % 11L) {
                        Bullet shot = Bullet.createBeam((short) 3, x << 10, y << 10, x << 10, y << 10, 8, player);
                        shot.power = 2;
                        aimBeam(shot, tilt, x, y);
                        playerShots.addElement(shot);
                    }
                    break;
                default:
                    break;
            }
        }
        // With no input held, fireStart -1 blocks the branch above until it is set again.
        if (!autoFireOn && aimInput == 0 && !moveKeyHeld) {
            fireStart = -1L;
        }
    }

    public void spawnEnemyShot(Actor shooter, byte type, int velX, int velY, boolean aimed, int boxIndex, int offsetX, int offsetY, int timer, int power) {
        if (shooter.sprite.actionBoxes[shooter.frameIndex] != null && shooter.sprite.actionBoxes[shooter.frameIndex].length > 0) {
            // boxIndex must be below the frame's action box count; only emptiness is checked.
            short centerX = (short) (shooter.sprite.actionBoxes[shooter.frameIndex][boxIndex][0] + shooter.sprite.actionBoxes[shooter.frameIndex][boxIndex][2] / 2 + offsetX);
            short centerY = (short) (shooter.sprite.actionBoxes[shooter.frameIndex][boxIndex][1] + shooter.sprite.actionBoxes[shooter.frameIndex][boxIndex][3] / 2 + offsetY);
            short x = (short) (shooter.getX() + (shooter.flipX ? -centerX : centerX));
            short y = (short) (shooter.getY() + (shooter.flipY ? -centerY : centerY));
            if (type == 3) {
                // The beam runs from the muzzle to the 240 by 320 screen edge in the sign's
                // direction, or keeps the muzzle's own x or y when that velocity component is 0.
                Bullet shot = Bullet.createBeam(type, x << 10, y << 10, (velX == 0 ? x : velX < 0 ? Camera.x : Camera.x + 240) << 10,
                        (velY == 0 ? y : velY < 0 ? Camera.y : Camera.y + 320) << 10, timer, shooter);
                shot.power = (byte) power;
                enemyShots.addElement(shot);
            } else if (type == 7) {
                Bullet shot = Bullet.create(hud, type, x << 10, y << 10);
                shot.setVelX(shooter.flipX ? -velX : velX);
                shot.setVelY(shooter.flipY ? -velY : velY);
                shot.timer = (byte) timer;
                shot.power = (byte) power;
                enemyShots.addElement(shot);
            } else {
                Sprite sprite = hud;
                if (type == 10) {
                    sprite = bossSprite;
                }
                Bullet shot = Bullet.create(sprite, type, x << 10, y << 10);
                if (aimed) {
                    // aim at the player's body with the speed given by velX and velY
                    int aimOffset = player.sprite.bodyBoxes[player.frameIndex] != null && player.sprite.bodyBoxes[player.frameIndex][0] != null ? 6 + player.sprite.bodyBoxes[player.frameIndex][0][1]
                            : -32;
                    int dx = player.getX() - x;
                    int dy = player.getY() + aimOffset - y;
                    int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
                    // Speed is the length of (velX, velY) in whole pixels with fractions dropped:
                    // 3 and 4 px give 5 px, which is 5120.
                    int speed = Trig.sqrt(Trig.square(velX >> 10) + Trig.square(velY >> 10)) << 10;
                    shot.setVelX(speed * dx / dist);
                    shot.setVelY(speed * dy / dist);
                } else {
                    shot.setVelX(shooter.flipX ? -velX : velX);
                    shot.setVelY(shooter.flipY ? -velY : velY);
                }
                shot.timer = (byte) timer;
                shot.power = (byte) power;
                enemyShots.addElement(shot);
            }
        }
    }

    public void updatePlayerShots() {
        for (int i = 0; i < playerShots.size(); i++) {
            if (updateBullet((Bullet) playerShots.elementAt(i))) {
                // Stepping back keeps the element that shifts into slot i from being skipped.
                playerShots.removeElementAt(i);
                i--;
            }
        }
    }

    public void updateEnemyShots() {
        for (int i = 0; i < enemyShots.size(); i++) {
            if (updateBullet((Bullet) enemyShots.elementAt(i))) {
                enemyShots.removeElementAt(i);
                i--;
            }
        }
    }

    // returns true when the bullet is finished and has to be removed
    public boolean updateBullet(Bullet shot) {
        if (shot.type == 3) {
            // A beam ends when its timer runs out, when it has no owner, or when it belongs to the
            // player and the current frame has no action box to anchor it.
            if (shot.timer <= 0 || shot.owner == null || shot.owner == player && shot.owner.sprite.actionBoxes[shot.owner.frameIndex] == null) {
                return true;
            }
            // Beams follow their owner each frame, except the boss's beam while stage is 3. Only
            // player beams tilt; all others stay level.
            if (shot.owner.sprite.actionBoxes[shot.owner.frameIndex] != null && (stage != 3 || shot.owner != boss)) {
                short centerX = (short) (shot.owner.sprite.actionBoxes[shot.owner.frameIndex][0][0] + shot.owner.sprite.actionBoxes[shot.owner.frameIndex][0][2] / 2);
                short centerY = (short) (shot.owner.sprite.actionBoxes[shot.owner.frameIndex][0][1] + shot.owner.sprite.actionBoxes[shot.owner.frameIndex][0][3] / 2);
                short x = (short) (shot.owner.getX() + (shot.owner.flipX ? -centerX : centerX));
                short y = (short) (shot.owner.getY() + (shot.owner.flipY ? -centerY : centerY));
                aimBeam(shot, shot.owner == player ? getAimAngle() : 0, x, y);
            }
            shot.timer--;
        } else {
            if (shot.type == 6) {
                if (shot.getY() < shot.targetY) {
                    // Pulls 4 px per frame squared toward targetY. Nothing damps it, so the shot
                    // swings past and back.
                    shot.setVelY(shot.getVelY() + 4096);
                } else if (shot.getY() > shot.targetY) {
                    shot.setVelY(shot.getVelY() - 4096);
                }
            } else if (shot.type == 7) {
                if (shot.timer > 1) {
                    // Operator precedence makes this (raw + velocity) >> 10, the next position in
                    // whole pixels. While the timer is above 1 the shot stops rather than leave a
                    // box 5 px inside the camera's left and top edges, 230 px wide and tall. On
                    // timer 1 it is aimed at the player at 5 px per frame and the timer goes to 0,
                    // after which it flies straight.
                    if (!Collision.pointInRect(shot.getFixedX() + shot.getVelX() >> 10, shot.getFixedY() + shot.getVelY() >> 10, Camera.x + 5, Camera.y + 5, 230, 230)) {
                        shot.setVelX(0);
                        shot.setVelY(0);
                    }
                    shot.timer--;
                } else if (shot.timer == 1) {
                    int aimOffset = player.sprite.bodyBoxes[player.frameIndex] != null && player.sprite.bodyBoxes[player.frameIndex][0] != null ? 6 + player.sprite.bodyBoxes[player.frameIndex][0][1]
                            : -32;
                    int dx = player.getX() - shot.getX();
                    int dy = player.getY() + aimOffset - shot.getY();
                    int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
                    int speed = 5120;
                    shot.setVelX(speed * dx / dist);
                    shot.setVelY(speed * dy / dist);
                    shot.timer = 0;
                }
            } else if (shot.type == 8) {
                shot.timer++;
                // With timer t after the increment, step = t * ((t - 5) * 3 / 5), truncated toward
                // zero. So t = 1 gives -2, t = 5 gives 0 and t = 10 gives 30, while the direction
                // turns 45 degrees each frame. Type 8 ignores the camera and is removed only once
                // the timer passes 40.
                int speed = shot.timer * ((shot.timer - 6 + 1) * 3 / 5);
                shot.setVelX(speed * Trig.cos(shot.angle));
                shot.setVelY(speed * Trig.sin(shot.angle));
                shot.angle += 45;
            } else if (shot.type == 9) {
                if (shot.timer > 0) {
                    shot.timer--;
                    if (shot.timer < 12 && shot.timer > 0) {
                        // Sweeps the shot in 30 degree steps, from 150 degrees at timer 11 down to
                        // -150 at timer 1. While the timer is 12 or more the launch velocity is
                        // kept. Y is negated because screen y grows downward.
                        int angle = 180 - 30 * (12 - shot.timer);
                        shot.setVelX(25 * Trig.cos(angle));
                        shot.setVelY(-25 * Trig.sin(angle));
                    }
                }
            } else if (shot.type == 11) {
                shot.timer++;
                shot.setVelY(shot.getVelY() + 30);
            }
            shot.setPreviousPosition(shot.getFixedX(), shot.getFixedY());
            shot.setX(shot.getFixedX() + shot.getVelX());
            shot.setY(shot.getFixedY() + shot.getVelY());
            if (shot.type == 8) {
                if (shot.timer > 40) {
                    return true;
                }
            } else if (shot.getX() < Camera.x - 15 || shot.getX() > Camera.x + 240 + 15 || shot.getY() < Camera.y - 15
                    || shot.getY() > Camera.y + 320 - 80 + 15) {
                return true;
            }
        }
        return false;
    }

    public void aimBeam(Bullet shot, int angle, short x, short y) {
        short endX;
        short endY;
        // Straight up and straight down are handled apart because tan has no value at plus or
        // minus 90 degrees.
        if (angle == 90) {
            endX = x;
            endY = (short) Camera.y;
        } else if (angle == -90) {
            endX = x;
            endY = (short) (Camera.y + 320);
        } else {
            // run the beam to the screen edge the owner faces
            endX = (short) (shot.owner.direction == 2 ? Camera.x : Camera.x + 240);
            // Facing 2 is the mirrored side (drawPlayer flips on it), so the beam runs to the left
            // edge. The rise is the run times tan, scaled down by 1024.
            endY = (short) (y - (Math.abs(endX - x) * Trig.tan(angle) >> 10));
        }
        shot.setLine(x << 10, y << 10, endX << 10, endY << 10);
    }

    /**
     * Aim angle in degrees from the player's animation frame: 0-9 give 0, 10-16 give 32, 17-22
     * give -32, 23-24 give 0 and 25-26 give 90. Frames 27-30 with moveKeyHeld and aimInput set give
     * ±32 by aimInput's sign; any other case returns aimInput itself.
     */
    public int getAimAngle() {
        byte tilt = aimInput;
        if (player.frameIndex < 27) {
            tilt = 0;
            if (player.frameIndex > 9) {
                tilt = 32;
                if (player.frameIndex > 16) {
                    tilt = -32;
                    if (player.frameIndex > 22) {
                        tilt = 0;
                        if (player.frameIndex > 24) {
                            tilt = 90;
                        }
                    }
                }
            }
        } else if (player.frameIndex < 31 && moveKeyHeld && aimInput != 0) {
            tilt = aimInput > 0 ? (byte) 32 : (byte) -32;
        }
        return tilt;
    }

    public void drawShots(Graphics graphics, DirectGraphics directGraphics) {
        for (int i = 0; i < playerShots.size(); i++) {
            ((Bullet) playerShots.elementAt(i)).draw(graphics, directGraphics, Camera.x, Camera.y);
        }
        for (int i = 0; i < enemyShots.size(); i++) {
            ((Bullet) enemyShots.elementAt(i)).draw(graphics, directGraphics, Camera.x, Camera.y);
        }
    }

    private void drawPlayer(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        player.flipX = player.direction == 2;
        // While invulnerableTimer runs the player is drawn only on even frames, so it flickers.
        if (invulnerableTimer == 0 || GameCanvas.frameCounter % 2L == 0L) {
            player.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
        }
    }

    private void drawDebris(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        for (int a = 0; a < debris.size(); a++) {
            Effect fx = (Effect) debris.elementAt(a);
            fx.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
            if (fx.playMode == 0) {
                debris.removeElementAt(a);
                a--;
            }
        }
    }

    private void drawSparks(Graphics graphics, DirectGraphics directGraphics) {
        for (int a = 0; a < sparks.size(); a++) {
            Effect fx = (Effect) sparks.elementAt(a);
            fx.draw(graphics, directGraphics, Camera.x, Camera.y);
            if (fx.playMode == 0) {
                sparks.removeElementAt(a);
                a--;
            }
        }
    }

    /**
     * platform[0] and platform[1] are the position, platform[3] the segment count and platform[4] the frame. Each
     * 30x16 segment clips one third of images[6]: left cap at 0, middle at 30, right cap at 60. A
     * one-segment bar shows only the right cap, since the last test wins.
     */
    private void drawMovingPlatform(Graphics graphics, DirectGraphics directGraphics, short[] platform, int offsetX, int offsetY) {
        for (int segment = 0; segment < platform[3]; segment++) {
            int srcOffset = 30;
            if (segment == 0) {
                srcOffset = 0;
            }
            if (segment == platform[3] - 1) {
                srcOffset = 60;
            }
            graphics.setClip(platform[0] + segment * 30 + offsetX, platform[1] + offsetY, 30, 16);
            graphics.drawImage(images[6], platform[0] + segment * 30 - srcOffset + offsetX, platform[1] + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (platformSprite != null) {
            platformSprite.drawFrame(platform[4], platform[0] + offsetX, platform[1] + offsetY, graphics, directGraphics, false, false);
        }
        // The frame toggles between 0 and 1 on each call.
        platform[4] = (short) (platform[4] < 1 ? platform[4] + 1 : 0);
    }

    private void updateCamera() {
        // While clearTimer is nonzero even the previous camera position is left unchanged.
        if (clearTimer != 0) {
            return;
        }
        Camera.prevX = Camera.x;
        Camera.prevY = Camera.y;
        if (stage == 3 || player.state == MODE_DYING) {
            return;
        }
        for (int i = 0; i < cameraZones.length; i++) {
            // Picks the first zone that contains the player. A zone with a higher index than the
            // current one is taken only when the current zone's mode is negative and the new one's
            // is positive. Earlier zones are always taken.
            if (Collision.pointInRect(player.getX(), player.getY(), cameraZones[i][0], cameraZones[i][1], cameraZones[i][2], cameraZones[i][3]) && (i <= cameraZoneIndex || cameraZones[cameraZoneIndex][4] < 0 && cameraZones[i][4] > 0)) {
                cameraZoneIndex = i;
                break;
            }
        }

        int groundY = 0;
        // The absolute value picks the scrolling style, and the sign decides in modes 2 and 5
        // whether scrolling back is blocked. Each follow step covers a quarter of the remaining
        // gap, so 40 px off gives 10 px, and integer division can leave the camera up to 3 px
        // short.
        switch (Math.abs(cameraZones[cameraZoneIndex][4])) {
            case 1:
                Camera.x += (player.getX() - 120 - Camera.x) / 4;
                // Ground height comes from platform row targetPlatform. When its end heights differ it is
                // interpolated at the player's x, otherwise the row's first y is used. The view is
                // kept 198 px above it.
                groundY = platforms[targetPlatform][1];
                if (platforms[targetPlatform][1] != platforms[targetPlatform][4]) {
                    groundY = Collision.lineY(platforms[targetPlatform][0], platforms[targetPlatform][1], platforms[targetPlatform][3], platforms[targetPlatform][4], player.getX());
                }
                Camera.y += (groundY - 198 - Camera.y) / 4;
                Camera.x = Math.max(cameraZones[cameraZoneIndex][0], Math.min((cameraZones[cameraZoneIndex][0] + cameraZones[cameraZoneIndex][2]) - 240, Camera.x));
                followGround();
                // In this mode the camera may rise but never move down.
                Camera.y = Math.min(Camera.y, Camera.prevY);
                break;
            case 2:
                Camera.x += (player.getX() - 144 - Camera.x) / 4;
                groundY = platforms[targetPlatform][1];
                if (platforms[targetPlatform][1] != platforms[targetPlatform][4]) {
                    groundY = Collision.lineY(platforms[targetPlatform][0], platforms[targetPlatform][1], platforms[targetPlatform][3], platforms[targetPlatform][4], player.getX());
                }
                Camera.y += (groundY - 198 - Camera.y) / 4;
                // With a positive mode the camera only scrolls left, and never past the zone's
                // left edge.
                Camera.x = Math.max(cameraZones[cameraZoneIndex][0], cameraZones[cameraZoneIndex][4] > 0 ? Math.min(Camera.x, Camera.prevX) : Camera.x);
                followGround();
                Camera.x = Math.min((Camera.cols * Camera.tileWidth) - 240, Math.max(0, Camera.x));
                Camera.y = Math.min((Camera.rows * Camera.tileHeight) - 240, Camera.y);
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                Camera.x += (player.getX() - 96 - Camera.x) / 4;
                groundY = platforms[targetPlatform][1];
                if (platforms[targetPlatform][1] != platforms[targetPlatform][4]) {
                    groundY = Collision.lineY(platforms[targetPlatform][0], platforms[targetPlatform][1], platforms[targetPlatform][3], platforms[targetPlatform][4], player.getX());
                }
                Camera.y += (groundY - 198 - Camera.y) / 4;
                // With a positive mode the camera only scrolls right, and never past the zone's
                // right edge.
                Camera.x = Math.min((cameraZones[cameraZoneIndex][0] + cameraZones[cameraZoneIndex][2]) - 240, cameraZones[cameraZoneIndex][4] > 0 ? Math.max(Camera.x, Camera.prevX) : Camera.x);
                followGround();
                Camera.x = Math.min((Camera.cols * Camera.tileWidth) - 240, Math.max(0, Camera.x));
                Camera.y = Math.min((Camera.rows * Camera.tileHeight) - 240, Camera.y);
                break;
            case 6:
                Camera.x += (player.getX() - 120 - Camera.x) / 4;
                groundY = platforms[targetPlatform][1];
                if (platforms[targetPlatform][1] != platforms[targetPlatform][4]) {
                    groundY = Collision.lineY(platforms[targetPlatform][0], platforms[targetPlatform][1], platforms[targetPlatform][3], platforms[targetPlatform][4], player.getX());
                }
                Camera.y += (groundY - 198 - Camera.y) / 4;
                Camera.x = Math.max(cameraZones[cameraZoneIndex][0], Math.min(Camera.x, (cameraZones[cameraZoneIndex][0] + cameraZones[cameraZoneIndex][2]) - 240));
                // Here the camera may move down but never up.
                Camera.y = Math.max(Camera.y, Camera.prevY);
                break;
        }
    }

    private void smoothScroll() {
        // Each scroll velocity nears its target by 1 per call once within 400, otherwise by 400,
        // so it never overshoots. A gap of 1000 closes as 400, 400, then 200 single steps.
        int gap = targetScrollVelX - scrollVelX;
        if (gap > 0) {
            scrollVelX += gap < 400 ? 1 : 400;
        } else if (gap < 0) {
            scrollVelX += gap > -400 ? -1 : -400;
        }
        gap = targetScrollVelY - scrollVelY;
        if (gap > 0) {
            scrollVelY += gap < 400 ? 1 : 400;
        } else if (gap < 0) {
            scrollVelY += gap > -400 ? -1 : -400;
        }
    }

    private void followGround() {
        // With no floor lines the camera eases toward 80 px above the player. Otherwise the first
        // non-vertical floor line that spans the player's x, with the player below its line, pushes
        // Camera.y down to at least that line.
        if (cameraFloors == null || cameraFloors.length <= 0) {
            Camera.y += (player.getY() - 80 - Camera.y) / 4;
        } else {
            for (int a = 0; a < cameraFloors.length; a++) {
                int floorY = Collision.lineY(cameraFloors[a][0], cameraFloors[a][1], cameraFloors[a][2], cameraFloors[a][3], player.getX());
                if (cameraFloors[a][0] != cameraFloors[a][2] && player.getX() >= cameraFloors[a][0] && player.getX() <= cameraFloors[a][2] && player.getY() > floorY) {
                    Camera.y = Math.max(floorY, Camera.y);
                    return;
                }
            }
        }
    }

    private void drawStrip(int y, Graphics graphics, DirectGraphics directGraphics) {
        graphics.setClip(0, 0, 240, 320);
        // Tiles images[5] every 48 px, starting shifted left by randomBelow(48), so the strip
        // jitters from frame to frame.
        for (int i = -randomBelow(48); i < 240; i += 48) {
            graphics.drawImage(images[5], i, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void spawnSparks(int x, int y) {
        // Column a is spark a's offset: the four corners of a 30 px square around (x, y), then its
        // center.
        int offsets[][] = {{15, -15, 15, -15, 0}, {-15, 15, 15, -15, 0}};
        for (int a = 0; a < 5; a++) {
            Effect fx = new Effect(sparkSprite);
            // Precedence makes this (x + offset) << 10.
            fx.setX(x + offsets[0][a] << 10);
            fx.setY(y + offsets[1][a] << 10);
            fx.setAnimation(2, a, 0, false, false);
            sparks.addElement(fx);
        }

    }

    private void spawnDebris(int x, int y, int kind) {
        Effect fx = new Effect(debrisSprite);

        fx.setX(x << 10);
        fx.setY(y << 10);
        fx.action = (byte) kind;
        fx.step = 0;
        fx.playMode = 2;
        debris.addElement(fx);
    }

    // screen wipe made of 13 vertical stripes: 1 closes, 2 opens again
    private void drawTransition(Graphics graphics) {
        // Drawn only while gameState is above 5.
        if (transitionMode == 0 || gameState <= 5) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        int timerStep;
        int stripe;
        if (1 == transitionMode) {
            for (stripe = 0; stripe <= 12; stripe++) {
                // Each stripe starts growing as many frames late as its index, and a width of zero or less draws
                // nothing. At transitionTimer 16 stripe 11 reaches 20 px and every on-screen stripe is
                // full. The timer then holds and the screen stays black until transitionMode changes.
                graphics.fillRect(stripe * 20, 0, (transitionTimer - stripe) << 2, 320);
            }

            if (transitionTimer > 15) {
                timerStep = 0;
            } else {
                timerStep = 1;
            }
            transitionTimer += timerStep;
        } else if (2 == transitionMode) {
            for (stripe = 0; stripe <= 12; stripe++) {
                // Ends once the timer passes 12, setting both back to 0 so the wipe is idle.
                graphics.fillRect(stripe * 20 + (transitionTimer << 2), 0, 20 - (transitionTimer - stripe << 2), 320);
            }

            transitionTimer++;
            if (transitionTimer > 12) {
                transitionMode = 0;
                transitionTimer = 0;
            }
        }
    }

	/**
	 * Awards 40 points per unit that stageFrames falls below the limit for stage, never
	 * negative; stage indexes 1..4. Example: stage 1 with 1500 gives (2000 - 1500) * 40 = 20000.
	 */
	private int getTimeBonus()
	{
		int frameLimit[] = new int[] { 0, 2000, 3300, 2600, 3600 };
		
		return Math.max(0, (frameLimit[stage] - stageFrames)) * 40;
	}

	/**
	 * Scales health to 0..1000: health 30 of 60 gives 500, and negative health gives 0.
	 */
	private int getHealthBonus()
	{
		return Math.max(0, (player.health * 1000) / maxHealth);
	}

	/**
	 * Awards 500 per unit of bombCount, weapon and spareWeapon combined; 2 + 1 + 3 gives 3000.
	 */
	private int getWeaponBonus()
	{
		return Math.max(0, bombCount + weapon + spareWeapon) * 500;
	}

	/**
	 * Draws the text in outlineColor at the four diagonal offsets, then in textColor on top. Null text
	 * draws nothing.
	 */
	private static void drawOutlinedText(String text, int x, int y, int textColor, int outlineColor, Graphics g, int anchor)
	{
		if (text == null)
			return;
		
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);	
	}

	/**
	 * Reads highScores.length big-endian ints from record 1 of "contra". A missing store or a
	 * short record leaves the remaining entries unchanged.
	 */
	private void loadHighScores()
	{
		try
		{
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			
			recordStore = RecordStore.openRecordStore("contra", false);
			
			byte[] record = recordStore.getRecord(1);		
			
			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);				
			
			for (int i = 0; i < highScores.length; i++) 
				highScores[i] = dis.readInt();
			
			bais.close();
			dis.close();

			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
			System.out.println("read rms error: " + ex);
		}		
	}

	private void saveHighScores()
	{
		try
		{
			// Opening without create fails when the store is absent. The store is then created
			// with a 100-byte zero record, so record 1 exists for setRecord.
			try 
			{
				recordStore = RecordStore.openRecordStore("contra", false);    
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
				recordStore = RecordStore.openRecordStore("contra", true);
				
				byte[] zeros = new byte[100]; 
				recordStore.addRecord(zeros, 0, zeros.length);
				
				recordStore.closeRecordStore();
			}
			
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			for (int i = 0; i < highScores.length; i++)
				dos.writeInt(highScores[i]);
			
			byte[] record = baos.toByteArray();
			
			baos.close();
			dos.close();
			
			recordStore = RecordStore.openRecordStore("contra", false);
			
			recordStore.setRecord(1, record, 0, record.length);		
			
			recordStore.closeRecordStore();	
		}
		catch (Exception ex)
		{
			System.out.println("write rms error: " + ex);
		}		
	}		

	/**
	 * Stops a different current track first. The requested track restarts from the beginning only
	 * when restart is set or it is not already current, so calling this every frame does not
	 * restart it. With soundVolume <= 0 it stops the track only if it is current. Errors are
	 * ignored.
	 */
	private void playTrack(int trackId, int loops, boolean restart, int level)
	{
		try
		{
			if (currentTrack >= 0 && currentTrack != trackId)
				players[currentTrack].stop();
			
			if (soundVolume > 0)
			{
				if (restart || currentTrack != trackId)
				{
					players[trackId].setLoopCount(loops);
					players[trackId].setMediaTime(0L);	
					players[trackId].start();
					currentTrack = trackId;
				}				
			}
			else if (currentTrack == trackId)
			{
				players[trackId].stop();
				currentTrack = -1; 
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * currentTrack is cleared only when its player was started; a track that is not playing stays
	 * current.
	 */
	private void stopMusic()
	{
		try
		{
			if (players != null && currentTrack >= 0 && players.length > currentTrack && players[currentTrack] != null) 
			{
				if (players[currentTrack].getState() == Player.STARTED)
				{
					players[currentTrack].stop();
					currentTrack = -1;
				}
			}	
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads /0.mid to /7.mid. The first failure ends the loop and leaves the later players null.
	 * Each track's stored volume starts at soundVolume.
	 */
	private void loadMusic()
	{
		try
		{
			currentTrack = -1;
			players = new Player[8];
			volumeControls = new Control[8];
			trackVolumes = new int[8];
			
			for (int i = 0; i < players.length; i++)
			{
				players[i] = Manager.createPlayer(openResource(this.getClass(), "/" + i + ".mid"), "audio/midi");
				players[i].realize(); 
				players[i].prefetch();
				volumeControls[i] = players[i].getControl("VolumeControl");
				trackVolumes[i] = soundVolume;
			}
		}
		catch (Exception e)
		{
		}
	}	

	/**
	 * Picks a track from gameState and its sub-states on each call and applies a fade. trackVolumes
	 * holds each track's current volume, starting at soundVolume.
	 */
	private void updateMusic()
	{
		// -1 leaves the current music as it is, -2 stops it
		final int KEEP_MUSIC = -1;
		final int STOP_MUSIC = -2;
		
		int track = KEEP_MUSIC;
		int loopCount = -1;
		int volLevel = soundVolume;

		if (soundVolume <= 0 || players == null || volumeControls == null || trackVolumes == null)
			stopMusic();
		else 
		{
			switch (gameState)
			{
				case 10:
					if (titlePhase == 1)
						track = 6;
					else if (titlePhase == 3)
						track = 4;
					else
						track = STOP_MUSIC;
					break;
				case STATE_MENU:
					if (menuScreen == 4)
						track = 6; 
					else if (menuScreen == 6)
						break;
					else if (menuScreen == 7)
					{
						track = 7;	
						loopCount = 1;
					}
					else
						track = STOP_MUSIC;
					
					break;
				case STATE_PLAY:
					if (playState == 1)
					{
						if (clearTimer > 0)
						{
							// Track 1 plays once when clearTimer reaches exactly 30. Past 30 it
							// plays again only when the clear was paused or hidden (replayClearTune), and the flag is
							// cleared so it plays once per interruption.
							if (clearTimer == 30 || (clearTimer > 30 && replayClearTune))
							{
								track = 1;
								loopCount = 1;
								replayClearTune = false;
							}
						}
						else
						{ 	
							switch (stage)
							{
								case 1:
									if (Camera.x >= 5130)
										track = 5;
									else if (Camera.y < 60)
									{
										track = 0;
										// Fade step: lowers this track's stored volume by
										// soundVolume / 20, at least 1, per call. Example: soundVolume
										// 100 fades from 100 to 0 in 20 calls, after which
										// volLevel <= 0 stops the music.
										volLevel = trackVolumes[track] - Math.max(soundVolume / 20, 1);
									}
									else
										track = 0;
									break;
								case 2:
									if (Camera.x >= 5280)
										track = 5;
									else if (Camera.x > 5070)
									{
										track = 4;
										volLevel = trackVolumes[track] - Math.max(soundVolume / 20, 1);
									}
									else
										track = 4;
									
									break;
								case 3:
									if (scriptTime > levelScript[levelScript.length - 1][0] + 60)
										track = 5;
									else if (scriptTime > levelScript[levelScript.length - 1][0])
									{
										track = 3;
										volLevel = trackVolumes[track] - Math.max(soundVolume / 20, 1);
									}
									else
										track = 3;
									break;
								case 4:
									if (Camera.y < 210 && Camera.x >= 960)
										track = 5;
									else if (Camera.y < 210 && Camera.x >= 780)
									{
										track = 0;
										volLevel = trackVolumes[track] - Math.max(soundVolume / 20, 1);
									}
									else
										track = 0;
									
									break;
							}
						}
					}
					else if (playState == 2)
						track = 6;
					else if (playState == 4)
					{
						track = 2;
						loopCount = 1;
					}
					else if (playState == 3)
					{
						track = 7;
						loopCount = 1;
					}
					else
						track = STOP_MUSIC;
					break;
					
				default:
					track = STOP_MUSIC;
			}
			
			// Both KEEP_MUSIC and real tracks pass here; STOP_MUSIC or a faded-out level stops
			// playback. KEEP_MUSIC changes nothing because it fails the track >= 0 test.
			if (track >= KEEP_MUSIC && volLevel > 0)
			{
				if (track >= 0)
				{
					trackVolumes[track] = volLevel;
					if (volumeControls[track] != null)
						((VolumeControl) volumeControls[track]).setLevel(trackVolumes[track]);
					
					playTrack(track, loopCount, false, volLevel);
				}
			}
			else
				stopMusic();
		}
	}

	/**
	 * The sequence is Up, Up, Down, Down, Left, Right, Left, Right (arrows or 2/8/4/6), then
	 * SOFTKEY2, and each correct key advances cheatIndex by one. Any key out of order resets it to
	 * 0, so a third Up cancels the sequence instead of restarting it.
	 */
	public void handleCheatKey(int keyCode)
	{	
        switch (keyCode)
        {
        	case FullCanvas.KEY_SOFTKEY2:
        		
        		if (cheatIndex == 8)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		
        		break;
        	case FullCanvas.KEY_RIGHT_ARROW:
        	case Canvas.KEY_NUM6:
        		if (cheatIndex == 5 || cheatIndex == 7)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		break;
        	case FullCanvas.KEY_LEFT_ARROW:
        	case Canvas.KEY_NUM4:
        		if (cheatIndex == 4 || cheatIndex == 6)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		break;
        	case FullCanvas.KEY_DOWN_ARROW:
        	case Canvas.KEY_NUM8:
        		
        		if (cheatIndex == 2 || cheatIndex == 3)
        			cheatIndex++;
        		else 
        			cheatIndex = 0;
        		break;
        	case FullCanvas.KEY_UP_ARROW:
        	case Canvas.KEY_NUM2:
        		
        		if (cheatIndex == 0 || cheatIndex == 1)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		
        		break;
        	default:
        		cheatIndex = 0;
        }
	}

	/**
	 * Stays true only until the next key press, because at 9 no case matches and any key resets
	 * the index.
	 */
	public boolean isCheatActivated()
	{
		return cheatIndex > 8;
	}

	public void resetCheatCode()
	{
		cheatIndex = 0;
	}

	private Image loadImage(String imageName)
	{
		Image image;
		
		try 
		{
			// The stream begins with a 4-byte length of the stored bytes.
			assetStream = new DataInputStream(openResource(this.getClass(), imageName));
		    
			int length = assetStream.readInt();
			byte[] png = new byte[length + 20]; // 8-byte header and 12-byte trailer around the stored bytes
			
			// Copy pngSignature to the first 8 bytes
			System.arraycopy(pngSignature, 0, png, 0, 8);
			
			// Read 'length' bytes from assetStream into the buffer starting at index 8
			assetStream.readFully(png, 8, length);
			
			// Copy pngEnd to the subsequent 12 bytes
			System.arraycopy(pngEnd, 0, png, length + 8, 12);
			
			assetStream.close();
			assetStream = null;
			
			image = Image.createImage(png, 0, png.length);
		}
		catch (Exception e)
		{
			System.out.println("createImage error: " + e);
			image = null;
		}
		
		return image;
	}

	/**
	 * Saves soundVolume as a short in the separate "contra_sound" store. The first save adds the
	 * record, which becomes record 1 in a new store, and later saves overwrite it.
	 */
	private void saveSettings() 
	{
		try 
		{
			openSettingsStore(); 			

	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        
	        dos.writeShort(soundVolume); //settings data        
	        
	        byte record[] = baos.toByteArray();

	        if (isSettingsStoreEmpty())
	        	recordStore.addRecord(record, 0, record.length);
	        else
	        	recordStore.setRecord(1, record, 0, record.length);        

	        baos.close();
	        dos.close();	
	        
			closeSettingsStore(); 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	private void loadSettings() 
	{
		try 
		{
			openSettingsStore(); 	
			
			if (!isSettingsStoreEmpty())
			{
				byte record[] = null;
		        DataInputStream dis = null;
		        ByteArrayInputStream bais = null;

				record = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(record);
				dis = new DataInputStream(bais);				
	
				soundVolume = dis.readShort();
	 
				bais.close();
				dis.close();	
				
				record = null;
			}
	        
			closeSettingsStore(); 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}	 
	} 

	private void openSettingsStore() throws Exception 
	{
		recordStore = RecordStore.openRecordStore("contra_sound", true);
	}

	protected void closeSettingsStore() throws Exception 
	{
		if (recordStore != null) 
		{
			recordStore.closeRecordStore(); 
			recordStore = null;
		}
	}

	/**
	 * Also reports empty when the store is not open or the count cannot be read.
	 */
	private boolean isSettingsStoreEmpty() 
	{
		boolean isEmpty = true;

		try 
		{
			if (recordStore != null) 
			{
				isEmpty = recordStore.getNumRecords() == 0;
			}
		}
		catch (Exception e) 
		{
			isEmpty = true; 
		}

		return isEmpty;
	}

    /**
     * RC4 key schedule: permutes the 256-entry table by the key, repeating the key cyclically, so
     * the key must not be empty. Both stream indices restart at 0, so the keystream depends only
     * on the key.
     */
    private void initRc4(byte[] key)
    {
        int i;

        for (i = 0; i < 256; i++)
            keyBuffer[i] = (byte) i;

        int j = 0;

        for (i = 0; i < 256; i++)
        {
            // & binds looser than +, so the whole sum wraps to 0..255; signed byte values still
            // give the right result modulo 256.
            j = j + keyBuffer[i] + key[i % key.length] & 0xff;

            byte temp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = temp;
        }

        loadProgress = 0;
        loadCount = 0;
    }

	/**
	 * Hashes the bytes last to first as hash * 147 XOR byte, starting at 147, using signed bytes
	 * and the platform default encoding. Example: "A" gives 147 * 147 = 21609, and 21609 XOR 65 =
	 * 21544.
	 */
	private static final int hashString(String data)
	{
		byte[] bytes = data.getBytes();
		
		int hash = 147;
		
	    try
	    {
			for(int i = bytes.length - 1; i >= 0; i--)
				hash = (hash * 147) ^ bytes[i];
	
			return hash;
		}
		catch(Exception e)
		{
			return hash;
		}
	}

	/**
	 * Returns 0 unless debugLevel is at least 1.
	 */
	public static long currentMillis()
	{
	    if (debugLevel >= 1)
	        return System.currentTimeMillis();
	    else
	        return 0;
	}

	/**
	 * Returns null while debugLevel is below 1. With no class given, the name is made absolute.
	 */
	public static InputStream openResource(Class c, String name)
	{
	    InputStream resourceAsStream;

	    if (debugLevel >= 1)
	    {
	        if (c != null)
	            resourceAsStream = c.getResourceAsStream(name);
	        else
	        {
	            if (!name.startsWith("/"))
	                name = "/" + name;
	            resourceAsStream = "".getClass().getResourceAsStream(name);
	        }
	    }
	    else
	        resourceAsStream = null;

	    return resourceAsStream;
	}

	/**
	 * Each char becomes (char - 1) XOR its position; the subtraction binds tighter than ^.
	 */
	private String decodeString(String encoded)
	{
		char text[] = new char[encoded.length()];

		encoded.getChars(0, encoded.length(), text, 0);
		
		int keyIndex = 0;
		
		for (int i = 0; i < text.length; i++)
			text[i] = (char) (text[i] - 1 ^ keyIndex++);
			
		return new String(text);
	}

    /**
     * XORs the RC4 keystream into out. The indices persist in loadProgress and loadCount, so
     * successive calls continue one stream.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int len)
    {
        int tempI = loadProgress;
        int tempJ = loadCount;

        for (int i = 0; i < len; i++)
        {
            byte temp;

            tempI = (tempI + 1) & 0xff;
            tempJ = (tempJ + keyBuffer[tempI]) & 0xff;

            temp = keyBuffer[tempI];
            keyBuffer[tempI] = keyBuffer[tempJ];
            keyBuffer[tempJ] = temp;

            // Table entries are signed bytes; masking the sum keeps the index in 0..255.
            byte k = keyBuffer[(keyBuffer[tempI] + keyBuffer[tempJ]) & 0xff];

            out[outOffset + i] = (byte) (in[inOffset + i] ^ k);
        }

        loadProgress = tempI;
        loadCount = tempJ;
    }

	/**
	 * Loads the five SHA-1 initial words into sha1H0, sha1H1, sha1H2, mapCount and clockBase,
	 * clears the counters and allocates fresh buffers.
	 */
	private final void sha1Reset()
	{
		sha1H0 = 0x67452301;
		sha1H1 = 0xefcdab89;
		sha1H2 = 0x98badcfe;
		mapCount = 0x10325476;
		clockBase = 0;
		sha1Count = 0;
		sha1Pending = 0;

		// Overrides the 0 set above with the fifth initial word.
		clockBase = 0xc3d2e1f0;

		byteBuffer = new byte[64];
		intBuffer = new int[80];
	}

	/**
	 * Big-endian, matching readInt and the SHA-1 length field.
	 */
	private static void writeInt(byte[] buffer, int offset, int data)
	{
		buffer[offset] = (byte) (data >>> 24);
		buffer[offset + 1] = (byte) (data >>> 16);
		buffer[offset + 2] = (byte) (data >>> 8);
		buffer[offset + 3] = (byte) data;
	}

	/**
	 * Hashes one 64-byte block from offset, reading big-endian words and expanding them to 80 with
	 * a one-bit rotate.
	 */
	private void sha1Transform(byte[] block, int offset)
	{
		int[] w = intBuffer;
		int t = 0;

		for (t = 0; t < 16; t++)
		{
			w[t] = (block[offset] << 24) | ((block[offset + 1] & 0xff) << 16)
					| ((block[offset + 2] & 0xff) << 8)
					| (block[offset + 3] & 0xff);

			offset = offset + 4;
		}

		for (t = 16; t < 80; t++)
		{
			int x = (w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]);
			w[t] = ((x) << 1) | ((x) >>> (32 - 1));
		}

		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = mapCount;
		int e = clockBase;

		t = 0;

		while (t < 20)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5))))
					+ (((b) & (c)) | ((~b) & (d))) + e + w[(t)] + 0x5a827999;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		while (t < 40)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5)))) + ((b) ^ (c) ^ (d))
					+ e + w[t] + 0x6ed9eba1;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		while (t < 60)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5))))
					+ (((b) & (c)) | ((b) & (d)) | ((c) & (d))) + e + w[t]
					- 0x70e44324;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		while (t < 80)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5)))) + ((b) ^ (c) ^ (d))
					+ e + w[t] - 0x359d3e2a;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		sha1H0 = sha1H0 + a;
		sha1H1 = sha1H1 + b;
		sha1H2 = sha1H2 + c;
		mapCount = mapCount + d;
		clockBase = clockBase + e;

		// Counts bits, 512 per block; sha1Finish adds the bits still pending.
		sha1Count = sha1Count + 512;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit big-endian bit count, then writes the 20-byte digest.
	 * Example: with 60 bytes pending, the 0x80 lands at 60 and leaves no room for the length, so
	 * an extra padding block is hashed.
	 */
	private final void sha1Finish(byte[] buffer, int offset)
	{
		byte[] block = byteBuffer;
		
		if (block != null)
		{
			int used = sha1Pending;
			long total = sha1Count + (used << 3);

			block[used++] = (byte) 128;

			if (used > (64 - 8))
			{
				while (used < 64)
					block[used++] = (byte) 0;

				sha1Transform(block, 0);
				used = 0;
			}

			while (used < (64 - 8))
				block[used++] = (byte) 0;

			writeInt(block, 56, (int) (total >> 32));
			writeInt(block, 60, (int) total);

			sha1Transform(block, 0);

			// With the buffers cleared, a later call only rewrites the last state; sha1Reset must
			// run before hashing again.
			byteBuffer = null;
			intBuffer = null;

		}

		writeInt(buffer, offset, sha1H0);
		writeInt(buffer, offset + 4, sha1H1);
		writeInt(buffer, offset + 8, sha1H2);
		writeInt(buffer, offset + 12, mapCount);
		writeInt(buffer, offset + 16, clockBase);

	}

	private final byte[] sha1Digest()
	{
		byte[] digest = new byte[20];

		sha1Finish(digest, 0);

		return digest;
	}

	/**
	 * Partial blocks are kept in byteBuffer; whole 64-byte blocks are hashed directly from data.
	 */
	private final void sha1Update(byte[] data, int offset, int length)
	{
		if (sha1Pending > 0)
		{
			// Input too short to fill the pending block skips this and is appended below.
			int more = 64 - sha1Pending;

			if (length >= more)
			{
				System.arraycopy(data, offset, byteBuffer, sha1Pending, more);
				sha1Transform(byteBuffer, 0);

				sha1Pending = 0;
				offset = offset + more;
				length = length - more;
			}
		}

		while (length >= 64)
		{
			sha1Transform(data, offset);

			offset = offset + 64;
			length = length - 64;
		}

		System.arraycopy(data, offset, byteBuffer, sha1Pending, length);
		sha1Pending = sha1Pending + length;
	}

	/**
	 * Null unless something is shown and debugLevel is at least 1.
	 */
	public static Displayable getCurrentDisplayable()
	{
	    return Display.getDisplay(midlet).getCurrent() == null ? null : debugLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void incrementDebugLevel()
	{
	    ++debugLevel;
	}

	private static int readInt(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) |
			((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}

	/**
	 * Blob layout: byte 0 must equal formatTag, bytes 1..7 are hashed with the key to form the RC4
	 * key, and the rest is encrypted. Once decrypted, it holds a 4-byte length, a 4-byte marker
	 * that must be -1, the payload, and then a 20-byte SHA-1 of the 8 clear bytes plus everything
	 * before that hash. Any mismatch throws IllegalArgumentException.
	 */
	private byte[] decryptBlob(byte[] key, byte[] encrypted)
	{
		byte[] result = null;
		int len = encrypted.length;
		
		// 36 is the smallest valid size: 8 clear header bytes, 8 inner header bytes and the
		// 20-byte hash, which leaves an empty payload.
		if(len < 36 || encrypted[0] != formatTag)
			throw new IllegalArgumentException();
			
		sha1Reset();
		sha1Update(encrypted, 1, 7);
		sha1Update(key, 0, key.length);
			
		initRc4(sha1Digest());
		
		byte[] tmp = new byte[len - 8];
		rc4Crypt(encrypted, 8, tmp, 0, len - 8);
		
		// sha1Finish drops the block buffers, so a fresh reset is needed before the second hash.
		sha1Reset();
		sha1Update(encrypted, 0, 8);
		// len - 28 covers the decrypted bytes up to the stored hash, which fills the last 20 bytes
		// of tmp.
		sha1Update(tmp, 0, len - 28);
		
		byte[] hash = sha1Digest();
		
		for(int i = 0; i < 20; i++)
			if(hash[i] != tmp[len - 28 + i])
				throw new IllegalArgumentException();
		
		int hashLen = readInt(tmp, 0);
		int header = readInt(tmp, 4);
		result = new byte[hashLen];
		
		if(header != -1)
			throw new IllegalArgumentException();
			
		// Copies the bytes between the inner header and the trailing hash; for a 100-byte blob
		// that is 64 bytes starting at tmp[8].
		System.arraycopy(tmp, 8, result, 0, len - 36);
		
		return result;
	}

	/*
	 * Returns: byte[] - the loaded and decrypted resource, or null 
	 * on failure
	 */
	private byte[] loadAssetBlob()
	{
		byte[] result = null;
		
		try
		{
			// The key is built from two decoded strings. Each must yield at least 8 bytes, or
			// arraycopy throws and null is returned.
			byte[] key = new byte[16];
			
			System.arraycopy(
				decodeString("19a15dcb").getBytes(), 0, key, 0, 8);
			
			System.arraycopy(
				decodeString("558a>2@f").getBytes(), 0, key, 8, 8);
				
			result = decryptBlob(key, data);
		}
		catch(Exception e)
		{
			result = null;
		}
		
		return result;
	}

	/**
	 * The decrypted blob starts with one big-endian int per entry of strings, kept as decimal text
	 * for the hash checks, and the image follows at byte 80. A failed decrypt leaves data null,
	 * the loop throws, and the MIDlet is destroyed.
	 */
	private void loadAssets()
	{
		try 
		{	
			// loadAssetBlob reads the encrypted bytes from this same field before the result
			// replaces them.
			data = loadAssetBlob();
			
			final int PNG_LEN = 4;
			
			int index = 0;

			for (int i = 0; i < strings.length; i++)
			{
				int len = (data[index] & 0xff) << 24 | ((data[index + 1]  & 0xff) << 16)  | ((data[index + 2] & 0xff) << 8) | data[index + 3] & 0xff;

				strings[i] = "" + len;
                 
				index += 4;
			}
		
			// PNG_LEN * 20 is 80, used both as the image offset and as the count left out of the
			// length.
			cacheImage = Image.createImage(data, 80, data.length - PNG_LEN * 20);
			
			data = null;
			
			if (cacheImage == null)
				midlet.notifyDestroyed();
		}
		catch (Exception e)
		{
			data = null;
			midlet.notifyDestroyed();
		} 
	}

	/**
	 * Draws a black outline at the four orthogonal offsets with white text on top, always anchored
	 * top-left.
	 */
	private static final void DrawEffect(Graphics g, String text, int x, int y)
	{
		int color0 = 0x000000, color1 = 0xffffff;
		
		g.setColor(color0);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color1);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);	
	}

	public void startGame() throws Exception
	{
		((Game) midlet).prepareGame();
		((Game) midlet).launchGame();
	}

	private void noOp()
	{
	}

    /**
     * loadAssets runs first and may call notifyDestroyed; the canvas is shown afterwards
     * regardless.
     */
    public GameCanvas(MIDlet midlet, int dummy) 
	{
	    frameDelay = 64;
	    endTime = 2048L;
	    splashTime = 0L;
	    GameCanvas.midlet = midlet;

	    loadAssets();

		setFullScreenMode(true);
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	public void startThread()
	{
	    new Thread(this).start();
	}

	/**
	 * True when the hash does not match the expected value. hashSalt is 0 after construction, so
	 * the subtraction has no effect.
	 */
	public static boolean checkHash19()
	{
	    return expectedHash19 != hashString(strings[19]) - splashTime;
	}

	public static boolean checkHash5()
	{
	    return expectedHash5 != hashString(strings[5]) - splashTime;
	}

	public static boolean checkHash10()
	{
	    return expectedHash10 != hashString(strings[10]) - splashTime;
	}
}
