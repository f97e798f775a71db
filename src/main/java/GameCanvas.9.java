import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int BASE_VALUE;
    private static DirectGraphics directGraphics;
    private static Thread gameThread;
    private static Image[] images;
    static long frameCounter;
    static byte gameState;
    private static byte phase3;
    private static boolean running;
    private static Image[] images2;
    private static int[] codes;
    private static Player[] players;
    private static Control[] controls;
    private static int countdown;
    private static DataInputStream assetStream;
    private int phase2;
    private Image[] backgroundImages;
    private Image[] bgImages;
    private int levelIndex;
    private int levelIndex2;
    private int fade;
    private int queueSize;
    private int pageIndex;
    private int attempts;
    private int gridSize;
    private Sprite hud;
    private byte flashTimer;
    private int lives;
    private short maxHealth;
    private int cameraX;
    private int bombs;
    private Effect controllerA;
    private Effect controllerB;
    private byte dirByte;
    private int ammo;
    private Vector bulletList;
    private Sprite actorC;
    private Actor player;
    private byte blinkTimer;
    private byte steer;
    private int bonusScore;
    private short comboCount;
    private boolean active;
    private long fireStart;
    private boolean autoFire;
    private byte dropByte;
    private boolean gameOver;
    private Vector bullets;
    private Vector enemies;
    private byte actionIndex;
    private Actor boss;
    private byte bossMode;
    private Vector effects2;
    private short[][] colMap;
    private short[][] platforms;
    private Vector bullets3;
    private short bombCooldown;
    private Actor activePanel;
    private int cameraOffset2;
    private int bossTimer2;
    private int stripeX;
    private int hitbox;
    private int scoreA;
    private int scoreB;
    private int fallSpeed;
    private byte cycleByte;
    private Vector bullets2;
    private short costShort;
    private int currentScore;
    private int bgOffsetX;
    private int pauseDelay;
    private int kills2;
    private int kills;
    private int[] highScores;

    private void loadStageImages() throws Exception {
        int[] backgroundCounts = {0, 1, 1, 1, 1};
        int[] middleCounts = {0, 2, 1, 1, 0};
        int[] fileCounts = {0, 2, 2, 0, 1};

        for (int i = 0; i < fileCounts[this.phase2]; ++i) {
            Camera.loadItems(2, "/stage/" + this.phase2 + "_" + i + ".itm", assetStream, getClass());
        }

        this.backgroundImages = new Image[backgroundCounts[this.phase2]];
        this.bgImages = new Image[middleCounts[this.phase2]];

        for (int i = 0; i < this.backgroundImages.length; ++i) {
            this.backgroundImages[i] = loadImage("/stage/" + this.phase2 + "_b_" + i + ".p1");
        }
        for (int i = 0; i < this.bgImages.length; ++i) {
            this.bgImages[i] = loadImage("/stage/" + this.phase2 + "_m_" + i + ".p1");
        }
    }

    private void initStage() {
        int[] tileXs = {0, 11, 31, 0, 6};
        int[] tileYs = {0, 25, 0, 0, 88};
        byte[] playerKinds = {0, 5, 5, 5, 5};
        short[] playerX = {0, 300, 900, -260, 30};
        short[] playerY = {0, 950, 186, 120, 2827};
        short[] playerFlags = {0, 0, 31, 0, 0};
        byte[] playerStates = {0, 0, 2, 0, 2};

        this.player.setX(playerX[this.phase2] << 10);
        this.player.setY(playerY[this.phase2] << 10);
        this.player.kind = (short) playerKinds[this.phase2];
        this.player.flags = playerFlags[this.phase2];
        this.player.setAnimation(2, 0, playerStates[this.phase2], false, false);
        Camera.x = tileXs[this.phase2] * Camera.tileWidth;
        Camera.y = tileYs[this.phase2] * Camera.tileHeight;

        this.cameraOffset2 = 0;

        switch (this.phase2) {
            case 1:
                Sprite spr = new Sprite(new Image[]{images[4]});
                spr.loadActions("/4.act");
                this.activePanel = new Actor(spr);
                this.activePanel.setX(360 << 10);
                this.activePanel.setY(870 << 10);
                this.activePanel.setAnimation(2, 0, (byte) 0, false, false);
                this.activePanel.flags = -1;
                break;
            case 3:
                short[] firstPlatform = {-320, 130, 30, 4, 0, 0};
                this.bullets2.addElement(firstPlatform);
                short[][] extraPlatforms = {
                        {-20, 130, 30, 4, 0, 0}, {-140, 90, 30, 4, 0, 0},
                        {-200, 170, 30, 4, 0, 0}, {-800, 90, 30, 4, 0, 0}, {-740, 170, 30, 4, 0, 0}
                };

                for (int i = 0; i < extraPlatforms.length; ++i) {
                    this.bullets2.addElement(extraPlatforms[i]);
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
        byte[] playerKinds = {0, 5, 5, 5, 5};
        short[] playerX = {0, 30, 30, 10, 30};
        short[] playerY = {0, 950, 156, 133, 2857};
        short[] playerFlags = {0, 0, 0, 0, 0};

        this.player.setX(playerX[this.phase2] << 10);
        this.player.setY(playerY[this.phase2] << 10);
        this.player.kind = (short) playerKinds[this.phase2];
        this.player.flags = playerFlags[this.phase2];
        Camera.x = tileXs[this.phase2] * Camera.tileWidth;
        Camera.y = tileYs[this.phase2] * Camera.tileHeight;
    }

    private void resetState() {
        this.dropByte = 0;
        this.fireStart = 0L;
        this.active = true;
        this.blinkTimer = 0;
        this.player.setPosition(this.player.getStartX(), this.player.getStartY());
        this.player.setSpeedX(0);
        this.player.setSpeedY(0);
        this.player.timer = 0;
        this.steer = 0;
        this.comboCount = 0;
        this.dirByte = 0;
        this.flashTimer = 0;
        this.player.hitTimer = 0;
        this.gameOver = false;
        this.autoFire = true;
        this.levelIndex = 0;
    }

    private void generateStars(int count, int xRange, int yRange, int rareChance) {
        this.colMap = new short[count][3];

        for (int i = 0; i < this.colMap.length; ++i) {
            this.colMap[i][0] = (short) randomBelow(xRange);
            this.colMap[i][1] = (short) randomBelow(yRange);
            this.colMap[i][2] = (short) (randomBelow(100) < rareChance ? 3 + randomBelow(3) : randomBelow(3));
        }
    }

    private void beginRound() {
        this.resetCamera();
        phase3 = 4;
    }

    private void clearSprites() {
        if (this.enemies != null && this.enemies.size() > 0) {
            for (int i = 0; i < this.enemies.size(); ++i) {
                this.explodeSprite((Actor) this.enemies.elementAt(i), (byte) 1);
            }
        }

        this.bullets.removeAllElements();
        this.fireStart = -1L;
        this.active = false;
    }

    private void resetCamera() {
        this.fade = 0;
        this.queueSize = 0;
        this.pageIndex = 0;
        this.attempts = 0;
        this.gridSize = 20;
    }

    private void startStage(int stage) {
        this.phase2 = stage;
        this.currentScore = 0;
        this.fade = 2;
        this.queueSize = 120;
        this.pageIndex = 160;
        phase3 = 0;
        gameState = 20;
    }

    private void drawBackdrop(Graphics graphics, int originX, int originY) {
        switch (this.phase2) {
            case 1:
            case 2:
                graphics.setColor(200230);
                graphics.fillRect(originX, originY, 240, 240);
                this.fillGradient(originX, originY, 240, 53, 35, 53, 71, 3, 14, 38, 26, graphics);
                this.drawStars(graphics, originX, originY);
                graphics.drawImage(this.backgroundImages[0], 70 + originX, 20 + originY, 17);
                break;
            case 3:
                graphics.setColor(200230);
                graphics.fillRect(originX, originY, 240, 240);
                this.drawStars(graphics, originX, originY);
                graphics.drawImage(this.backgroundImages[0], 170 + originX, 20 + originY, 17);
                break;
            case 4:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);

                for (int row = 0; row < 240; row += Camera.tileHeight) {
                    graphics.drawImage(this.backgroundImages[0], originX, row + originY, 20);

                    for (int col = Camera.tileWidth; col < 240 - Camera.tileWidth; col += Camera.tileWidth) {
                        graphics.drawImage(this.backgroundImages[0], col + originX, row + originY, 20);
                    }
                }
        }
    }

    private void drawScrolling(Graphics graphics, int offsetX, int offsetY) {
        int tile;

        switch (this.phase2) {
            case 1:
                tile = offsetX + Camera.x / 8;
                int[] waveOffsets = {-1, -1, -1, -1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0};

                graphics.drawImage(this.bgImages[1], tile / 240 * 240 + 55 - tile,
                        80 + waveOffsets[(int) frameCounter % waveOffsets.length], 20);
                graphics.drawImage(this.bgImages[1], (1 + tile / 240) * 240 + 55 - tile,
                        80 + waveOffsets[(int) frameCounter % waveOffsets.length], 20);

                graphics.drawImage(this.bgImages[1], tile / 240 * 240 + 180 - tile,
                        90 + waveOffsets[(int) (frameCounter + 2L) % waveOffsets.length], 20);
                graphics.drawImage(this.bgImages[1], (1 + tile / 240) * 240 + 180 - tile,
                        90 + waveOffsets[(int) (frameCounter + 2L) % waveOffsets.length], 20);

                for (int step = 0; step < 360; step += 120) {
                    int drawX = step - tile % 120;
                    graphics.drawImage(this.bgImages[0], drawX, 240 + offsetY, 4 | 32);
                }
                break;
            case 2:
                tile = offsetX + Camera.x / 8;

                for (int step = 0; step < 480; step += 240) {
                    int drawX = step - tile % 240;
                    graphics.drawImage(this.bgImages[0], drawX, 240 + offsetY, 4 | 32);
                }
                break;
            case 3:
                if (phase3 == 2) {
                    for (int row = offsetY; row < 240; row += 60) {
                        graphics.drawImage(this.bgImages[0], 138, row, 20);
                    }

                    graphics.drawImage(images[10], 112, offsetY, 20);
                } else {
                    for (int row = 0; row < Camera.tiles.length; ++row) {
                        for (int col = 0; col < Camera.tiles[0].length; ++col) {
                            graphics.setClip(this.stripeX + col * 60 + offsetX, this.hitbox + row * 60 + offsetY, 60, 60);
                            graphics.drawImage(this.bgImages[0],
                                    this.stripeX + col * 60 - (Camera.tiles[row][col] - 1) * 60 + offsetX,
                                    this.hitbox + row * 60 + offsetY, 20);
                        }
                    }

                    this.stripeX += this.scoreA >> 10;
                    this.hitbox += this.scoreB >> 10;

                    int col;
                    if (this.stripeX < -60) {
                        this.stripeX += 60;

                        for (int row = Camera.tiles.length - 1; row >= 0; --row) {
                            for (col = 0; col < Camera.tiles[0].length - 1; ++col) {
                                Camera.tiles[row][col] = Camera.tiles[row][col + 1];
                            }

                            if (this.cycleByte == 3) {
                                Camera.tiles[row][Camera.tiles.length - 1] = this.randomTile(row, Camera.tiles.length - 1);
                            } else {
                                Camera.tiles[row][Camera.tiles.length - 1] = this.cycleByte;
                            }
                        }

                        if (this.cycleByte > 0) {
                            this.cycleByte = 3;
                        }
                    }

                    if (this.hitbox > 0) {
                        this.hitbox -= 60;

                        for (col = 0; col < Camera.tiles[0].length; ++col) {
                            for (int row = Camera.tiles.length - 1; row > 0; --row) {
                                Camera.tiles[row][col] = Camera.tiles[row - 1][col];
                            }

                            if (this.cycleByte == 3) {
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
            if (roll % 20 == 0 && (this.costShort < 475 || this.costShort > 800)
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
        switch (this.phase2) {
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
        graphics.drawImage(images[0], 0, 320, 4 | 32);
        int rows = this.flashTimer / 20;
        if (this.flashTimer % 20 > 0) {
            ++rows;
            --this.flashTimer;
        } else {
            rows = 0;
            this.flashTimer = 0;
        }

        this.hud.drawFrame(rows, 0, 320, graphics, directGraphics, false, false);
        rows = this.lives - 1;
        if (this.pauseDelay > 0) {
            graphics.setClip(0, 0, 240, 320);
            this.drawOutlinedText("" + rows, 203, 307, 16755712, 14175490, graphics, 1 | 32);
            --this.pauseDelay;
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
        if (this.ammo < 4) {
            for (rows = 0; rows < this.ammo; ++rows) {
                this.hud.drawFrame(14, 75 + rows * 20, 276, graphics, directGraphics, false, false);
            }
        } else {
            this.hud.drawFrame(14, 75, 276, graphics, directGraphics, false, false);
            this.drawNumber(this.ammo, 98, 280, graphics, directGraphics);
        }

        if (this.bombs > 0) {
            this.controllerB.setAnimation(2, this.controllerB.frame, (byte) this.bombs, false, false);
            this.controllerB.setX(192 << 10);
            this.controllerB.setY(271 << 10);
            this.controllerB.draw(graphics, directGraphics, 0, 0);
            if (this.controllerB.animLeft == 0) {
                this.controllerB.frame = 0;
            }
        }

        if (this.cameraX > 0) {
            this.controllerA.setAnimation(2, this.controllerA.frame, (byte) this.cameraX, false, false);
            this.controllerA.setX(150 << 10);
            this.controllerA.setY(274 << 10);
            this.controllerA.draw(graphics, directGraphics, 0, 0);
            if (this.controllerA.animLeft == 0) {
                this.controllerA.frame = 0;
            }
        }

        this.dirByte = 0;
        if (this.kills2 % 2 == 1) {
            graphics.setClip(0, 0, 240, 320);
            this.drawOutlinedText("" + this.currentScore, 145, 269, 16755712, 14175490, graphics, 1 | 32);
        } else {
            this.drawNumber(this.currentScore, 145 - (5 * Integer.toString(this.currentScore).length() >> 1), 259,
                    graphics, directGraphics);
        }

        if (this.bgOffsetX > 0) {
            int gained = randomRange(1, this.bgOffsetX);
            this.currentScore += gained;
            this.kills += gained;
            this.bgOffsetX -= gained;
            this.checkLevelUp(this.currentScore - gained, this.currentScore);
        }

        if (this.kills2 > 0) {
            --this.kills2;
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
        this.bgOffsetX += points;
        ++this.kills2;
    }

    private void checkLevelUp(int before, int after) {
        if (after / 30000 > before / 30000) {
            ++this.lives;
            this.pauseDelay = 2;
        }

    }

    private void fillGradient(int x, int y, int width, int steps, int r0, int g0, int b0, int r1, int g1, int b1,
                              int maxBands, Graphics graphics) {
        int bands = Math.max(1, Math.min(steps, maxBands));
        int bandHeight = steps / bands;
        // int shift counts are masked to 5 bits, so 1000 acts as a shift by 8
        int dr = (r1 - r0 << 1000) / bands;
        int dg = (g1 - g0 << 1000) / bands;
        int db = (b1 - b0 << 1000) / bands;

        for (int offset = 0; offset < steps; offset += bandHeight) {
            graphics.setColor(
                    r0 + (dr * offset / bandHeight >> 1000),
                    g0 + (dg * offset / bandHeight >> 1000),
                    b0 + (db * offset / bandHeight >> 1000));
            graphics.fillRect(x, y + offset, width, bandHeight);
        }
    }

    private void drawFade(Graphics graphics, DirectGraphics directGraphics) {
        if (this.bossTimer2 > 0) {
            graphics.setClip(0, 0, 240, 320);
            if (this.bossTimer2 < 255) {
                directGraphics.fillPolygon(new int[]{0, 240, 240, 0}, 0, new int[]{0, 0, 320, 320}, 0, 4,
                        16777215 | this.bossTimer2 << 24);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
            }
        }

    }

    private void drawStars(Graphics graphics, int x, int y) {
        int[] colors = {4341843, 4410712, 7106211};

        for (int i = 0; i < this.colMap.length; ++i) {
            if (this.colMap[i][2] < colors.length) {
                graphics.setColor(colors[this.colMap[i][2]]);
            } else {
                graphics.setColor(colors[(int) (frameCounter + this.colMap[i][2]) % colors.length]);
            }

            int starX = this.colMap[i][0] + x;
            int starY = this.colMap[i][1] + y;
            graphics.fillRect(starX, starY - 1, 1, 3);
            graphics.fillRect(starX - 1, starY, 3, 1);
        }

    }

    private void drawBullets(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        if (this.bullets3 != null && this.bullets3.size() > 0) {
            for (int i = 0; i < this.bullets3.size(); ++i) {
                Effect effect = (Effect) this.bullets3.elementAt(i);
                if (Collision.inArea(effect.getX(), effect.getY(), Camera.x - 30, Camera.y, 300, 320)
                        && (effect.animLeft != 0 || effect.action == 0)) {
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

    private void drawEnemies(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        if (this.bulletList != null && this.bulletList.size() > 0) {
            for (int i = 0; i < this.bulletList.size(); ++i) {
                Effect effect = (Effect) this.bulletList.elementAt(i);
                if (Collision.inArea(effect.getX(), effect.getY(), Camera.x - 60, Camera.y - 60,
                        Camera.x + 240 + 120, Camera.y + 240 + 120)) {
                    effect.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
                    if (effect.animLeft == 0) {
                        effect.setAnimation(2, 0, effect.action, false, false);
                    }
                }
            }
        }

    }

    private void drawEffects(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        if (this.effects2 != null && this.effects2.size() > 0) {
            for (int i = 0; i < this.effects2.size(); ++i) {
                Effect effect = (Effect) this.effects2.elementAt(i);
                if (Collision.inArea(effect.getX(), effect.getY(), Camera.x - 150, Camera.y - 180, 540, 600)) {
                    if (effect.type - 12 == 2) {
                        for (int y = effect.getY() - Camera.y - 45 - 30; y > -30; y -= 30) {
                            Camera.drawTile(21, effect.getX() - Camera.x - 15, y, graphics);
                        }
                    }

                    effect.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
                } else {
                    effect.onOffScreen();
                }
            }
        }

    }

    private void drawObstacles(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        for (int i = 0; i < this.enemies.size(); ++i) {
            Actor actor = (Actor) this.enemies.elementAt(i);
            if (Collision.inArea(actor.getX(), actor.getY(), Camera.x - 100, Camera.y - 100, 240 + 200, 240 + 200)
                    && (actor.type != 31 || actor.state >= 0 || actor.state <= -3)) {
                actor.draw(graphics, directGraphics, Camera.x - offsetX, Camera.y - offsetY);
            }
        }

    }

    private void awardPoints(int points) throws Exception {
        this.addPoints(points);
        int previousScore = this.currentScore;
        this.currentScore += this.getKillBonus() + this.getTimeBonus() + this.getRewardTotal();
        this.checkLevelUp(previousScore, this.currentScore);
        if (this.currentScore > this.highScores[this.levelIndex2]) {
            this.highScores[this.levelIndex2] = this.currentScore;
            this.saveHighScores();
        }

    }
}
