import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;

// This is a J2ME Canvas subclass
public final class GameCanvas extends FullCanvas implements Runnable {

    private static final int lineHeight;

    private static DirectGraphics directGraphics;
    static long frameCounter;
    static byte gameState;

    private static byte lastSubState;
    private static byte phase3;

    private static Image[] images2;

    private static Control[] controls;

    private static int countdown;

    private static DataInputStream assetStream;


    private Image[] titleImages;
    private Sprite playerLayer;
    private int score;
    private int phase;
    private Image[] menuImages;
    private Sprite backdrop;
    private byte cursor;
    private short[][][] enemySpawns;
    private int phase2;
    private int levelIndex2;
    private int fade;
    private int queueSize;
    private int pageIndex;
    private int attempts;
    private int gridSize;
    private Sprite hud;
    private int cameraX;
    private int bombs;
    private Vector debris;
    private Vector bulletList;
    private Vector entities;
    private short[][] spawnTable;
    private Vector effectList;
    private Vector effects;
    private Vector bullets;
    private Vector enemies;
    private byte[] animFrames;
    private byte[] enemyHealth;
    private Vector effects2;
    private short[][] platforms;
    private short[][] blockers;
    private short[][] flagMap;
    private short[][] altMap;
    private Vector bullets3;
    private short[][] bulletData;
    private short[][] cameraZones;
    private int lastExitIndex;
    private Actor activePanel;
    private Image[] effectImages;
    private byte bossPhase2;
    private byte bossTimer;
    private int currentScore;
    private int[] highScores;
    int abIndex;
    private int mapCount;

    private void drawIntro(Graphics graphics, DirectGraphics dgfx) {
        // A negative score slides the sound prompt up by 7 per frame until score reaches zero.
        if (score < 0) {
            drawSoundPrompt(graphics, dgfx);
            score += 7;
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
            if (score < timings[0]) {
                graphics.drawImage(titleImages[0], 0, 0, 20);
                drawTypewriterLines(graphics, lines, 0, lines.length, 46, 40, score);
                // Reveals one character every second frame.
                score += frameCounter % 2L == 0L ? 1 : 0;
            } else if (score < timings[0] + timings[1]) {
                graphics.drawImage(titleImages[0], 0, score - timings[0], 20);
                for (int line = 0; line < lines.length; line++) {
                    drawOutlinedText(lines[line], 46, 40 + line * lineHeight + score - timings[0], 16775806, 35583, graphics, 20);
                }
                // The gradient enters from above; it sits 320 above its final place and reaches y
                // = 0 as the scroll stage ends.
                fillGradient(0, score - timings[0] - 320, 240, 320, 2, 2, 2, 55, 62, 71, 26, graphics);
                drawStars(graphics, 0, score - timings[0] - 320);
                // 8192 is DirectGraphics.FLIP_HORIZONTAL.
                dgfx.drawImage(titleImages[3], 120, -280 + score - timings[0], 1 | 0x10, 8192);
                score += 40;
            } else {
                fillGradient(0, 0, 240, 320, 2, 2, 2, 55, 62, 71, 26, graphics);
                drawStars(graphics, 0, 0);
                dgfx.drawImage(titleImages[3], 120, 40, 1 | 0x10, 8192);
                if (score > timings[0] + timings[1] + timings[2]) {
                    playerLayer.drawFrame(1, 144, 290, graphics, dgfx, false, false);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(35583);
                    graphics.fillRoundRect(3, 320 - lineHeight * 2 - 12, 233, lineHeight * 2 + 12, 8, 8);
                    graphics.setColor(0);
                    graphics.fillRoundRect(4, 320 - lineHeight * 2 - 12 + 1, 231, lineHeight * 2 + 12 - 2, 8, 8);
                    int scroll = score - (timings[0] + timings[1] + timings[2]);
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
                    // Ten units after the last character, the intro resets score and moves to
                    // phase 2.
                    if (scroll > Trig.totalLength(endLines, 0, endLines.length) + 10) {
                        score = 0;
                        phase = 2;
                        return;
                    }
                }
                // Advances one per frame, since any value mod 1 is zero.
                score += frameCounter % 1L == 0L ? 1 : 0;
            }
        }
    }

    private void drawTypewriterLines(Graphics graphics, String[] lines, int first, int end, int x, int y, int visible) {
        // visible counts characters revealed across all lines. A line is drawn whole once visible
        // passes its last index; otherwise its prefix is drawn with an underscore that blinks on
        // even frames.
        drawOutlinedText(visible > lines[first].length() - 1 ? lines[first]
                : new StringBuffer().append(lines[first].substring(0, visible)).append(frameCounter % 2L == 0L ? "_" : "").toString(), x,
                y, 16775806, 35583, graphics, 20);
        for (int row = first + 1; row < end; row++) {
            int prefix = Trig.totalLength(lines, first, row);
            // When the count sits exactly at the start of a row, only the blinking cursor is drawn
            // there.
            if (visible > prefix) {
                drawOutlinedText(visible > prefix + lines[row].length() - 1 ? lines[row]
                        : new StringBuffer().append(lines[row].substring(0, visible - prefix)).append(frameCounter % 2L == 0L ? "_" : "")
                        .toString(), x, y + (row - first) * lineHeight, 16775806, 35583, graphics, 20);
            } else if (visible == prefix) {
                drawOutlinedText(frameCounter % 2L == 0L ? "_" : "", x, y + row * lineHeight, 16775806, 35583, graphics, 20);
            }
        }
    }

    private void drawSoundPrompt(Graphics graphics, DirectGraphics dgfx) {
        graphics.drawImage(titleImages[0], 0, 0, 20);
        graphics.drawImage(titleImages[1], 0, 362 + score, 0x20 | 4);
        drawOutlinedText("Включить музыку?", 120,
                310 - lineHeight / 2 + 42 + score, 16775806, 35583, graphics, 1 | 0x20);
        drawOutlinedText("Да", 10, 349 + score - 6, 16775806, 35583, graphics, 4 | 0x20);
        drawOutlinedText("Нет", 230, 349 + score - 6, 16775806, 35583, graphics, 8 | 0x20);
    }

    private void setScreen(int subState, int cursorPos) throws Exception {
        // Menu images and the backdrop load once, on the first call; later calls only change the
        // cursor and substate.
        if (menuImages == null) {
            menuImages = new Image[6];
            for (int slot = 0; slot < menuImages.length; slot++) {
                menuImages[slot] = loadImage(new StringBuffer().append("/menu_").append(slot).append(".p1").toString());
            }
            backdrop = new Sprite(menuImages);
            backdrop.load("/menu.act");
        }
        cursor = (byte) cursorPos;
        lastSubState = (byte) subState;
        // setScreen always switches the game to state 15, whatever the substate.
        gameState = 15;
    }

    private void drawScreen(Graphics graphics, DirectGraphics dgfx) {
        graphics.drawImage(menuImages[0], 0, 0, 20);
        graphics.drawImage(menuImages[3], 0, 320, 4 | 0x20);
        graphics.drawImage(menuImages[4], 240, 6, 8 | 0x10);
        if (lastSubState == 6) {
            graphics.drawImage(menuImages[5], 0, 0, 20);
        } else if (lastSubState == 8) {
            drawOutlinedText("Рекорды", 120, 35, 16775806, 35583, graphics, 1 | 0x10);
            drawOutlinedText("Новичок", 25, 90, 16757760, 22879, graphics, 20);
            drawOutlinedText("Ветеран", 25, 120, 16757760, 22879, graphics, 20);
            drawOutlinedText("Герой", 25, 150, 16757760, 22879, graphics, 20);
            for (int index = 0; index < highScores.length; index++) {
                // Only the slot that matches levelIndex2 and holds exactly the current score is
                // highlighted, and only when cursor is 1.
                if (levelIndex2 == index && currentScore == highScores[index] && cursor == 1) {
                    drawOutlinedText(new StringBuffer().append("").append(highScores[index]).toString(), 220, 90 + index * 30, 16775806, 35583,
                            graphics, 0x10 | 8);
                } else {
                    drawOutlinedText(new StringBuffer().append("").append(highScores[index]).toString(), 220, 90 + index * 30, 16757760, 22879,
                            graphics, 0x10 | 8);
                }
            }
            if (cursor == 1) {
                drawOutlinedText("Текущий счет", 25, 225, 16775806, 35583,
                        graphics, 20);
                drawOutlinedText(new StringBuffer().append("").append(currentScore).toString(), 220, 225, 16775806, 35583, graphics, 0x10 | 8);
            }
        } else if (lastSubState == 7) {
            drawOutlinedText("Пауза", 120, 106, 16775806, 35583, graphics, 1 | 0x10);
        } else if (lastSubState == 4) {
            drawOutlinedText("Установка громкости",
                    120, 71, 16775806, 35583, graphics, 1 | 0x10);
            graphics.setColor(35583);
            graphics.fillRect(16, 173, 18, 5);
            graphics.fillRect(202, 173, 18, 5);
            graphics.fillRect(209, 167, 5, 18);
            graphics.setColor(16775806);
            graphics.fillRect(17, 174, 16, 3);
            graphics.fillRect(203, 174, 16, 3);
            graphics.fillRect(210, 168, 3, 16);
            // countdown runs 0 to 100 in steps of 10, giving ten segments 16 px apart from x = 38.
            // At 30, three segments are filled at 38, 54 and 70, and seven are empty.
            for (int index = 0; index < countdown; index += 10) {
                graphics.setColor(2059435);
                graphics.fillRect(38 + index * 16 / 10, 163, 16, 25);
                graphics.setColor(16775806);
                graphics.fillRect(38 + index * 16 / 10 + 2, 165, 12, 21);
            }
            for (int level = countdown; level < 100; level += 10) {
                graphics.setColor(22879);
                graphics.fillRect(38 + level * 16 / 10, 163, 16, 25);
                graphics.setColor(16757760);
                graphics.fillRect(38 + level * 16 / 10 + 2, 165, 12, 21);
            }
        } else {
            for (int index = 0; index < enemySpawns[lastSubState].length; index++) {
                if (cursor == index) {
                    // The highlighted entry uses the frame sixteen past its normal one.
                    backdrop.drawFrame(enemySpawns[lastSubState][index][0] + 15 + 1, enemySpawns[lastSubState][index][1], enemySpawns[lastSubState][index][2], graphics, dgfx, false, false);
                } else {
                    backdrop.drawFrame(enemySpawns[lastSubState][index][0], enemySpawns[lastSubState][index][1], enemySpawns[lastSubState][index][2], graphics, dgfx, false, false);
                }
            }
        }
        if (lastSubState == 0 || lastSubState == 1 || lastSubState == 2 || lastSubState == 3 || lastSubState == 4 || lastSubState == 5 || lastSubState == 6) {
            backdrop.drawFrame(32, 30, 304, graphics, dgfx, false, false);
        }
        if (lastSubState == 0 || lastSubState == 1 || lastSubState == 2 || lastSubState == 3 || lastSubState == 4 || lastSubState == 5 || lastSubState == 7 || lastSubState == 8) {
            backdrop.drawFrame(33, 205, 304, graphics, dgfx, false, false);
        }
        if (lastSubState == 6) {
            backdrop.drawFrame(34, 205, 304, graphics, dgfx, false, false);
        }
    }

    // Closing-shutter transition: bars close vertically, a line collapses, then the text is shown
    private void drawWipeTransition(String text, Graphics graphics) {
        graphics.setColor(0);
        if (pageIndex < 160) {
            graphics.fillRect(0, 0, 240, pageIndex);
            graphics.fillRect(0, 320 - pageIndex, 240, pageIndex);
            graphics.setColor(16777215);
            graphics.fillRect(0, pageIndex, 240, 1);
            graphics.fillRect(0, 320 - pageIndex, 240, 1);
            // The step grows by 40 each frame, so from zero pageIndex goes 40, 120, 240. This
            // stage lasts three frames.
            gridSize += 40;
            pageIndex += gridSize;
        } else if (queueSize < 120) {
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            // The horizontal line narrows from both sides. At queueSize 40 it is 160 wide, and at
            // 80 it is 80 wide. The vertical line only appears once its half-height exceeds 2.
            graphics.fillRect(queueSize, 160, 240 - (queueSize << 1), 1);
            int half = queueSize / 40 << 1;
            if (half > 2) {
                graphics.fillRect(120, 160 - half, 1, half << 1);
            }
            attempts = 40;
            queueSize += attempts;
        } else {
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (fade < 1) {
                // Pinned at 110: a line 20 wide with a vertical line 8 tall, drawn only on the
                // first frame of this stage.
                queueSize = 110;
                graphics.fillRect(queueSize, 160, 240 - (queueSize << 1), 1);
                int half = queueSize / 40 << 1;
                graphics.fillRect(120, 160 - half, 1, half << 1);
            } else if (fade > 2) {
                graphics.drawString(text, 120, 160 - lineHeight / 2, 1 | 0x10);
            }
            fade++;
        }
    }

    private void updateIntro() {
        // On the first call this only arms the phase and clears the timer. Phase 6 is set on a
        // later call once bossTimer reaches 15.
        if (bossPhase2 == 0) {
            bossPhase2 = 1;
            bossTimer = 0;
        } else if (bossTimer >= 15) {
            phase3 = 6;
        }
    }

    /**
     * Replaces every list with a new empty Vector and resets the camera, so nothing from the
     * previous map carries over.
     */
    private void resetLists() {
        activePanel = null;
        effectImages = null;
        effects = new Vector<Object>();
        bullets = new Vector<Object>();
        enemies = new Vector<Object>();
        debris = new Vector<Object>();
        bulletList = new Vector<Object>();
        entities = new Vector<Object>();
        effects2 = new Vector<Object>();
        effectList = new Vector<Object>();
        bullets3 = new Vector<Object>();
        Camera.reset();
    }

    // Reads the level tables from /stage/map<N>.bin
    private void loadMap() throws Exception {
        Class owner = ((Object) this).getClass();
        // The file is read strictly in order: twelve interleaved byte pairs, then seven tables,
        // each preceded by a signed short row count. Any change to the order or the row widths
        // misreads every value that follows.
        String path = new StringBuffer().append("/stage/map").append(phase2).append(".bin").toString();
        Class ownerCopy = owner;
        Object unusedFirst = null;
        Object unusedSecond = null;
        // An exception while reading leaves assetStream open and assigned, and tables already read
        // keep their new values.
        assetStream = new DataInputStream(openResource(ownerCopy, path));
        animFrames = new byte[12];
        enemyHealth = new byte[12];
        for (int index = 0; index < animFrames.length; index++) {
            animFrames[index] = assetStream.readByte();
            enemyHealth[index] = assetStream.readByte();
        }
        short readShort = assetStream.readShort();
        // A count of zero or less stores null rather than an empty array, so readers of each table
        // must check for null.
        if (readShort > 0) {
            platforms = new short[readShort][7];
            for (int row = 0; row < platforms.length; row++) {
                for (int col = 0; col < platforms[row].length; col++) {
                    platforms[row][col] = assetStream.readShort();
                }
            }
        } else {
            platforms = (short[][]) null;
        }
        short readShort1 = assetStream.readShort();
        if (readShort1 > 0) {
            blockers = new short[readShort1][4];
            for (int row = 0; row < blockers.length; row++) {
                for (int col = 0; col < blockers[row].length; col++) {
                    blockers[row][col] = assetStream.readShort();
                }
            }
        } else {
            blockers = (short[][]) null;
        }
        short readShort2 = assetStream.readShort();
        if (readShort2 > 0) {
            flagMap = new short[readShort2][4];
            for (int row = 0; row < flagMap.length; row++) {
                for (int col = 0; col < flagMap[row].length; col++) {
                    flagMap[row][col] = assetStream.readShort();
                }
            }
        } else {
            flagMap = (short[][]) null;
        }
        short readShort3 = assetStream.readShort();
        if (readShort3 > 0) {
            altMap = new short[readShort3][];
            for (int row = 0; row < altMap.length; row++) {
                // Rows here have their own length, read as a signed byte, so at most 127 entries.
                // A negative length throws NegativeArraySizeException.
                byte readByte = assetStream.readByte();
                altMap[row] = new short[readByte];
                for (int col = 0; col < altMap[row].length; col++) {
                    altMap[row][col] = assetStream.readShort();
                }
            }
        } else {
            altMap = (short[][]) null;
        }
        short readShort4 = assetStream.readShort();
        if (readShort4 > 0) {
            bulletData = new short[readShort4][4];
            for (int row = 0; row < bulletData.length; row++) {
                for (int col = 0; col < bulletData[row].length; col++) {
                    bulletData[row][col] = assetStream.readShort();
                }
            }
        } else {
            bulletData = (short[][]) null;
        }
        short readShort5 = assetStream.readShort();
        if (readShort5 > 0) {
            cameraZones = new short[readShort5][5];
            for (int row = 0; row < cameraZones.length; row++) {
                for (int col = 0; col < cameraZones[row].length; col++) {
                    cameraZones[row][col] = assetStream.readShort();
                }
            }
            // Only set when camera zones exist; otherwise the value from the previous map stays.
            lastExitIndex = cameraZones.length - 1;
        } else {
            cameraZones = (short[][]) null;
        }
        short readShort6 = assetStream.readShort();
        if (readShort6 > 0) {
            spawnTable = new short[readShort6][7];
            for (int row = 0; row < spawnTable.length; row++) {
                for (int col = 0; col < spawnTable[row].length; col++) {
                    spawnTable[row][col] = assetStream.readShort();
                }
            }
        } else {
            spawnTable = (short[][]) null;
        }
        assetStream.close();
        assetStream = null;
    }
}
