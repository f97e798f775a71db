import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas that runs the splash sequence, the exit and confirm prompts and the scene
 * loading, and serves as the Runnable for the game thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static final byte
            STATE_CUTSCENE = 15,
            STATE_LOADING = 60;

    private static final byte STATE_UPGRADE = 20;

    private static int cjkCharWidth;

    private static final int limit;

    Game game;

    // game thread object
    private static Thread gameThread;

    // image resources
    private static Image[] images;

    // game states
    static byte gameState;

    private static byte lastSubState;

    private static byte phase3;

    private static boolean running;

    // another image resources
    private static Image[] images2;

    // index of the image being loaded
    private static byte loadIndex;

    // sound
    private static Control[] controls;
    private static int currentTrack;

    private static int countdown;

    private static byte difficulty;

    private byte cursor;

    private short[][][] enemySpawns;

    private int attackTimer;

    private int[] attackDelays;

    private int aimState;

    private int levelIndex2;

    private Sprite hud;

    private int lives;

    private short maxHealth;

    private int cameraX;

    private int bombs;

    private Effect controllerA;

    private Effect controllerB;

    private Sprite actorB;

    private Sprite actorC;

    private int areaIndex;

    private int attackCount;

    private Sprite actorD;

    private Sprite[] enemySprites;

    private byte[] animFrames;

    private byte[] enemyHealth;

    private byte actionIndex;

    private Sprite[] decoLayers;

    private short[][] platforms;

    private short[][] blockers;

    private short[][] flagMap;

    private short[][] altMap;

    private short[][] bulletData;

    private short[][] cameraZones;

    private short gravity;

    private short jumpPower;

    private short moveSpeed;

    private int bgOffsetX;

    private int kills;

    private int startX;

    private int direction;

    private int[] highScores;

    private boolean bonusEarned;

    Image logoImage;
    Image iconImage;
    Image headImage;
    Image jewelImage;
    Image arrowImage;
    Image confirmImage;
    Image exitImage;
    Image backImage;
    Image diamondImage;
    Image bgImage;
    Image castleImage;
    Image[] frameImages;
    Image lifeImage;
    Image keyImage;

    boolean introDone;
    boolean jumpFlag;
    boolean finished;
    boolean attackFlag;
    boolean blockFlag;
    int abIndex;
    int firstOption;
    int lastOption;

    String confirmMessage;

    int cameraOffset;
    int oldIndex;
    int extra;
    int baseWidth;
    int baseHeight;
    Player musicPlayer;
    private long bonusTime;
    public int frameDelayMs;
    int[] buttonXs;
    int anim;
    int offsetX;
    int[] hpArray;
    int[] directionCodes;
    int[] factorArray;
    int dropRate;
    int[][] bonusGrid;

    private int cheatIndex;

    private int mapCount;

    private int clockBase;

    private static int debugLevel1;

    /**
     * Any failed load ends the method at that point. Later fields keep their previous values and
     * loadMusic2 is not reached.
     */
    public void loadTitleImages() {
        try {
            logoImage = Image.createImage("/title.png");
            arrowImage = Image.createImage("/gplus_gameGrade.png");
            headImage = Image.createImage("/gplus_soundAsk.png");
            frameImages = new Image[6];
            for (int index = 0; index < 6; index++) {
                frameImages[index] = null;
            }
            bgImage = Image.createImage("/gplus_bg.png");
            for (int index = 0; index < 3; index++) {
                frameImages[index] = Image.createImage("/gplus_logo" + index + ".png");
            }
            frameImages[3] = Image.createImage("/gplus_logo3.png");
            frameImages[4] = Image.createImage("/gplus_logo4.png");
            frameImages[5] = Image.createImage("/gplus_logo5.png");
            lifeImage = Image.createImage("/gplus_logo51.png");
            keyImage = Image.createImage("/gplus_logo52.png");
            oldIndex = 0;
            extra = 0;
            // Layout is computed against a 240x320 base, not the real canvas size.
            baseWidth = 240;
            baseHeight = 320;
            finished = false;
            blockFlag = true;
            loadMusic2();
            cameraOffset = 0;
            attackFlag = false;
        } catch (Exception exception) {
        }
    }

    /**
     * The player is realized so that its VolumeControl can be obtained; the level is 60 on the 0
     * to 100 scale. Playback waits for startMusic.
     */
    public void loadMusic2() {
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

    public void startMusic() {
        try {
            // Music starts only when countdown is above 10 and a player was created.
            if (countdown > 10 && musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public void drawTitleScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 320);
        // Anchor 33 is HCENTER|BOTTOM, 17 is HCENTER|TOP and 3 is HCENTER|VCENTER.
        g.drawImage(logoImage, getWidth() / 2, getHeight() * 2 / 5, 33);
    }

    public void drawGradeScreen(Graphics g) {
        g.drawImage(arrowImage, getWidth() / 2, getHeight() / 2, 17);
    }

    public void drawSoundScreen(Graphics g) {
        g.setClip(0, 0, 320, 320);
        g.drawImage(headImage, getWidth() / 2, getHeight(), 33);
    }

    /**
     * Draws one bonusGrid row. Each column pair is (image index, y); an image of -1 skips that
     * column. Image 3 is always placed at the left button x and image 4 at the right one. For
     * image 5, the second value is not a y but a selector matched against directionCodes[0..2];
     * directionCodes[3] draws nothing.
     */
    public void drawScene(Graphics g, int itemIndex) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // anim is the top margin that centres bgImage vertically. Other items are placed at y +
        // 100 + anim. For example, hpArray[6] = 2 gives 102 + anim.
        anim = (g.getClipHeight() - bgImage.getHeight()) / 2;
        g.drawImage(bgImage, baseWidth / 2 + offsetX, anim, 17);

        for (int column = 0; column < 3; column++) {
            if (bonusGrid[itemIndex][column * 2] != -1) {

                int x = buttonXs[column];
                if (bonusGrid[itemIndex][column * 2] == 3) {
                    x = buttonXs[0];
                } else if (bonusGrid[itemIndex][column * 2] == 4) {
                    x = buttonXs[2];
                }
                // Nudges lifeImage and keyImage one pixel left in the second and third columns
                // only.
                int[] xShift = {0, -1, -1};
                if (bonusGrid[itemIndex][column * 2] == 5) {
                    if (bonusGrid[itemIndex][2 * column + 1] == directionCodes[0]) {
                        g.drawImage(lifeImage, x + xShift[column] + offsetX, 73 + anim, 17);
                    } else if (bonusGrid[itemIndex][2 * column + 1] == directionCodes[1]) {
                        g.drawImage(frameImages[bonusGrid[itemIndex][column * 2]], x + offsetX, 100 + anim, 3);
                    } else if (bonusGrid[itemIndex][2 * column + 1] == directionCodes[2]) {
                        g.drawImage(keyImage, x + xShift[column] + offsetX, 72 + anim, 17);
                    }
                } else {
                    g.drawImage(frameImages[bonusGrid[itemIndex][column * 2]], x + offsetX, bonusGrid[itemIndex][2 * column + 1] + 100 + anim, 3);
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
            if (jewelImage == null) {
                jewelImage = Image.createImage("/gplus_last.png");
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
        if (jewelImage != null) {
            g.drawImage(jewelImage, getWidth() / 2, 0, 17);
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

    public void loadBackImages() {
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
     * confirmImage and backImage are not checked for null here, so loadBackImages or
     * loadExitButtons must have run first.
     */
    public void drawConfirmExit(Graphics g) {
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
        logoImage = null;
        iconImage = null;
        headImage = null;
        jewelImage = null;
        arrowImage = null;
        confirmImage = null;
        exitImage = null;
        backImage = null;
        diamondImage = null;
        bgImage = null;
        castleImage = null;
        if (frameImages != null) {
            for (int index = 0; index < frameImages.length; index++) {
                frameImages[index] = null;
            }
            frameImages = null;
        }
        lifeImage = null;
        keyImage = null;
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
    public void renderScreen(Graphics graphics) {
        switch (oldIndex) {
            case 0:
                loadTitleImages();
                break;
            case 1:
            case 2:
                drawTitleScreen(graphics);

                drawGradeScreen(graphics);


                if (oldIndex == 1) {
                    if (cameraOffset < 15) {
                        ++cameraOffset;
                        --oldIndex;
                    } else {
                        cameraOffset = 0;
                        blockFlag = false;
                    }
                } else {
                    drawSoundScreen(graphics);
                    if (!blockFlag) {
                        --oldIndex;
                    }
                }
                break;
            case 3:
                // Column 6 of the current row is the pause after that row was shown. For example,
                // row 1 is drawn when extra becomes 1, and the next call sleeps 200 + 30 = 230 ms.
                // The last row's 1000 gives a pause of about a second before the sequence ends.
                sleepMillis(bonusGrid[extra][6] + 30);
                if (bonusTime == 0L) {
                    bonusTime = currentTime();
                } else {
                    long elapsed = currentTime() - bonusTime;
                    if (elapsed < (long) frameDelayMs) {
                        sleepMillis((int) ((long) frameDelayMs - elapsed));
                    }
                    bonusTime = currentTime();
                }
                ++extra;
                // The title, grade and sound images are dropped only when the first animation row
                // is reached, which is also when the music starts.
                if (extra == 1) {
                    logoImage = null;
                    iconImage = null;
                    headImage = null;
                    System.gc();
                    startMusic();
                }
                // Row 0 is never drawn, because extra is incremented before drawing; only its
                // delay is used. Once extra reaches the row count, the images and the player are
                // released and finished is set.
                if (extra < bonusGrid.length) {
                    this.drawScene(graphics, extra);
                    --oldIndex;
                } else {
                    extra = 0;
                    releaseImages();
                    finished = true;
                    System.gc();
                }
                break;
            // Any index past 3 counts as the end of the splash sequence: it blanks the screen and
            // releases resources.
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                finished = true;
                releaseImages();
                System.gc();
                break;

        }
        ++oldIndex;
    }

    public void loadExitButtons() {

        try {
            if (confirmImage == null) {
                confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/gplus_back.png");
            }
            if (jewelImage == null) {
                jewelImage = Image.createImage("/gplus_last.png");
            }
        } catch (Exception exception) {
        }

    }

    /**
     * Expects loadExitButtons to have run, since jewelImage, confirmImage and backImage are drawn
     * without null checks.
     */
    public void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 320, 320);
        g.setColor(0);
        g.fillRect(0, 0, 320, 320);
        g.setColor(0x00FFFFFF);
        g.drawImage(jewelImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0431\u0441\u0443\u0434\u0438\u0442\u044c \u0438\u0433\u0440\u0443?", getWidth() / 2, baseHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", getWidth() / 2, baseHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(confirmImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, getWidth() - backImage.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }

    public GameCanvas(final Game midlet) {
        enemySpawns = new short[][][]{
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
        attackDelays = new int[6];
        levelIndex2 = 1;
        lives = 5;
        maxHealth = 100;
        cameraX = 0;
        bombs = 0;
        enemySprites = new Sprite[12];
        // Both tables have 12 entries, one per enemySprites slot.
        animFrames = new byte[]{4, 1, 3, 1, 1, 5, 5, 10, 30, 20, 3, 5};
        enemyHealth = new byte[]{5, 15, 15, 1, 15, 5, 5, 10, 30, 20, 3, 5};
        decoLayers = new Sprite[5];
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
        // The far blocker at x 5280 matches the right end of the last platform and the width of
        // the widest camera zone.
        blockers = new short[][]{{0, 0, 0, 240}, {5280, 0, 5280, 240}};
        flagMap = null;
        altMap = new short[0][];
        bulletData = new short[0][];
        cameraZones = new short[][]{{4770, -60, 270, 300, -5}, {2940, -60, 330, 300, -5}, {1920, -60, 720, 300, -5},
                {0, -60, 5280, 300, 5}};
        gravity = 12;
        jumpPower = 6;
        moveSpeed = 45;
        startX = 200;
        direction = 130;
        highScores = new int[3];
        bonusEarned = false;
        logoImage = null;
        iconImage = null;
        headImage = null;
        jewelImage = null;
        arrowImage = null;
        confirmImage = null;
        exitImage = null;
        backImage = null;
        diamondImage = null;
        bgImage = null;
        castleImage = null;
        frameImages = null;
        lifeImage = null;
        keyImage = null;
        introDone = false;
        jumpFlag = false;
        finished = false;
        attackFlag = false;
        abIndex = 0;
        firstOption = 1;
        lastOption = 2;
        confirmMessage = "http://forum.example";
        cameraOffset = 0;
        oldIndex = 0;
        extra = 0;
        bonusTime = 0L;
        frameDelayMs = 40;
        buttonXs = new int[]{67, 120, 172};
        anim = 56;
        offsetX = 0;
        hpArray = new int[]{16, 14, 5, 1, -3, -2, 2};
        directionCodes = new int[]{18, 15, -2, 0};
        factorArray = new int[]{16, 12, 2, -8, -12};
        dropRate = 72;
        // each row: three (image, y) pairs for the logo columns, then the frame delay
        bonusGrid = new int[][]{{2, hpArray[6], 0, hpArray[6], 1, hpArray[6], frameDelayMs},
                {2, hpArray[2], 0, hpArray[2], 1, hpArray[2], 200},
                {2, hpArray[1], 0, hpArray[1], 1, hpArray[1], frameDelayMs},
                {2, hpArray[0], 0, hpArray[0], 1, hpArray[0], frameDelayMs, 2},
                {-1, directionCodes[0], -1, directionCodes[0], -1, directionCodes[0], frameDelayMs},
                {-1, directionCodes[0], 5, directionCodes[0], -1, directionCodes[0], frameDelayMs},
                {-1, directionCodes[0], 5, directionCodes[1], -1, directionCodes[0], frameDelayMs},
                {-1, directionCodes[0], 5, directionCodes[2], -1, directionCodes[0], frameDelayMs},
                {-1, directionCodes[0], 5, directionCodes[3], -1, directionCodes[0], frameDelayMs},
                {-1, directionCodes[0], 5, directionCodes[0], -1, directionCodes[0], frameDelayMs},
                {-1, directionCodes[0], 5, directionCodes[1], 5, directionCodes[0], frameDelayMs, 1},
                {-1, directionCodes[0], 5, directionCodes[2], 5, directionCodes[1], frameDelayMs},
                {5, directionCodes[0], 5, directionCodes[3], 5, directionCodes[2], frameDelayMs},
                {5, directionCodes[1], 5, directionCodes[0], 5, directionCodes[3], frameDelayMs},
                {5, directionCodes[2], 5, directionCodes[1], 5, directionCodes[0], frameDelayMs},
                {5, directionCodes[3], 5, directionCodes[2], 5, directionCodes[1], frameDelayMs},
                {5, directionCodes[0], 5, directionCodes[3], 5, directionCodes[2], frameDelayMs},
                {5, directionCodes[1], 5, directionCodes[0], 5, directionCodes[3], frameDelayMs},
                {5, directionCodes[2], 2, hpArray[0], 5, directionCodes[0], frameDelayMs},
                {5, directionCodes[3], 2, hpArray[1], 5, directionCodes[1], frameDelayMs},
                {5, directionCodes[0], 2, hpArray[2], 5, directionCodes[2], frameDelayMs},
                {5, directionCodes[1], 2, hpArray[3], 5, directionCodes[3], frameDelayMs},
                {5, directionCodes[2], 2, hpArray[4], 5, directionCodes[0], frameDelayMs},
                {5, directionCodes[3], 2, hpArray[5], 5, directionCodes[1], frameDelayMs},
                {3, hpArray[0], 2, hpArray[6], 5, directionCodes[2], frameDelayMs},
                {3, hpArray[1], 2, hpArray[6], 5, directionCodes[3], frameDelayMs},
                {3, hpArray[2], 2, hpArray[6], 5, directionCodes[0], frameDelayMs},
                {3, hpArray[3], 2, hpArray[6], 5, directionCodes[1], frameDelayMs},
                {3, hpArray[4], 2, hpArray[6], 5, directionCodes[2], frameDelayMs},
                {3, hpArray[5], 2, hpArray[6], 5, directionCodes[3], frameDelayMs},
                {4, hpArray[0], 2, hpArray[6], 3, hpArray[6], frameDelayMs},
                {4, hpArray[1], 2, hpArray[6], 3, hpArray[6], frameDelayMs},
                {4, hpArray[2], 2, hpArray[6], 3, hpArray[6], frameDelayMs},
                {4, hpArray[6], 2, hpArray[6], 3, hpArray[6], 1000}};
        cheatIndex = 0;
        game = midlet;
        // notifyDestroyed only asks for shutdown. The constructor still finishes and sets the
        // initial state below.
        if (!game.getAppProperty("MIDlet-Vendor").equals("GAMEVENDOR")) {
            game.notifyDestroyed();
        }
        gameState = -101;
    }

    // Remembers the current state and switches to STATE_LOADING while the canvas is hidden.
    protected final void hideNotify() {
        if (debugLevel1 == 1) {
            debugLevel1++;
            return;
        }
        if (gameState != -4 && gameState != STATE_LOADING && (gameState != STATE_CUTSCENE || lastSubState != 7)) {
            stopMusic();

            // In the upgrade state with phase3 of 1, movement is stopped, and bonusEarned is set
            // if aimState was above 0 at the time of hiding.
            if (gameState == STATE_UPGRADE && phase3 == 1) {
                stopMovement();
                if (aimState > 0) {
                    bonusEarned = true;
                }
            }
            // Saves the interrupted state in difficulty so it can be restored after STATE_LOADING.
            difficulty = gameState;
            gameState = STATE_LOADING;
        }

    }

    protected final void showNotify() {
    }

    private final void loadSceneImages() throws Exception {
        images = new Image[13];

        loadIndex = 0;
        // Loads "/0.p1" to "/12.p1" in order. While the canvas is hidden the loop spins without
        // loading and resumes at the same index.
        while (loadIndex < 13) {
            if (gameState != STATE_LOADING) {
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
        hud.loadAnimation("/1.act");
        controllerA = new Effect(hud);
        controllerB = new Effect(hud);
        actorB = new Sprite(new Image[]{images[2]});
        actorB.loadAnimation("/2.act");

        actorD = new Sprite(new Image[]{images[3]});
        actorD.loadAnimation("/3.act");

        actorC = new Sprite(new Image[]{images[12]});
        actorC.loadAnimation("/12.act");
        // These calls run only after all images and sprites exist; an exception from any of them
        // ends the load.
        resetPhase();
        loadHighScores();
        loadMusic();
    }

    private final void resetPhase() throws Exception {
        phase3 = 0;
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

}
