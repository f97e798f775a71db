import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;

/**
 * Runs the per-stage clear sequences and the player state machine. Positions and speeds use fixed
 * point with 10 fraction bits, so x << 10 is whole units.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int maxSpeed;
    Game game;
    static long frameCounter;
    private static byte phase3;
    private static Image[] sharedImages;
    private static Player[] players;
    private static Control[] controls;
    private static int globalState;
    private Image[] titleImages;
    private Sprite backdrop;
    private int phase2;
    private int animFrame;
    private int aimState;
    private int fade;
    private int attempts;
    private byte flashTimer;
    private int lives;
    private short maxHealth;
    private int cameraX;
    private int bombs;
    private int ammo;
    private Actor player;
    private byte blinkTimer;
    private byte steer;
    private boolean facingRight;
    private short comboCount;
    private boolean active;
    private long fireStart;
    private boolean autoFire;
    private byte dropByte;
    private boolean gameOver;
    private int attackCount;
    private Vector effects;
    private Vector bullets;
    private Actor boss;
    private byte bossPhase;
    public static Eye eye;
    private short[][] platforms;
    private short[][] blockers;
    private short[][] cameraZones;
    private int lastExitIndex;
    private short cameraTargetX;
    private short cameraTop;
    private Image[] effectImages;
    private int cameraOffset2;
    private int bossTimer2;
    private int fallSpeed;
    private int enemiesKilled;

    private boolean updateCutscene() throws Exception
    {
        if (this.aimState > 0) {
            if (this.aimState <= 100) {
                this.autoFire = false;
                if (this.player.getX() > Camera.camX + 240 + 30) {
                    // 400 is Player.STARTED, so the clear sequence waits here until the second
                    // player is no longer playing.
                    if (this.players[1].getState() != 400) {
                        this.effectImages = new Image[1];
                        this.effectImages[0] = loadImage("/title_2.p1");
                        this.cameraOffset2 = 0;
                        this.aimState = 200;
                    }
                }
                else {
                    if (this.aimState >= 30) {
                        this.player.facing = 5;
                        this.player.state = 1;
                        this.player.setVelocity(8192);
                    }
                    if (this.boss != null) {
                        final int bossX = this.boss.getX();
                        final int n = this.boss.getY() - 25;
                        this.blockers = null;
                        this.boss = null;
                        this.spawnSparks(bossX, n);
                        this.cameraTop = 10;
                        this.platforms[this.platforms.length - 5][3] = 5550;
                        this.awardPoints(1500);
                    }
                }
                // Counts up to 100 and then holds. Only 300 returns true, after bumping phase2.
                this.aimState += ((this.aimState < 100) ? 1 : 0);
            }
            else if (this.aimState == 300) {
                GameCanvas.phase3 = 0;
                ++this.phase2;
                return true;
            }
        }
        else {
            // aimState 0 means the stage is still running. This counter goes up once per frame
            // spent in this branch, whatever its name suggests.
            ++this.enemiesKilled;
            // Lock window. The camera is pushed 6 units a frame while firing is off and bullets
            // and effects are cleared every frame. From 5131, fifteen frames reach 5221 and firing
            // comes back.
            if (Camera.camX > 5130 && Camera.camX < 5220) {
                this.autoFire = false;
                if (this.player.platformIndex >= 0) {
                    this.player.state = 0;
                }
                this.player.setVelocity(0);
                Camera.camX += 6;
                this.fireStart = -1L;
                this.active = false;
                this.bullets.removeAllElements();
                this.effects.removeAllElements();
                if (Camera.camX >= 5220) {
                    this.autoFire = true;
                    this.fireStart = 0L;
                    this.active = true;
                }
            }
        }
        return false;
    }
    
    private boolean updateLevelIntro() throws Exception
    {
        if (this.aimState > 0) {
            if (this.aimState <= 100) {
                this.autoFire = false;
                if (this.player.getX() > Camera.camX + 240 + 30) {
                    if (this.players[1].getState() != 400) {
                        this.effectImages = new Image[1];
                        this.effectImages[0] = loadImage("/title_2.p1");
                        this.cameraOffset2 = 0;
                        this.aimState = 200;
                    }
                }
                else {
                    if (this.aimState >= 30) {
                        this.player.facing = 5;
                        this.player.state = 1;
                        this.player.setVelocity(8192);
                    }
                    if (this.boss != null) {
                        if (this.aimState == 1) {
                            if (this.boss.animId != 23) {
                                // Shift binds looser than plus, so this is (camX + 240) << 10, the
                                // right edge of the view in fixed point. 245760 is 240 << 10.
                                this.boss.setX(Camera.camX + 240 << 10);
                                this.boss.setY(245760);
                                this.boss.setAnim(2, 0, (byte)23, false, false);
                            }
                            if (this.boss.animPhase != 0) {
                                // Setting aimState to 0 here, with the increment below, holds it
                                // at 1 for as long as the boss animation runs, so this block
                                // repeats each frame until animPhase returns to 0.
                                this.aimState = 0;
                                if (((Actor)this.boss).mode >= 6) {
                                    if (((Actor)this.boss).mode == 7) {
                                        this.boss.setY(this.boss.getRawY() + 2048);
                                    }
                                    final int velocityY = this.boss.getVelocityY(true);
                                    final int velocityX = this.boss.getVelocityX(true);
                                    this.spawnDebris(this.boss.getX() - randomBelow(-velocityX), this.boss.getY() - randomBelow(-velocityY), 3);
                                }
                            }
                            else {
                                this.spawnSparks(this.boss.getX() - 133, this.boss.getY() - 88);
                                this.aimState = 2;
                                this.awardPoints(2000);
                            }
                        }
                        else {
                            // Only on the frames after the spark burst (aimState 2 or more). The
                            // last blocker is moved to x 6000 on both ends, the boss is dropped
                            // and platform 31 is extended.
                            this.blockers[this.blockers.length - 1][0] = 6000;
                            this.blockers[this.blockers.length - 1][2] = 6000;
                            this.boss = null;
                            this.cameraTop = 10;
                            this.platforms[31][3] = 7020;
                        }
                    }
                }
                // The increment stops at 100, so aimState counts 1 to 100 and then stays there.
                // 200 is left alone by this method, and only 300 ends the stage.
                this.aimState += ((this.aimState < 100) ? 1 : 0);
            }
            else if (this.aimState == 300) {
                GameCanvas.phase3 = 0;
                ++this.phase2;
                return true;
            }
        }
        else {
            ++this.enemiesKilled;
            if (Camera.camX >= 5205) {
                if (Camera.camX < 5280) {
                    this.autoFire = false;
                    if (this.player.platformIndex >= 0) {
                        this.player.state = 0;
                    }
                    this.player.setVelocity(0);
                    Camera.camX += 6;
                    this.fireStart = -1L;
                    this.active = false;
                    this.bullets.removeAllElements();
                    this.effects.removeAllElements();
                }
                else if (this.boss.animId == 22) {
                    if (this.boss.animPhase == 0) {
                        this.autoFire = true;
                        this.fireStart = 0L;
                        this.active = true;
                        this.boss.state = 0;
                        this.boss.setAnim(2, 0, (byte)0, false, false);
                    }
                    else if (this.boss.animPhase == 1) {
                        // 5567488 is 5437 << 10 and 166912 is 163 << 10. These are fixed-point
                        // coordinates, as with every setX and setY here.
                        this.boss.setX(5567488);
                        this.boss.setY(166912);
                        this.boss.animPhase = 2;
                    }
                    else if (this.boss.animPhase == 2 && ((Actor)this.boss).mode == 2) {
                        this.cameraTop = 6;
                    }
                }
            }
        }
        return false;
    }
    
    private boolean updateFallingEnemy() throws Exception
    {
        if (this.aimState > 0) {
            this.autoFire = false;
            if (this.aimState <= 100) {
                this.aimState += ((this.aimState < 50) ? 1 : 0);
                if (this.boss != null) {
                    // Pinned to 1 while the boss is still falling. Once it is gone, counting
                    // resumes from 30 and stops at 50.
                    this.aimState = 1;
                    if (this.boss.getY() < Camera.camY + 320) {
                        // On three frames out of four the boss sinks 4096 (4 << 10), which is 12
                        // units every four frames, until it passes the bottom of the view.
                        this.boss.setY(this.boss.getRawY() + (((GameCanvas.frameCounter % 4L == 0L) ? 0 : 4096)));
                        if (GameCanvas.frameCounter % 3L == 0L) {
                            this.spawnDebris(this.boss.getX() - 90 + randomBelow(180), this.boss.getY() - 90 + randomBelow(180), 3);
                        }
                    }
                    else {
                        this.boss = null;
                        this.aimState = 30;
                    }
                }
                else if (this.players[1].getState() != 400) {
                    this.effectImages = new Image[1];
                    this.effectImages[0] = loadImage("/title_2.p1");
                    this.cameraOffset2 = 0;
                    this.aimState = 200;
                    this.awardPoints(3000);
                }
            }
            else if (this.aimState == 300) {
                GameCanvas.phase3 = 0;
                ++this.phase2;
                return true;
            }
        }
        else {
            ++this.enemiesKilled;
        }
        return false;
    }
    
    private boolean updateFinale() throws Exception
    {
        if (this.aimState > 0) {
            // The camera is held at 960 for the whole clear sequence.
            Camera.camX = 960;
            this.autoFire = false;
            if (this.aimState <= 100) {
                // The player walks left at -8192 (-8 << 10) until it is more than 30 units left of
                // camX, which is 930.
                if (this.player.getX() < Camera.camX - 30) {
                    if (this.players[1].getState() != 400) {
                        this.effectImages = new Image[1];
                        this.effectImages[0] = loadImage("/title_2.p1");
                        this.cameraOffset2 = 0;
                        this.aimState = 200;
                    }
                }
                else {
                    this.platforms[36][2] = -2;
                    this.player.facing = 2;
                    this.player.state = 1;
                    this.player.setVelocity(-8192);
                    if (this.blockers != null) {
                        final int x = this.boss.getX();
                        final int y = this.boss.getY();
                        this.blockers = null;
                        this.cameraTop = 10;
                        this.spawnSparks(x, y);
                        this.bossTimer2 = 15;
                        this.aimState = 25;
                        this.awardPoints(4000);
                    }
                    if (GameCanvas.frameCounter % 3L == 0L) {
                        this.spawnDebris(Camera.camX + 120 + randomRange(-90, 90), Camera.camY + 120 + randomRange(-90, 90), 3);
                        this.cameraTop = 1;
                    }
                }
                // Grows by 16 each frame. It drops back to 15 once, on the frame the blockers are
                // cleared.
                this.bossTimer2 += 16;
                this.aimState += ((this.aimState < 100) ? 1 : 0);
            }
            else if (this.aimState == 300) {
                GameCanvas.phase3 = 0;
                this.enterTitle(4);
                this.bossTimer2 = 255;
                GameCanvas.eye = new Eye(this.titleImages[3], true);
                return true;
            }
        }
        else {
            ++this.enemiesKilled;
            if (Camera.camX >= 810 && Camera.camY <= 60) {
                // Scroll the camera forward while the player runs along, then stop at the arena edge
                if (Camera.camX + 6 < 960) {
                    this.autoFire = false;
                    if (this.player.platformIndex >= 0) {
                        this.player.state = 1;
                    }
                    this.steer = 0;
                    this.player.facing = 5;
                    // Speed grows with animFrame. With animFrame 4 this gives (5 + 2) << 10 =
                    // 7168.
                    this.player.setVelocity(5 + this.animFrame / 2 << 10);
                    Camera.camX += 6;
                    this.fireStart = -1L;
                    this.active = false;
                    this.bullets.removeAllElements();
                    this.effects.removeAllElements();
                    if (Camera.camX + 6 >= 960) {
                        Camera.camX = 960;
                        this.autoFire = true;
                        this.fireStart = 0L;
                        this.active = true;
                        this.player.state = 0;
                        this.player.setVelocity(0);
                    }
                }
                else {
                    // Reached at or past the edge. The restore runs only on the first such frame,
                    // while autoFire is still false.
                    if (!this.autoFire) {
                        this.fireStart = 0L;
                        this.active = true;
                        this.player.state = 0;
                        this.player.setVelocity(0);
                    }
                    Camera.camX = 960;
                    this.autoFire = true;
                }
            }
        }
        return false;
    }
    
    /**
     * n is the push-back in whole units. For n = 5, (-n) << 10 moves x by -5120.
     */
    private void updateMotionState(final int n) {
        // Modes 2 to 4 become 5, 3 or 4. Any other mode becomes 2, 0 or 1, chosen the same way: on
        // a platform, moving left, or not moving left.
        if (((Actor)this.player).mode > 1 && ((Actor)this.player).mode < 5) {
            if (this.player.platformIndex >= 0) {
                ((Actor)this.player).mode = 5;
            }
            else if (this.player.getSpeed() >> 10 < 0) {
                ((Actor)this.player).mode = 3;
            }
            else if (this.player.getSpeed() >> 10 >= 0) {
                ((Actor)this.player).mode = 4;
            }
        }
        else if (this.player.platformIndex >= 0) {
            ((Actor)this.player).mode = 2;
        }
        else if (this.player.getSpeed() >> 10 < 0) {
            ((Actor)this.player).mode = 0;
        }
        else if (this.player.getSpeed() >> 10 >= 0) {
            ((Actor)this.player).mode = 1;
        }
        // Leaving a platform (mode 2 or 5) nudges the player back and detaches it, so the platform
        // test must come before this step.
        if (((Actor)this.player).mode == 2 || ((Actor)this.player).mode == 5) {
            this.player.addX(-n << 10);
            this.player.platformIndex = -1;
        }
    }
    
    private void updatePlayerState() {
        final int n = 5;
        switch (this.player.state) {
            case 4: {
                if (this.player.animId == 10) {
                    if (this.comboCount == 0 && this.player.animPhase == 0) {
                        this.comboCount = 1;
                    }
                    else if (((Actor)this.player).mode == 1) {
                        if (this.player.platformIndex == -1) {
                            this.player.setVelocity(((this.player.facing == 2) ? 10 : -10) << 10);
                            this.player.animPhase = 1;
                        }
                        else {
                            this.player.setVelocity(0);
                            this.player.animPhase = 2;
                            if (this.comboCount == 0) {
                                this.comboCount = 1;
                            }
                        }
                    }
                }
                else {
                    this.player.setAnim(2, 0, (byte)10, this.player.facing == 2, false);
                    final int n5 = 8 + this.animFrame;
                    this.player.setVelocity(((this.player.facing == 2) ? n5 : (-n5)) << 10);
                    // Knock-back at the start of the fall. Minus binds before shift, so with
                    // animFrame 2 this is (-4 - 8) << 10 = -12288.
                    this.player.addX(-4 - 4 * this.animFrame << 10);
                    this.player.platformIndex = -1;
                    this.blinkTimer = 0;
                }
                // comboCount 0 and below the view's bottom margin means the fall is past the view,
                // so the respawn countdown starts at 10.
                if (this.comboCount == 0 && this.player.getY() > Camera.camY + 320 - 80 + Camera.viewHalf / 2) {
                    this.comboCount = 10;
                }
                if (this.attackCount <= 0) {
                    this.cameraX = 0;
                }
                this.flashTimer = 1;
                this.gameOver = false;
                break;
            }
            case 3: {
                // Hurt state. Once animation 9 has played through, the player returns to the state
                // saved by applyDamage2, or to state 4 if health has run out.
                if (this.player.animId == 9 && this.player.animPhase == 0) {
                    this.player.state = ((this.player.health <= 0) ? 4 : this.player.prevState);
                    break;
                }
                if (this.player.animPhase == 0 || this.player.animId != 9) {
                    this.player.setAnim(2, 0, (byte)9, this.player.facing == 2, false);
                    this.blinkTimer = 20;
                    break;
                }
                break;
            }
            case 2: {
                int n2 = 7;
                // stateTimer 0 is the first frame of state 2. It pushes x back by (12 + 4 *
                // animFrame) << 10, detaches the player and shows animation 6. Later frames show 7
                // in the air and 5 on landing.
                if (this.player.stateTimer == 0) {
                    this.player.addX(-12 - 4 * this.animFrame << 10);
                    this.player.platformIndex = -1;
                    n2 = 6;
                }
                else if (this.player.platformIndex >= 0) {
                    n2 = 5;
                    // Landing chooses state 1 or 0 from facingRight.
                    this.player.state = (byte)(this.facingRight ? 1 : 0);
                }
                if (this.player.animPhase == 0 || this.player.animId != n2) {
                    this.player.setAnim(2, 0, (byte)n2, this.player.facing == 2, false);
                }
                ++this.player.stateTimer;
                break;
            }
            case 1: {
                int n2 = 2;
                if (this.steer > 0) {
                    n2 = 3;
                }
                else if (this.steer < 0) {
                    n2 = 4;
                }
                // Above animFrame 5, the animations use setAnim mode 2 instead of 1. In the air
                // the player always gets animation 8.
                if (this.animFrame > n) {
                    if (this.player.platformIndex == -1) {
                        this.player.setAnim(2, 0, (byte)8, this.player.facing == 2, false);
                    }
                    else if (this.player.animPhase == 0) {
                        this.player.setAnim(2, 0, (byte)n2, this.player.facing == 2, false);
                    }
                    else if (this.player.animId != n2) {
                        this.player.setAnim(2, ((Actor)this.player).mode, (byte)n2, this.player.facing == 2, false);
                    }
                }
                else {
                    if (this.player.platformIndex == -1 && this.player.getSpeed() >> 10 > 5) {
                        this.player.setAnim(2, 0, (byte)8, this.player.facing == 2, false);
                    }
                    else if (this.player.animPhase == 0) {
                        this.player.setAnim(1, 0, (byte)n2, this.player.facing == 2, false);
                    }
                    else if (this.player.animId != n2) {
                        this.player.setAnim(1, ((Actor)this.player).mode, (byte)n2, this.player.facing == 2, false);
                    }
                    // gameOver works as a one-shot trigger. It starts state 2 and is cleared so it
                    // fires only once.
                    if (this.player.platformIndex > 0 && this.gameOver) {
                        this.player.stateTimer = 0;
                        this.player.state = 2;
                        this.gameOver = false;
                    }
                    if (this.player.animId == n2) {
                        this.updateMotionState(n);
                    }
                }
                // With animFrame 6 this is (6 + 2) << 10 = 8192. Facing 2 moves left.
                final int n3 = 6 + this.animFrame / 3;
                this.player.setVelocity(((this.player.facing == 2) ? (-n3) : n3) << 10);
                break;
            }
            case 0: {
                int n2 = 0;
                if (this.steer > 0) {
                    n2 = 1;
                }
                else if (this.steer < 0) {
                    n2 = 5;
                }
                if (this.player.platformIndex == -1) {
                    if (this.animFrame > n) {
                        this.player.setAnim(2, 0, (byte)8, this.player.facing == 2, false);
                    }
                    else if (this.player.getSpeed() >> 10 > 5) {
                        this.player.setAnim(2, 0, (byte)8, this.player.facing == 2, false);
                    }
                    else {
                        this.player.setAnim(1, ((Actor)this.player).mode, (byte)2, this.player.facing == 2, false);
                        this.updateMotionState(n);
                    }
                }
                else {
                    if (this.gameOver) {
                        this.player.stateTimer = 0;
                        this.player.state = 2;
                        this.gameOver = false;
                    }
                    if (this.player.animPhase == 0 || this.player.animId != n2) {
                        this.player.setAnim(2, 0, (byte)n2, this.player.facing == 2, false);
                    }
                }
                if (this.player.platformIndex >= 0) {
                    this.player.setVelocity(0);
                    break;
                }
                break;
            }
        }
        final short[] hits = this.checkHits(this.bullets, this.player);
        // Damage is taken only while blinkTimer is 0 and the player is not already hurt (3) or
        // falling (4). hits[1] is the amount.
        if (hits != null && hits.length > 0 && this.blinkTimer == 0 && this.player.state != 3 && this.player.state != 4) {
            this.applyDamage2(hits[1]);
        }
        // Fell below the visible area: start the falling state
        if (this.player.state != 4 && this.player.getY() > Camera.camY + 320 - 80 + Camera.viewHalf / 2) {
            // comboCount starts at 5, so it takes ten more increments in updatePlatformTarget to
            // reach 15. attackCount 35 is the health charged at the respawn.
            this.comboCount = 5;
            // Puts the player at camY + 240 in fixed point.
            this.player.setY(Camera.camY + 320 - 80 << 10);
            this.player.state = 4;
            this.attackCount = 35;
        }
    }
    
    /**
     * Saves the current state so the hurt state can return to it.
     */
    private void applyDamage2(final int i) {
        final Actor player = this.player;
        player.health -= i;
        this.player.prevState = this.player.state;
        this.player.state = 3;
        this.flashTimer = 19;
        this.dropByte = 6;
        this.cameraTop = 2;
    }
    
    // Picks a platform on screen and puts the player back on it after a fall
    private void updatePlatformTarget(final boolean b) {
        final int n = Camera.camX + 30;
        final int n2 = Camera.camX + 240 - 30;
        final int n3 = Camera.camY + 30;
        final int n4 = Camera.camY + 320 - 80;
        if (b) {
            // Keeps the current target while it still overlaps the view inset by 30 on each side,
            // which is camX+30..camX+210 by camY+30..camY+240. Otherwise it takes the first
            // platform that overlaps.
            if (this.cameraTargetX == -1 || n >= Math.max(this.platforms[this.cameraTargetX][3], this.platforms[this.cameraTargetX][0]) || n2 <= Math.min(this.platforms[this.cameraTargetX][0], this.platforms[this.cameraTargetX][3]) || n3 >= Math.max(this.platforms[this.cameraTargetX][4], this.platforms[this.cameraTargetX][1]) || n4 <= Math.min(this.platforms[this.cameraTargetX][1], this.platforms[this.cameraTargetX][4])) {
                this.cameraTargetX = -1;
                for (int i = 0; i < this.platforms.length; ++i) {
                    // Platform rows hold two end points, x and y at [0],[1] and [3],[4], in either
                    // order. That is why min and max are taken.
                    final int max = Math.max(this.platforms[i][3], this.platforms[i][0]);
                    final int min = Math.min(this.platforms[i][0], this.platforms[i][3]);
                    final int max2 = Math.max(this.platforms[i][4], this.platforms[i][1]);
                    final int min2 = Math.min(this.platforms[i][1], this.platforms[i][4]);
                    if (n < max && n2 > min && n3 < max2 && n4 > min2) {
                        this.cameraTargetX = (short)i;
                        break;
                    }
                }
                if (this.cameraTargetX == -1) {
                    // No platform on screen, so the camera slides back 3 units and the search runs
                    // again next call.
                    Camera.camX -= 3;
                }
            }
        }
        // Respawn happens only after comboCount reaches 15, and only when a target platform
        // exists.
        if (this.comboCount < 15) {
            ++this.comboCount;
        }
        else if (this.cameraTargetX >= 0) {
            this.comboCount = 0;
            boolean b2 = false;
            // A pending fall charge is taken from health and then marked used with -1. A life is
            // lost only if health reaches 0. With no pending charge, a life is always lost.
            if (this.attackCount > 0) {
                final Actor player = this.player;
                player.health -= this.attackCount;
                this.attackCount = -1;
                if (this.player.health <= 0) {
                    this.cameraX = 0;
                    this.player.health = 0;
                    --this.lives;
                    b2 = true;
                }
            }
            else {
                --this.lives;
                b2 = true;
            }
            if (this.lives > 0) {
                this.player.platformIndex = this.cameraTargetX;
                // Platform starting left of the view: x is the smaller of its [3] end and camX+30.
                // Platform ending right of the view: x is the larger of its [0] end and camX+210.
                // Otherwise x is the midpoint.
                if (this.platforms[this.cameraTargetX][0] < Camera.camX) {
                    this.player.setX(((this.platforms[this.cameraTargetX][3] > Camera.camX + 30) ? (Camera.camX + 30) : this.platforms[this.cameraTargetX][3]) << 10);
                }
                else if (this.platforms[this.cameraTargetX][3] > Camera.camX + 240) {
                    this.player.setX(((this.platforms[this.cameraTargetX][0] < Camera.camX + 240 - 30) ? (Camera.camX + 240 - 30) : this.platforms[this.cameraTargetX][0]) << 10);
                }
                else {
                    this.player.setX((this.platforms[(int)this.cameraTargetX][0] + this.platforms[(int)this.cameraTargetX][3]) / 2 << 10);
                }
                this.player.setY(Collision.clampTo(this.platforms[this.cameraTargetX][0], this.platforms[this.cameraTargetX][1], this.platforms[this.cameraTargetX][3], this.platforms[this.cameraTargetX][4], this.player.getX()) << 10);
                this.player.setVelocity(0);
                this.player.addX(0);
                // Facing is copied from the zone only when it holds one of the two facing values
                // used here, 2 or 5.
                if ((int)this.cameraZones[this.lastExitIndex][4] == 2 || (int)this.cameraZones[this.lastExitIndex][4] == 5) {
                    this.player.facing = this.cameraZones[this.lastExitIndex][4];
                }
                // After a lost life, health and ammo are refilled and bombs move into cameraX.
                if (b2) {
                    this.player.health = this.maxHealth;
                    this.ammo = 3;
                    this.cameraX = this.bombs;
                    this.bombs = 0;
                }
                this.blinkTimer = 30;
                this.player.setAnim(2, 0, (byte)0, this.player.facing == 2, false);
                this.player.state = 0;
            }
            else {
                // No lives left, so the round restarts instead of respawning.
                beginRound();
            }
        }
    }
}
