import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static final int STATE_IDLE;
    private static final int STATE_COUNT;
    Game game;
    private static DirectGraphics directGraphics;
    private static Thread gameThread;
    private static long frameStartTime;
    private static long frameTime;
    static long frameCounter;
    static byte gameState;
    private static byte screenState;
    private static boolean running;
    private static Image images2[];
    private static int codes[];
    private static int levelIndex;
    private static byte keyCooldown;
    private int loadProgress;
    private int loadCount;
    private Image menuImages[];
    private Sprite backdrop;
    private int phase2;
    private int animFrame;
    private int attackTimer;
    private int aimState;
    private int levelIndex2;
    private int resultTimer;
    private int phase;
    private short flagShort;
    private int cameraX;
    private int cameraY;
    private Vector entities;
    private Sprite actorC;
    private Actor player;
    private byte blinkTimer;
    private short comboCount;
    private boolean autoFire;
    private Vector enemies;
    private byte actionIndex;
    private Actor boss;
    private byte subState;
    private short[][] platforms;
    private short cameraTargetX;
    private Actor activePanel;
    private int cameraOffset2;
    private int cameraOffset;
    private int hitbox;
    private Vector bullets2;
    private short costShort;
    private short[][] checkpoints;
    private short angleShort;
    private short deathTimer;
    private short elevationShort;
    private byte bossPhase2;
    private byte bossTimer;
    private int currentScore;
    private int kills2;
    private int enemiesKilled;
    private int attempts;
    private int fade;
    private int pendingDelay;
    private int highScores[];
    private Menu menu;
    int firstOption;
    int extra;
    int bgOffsetX;
    int scrollOffset;
    private int pauseDelay;
    private int frameDelay;
    private long endTime;
    private static long splashTime;
    private byte formatTag2 = 2;
    private int score;
    private int ammo;
    private static int debugLevel;

    public final void run()
    {
    	if (debugLevel < 1)
    	{
    		// splashTime only advances while the canvas is shown. The splash length is counted in
    		// shown frames of frameDelay each, not in wall time. With frameDelay 50 and a gap of
    		// 2000 it lasts 40 shown frames.
    		while (splashTime < endTime)
    		{
    			if (isShown())
    			{
    				long startTime = System.currentTimeMillis();
    				noop();
    				repaint();
    				serviceRepaints();
    				int time = (int)(System.currentTimeMillis() - startTime);
    				if (time < frameDelay)
    				{
    					try
    					{
    						Thread.sleep(frameDelay - time);
    					} catch (Exception _ex) {}
    					// Time is added even when the frame overran, so a slow frame still counts
    					// as one frame budget.
    					splashTime += frameDelay;
    				} else
    					splashTime += frameDelay;
    			}
    		}
    		// After the splash this call returns. The main loop below only runs when debugLevel is
    		// at least 1 on entry. Exceptions from startGame are dropped.
    		incrementDebugLevel();
    		try
    		{
    			startGame();
    		} catch (Exception _ex) {}
    		return;	
    	}
        try {
            // The loop continues while running is false and ends once it is set to true.
            for (; !running;)
            {
                frameStartTime = System.currentTimeMillis();
                // The counter wraps to zero at this bound instead of running on toward a negative
                // long, so the frame count stays non-negative.
                frameCounter = (frameCounter < 2432902008176640000L) ? frameCounter + 1L : 0L;

                switch (gameState)
                {
                    case 0:
                    {
                        if (menu == null)
                        	menu = new Menu(this);
   
                        break;
                    }
                    case 20:
                    {
                        if (screenState == 0)
                        {
                            // Draws the current screen before the blocking stage load, so it stays
                            // visible while loading.
                            repaint();
                            serviceRepaints();
                            loadStage();
                            initStage();
                            // After loading, the stage opens with the intro in state 2. State 6
                            // then sets up the level and switches to play in state 1.
                            screenState = 2;

                        } else if (screenState == 6)
                        {
                            setupLevel();
                            updatePlayerState();
                            bossPhase2 = 2;
                            bossTimer = 0;
                            screenState = 1;
                        } else if (screenState == 1)
                            switch (phase2)
                            {
                                case 1:
                                    if (!updateCutscene())
                                    {
                                        // A running combo takes priority over the boss check for
                                        // this frame.
                                        if (comboCount > 0)
                                            updatePlatformTarget(true);
                                        else if (aimState <= 0 && boss != null && boss.state == 4)
                                        {
                                            clearSprites();
                                            // Setting aimState above 0 keeps this branch from
                                            // running again, because it needs aimState <= 0.
                                            if (boss.type == 14 && boss.timer == 0)
                                                aimState = 1;
                                        }
                                        // The camera target follows the player only while the
                                        // player is on a platform and not in state 4.
                                        if (player.platformIndex >= 0 && player.state != 4)
                                            cameraTargetX = (short)player.platformIndex;
                                        updateProjectiles();
                                        updateCountdown();
                                        updatePlayerState();
                                        moveWithCollisions(player, aimState > 0, true, true);
                                        if (blinkTimer > 0)
                                            blinkTimer--;
                                        updateShots();
                                        if (autoFire)
                                        {
                                            updateEntities();
                                            updateSpawners();
                                            // Boss AI only runs while the boss overlaps the 240 x
                                            // 320 screen widened by the camera margins on every
                                            // side.
                                            if (Collision.checkOverlap(boss.getX(), boss.getY(), Camera.x - Camera.marginX, Camera.y - Camera.marginY, 240 + Camera.marginX * 2, 320 + Camera.marginY * 2))
                                                updateBossAi();
                                        }
                                        updateMovers();
                                        updateCamera();
                                        updateEffects();
                                        fireWeapon(cameraX);
                                    }
                                    break;

                                case 2:
                                    if (!updateLevelIntro())
                                    {
                                        if (comboCount > 0)
                                            updatePlatformTarget(true);
                                        else if (aimState <= 0 && boss != null && boss.state == 4)
                                        {
                                            clearSprites();
                                            if (boss.attempts <= 1)
                                                aimState = 1;
                                        }
                                        // The last 8 platforms never become the camera target in
                                        // this phase.
                                        if (player.platformIndex >= 0 && player.state != 4 && player.platformIndex < platforms.length - 8)
                                            cameraTargetX = (short)player.platformIndex;
                                        updateProjectiles();
                                        updateCountdown();
                                        updatePlayerState();
                                        moveWithCollisions(player, aimState > 0, true, true);
                                        if (blinkTimer > 0)
                                            blinkTimer--;
                                        updateShots();
                                        if (autoFire)
                                        {
                                            updateEntities();
                                            updateSpawners();
                                            // The height here uses three margins against a top
                                            // offset of one, so the area reaches two margins below
                                            // the screen and one above.
                                            if (Collision.checkOverlap(boss.getX(), boss.getY(), Camera.x - Camera.marginX, Camera.y - Camera.marginY, 240 + Camera.marginX * 2, 320 + Camera.marginY * 3))
                                                updateEnemyAi();
                                        }
                                        updateMovers();
                                        updateCamera();
                                        updateEffects();
                                        fireWeapon(cameraX);
                                        if (attackTimer > 0)
                                        {
                                            // animFrame is 1 while more than 30 frames remain and
                                            // 6 for the last 30.
                                            animFrame = attackTimer <= 30 ? 6 : 1;
                                            attackTimer--;
                                            if (attackTimer <= 0)
                                            {
                                                attackTimer = 0;
                                                animFrame = 1;
                                                if (player.state == 2 && player.getHeight() < 0)
                                                    player.setHeight(Math.min(0, player.getHeight() + 0x5000));
                                            }
                                        }
                                    }
                                    break;

                                case 3:
                                    if (!updateFallingEnemy())
                                    {
                                        smoothScroll();
                                        if (comboCount > 0)
                                        {
                                            // deathTimer serves as the camera target while a combo
                                            // runs. The player's platform check below can still
                                            // override it in the same frame.
                                            cameraTargetX = (short)deathTimer;
                                            updatePlatformTarget(false);
                                        } else
                                        if (aimState <= 0 && boss != null && boss.state == 4)
                                        {
                                            clearSprites();
                                            if (boss.attempts <= 1)
                                                aimState = 1;
                                        }
                                        if (player.platformIndex >= 0 && player.state != 4)
                                            cameraTargetX = (short)player.platformIndex;
                                        updateStage();
                                        updateCountdown();
                                        updatePlayerState();
                                        moveWithCollisions(player, aimState > 0, true, true);
                                        if (blinkTimer > 0)
                                            blinkTimer--;
                                        updateShots();
                                        if (autoFire)
                                        {
                                            updateEntities();
                                            // The test is strict, so falling shots only start
                                            // after the one-shot reset below has run, at 61 past
                                            // the last checkpoint.
                                            if ((int)costShort > checkpoints[checkpoints.length - 1][0] + 60)
                                                updateFallingShots();
                                            updateShake();

                                        }
                                        runLevelScript();
                                        // costShort counts up to the last checkpoint's [0] plus
                                        // 60, then takes the one-shot branch below exactly once,
                                        // then stops. With a last checkpoint at 500 it climbs to
                                        // 560, the one-shot runs and moves it to 561, and after
                                        // that neither branch fires.
                                        if ((int)costShort < checkpoints[checkpoints.length - 1][0] + 60)
                                            costShort++;
                                        else
                                        if ((int)costShort < checkpoints[checkpoints.length - 1][0] + 61)
                                        {
                                            enemies.removeAllElements();
                                            boss.setX(0x1e000);
                                            boss.setY(-0x20800);
                                            boss.setHeight(0x400);
                                            costShort++;
                                        }
                                        updateSweepers();
                                        updateBullets();
                                        updateFallingShotsExtra();
                                        if ((int)angleShort > 0)
                                            angleShort--;
                                        else
                                            deathTimer = elevationShort;
                                        int i;
                                        // Only the first platform that spans the player's x and
                                        // has [1] greater than the player's y is used. The flag is
                                        // set on the player's own platform row, not on row i.
                                        for (i = 0; i < platforms.length; i++)
                                            if (player.platformIndex >= 0 && (int)platforms[i][0] < player.getX() && (int)platforms[i][3] > player.getX() && (int)platforms[i][1] > player.getY())
                                            {
                                                platforms[player.platformIndex][6] = 1;
                                                break;
                                            }

                                        updateEffects();
                                        fireWeapon(cameraX);
                                    }
                                    break;

                                case 4:
                                    if (!updateFinale())
                                    {
                                        if (comboCount > 0)
                                            updatePlatformTarget(true);
                                        else if (aimState <= 0 && boss != null && boss.state == 4)
                                        {
                                            clearSprites();
                                            if (boss.attempts <= 1)
                                            {
                                                aimState = 1;
                                                // Parts 3 and 4 are set to -1 only in this phase,
                                                // together with aimState.
                                                boss.parts[3] = -1;
                                                boss.parts[4] = -1;
                                            }
                                        }
                                        if (player.platformIndex >= 0 && player.state != 4)
                                            cameraTargetX = (short)player.platformIndex;
                                        updateProjectiles();
                                        updateCountdown();
                                        updatePlayerState();
                                        moveWithCollisions(player, aimState > 0, true, true);
                                        if (blinkTimer > 0)
                                            blinkTimer--;
                                        updateShots();
                                        if (autoFire)
                                        {
                                            updateEntities();
                                            updateSpawners();
                                            if (Collision.checkOverlap(boss.getX(), boss.getY(), Camera.x - Camera.marginX, Camera.y - Camera.marginY, 240 + Camera.marginX * 2, 320 + Camera.marginY * 2))
                                                updateFinaleHit();
                                        }
                                        updateMovers();
                                        updateCamera();
                                        updateEffects();
                                        fireWeapon(cameraX);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        else if (screenState == 2)
                        {
                            switch (phase2)
                            {
                                default:
                                    break;

                                case 1:
                                {
                                    // With animFrame 1 the height is unchanged. With 6 it drops by
                                    // 5 << 10 per frame.
                                    activePanel.setHeight(activePanel.getHeight() - ((animFrame - 1) << 10));
                                    switch (activePanel.type)
                                    {
                                        case 0:
                                            if (activePanel.getY() > 930)
                                                activePanel.setAnimation(2, 0, (byte)1, false, false);
                                            else
                                            if((activePanel.timer) == 0)
                                                activePanel.setAnimation(2, 0, (byte)0, false, false);
                                            break;

                                        case 1:
                                            if((activePanel.timer) == 0)
                                                activePanel.setAnimation(2, 0, (byte)2, false, false);
                                            break;

                                        case 2:
                                            if((activePanel.timer) == 0)
                                                activePanel.setAnimation(2, 0, (byte)3, false, false);
                                            break;

                                        case 3:
                                            if((activePanel.timer) == 0)
                                                if (player.getX() < Camera.x)
                                                {
                                                    // 16384 is 16 << 10. The player is placed past the
                                                    // panel and sent off at speed 8 << 10 in state 2.
                                                    player.setX((activePanel.getAngle() + 16384));
                                                    player.setY(activePanel.getBaseY());
                                                    player.setSpeed((8 << 10));
                                                    player.flagShort = 0;
                                                    player.state = 2;
                                                } else
                                                if (player.platformIndex >= 0)
                                                    player.state = 1;
                                            break;

                                        default:
                                            break;
                                    }
                                    // Passing 30 beyond the right edge ends the intro through
                                    // updateIntro. Within 30 of the left edge, cameraOffset2 is
                                    // reset.
                                    if (player.getX() > (Camera.x + 240) + 30)
                                        updateIntro();
                                    else
                                    if (player.getX() < Camera.x + 30)
                                        cameraOffset2 = 0;
                                }
                                break;

                                case 2:
                                {
                                    if (player.getX() > (Camera.x + 240) + 30)
                                        updateIntro();
                                    else
                                    {
                                        player.setSpeed((8 << 10));
                                        player.state = 1;
                                        if (player.getX() < Camera.x + 30)
                                            cameraOffset2 = 0;
                                    }
                                }
                                break;

                                case 4:
                                {
                                    if (player.getX() > (Camera.x + 240) + 30)
                                        updateIntro();
                                    else
                                    {
                                        player.setSpeed((8 << 10));
                                        player.state = 1;
                                        if (player.getX() < Camera.x + 30)
                                            cameraOffset2 = 0;
                                    }
                                }
                                break;

                                case 3:
                                {
                                    // Triggers once only, because bossPhase2 must still be 0.
                                    if (player.getX() > (Camera.x + 240) + 200 && bossPhase2 == 0)
                                    {
                                        bossPhase2 = 1;
                                        bossTimer = 0;
                                    }
                                    if (bossTimer >= 15)
                                    {
                                        // keep only the first moving platform and reset it
                                        for (int i2 = 1; i2 < bullets2.size(); i2++)
                                            bullets2.removeElementAt(i2--);

                                        // Row layout as used below: [0] x, [1] y, [2] step added
                                        // to [0] each frame, [3] width in 30-pixel units, [5]
                                        // index into platforms. Here the right edge is -75 + 4 *
                                        // 30 = 45, and the platform surface sits at 130 + 3 = 133.
                                        short dat[] = {
                                                (short)-75, 
                                                (short)130, 
                                                (short)4, 
                                                (short)4, 
                                                (short)0, (short)0
                                        };
                                        // Overwrites element 0 in place, so the array kept in
                                        // bullets2 is reused. Element 0 must be at least 6 shorts
                                        // long.
                                        System.arraycopy(dat, 0, (short[])bullets2.elementAt(0), 0, dat.length);
                                        platforms[0] = new short[] {
                                                (short)dat[0], (short)(dat[1] + 3), (short)-1, (short)(dat[0] + dat[3] * 30), (short)(dat[1] + 3), (short)-1, (short)1
                                        };
                                        screenState = 6;
                                        // This break only leaves the phase2 switch, so the player
                                        // and panel movement below still runs this frame.
                                        break;
                                    }
                                    short cachedDat[] = (short[])bullets2.elementAt(0);
                                    cachedDat[0] += (cachedDat[2]);
                                    for (int i2 = 1; i2 < bullets2.size(); i2++)
                                    {
                                        short dat[] = (short[])bullets2.elementAt(i2);
                                        dat[0] += dat[2];
                                    }

                                    if (player.platformIndex == cachedDat[5])
                                    {
                                        // The shift applies to the whole sum, because << binds
                                        // weaker than + and -. The player is carried by exactly
                                        // the distance the platform moved this frame. For example,
                                        // at 110 on a platform moving from 100 to 104, the player
                                        // gets (110 + 4) << 10.
                                        player.setX(player.getX() + cachedDat[0] - platforms[cachedDat[5]][0] << 10);
                                    }
                                    // Rebuilds the platform row from the moving data each frame in
                                    // the same layout as the reset above. [6] is cleared to 0 each
                                    // time.
                                    platforms[cachedDat[5]][0] = cachedDat[0];
                                    platforms[cachedDat[5]][1] = (short)(cachedDat[1] + 3);
                                    platforms[cachedDat[5]][2] = -1;
                                    platforms[cachedDat[5]][3] = (short)(cachedDat[0] + cachedDat[3] * 30);
                                    platforms[cachedDat[5]][4] = (short)(cachedDat[1] + 3);
                                    platforms[cachedDat[5]][5] = -1;
                                    platforms[cachedDat[5]][6] = 0;
                                }
                                break;
                            }

                            updatePlayerState();
                            moveWithCollisions(player, true, true, true);
                            if (activePanel != null)
                                moveWithCollisions(activePanel, true, false, true);

                        } else if (screenState == 4 && resultTimer > 20)
                        {
                            // The score is saved only when it beats the stored one. An equal score
                            // causes no write.
                            if (currentScore > highScores[levelIndex2])
                            {
                                highScores[levelIndex2] = currentScore;
                                saveHighScores();
                            }
                            setScreen(6, 0);
                        }
                        break;
                    }

                    case 5:
                        loadSceneImages();
                        enterTitle(0);
                        // Dropping the menu means the next pass through state 0 builds a fresh
                        // Menu.
                        menu = null;
                        entities = null;
                        break;

                    default:
                        break;
                }

                updateMusic();
                repaint();
                serviceRepaints();
                // Counts down once per frame and stops at 0.
                keyCooldown -= (keyCooldown > 0) ? 1 : 0;
                frameTime = System.currentTimeMillis() - frameStartTime;

                synchronized(this)
                {
	                // Paces frames to 100 ms. A 30 ms frame waits 70 ms. An overrun frame still
	                // waits 5 ms so other threads get time. wait needs this object's monitor, and
	                // a notify on it ends the wait early.
	                if(frameTime < 100L)
	                    wait(100L - frameTime);
	                else
	                    wait(5L);
	            }
            }
        } catch(Exception e)
        {
            // Any exception ends the game loop. quitGame below runs both after this and after a
            // normal exit.
            System.out.println((new StringBuffer()).append("method run() error: ").append(e).toString());
        }
        quitGame();
    }

}
