import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
   private static Image[] images2;
   int extra, firstOption;
   private int bombs;
   private int phase2;
   private Actor player;
   private Sprite actorD, sprite;
   private Vector bullets, enemies, effects, effectList;
   private byte actionIndex, flashTimer;
   private short[][] spawnTable;
   private short bombCooldown;
   private int cameraX;
   private short cameraTop;
   private int ammo;

   /**
    Steer the sprite back into its band, move it by its velocity and bounce it off the screen edge.
   */
   private void bounceSprite(Actor a, int effectCount)
   {
      // Directions 1 and 6 hold x between 100 and 140, and 2 and 5 hold y between 60 and 90. The
      // velocity always points back toward the band.
      switch (a.direction)
      {
         case 1: if (a.getX() < 100) a.setVelocityX(effectCount << 10);
                  else if (a.getX() > 140) a.setVelocityX(-effectCount << 10);
                  break;
         case 6: if (a.getX() < 100) a.setVelocityX(effectCount << 10);
                  else if (a.getX() > 140) a.setVelocityX(-effectCount << 10);
                  break;
         case 2: if (a.getY() < 60) a.setVelocityY(effectCount << 10);
                  else if (a.getY() > 90) a.setVelocityY(-effectCount << 10);
                  break;
         case 5: if (a.getY() < 60) a.setVelocityY(effectCount << 10);
                  else if (a.getY() > 90) a.setVelocityY(-effectCount << 10);
                  break;

      }
      // Positions and velocities are fixed point with 10 fraction bits, so effectCount 6 gives 6
      // << 10 = 6144, i.e. 6 pixels per tick.
      a.setFixedX(a.getFixedX() + a.getVelocityX()); a.setFixedY(a.getFixedY() + a.getVelocityY());

      // Each flip at the far edge uses one of counter's bounces. At zero the sprite keeps going
      // and leaves the area.
      if (a.counter > 0)
         if ((a.direction == 1 && a.getY() < 0) || (a.direction == 6 && a.getY() > 240) || (a.direction == 2 && a.getX()<0) || (a.direction == 5 && a.getX()>240))
         {
            a.counter--;
            switch (a.direction)
            {
               case 1: a.direction = 6; a.setVelocityY(-a.getVelocityY()); break;
               case 6: a.direction = 1; a.setVelocityY(-a.getVelocityY()); break;
               case 2: a.direction = 5; a.setVelocityX(-a.getVelocityX()); break;
               case 5: a.direction = 2; a.setVelocityX(-a.getVelocityX()); break;
            }
         }
   }

   private void updateEnemies()
   {
      short[] hits;
      if (effectList != null && effectList.size() > 0)
         for (int a = 0; a < effectList.size(); a++)
         {
            Actor b = (Actor) effectList.elementAt(a);
            if (b.mode == 0)
            {
               hits = checkHits(effects, b);
               if ((hits != null && hits.length > 0) || bombCooldown > 0)
               {
                  b.setAction(2, 0, b.kind, false, false);
                  b.setVelocityX(((randomBelow(100) < 50? -5 : 5) << 10)); b.setVelocityY(((randomBelow(100) < 50? -5 : 5) << 10));
                  // Subtracting the camera puts the item in screen coordinates. The other branch
                  // adds Camera back for the player test and checks bounds against the screen (-30
                  // to 270).
                  b.setFixedX(b.getFixedX() - (Camera.x << 10));
                  b.setFixedY(b.getFixedY() - (Camera.y << 10));
                  b.counter = 200;
               }
               else if (Collision.contains(b.getX(), b.getY(), Camera.x-30, Camera.y-30, 300, 300)) bounceSprite(b, 6);
               else { effectList.removeElementAt(a); return; }
            }
            else
            {
               if (player.action != 4 && player.sprite.hitBoxes[player.frame] != null && player.sprite.hitBoxes[player.frame][0] != null 
                  && Collision.intersects(player.getX() + player.sprite.hitBoxes[player.frame][0][0], player.getY() + player.sprite.hitBoxes[player.frame][0][1],
                  player.sprite.hitBoxes[player.frame][0][2], player.sprite.hitBoxes[player.frame][0][3], 
                  b.getX() + b.sprite.hitBoxes[b.frame][0][0] + Camera.x, b.getY() + b.sprite.hitBoxes[b.frame][0][1] + Camera.y, b.sprite.hitBoxes[b.frame][0][2], b.sprite.hitBoxes[b.frame][0][3]))
               {
                  if (b.kind == 5)
                     ammo++;
                  else if (cameraX != 0 && bombs != 0 && (cameraX == b.kind + 0 || bombs == b.kind + 0))
                  {
                     if (bombs == b.kind + 0)
                     {
                        bombs = cameraX;
                        cameraX = b.kind + 0;
                     }
                  }
                  else if (cameraX != 0 && bombs == 0)
                  {
                     bombs = cameraX;
                     cameraX = b.kind + 0;
                  }
                  else
                     cameraX = b.kind + 0;
                  flashTimer = 39;
                  effectList.removeElementAt(a);
                  // Removing shifts later elements down, so the loop stops here and the rest wait
                  // for the next call. The spawn pass is also skipped for this frame.
                  return;
               }
               else if (!Collision.contains(b.getX(), b.getY(), -30, -30, 300, 300))
               {
                  effectList.removeElementAt(a);
                  return;
               }
               b.setFixedX(b.getFixedX() + b.getVelocityX());
               b.setFixedY(b.getFixedY() + b.getVelocityY());
               if (b.counter > 0)
               {
                  if (b.getX() < 10) b.setVelocityX(5120); if (b.getX() > 235) b.setVelocityX(-5120);
                  if (b.getY() < 10) b.setVelocityY(5120); if (b.getY() > 235) b.setVelocityY(-5120);
                  b.counter--;
               }
            }
         }
      if (spawnTable != null && spawnTable.length > 0)
         for (int a = 0; a < spawnTable.length; a++)
            if (spawnTable[a][6] > 0 && Collision.contains(Camera.x, Camera.y, spawnTable[a][1], spawnTable[a][2], spawnTable[a][3], spawnTable[a][4]))
            {
               Actor b = new Actor(actorD);
               b.kind = (byte) spawnTable[a][0]; b.direction = spawnTable[a][5]; b.targetIndex = -1; b.counter = 4;
               switch (b.direction)
               {
                  // Only direction 2 gets a start position, 17 pixels past the right edge of the
                  // 240-wide screen.
                  case 2: b.setFixedX(Camera.x + 240 + 17 << 10);
                          b.setFixedY(Camera.y + 80 << 10);
                          b.setVelocityX(-5120); b.setVelocityY(0); break;
               }
               b.setAction(2, 0, (byte) 0, false, false);
               effectList.addElement(b);
               // Clearing column 6 makes each row spawn only once. Columns 1 to 4 are the area the
               // camera must be in.
               spawnTable[a][6] = 0;
            }

   }

   private void updateCountdown()
   {
      if (bombCooldown > 0)
      {
         if (bombCooldown == 10)
         {
            if (player != null && player.sprite != null && player.sprite.attackBoxes != null && player.sprite.attackBoxes[player.frame] != null)
            {
               short x = (short) (player.sprite.attackBoxes[player.frame][0][0] + player.sprite.attackBoxes[player.frame][0][2]/2);
               short y = (short) (player.sprite.attackBoxes[player.frame][0][1] + player.sprite.attackBoxes[player.frame][0][3]/2);
               short bulletX = (short) (player.getX() + (player.mirrored? -x : x));
               short bulletY = (short) (player.getY() + y);
               // Twelve bullets in 30° steps (0, 30, ..., 330) from the centre of the first attack
               // box, mirrored with the player.
               for (int angle = 0, totalAngle = 12; angle < totalAngle; angle++)
               {
                  Bullet bullet = Bullet.create(sprite, (short) 8, bulletX << 10, bulletY << 10);
                  bullet.moveType = 0; bullet.speed = 6; bullet.angle = (short) (angle*360/totalAngle);
                  effects.addElement(bullet);
               }
            }
         }
         else if (bombCooldown == 2) cameraTop = 4;
         // From cooldown 7 down to 1, enemies lose 1 health per tick. Kind 31 is hurt only while
         // its counter is 0.
         if (bombCooldown < 8 && enemies != null && enemies.size() > 0)
         for (int a = 0; a < enemies.size(); a++)
         {
            //Damage enemies.
            Actor b = (Actor) enemies.elementAt(a);
            if (b.side == Actor.SIDE_ENEMY && (b.kind != 31 || b.counter == 0))
               if (--b.health <= 0)
               {
               if (b.kind == 1)
                  explodeSprite(b, (byte) 3);
               else
                  b.action = 4;
               }
               else if (b.kind != 5)
               {
                  if (phase2 != 3) b.previousAction = b.action;
                  b.action = 3;
               }
         }
         // Enemy bullets are cleared on every tick while the countdown runs.
         if (bullets != null && bullets.size() > 0) bullets.removeAllElements();
         bombCooldown--;
      }
   }
}
