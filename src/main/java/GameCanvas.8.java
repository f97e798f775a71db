import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static final int lineHeight;
    private static Image[] images;
    private static Image[] images2;
    private static Control[] controls;
    private static DataInputStream assetStream;

    private int phase2;
    private Image[] bgImages;

    private int animFrame;

    private int attackTimer;
    private int fade;

    private Sprite hud;

    private int lives;

    private short maxHealth;
    private int cameraX;

    private int bombs;
    private int ammo;

    private Sprite itemSprite;

    private Vector bulletList;

    private int areaIndex;
    private Actor player;
    private int bonusScore;
    private int attackCount;
    private Vector enemies;
    private Sprite[] enemySprites;
    private byte[] animFrames;
    private byte[] enemyHealth;
    private byte actionIndex;

    private Sprite bossSprite;
    private Actor boss;
    private short aiStep;
    private byte bossPhase;
    private byte bossMode;
    private Actor[] actors;
    public static Eye eye;
    private Vector effects2;
    private Sprite[] decoLayers;
    private short[][] platforms;

    private Vector bullets3;
    private short bombCooldown;
    private short cameraTop;
    private int bossTimer2;
    private int highScore;
    private int hitbox;
    private int kills;
    private int kills2;
    private int worldOffset;
    private int dropHeight;

    private byte cycleByte;
    private byte fadeByte;
    private byte dropOffset;
    private byte buttonByte;

    private Vector bullets2;
    private Sprite detailLayer;
    private Vector effects3;
    private Vector bombs2;

    private short costShort;
    private short[][] checkpoints;
    private short bonusShort;
    private short bossHealth;
    private short angleShort;
    private short deathTimer;
    private short elevationShort;

    private int bgOffsetX;
    private int pauseDelay;
    private int fallSpeed;
    private int gravity;
    private int enemiesKilled;
    private int gameSpeed;
    private int direction;
    int stateIndex;

    private void loadStage() throws Exception {
        // Allocates a large buffer before loading the stage
        (new byte[204800])[0] = 0;
        resetLists();
        // Stages 1, 2 and 4 read a map and stage files; stage 3 builds its layout in code. Any
        // other phase2 loads nothing here but still reaches the per-stage tables below, which
        // throw for values above 4.
        switch (phase2) {
            case 1: {
                loadMap();
                // Only stage 1 zeroes cameraX and bombs; other stages keep the values they had.
                cameraX = 0;
                bombs = 0;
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
                this.enemySprites[1].loadActions("/enemy1.act");
                this.enemySprites[2].loadActions("/enemy2.act");
                this.enemySprites[3].loadActions("/enemy3.act");
                this.enemySprites[5].loadActions("/enemy5.act");
                this.enemySprites[7].loadActions("/enemy1.act");
                Image bossImage = this.loadImage("/boss1.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.loadActions("/boss1.act");
                this.boss = new Actor(this.bossSprite);
                // Positions are in 1/1024 units: 5560320 is 5430 << 10 and 235520 is 230 << 10.
                this.boss.setX(5560320);
                this.boss.setY(235520);
                // Counted back from the end of platforms, so platforms must already hold at least
                // five rows by this point.
                this.boss.link = (short)(this.platforms.length - 5);
                this.boss.kind = 1;
                this.boss.health = 340;
                this.bossPhase = 0;
                this.aiStep = 0;
                this.bossMode = 0;
                Image item1Image = this.loadImage("/item1.p1");
                this.decoLayers[1] = new Sprite(new Image[]{item1Image});
                this.decoLayers[1].loadActions("/item1.act");
                // The path is built from phase2, so stage 1 reads "/stage/ef1.p1".
                Image effectImage = this.loadImage("/stage/ef" + this.phase2 + ".p1");
                Sprite effectSprite = new Sprite(new Image[]{effectImage});
                effectSprite.loadActions("/stage/ef" + this.phase2 + ".act");
                // x, y, then six data values per stage effect
                short[][] effectTable = new short[][]{{1651, 772, 1, 3, 4, 2, -10, 10}, {4346, 592, 1, 3, 4, 2, 0, -10}, {4585, 592, 1, 3, 4, 2, 10, -10}};

                for(int row = 0; row < effectTable.length; ++row) {
                    Effect effect = new Effect(effectSprite);
                    // Table coordinates are whole units; shifting by 10 gives the 1/1024 units
                    // setX expects, so 1651 becomes 1690624.
                    effect.setX(effectTable[row][0] << 10);
                    effect.setY(effectTable[row][1] << 10);
                    effect.setAnimation(2, 0, (byte)0, false, false);
                    // Columns 2 to 7 are copied, so every table row needs at least eight values or
                    // the copy throws.
                    effect.data = new short[6];

                    for(int col = 0; col < effect.data.length; ++col) {
                        effect.data[col] = effectTable[row][col + 2];
                    }

                    this.bullets3.addElement(effect);
                }

                // Slot 0 takes the stage's .mtp file and slot 1 its .map file, for example
                // "/stage/1.mtp" and "/stage/1.map".
                Camera.load(0, "/stage/" + this.phase2 + ".mtp", assetStream, this.getClass());
                Camera.load(1, "/stage/" + this.phase2 + ".map", assetStream, this.getClass());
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
                this.enemySprites[3].loadActions("/enemy3.act");
                this.enemySprites[4].loadActions("/enemy4.act");
                this.enemySprites[5].loadActions("/enemy5.act");
                this.enemySprites[8].loadActions("/enemy8.act");
                Image bossImage = this.loadImage("/boss2.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.loadActions("/boss2.act");
                this.boss = new Actor(this.bossSprite);
                // 5836800 is 5700 << 10 and 122880 is 120 << 10.
                this.boss.setX(5836800);
                this.boss.setY(122880);
                this.boss.link = 32;
                this.boss.kind = 2;
                this.boss.health = 330;
                this.bossPhase = 0;
                this.aiStep = 0;
                this.bossMode = 0;
                this.boss.state = -1;
                this.boss.setAnimation(1, 0, (byte)22, false, false);
                this.boss.links = new short[2];
                Image item1Image = this.loadImage("/item1.p1");
                Image item2Image = this.loadImage("/item2.p1");
                this.decoLayers[1] = new Sprite(new Image[]{item1Image});
                this.decoLayers[2] = new Sprite(new Image[]{item2Image});
                this.decoLayers[1].loadActions("/item1.act");
                this.decoLayers[2].loadActions("/item2.act");
                Image item0Image = this.loadImage("/item0.p1");
                this.itemSprite = new Sprite(new Image[]{item0Image});
                this.itemSprite.loadActions("/item0.act");
                Camera.load(0, "/stage/" + this.phase2 + ".mtp", assetStream, this.getClass());
                Camera.load(1, "/stage/" + this.phase2 + ".map", assetStream, this.getClass());
                break;
            }
            case 3: {
                generateStars(64, 240, 240, 25);
                kills = 0;
                kills2 = 0;
                // These copies run after kills and kills2 are zeroed, so both values start at 0.
                worldOffset = kills;
                dropHeight = kills2;
                highScore = 0;
                hitbox = -60;
                this.costShort = 0;
                bonusShort = 0;
                bossHealth = 0;
                angleShort = 0;
                deathTimer = 0;
                elevationShort = 0;
                cycleByte = 3;
                dropOffset = 100;
                fadeByte = 0;
                buttonByte = 0;
                bullets2 = new Vector();
                effects3 = new Vector();
                bombs2 = new Vector();
                // Stage 3 does not call loadMap; it allocates its own twelve platforms of seven
                // values each.
                platforms = new short[12][7];
                // Read again after the switch as the starting health of each spawned enemy,
                // indexed by kind.
                this.animFrames = new byte[]{4, 1, 3, 1, 1, 5, 5, 10, 30, 20, 3, 5};
                this.enemyHealth = new byte[]{5, 15, 15, 1, 15, 5, 5, 10, 30, 20, 30, 5};
                short costSnapshot = this.costShort;
                // Rows are kept in ascending order of their first value. Row length follows the
                // second value: 4 has five entries, 1 has seven, 2 has nine, and 3, 5, 7 and 9
                // have four.
                this.checkpoints = new short[][]{{0, 7, 1, 2}, {0, 5, -12, 0}, {5, 4, 250, 40, 1}, {5, 4, 250, 180, 1},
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
                this.detailLayer = new Sprite(new Image[]{images[8]});
                this.detailLayer.loadActions("/8.act");
                Image enemy4Image = this.loadImage("/enemy4.p1");
                Image enemy9Image = this.loadImage("/enemy9.p1");
                Image enemy10Image = this.loadImage("/enemy10.p1");
                this.enemySprites[4] = new Sprite(new Image[]{enemy4Image});
                this.enemySprites[9] = new Sprite(new Image[]{enemy9Image});
                this.enemySprites[10] = new Sprite(new Image[]{enemy10Image});
                this.enemySprites[4].loadActions("/enemy4.act");
                this.enemySprites[9].loadActions("/enemy9.act");
                this.enemySprites[10].loadActions("/enemy10.act");
                Image bossImage = this.loadImage("/boss3.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.loadActions("/boss3.act");
                this.boss = new Actor(this.bossSprite);
                this.boss.state = 1;
                this.boss.kind = 3;
                this.boss.health = 70;
                this.boss.setAnimation(2, 0, (byte)0, false, false);
                this.boss.setX(480 << 10);
                this.boss.setY(640 << 10);
                this.boss.links = new short[4];
                this.bossPhase = 0;
                // Unlike stages 1 and 2, this boss has no platform link.
                this.boss.link = -1;
                // Six sequences of six tile values each, set only for stage 3.
                Camera.tileSequences = new byte[][]{{1, 2, 3, 4, 5, 6}, {1, 2, 3, 9, 10, 11}, {1, 2, 3, 12, 13, 14},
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
                this.enemySprites[1].loadActions("/enemy1.act");
                this.enemySprites[2].loadActions("/enemy2.act");
                this.enemySprites[3].loadActions("/enemy3.act");
                this.enemySprites[5].loadActions("/enemy5.act");
                this.enemySprites[7].loadActions("/enemy1.act");
                this.enemySprites[8].loadActions("/enemy8.act");
                Image bossImage = this.loadImage("/boss4.p1");
                this.bossSprite = new Sprite(new Image[]{bossImage});
                this.bossSprite.loadActions("/boss4.act");
                this.boss = new Actor(this.bossSprite);
                this.boss.kind = 4;
                this.boss.health = 150;
                // 1105920 is 1080 << 10 and 104448 is 102 << 10; the boss parts below start at the
                // same point.
                this.boss.setX(1105920);
                this.boss.setY(104448);
                this.bossPhase = 0;
                this.bossMode = 0;
                this.boss.setAnimation(2, 0, (byte)0, false, false);
                // The part loop reads only the first five entries, one per part. Entries 0, 3 and
                // 4 are -1, so those parts get no animation. The array must be at least as long as
                // actors.
                this.boss.links = new short[]{-1, 10, 16, -1, -1, 100, 100};
                this.actors = new Actor[5];

                // Boss parts share the boss sprite; a negative link leaves the part without an animation
                for(int part = 0; part < this.actors.length; ++part) {
                    this.actors[part] = new Actor(this.bossSprite);
                    this.actors[part].setX(1105920);
                    this.actors[part].setY(104448);
                    if (this.boss.links[part] >= 0) {
                        this.actors[part].setAnimation(2, 0, (byte)this.boss.links[part], false, false);
                    }
                }

                // eye is static and only stage 4 assigns it here, so it keeps its value across
                // later loads.
                eye = new Eye(this.loadImage("/eye.p1"), true);
                this.boss.state = 0;
                this.boss.flag = 2;
                this.boss.link = -1;
                this.aiStep = 0;
                Image item1Image = this.loadImage("/item1.p1");
                Image item3Image = this.loadImage("/item3.p1");
                Image item4Image = this.loadImage("/item4.p1");
                this.decoLayers[1] = new Sprite(new Image[]{item1Image});
                this.decoLayers[3] = new Sprite(new Image[]{item3Image});
                this.decoLayers[4] = new Sprite(new Image[]{item4Image});
                this.decoLayers[1].loadActions("/item1.act");
                this.decoLayers[3].loadActions("/item3.act");
                this.decoLayers[4].loadActions("/item4.act");
                Image effectImage = this.loadImage("/stage/ef" + this.phase2 + ".p1");
                Sprite effectSprite = new Sprite(new Image[]{effectImage});
                effectSprite.loadActions("/stage/ef" + this.phase2 + ".act");
                // x, y, then six data values per stage effect
                short[][] effectTable = new short[][]{{270, 2823, 1, 3, 2, 2, 0, 30}, {810, 2823, 1, 3, 2, 2, -2, 30}, {510, 2373, 1, 3, 2, 2, 2, 30}, {270, 2373, 1, 3, 2, 2, 0, 30}, {570, 1653, 1, 3, 2, 2, 0, 30}};

                // Same layout as stage 1: x and y in whole units, then six data values copied into
                // each effect.
                for(int row = 0; row < effectTable.length; ++row) {
                    Effect effect = new Effect(effectSprite);
                    effect.setX(effectTable[row][0] << 10);
                    effect.setY(effectTable[row][1] << 10);
                    effect.setAnimation(2, 0, (byte)0, false, false);
                    effect.data = new short[6];

                    for(int col = 0; col < effect.data.length; ++col) {
                        effect.data[col] = effectTable[row][col + 2];
                    }

                    this.bullets3.addElement(effect);
                }

                Camera.load(0, "/stage/" + this.phase2 + ".mtp", assetStream, this.getClass());
                Camera.load(1, "/stage/" + this.phase2 + ".map", assetStream, this.getClass());
                break;
            }
            default:
                break;
        }

        this.loadStageImages();
        // Stage 3 loads no map here, so the list can be null or empty, and the spawn and
        // decoration setup is then skipped.
        if (Camera.entities != null && Camera.entities.size() > 0) {
            // Kinds 1..11 are enemies, 13..16 decorations, 12 pickups
            for(int index = 0; index < Camera.entities.size(); ++index) {
                Effect entity = (Effect)Camera.entities.elementAt(index);
                if (entity.kind > 0 && entity.kind < 12) {
                    // The sprite for this kind must have been loaded by the current stage's case;
                    // a kind not loaded there gets whatever enemySprites already holds at that
                    // slot.
                    Actor enemy = new Actor(this.enemySprites[entity.kind]);
                    enemy.setX(entity.getX());
                    enemy.setY(entity.getY());
                    enemy.link = -1;
                    enemy.kind = entity.kind;
                    // Health is read from animFrames by kind, so that array needs at least twelve
                    // entries; stage 3 sets it to twelve above.
                    enemy.health = (short)this.animFrames[entity.kind];
                    enemy.state = 0;
                    enemy.flag = 0;
                    this.enemies.addElement(enemy);
                } else if (entity.kind > 12 && entity.kind < 17) {
                    // Kinds 13 to 16 map to decoLayers slots 1 to 4; a slot the current stage did
                    // not load keeps its earlier sprite.
                    entity.sprite = this.decoLayers[entity.kind - 12];
                    this.effects2.addElement(entity);
                } else if (entity.kind == 12) {
                    // Only stage 2 loads itemSprite in this method, so pickups in other stages get
                    // whatever itemSprite already holds.
                    entity.sprite = this.itemSprite;
                    entity.setAnimation(2, 0, entity.param, false, false);
                    this.bulletList.addElement(entity);
                }
            }

            // Emptying and nulling the list makes the spawning above run once per loaded map; a
            // later call finds null and skips the whole block.
            Camera.entities.removeAllElements();
            Camera.entities = null;
            // Indexed by phase2, with slot 0 null because stages start at 1. The whole table is
            // built whatever the stage, so platforms must be non-null here even when the current
            // stage's row does not use it. Platform indices count back from the end, so they
            // follow the length of platforms.
            short[][][] decorationData = new short[][][]{null,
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

            for(int index = 0; index < this.effects2.size(); ++index) {
                Effect decoration = (Effect)this.effects2.elementAt(index);
                // The row is picked by the decoration's position in effects2, so decorations must
                // arrive from Camera.entities in the same order as this stage's rows. There must
                // be no more decorations than rows; stage 3 has an empty row, so any decoration
                // there throws.
                decoration.data = decorationData[this.phase2][index];
                // Kind 13 takes its value from data[8] and so needs a full nine-value row, kind 15
                // takes it from data[1], and kinds 14 and 16 leave value untouched. For stage 1's
                // first row, value becomes 1.
                switch(decoration.kind - 12) {
                    case 1:
                        decoration.value = decoration.data[8];
                        break;
                    case 3:
                        decoration.value = decoration.data[1];
                        break;
                    default:
                        break;
                }
            }
        }

        // Both tables are indexed by phase2. Every stage from 1 to 4 maps to area 1, so the player
        // always loads "/player_1.p1" here.
        int[] areaByStage = new int[]{0, 1, 1, 1, 1};
        // Stage 2 starts at frame 1, while stages 1, 3 and 4 start at 6.
        byte[] animFrameByStage = new byte[]{0, 6, 1, 6, 6};
        this.areaIndex = areaByStage[this.phase2];
        Image playerImage = this.loadImage("/player_" + this.areaIndex + ".p1");
        Sprite playerSprite = new Sprite(new Image[]{playerImage});
        playerSprite.loadActions("/player_" + this.areaIndex + ".act");
        this.player = new Actor(playerSprite);
        // Lives reset only on stage 1, to 30 in bonus mode or 5 otherwise; later stages carry the
        // count over.
        this.lives = this.phase2 == 1 ? (this.isBonusMode() ? 30 : 5) : this.lives;
        // Health refills to maxHealth on every stage load.
        this.player.health = this.maxHealth;
        // A larger ammo count is kept; anything below 3 is raised to 3.
        this.ammo = Math.max(this.ammo, 3);
        this.animFrame = animFrameByStage[this.phase2];
        // This runs before the assignments below, so those fields end with the values set here
        // whatever resetState leaves in them.
        this.resetState();
        this.bombCooldown = 0;
        this.cameraTop = 0;
        this.actionIndex = 0;
        this.attackTimer = 0;
        this.bossTimer2 = 0;
        this.attackCount = -1;
        this.bgOffsetX = 0;
        this.pauseDelay = 0;
        this.fallSpeed = 0;
        this.gravity = 0;
        this.enemiesKilled = 0;
        this.gameSpeed = 2;
        this.direction = 1;
        Object released = null;
    }

}
