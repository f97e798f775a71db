import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static long frameTime;
	static long frameCounter;

	private static final int BOSS_KIND = 31;

	private static Image[] images2;
	private int phase2;

	private int animFrame;
	private int auxCounter;

	private Actor player;
	private Vector enemies;
	private Sprite[] enemySprites;
	private byte[] enemyHealth;
	private byte actionIndex;

	private Actor boss;

	private short[][] platforms;
	private short[][] blockers;
	private short[][] flagMap;
	private short[][] cameraZones;
	private int auxValue;

	private static final byte MODE_IDLE = 0;
	private static final byte MODE_MOVE = 1;
	private static final byte MODE_STOP = 2;
	private static final byte MODE_CHANGE = 3;
	private static final byte MODE_DYING = 4;
	private static final byte MODE_ATTACK = 5;

	private void updateEntities() {
		actionIndex = 0;
		for (int i = 0; i < enemies.size(); i++) {
			Actor k = (Actor) enemies.elementAt(i);
			
			if (k.state == Actor.STATE_REMOVED) {
				// Step back after removing so the element that shifted into slot i is not skipped.
				enemies.removeElementAt(i);
				i--;
				continue;
			}
			
			// The active window is the 240-pixel-wide view, 320 - 80 pixels tall, with a 45-pixel
			// margin on every side. The boss kind is always processed wherever it is.
			if (k.kind == BOSS_KIND || (k.x() >= Camera.x - 45 && k.x() <= Camera.x + 240 + 45 && k.y() >= Camera.y - 45 && k.y() <= Camera.y + 320 - 80 + 45)) {
				k.state = Actor.STATE_ACTIVE;
				
			} else { //Enemy is far from the screen
				// Only actors that were already active are dropped when they leave the window, so
				// unactivated actors wait off screen. Kind 5 is never dropped.
				if (k.state == Actor.STATE_ACTIVE && k.kind != 5)
					k.state = Actor.STATE_REMOVED;
				continue;
			}
			
			switch (k.kind) {
			case 1:
			case 7:
				switch (k.mode) {
				case MODE_IDLE:
					if (k.animTimer == 0 || k.animId != 0)
						k.startAnim(2, 0, (byte)0, (k.heading == 5), false);
					k.setVelX(0);
					k.timer--;
					break;
				case MODE_MOVE:					
					if (k.animTimer == 0 || k.animId != 2)
						k.startAnim(2, 0, (byte)2, (k.heading == 5), false);
					k.timer--;
					break;
				case MODE_STOP:
					if (k.timer == 3) {
						if (k.animTimer == 0 || k.animId != 3) {
							k.startAnim(2, 0, (byte)3, (k.heading == 5), false);
							// The jump starts upward at 24 pixels per frame. target = -1 marks
							// "not landed", and the timer-2 branch waits until target is
							// non-negative.
							k.timer = 2;
							k.setVelY(-24 * 1024);
							k.target = -1;
						}
					} else if (k.timer == 2) {
						if (k.target >= 0) {
							k.timer = 1;
							k.startAnim(2, 0, (byte)5, (k.heading == 5), false);
						} else if (k.animTimer == 0 || k.animId != 4)
							k.startAnim(2, 0, (byte)4, (k.heading == 5), false);
					} else {
						k.timer = 0;
						k.setVelX(0);
					}
					break;
				case MODE_CHANGE:
					k.mode = k.defaultMode;
					break;
				case MODE_DYING:
					if (k.timer <= 0)
						explodeSprite(k, (byte)1);
					else if (k.animTimer == 0 || k.animId != 1) {
						k.startAnim(2, 0, (byte)1, (k.heading == 5), false);
						k.timer = 0;
					}							
					addPoints((k.kind == 1) ? 50 : 100);
					break;
				case MODE_ATTACK:
					explodeSprite(k, (byte)1);
					break;
				default:
					break;
				}
				break; 
			case 2:
				switch (k.mode) {
				case MODE_IDLE:
					if (k.animTimer == 0 || k.animId != 0)
						k.startAnim(2, 0, (byte)0, (k.heading == 5), false);
					k.setVelX(0);
					k.timer--;
					break;
				case MODE_MOVE:
					if (k.animTimer == 0 || k.animId != 1)
						k.startAnim(2, 0, (byte)1, (k.heading == 5), false);
					k.timer--;
					break;
				case MODE_CHANGE:
					k.setVelX(0);
					if (k.animTimer == 0 && k.animId == 3) { //animation finished
						k.mode = k.defaultMode;
						k.timer = 0;
						break;
					} else if (k.animTimer != 0 && k.animId == 3) //in transition
						break;
					
					k.startAnim(2, 0, (byte)3, (k.heading == 5), false);
					break;
				case MODE_DYING:
					k.setVelX(0);
					
					if (k.timer <= 0)
						explodeSprite(k, (byte)3);
					else if (k.animTimer == 0 || k.animId != 2) {
						k.startAnim(2, 0, (byte)2, (k.heading == 5), false);
						k.timer--;
					}	
					addPoints(200);
					break;
				case MODE_ATTACK:
					if (k.timer <= 7) {
						if (k.animTimer == 0 || k.animId != 2)
							k.startAnim(2, 0, (byte)2, (k.heading == 5), false);
						k.timer--;
					} else {
						if (k.animTimer == 0 && k.animId == 4) {
							k.startAnim(2, 0, (byte)2, (k.heading == 5), false);
							k.timer--;
						}
						
						if (k.animTimer == 0 || k.animId != 4)
							k.startAnim(2, 0, (byte)4, (k.heading == 5), false);
						
						spawnShot(k, (byte)4, -10 * 1024, 0, false, 0, 0, 0, 0, enemyHealth[k.kind]);
					}	
					k.setVelX(0);
					
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (k.mode) {
				case MODE_IDLE:
					if (player.mode == MODE_CHANGE || player.mode == MODE_DYING) {
						if (k.animTimer == 0 || k.animId != 3)
							k.startAnim(2, 0, (byte)3, (k.heading == 5), false);
						k.timer = 8;
					} else {				
						if (k.timer <= 0) {
							k.mode = MODE_ATTACK;
							k.timer = 5;
						} else if (k.animTimer == 0 || k.animId != 0)
							k.startAnim(2, 0, (byte)0, (k.heading == 5), false);
					}
					k.timer--;
					break;
				case MODE_CHANGE:
					k.mode = k.health > 0 ? MODE_IDLE : MODE_DYING;
					break;
				case MODE_DYING:
					explodeSprite(k, (byte)3);
					addPoints(150);
					break;
				case MODE_ATTACK:
					switch (k.timer) {
					case 1:
						if (k.animTimer == 0 && k.animId == 2) { //finish attack animation
							k.mode = MODE_IDLE;
							k.timer = 20;
						} else if (k.animTimer == 0 || k.animId != 2)
							k.startAnim(2, 0, (byte)2, (k.heading == 5), false);

						// Fixed point with 10 fractional bits. With animFrame 0 this is -21504 / 5
						// = -4300, about -4.2 pixels per frame.
						spawnShot(k, (byte)5, -(21 + animFrame * 4) * 1024 / 5, 0, true, 0, 0, 0, 0, enemyHealth[k.kind]);

						break;
					default:
						k.startAnim(2, 0, (byte)1, (k.heading == 5), false);
						k.timer--;
						break;
					}
					
					break;
				default:
					break;
				}
				k.setVelX(0);
				break;
			case 4:
				switch (k.mode) {
				// Falls through into case 1, so the animation check still runs this frame and the
				// explosion happens on the next one.
				case 3:
					k.mode = 4;
				case 1:
					if (k.animTimer == 0 || k.animId != 0)
						k.startAnim(2, 0, (byte)0, (k.heading == 5), false);
					break;
				case 4:
					explodeSprite(k, (byte)1);
					addPoints(50);
					break;
				default:
					break;
				}
				
				// data[0] picks the flight pattern. In pattern 1, data[2] is the cruise height,
				// approached by 800 fixed-point units per frame.
				switch (k.data[0]) {
				case 1:
					k.setVelX(((k.heading == 2) ? -8 : 8) * 1024);
					k.setVelY(k.velY() - animFrame * 1024);
					if (k.y() < k.data[2])
						k.setVelY(k.velY() + 800);
					else if (k.y() > k.data[2])
						k.setVelY(k.velY() - 800);
					break;
				case 2:
					k.setVelX(((k.heading == 2) ? -10 : 10) * 1024);
					k.setVelY((-10 - animFrame) * 1024);
					break;
				case 3:
					k.setVelX(((k.heading == 2) ? -18 : 18) * 1024);
					k.setVelY((18 - animFrame) * 1024);
					break;
				}
				
				break;
			case 5:
				switch (k.mode) {
				case MODE_IDLE: {
					int frame = 0;
					if (k.heading == 0)
						frame = 0;
					else if (k.heading == 45)
						frame = 1;
					else if (k.heading == 90)
						frame = 3;
					
					k.startAnim(2, 0, (byte)frame, k.flipX, k.flipY);
					break;
				}
				case MODE_MOVE: {
					int frame = 12;
					if (k.defaultMode == 5) {
						if (k.heading == 0)
							frame = 12;
						else if (k.heading == 45)
							frame = 14;
						else if (k.heading == 90)
							frame = 15;
					} else if (k.defaultMode == 0) {
						if (k.heading == 0)
							frame = 16;
						else if (k.heading == 45)
							frame = 17;
						else if (k.heading == 90)
							frame = 19;
					}
					
					if (k.animTimer == 0 && k.animId == frame) { //transition finished
						k.mode = k.defaultMode;
						break;
					} else if (k.animTimer != 0 && k.animId == frame) { //transition is going on
						break;
					}

					k.startAnim(2, 0, (byte)frame, k.flipX, k.flipY);				
					break;
				}
				case MODE_DYING:
					explodeSprite(k, (byte)3);
					addPoints(200);
					break;
				case MODE_ATTACK: {
					final byte ANIM_PROJECTILE = (byte)getAnimationIndex(k);
					// With animFrame 0 this is -36 / 5 = -7, before scaling by the heading's cos
					// and sin.
					int projectileMove = -(36 + animFrame * 4) / 5;
					
					spawnShot(k, (byte)4, projectileMove * Trig.cos(k.heading), projectileMove * Trig.sin(k.heading), false, 0, 0, 0, 0, enemyHealth[k.kind]);
									
					if (k.animTimer == 0 || k.animId != ANIM_PROJECTILE)
						k.startAnim(2, k.variant, ANIM_PROJECTILE, k.flipX, k.flipY);
					break;
				}
				default:
					break;
				}
				// The vertical velocity is rewritten every frame, so kind 5 only counters
				// animFrame.
				k.setVelY(-animFrame * 1024);
				break;
			case 8:
				switch (k.mode) {
				case 1:
					if (k.counter == 0) {
						if (k.velY() > 1024) {
							k.startAnim(2, 0, (byte)2, false, false);
						} else if (k.animTimer == 0 || k.animId != 1) {
							k.startAnim(2, 0, (byte)1, false, false);
						}
					} else {
						if (k.animTimer == 0 || k.animId != 0) {
							k.startAnim(2, 0, (byte)0, false, false);
						}	
					}				
					
					break;
				case 3:
					k.mode = k.health > 0 ? (byte)1 : (byte)4;
					break;
				case 4: //dead
					// Killing kind 8 in phase2 4 rewrites blocker 9, the first two camera zones
					// and the last flag map entry, and awards 800 extra points.
					if (phase2 == 4) {
						blockers[9] = new short[] { 720, 0, 720, 1500 };
						cameraZones[0] = new short[] { 930, 0, 270, 240, 5 };
						cameraZones[1] = new short[] { 720, 0, 300, 270, 5 };
						flagMap[flagMap.length - 1] = new short[] { 720, 0, 720 + 480, 0 };
						addPoints(800);
					}
					
					explodeSprite(k, (byte)3);
					addPoints(400);
					break;
				default:
					break;
				}
				
				break;
			case 9:
				switch (k.mode) {
				case 1:
					if (k.animTimer == 0 || k.animId != 0)
						k.startAnim(2, 0, (byte)0, (k.heading == 5), false);
					break;
				case 3:
					k.mode = k.health > 0 ? (byte)1 : (byte)4;
					break;
				case 4: //dead
					explodeSprite(k, (byte)3);
					addPoints(600);
					break;
				default:
					break;
				}
				break;
			case 10:
				switch (k.mode) {
				case 1:
					if (k.animTimer == 0)
						k.startAnim(2, 0, (byte)0, false, false);
					break;
				case 3:
					k.mode = k.health > 0 ? (byte)1 : (byte)4;
					break;
				case 4: //dead
					explodeSprite(k, (byte)1);
					addPoints(40);
					break;
				default:
					break;
				}
				break;
			case 21:
				switch (k.mode) {
				case 1:
					if (k.animTimer == 0 || k.animId != 21)
						k.startAnim(2, 0, (byte)21, false, false);
					
					
					k.setVelX(-2 * 1024);
					break;
				case 2:
					if (k.animTimer == 0 || k.animId != 20)
						k.startAnim(2, 0, (byte)20, false, false);
					break;
				case 3:
					k.mode = k.health > 0 ? (byte)1 : (byte)4;
					break;
				case 4: //dead
					explodeSprite(k, (byte)1);
					addPoints(10);
					break;
				default:
					break;
				}
				break;
			case 31:
				switch (k.mode) {
				case 1:
					if (k.health > 0) {
						if (k.animTimer == 0 || k.animId != 2)
							k.startAnim(2, 0, (byte)2, false, false);
					} else {
						if (k.animTimer == 0 || k.animId != 5)
							k.startAnim(2, 0, (byte)5, false, false);
					}
					
					break;
				case 3:
					k.mode = k.defaultMode;
					break;
				case 4: //dead
					k.health = 0;
					// Debris appears at the centre of the actor's box.
					spawnDebris(k.x() + (k.left(true) + k.right(true)) / 2, k.y() + (k.top(true) + k.bottom(true)) / 2, 1);
					
					k.mode = 1;
					addPoints(100);
					break;
				case 5:
					if (k.health > 0) {
						if (k.animId != 4)
							k.startAnim(2, 0, (byte)4, false, false);
						else if (k.animTimer == 0)
							k.mode = 1;
						
						spawnShot(k, (byte)5, -10 * 1024, 0, true, 0, 0, 0, 0, 15);
					} else {
						if (k.animId != 10)
							k.startAnim(2, 0, (byte)10, false, false);
						else if (k.animTimer == 0)
							k.mode = 1;
					}
					break;
				default:
					k.mode = 1;
					break;
				}
				
				// The boss kind mirrors mode into defaultMode every frame. The orbit code below
				// reads defaultMode to hold the angle still while an attack is running.
				k.defaultMode = k.mode;
								
				k.setFixedX(k.fixedX() + k.velX());
				k.setFixedY(k.fixedY() + k.velY());
				k.setVelY(k.velY() - animFrame * 1024);
				break;
			default:
				break;
			}
			
			// The boss kind only takes damage while timer is 0, which is its orbiting phase.
			if (k.kind != BOSS_KIND || k.timer == 0)
				applyDamage(k, false);
					
			// Kinds 5 and BOSS_KIND skip this hit check. Kinds beyond enemyHealth fall back to 25
			// here, but the spawnShot calls above index enemyHealth[k.kind] directly, so those
			// kinds must be in range.
			if (k.kind != 5 && k.kind != BOSS_KIND && checkHit(k, k.kind < enemyHealth.length ? enemyHealth[k.kind] : 25, false)) {
				switch (k.kind) {
				case 1:
				case 7:
					k.mode = MODE_ATTACK;
					k.timer = 5;
					break;
				case 10:
					k.mode = 4;
					break;
				}
			}
			
			// Flying kinds pass false for both collision flags.
			boolean flag = k.kind != 4 && k.kind != 8 && k.kind != 9 && k.kind != 10 && k.kind != 31;
			moveWithCollisions(k, true, flag, flag);
			
			switch (k.kind) {
			case 1:
				if (k.mode != 4) {
					if (k.heading == 0)
						k.heading = (byte)((k.x() > player.x()) ? 2 : 5);
					
					int tmp = findLinkedIndex(k);

					if (k.mode == 1 && tmp < 0) {
						// -3 means the way is blocked, so turn round before jumping.
						if (tmp == -3)
							k.heading = (short)((k.heading == 2) ? 5 : 2);
						
						k.mode = 2;
						k.timer = 3;
						k.setVelX(((k.heading == 2) ? -9 : 9) * 1024);						
					} else if (k.timer <= 0) { //move time
						k.mode = 1;
						k.timer = 18;
						k.setVelX(((k.heading == 2) ? -9 : 9) * 1024);
					}
				}
				break;
			case 2:
				if (k.mode != 4) {
					k.heading = (byte)((k.x() > player.x()) ? 2 : 5);
				
					if (k.timer <= 0) {
						// When timer runs out, the first 60 frames of every 100-frame cycle choose
						// an attack.
						if (((frameCounter) % 100) < 60) { //attack
							k.mode = MODE_ATTACK;
							k.setVelX(0);
							k.timer = 8;
						} else if (Math.abs(k.x() - player.x()) < 70) {
							k.mode = 1;
							k.setVelX(((k.heading == 2) ? 4 : -4) * 1024);
							k.timer = 7;
						} else if (Math.abs(k.x() - player.x()) > 70) {
							k.mode = 1;
							k.setVelX(((k.heading == 2) ? -4 : 4) * 1024);
							k.timer = 5;
						} else if (randomBelow(5) == 0) { //stop for a moment
							k.mode = 0;
							k.timer = 10;
						}
					}
				}
				break;				
			case 3:
				if (k.mode != MODE_DYING)
					k.heading = (byte)((k.x() > player.x()) ? 2 : 5);
				break;
			case 5: {
				int hdlx = Math.abs(k.x() - player.x());
				// Aims at the player's first frame offset plus 6, or 38 above minus 6 when the
				// frame has no offsets.
				int hdly = Math.abs(k.y() - (player.y() + 6 + ((player.sprite.frameOffsets[player.frame] != null) ? player.sprite.frameOffsets[player.frame][0][1] : -38)));
				
				if (k.mode == MODE_IDLE) { //check if we can see the player
					// Sight range is six half-screens on each axis.
					if (hdlx <= Camera.halfW * 6 && hdly <= Camera.halfH * 6) {						
						k.defaultMode = MODE_ATTACK;
						k.mode = MODE_MOVE;
					}
				} else if (k.mode == MODE_ATTACK) { //check if we lost the player
					if (hdlx <= Camera.halfW * 6 && hdly <= Camera.halfH * 6) {				
						int pos_abs = 0;
						
						int offset = 45;
						
						if (k.heading == 0) {
							pos_abs = k.flipX ? 0 : 180;
						} else if (k.heading == 45) {
							if (k.flipX)
								pos_abs = k.flipY ? 360 - offset : offset;
							else
								pos_abs = k.flipY ? 225 : 180 - offset;
						} else if (k.heading == 90) {
							pos_abs = k.flipY ? 270 : 90;
						}
						
						//Direction towards the player
						int plr_pos = 0;
						
						// An axis counts as dominant only when its distance is more than twice the
						// other; otherwise one of the four diagonals is used.
						if (hdlx > hdly * 2) {
							plr_pos = (k.x() < player.x()) ? 0 : 180;
						} else if (hdly > hdlx * 2) {
							// 270 when the player has the larger y, 90 when the player has the
							// smaller or equal y.
							plr_pos = (k.y() < player.y()) ? 270 : 90;
						} else {
							//diagonal directions
							if (k.x() < player.x()) { //right
								plr_pos = (k.y() < player.y()) ? 360 - offset : offset;
							} else { //left
								plr_pos = (k.y() < player.y()) ? 225 : 180 - offset;
							}
						}
						
						if (plr_pos != pos_abs) {
							// Turns only on odd frames, so each 45-degree step takes two frames.
							if (frameCounter % 2 != 0)
								break;
							
							//turn one 45 degree step towards the player
							if (Math.abs(plr_pos - pos_abs) > 180) {
								plr_pos = (plr_pos > pos_abs) ? pos_abs - offset : pos_abs + offset;
							} else {
								plr_pos = (plr_pos > pos_abs) ? pos_abs + offset : pos_abs - offset;
							}
							
							plr_pos %= 360;
							
							if (plr_pos < 0)
								plr_pos += 360;
							
							//Get heading
							k.heading = (byte)((plr_pos == 0 || plr_pos == 180) ? 0 : ((plr_pos == 90 || plr_pos == 270) ? 90 : 45));
							k.flipX = (plr_pos > 270 || plr_pos < 90);
							k.flipY = (plr_pos > 180);

							byte frame = getAnimationIndex(k);
							
							k.startAnim(2, k.variant, frame, k.flipX, k.flipY);
						}
					} else {						
						k.defaultMode = MODE_IDLE;
						k.mode = MODE_MOVE;
					}
				}
				break;
			}
			case 7:
				if (k.mode != MODE_DYING) {
					if (k.heading == 0 || (frameCounter % 10) == 0)
						k.heading = (byte)((k.x() > player.x()) ? 2 : 5);

					int tmp = findLinkedIndex(k);

					// Any result below platforms.length, every negative one included, triggers the
					// jump. Kind 1 jumps only on negative results.
					if (k.mode == 1 && tmp < platforms.length) {
						if (tmp == -3)
							k.heading = (short)((k.heading == 2) ? 5 : 2);
						
						k.mode = 2;
						k.timer = 3;
						k.setVelX(((k.heading == 2) ? -8 : 8) * 1024);						
					} else if (k.timer <= 0) {
						if ((k.x() > Camera.x - 15 && k.x() < Camera.x) || ((k.x() > Camera.x + 240 && k.x() < Camera.x + 240 + 15))) {
							k.mode = 2;
							k.timer = 3;
							k.setVelX(((k.heading == 2) ? -8 : 8) * 1024);	
						} else if (randomBelow(100) < 50) {
							k.mode = 1;
							k.timer = 18;
							k.setVelX(((k.heading == 2) ? -8 : 8) * 1024);
						} else if (randomBelow(100) < 70) {
							k.mode = 2;
							k.timer = 3;
							k.setVelX(((k.heading == 2) ? -8 : 8) * 1024);
						} else {
							k.mode = 0;
							k.timer = 2;
							k.setVelX(0);
						}
					}					
				}
				break;
			case 8: //fly along a fixed path relative to the camera
				// Waypoints are offsets from the camera, so the path scrolls with the view. timer
				// indexes both arrays and wraps to 0 after the last of 20 entries.
				short[] data = new short[] { 135, 90, 71, 83, 114, 135, 155, 177, 204, 206, 135, 90, 71, 83, 114, 135, 155, 177, 204, 206 };
				short[] xy = new short[] { 120, 100, 121, 143, 143, 120, 80, 51, 30, 120, 120, 140, 119, 97, 97, 120, 160, 189, 210, 120 };
				
				int sx = Camera.x + data[k.timer], sy = Camera.y + xy[k.timer];
				
				int d = Trig.square(k.x() - sx) + Trig.square(k.y() - sy);
				int total = Trig.sqrt(d);
				
				// An actor counts as arrived within 12 pixels of Manhattan distance. Otherwise it
				// moves straight at the waypoint.
				if ((Math.abs(k.x() - sx) + Math.abs(k.y() - sy)) < 12) {
					if (k.timer < data.length - 1)
						k.timer++;
					else
						k.timer = 0;
				} else {
					int move = 14;
					// Speed is 14 pixels per frame along the line. For example, dx 30, dy 40,
					// total 50 gives velX 8 and velY 11 (14 * 40 / 50 = 11.2, truncated), each
					// shifted to fixed point.
					k.setVelX(move * (sx - k.x()) / total << 10);
					k.setVelY(move * (sy - k.y()) / total << 10);
				}
				
				// Fires downward every 10th frame while rising through the upper part of the view.
				if (k.velY() < 0 && ((frameCounter) % 10 == 0) && k.y() < Camera.y + 120 + 15) {					
					spawnShot(k, (byte)5, 0, 8 * 1024, false, 0, 0, 0, 0, enemyHealth[k.kind]);
				}
				
				break;
			case 9:
				// Kind 9 uses timer as a phase: above 20 it moves on x, from 6 to 20 it wanders,
				// and below 6 it parks inside data[0]..data[0] + data[2].
				if (k.timer > 20) { //move on x
					k.setVelX((k.data[0] > 120) ? 4 * 1024 : -4 * 1024);
				} else if (k.timer < 6) { //stop
					if (k.x() < k.data[0]) {
						k.setVelX(4 * 1024);
					} else if (k.x() > k.data[0] + k.data[2]) {
						k.setVelX(-4 * 1024);
					} else {
						if (k.timer == 4) { //spawn a projectile
							Actor laser = new Actor(enemySprites[10]);
							
							laser.target = -1;
							// The shot starts at the centre of the first box of the current frame,
							// mirrored by the flips.
							short x = (short)(k.sprite.frameBoxes[k.frame][0][0] + k.sprite.frameBoxes[k.frame][0][2] / 2);
							short y = (short)(k.sprite.frameBoxes[k.frame][0][1] + k.sprite.frameBoxes[k.frame][0][3] / 2);
							
							x = (short)(k.x() + (k.flipX ? -x : x));							
							y = (short)(k.y() + (k.flipY ? -y : y));
							
							laser.setFixedX(x << 10);
							laser.setFixedY(y << 10);
							laser.kind = 10;
							laser.health = 1;
							laser.mode = 1;
							laser.timer = 0;							
							// The new element lies past index i, so this loop updates it in the
							// same frame.
							enemies.addElement(laser);
						}
						
						k.setVelX(0);
						k.timer++;
					}
				} else {
					if (((frameCounter) % 10) == 0) {
						// Random step of -1, 0 or 1 pixel on each axis, re-rolled every 10th frame
						// and clamped back into the data box.
						k.setVelX((-1 + randomBelow(3)) << 10);
						k.setVelY((-1 + randomBelow(3)) << 10);
						
						if (k.x() > k.data[0] + k.data[2])
							k.setVelX(-1024);
						else if (k.x() < k.data[0])
							k.setVelX(1024);
						
						if (k.y() > (k.data[1] + k.data[3]))
							k.setVelY(-1024);
						else if (k.y() < k.data[1])
							k.setVelY(1024);
					}
					
					k.timer++;
				}
				
				k.setVelY(k.velY() - animFrame * 1024);
				break;
			case 10: //projectile homing on the player
				// While timer is positive the shot flies ballistically. After that it homes at 3
				// pixels per frame on a point 8 pixels above the player's y.
				if (k.timer > 0) {
					k.setFixedX(k.fixedX() + k.velX());
					k.setFixedY(k.fixedY() + k.velY());
					k.setVelY(k.velY() - animFrame * 1024);
					k.timer--;
				} else {
					int yoff = -8;
					int dx = player.x() - k.x();
					int dy = player.y() + yoff - k.y();
					int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
					
					int speed = 3 * 1024;
					k.setVelX((speed * dx) / dist);
					k.setVelY((speed * dy) / dist - animFrame * 1024);
				}
				break;
			case 21:
				if (k.mode != 4 && k.target >= 0)
					k.mode = 1;
				break;
			case BOSS_KIND: {
				// Boss orbit: while timer is 0, sit 120 units from the boss and step the angle 5
				// degrees down per frame. After 36 steps, timer = -12 starts the regroup phase.
				if (k.timer == 0) { //circle around the boss
					k.setVelX(0);
					k.setVelY(0);
					
					if (k.counter <= 36) {
						// Counter values 1 and 19 trigger an attack, giving two attacks per orbit.
						if ((k.counter % 18) == 1)
							k.mode = MODE_ATTACK;						
					
						k.setFixedX(boss.fixedX() + 120 * Trig.cos(k.heading));
						k.setFixedY(boss.fixedY() + 120 * Trig.sin(k.heading));
						
						if (k.defaultMode != MODE_ATTACK) {
							k.counter++;						
							k.heading -= 5;
							if (k.heading < 0)
								k.heading += 360;
							k.heading %= 360;
						}
					} else {
						k.timer = -12;
					}
				} else if (k.timer > 0) {
					k.timer--;
					
					if (k.timer == 0)
						k.counter = 0;
					
					if (k.timer < 5) {
						k.setVelX(0);
						k.setVelY(0);
					}
				} else if (k.timer < 0) {
					// Counts up toward -1 and then holds there. Only a positive timer set
					// elsewhere leads back to the orbit.
					k.timer += (k.timer < -1) ? 1 : 0;
					
					// From -7 to -2 the actor moves 7 pixels per frame toward the boss on each
					// axis, and it is still otherwise.
					if (k.timer >= -7 && k.timer < -1) {
						k.setVelX(((k.x() > boss.x()) ? -7 : 7) << 10);
						k.setVelY(((k.y() > boss.y()) ? -7 : 7) << 10);
					} else {
						k.setVelX(0);
						k.setVelY(0);
					}
				}
				break;
			}
			default:
				break;
			}
			
			// Counts only actors that passed the on-screen check this frame, because the
			// off-screen branch continues before reaching here.
			actionIndex++;
		}			
	}	
}
