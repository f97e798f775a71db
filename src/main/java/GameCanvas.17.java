import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas on a 240 by 320 screen. effects holds the player's shots and bullets the
 * enemies' shots, both advanced by updateBullet. debris and entities hold effects that are dropped
 * after their last frame.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int CONFIG_VALUE;
    private static Image[] images;
    static long frameCounter;
    static byte gameState;
    private static Image[] images2;
    private static int levelIndex;
    private int phase2;
    private int aimState;
    private int extraState;
    private Sprite hud;
    private Sprite actorB;
    private Vector debris;
    private Vector entities;
    private Sprite actorC;
    private Actor player;
    private byte blinkTimer;
    private byte steer;
    private boolean facingRight;
    private boolean active;
    private long fireFrame;
    private Vector effects;
    private Vector bullets;
    private byte subState;
    private Sprite bossSprite;
    private Actor boss;
    private byte stepIndex;
    private short[][] flagMap;
    private short[][] platforms;
    private short[][] cameraZones;
    private int lastExitIndex;
    private short cameraTargetX;
    private int scrollValue;
    private int cameraOffset2;
    private int fallOffset;
    private int fallSpeed;
    private int roundNumber;
    private Sprite detailLayer;
    private byte actionIndex;
    private byte bossTimer;

    /**
     * Tests the player's first attack box of the current frame against the attacker's attack
     * boxes, and with includeHurt also its hurt boxes. Returns true on any overlap, even when no
     * damage is dealt because the player is blinking or in state 3 or 4. Returns false when the
     * player has no box this frame or the attacker is in state 4.
     */
    private boolean checkHit(Actor attacker, int damage, boolean includeHurt) {
        if (player.data.attackBoxes[player.frame] == null || attacker.state == 4) {
            return false;
        }
        short[] ownBox = player.data.attackBoxes[player.frame][0];

        if (attacker.data.attackBoxes[attacker.frame] != null) {
            for (int i = 0; i < attacker.data.attackBoxes[attacker.frame].length; i++) {
                if (attacker.data.attackBoxes[attacker.frame][i] != null) {
                    short[] box = attacker.data.attackBoxes[attacker.frame][i];
                    // A flipped box is mirrored about the actor's x, so offset 4 with width 10
                    // becomes -14 and still spans 10 px, now on the other side.
                    if (Collision.overlaps(player.getX() + (player.flipX ? -ownBox[0] - ownBox[2] : (int) ownBox[0]), player.getY() + ownBox[1], ownBox[2], ownBox[3], attacker.getX() + (attacker.flipX ? -box[0] - box[2] : (int) box[0]), attacker.getY() + box[1], box[2], box[3])) {
                        if (blinkTimer == 0 && player.state != 3 && player.state != 4) {
                            applyDamage2(damage);
                        }
                        return true;
                    }
                }
            }
        }

        if (!includeHurt || attacker.data.hurtBoxes[attacker.frame] == null) {
            return false;
        }
        for (int a = 0; a < attacker.data.hurtBoxes[attacker.frame].length; a++) {
            if (attacker.data.hurtBoxes[attacker.frame][a] != null) {
                short[] box = attacker.data.hurtBoxes[attacker.frame][a];
                if (Collision.overlaps(player.getX() + (player.flipX ? -ownBox[0] - ownBox[2] : (int) ownBox[0]), player.getY() + ownBox[1], ownBox[2], ownBox[3], attacker.getX() + (attacker.flipX ? -box[0] - box[2] : (int) box[0]), attacker.getY() + box[1], box[2], box[3])) {
                    if (blinkTimer == 0 && player.state != 3 && player.state != 4) {
                        applyDamage2(damage);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void fireWeapon(int weapon) {
        // Positions are fixed point with 10 fractional bits, 1024 units per pixel, hence the
        // shifts. Shots start at the center of the first hurt box of the player's frame, mirrored
        // when flipped. A fireFrame below 0 means not firing.
        if (player.data.hurtBoxes[player.frame] != null && fireFrame >= 0L) {
            short centerX = (short) (player.data.hurtBoxes[player.frame][0][0] + player.data.hurtBoxes[player.frame][0][2] / 2);
            short centerY = (short) (player.data.hurtBoxes[player.frame][0][1] + player.data.hurtBoxes[player.frame][0][3] / 2);
            short x = (short) (player.getX() + (player.flipX ? -centerX : (int) centerX));
            short y = (short) (player.getY() + centerY);
            int tilt = getTilt();
            switch (weapon) {
                case 0:
                    // Fire rate counts from fireFrame: the first shot comes on the frame after it,
                    // then every 2nd frame here. Weapons 2, 3 and 4 fire every 4th, 5th and 11th
                    // frame.
                    if (frameCounter % 2L == (fireFrame + 1L) % 2L) {
                        int speed = 19;
                        Bullet shot = Bullet.create(hud, (short) 0, x << 10, y << 10);
                        shot.power = 1;
                        shot.setVelX(speed * MathUtil.cos(tilt));
                        shot.setVelY(-speed * MathUtil.sin(tilt));
                        // The player's horizontal travel this frame is added before mirroring, so
                        // it always speeds the shot up whichever way the player moved. A vertical
                        // shot, with x speed 0, gets none.
                        shot.setVelX(shot.getVelX() + (shot.getVelX() == 0 ? 0 : Math.abs(player.getX() - player.getPrevX()) << 10));
                        shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                        effects.addElement(shot);
                    }
                    break;
                case 1:
                    if (frameCounter % 2L == (fireFrame + 1L) % 2L) {
                        int speed = 28;
                        for (int n = 0; n < 3; n++) {
                            // Three shots spaced 15 raw units per step along the aiming direction.
                            Bullet shot = Bullet.create(hud, (short) 1, (x << 10) + (player.flipX ? -1 : 1) * 15 * n * MathUtil.cos(tilt),
                                    (y << 10) - 15 * n * MathUtil.sin(tilt));
                            shot.power = 1;
                            shot.setVelX(speed * MathUtil.cos(tilt));
                            shot.setVelY(-speed * MathUtil.sin(tilt));
                            shot.setVelX(shot.getVelX() + (shot.getVelX() == 0 ? 0 : Math.abs(player.getX() - player.getPrevX()) << 10));
                            shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                            effects.addElement(shot);
                        }
                    }
                    break;
                case 2:
                    if (frameCounter % 4L == (fireFrame + 1L) % 4L) {
                        int speed = 24;
                        // five shots fanned out around the aiming angle
                        for (int spread = -20; spread <= 20; spread += 10) {
                            Bullet shot = Bullet.create(hud, (short) 12, x << 10, y << 10);
                            shot.power = 1;
                            shot.setVelX(speed * MathUtil.cos(tilt + spread));
                            shot.setVelY(-speed * MathUtil.sin(tilt + spread));
                            shot.setVelX(shot.getVelX() + (Math.abs(player.getX() - player.getPrevX()) << 10));
                            shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                            effects.addElement(shot);
                        }
                    }
                    break;
                case 3:
                    if (frameCounter % 5L == (fireFrame + 1L) % 5L) {
                        int speed = 20;
                        Bullet shot = Bullet.create(hud, (short) 2, x << 10, y << 10);
                        shot.power = 8;
                        shot.setVelX(speed * MathUtil.cos(tilt));
                        shot.setVelY(-speed * MathUtil.sin(tilt));
                        shot.setVelX(shot.getVelX() + (shot.getVelX() == 0 ? 0 : Math.abs(player.getX() - player.getPrevX()) << 10));
                        shot.setVelX(player.flipX ? -shot.getVelX() : shot.getVelX());
                        effects.addElement(shot);
                    }
                    break;
                case 4:
                    if (frameCounter % 11L == (fireFrame + 1L) % 11L) {
                        Bullet shot = Bullet.createBeam((short) 3, x << 10, y << 10, x << 10, y << 10, 8, player);
                        shot.power = 2;
                        aimBeam(shot, tilt, x, y);
                        effects.addElement(shot);
                    }
                    break;
                default:
                    break;
            }
        }
        // With no input held, fireFrame -1 blocks the branch above until it is set again.
        if (!active && steer == 0 && !facingRight) {
            fireFrame = -1L;
        }
    }

    public void spawnEnemyShot(Actor shooter, byte type, int velX, int velY, boolean aimed, int boxIndex, int offsetX, int offsetY, int timer, int power) {
        if (shooter.data.hurtBoxes[shooter.frame] != null && shooter.data.hurtBoxes[shooter.frame].length > 0) {
            // boxIndex must be below the frame's hurt box count; only emptiness is checked.
            short centerX = (short) (shooter.data.hurtBoxes[shooter.frame][boxIndex][0] + shooter.data.hurtBoxes[shooter.frame][boxIndex][2] / 2 + offsetX);
            short centerY = (short) (shooter.data.hurtBoxes[shooter.frame][boxIndex][1] + shooter.data.hurtBoxes[shooter.frame][boxIndex][3] / 2 + offsetY);
            short x = (short) (shooter.getX() + (shooter.flipX ? -centerX : (int) centerX));
            short y = (short) (shooter.getY() + (shooter.flipY ? -centerY : (int) centerY));
            if (type == 3) {
                // The beam runs from the muzzle to the 240 by 320 screen edge in the sign's
                // direction, or keeps the muzzle's own x or y when that velocity component is 0.
                Bullet shot = Bullet.createBeam((short) type, x << 10, y << 10, (velX == 0 ? (int) x : velX < 0 ? Camera.camX : Camera.camX + 240) << 10,
                        (velY == 0 ? (int) y : velY < 0 ? Camera.camY : Camera.camY + 320) << 10, timer, shooter);
                shot.power = (byte) power;
                bullets.addElement(shot);
            } else if (type == 7) {
                Bullet shot = Bullet.create(hud, (short) type, x << 10, y << 10);
                shot.setVelX(shooter.flipX ? -velX : velX);
                shot.setVelY(shooter.flipY ? -velY : velY);
                shot.timer = (byte) timer;
                shot.power = (byte) power;
                bullets.addElement(shot);
            } else {
                Sprite sprite = hud;
                if (type == 10) {
                    sprite = bossSprite;
                }
                Bullet shot = Bullet.create(sprite, (short) type, x << 10, y << 10);
                if (aimed) {
                    // aim at the player's body with the speed given by velX and velY
                    int aimOffset = player.data.attackBoxes[player.frame] != null && player.data.attackBoxes[player.frame][0] != null ? 6 + player.data.attackBoxes[player.frame][0][1]
                            : -32;
                    int dx = player.getX() - x;
                    int dy = player.getY() + aimOffset - y;
                    int dist = MathUtil.sqrt(MathUtil.square(dx) + MathUtil.square(dy));
                    // Speed is the length of (velX, velY) in whole pixels with fractions dropped:
                    // 3 and 4 px give 5 px, which is 5120.
                    int speed = MathUtil.sqrt(MathUtil.square(velX >> 10) + MathUtil.square(velY >> 10)) << 10;
                    shot.setVelX(speed * dx / dist);
                    shot.setVelY(speed * dy / dist);
                } else {
                    shot.setVelX(shooter.flipX ? -velX : velX);
                    shot.setVelY(shooter.flipY ? -velY : velY);
                }
                shot.timer = (byte) timer;
                shot.power = (byte) power;
                bullets.addElement(shot);
            }
        }
    }

    public void updateEffects() {
        for (int i = 0; i < effects.size(); i++) {
            if (updateBullet((Bullet) effects.elementAt(i))) {
                // Stepping back keeps the element that shifts into slot i from being skipped.
                effects.removeElementAt(i);
                i--;
            }
        }
    }

    public void updateBullets() {
        for (int i = 0; i < bullets.size(); i++) {
            if (updateBullet((Bullet) bullets.elementAt(i))) {
                bullets.removeElementAt(i);
                i--;
            }
        }
    }

    // returns true when the bullet is finished and has to be removed
    public boolean updateBullet(Bullet shot) {
        if (shot.type == 3) {
            // A beam ends when its timer runs out, when it has no owner, or when it belongs to the
            // player and the current frame has no hurt box to anchor it.
            if (shot.timer <= 0 || shot.owner == null || shot.owner == player && shot.owner.data.hurtBoxes[shot.owner.frame] == null) {
                return true;
            }
            // Beams follow their owner each frame, except the boss's beam while phase2 is 3. Only
            // player beams tilt; all others stay level.
            if (shot.owner.data.hurtBoxes[shot.owner.frame] != null && (phase2 != 3 || shot.owner != boss)) {
                short centerX = (short) (shot.owner.data.hurtBoxes[shot.owner.frame][0][0] + shot.owner.data.hurtBoxes[shot.owner.frame][0][2] / 2);
                short centerY = (short) (shot.owner.data.hurtBoxes[shot.owner.frame][0][1] + shot.owner.data.hurtBoxes[shot.owner.frame][0][3] / 2);
                short x = (short) (shot.owner.getX() + (shot.owner.flipX ? -centerX : (int) centerX));
                short y = (short) (shot.owner.getY() + (shot.owner.flipY ? -centerY : (int) centerY));
                aimBeam(shot, shot.owner == player ? getTilt() : 0, x, y);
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
                    if (!Collision.inside(shot.getRawX() + shot.getVelX() >> 10, shot.getRawY() + shot.getVelY() >> 10, Camera.camX + 5, Camera.camY + 5, 230, 230)) {
                        shot.setVelX(0);
                        shot.setVelY(0);
                    }
                    shot.timer--;
                } else if (shot.timer == 1) {
                    int aimOffset = player.data.attackBoxes[player.frame] != null && player.data.attackBoxes[player.frame][0] != null ? 6 + player.data.attackBoxes[player.frame][0][1]
                            : -32;
                    int dx = player.getX() - shot.getX();
                    int dy = player.getY() + aimOffset - shot.getY();
                    int dist = MathUtil.sqrt(MathUtil.square(dx) + MathUtil.square(dy));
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
                int step = shot.timer * ((shot.timer - 6 + 1) * 3 / 5);
                shot.setVelX(step * MathUtil.cos(shot.angle));
                shot.setVelY(step * MathUtil.sin(shot.angle));
                shot.angle += 45;
            } else if (shot.type == 9) {
                if (shot.timer > 0) {
                    shot.timer--;
                    if (shot.timer < 12 && shot.timer > 0) {
                        // Sweeps the shot in 30 degree steps, from 150 degrees at timer 11 down to
                        // -150 at timer 1. While the timer is 12 or more the launch velocity is
                        // kept. Y is negated because screen y grows downward.
                        int angle = 180 - 30 * (12 - shot.timer);
                        shot.setVelX(25 * MathUtil.cos(angle));
                        shot.setVelY(-25 * MathUtil.sin(angle));
                    }
                }
            } else if (shot.type == 11) {
                shot.timer++;
                shot.setVelY(shot.getVelY() + 30);
            }
            shot.savePosition(shot.getRawX(), shot.getRawY());
            shot.setRawX(shot.getRawX() + shot.getVelX());
            shot.setRawY(shot.getRawY() + shot.getVelY());
            if (shot.type == 8) {
                if (shot.timer > 40) {
                    return true;
                }
            } else if (shot.getX() < Camera.camX - 15 || shot.getX() > Camera.camX + 240 + 15 || shot.getY() < Camera.camY - 15
                    || shot.getY() > Camera.camY + 320 - 80 + 15) {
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
            endY = (short) Camera.camY;
        } else if (angle == -90) {
            endX = x;
            endY = (short) (Camera.camY + 320);
        } else {
            // run the beam to the screen edge the owner faces
            endX = (short) (shot.owner.facing == 2 ? Camera.camX : Camera.camX + 240);
            // Facing 2 is the mirrored side (drawUnit flips on it), so the beam runs to the left
            // edge. The rise is the run times tan, scaled down by 1024.
            endY = (short) (y - (Math.abs(endX - x) * MathUtil.tan(angle) >> 10));
        }
        shot.setLine(x << 10, y << 10, endX << 10, endY << 10);
    }

    /**
     * Aim angle in degrees from the player's animation frame: 0-9 give 0, 10-16 give 32, 17-22
     * give -32, 23-24 give 0 and 25-26 give 90. Frames 27-30 with facingRight and steer set give
     * ±32 by steer's sign; any other case returns steer itself.
     */
    public int getTilt() {
        byte tilt = steer;
        if (player.frame < 27) {
            tilt = 0;
            if (player.frame > 9) {
                tilt = 32;
                if (player.frame > 16) {
                    tilt = -32;
                    if (player.frame > 22) {
                        tilt = 0;
                        if (player.frame > 24) {
                            tilt = 90;
                        }
                    }
                }
            }
        } else if (player.frame < 31 && facingRight && steer != 0) {
            tilt = steer > 0 ? (byte) 32 : (byte) -32;
        }
        return tilt;
    }

    public void drawBullets(Graphics graphics, DirectGraphics directGraphics) {
        for (int i = 0; i < effects.size(); i++) {
            ((Bullet) effects.elementAt(i)).draw(graphics, directGraphics, Camera.camX, Camera.camY);
        }
        for (int i = 0; i < bullets.size(); i++) {
            ((Bullet) bullets.elementAt(i)).draw(graphics, directGraphics, Camera.camX, Camera.camY);
        }
    }

    private void drawUnit(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        player.flipX = player.facing == 2;
        // While blinkTimer runs the player is drawn only on even frames, so it flickers.
        if (blinkTimer == 0 || GameCanvas.frameCounter % 2L == 0L) {
            player.draw(graphics, directGraphics, Camera.camX - offsetX, Camera.camY - offsetY);
        }
    }

    private void drawDebris(Graphics graphics, DirectGraphics directGraphics, int param, int param2) {
        for (int a = 0; a < debris.size(); a++) {
            Effect fx = (Effect) debris.elementAt(a);
            fx.draw(graphics, directGraphics, Camera.camX - param, Camera.camY - param2);
            if (fx.life == 0) {
                debris.removeElementAt(a);
                a--;
            }
        }
    }

    private void drawSparks(Graphics graphics, DirectGraphics directGraphics) {
        for (int a = 0; a < entities.size(); a++) {
            Effect fx = (Effect) entities.elementAt(a);
            fx.draw(graphics, directGraphics, Camera.camX, Camera.camY);
            if (fx.life == 0) {
                entities.removeElementAt(a);
                a--;
            }
        }
    }

    /**
     * data[0] and data[1] are the position, data[3] the segment count and data[4] the frame. Each
     * 30x16 segment clips one third of images[6]: left cap at 0, middle at 30, right cap at 60. A
     * one-segment bar shows only the right cap, since the last test wins.
     */
    private void drawStatusBar(Graphics graphics, DirectGraphics directGraphics, short[] data, int offsetX, int offsetY) {
        for (int a = 0; a < data[3]; a++) {
            int srcOffset = 30;
            if (a == 0) {
                srcOffset = 0;
            }
            if (a == data[3] - 1) {
                srcOffset = 60;
            }
            graphics.setClip(data[0] + a * 30 + offsetX, data[1] + offsetY, 30, 16);
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(images[6], data[0] + a * 30 - srcOffset + offsetX, data[1] + offsetY, 20);
        }
        if (detailLayer != null) {
            detailLayer.drawFrame(data[4], data[0] + offsetX, data[1] + offsetY, graphics, directGraphics, false, false);
        }
        // The frame toggles between 0 and 1 on each call.
        data[4] = (short) (data[4] < 1 ? data[4] + 1 : 0);
    }

    private void updateCamera() {
        // While aimState is nonzero even the previous camera position is left unchanged.
        if (aimState != 0) {
            return;
        }
        Camera.prevCamX = Camera.camX;
        Camera.prevCamY = Camera.camY;
        if (phase2 == 3 || player.state == 4) {
            return;
        }
        for (int i = 0; i < cameraZones.length; i++) {
            // Picks the first zone that contains the player. A zone with a higher index than the
            // current one is taken only when the current zone's mode is negative and the new one's
            // is positive. Earlier zones are always taken.
            if (Collision.inside(player.getX(), player.getY(), cameraZones[i][0], cameraZones[i][1], cameraZones[i][2], cameraZones[i][3]) && (i <= lastExitIndex || cameraZones[lastExitIndex][4] < 0 && cameraZones[i][4] > 0)) {
                lastExitIndex = i;
                break;
            }
        }

        int a = 0;
        // The absolute value picks the scrolling style, and the sign decides in modes 2 and 5
        // whether scrolling back is blocked. Each follow step covers a quarter of the remaining
        // gap, so 40 px off gives 10 px, and integer division can leave the camera up to 3 px
        // short.
        switch (Math.abs(cameraZones[lastExitIndex][4])) {
            case 1:
                Camera.camX += (player.getX() - 120 - Camera.camX) / 4;
                // Ground height comes from the flag map row. When its end heights differ it is
                // interpolated at the player's x, otherwise the row's first y is used. The view is
                // kept 198 px above it.
                a = flagMap[cameraTargetX][1];
                if (flagMap[cameraTargetX][1] != flagMap[cameraTargetX][4]) {
                    a = Collision.interpolateY(flagMap[cameraTargetX][0], flagMap[cameraTargetX][1], flagMap[cameraTargetX][3], flagMap[cameraTargetX][4], player.getX());
                }
                Camera.camY += (a - 198 - Camera.camY) / 4;
                Camera.camX = Math.max(cameraZones[lastExitIndex][0], Math.min((cameraZones[lastExitIndex][0] + cameraZones[lastExitIndex][2]) - 240, Camera.camX));
                followGround();
                // In this mode the camera may rise but never move down.
                Camera.camY = Math.min(Camera.camY, Camera.prevCamY);
                break;
            case 2:
                Camera.camX += (player.getX() - 144 - Camera.camX) / 4;
                a = flagMap[cameraTargetX][1];
                if (flagMap[cameraTargetX][1] != flagMap[cameraTargetX][4]) {
                    a = Collision.interpolateY(flagMap[cameraTargetX][0], flagMap[cameraTargetX][1], flagMap[cameraTargetX][3], flagMap[cameraTargetX][4], player.getX());
                }
                Camera.camY += (a - 198 - Camera.camY) / 4;
                // With a positive mode the camera only scrolls left, and never past the zone's
                // left edge.
                Camera.camX = Math.max(cameraZones[lastExitIndex][0], cameraZones[lastExitIndex][4] > 0 ? Math.min(Camera.camX, Camera.prevCamX) : Camera.camX);
                followGround();
                Camera.camX = Math.min((Camera.cols * Camera.tileW) - 240, Math.max(0, Camera.camX));
                Camera.camY = Math.min((Camera.rows * Camera.tileH) - 240, Camera.camY);
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                Camera.camX += (player.getX() - 96 - Camera.camX) / 4;
                a = flagMap[cameraTargetX][1];
                if (flagMap[cameraTargetX][1] != flagMap[cameraTargetX][4]) {
                    a = Collision.interpolateY(flagMap[cameraTargetX][0], flagMap[cameraTargetX][1], flagMap[cameraTargetX][3], flagMap[cameraTargetX][4], player.getX());
                }
                Camera.camY += (a - 198 - Camera.camY) / 4;
                // With a positive mode the camera only scrolls right, and never past the zone's
                // right edge.
                Camera.camX = Math.min((cameraZones[lastExitIndex][0] + cameraZones[lastExitIndex][2]) - 240, cameraZones[lastExitIndex][4] > 0 ? Math.max(Camera.camX, Camera.prevCamX) : Camera.camX);
                followGround();
                Camera.camX = Math.min((Camera.cols * Camera.tileW) - 240, Math.max(0, Camera.camX));
                Camera.camY = Math.min((Camera.rows * Camera.tileH) - 240, Camera.camY);
                break;
            case 6:
                Camera.camX += (player.getX() - 120 - Camera.camX) / 4;
                a = flagMap[cameraTargetX][1];
                if (flagMap[cameraTargetX][1] != flagMap[cameraTargetX][4]) {
                    a = Collision.interpolateY(flagMap[cameraTargetX][0], flagMap[cameraTargetX][1], flagMap[cameraTargetX][3], flagMap[cameraTargetX][4], player.getX());
                }
                Camera.camY += (a - 198 - Camera.camY) / 4;
                Camera.camX = Math.max(cameraZones[lastExitIndex][0], Math.min(Camera.camX, (cameraZones[lastExitIndex][0] + cameraZones[lastExitIndex][2]) - 240));
                // Here the camera may move down but never up.
                Camera.camY = Math.max(Camera.camY, Camera.prevCamY);
                break;
        }
    }

    private void smoothScroll() {
        int a = 0;
        // Each offset nears its target by 1 per call once within 400, otherwise by 400, so it
        // never overshoots. A gap of 1000 closes as 400, 400, then 200 single steps.
        a = fallSpeed - cameraOffset2;
        if (a > 0) {
            cameraOffset2 += a < 400 ? 1 : 400;
        } else if (a < 0) {
            cameraOffset2 += a > -400 ? -1 : -400;
        }
        a = roundNumber - fallOffset;
        if (a > 0) {
            fallOffset += a < 400 ? 1 : 400;
        } else if (a < 0) {
            fallOffset += a > -400 ? -1 : -400;
        }
    }

    private void followGround() {
        // With no platforms the camera eases toward 80 px above the player. Otherwise the first
        // non-vertical platform that spans the player's x, with the player below its line, pushes
        // camY down to at least that line.
        if (platforms == null || platforms.length <= 0) {
            Camera.camY += (player.getY() - 80 - Camera.camY) / 4;
        } else {
            for (int a = 0; a < platforms.length; a++) {
                int b = Collision.interpolateY(platforms[a][0], platforms[a][1], platforms[a][2], platforms[a][3], player.getX());
                if (platforms[a][0] != platforms[a][2] && player.getX() >= platforms[a][0] && player.getX() <= platforms[a][2] && player.getY() > b) {
                    Camera.camY = Math.max(b, Camera.camY);
                    return;
                }
            }
        }
    }

    private void drawBackground(int param, Graphics graphics, DirectGraphics directGraphics) {
        graphics.setClip(0, 0, 240, 320);
        // Tiles images[5] every 48 px, starting shifted left by randomBelow(48), so the strip
        // jitters from frame to frame.
        for (int i = 0 - randomBelow(48); i < 240; i += 48) {
            graphics.drawImage(images[5], i, param, 20);
        }
    }

    private void spawnSparks(int x, int y) {
        // Column a is spark a's offset: the four corners of a 30 px square around (x, y), then its
        // center.
        int offsets[][] = {{15, -15, 15, -15, 0}, {-15, 15, 15, -15, 0}};
        for (int a = 0; a < 5; a++) {
            Effect fx = new Effect(actorC);
            // Precedence makes this (x + offset) << 10.
            fx.setX(x + offsets[0][a] << 10);
            fx.setY(y + offsets[1][a] << 10);
            fx.start(2, a, (byte) 0, false, false);
            entities.addElement(fx);
        }

    }

    private void spawnDebris(int x, int y, int kind) {
        Effect fx = new Effect(actorB);

        fx.setX(x << 10);
        fx.setY(y << 10);
        fx.kind = (byte) kind;
        fx.timer = 0;
        fx.life = 2;
        debris.addElement(fx);
    }

    // screen wipe made of 13 vertical stripes: 1 closes, 2 opens again
    private void drawTransition(Graphics graphics) {
        // Drawn only while gameState is above 5.
        if (actionIndex == 0 || gameState <= 5) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        int a;
        int b;
        if (1 == actionIndex) {
            for (b = 0; b <= 12; b++) {
                // Stripe b starts growing b frames late, and a width of zero or less draws
                // nothing. At bossTimer 16 stripe 11 reaches 20 px and every on-screen stripe is
                // full. The timer then holds and the screen stays black until actionIndex changes.
                graphics.fillRect(0 + b * 20, 0, (bossTimer - b) << 2, 320);
            }

            if (bossTimer > 15) {
                a = 0;
            } else {
                a = 1;
            }
            bossTimer += a;
        } else if (2 == actionIndex) {
            for (b = 0; b <= 12; b++) {
                // Ends once the timer passes 12, setting both back to 0 so the wipe is idle.
                graphics.fillRect(b * 20 + (bossTimer << 2), 0, 20 - (bossTimer - b << 2), 320);
            }

            bossTimer++;
            if (bossTimer > 12) {
                actionIndex = 0;
                bossTimer = 0;
            }
        }
    }
}
