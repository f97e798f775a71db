import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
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
	private static Font font;
	private static int cjkCharWidth;
	/**
	 * Both are blank finals, so each must be assigned exactly once in a static initializer, or the
	 * class will not compile.
	 */
	private static final int lineHeight , STATE_IDLE;
	
	Game game;
	private static DirectGraphics directGraphics;
	private static Thread thread;
	private static Image[] imagesC;
	private static long frameStart;
	private static long frameTime;
	static long frameCounter;
	
	static byte gameState;
	private static byte lastSubState;
	private static byte phase3;
	private static boolean running;
	private static Image[] images2;
	private static byte loadIndex;
	private static int[] codes;
	private static int[][] frameTable;
	private static Player[] players;
	private static Control[] controls;
	private static int[] soundIds;
	private static int currentTrack , countdown , levelIndex;
	private static byte level;
	private static DataInputStream assetStream;
	private static StringBuffer textBuffer;
	private static Random random;
	private static short helpScroll;
	private static byte difficulty;
	private static RecordStore recordStore;
	private static byte keyCooldown;
	private Image[] titleImages;
	private Sprite playerLayer;
	private Effect[] titleActors;
	private int score , phase;
	private Image[] imagesB;
	private Sprite spriteBg;
	private byte cursor;
	private short[][][] enemySpawns;
	private int phase2;
	private Image[] images;
	private Image[] backgrounds;
	private int frame;
	private int attackTimer;
	private int[] cooldownC;
	private int combo , levelIndex2 , frames,queueSize,page,attempts;	
	private int gridSize;
	private Sprite hudB;
	private byte flashTimer;
	private int lives;
	private short maxHealth;
	private int cameraX;
	private int bombs;
	private Effect controllerA , controllerB;
	private byte dirByte;
	private int ammo;
	private Sprite actorB;
	private Vector debris;
	private Sprite itemSprite;
	private Vector bulletList;
	private Vector entities;
	private Sprite actorC;
	private int attackCount;
	private Actor player;
	private byte blinkTimer;
	private byte steer;
	private long deadline;
	private int bonusScore;
	private boolean facingRight;
	private short comboCount;
	private boolean active;
	private long endTime;
	private boolean autoFire;
	private byte dropByte;
	private boolean gameOver;
	private int kills;
	private short[][] spawnTable;
	private Vector effectList;
	private Sprite actorD;
	private Vector effects;
	private Vector bullets;
	private Vector enemies;
	private Sprite[] boSpriteC;
	private byte[] animFrames , enemyHealth;
	private byte actionIndex;
	private Sprite boSpriteB;
	private Actor boss;
	private short aiStep;
	private byte bossPhase;
	private byte bossMode;
	private Actor[] cellActors;
	public static Eye eye;
	private Vector effects2;
	private Sprite[] decoLayers;
	private short[][] colMap;
	private short[][] platforms;
	private short[][] blockers;
	private short[][] flagsMap;
	private short[][] altMap;
	private Vector bullets3;
	private short[][] bulletData2;
	private short[][] cameraZones;
	private int lastExitIndex;
	private short cameraTargetX;
	private short bombCooldown;
	private short cameraTop;
	private short gravity;
	private short jumpPower;
	private short moveSpeed;
	private Actor activePanel;
	private Image[] effectImages;
	private int cameraOffset2;
	private int bossTimer2;
	private int highScore;
	private int hitboxY;
	private int scoreA , scoreB , fallSpeed , roundNumber;
	private byte cycleByte;
	private byte fadeByte;
	private byte dropOffset;
	private byte buttonByte;
	private Vector bullets2;
	private Sprite detailLayer;
	private Vector effects3;
	private Vector bombs2;
	private short costShort,elevShort;
	private short[][] checkpoints;
	private short comboTimer;
	private short bossHealth , angleShort , deathTimer;
	private byte bossPhase2,bossTimer;
	private int currentScore;
	private int bgOffsetX;
	private int pauseDelay;
	private int kills2;
	private int enemiesKilled , shotCount;
	private int direction;	
	private int tickCount;
	private int[] highScores;
	private Menu menu;
	private boolean bonusEarned;
	Image logoImage;
	Image punkImage;
	Image blueImage;
	Image pinkImage;
	Image blurImage;
	Image yellowImage;
	Image greenImage;
	Image redImage;
	Image diamondImage;
	Image digitsImage;
	Image changed;
	Image[] eyeImages;
	Image lifeImage;
	Image blueGoImage;
	boolean toBeFixed;
	boolean playing;
	boolean active2;
	boolean attacking;
	boolean bossHit;
	int battleState;
	int ballCount,firstBall,lastBall;
	String savedState;
	int extraBalls,index;
	int extraBalls2;
	int maxCombo;
	Player sound;
	private long minTime;
	public int baseSpeed;
	int[] indices;
	int cTypes;
	int timer;
	int[] col;
	int[] count;
	int[] location;
	int brickType;
	int[][] typeAssoc;
	private int pauseCooldown;
	static byte[] sharedBytes;
	static byte[] scratchBytes;
	private static String[] stringTable;
	private static byte[] data;
	private int clockBase = 0;
	private int launchState;
	private long launchTime;
	private static long startTime;
	private static MIDlet midlet;
	private Image overlayImage;
	
	private byte formatTag = 2;
	/**
	 * Allocated at 256 bytes per instance; final fixes only the array reference, so its contents
	 * can still be written.
	 */
	private final byte keyBuffer[] = new byte[256];
	private int loadProgress;
	private int loadCount;

	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int mapCount;
	private int checkValue;
	private long sha1Count;
	private int sha1Pending;
	private byte[] byteBuffer;
	private int[] intBuffer;

	private static int debugLevel;

	/**
	 * These are static and not final, so any code that assigns one changes it for all instances.
	 */
	private static int  x1     = -380046988;
	/**
	 * The long fields take int literals. Each value is within int range, so widening keeps the
	 * sign, and a negative literal stays negative. A value outside int range would need an L
	 * suffix to compile.
	 */
	private static long x2     = -1671684058;
	private static int  x3     = -1340881207;
	private static long x4     = 3172254;
	private static int  x5     = -118880052;
	private static long x6     = -1340881207;
	private static int  clockA = -380046988;
	private static long clockB = 162494330;
	private static int  clockC = -1312988850;
	private static long clockE = -1340881207;
	private static int  init   = 466737406;
	private static long keyBase= -1340881207;
	private static int  offset = 2041371898;
	private static long shift  = 456141970;
	private static int  count2 = 19526;
	private static long hash0  = -531976851;
	private static int  hash1  = -956485776;
	private static long hash2  = -93731927;
	private static int  hash3  = 408513641;
	private static long hash4  = 285017570;
}
