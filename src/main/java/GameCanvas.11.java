import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions and velocities are fixed point with 1024 units per pixel (value << 10), e.g. 122880 is
 * 120 px and -6144 is -6 px.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int lineHeight;
    static long frameCounter;
    private static Image[] images2;
    private static byte keyCooldown;
    private int phase;
    private int phase2;
    private int animFrame;
    private byte flashTimer;
    private int cameraX;
    private int bombs;
    private int ammo;
    private Actor player;
    private byte blinkTimer;
    private short[][] spawnTable;
    private Vector effectList;
    private Sprite actorD;
    private Vector effects;
    private Vector enemies;
    private Sprite[] enemySprites;
    private byte[] animFrames;
    private Actor boss;
    private byte bossPhase;
    private Actor[] actors;
    private Vector effects2;
    private short[][] platforms;
    private short bombCooldown;
    private int stageTimer;
    private int fallSpeed;
    private int roundNumber;
    private Vector bullets2;
    private Vector effects3;
    private Vector bombs2;
    private short costShort;
    private short[][] checkpoints;
    private short bonusShort;
    private short bossHealth;
    private short angleShort;
    private short elevationShort;
    private int displayAmmo;


    private void updateMovers() {
   if (this.effects2 != null && this.effects2.size() > 0) {
      for(int i = 0; i < this.effects2.size(); ++i) {
         Effect fx = (Effect)this.effects2.elementAt(i);
         // Effect types 13..16 map to cases 1..4; other types are left untouched.
         switch(fx.type - 12) {
         case 1:
            // Horizontal runs (direction 2 or 5) move 3 px per frame and vertical ones move 4.
            int step = fx.direction != 2 && fx.direction != 5?4:3;
            // Standing on the platform sets params[0] to 1, and it stays set after the player
            // leaves.
            if (this.player.platform == fx.params[1]) {
               fx.params[0] = 1;
            }

            // params[2..5] are the two end points. Equal x gives a vertical run, equal y a
            // horizontal one, and any other pair never moves. At an end, a positive params[6] or
            // params[7] clears params[0] after reversing, so the platform waits there until
            // boarded again.
            if (fx.params[0] == 1) {
               if (fx.params[2] == fx.params[4]) {
                  if (fx.direction == 1) {
                     if (fx.getY() > Math.min(fx.params[3], fx.params[5])) {
                        // The shift applies to the whole difference, so this is (y - step) << 10,
                        // not y - (step << 10).
                        fx.setFixedY(fx.getY() - step << 10);
                     } else {
                        if (fx.params[6] > 0) {
                           --fx.params[0];
                        }

                        fx.direction = 6;
                     }
                  } else if (fx.getY() < Math.max(fx.params[3], fx.params[5])) {
                     fx.setFixedY(fx.getY() + step << 10);
                  } else {
                     if (fx.params[7] > 0) {
                        --fx.params[0];
                     }

                     fx.direction = 1;
                  }
               } else if (fx.params[3] == fx.params[5]) {
                  if (fx.direction == 2) {
                     if (fx.getX() > Math.min(fx.params[2], fx.params[4])) {
                        fx.setFixedX(fx.getX() - step << 10);
                     } else {
                        if (fx.params[6] > 0) {
                           --fx.params[0];
                        }

                        fx.direction = 5;
                     }
                  } else if (fx.getX() < Math.max(fx.params[2], fx.params[4])) {
                     fx.setFixedX(fx.getX() + step << 10);
                  } else {
                     if (fx.params[7] > 0) {
                        --fx.params[0];
                     }

                     fx.direction = 2;
                  }
               }
            }

            // carry the player along while standing on this platform, or land on it
            if (this.player.platform == fx.params[1]) {
               // The carry uses the gap between the platform's new left edge and the one still
               // stored in platforms from the last frame. It must therefore run before that row is
               // overwritten below; otherwise the gap is always zero.
               this.player.setFixedX(this.player.getX() + fx.getX() - 24 - this.platforms[fx.params[1]][0] << 10);
               this.player.setFixedY(this.player.getY() + fx.getY() - 17 - this.platforms[fx.params[1]][1] << 10);
            } else if (this.player.platform == -1 && this.player.getX() >= fx.getX() - 24 && this.player.getX() <= fx.getX() + 24 && this.player.getY() < this.platforms[fx.params[1]][1] && this.player.getY() >= fx.getY() - 17) {
               // Landing needs the player above the stored top but at or below the new top, so
               // only a platform that rose through the player's feet this frame catches them. The
               // y shift adds just that rise.
               this.player.platform = fx.params[1];
               this.player.setFixedY(this.player.getY() + fx.getY() - 17 - this.platforms[fx.params[1]][1] << 10);
            }

            if (this.effectList != null && this.effectList.size() > 0) {
               for(int k = 0; k < this.effectList.size(); ++k) {
                  Actor item = (Actor)this.effectList.elementAt(k);
                  // Items riding the platform get only the horizontal carry.
                  if (item.platform == fx.params[1]) {
                     item.setFixedX(item.getX() + fx.getX() - 24 - this.platforms[fx.params[1]][0] << 10);
                  }
               }
            }

            // The platform row is 48 px wide, with its top 17 px above the effect's origin.
            this.platforms[fx.params[1]][0] = (short)(fx.getX() - 24);
            this.platforms[fx.params[1]][1] = (short)(fx.getY() - 17);
            this.platforms[fx.params[1]][3] = (short)(fx.getX() + 24);
            this.platforms[fx.params[1]][4] = (short)(fx.getY() - 17);
            break;
         case 2:
            // Restarts animation 0 whenever another animation is set or step 0 is reached.
            if (fx.animStep == 0 || fx.animation != 0) {
               fx.setAnimation(2, 0, (byte)0, false, false);
            }

            // No damage while blinkTimer runs or in player states 3 and 4. A missing body box on
            // either frame skips the test.
            if (this.blinkTimer == 0 && this.player.state != 3 && this.player.state != 4 && this.player.sprite.bodyBoxes[this.player.frameIndex] != null && this.player.sprite.bodyBoxes[this.player.frameIndex][0] != null && fx.sprite.bodyBoxes[fx.frameIndex] != null && fx.sprite.bodyBoxes[fx.frameIndex][0] != null) {
               short[] playerBox = this.player.sprite.bodyBoxes[this.player.frameIndex][0];
               short[] fxBox = fx.sprite.bodyBoxes[fx.frameIndex][0];
               // When flipped, a box's x offset becomes -x - width, mirroring it about the actor's
               // origin.
               if (Collision.rectsOverlap(this.player.getX() + (this.player.flipX?-playerBox[0] - playerBox[2]:(int)playerBox[0]), this.player.getY() + playerBox[1], playerBox[2], playerBox[3], fx.getX() + fxBox[0], fx.getY() + fxBox[1], fxBox[2], fxBox[3])) {
                  this.applyDamage2(25);
               }
            }

            // This platform is 32 px wide, with its top 44 px below the origin.
            this.platforms[fx.params[1]][0] = (short)(fx.getX() - 16);
            this.platforms[fx.params[1]][1] = (short)(fx.getY() + 44);
            this.platforms[fx.params[1]][3] = (short)(fx.getX() + 16);
            this.platforms[fx.params[1]][4] = (short)(fx.getY() + 44);
            break;
         case 3:
            // Even animations wait, counting params[3] up to params[2] while params[0] is 1, then
            // switch to the next odd one. When the odd one ends, the count resets and the even one
            // returns.
            if (fx.animation % 2 == 0) {
               if (fx.animStep == 0) {
                  fx.setAnimation(2, 0, fx.animation, fx.direction == 2, fx.direction == 1);
               }

               if (fx.params[0] == 1) {
                  if (fx.params[3] < fx.params[2]) {
                     ++fx.params[3];
                  } else {
                     fx.setAnimation(2, 0, (byte)(fx.animation + 1), fx.direction == 2, fx.direction == 1);
                  }
               }
            } else if (fx.animStep == 0) {
               fx.params[3] = 0;
               fx.setAnimation(2, 0, (byte)(fx.animation - 1), fx.direction == 2, fx.direction == 1);
            }

            if (this.blinkTimer == 0 && this.player.state != 3 && this.player.state != 4 && this.player.sprite.bodyBoxes[this.player.frameIndex] != null && this.player.sprite.bodyBoxes[this.player.frameIndex][0] != null && fx.sprite.bodyBoxes[fx.frameIndex] != null && fx.sprite.bodyBoxes[fx.frameIndex][0] != null) {
               short[] playerBox = this.player.sprite.bodyBoxes[this.player.frameIndex][0];
               short[] fxBox = fx.sprite.bodyBoxes[fx.frameIndex][0];
               if (Collision.rectsOverlap(this.player.getX() + (this.player.flipX?-playerBox[0] - playerBox[2]:(int)playerBox[0]), this.player.getY() + playerBox[1], playerBox[2], playerBox[3], fx.getX() + (fx.flipX?-fxBox[0] - fxBox[2]:(int)fxBox[0]), fx.getY() + (fx.flipY?-fxBox[1] - fxBox[3]:(int)fxBox[1]), fxBox[2], fxBox[3])) {
                  this.applyDamage2(50);
               }
            }
            break;
         case 4:
            // Active only while phase2 is 4 and boss.params[4] is not negative; otherwise it is
            // parked at x 0.
            if (this.phase2 == 4 && this.boss.params[4] >= 0) {
               short[] fxBox = fx.sprite.bodyBoxes[fx.frameIndex][0];
               short[] attackBox = this.player.sprite.attackBoxes != null && this.player.sprite.attackBoxes[this.player.frameIndex] != null?this.player.sprite.attackBoxes[this.player.frameIndex][0]:null;
               int attackHit = attackBox != null && Collision.rectsOverlap(this.player.getX() + (this.player.flipX?-attackBox[0] - attackBox[2]:(int)attackBox[0]), this.player.getY() + attackBox[1], attackBox[2], attackBox[3], fx.getX() + (fx.flipX?-fxBox[0] - fxBox[2]:(int)fxBox[0]), fx.getY() + (fx.flipY?-fxBox[1] - fxBox[3]:(int)fxBox[1]), fxBox[2], fxBox[3])?1:0;
               short[] hits = this.checkHits(this.effects, fx);
               if (hits != null && hits.length > 0) {
                  int total = 0;

                  // checkHits returns pairs. The values at odd indices are summed, and each unit
                  // adds 500 to the push.
                  for(int k = 1; k < hits.length; k += 2) {
                     total += hits[k];
                  }

                  fx.setAnimation(2, 0, (byte)2, true, false);
                  if (this.actors[4].timer <= 0 && this.actors[4].getX() > Camera.x) {
                     this.actors[4].setFixedX(Math.max(this.actors[4].getFixedX() - 1000 - 500 * total, Camera.x));
                  }
               } else if (attackHit != 0) {
                  // A player attack pushes like a total of 1: 1000 + 500.
                  fx.setAnimation(2, 0, (byte)2, true, false);
                  if (this.actors[4].timer <= 0 && this.actors[4].getX() > Camera.x) {
                     this.actors[4].setFixedX(Math.max(this.actors[4].getFixedX() - 1000 - 500, Camera.x));
                  }
               } else if (fx.animation == 2) {
                  fx.setAnimation(2, 0, (byte)1, true, false);
               }

               fx.flipX = true;
               // 19456 and 208896 are 19 px and 204 px, so it rides 19 px right of actors[4] at a
               // fixed height.
               fx.setFixedX(this.actors[4].getFixedX() + 19456);
               fx.setFixedY(208896);
            } else {
               fx.setFixedX(0);
            }
         }
      }
   }

   }

    /**
     * Runs every script entry whose trigger time has passed, spawning
     * platforms, hazards, enemies and items.
     */
    private void runLevelScript() {
        // Rows must be sorted by column 0. bonusShort points at the next row not yet run, and
        // scanning stops at the first row whose time is not below costShort.
        if (this.checkpoints != null && this.checkpoints.length > 0 && this.bonusShort < this.checkpoints.length && this.checkpoints[this.bonusShort][0] < this.costShort) {
         short[] entry;
         switch(this.checkpoints[this.bonusShort][1]) {
         case 1:
            entry = new short[6];
            entry[0] = this.checkpoints[this.bonusShort][2];
            entry[1] = this.checkpoints[this.bonusShort][3];
            entry[2] = this.checkpoints[this.bonusShort][4];
            entry[3] = this.checkpoints[this.bonusShort][5];
            // Slots cycle through 1..platforms.length-1 and never use 0, with bossHealth holding
            // the last slot handed out. With 5 rows the order is 1,2,3,4,1,... A slot still owned
            // by a live sweeper or shot is written by both.
            entry[5] = (short)(this.bossHealth < this.platforms.length - 1?this.bossHealth + 1:1);
            this.bossHealth = entry[5];
            if (this.angleShort == 0) {
               this.elevationShort = entry[5];
               // Only a spawn made while angleShort is 0 records its slot and 60 / |speed|, e.g. a
               // speed of -4 gives 15. A speed of 0 throws ArithmeticException.
               this.angleShort = (short)(60 / Math.abs(entry[2]));
            }

            this.bullets2.addElement(entry);
            break;
         case 2:
            entry = new short[7];
            entry[0] = this.checkpoints[this.bonusShort][2];
            entry[1] = this.checkpoints[this.bonusShort][3];
            entry[2] = this.checkpoints[this.bonusShort][4];
            entry[3] = this.checkpoints[this.bonusShort][5];
            entry[4] = this.checkpoints[this.bonusShort][6];
            entry[5] = this.checkpoints[this.bonusShort][7];
            entry[6] = (short)(this.bossHealth < this.platforms.length - 1?this.bossHealth + 1:1);
            this.bossHealth = entry[6];
            if (this.angleShort == 0) {
               this.elevationShort = entry[6];
               // Same rule with radius / vertical speed, e.g. 60 / 2 gives 30. A zero in row
               // column 7 throws.
               this.angleShort = (short)((0 + entry[4]) / entry[5]);
            }

            this.effects3.addElement(entry);
            break;
         case 3:
            // Adds row[3] blocks at x 250, stacked 40 px apart downward from row[2]. A count of 0
            // adds nothing.
            for(int k = 0; k < this.checkpoints[this.bonusShort][3]; ++k) {
               entry = new short[3];
               entry[0] = 250;
               entry[1] = (short)(this.checkpoints[this.bonusShort][2] + 40 * k);
               entry[2] = this.checkpoints[this.bonusShort][3];
               this.bombs2.addElement(entry);
            }
            break;
         case 4:
            Actor actor = new Actor(this.enemySprites[4]);
            actor.params = new short[3];
            actor.platform = -1;
            actor.setFixedX(this.checkpoints[this.bonusShort][2] << 10);
            actor.setFixedY(this.checkpoints[this.bonusShort][3] << 10);
            actor.params[1] = (short)actor.getX();
            actor.params[2] = (short)actor.getY();
            // -3072 is an upward 3 px.
            actor.setVelocityY(-3072);
            actor.type = 4;
            actor.hitPoints = (short)this.animFrames[actor.type];
            actor.state = 1;
            // Column 4 is narrowed to a byte first, so values outside -128..127 wrap.
            actor.params[0] = (short)(byte)this.checkpoints[this.bonusShort][4];
            // Rows at x <= 0 spawn on the left with direction 5; all others get 2.
            actor.direction = (short)(this.checkpoints[this.bonusShort][2] <= 0?5:2);
            this.enemies.addElement(actor);
            break;
         case 5:
            this.fallSpeed = this.checkpoints[this.bonusShort][2] << 10;
            this.roundNumber = this.checkpoints[this.bonusShort][3] << 10;
            break;
         case 7:
            actor = new Actor(this.actorD);
            actor.type = (byte)this.checkpoints[this.bonusShort][2];
            actor.direction = this.checkpoints[this.bonusShort][3];
            actor.platform = -1;
            actor.timer = 4;
            // Spawn points are in screen coordinates: direction 1 starts at (120,240), 2 at
            // (240,80), 5 at (0,80) and 6 at (120,0). Any other direction gets no position or
            // velocity here.
            switch(actor.direction) {
            case 1:
               actor.setFixedX(122880);
               actor.setFixedY(245760);
               actor.setVelocityX(-6144);
               actor.setVelocityY(-8192);
               break;
            case 2:
               actor.setFixedX(245760);
               actor.setFixedY(81920);
               actor.setVelocityX(-8192);
               actor.setVelocityY(-6144);
               break;
            case 5:
               actor.setFixedX(0);
               actor.setFixedY(81920);
               actor.setVelocityX(8192);
               actor.setVelocityY(-6144);
               break;
            case 6:
               actor.setFixedX(122880);
               actor.setFixedY(0);
               actor.setVelocityX(-6144);
               actor.setVelocityY(8192);
            }

            actor.setAnimation(2, 0, (byte)0, false, false);
            this.effectList.addElement(actor);
            break;
         case 9:
            actor = new Actor(this.enemySprites[9]);
            actor.params = new short[4];
            actor.platform = -1;
            actor.setFixedX(this.checkpoints[this.bonusShort][2] << 10);
            actor.setFixedY(this.checkpoints[this.bonusShort][3] << 10);
            actor.setVelocityY(-this.animFrame << 10);
            actor.type = 9;
            actor.hitPoints = (short)this.animFrames[actor.type];
            actor.state = 1;
            actor.direction = (short)(this.checkpoints[this.bonusShort][2] <= 0?5:2);
            actor.params[2] = 10;
            actor.params[3] = 10;
            // Left spawns get params[0] 10 and right ones 240 - 10 - 10 = 220. params[1] is 5 px
            // above the spawn y, half of params[3].
            actor.params[0] = (short)(this.checkpoints[this.bonusShort][2] <= 0?10:240 - actor.params[2] - 10);
            actor.params[1] = (short)(actor.getY() - actor.params[3] / 2);
            this.enemies.addElement(actor);
         }

         ++this.bonusShort;
         // Recursing runs every row that is already due within one call, so rows with the same
         // time fire on the same tick. Unknown kinds still advance bonusShort.
         this.runLevelScript();
        }
   }

   private void updateSweepers() {
      if (this.bullets2 != null && this.bullets2.size() > 0) {
         for(int i = 0; i < this.bullets2.size(); ++i) {
            short[] sweeper = (short[])this.bullets2.elementAt(i);
            // Kept while the left end is at most 300 and the right end (x + 30 per length unit) is
            // at least -60. Decrementing i after a removal keeps the next element from being
            // skipped.
            if (sweeper[0] <= 300 && sweeper[0] + sweeper[3] * 30 >= -60) {
               sweeper[0] += sweeper[2];
               if (this.player.platform == sweeper[5]) {
                  this.player.setFixedX(this.player.getX() + sweeper[0] - this.platforms[sweeper[5]][0] << 10);
                  // Clamps the carried player between 10 px and (240 + Camera.x - 10) px.
                  this.player.setFixedX(Math.max(Math.min(240 + Camera.x - 10 << 10, this.player.getFixedX()), 10240));
               }

               // Writes left x and y, -1, right x and y, -1, 0, with the top 3 px below the
               // sweeper's y. Sweepers only carry a player already on them and never catch one.
               this.platforms[sweeper[5]][0] = sweeper[0];
               this.platforms[sweeper[5]][1] = (short)(sweeper[1] + 3);
               this.platforms[sweeper[5]][2] = -1;
               this.platforms[sweeper[5]][3] = (short)(sweeper[0] + sweeper[3] * 30);
               this.platforms[sweeper[5]][4] = (short)(sweeper[1] + 3);
               this.platforms[sweeper[5]][5] = -1;
               this.platforms[sweeper[5]][6] = 0;
            } else {
               this.bullets2.removeElementAt(i);
               --i;
            }
         }
      }

   }

   private void updateRotatingShots() {
      if (this.effects3 != null && this.effects3.size() > 0) {
         for(int i = 0; i < this.effects3.size(); ++i) {
            short[] shot = (short[])this.effects3.elementAt(i);
            // Removed once the centre is more than one radius below y 320.
            if (shot[1] > 320 + shot[4]) {
               this.effects3.removeElementAt(i);
               --i;
            } else {
               // The angle stays in 0..360 degrees; 360 itself is not wrapped.
               shot[3] += shot[2];
               if (shot[3] < 0) {
                  shot[3] += 360;
               } else if (shot[3] > 360) {
                  shot[3] -= 360;
               }

               // Vertical drift stops 55 ticks after the last script row's time, leaving the shot
               // circling in place.
               if (this.costShort < this.checkpoints[this.checkpoints.length - 1][0] + 55) {
                  shot[1] += shot[5];
               }

               // The product is shifted down by 10 bits, so Trig results count in 1/1024. At angle
               // 90 with radius 40 the point sits 40 px above shot[1]; y is subtracted because
               // screen y grows downward.
               int x = shot[0] + (Trig.cos(shot[3]) * shot[4] >> 10);
               int y = shot[1] - (Trig.sin(shot[3]) * shot[4] >> 10);
               if (this.player.platform == shot[6]) {
                  this.player.setFixedX(this.player.getX() + x - 25 - this.platforms[shot[6]][0] << 10);
                  this.player.setFixedX(Math.max(Math.min(240 + Camera.x - 10 << 10, this.player.getFixedX()), 10240));
                  this.player.setFixedY(this.player.getY() + y - this.platforms[shot[6]][1] << 10);
               } else if (this.player.platform == -1 && y >= 30 && this.player.getX() >= x - 25 && this.player.getX() <= x + 25 && this.player.getY() < this.platforms[shot[6]][1] && this.player.getY() >= y) {
                  // Besides y >= 30, pickup needs the player between the old and new top, so only
                  // a rising platform catches them.
                  this.player.platform = shot[6];
                  this.player.setFixedY(this.player.getY() + y - this.platforms[shot[6]][1] << 10);
               }

               this.platforms[shot[6]][0] = (short)(x - 25);
               this.platforms[shot[6]][1] = (short)y;
               this.platforms[shot[6]][2] = -1;
               this.platforms[shot[6]][3] = (short)(x + 25);
               this.platforms[shot[6]][4] = (short)y;
               this.platforms[shot[6]][5] = -1;
               this.platforms[shot[6]][6] = 0;
            }
         }
      }

   }

   private void updateFallingShots() {
      if (this.bombs2 != null && this.bombs2.size() > 0) {
         for(int i = 0; i < this.bombs2.size(); ++i) {
            short[] shot = (short[])this.bombs2.elementAt(i);
            if (shot[0] < -60) {
               this.bombs2.removeElementAt(i);
               --i;
            } else {
               // Blocks move left 18 px per frame and are dropped below x -60.
               shot[0] -= 18;
               if (this.player.getX() < shot[0] + 10 && this.player.sprite.bodyBoxes[this.player.frameIndex] != null) {
                  short[] playerBox = this.player.sprite.bodyBoxes[this.player.frameIndex][0];
                  if (this.blinkTimer == 0 && Collision.rectsOverlap(this.player.getX() + playerBox[0], this.player.getY() + playerBox[1], playerBox[2], playerBox[3], shot[0], shot[1] + 6, 20, 40)) {
                     // Pushes the player so the body box's right edge ends 10 px left of the
                     // block, which spans shot[0]..shot[0]+20. If that leaves x under 10, the
                     // player takes 50 and is pinned at 10 px (10240).
                     this.player.setFixedX(shot[0] - 10 - playerBox[0] - playerBox[2] << 10);
                     if (this.player.getX() < 10) {
                        this.applyDamage2(50);
                        this.player.setFixedX(10240);
                     }
                  }
               }
            }
         }
      }

   }

   private void drawProjectiles(Graphics g, DirectGraphics dg) {
      if (this.effectList != null && this.effectList.size() > 0) {
         for(int i = 0; i < this.effectList.size(); ++i) {
            Actor p = (Actor)this.effectList.elementAt(i);
            // Animation-0 items are in screen coordinates and draw without camera offset, while
            // released items are in world coordinates. phase2 3 swaps the two offsets.
            if (p.animation == 0) {
               if (this.phase2 == 3) {
                  p.draw(g, dg, Camera.x, Camera.y);
               } else {
                  p.draw(g, dg, 0, 0);
               }
            } else if (this.phase2 == 3) {
               p.draw(g, dg, 0, 0);
            } else if (p.timer > 10 || frameCounter % 2L == 0L) {
               p.draw(g, dg, Camera.x, Camera.y);
            }
         }
      }

   }

   /**
     * Moves the items in the item list, lets the player collect them,
     * and spawns new ones once the camera enters their trigger areas.
     */
    private void updateProjectiles() {
        if (this.effectList != null && this.effectList.size() > 0) {
         for(int i = 0; i < this.effectList.size(); ++i) {
               Actor item = (Actor)this.effectList.elementAt(i);
            if (item.animation == 0) {
               // Animation-0 items are stored in screen space. They move into world space only for
               // checkHits and are moved back afterwards.
               item.setFixedX(item.getFixedX() + (Camera.x << 10));
               item.setFixedY(item.getFixedY() + (Camera.y << 10));
                  short[] hits = this.checkHits(this.effects, item);
               item.setFixedX(item.getFixedX() - (Camera.x << 10));
               item.setFixedY(item.getFixedY() - (Camera.y << 10));
               // A hit or a running bombCooldown releases the item. It rises at 4 + 4 * animFrame
               // px per frame (8 px when animFrame is 1), stays in world space from then on and
               // lives 100 frames.
               if (hits != null && hits.length > 0 || this.bombCooldown > 0) {
                     item.setAnimation(2, 0, item.type, false, false);
                  item.setVelocityX(0);
                  item.setVelocityY(-4 - 4 * this.animFrame << 10);
                  item.setFixedX(item.getFixedX() + (Camera.x << 10));
                  item.setFixedY(item.getFixedY() + (Camera.y << 10));
                  item.timer = 100;
               } else {
                  if (!Collision.pointInRect(item.getX(), item.getY(), -30, -30, 300, 300)) {
                        this.effectList.removeElementAt(i);
                     // Returning after a removal skips the rest of the list and the spawn-table
                     // pass until the next call.
                     return;
                  }

                  this.explodeSprite(item, 6);
               }
            } else {
                  // Pickup tests the player's unmirrored body box and ignores blinkTimer.
                  if (this.player.state != 4 && this.player.sprite.bodyBoxes[this.player.frameIndex] != null && this.player.sprite.bodyBoxes[this.player.frameIndex][0] != null && Collision.rectsOverlap(this.player.getX() + this.player.sprite.bodyBoxes[this.player.frameIndex][0][0], this.player.getY() + this.player.sprite.bodyBoxes[this.player.frameIndex][0][1], this.player.sprite.bodyBoxes[this.player.frameIndex][0][2], this.player.sprite.bodyBoxes[this.player.frameIndex][0][3], item.getX() + item.sprite.bodyBoxes[item.frameIndex][0][0], item.getY() + item.sprite.bodyBoxes[item.frameIndex][0][1], item.sprite.bodyBoxes[item.frameIndex][0][2], item.sprite.bodyBoxes[item.frameIndex][0][3])) {
                  // Type 5 adds ammo. Otherwise cameraX is the current slot and bombs the second.
                  // The held second type swaps the two, the current type changes nothing, a new
                  // type with one slot filled pushes the old one to second, and every other case
                  // replaces the current one.
                  if (item.type == 5) {
                     ++this.ammo;
                  } else if (this.cameraX != 0 && this.bombs != 0 && (this.cameraX == item.type + 0 || this.bombs == item.type + 0)) {
                     if (this.bombs == item.type + 0) {
                        this.bombs = this.cameraX;
                        this.cameraX = item.type + 0;
                     }
                  } else if (this.cameraX != 0 && this.bombs == 0) {
                     this.bombs = this.cameraX;
                     this.cameraX = item.type + 0;
                  } else {
                     this.cameraX = item.type + 0;
                  }

                  this.flashTimer = 39;
                     this.effectList.removeElementAt(i);
                  return;
               }

               if (item.timer <= 0) {
                     this.effectList.removeElementAt(i);
                  return;
               }

                  this.moveWithCollisions(item, true, false, true);
               --item.timer;
            }
         }
      }

      if (this.spawnTable != null && this.spawnTable.length > 0) {
         for(int i = 0; i < this.spawnTable.length; ++i) {
            // Column 6 arms a row and is cleared on spawn, so each row fires at most once. Columns
            // 1..4 give the area the camera position must fall inside.
            if (this.spawnTable[i][6] > 0 && Collision.pointInRect(Camera.x, Camera.y, this.spawnTable[i][1], this.spawnTable[i][2], this.spawnTable[i][3], this.spawnTable[i][4])) {
               Actor item = new Actor(this.actorD);
               item.type = (byte)this.spawnTable[i][0];
               item.direction = this.spawnTable[i][5];
               item.platform = -1;
               item.timer = 4;
               switch(item.direction) {
               case 1:
                  item.setFixedX(122880);
                  item.setFixedY(245760);
                  item.setVelocityX(-6144);
                  item.setVelocityY(-8192);
                  break;
               case 2:
                  item.setFixedX(245760);
                  item.setFixedY(81920);
                  item.setVelocityX(-8192);
                  item.setVelocityY(-6144);
                  break;
               case 5:
                  item.setFixedX(0);
                  item.setFixedY(81920);
                  item.setVelocityX(8192);
                  item.setVelocityY(-6144);
                  break;
               case 6:
                  item.setFixedX(122880);
                  item.setFixedY(0);
                  item.setVelocityX(-6144);
                  item.setVelocityY(8192);
               }

               item.setAnimation(2, 0, (byte)0, false, false);
               this.effectList.addElement(item);
               this.spawnTable[i][6] = 0;
            }
         }
      }

   }
}
