import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static int lineHeight;
    static    long   frameCounter     = 0;
    private static Image[] images2;

            private int animFrame;
        private Actor player;       // Player
        private short comboCount;  
    
        private Vector effects;     // Attack effects
        private Vector bullets;     // Projectiles
        private Vector enemies;     // Enemies
        
                private Sprite[] enemySprites;    // enemy sprites
        private byte[] animFrames;
    
        private Actor boss; 
    private byte bossPhase; 
    private byte bossMode;  
    private Actor[] actors;
        private short[][] platforms;
    private short[][] blockers;
                private short bombCooldown;  
    private short cameraTop;
    private int bossTimer2;
        /**
         * Boss fight update, run once the camera has reached the boss area.
         */
        private void updateLogic() {

    	// Boss sequence
    	
        if ((Camera.viewX >= 960) && (Camera.viewY <= 60)) {
    		// State 4 is the death sequence; debris bursts every third frame while the timer runs
    		// down from the 20 set on death.
    		if (boss.state == 4) {
                boss.partStates[0] = -1;
                boss.partStates[3] = 22;                
                if ((frameCounter%3)==0) {
                    spawnDebris(boss.getX()+randomRange(-95, 95), boss.getY()+randomRange(-72, 59), 3);
                    spawnDebris(actors[4].getX(), 30+randomBelow(200), 3);
                    spawnDebris((Camera.viewX + 120 - actors[4].getX())*2, 30+randomBelow(200), 3);
                    this.cameraTop = 1;
                }
                boss.timer--;
    		} else {
                boss.update(2, 0, this.bossPhase, false, false);
    	// Part 1 cycle: 9 returns to idle 10 next frame, 11 fires at loop end then 12, 13; 14
    	// returns to 10. Part 2 mirrors it with 15 to 20.
    	switch (boss.partStates[1]) {
    	

    	case 9:
            boss.partStates[1] = 10;        	
    	break;
    	case 11:
                if (actors[1].loopsLeft == 0) {
    			boss.partStates[1] = 12;
                    // Fired 40 px left of the boss and 2 px below it, aimed at the player's x at y
                    // 240.
                    Bullet bullet = Bullet.create(null, (short) 11, boss.getFixedX()-40960, boss.getFixedY()+2048); 
    				int speed = 2500;
    				int dx = player.getX() - bullet.getX();
    				int dy = 240 - bullet.getY();
    	            int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
    	            // Velocity keeps a fixed length of 2500: with dx 30 and dist 50 it gets 1500.
    	            bullet.setVelocityX(speed * dx / dist);
            bullet.setVelocityY(speed * dy / dist);
    	            bullet.age = 0;
    	            bullet.damage = 25;
              this.bullets.addElement(bullet);    	            	   
    			}
    	break;
    	case 12:
                if (actors[1].loopsLeft == 0) {
    			boss.partStates[1] = 13;
    	}
    	break;
    	case 14:
                if (actors[1].loopsLeft == 0) {
    			boss.partStates[1] = 10;   	
    	}
    	break;
    	}
    	switch (boss.partStates[2]) {
    	case 15:
            boss.partStates[2] = 16;        	
    	break;
    	case 17:
                if (actors[2].loopsLeft == 0) {
    			boss.partStates[2] = 18;
                    Bullet bullet = Bullet.create(null, (short) 11, boss.getFixedX()+40960, boss.getFixedY()+2048); 
    				int speed = 2500;
    				int dx = player.getX() - bullet.getX();
    				int dy = 240 - bullet.getY();
    	            int dist = Trig.sqrt(Trig.square(dx) + Trig.square(dy));
    	            bullet.setVelocityX(speed * dx / dist);
            bullet.setVelocityY(speed * dy / dist);
    	            bullet.age = 0;
    	            bullet.damage = 25;
              this.bullets.addElement(bullet);    	            	   
    			}
    	break;
    	case 18:
                if (actors[2].loopsLeft == 0) {
    			boss.partStates[2] = 19;
    			}
    	break;
    	case 20:
                if (actors[2].loopsLeft == 0) {
    			boss.partStates[2] = 16;   	
    			}
    	break;
    	}
    	switch (boss.partStates[3]) {
    	case 21:
                if (actors[3].loopsLeft == 0) {
    			boss.partStates[3] = 22;
    		}
    	break;
    	case 23:
                if (actors[3].loopsLeft == 0) {
    			boss.partStates[3] = -1;
    		}
    	break;
    	case 24:
                if (actors[3].loopsLeft == 0) {
    			boss.partStates[3] = 22;        	
    		}
    	break;
    	}
    	switch (boss.partStates[0]) {
    	case 4:
            if (this.actors[0].loopsLeft == 0) {
            boss.timer--;
    		}
    	break;
    	case 5:
                if (actors[0].loopsLeft == 0) {
                    boss.timer--;
    		} else {
                    // Fires on the first tick of even animation steps only; state 7 uses odd
                    // steps.
                    if ((this.actors[0].animStep % 2 == 0) && (this.actors[0].stepTick == 0)) {
                    	spawnShot(this.actors[0], (byte) 10, this.randomRange(-200, 1000), this.randomRange(1500, 3000), false, 0, 0, 0, 0, 25);
                    	spawnShot(this.actors[0], (byte) 10, this.randomRange(-1000, 200), this.randomRange(1500, 3000), false, 1, 0, 0, 0, 25);    	
    		}
    		}
    	break;
    	case 6:
                if (actors[0].loopsLeft == 0) {
            boss.partStates[0] = 7;
    		}
    	break;
    	case 7:
                if (actors[0].loopsLeft == 0) {
                    boss.timer--;
    		} else {
                    if ((this.actors[0].animStep % 2 == 1) && (this.actors[0].stepTick == 0)) {
    				int speed = 20;
                // Indexed by animStep, so it needs an entry for every step; only odd entries are
                // read.
                int[] angles = new int[] {240, 240, 225, 225, 240, 240, 270, 270, 300, 300, 315, 315, 300, 300, 270, 270, 240, 240, 225, 225, 240, 240};
        		int vx = speed*Trig.cos(angles[this.actors[0].animStep]);
        		// Negated so angles between 180 and 360 move up the screen; the mirrored shot uses
        		// -vx.
        		int vy = -speed*Trig.sin(angles[this.actors[0].animStep]);
                    spawnShot(this.actors[0], (byte) 4, vx, vy, false, 0, 0, 0, 0, 25);
                    spawnShot(this.actors[0], (byte) 4, -vx, vy, false, 1, 0, 0, 0, 25);
    		}
    		}
    	break;
    	case 8:
                if (actors[0].loopsLeft == 0) {
            boss.partStates[0] = 4;
    		}
    	break;
    	}
      // Attack pattern of the current phase
    	switch (this.bossPhase) {
    	case 0:
                // Rows are {part 0 state, part 1 state, part 2 state, timer}; the timer drops by
                // one each time part 0 ends a loop in states 4, 5 or 7.
                short[][] sequence = new short[][] {{4, 10, 16, 1}, {6, 12, 18, 1}, {8, 14, 20, 3}, {5, 12, 18, 1}, {4, 14, 20, 3}, {4, 10, 16, 1}};
                if (boss.timer <= 0) {
            boss.partStates[0] = sequence[bossMode][0];
            boss.partStates[1] = sequence[bossMode][1];
            boss.partStates[2] = sequence[bossMode][2];
            boss.timer = sequence[bossMode][3];
                    // bossMode now holds the row to start next, so during a row bossMode is one
                    // past it.
                    bossMode = (byte) ((bossMode < sequence.length - 1) ? bossMode + 1 : 0);    
    		}
                // bossMode 4 or 5 means rows 3 or 4 are playing. Every 8 frames an enemy spawns
                // 180 px down, on alternating view edges: (frameCounter % 16) / 8 gives 0 for the
                // left and 1 for the right.
                if (((bossMode == 4) || (bossMode == 5)) && ((frameCounter%8)==0)) {
                   int[] locations = new int[] {Camera.viewX + 1, Camera.viewX + 240 - 1};
        	                	Actor spawn = new Actor(this.enemySprites[1]); 	
                	spawn.platformIndex = -1;
                    spawn.setFixedX(locations[(int)(frameCounter%16)/8] << 10);
                	spawn.setFixedY(184320);
                	spawn.behavior = 1;
                    spawn.health = this.animFrames[1];
                	spawn.state = 1;                	
                	spawn.facing = (byte) ((spawn.getX() > this.player.getX()) ? 2 : 5); // Facing
                	enemies.addElement(spawn); 
            	}        	
    		short[] hits = checkHits(effects, boss);        		 		 
    		if (hits != null) {
    			if (hits.length > 0) {
    				for (int i = 0; i < hits.length/2; i++) {    					
                           // Hitbox 0 damages part 1 and hitbox 1 part 2, only while that part is
                           // in its idle state (10 or 16); moving to the hit state allows one hit
                           // per part per frame.
                           if ((hits[i*2] == 0) && (boss.partStates[1] == 10)) {
                              boss.partStates[5] -= hits[(i)*2+1];
                              boss.partStates[1] = 9;
                           } 
                           if ((hits[i*2] == 1) && (boss.partStates[2] == 16)) {
                              boss.partStates[6] -= hits[(i)*2+1];
                              boss.partStates[2] = 15;
                           }
                	}
    			}
    		}
    		// The bomb deals 5 to each idle part, only on the frame bombCooldown equals 9.
    		if (this.bombCooldown == 9) {
                if (boss.partStates[1] == 10) {
    				boss.partStates[5] -= 5;
                    boss.partStates[1] = 9;
    			}
                if (boss.partStates[2] == 16) {
    				boss.partStates[6] -= 5;
                    boss.partStates[2] = 15;
    			}    			
    		}
                // Tested before each single part so both parts breaking on one frame goes straight
                // to phase 3.
                if ((boss.partStates[5] <= 0) && (boss.partStates[6] <= 0)) {
    			this.bossPhase = 3;
                boss.partStates[1] = -1;
                boss.partStates[2] = -1;
                boss.partStates[4] = 0;
                // Subtraction binds tighter than the shift, so this places the pusher 20 px left
                // of the view's edge, at y 30 px (30720 = 30 << 10).
                this.actors[4].setFixedX(Camera.viewX - 20 << 10);
                this.actors[4].setFixedY(30720);
                boss.timer = 0;
                this.bossMode = 0;
                spawnDebris(boss.getX()-24, boss.getY()+1, 3);
                spawnDebris(boss.getX()+24, boss.getY()+1, 3);    			
          } else {
                // Part 1 is gone, so phase 2 runs part 2 alone; the branch below does the opposite
                // for phase 1.
                if (boss.partStates[5] <= 0) {
    			this.bossPhase = 2;
                boss.partStates[1] = -1;
                boss.timer = 0;
                this.bossMode = 0;
                spawnDebris(boss.getX()-24, boss.getY()+1, 3);
                } else {
                    if (boss.partStates[6] <= 0) {
    			this.bossPhase = 1;
                boss.partStates[2] = -1;
                boss.timer = 0;
                this.bossMode = 0;
                spawnDebris(boss.getX()+24, boss.getY()+1, 3);
              }
          }
    		}
    		break;
    	case 1:
                short[][] sequence1 = new short[][] {{4, 10, -1, 2}, {6, 12, -1, 1}, {7, 13, -1, 1}, {8, 14, -1, 1}, {4, 11, -1, 2}, {4, 14, -1, 3}, {4, 11, -1, 2}, {4, 14, -1, 3}, {4, 11, -1, 2}, {4, 14, -1, 1}};
                if (boss.timer <= 0) {
            boss.partStates[0] = sequence1[bossMode][0];
            boss.partStates[1] = sequence1[bossMode][1];
            boss.partStates[2] = sequence1[bossMode][2];
            boss.timer = sequence1[bossMode][3];
                    bossMode = (byte) ((bossMode < sequence1.length - 1) ? bossMode + 1 : 0);    
    		}
    		short[] hits1 = checkHits(effects, boss);  
    		if (hits1 != null) {
    			if (hits1.length > 0) {
    				for (int i = 0; i < hits1.length/2; i++) {
                           if (boss.partStates[1] == 10) {
                              boss.partStates[5] -= hits1[(i)*2+1];
                              boss.partStates[1] = 9;
                           }
                	}
    			}
    		}
    		if (this.bombCooldown == 9) {
                if (boss.partStates[1] == 10) {
    				boss.partStates[5] -= 5;
                    boss.partStates[1] = 9;
    			}    			
    		}    		
                if (boss.partStates[5] <= 0) {
    			this.bossPhase = 3;
                boss.partStates[1] = -1;
                boss.partStates[2] = -1;
                boss.partStates[4] = 0;
                this.actors[4].setFixedX(Camera.viewX - 20 << 10);
                this.actors[4].setFixedY(30720);
    			boss.timer = 0;
                this.bossMode = 0;
                spawnDebris(boss.getX()-24, boss.getY()+1, 3);
          }
    		break;
    	case 2:
                short[][] sequence2 = new short[][] {{4, -1, 16, 2}, {6, -1, 18, 1}, {7, -1, 19, 1}, {8, -1, 20, 1}, {4, -1, 17, 1}, {4, -1, 20, 3}, {4, -1, 17, 1}, {4, -1, 20, 3}, {4, -1, 17, 1}, {4, -1, 20, 1}};
                if (boss.timer <= 0) {
            boss.partStates[0] = sequence2[bossMode][0];
            boss.partStates[1] = sequence2[bossMode][1];
            boss.partStates[2] = sequence2[bossMode][2];
            boss.timer = sequence2[bossMode][3];
                    bossMode = (byte) ((bossMode < sequence2.length - 1) ? bossMode + 1 : 0);    
    		}
    		short[] hits2 = checkHits(effects, boss);  
    		if (hits2 != null) {
    			if (hits2.length > 0) {
    				for (int i = 0; i < hits2.length/2; i++) {
                           if (boss.partStates[2] == 16) {
                              boss.partStates[6] -= hits2[(i)*2+1];
                              boss.partStates[2] = 15;
                           }
                	}
    			}
    		}
    		if (this.bombCooldown == 9) {
                if (boss.partStates[2] == 16) {
    				boss.partStates[6] -= 5;
                    boss.partStates[2] = 15;
    			}    			
 		}    		
         if (boss.partStates[6] <= 0) {
     			this.bossPhase = 3;
         boss.partStates[1] = -1;
         boss.partStates[2] = -1;
         boss.partStates[4] = 0;
            this.actors[4].setFixedX(Camera.viewX - 20 << 10);
            this.actors[4].setFixedY(30720);
    			boss.timer = 0;
                this.bossMode = 0;
                spawnDebris(boss.getX()+24, boss.getY()+1, 3);
          }
    		break;
    	case 3:
                // Rows here are {part 0 state, part 3 state, timer}.
                short[][] sequence3 = new short[][] {{4, 22, 1}, {4, 22, 1}, {4, 22, 1}, {4, 22, 1}, {6, 23, 1}, {8, 21, 1}};
                if (boss.timer <= 0) {
            boss.partStates[0] = sequence3[bossMode][0];
            boss.partStates[3] = sequence3[bossMode][1];
            boss.timer = sequence3[bossMode][2];
                    bossMode = (byte) ((bossMode < sequence3.length - 1) ? bossMode + 1 : 0);    
    		}
        // bossMode is 0 while the last row (index 5) plays, because phase entry leaves timer 0 and
        // row 0 starts on the next frame, moving bossMode to 1.
        if ((bossMode == 0) && ((frameCounter%8)==0)) {
         	Actor spawn = new Actor(this.enemySprites[1]);
               	spawn.platformIndex = -1;                
            spawn.setFixedX(Camera.viewX + 240 - 1 << 10);
               	spawn.setFixedY(184320);
               	spawn.behavior = 1;
            spawn.health = this.animFrames[1];
               	spawn.state = 1;                  
               	spawn.facing = (byte) ((spawn.getX() > player.getX()) ? 2 : 5);
               	this.enemies.addElement(spawn);
        	}        	
         // Triggers 2 px before the knockback, once, since player.state 4 blocks a repeat.
         if ((actors[4].getX() >= Camera.viewX + 120 - 19) && (player.state != 4)) {
         	this.comboCount = 5;
         	player.state = 4;
         	}
         // From viewX + 103 the pusher is knocked back 5000 per frame for 12 frames, about 58 px;
         // otherwise it creeps forward 500 (under half a pixel) per frame.
         if (actors[4].getX() >= Camera.viewX + 120 - 17) {
        actors[4].setFixedX(actors[4].getFixedX() - 5000);
        	actors[4].timer = 11;
        } else {
        if (actors[4].timer <= 0) {
        	actors[4].setFixedX(actors[4].getFixedX() + 500);
        } else {
             actors[4].setFixedX(actors[4].getFixedX() - 5000);
            actors[4].timer--;
            }
            // Keep the player between the pusher and its mirrored position
            player.setFixedX(Math.max(Math.min(player.getFixedX(), actors[4].getFixedX() + ((Camera.viewX + 120 - actors[4].getX())*2-20 << 10)), actors[4].getFixedX() + 20 * 1024));
        }
        // Part 3 takes damage only in state 22, from the boss's own health; a hit moves it to 24
        // until its loop ends.
        if (boss.partStates[3] == 22) {
        	short[] hits3 = checkHits(effects, boss);  
        		if (hits3 != null) {
        			if (hits3.length > 0) {
        				for (int i = 0; i < hits3.length/2; i++) {
                               boss.health -= hits3[(i)*2+1];
                               boss.partStates[3] = 24;
                    	}
        			}
        		}
        	}
        if (this.bombCooldown == 9) {
           if (boss.partStates[3] == 22) {
           boss.health -= 5;
           boss.partStates[3] = 24;
           }
            		}
           if (boss.health <= 0) {
           boss.state = 4; 
           boss.timer = 20;
        }
    	} 	
    	}
    	} 
        }

  private void moveWithCollisions(Actor actor, boolean useCamera, boolean obey, boolean allowLand) {
    actor.setPreviousPosition(actor.getFixedX(), actor.getFixedY());
    // Gravity: animFrame is added as whole pixels per frame to the fixed vertical velocity.
    actor.setVelocityY(actor.getVelocityY() + (animFrame << 10));
    // Addition binds tighter than the shift, so this is (fixed position + velocity) >> 10: the
    // next position in whole pixels.
    int nextX = actor.getFixedX() + actor.getVelocityX() >> 10;
    int nextY = actor.getFixedY() + actor.getVelocityY() >> 10;
    if (!useCamera) {
      // Unless useCamera is set, the actor is held 10 px inside the 240 px wide view and below its
      // top.
      nextX = Math.max(Camera.viewX + 10, Math.min(Camera.viewX + 240 - 10, nextX));
      nextY = Math.max(Camera.viewY + 10, nextY);
    }
    // Ground
    if ((actor.platformIndex == -1) && (allowLand) && (this.platforms != null) && (nextY >= actor.getY())) {
        for (int i = 0; i < this.platforms.length; i++) {
          if ((nextX >= platforms[i][0]) && (nextX <= platforms[i][3])) {
            if (platforms[i][1] == platforms[i][4]) {
              // Horizontal
              if ((nextY >= platforms[i][1]) && (actor.getY() < platforms[i][1])) {
                nextY = this.platforms[i][1];
                // Keeps an upward velocity and drops a downward one.
                actor.setVelocityY(Math.min(0, actor.getVelocityY()));
                actor.platformIndex = (short) i;
              }
            } else {
              // Sloped
              int mountY = Collision.lineYAt(platforms[i][0], platforms[i][1], platforms[i][3], platforms[i][4], nextX);
              // Slopes snap whenever the actor is at or below the line. The loop does not stop at
              // a match, so a later platform can override an earlier one.
              if (nextY >= mountY) {
                nextY = mountY;
                actor.setVelocityY(Math.min(0, actor.getVelocityY()));
                actor.platformIndex = (short) i;
              }
            }
          }
        }
    }
    // Blockers
    if ((obey) && (this.blockers != null) && (this.blockers.length > 0)) {
    	for (int j = 0; j < this.blockers.length; j++) {
    		if (actor.sprite.hitboxes[actor.frameIndex] != null) {
    			if (Collision.lineIntersectsRect(blockers[j][0], blockers[j][1], blockers[j][2], blockers[j][3], nextX + actor.sprite.hitboxes[actor.frameIndex][0][0], nextY + actor.sprite.hitboxes[actor.frameIndex][0][1], actor.sprite.hitboxes[actor.frameIndex][0][2], actor.sprite.hitboxes[actor.frameIndex][0][3])) {
    				// Platform rows are {x1, y1, left link, x2, y2, right link}; blockers are {x1,
    				// y1, x2, y2}. The first box of the current frame is tested; a non-horizontal
    				// blocker cancels x movement and a non-vertical one cancels y, so a diagonal
    				// cancels both.
    				if (blockers[j][1] != blockers[j][3]) {
    					nextX = actor.getX();
    				}
    				if (blockers[j][0] != blockers[j][2]) {
    					nextY = actor.getY();    			
    				}
 				}
    		}
    	}
    } 
    // Can stay?
    if (actor.platformIndex >= 0) {
    	int playerId = actor.platformIndex;
        if ((nextX >= platforms[playerId][0]) && (nextX <= platforms[playerId][3])) {
            if (platforms[playerId][1] == platforms[playerId][4]) {
              // Horizontal
              if (nextY > platforms[playerId][1]) {
                nextY = this.platforms[playerId][1];
                actor.setVelocityY(Math.min(0, actor.getVelocityY()));
              }
            } else {
              // Sloped
              int mountY = Collision.lineYAt(platforms[playerId][0], platforms[playerId][1], platforms[playerId][3], platforms[playerId][4], actor.getX());
              if (nextY > mountY) {
                nextY = (short) mountY;
                actor.setVelocityY(Math.min(0, actor.getVelocityY()));
              }
            }
        } else {
        	  // A link of 0 or more moves onto that platform, -1 makes the actor airborne, and -2
        	  // or less acts as a wall.
        	  if (nextX < platforms[playerId][0]) {
        		  if (platforms[playerId][2] >= 0) {        			  
        			  actor.platformIndex = platforms[playerId][2];
        		  } else if (platforms[playerId][2] == -1) {
        			  actor.platformIndex = -1;
        		  } else if (platforms[playerId][2] <= -2) {
        			  nextX = actor.getX();
        		  }
        	  } else if (nextX > platforms[playerId][3]) {
        		  if (platforms[playerId][5] >= 0) {        			  
        			  actor.platformIndex = platforms[playerId][5];
        		  } else if (platforms[playerId][5] == -1) {
        			  actor.platformIndex = -1; 
        		  } else if (platforms[playerId][5] <= -2){
        			  nextX = actor.getX();
        		  }
        	  } 
        	  // Snaps to the new platform on the same frame so the step across the join shows no
        	  // gap.
        	  if (actor.platformIndex >= 0) {
        		    int platformId = actor.platformIndex;
        	        if (platforms[platformId][1] == platforms[platformId][4]) {
        	              // Horizontal
        	              if (nextY > platforms[platformId][1]) {
        	                nextY = this.platforms[platformId][1];
        	                actor.setVelocityY(Math.min(0, actor.getVelocityY()));
        	              }
        	            } else {
        	              // Sloped
        	              int mountY1 = Collision.lineYAt(platforms[platformId][0], platforms[platformId][1], platforms[platformId][3], platforms[platformId][4], actor.getX());
        	              if (nextY > mountY1) {
        	                nextY = (short) mountY1;
        	                actor.setVelocityY(Math.min(0, actor.getVelocityY()));
        	              }
        	            }        			  
              }
        	}
    }
    // Final
    actor.setFixedX(nextX << 10);
    actor.setFixedY(nextY << 10);
  }

  /**
   * Returns a flat array of (hitbox index, damage) pairs, one pair per hit, or null when nothing
   * hit; it is never empty. Hitting bullets are removed from the list unless they are type 3.
   */
  private short[] checkHits(Vector list, Effect actor) {
    Vector hits = new Vector();
    for (int i = 0; i < list.size(); i++) {
      if (actor.sprite.hitboxes[actor.frameIndex] != null) {
        Bullet bullet = (Bullet) list.elementAt(i);
        for (int j = 0; j < actor.sprite.hitboxes[actor.frameIndex].length; j++) {
          if (actor.sprite.hitboxes[actor.frameIndex][j] != null) {
            short[] frame = actor.sprite.hitboxes[actor.frameIndex][j];
            if (bullet.type != 11) {
            // Path from the previous to the current position against the hitbox
            if (Collision.lineIntersectsRect(bullet.getPreviousX(), bullet.getPreviousY(), bullet.getX(), bullet.getY(), actor.getX() + (actor.flipped ? (-frame[0] - frame[2]) : frame[0]), actor.getY() + frame[1], frame[2], frame[3])) {
              // Spark
              int sparkX = bullet.getX();
              int sparkY = bullet.getY();
              boolean found = false;
              if (bullet.getX() == bullet.getPreviousX()) {
                // With no horizontal movement the spark sits on the top edge when moving down,
                // else on the bottom edge.
                sparkY = ((bullet.getY() > bullet.getPreviousY())) ? (actor.getY() + frame[1]) : (actor.getY() + frame[1] + (int) frame[3]);
                found = true;
              } else if (bullet.getX() > bullet.getPreviousX()) {
                  // Moving right enters through the left side of the box, mirrored when flipped;
                  // the right-moving case below uses the right side.
                  int sparkStartX = actor.getX() + (actor.flipped ? (-frame[0] - frame[2]) : frame[0]);
                  int sparkStartY = Collision.lineYAt(bullet.getPreviousX(), bullet.getPreviousY(), bullet.getX(), bullet.getY(), sparkStartX);
                  if ((sparkStartY >= actor.getY() + frame[1]) && (sparkStartY <= actor.getY() + frame[1] + (int) frame[3])) {
                    sparkX = sparkStartX;
                    sparkY = sparkStartY;
                    found = true;
                  }
              } else {
                  int sparkStartX = actor.getX() + (actor.flipped ? (-frame[0]) : (frame[0]) + frame[2]);
                  int sparkStartY = Collision.lineYAt(bullet.getPreviousX(), bullet.getPreviousY(), bullet.getX(), bullet.getY(), sparkStartX);
                  if ((sparkStartY >= actor.getY() + frame[1]) && (sparkStartY <= actor.getY() + frame[1] + (int) frame[3])) {
                    sparkX = sparkStartX;
                    sparkY = sparkStartY;
                    found = true;
                  }
              }
              // The path did not cross the side within the box's height, so it entered through the
              // top or bottom; x is taken where the path meets that edge.
              if (!found) {
                if (bullet.getY() > bullet.getPreviousY()) {
                  sparkY = actor.getY() + frame[1];
                } else {
                  sparkY = actor.getY() + frame[1] + (int) frame[3];
                }
                sparkX = Collision.lineXAt(bullet.getPreviousX(), bullet.getPreviousY(), bullet.getX(), bullet.getY(), sparkY);
              }
              // Debris
              int debrisType = 0;
              if (bullet.type == 2) {
                debrisType = 1;
              }
              spawnDebris(sparkX, sparkY, debrisType);
              if (bullet.type == 3) {
                // Stays at the impact point
                  bullet.setFixedX(sparkX << 10);
                  bullet.setFixedY(sparkY << 10);
              } else {
                // Consumed by the hit
                list.removeElementAt(i);
                // The removal shifts the later bullets down one slot; stepping back keeps the next
                // one from being skipped.
                i--;
              }
              // Add hit
              hits.addElement(new short[] {(short) j, (short) bullet.damage});
              // A bullet counts once, on the first hitbox it crosses, even if it stays in the
              // list.
              break;
            }
                      } else {
                       // Growing area hit, tested as a box
                       int sizeX = Math.min(19+bullet.age, 95)*3/4; 
                       int sizeY = Math.min(17+bullet.age, 85)*3/4;
                       // The box is centred on the bullet and grows with age: 14 by 12 px at age
                       // 0, capped at 71 by 63 px from age 76 on. It is never consumed and may hit
                       // several hitboxes in one call.
                       if (Collision.rectsIntersect(bullet.getX() - sizeX/2, bullet.getY() - sizeY/2, sizeX, sizeY,
                    		   actor.getX() + (actor.flipped ? (-frame[0] - frame[2]) : frame[0]), actor.getY() + frame[1], frame[2], frame[3])) {                        			                    	   
                 						 hits.addElement(new short[] {(short) j, (short) bullet.damage});
                         }
            }
                    }
        }
      }
    }
    short[] allHits = null;
    if (hits.size() > 0) {
      allHits = new short[hits.size() * 2];
      for (int i = 0; i < hits.size(); i++) {
        short[] hit = (short[]) hits.elementAt(i);
        allHits[i * 2] = hit[0];
        allHits[i * 2 + 1] = hit[1];
      }
    }
    return allHits;
  }

  private void explodeSprite(Actor actor, byte color) {
	  // Edge values are added to the position, so they are offsets; debris spawns at the centre of
	  // the box.
	  spawnDebris(actor.getX() + (actor.getLeftEdge(true) + actor.getRightEdge(true)) / 2, actor.getY() + (actor.getTopEdge(true) + actor.getBottomEdge(true)) / 2, color);
	  actor.status = Actor.explodedStatus;
  }

}
