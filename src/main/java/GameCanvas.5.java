import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static ScaleRenderer eye;
	/**
	 * Set on the first paint of states -104..-102 so that each state's images are loaded once.
	 */
	boolean attackFlag;
	boolean finished;
	private static Font font;
	private static final int charWidth;
	private static final int lineHeight;
	Game game;
	private static String[] strings;

	private static DirectGraphics directGraphics;
	private static Thread gameThread;
	private static Image[] images;
	private static long frameTime;
	static long frameCounter;
	static byte gameState;
	private static byte phase3;
	private static boolean running;
	private static Image[] images2;
	private static Player[] players;
	private static int countdown;
	/**
	 * Number of strings entries decoded so far, up to 20.
	 */
	private int counter = 0;
	private static int debugLevel;
	private static short helpScroll;

	private Image[] titleImages;
	private int score;
	private int phase; // intro phase
	private Image[] menuImages;
	private SpriteSheet backdrop;
	private int phase2; // stage number
	private Image[] backgroundImages;
	private int attackTimer;
	/**
	 * Horizontal offsets for the strips drawn while attackTimer runs, wrapped with % 240.
	 */
	private int[] attackDelays;
	private int aimState;
	private int fade;
	private SpriteSheet hud;
	private SpriteSheet actorC;
	private Actor player;
	private byte dropByte;
	private byte actionIndex;
	private SpriteSheet bossSprite;
	private Actor boss;
	private Actor[] actors;
	private short cameraTop; // screen-shake frames left
	private Actor activePanel;
	private Image[] effectImages;
	private int cameraOffset2; // typewriter text progress
	private int bossTimer2;
	private byte dropOffset;
	private byte buttonByte;
	private Vector bullets2;
	private Vector effects3;
	private Vector bombs2;
	private int kills;
	private int extra; // result panel width
	private int direction; // result panel height
	private Menu menu;

	private Image cacheImage;
	private long sha1Count;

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
					if (!attackFlag) {
						attackFlag = true;
						loadExitButtons();
						break;
					}
					drawConfirmExit(graphics);
					break;
				case -103 :
					if (!attackFlag) {
						attackFlag = true;
						loadBackImages();
						return;
					}
					drawExitConfirm(graphics);
					return;
				case -102 :
					if (!attackFlag) {
						attackFlag = true;
						loadExitImages();
						return;
					}
					drawExitPrompt(graphics);
					return;
				case -101 :
					if (!finished) {
						renderScreen(graphics);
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
					if (phase == 0) {
						drawSoundPrompt(graphics, directGraphics);
						// Falls by 7 per frame and stops at -42. From 0 that takes six frames: -7,
						// -14 ... -42.
						score -= score <= -42 ? 0 : 7;
					} else if (phase == 1) {
						drawIntro(graphics, directGraphics);
					} else if (phase == 2) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						// Counts black frames and moves on once score passes 5. That is six frames
						// when score starts at 0.
						++score;
						if (score > 5) {
							score = 0;
							phase = 3;
						}
					} else if (phase == 3) {
						drawTitle(graphics, directGraphics);
					} else if (phase == 4) {
						graphics.drawImage(titleImages[0], 0, 0, 0x14);
						int posX;
						int posY;
						// The image slides in while bossTimer2 drops by 16 per frame. At 64 it is
						// drawn at (123,-5). The zoom below waits until the timer reaches 0.
						if (bossTimer2 > 0) {
							bossTimer2 -= 16;
							graphics
							        .drawImage(titleImages[3],
							                91 + bossTimer2 / 2, 11 - bossTimer2
							                        / 4, 0x14);
						} else {
							// Over score 0..80 the eye zoom moves its centre from (161,35) toward
							// (58,170) and shrinks it from 141x49 to nothing. At score 40 this
							// gives centre (110,102) and size 70x24 after integer division.
							int sourceWidth = 80;
							posX = 161 - 103 * score / sourceWidth;
							posY = 35 + 135 * score / sourceWidth;
							int dstWidth = 141 * (sourceWidth - score)
							        / sourceWidth;
							int dstHeight = 49 * (sourceWidth - score)
							        / sourceWidth;
							// dstHeight stays above 1 only up to score 76. From 77 to 84 a marker
							// is drawn instead, and at 85 posY reaches 178 and nothing is drawn.
							// Past 80 both sizes go negative, so this branch cannot come back.
							if (dstHeight > 1) {
								eye.drawScaled(0, 0, 141, 49, posX - dstWidth / 2, posY
								        - dstHeight / 2, dstWidth, dstHeight, 0,
								        false, 255, directGraphics);
							} else if (posY < 177) {
								graphics.setColor(12499117);
								drawMarker(graphics, posX, posY,
								        1 + (int) (frameCounter % 2L));
							}
							// This local array shadows the static strings field for the rest of
							// this block.
							String[] strings = new String[]{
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
							drawTypewriterLines(graphics, strings, 0,
							        strings.length, 50, 60, score);
							score += score < 500 ? 1 : 0;
						}
						drawFade(graphics, directGraphics);
						// Score is capped at 500 on line 191, but this exit at 200 always comes
						// first.
						if (score >= 200) {
							enterTitle(2);
							return;
						}
					}
					return;
				}
				case 15 : {
					drawScreen(graphics, directGraphics);
					return;
				}
				case 20 : {

					if (phase3 == 1 || phase3 == 3) {
						int shakeX = 0;
						int shakeY = 0;
						if (cameraTop > 0) {
							byte[] shakeXs = new byte[]{-6, 6, 0, 0};
							byte[] shakeYs = new byte[]{0, 0, -6, 6};
							// The shake cycles with cameraTop % 4. cameraTop 4, 3, 2, 1 gives
							// offsets (-6,0), (0,6), (0,-6), (6,0).
							shakeX = shakeXs[cameraTop % shakeXs.length];
							shakeY = shakeYs[cameraTop % shakeYs.length];
						}

						// Draw order is layering: each call paints over the earlier ones, and the
						// order differs per stage.
						switch (phase2) {
							case 1 : {

								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, 0, 0);
								drawSprites(graphics, shakeX, shakeY);

								drawBullets(graphics, directGraphics, shakeX,
								        shakeY);

								drawFlash(graphics);
								drawEffects(graphics, directGraphics, shakeX,
								        shakeY);
								drawObstacles(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles2(graphics, directGraphics);
								drawUnit(graphics, directGraphics, shakeX,
								        shakeY);
								// Passes Camera.x-240, Camera.y-320 and 720x960, one 240x320
								// screen beyond the view on each side.
								if (boss != null
								        && Collision.inRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									boss.draw(graphics, directGraphics,
									        Camera.x - shakeX,
									        Camera.y - shakeY);
								}
								drawProjectiles(graphics, directGraphics);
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
								drawEnemies(graphics, directGraphics, shakeX,
								        shakeY);
								drawEffects(graphics, directGraphics, shakeX,
								        shakeY);

								if (boss != null
								        && Collision.inRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									boss.draw(graphics, directGraphics,
									        Camera.x - shakeX,
									        Camera.y - shakeY);
								}
								drawObstacles(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles2(graphics, directGraphics);
								drawUnit(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles(graphics, directGraphics);
								drawDebris(graphics, directGraphics, shakeX,
								        shakeY);
								if (attackTimer > 0) {
									int maxStep = 20;
									int step;
									// Above 30 the step is negative (attackTimer 40 gives -10) and
									// only even strips are drawn. At 30 or below the step is
									// 20*attackTimer/30, e.g. 15 gives 10.
									if (attackTimer > 30) {
										step = 30 - attackTimer;
									} else {
										step = maxStep * attackTimer / 30;
									}
									for (int i = 0; i < attackDelays.length; ++i) {
										if (attackTimer <= 30 || i % 2 == 0) {
											drawBackground(attackDelays[i],
											        graphics, directGraphics);
										}
										attackDelays[i] += step;
										// Java's % keeps the sign, so a negative step leaves
										// offsets anywhere in -239..239.
										attackDelays[i] %= 240;
									}
								}
								drawSparks(graphics, directGraphics);
								break;
							}
							case 3 : {
								if (dropOffset < 0 && buttonByte > 0) {
									// While both hold, a vertical jitter of +2/-2 alternates every
									// frame.
									shakeY += (new int[]{2, -2})[(int) (frameCounter % 2)];
								}
								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, shakeX, shakeY);
								drawSprites(graphics, shakeX, shakeY);
								drawFlash(graphics);
								drawEffects(graphics, directGraphics, shakeX,
								        shakeY);

								if (boss != null
								        && Collision.inRect(boss.getX(),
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
										if (boss.partStates[i] > 1) {
											Effect effect = new Effect(
											        bossSprite);
											effect
											        .setAction(
											                2,
											                boss.partStates[i] % 2,
											                (byte) 7,
											                false, false);
											// Each frameRects entry is x, y, w, h. The effect is
											// placed at the part's centre, e.g. {10,20,30,40}
											// gives 25,40. The centre is mirrored when the boss is
											// flipped.
											short sx = (short) (bossSprite.frameRects[boss.frame][i][0] + bossSprite.frameRects[boss.frame][i][2]
											        / 2);
											short sy = (short) (bossSprite.frameRects[boss.frame][i][1] + bossSprite.frameRects[boss.frame][i][3]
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
								if (dropOffset < 0) {
									graphics.setClip(0, 0, 240, 320);
									int offsetX = 0;
									if (buttonByte > 0) {
										offsetX = (new int[]{0, 2, 0, -2})[(int) (frameCounter % 4)];
									}
									// Five copies form a staggered row at x 20..220. Each y is 240
									// + max(-20, dropOffset + 0/20/40); dropOffset -30 gives 220,
									// 230 and 250. The jitter is added or subtracted in turn, so
									// neighbours move against each other.
									graphics.drawImage(images[7], 120,
									        240
									                + Math.max(-20, dropOffset)
									                + offsetX,
									        Graphics.TOP | Graphics.HCENTER);
									graphics
									        .drawImage(images[7],
									                70,
									                240
									                        + Math
									                                .max(
									                                        -20,
									                                        dropOffset
									                                                + 20)
									                        - offsetX, Graphics.TOP
									                        | Graphics.HCENTER);
									graphics
									        .drawImage(images[7],
									                20,
									                240
									                        + Math.max(
									                                -20,
									                                dropOffset
									                                        + 40)
									                        + offsetX, Graphics.TOP
									                        | Graphics.HCENTER);
									graphics.drawImage(images[7], 170, 240
									        + Math.max(-20, dropOffset + 20)
									        - offsetX, Graphics.TOP | Graphics.HCENTER);
									graphics.drawImage(images[7], 220, 240
									        + Math.max(-20, dropOffset + 40)
									        + offsetX, Graphics.TOP | Graphics.HCENTER);
								}
								if (bullets2 != null && bullets2.size() > 0) {
									for (int i = 0; i < bullets2.size(); ++i) {
										short[] row = (short[]) bullets2
										        .elementAt(i);
										drawStatusBar(graphics, directGraphics,
										        row, -shakeX, -shakeY);
									}
								}
								if (effects3 != null && effects3.size() > 0) {
									graphics.setClip(0, 0, 240, 320);
									for (int i = 0; i < effects3.size(); ++i) {
										short[] row = (short[]) effects3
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
								if (bombs2 != null && bombs2.size() > 0) {
									graphics.setClip(0, 0, 240, 320);
									for (int i = 0; i < bombs2.size(); ++i) {
										short[] row = (short[]) bombs2
										        .elementAt(i);
										graphics.drawImage(images[9], row[0]
										        - shakeX, row[1] - shakeY,
										        Graphics.TOP
										                | Graphics.LEFT);
									}
								}
								drawObstacles(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles2(graphics, directGraphics);
								drawUnit(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles(graphics, directGraphics);
								drawDebris(graphics, directGraphics, shakeX,
								        shakeY);
								drawSparks(graphics, directGraphics);
								break;
							}
							case 4 : {
								drawBackdrop(graphics, 0, 0);
								drawScrolling(graphics, 0, 0);
								drawSprites(graphics, shakeX, shakeY);
								drawBullets(graphics, directGraphics, shakeX,
								        shakeY);
								drawFlash(graphics);
								drawEffects(graphics, directGraphics, shakeX,
								        shakeY);
								if (boss != null
								        && Collision.inRect(boss.getX(),
								                boss.getY(), Camera.x - 240,
								                Camera.y - 320, 720, 960)) {
									for (int i = 0; i < actors.length - 1; ++i) {
										if (boss.partStates[i] >= 0) {
											// The action is only reset when it has changed or no
											// frames are loaded, so a running animation is not
											// restarted every frame.
											if (actors[i].frameCount == 0
											        || actors[i].action != boss.partStates[i]) {
												actors[i].setAction(2, 0,
												        (byte) boss.partStates[i],
												        false, false);
											}
											actors[i].draw(graphics,
											        directGraphics,
											        Camera.x - shakeX,
											        Camera.y - shakeY);
										}
									}
								}
								drawObstacles(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles2(graphics, directGraphics);
								if (boss.partStates[4] >= 0) {
									if (actors[4].frameCount == 0
									        || actors[4].action != 25) {
										actors[4]
										        .setAction(2, 0, (byte) 25, true,
										                false);
									}
									actors[4].draw(graphics, directGraphics,
									        Camera.x - shakeX,
									        Camera.y - shakeY);
									// The second draw is mirrored about x = Camera.x + 120, the
									// screen centre. flipX is left false after this.
									actors[4].flipX = false;
									// mirrored copy on the other half of the screen
									actors[4]
									        .draw(graphics, directGraphics,
									                Camera.x - shakeX
									                        - (Camera.x + 120 - actors[4]
									                                .getX()) * 2,
									                Camera.y - shakeY);
								}
								drawUnit(graphics, directGraphics, shakeX,
								        shakeY);
								drawProjectiles(graphics, directGraphics);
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
						// The shake counts down only in phase3 1, so it holds still while paused
						// (phase3 3).
						if (phase3 == 1 && cameraTop > 0) {
							--cameraTop;
						}

						// result panel grows until it is fully open
						if (aimState > 50) {
							// Precedence makes 240 - extra >> 1 equal to (240 - extra) / 2. At the
							// full 200x160 size the panel sits at x 20 and y 25 + (-30 >> 1) = 10.
							int panelX = 240 - extra >> 1;
							int panelY = 25 + (130 - direction >> 1);
							graphics.setClip(0, 0, 240, 320);
							graphics.setColor(0x008aff);
							graphics.fillRoundRect(panelX, panelY, extra,
							        direction, 8, 8);
							graphics.setColor(0x00000);
							graphics.fillRoundRect(panelX + 1, panelY + 1,
							        extra - 2, direction - 2, 8, 8);

							// fully opened to show info
							if (extra >= 200 && direction >= 160) {
								graphics.setColor(16775806);
								graphics.drawString("Оценка статистики",
								        panelX + extra / 2, panelY + 5,
								        Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("Убито врагов:", panelX
								        + 10, panelY + 30, Graphics.LEFT
								        | Graphics.TOP);
								graphics.drawString(kills + "", panelX
								        + extra - 10, panelY + 30,
								        Graphics.RIGHT | Graphics.TOP);

								graphics.drawString("Время, бонус:", panelX
								        + 10, panelY + 30 + lineHeight,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(getKillBonus() + "", panelX
								        + extra - 10, panelY + 30 + lineHeight,
								        Graphics.RIGHT | Graphics.TOP);

								graphics.drawString("Жизнь, награды:", panelX
								        + 10, panelY + 30 + lineHeight * 2,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(getTimeBonus() + "", panelX
								        + extra - 10, panelY + 30 + lineHeight
								        * 2, Graphics.RIGHT | Graphics.TOP);

								graphics.drawString("Оружие, премии:", panelX
								        + 10, panelY + 30 + lineHeight * 3,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(getRewardTotal() + "",
								        panelX + extra - 10, panelY + 30
								                + lineHeight * 3, Graphics.RIGHT
								                | Graphics.TOP);

								graphics.drawString("Всего:", panelX + 10,
								        panelY + 40 + lineHeight * 4,
								        Graphics.LEFT | Graphics.TOP);
								graphics.drawString(
								        kills + getKillBonus()
								                + getRewardTotal() + "", panelX
								                + extra - 10, panelY + 40
								                + lineHeight * 4, Graphics.RIGHT
								                | Graphics.TOP);
							} else {
								// Each frame quadruples both sides and caps them, e.g. 2x2 becomes
								// 8x8, 32x32, 128x128, then 200x160. If either side is 0 it never
								// grows, so the text below never shows.
								extra <<= 2;
								direction <<= 2;
								extra = Math.min(extra, 200);
								direction = Math.min(direction, 160);
							}
						}

						// stage dialogue panel
						if (aimState == 200) {
							graphics.setClip(0, 158, 115, 82);
							graphics.drawImage(effectImages[0], -277, 158, 20);
							graphics.setClip(0, 0, 240, 320);
							graphics.setColor(0x008aff);
							graphics.fillRoundRect(1, 241, 238, 78, 8, 8);
							graphics.setColor(0x00000);
							graphics.fillRoundRect(2, 242, 236, 76, 8, 8);
							String[] strings = null;
							switch (phase2) {
								case 1 :
									strings = new String[]{
									        "Командующий смертью уничтожил перед зергов",
									        "Гравитация системы управления базы ",
									        "Я должен быть осторожным действиям "};
									break;
								case 2 :
									strings = new String[]{
									        "Черт, нет дороги в передней части ",
									        "Я не могу назвать штаб-квартирой в поддержку ",
									        "С ракетами для меня ударом пути через"};
									break;
								case 3 :
									strings = new String[]{
									        "Интеллектуальное ядро в перед лицом врага крепость",
									        "Взрыв ликвидации врагов внутри бара"};
									break;
								case 4 :
									strings = new String[]{
									        "Я боюсь, что это просто интеллектуальная система управления",
									        "Первый матч фронта противника",
									        "Это только начало......"};
									break;
								default :
									break;
							}
							int index = strings.length - 1;
							for (int i = 0; i < strings.length; ++i) {
								// Picks the first line whose running character count is still
								// above the progress. If progress is past every line, the last
								// line is kept.
								if (cameraOffset2 < Trig.charCount(strings,
								        0, i + 1)) {
									index = i;
									break;
								}
							}
							// The clip is three lines tall.
							graphics.setClip(5, 245, 236, lineHeight * 3);
							// Lifts the text one line per line past the third, so the newest line
							// stays inside the three-line clip.
							drawTypewriterLines(graphics, strings, 0,
							        strings.length, 5, 245
							                - Math.max(0, index - 2)
							                * lineHeight, cameraOffset2);
							// Reveals one character every second frame, capped at 1000.
							cameraOffset2 += cameraOffset2 < 1000
							        && frameCounter % 2L == 0L ? 1 : 0;
							// About twenty frames after the last character, the dialogue hands
							// over to aimState 300.
							if (cameraOffset2 > Trig.charCount(strings, 0,
							        strings.length) + 10) {
								aimState = 300;
							}
						}
						if (phase3 == 3) {
							graphics.setClip(0, 0, 240, 320);
							drawOutlinedText(
							        "Пауза", 120, 0x6a,
							        16775806, 35583, graphics, Graphics.HCENTER
							                | Graphics.TOP);
						}
					} else {
						if (phase3 == 0) {
							graphics.setColor(0x00000);
							graphics.fillRect(0, 0, 240, 320);
						} else {
							if (phase3 == 2) {
								drawBackdrop(graphics, 0, 27);
								drawScrolling(graphics, 0, 27);
								drawSprites(graphics, 0, 27);
								String[] strings = null;
								switch (phase2) {
									case 1 :
										strings = new String[]{
										        "Первый барьер лунной базы",
										        "Возглавлять искоренения войска зерга борьбе"};
										activePanel.draw(graphics,
										        directGraphics, Camera.x,
										        Camera.y - 30);
										player.draw(
										        graphics,
										        directGraphics, Camera.x,
										        Camera.y - 27);
										break;
									case 2 :
										strings = new String[]{
										        "Темная сторона Второе препятствие",
										        "Благодаря тяжести контроль ненормальный",
										        "Региональный"};
										player
										        .draw(graphics, directGraphics,
										                Camera.x,
										                Camera.y - 27);
										break;
									case 3 :
										strings = new String[]{
										        "В-третьих, в углубленном Diying",
										        "Использования в штаб-квартире запущен ракетой",
										        "Ворвались в базу противника в"};
										for (int i = 0; i < bullets2.size(); ++i) {
											short[] row = (short[]) bullets2
											        .elementAt(i);
											drawStatusBar(graphics,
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
										strings = new String[]{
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
								        strings[0], 120, 5, 16775806, 35583,
								        graphics, Graphics.HCENTER
								                | Graphics.TOP);
								drawOutlinedText("Задача:", 5, 272, 16775806,
								        35583, graphics, Graphics.LEFT
								                | Graphics.TOP);
								// strings[0] is the heading. The rest is typed three character
								// widths right of the label, advancing one character per frame.
								drawTypewriterLines(graphics, strings, 1,
								        strings.length, 5 + charWidth * 3, 272,
								        cameraOffset2);
								cameraOffset2 += cameraOffset2 < 1000 ? 1 : 0;
							} else if (phase3 == 6) {
								graphics.setColor(0x00000);
								graphics.fillRect(0, 0, 240, 320);
							} else {
								if (phase3 == 4) {
									drawMessage("GAME OVER", graphics);
								}
							}
						}
					}
					// Runs after every state-20 branch, including pause and game over.
					drawTransition(graphics);
					return;
				}
				case 40 : {
					graphics.drawImage(menuImages[0], 0, 0, 20);
					graphics.drawImage(menuImages[3], 0, 320,
					        Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawImage(menuImages[4], 240, 6,
					        Graphics.RIGHT | Graphics.TOP);
					drawOutlinedText("Помощь", 120, 25, 16775806, 35583,
					        graphics, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(13231871);
					String[] strings = new String[]{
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
					for (int i = 0; i < strings.length; ++i) {
						int lineY = 50 + lineHeight * i - helpScroll * lineHeight;
						// Only lines whose top lands between 50 and 280 are drawn. The clip above
						// trims any overhang.
						if (lineY >= 50 && lineY <= 280) {
							drawOutlinedText(strings[i], 25, lineY, 16775806,
							        35583, graphics, 20);
						}
					}
					backdrop.drawFrame(33, 205, 304, graphics, directGraphics,
					        false, false);
					return;
				}
				case 45 : {
					graphics.drawImage(menuImages[0], 0, 0, 20);
					graphics.drawImage(menuImages[3], 0, 320,
					        Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawImage(menuImages[4], 240, 6,
					        Graphics.RIGHT | Graphics.TOP);
					String[] strings = new String[]{
					        "",
					        "Производитель:",
					        "Sample Studio Ltd.",
					        "E-mail: support@studio.example",
					        "Тел: 5550000000",
					        "Перевод игры:",
					        "translation.example",
					        "translator@mail.example",
					        ""};
					for (int i = 0; i < strings.length; ++i) {
						// Credit lines are packed one pixel tighter than lineHeight.
						drawOutlinedText(strings[i], 120, 25 + (lineHeight - 1)
						        * i, 16775806, 35583, graphics, Graphics.TOP
						        | Graphics.HCENTER);
					}
					backdrop.drawFrame(33, 205, 304, graphics, directGraphics,
					        false, false);
					return;
				}
				case 60 : {
					// If menuImages is null or empty, the pause screen falls back to plain black
					// with the two labels only.
					if (menuImages != null && menuImages.length > 0) {
						graphics.drawImage(menuImages[0], 0, 0, 20);
						graphics.drawImage(menuImages[3], 0, 320,
						        Graphics.LEFT | Graphics.BOTTOM);
						graphics.drawImage(menuImages[4], 240, 6,
						        Graphics.RIGHT | Graphics.TOP);
						drawOutlinedText("Пауза", 120, 106, 16775806, 35583,
						        graphics, Graphics.HCENTER | Graphics.TOP);
						backdrop.drawFrame(33, 205, 304, graphics,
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

}
