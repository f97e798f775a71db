import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static final int lineHeight;

	Game		game;

	private static DirectGraphics		directGraphics;

	private static Image[] images;

	boolean							attackFlag;
	boolean							blockFlag;
	String							confirmMessage;
	int								optionValue;
	static long					frameCounter;
	static byte					gameState;
	private static byte				lastSubState;
	private static byte				phase3;
	private static boolean				running;
	private static Image[] images2;
	private static byte					loadIndex;
	private static Control[] controls;
	private static int[] soundIds;
	private static	int					countdown;
	private static	int					levelIndex;
	private static	byte				level;
	private static	Random				random;
	private static	short				helpScroll;
	private static byte errorReturnState;
	private static byte keyCooldown;
	private Image[] titleImages;
	private Sprite playerLayer;
	private Effect[] titleActors;

	private int score;
	private int phase;
	private byte cursor;

	// Menu entries, indexed by menu
	private short[][][] enemySpawns;

	private int phase2;
	private int animFrame;
	private int aimState;
	private int difficulty;
	private int fade;
	private int pageIndex;
	private Sprite hud;

	private int lives;
	private short maxHealth;
	private int cameraX;
	private int bombs;
	private byte dirByte;
	private int ammo;
	private int areaIndex;
	private Actor player;
	private byte blinkTimer;
	private byte steer;
	// Time of the last key press
	private long deadline;
	// Code of the last key pressed
	private int bonusScore;
	private boolean facingRight;
	private boolean active;

	private long fireStart;
	private boolean autoFire;
	private boolean gameOver;
	private int attackCount;
	private byte bossMode;

	private short[][] platforms;
	private short bombCooldown;
	private int highScore;
	private int currentScore;
	private int direction;
	private boolean bonusEarned;
	private int clockBase;


	/**
	 * Processes input from the player and keeps the key code and time of the press to handle repeated input.
	 */
	protected final void keyPressed(int keyCode) {
		switch (gameState) {

		case -104:
			if (keyCode == -6) {
				openUrl(confirmMessage);
				running = true;
				return;
			} 
			if (keyCode == -7) {
				gameState = 15;
				releaseImages();
				attackFlag = false;
				return;
			}
			break;
		case -103:
			if (keyCode == -6) {
				openUrl(confirmMessage);
			}
			running = true;
			return;
		case -102:
			if (keyCode == -6) {
				gameState = -103;
				attackFlag = false;
				return;
			}
			if (keyCode == -7) {
				gameState = 15;
				attackFlag = false;
				return;
			}
			break;
		case -101:
			if (!blockFlag) {
				if (keyCode == -7) {
					countdown = 1;
					blockFlag = true;
				} else if (keyCode == -6) {
					countdown = 60;
					blockFlag = true;
				}
			}
			break;
		}
		// Only the states that break above reach here; their soft-key branches return first, so
		// those keys never reach the menu handler.
		handleKey(keyCode);

	}

	private final void handleKey(int keyCode) {
		try {
			switch (gameState) {
			// Title screen
			case 10: 
				if (phase == 0) {
					if (keyCode == -6) {
						phase = 1;
					} else if (keyCode == -7) {
						countdown = 0;
						phase = 1;
					} 
				}
				if (phase == 1) {
					if (keyCode == -5 || keyCode == 53) {
						score = 0;
						phase = 2;
					}
				} else if (phase == 3) {
					// The soft key works only once titleActors[1] has slid to x 240, which
					// drawTitle clamps to exactly; until then keys go to cheat input.
					if (titleActors[1].getX() == 240 && keyCode == -6) {
						setScreen(0, 0);
					} else {
						handleCheatKey(keyCode);
					}
				} else if (phase == 4 && score > 90) {
					enterTitle(2);
				}
				break;
			// Menus
			case 15:
				if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
					switch (lastSubState) {
					case 0:
						switch (cursor) {
						case 0:
							startStage(1);
							break;
						case 1:
							gameState = -104;
							attackFlag = false;
							break;
						case 2:
							setScreen(3, 0);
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
							gameState = 20;
							break;
						case 1:
							helpScroll = 0;
							gameState = 40;
							break;
						case 2:
							level = 1;
							// levelIndex keeps countdown so that Back in sub-state 4 can restore
							// it, and level records which menu to return to.
							levelIndex = countdown;
							lastSubState = 4;
							break;
						case 3:
							setScreen(0, 0);
							break;
						}
						break;
					case 2:
						break;
					case 3:
						switch (cursor) {
						case 0:
							lastSubState = 5;
							// The cursor starts on the current difficulty.
							cursor = (byte) difficulty;
							break;
						case 1:
							level = 3;
							levelIndex = countdown;
							lastSubState = 4;
							break;
						case 2:
							setScreen(8, 0);
							break;
						}
						break;
					case 4:
						saveSettings();
						lastSubState = level;
						break;
					case 5:
						// Indexed by difficulty, so the cursor must be 0 to 2 here.
						final short[] speeds = {200, 100, 1};
						difficulty = cursor;
						maxHealth = speeds[difficulty];
						setScreen(0, 0);
						break;
					case 6:
						lives = 5;
						ammo = 3;
						cameraX = 0;
						bombs = 0;
						currentScore = 0;
						startStage(phase2);
						break;
					}
				} else if (keyCode == -7) {
					switch (lastSubState) {
					case 0:
						enterTitle(0);
						break;
					case 1:
						gameState = 20;
						break;
					case 2:
						setScreen(0, 0);
						break;
					case 3:
						setScreen(0, 1);
						break;
					case 4:
						countdown = levelIndex;
						setScreen(level, 0);
						break;
					case 5:
						setScreen(3, 0);
						break;
					case 6:
						setScreen(8, 1);
						break;
					case 7:
						gameState = 20;
						break;
					case 8:
						if (cursor == 0) {
							setScreen(3, 2);
						} else if (cursor == 1) {
							enterTitle(1);
						}
						break;
					}
				} else if (lastSubState == 0 || lastSubState == 1 || lastSubState == 3 || lastSubState == 5) {
					if (keyCode == -1 || keyCode == 50) {
						// The cursor wraps around within the entries of the current menu.
						cursor = (byte) (cursor > 0 ? cursor - 1 : enemySpawns[lastSubState].length - 1);
					} else if (keyCode == -2 || keyCode == 56) {
						cursor = (byte) (cursor < enemySpawns[lastSubState].length - 1 ? cursor + 1 : 0);
					}
				} else if (lastSubState == 4) {
					if (keyCode == -3 || keyCode == 52) {
						// countdown moves in steps of 10 and stays within 0 to 100 as long as it
						// starts at a multiple of 10.
						countdown -= countdown > 0 ? 10 : 0;
					} else if (keyCode == -4 || keyCode == 54) {
						countdown += countdown < 100 ? 10 : 0;
					}
				}
				break;
			// In game
			case 20:
				if (keyCode == -6) {
					if (phase3 == 1 || phase3 == 3) {
						setScreen(1, 0);
						if (aimState > 0) {
							bonusEarned = true;
						}
					}
					stopMovement();
				} else if (keyCode == -7) {
					setScreen(7, 0);
					if (aimState > 0) {
						bonusEarned = true;
					}
					stopMovement();
				} else if (phase3 == 1 && player.state != 4 && player.state != 3 && autoFire) {
					handleKeyGame(keyCode);
				}
				break;
			// Help
			case 40:
				if (keyCode == -7) {
					setScreen(lastSubState, cursor);
				} else if (keyCode == -2 || keyCode == 56) {
					helpScroll += helpScroll < 28 ? 1 : 0;

				} else if (keyCode == -1 || keyCode == 50) {
					helpScroll -= helpScroll > 0 ? 1 : 0;
				}
				break;
			case 45:
				if (keyCode == -7) setScreen(lastSubState, cursor);
				break;
			case 60:
				if (keyCode == -7) gameState = errorReturnState;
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
		bonusScore = keyCode;
		deadline = currentMillis();
	}

	/**
	 * Handles a held key like a new press once the key cooldown has run out.
	 */
	protected final void keyRepeated(int keyCode) {
		if (keyCooldown == 0) handleKey(keyCode);
	}

	private void stopMovement() {
		if (phase3 == 1 && player != null) {
			steer = 0;
			facingRight = false;
			player.moveCounter = 0;
			if (player.state == 1) {
				player.state = 0;
			}
			if (player.state != 4) {
				player.setSpeedX(0);
			}
		}
	}

	private void handleKeyGame(int keyCode) {
		switch (keyCode) {
		case 53:
		case -5:
			if (player.facing == 5 && steer < 0 && player.platformIndex >= 0 && platforms[player.platformIndex][6] == 1) {
				player.platformIndex = -1;
				break;
			}
			jump();
			break;
		case 54:
		case -4:

			player.heading = 0x5;
			if (player.state == 1 || player.state == 0) {
				player.state = 1;
			}
			// Speed is in 10-bit fixed point, so animFrame 4 gives (5 + 2) << 10 = 7168.
			player.setSpeedX((5 + animFrame / 2) << 10);
			facingRight = true;
			// fireStart is -1 when no timing is running, so only the first move after a reset
			// records the frame.
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case 52:
		case -3:
			player.heading = 0x2;
			if (player.state == 1 || player.state == 0) {
				player.state = 1;
			}
			player.setSpeedX(-(5 + animFrame / 2) << 10);
			facingRight = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case -2:
		case 56:
			// A second press within 300 ms leaves a platform marked in column 6
			final long deltaTime = currentMillis() - deadline;
			// deadline and bonusScore still hold the previous press here, because handleKey
			// updates them only after this method returns.
			if (deltaTime < 300
					&& (bonusScore == -2 || bonusScore == 56)) {
				if (player.platformIndex >= 0 && platforms[player.platformIndex][6] == 1) {
					player.platformIndex = -1;
				}
			} else {
				steer = -90;
				if (fireStart == -1) fireStart = frameCounter;
			}
			break;
		case -1:
		case 50:
			// A second press within 300 ms jumps
			final long deltaTime2 = currentMillis() - deadline;
			if (deltaTime2 < 300 && (bonusScore == -1 || bonusScore == 50)) jump();
			else {
				steer = 90;
				if (fireStart == -1) fireStart = frameCounter;
			}
			break;
		case 35:
			dropBomb();
			break;
		case 42:
			swapBuffers();
			break;
		case 48:
			if (active) {
				fireStart = -1;
				active = false;
			} else {
				fireStart = frameCounter;
				active = true;
			}
			break;
		case 49:
			steer = 32;
			player.heading = 0x2;
			if (player.platformIndex >= 0) player.state = 1;
			player.setSpeedX(-(5 + animFrame / 2) << 10);
			facingRight = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case 51:
			steer = 32;
			player.heading = 0x5;
			if (player.platformIndex >= 0) player.state = 1;
			player.setSpeedX((5 + animFrame / 2) << 10);
			facingRight = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case 55:
			steer = -32;
			player.heading = 0x2;
			if (player.platformIndex >= 0) player.state = 1;
			player.setSpeedX(-(5 + animFrame / 2) << 10);
			facingRight = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		case 57:
			steer = -32;
			player.heading = 0x5;
			if (player.platformIndex >= 0) player.state = 1;
			player.setSpeedX((5 + animFrame / 2) << 10);
			facingRight = true;
			if (fireStart == -1) fireStart = frameCounter;
			break;
		}
	}

	/**
	 * Stops the player's movement when a movement key is released.
	 */
	protected final void keyReleased(int keyCode) {
		switch (gameState) {
		case 20:
			if (player == null) return;
			if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56) {
				steer = 0;
			} else if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
				player.moveCounter = 0;
				if (player.state == 1) player.state = 0;
				if (player.state != 4) player.setSpeedX(0);
				facingRight = false;
			} else if (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57) {
				steer = 0;
				player.moveCounter = 0;
				if (player.state == 1) player.state = 0;
				if (player.state != 4) player.setSpeedX(0);
				facingRight = false;
			}
			break;
		}
	}

	private void jump() {
		// && binds tighter than ||, so a player on a platform can always jump, and the
		// isOnPlatform test applies only when phase2 is 2.
		if (player.platformIndex >= 0 || phase2 == 2 && isOnPlatform()) {
			player.jumpTimer = 0;
			player.state = 2;
		} else if (phase2 == 2 && (player.state != 2 || player.getSpeedY() > 0)) {
			gameOver = true;
		}
	}

	private boolean isOnPlatform() {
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
				final int platformY = Collision.interpolateY(platforms[i][0], platforms[i][1], platforms[i][3],
						platforms[i][4], playerX);
				if (playerY < platformY && platformY - playerY < 16) {
					return true;
				}
			}
		}
		return false;
	}

	private void dropBomb() {
		if (bombCooldown == 0 && ammo > 0 && player.state != 4) {
			bombCooldown = 10;
			ammo--;
			blinkTimer = 5;
		}
	}

	private void swapBuffers() {
		// dirByte must be 0 before a swap, and the swap sets it to 6, so swaps cannot repeat while
		// it is nonzero.
		if (dirByte == 0) {
			final int t = cameraX;
			cameraX = bombs;
			bombs = t;
			dirByte = 6;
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
	 * Returns a random int in the range [0, i).
	 */
	public static int randomBelow(final int i) {
		// Shifting left then unsigned right clears the sign bit, so the remainder is never
		// negative; i must be positive or the modulo throws ArithmeticException.
		return (random.nextInt() << 1 >>> 1) % i;
	}

	/**
	 * Returns a random int in the range [i0, i1].
	 */
	public static int randomRange(final int i0, final int i1) {
		// The span is i1 + 1 - i0, so randomRange(3, 5) returns 3 + n % 3, which is 3, 4 or 5; i1
		// must not be below i0.
		return i0 + (random.nextInt() << 1 >>> 1) % (i1 + 1 - i0);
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


	private void enterTitle(final int phase) throws Exception {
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

			playerLayer = new Sprite(new Image[] {titleImages[2]});
			playerLayer.load("/title.act");
			titleActors = new Effect[5];
			for (int i = 0; i < titleActors.length; i++) {
				titleActors[i] = new Effect(playerLayer);
			}

			generateStars(64, 240, 320, 40);
		}
		titleActors[0].setAction(0x2, 0, (byte) 0, false, false);
		titleActors[1].setAction(0x2, 0, (byte) 1, false, false);
		titleActors[2].setAction(0x2, 0, (byte) 2, false, false);
		titleActors[3].setAction(0x2, 0, (byte) 3, false, false);
		titleActors[4].setAction(0x2, 0, (byte) 4, false, false);
		// Positions are in 10-bit fixed point
		for (int i = 0; i < titleActors.length; i++) {
			// 112 << 10 is 114688, meaning pixel 112.
			titleActors[i].setX(112<<10);
			titleActors[i].setY(127<<10);


		}
		titleActors[1].setX(0 << 10);
		titleActors[1].setY(278<<10);

		titleActors[2].setY( 47<<10);
		score = 0;
		resetCheatCode();
		this.phase = phase;
		loadSettings();

		gameState = 10;
	}

	private void drawTitle(final Graphics gc, final DirectGraphics directGraphics) {
		gc.drawImage(titleImages[0], 0, -31, 0x14);
		gc.drawImage(titleImages[1], 0, 320, Graphics.BOTTOM
				| Graphics.LEFT);
		// These index expressions always pick 3, 0, 2, 4 and 1, which sets the draw order.
		titleActors[0 == 0 ? 3 : 0 == 1 ? 2 : 3].paint(gc, directGraphics, 0, 0);
		if (titleActors[3].frame >= 7) {
			titleActors[0 == 0 ? 0 : 0 == 1 ? 1 : 0].paint(gc, directGraphics, 0, 0);
		}
		titleActors[0 == 0 ? 2 : 0 == 1 ? 0 : 2].paint(gc, directGraphics, 4, 0);
		if (score > 20) {
			titleActors[0 == 0 ? 4 : 0 == 1 ? 3 : 4].paint(gc, directGraphics, 0, 0);
		}
		titleActors[0 == 0 ? 1 : 0 == 1 ? 4 : 1].paint(gc, directGraphics, 0, 0);

		score += score < 100 ? 1 : 0;
		if (score > 0) {
			// getY returns whole pixels, so actor 2 drops from 47 to 127 in 10 px steps over 8
			// frames.
			titleActors[2].setY(Math.min(127, titleActors[2].getY()+10)<<10);
		}
		if (score > 30) {
			// The x step grows with score: at score 31 it is 48 px. The 0xf0 clamp makes the exact
			// x == 240 tests reachable.
			titleActors[1].setX(Math.min(0xf0, titleActors[1].getX()+(score - 25)*8)<<10);
		}



		if (titleActors[1].getX() == 240) {
			gc.setClip(0, 0, 240, 320);
			drawOutlinedText("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0443", 120, 306, 16775806, 35583, gc, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
	}

}
