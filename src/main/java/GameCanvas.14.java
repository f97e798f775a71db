import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static final int unitSize;
    private static long frameTime;
    static long frameCounter;
    static byte gameState;
    private static Image[] images2;
    private static int[][] frameTable;
    private int score;
    private int phase2;
    private int animFrame;
    private int attackTimer;
    private int[] attackDelays;
    private int fade;
    private Actor player;
    private Vector effects;
    private Vector enemies;
    private Sprite[] enemySprites;
    private byte[] animFrames;
    private byte actionIndex;
    private Actor boss;
    private short aiStep;
    private byte bossPhase;
    private short[][] platforms;
    private short[][] altMap;
    private Vector bullets3;
    private short cameraTargetX;
    private short bombCooldown;
    private short cameraTop;
    private int cheatIndex;

    private void applyDamage(Actor actor, boolean keepPrevState) {
        short[] hits;
        if ((hits = checkHits(effects, actor)) != null && hits.length > 0) {
            // Hurt (3) and dead (4) actors take no further damage.
            if (actor.state != 3 && actor.state != 4) {
                int damage = 0;

                // hits holds pairs; the second value of each pair is the damage
                for(int k = 0; k < hits.length / 2; ++k) {
                    damage += hits[k * 2 + 1];
                }

                actor.health -= damage;
                if (actor.health <= 0) {
                    actor.state = 4;
                    actor.stateTimer = 2;
                } else if (actor.kind != 5) {
                    // The caller can keep an earlier saved state instead of overwriting it with
                    // the current one.
                    if (!keepPrevState) {
                        actor.prevState = actor.state;
                    }

                    actor.state = 3;
                }
            }

            if (actor.kind == 1) {
                actor.setVelX((actor.getX() > player.getX() ? 8 : -8) << 10);
                // Knockback also applies to actors already hurt or dead. An actor on a platform is
                // thrown upward and detached from it.
                if (actor.targetIndex >= 0 && actor.targetIndex >= 0) {
                    actor.setVelY(-animFrame * 4 << 10);
                    actor.targetIndex = -1;
                }
            } else if (actor.kind == 2) {
                actor.setVelX((actor.getX() > player.getX() ? 2 : -2) << 10);
            }
        }

    }

    private void updateSpawners() {
        int index;
        if (bullets3 != null && bullets3.size() > 0) {
            for(index = 0; index < bullets3.size(); ++index) {
                Effect spawner;
                // Spawners act only while they overlap the 240 by 240 view.
                if (Collision.overlaps((spawner = (Effect)bullets3.elementAt(index)).getX(), spawner.getY(), Camera.cameraX, Camera.cameraY, 240, 240)) {
                    if (spawner.kind == 0) {
                        spawner.setAnimation(2, 0, (byte)1, false, false);
                    } else if (spawner.timer == 0) {
                        if (spawner.data[1] > 0) {
                            // data[2] must be nonzero, or the modulo throws ArithmeticException.
                            if (frameCounter % (long)spawner.data[2] == 0L) {
                                Actor spawned = new Actor(enemySprites[spawner.data[0]]);
                                spawned.targetIndex = -1;
                                spawned.setX(spawner.getSpawnX());
                                spawned.setY(spawner.getSpawnY());
                                spawned.kind = (byte)spawner.data[0];
                                spawned.health = (short)animFrames[spawned.kind];
                                spawned.state = (byte)spawner.data[3];
                                spawned.stateTimer = 3;
                                // The facing follows the sign of the spawn velocity: 5 goes with
                                // positive, 2 with negative.
                                spawned.facing = (short)(spawner.data[4] > 0 ? 5 : 2);
                                spawned.setVelX(spawner.data[4] << 10);
                                enemies.addElement(spawned);
                                spawner.data[1]--;
                            }
                        } else {
                            // This refills only when the counter sits at a value like 1 or -1. A
                            // negative counter counts up to -1 and then resets to -20, so the
                            // refill repeats every 20 passes.
                            if (Math.abs(spawner.data[5]) % 20 == 1) {
                                spawner.data[1] = (short)(3 - randomBelow(3));
                                if (phase2 == 4) {
                                    spawner.setAnimation(2, 0, (byte)0, false, false);
                                }
                            }

                            if (spawner.data[5] > 0) {
                                spawner.data[5]--;
                            } else if (spawner.data[5] < 0) {
                                spawner.data[5] = (short)(spawner.data[5] < -1 ? spawner.data[5] + 1 : -20);
                            }
                        }
                    }
                }
            }
        }

        if (altMap != null && altMap.length > 0 && frameCounter % 10L == 0L) {
            for(index = 0; index < altMap.length; ++index) {
                if (Collision.overlaps(Camera.cameraX, Camera.cameraY, altMap[index][0] * Camera.tileWidth, altMap[index][1] * Camera.tileHeight, altMap[index][2] * Camera.tileWidth, altMap[index][3] * Camera.tileHeight)) {
                    // For example, a row of length 12 holds three spawn slots.
                    int slotCount = (altMap[index].length - 6) / 2;
                    short entry;
                    // A zero in the first slot makes the whole row a trigger zone, whatever the
                    // cursor says. Otherwise the entry is the kind at the cursor. Rows are four
                    // tile-rect values, a platform index or height, a cursor, and then (kind,
                    // offsetX) pairs.
                    if ((entry = altMap[index][6] == 0 ? 0 : altMap[index][6 + altMap[index][5] * 2]) > 0) {
                        // While actionIndex is 2 or more, nothing spawns and the cursor stays put,
                        // so the same slot is retried ten frames later.
                        if (actionIndex < 2) {
                            short offsetX = altMap[index][6 + altMap[index][5] * 2 + 1];
                            Actor spawned = new Actor(enemySprites[(int)entry]);
                            // Any negative column 4 becomes -1, meaning no platform.
                            spawned.targetIndex = (short)Math.max(-1, altMap[index][4]);
                            // Because + binds tighter than <<, this is (cameraX + offsetX) << 10,
                            // the same ten-bit fixed-point shift used for every velocity here.
                            spawned.setX(Camera.cameraX + (int)offsetX << 10);
                            if (altMap[index][4] >= 0) {
                                spawned.setY(Collision.findEdge(platforms[spawned.targetIndex][0], platforms[spawned.targetIndex][1], platforms[spawned.targetIndex][3], platforms[spawned.targetIndex][4], spawned.getX()) << 10);
                            } else {
                                // A negative column 4 puts the spawn that many tiles below the
                                // camera top. For example, -3 with 16-pixel tiles gives cameraY +
                                // 48 before the shift.
                                spawned.setY(Camera.cameraY - altMap[index][4] * Camera.tileHeight << 10);
                            }

                            spawned.kind = (byte)entry;
                            spawned.health = (short)animFrames[spawned.kind];
                            spawned.state = 1;
                            spawned.facing = (short)(byte)(spawned.getX() > player.getX() ? 2 : 5);
                            switch(spawned.kind) {
                            case 4:
                                spawned.extra = new short[3];
                                spawned.extra[0] = 1;
                                spawned.extra[1] = (short)spawned.getX();
                                spawned.extra[2] = (short)spawned.getY();
                                spawned.setVelY(-3072);
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            default:
                                break;
                            case 9:
                                spawned.extra = new short[4];
                            }

                            enemies.addElement(spawned);
                            // The cursor wraps after the last slot. With three slots it runs 0, 1,
                            // 2, 0.
                            altMap[index][5] = (short)(altMap[index][5] < slotCount - 1 ? altMap[index][5] + 1 : 0);
                        }
                    } else if ((int)entry == 0) {
                        switch(altMap[index][4]) {
                        case 1:
                            if (attackTimer == 0) {
                                attackTimer = 50;
                                // The delays run from 240 to 540 in steps of 60.
                                attackDelays = new int[]{240, 300, 360, 420, 480, 540};
                            } else if (animFrame == 6 && attackTimer <= 30) {
                                attackTimer = 30;
                            }
                            break;
                        case 2:
                            attackTimer = 0;
                            break;
                        case 3:
                            if (altMap[index][5] == 0) {
                                attackTimer = 50;
                                attackDelays = new int[]{240, 300, 360, 420, 480, 540};
                            }

                            // The cursor cycles 0 to 7 and the attack re-arms only at 0. Since
                            // rows are checked every tenth frame, that is once per 80 frames
                            // inside the zone.
                            altMap[index][5] = (short)(altMap[index][5] < 7 ? altMap[index][5] + 1 : 0);
                        }
                    } else if (entry < 0) {
                        // A negative kind is an empty slot that only advances the cursor.
                        altMap[index][5] = (short)(altMap[index][5] < slotCount - 1 ? altMap[index][5] + 1 : 0);
                    }
                }
            }
        }

    }

    private byte getAnimationIndex(Actor actor) {
        byte result = actor.animIndex;
        // Facings 0, 45 and 90 pick from 8, 9 and 11 every twentieth frame or while an animation
        // is running, and from 4, 5 and 7 otherwise. Any other facing keeps the current animation.
        if (frameCounter % 20L == 0L || actor.frameNo != 0) {
            if (actor.facing == 0) {
                result = 8;
            } else if (actor.facing == 45) {
                result = 9;
            } else if (actor.facing == 90) {
                result = 11;
            }
        } else if (actor.facing == 0) {
            result = 4;
        } else if (actor.facing == 45) {
            result = 5;
        } else if (actor.facing == 90) {
            result = 7;
        }

        return result;
    }

    private int findLinkedIndex(Actor actor) {
        short target;
        if ((target = actor.targetIndex) >= 0) {
            // Within 30 pixels of a platform end, while facing that way, this returns the linked
            // index from column 2 or 5. platforms.length means no link.
            if (actor.facing == 2 && platforms[target][0] + 30 > actor.getX()) {
                return platforms[target][2];
            }

            if (actor.facing == 5 && platforms[target][3] - 30 < actor.getX()) {
                return platforms[target][5];
            }
        }

        return platforms.length;
    }

    private void updateBossAi() {
        switch(boss.state) {
        case 0:
            byte idleAnim = (byte)(bossPhase < 2 ? 0 : 4);
            // Idle only counts down when its animation restarts, so beginWait(2) lasts two idle
            // loops, while walking counts down every frame.
            if (boss.frameNo == 0 || boss.animIndex != idleAnim) {
                boss.setAnimation(2, 0, (byte)idleAnim, boss.facing == 5, false);
                --boss.stateTimer;
            }

            boss.setVelX(0);
            break;
        case 1:
            byte walkAnim = (byte)(bossPhase < 2 ? 1 : 5);
            if (boss.frameNo == 0 || boss.animIndex != walkAnim) {
                boss.setAnimation(2, 0, (byte)walkAnim, boss.facing == 5, false);
            }

            --boss.stateTimer;
            break;
        case 2:
            if (boss.stateTimer == 3) {
                if (boss.frameNo != 0 && boss.animIndex == 3) {
                    break;
                }

                // 120 is the middle of the 240-pixel view, so the boss jumps toward the centre.
                boss.facing = (short)(byte)(boss.getX() - Camera.cameraX > 120 ? 2 : 5);
                boss.setVelX((boss.facing == 5 ? 10 : -10) << 10);
                // -32768 is -32 << 10.
                boss.setVelY(-32768);
                boss.setAnimation(2, 0, (byte)7, boss.facing == 5, false);
                boss.stateTimer = 2;
                boss.targetIndex = -1;
                break;
            }

            // The boss stays airborne until targetIndex is non-negative again, then plays the
            // landing animation.
            if (boss.stateTimer == 2) {
                if (boss.targetIndex >= 0) {
                    boss.stateTimer = 1;
                    boss.setAnimation(2, 0, (byte)9, boss.facing == 5, false);
                    break;
                }

                if (boss.frameNo != 0 && boss.animIndex == 8) {
                    break;
                }

                boss.setAnimation(2, 0, (byte)8, boss.facing == 5, false);
                break;
            }

            boss.stateTimer = 0;
            boss.setVelX(0);
            break;
        case 3:
            byte hurtAnim = (byte)(bossPhase < 2 ? 12 : 13);
            if (boss.frameNo == 0 && boss.animIndex == hurtAnim) {
                boss.stateTimer = 0;
            } else if (boss.frameNo == 0 || boss.animIndex != hurtAnim) {
                boss.setAnimation(2, 0, (byte)hurtAnim, boss.facing == 5, false);
            }

            // In phase 2 debris appears every third frame, otherwise every sixth.
            if (frameCounter % 3L == 0L && (bossPhase == 2 || frameCounter % 6L == 0L)) {
                spawnDebris(boss.getX() - 25 + randomBelow(40), boss.getY() - randomBelow(64), 2);
            }

            // Knockback starts only after ten steps of the hurt animation.
            boss.setVelX(boss.animIndex == hurtAnim && ((Actor)boss).stepCount >= 10 ? (boss.phaseFlag ? -4 : 4) << 10 : 0);
            break;
        case 4:
            if (boss.animIndex != 14) {
                boss.setAnimation(2, 0, (byte)14, boss.facing == 5, false);
            }

            if (frameCounter % 3L == 0L && ((Actor)boss).stepCount < 19) {
                spawnDebris(boss.getX() - 25 + randomBelow(40), boss.getY() - randomBelow(64), 3);
            }

            boss.setVelX(0);
            break;
        case 5:
            byte attackAnim = (byte)(bossPhase < 2 ? (boss.stateTimer < 8 ? 2 : 3) : (boss.stateTimer < 8 ? 10 : 11));
            if (boss.frameNo == 0 && boss.animIndex == attackAnim) {
                boss.stateTimer = 0;
            } else if (boss.frameNo == 0 || boss.animIndex != attackAnim) {
                boss.setAnimation(2, 0, (byte)attackAnim, boss.facing == 5, false);
            }

            boss.setVelX(0);
            spawnShot(boss, (byte)4, -16384, 0, cameraTargetX >= 0 && (int)cameraTargetX != boss.targetIndex, 0, 0, 0, 0, 25);
            break;
        case 6:
            if (boss.animIndex == 6 && boss.frameNo == 0) {
                boss.stateTimer = 0;
            } else if (boss.animIndex != 6 || boss.frameNo == 0) {
                boss.setAnimation(2, 0, (byte)6, boss.facing == 5, false);
            }

            boss.setVelX(0);
            break;
        case 7:
            // charge: wind up, run across the screen, then bounce back off the edge
            if (boss.stateTimer == 3) {
                boss.setVelX(0);
                // This falls through only when animation 16 is back at frame 0, meaning the
                // wind-up has played once.
                if (boss.animIndex != 16 || boss.frameNo != 0) {
                    if (boss.animIndex != 16 || boss.frameNo == 0) {
                        boss.setAnimation(2, 0, (byte)16, boss.facing == 5, false);
                    }
                    break;
                }

                boss.stateTimer = 2;
                boss.setVelX((boss.facing == 2 ? -18 : 18) << 10);
                break;
            }

            if (boss.stateTimer == 2) {
                // The charge gains 8 << 10 every frame until it comes within 30 pixels of the
                // screen edge it is heading for.
                boss.setVelX(boss.getVelX() + ((boss.facing == 2 ? -8 : 8) << 10));
                if (!(boss.facing == 2 && boss.getX() < Camera.cameraX + 30) && (!(boss.facing == 5) || !(boss.getX() > Camera.cameraX + 240 - 30))) {
                    if (boss.animIndex != 17 || boss.frameNo == 0) {
                        boss.setAnimation(2, 0, (byte)17, boss.facing == 5, false);
                    }
                    break;
                }

                cameraTop = 10;
                boss.stateTimer = 1;
                // The bounce goes back the other way at 25 << 10, with an upward kick.
                boss.setVelX((boss.facing == 2 ? 25 : -25) << 10);
                boss.setVelY(-animFrame * 2 << 10);
                boss.targetIndex = -1;
                break;
            }

            if (boss.stateTimer == 1) {
                // This slows by 15 << 10 per frame, clamped at zero so the sign never flips. For
                // example, 25 becomes 10, then 0.
                boss.setVelX(boss.getVelX() > 0 ? Math.max(0, boss.getVelX() - 15360) : Math.min(0, boss.getVelX() + 15360));
                if (boss.animIndex != 15 || boss.frameNo != 0) {
                    if (boss.animIndex != 15 || boss.frameNo == 0) {
                        boss.setAnimation(2, 0, (byte)15, boss.facing == 5, false);
                    }
                    break;
                }

                boss.stateTimer = 0;
            }
        }

        // pick the next action once the current one has run out
        if (boss.stateTimer <= 0) {
            switch(bossPhase) {
            case 0:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1 && beginAttackDelay()) {
                    ++aiStep;
                }

                if (aiStep > 1) {
                    aiStep = 0;
                }
                break;
            case 1:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1) {
                    if (boss.state == 1) {
                        beginAttackDelay();
                    } else if (beginMove(10, Camera.cameraX)) {
                        ++aiStep;
                    }
                } else if (aiStep == 2) {
                    if (boss.state == 1) {
                        beginAttackDelay();
                    } else if (beginMove(10, Camera.cameraX + 240)) {
                        ++aiStep;
                    }
                }

                if (aiStep > 2) {
                    aiStep = 0;
                }
                break;
            case 2:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1) {
                    if (boss.state == 1) {
                        beginAttackDelay();
                    } else if (beginMove(10, Camera.cameraX)) {
                        ++aiStep;
                    }
                } else if (aiStep == 2) {
                    // On the fourth-from-last platform the boss attacks. On the fifth-from-last it
                    // plays state 6 and then jumps.
                    if (boss.targetIndex == platforms.length - 4) {
                        if (beginAttackDelay()) {
                            ++aiStep;
                        }
                    } else if (boss.targetIndex == platforms.length - 5) {
                        if (boss.state == 6) {
                            boss.stateTimer = 3;
                            boss.state = 2;
                        } else {
                            boss.stateTimer = 1;
                            boss.state = 6;
                        }
                    }
                } else if (aiStep == 3) {
                    if (boss.state == 1) {
                        beginAttackDelay();
                    } else if (beginMove(10, Camera.cameraX + 240)) {
                        ++aiStep;
                    }
                }

                if (aiStep > 3) {
                    aiStep = 0;
                }
                break;
            case 3:
                if (aiStep == 0) {
                    if (beginWait(2)) {
                        ++aiStep;
                    }
                } else if (aiStep == 1) {
                    if (boss.state == 1) {
                        beginAttackDelay();
                    } else if (beginMove(10, Camera.cameraX)) {
                        // If randomBelow(100) is under 35, the jump route is taken; otherwise the
                        // boss charges.
                        aiStep = (short)(byte)(randomBelow(100) < 35 ? 2 : 3);
                    }
                } else if (aiStep == 2) {
                    if (boss.targetIndex == platforms.length - 4) {
                        if (beginAttackDelay()) {
                            aiStep = 5;
                        }
                    } else if (boss.targetIndex == platforms.length - 5) {
                        if (boss.state == 6) {
                            boss.stateTimer = 3;
                            boss.state = 2;
                        } else {
                            boss.stateTimer = 1;
                            boss.state = 6;
                        }
                    }
                } else if (aiStep == 3) {
                    boss.facing = (short)(byte)(boss.getX() > player.getX() ? 2 : 5);
                    boss.stateTimer = 3;
                    boss.state = 7;
                    ++aiStep;
                } else if (aiStep == 4) {
                    ++aiStep;
                } else if (aiStep == 5) {
                    if (beginMove(10, Camera.cameraX + 240)) {
                        aiStep = (short)(byte)(randomBelow(100) < 35 ? 6 : 7);
                    }
                } else if (aiStep == 6) {
                    if (boss.targetIndex == platforms.length - 4) {
                        if (beginAttackDelay()) {
                            aiStep = 9;
                        }
                    } else if (boss.targetIndex == platforms.length - 5) {
                        if (boss.state == 6) {
                            boss.stateTimer = 3;
                            boss.state = 2;
                        } else {
                            boss.stateTimer = 1;
                            boss.state = 6;
                        }
                    }
                } else if (aiStep == 7) {
                    boss.facing = (short)(byte)(boss.getX() > player.getX() ? 2 : 5);
                    boss.stateTimer = 3;
                    boss.state = 7;
                    ++aiStep;
                } else if (aiStep == 8) {
                    ++aiStep;
                }

                if (aiStep > 8) {
                    aiStep = 0;
                }
            }
        }

        // The boss turns toward the player only while on a platform and not charging.
        if (boss.targetIndex >= 0 && boss.state != 7) {
            boss.facing = (short)(byte)(boss.getX() > player.getX() ? 2 : 5);
        }

        short[] hits;
        int damage;
        int k;
        if ((hits = checkHits(effects, boss)) != null && hits.length > 0 && boss.state != 3 && boss.state != 4) {
            damage = 0;

            for(k = 0; k < hits.length / 2; ++k) {
                damage += hits[k * 2 + 1];
            }

            damageBoss(damage);
        }

        // The boss takes 5 damage on every frame bombCooldown equals 9.
        if (bombCooldown == 9 && boss.state != 4) {
            damageBoss(5);
        }

        // The contact box widens from 25 to 40 during the charge run animation.
        checkHit(boss, boss.animIndex == 17 ? 40 : 25, false);
        moveWithCollisions(boss, false, true, true);
    }

    private void damageBoss(int damage) {
        if (damage > 0) {
            boss.health -= damage;
            if (boss.health <= 0) {
                boss.state = 4;
                boss.stateTimer = 20;
            } else {
                // health thresholds at which the boss enters its next phase
                short[] thresholds;
                // A single hit can cross several thresholds; the loop then ends at the highest
                // phase. For example, 290 minus 100 leaves 190, which passes phases 1 and 2.
                for(int k = 0; k < (thresholds = new short[]{280, 200, 100}).length; ++k) {
                    if (boss.health < thresholds[k] && bossPhase < k + 1) {
                        boss.prevState = boss.state;
                        boss.state = 3;
                        bossPhase = (byte)(k + 1);
                        aiStep = 0;
                    }
                }
            }
        }

    }

    private boolean beginWait(int timer) {
        boss.stateTimer = timer;
        boss.state = 0;
        return true;
    }

    private boolean beginAttackDelay() {
        // The delay is longer, 1 + randomBelow(30) instead of 1 + randomBelow(10), while the
        // player's animIndex is 5.
        boss.stateTimer = player.animIndex == 5 ? 1 + randomBelow(30) : 1 + randomBelow(10);
        boss.state = 5;
        return true;
    }

    private boolean beginMove(int timer, int targetX) {
        boss.stateTimer = timer;
        boss.state = 1;
        boss.setVelX((boss.getX() > targetX ? -6 : 6) << 10);
        // Arrival counts within 45 pixels on the approach side. For example, a boss at x 40
        // heading to 0 arrives at once.
        return boss.getVelX() < 0 ? boss.getX() < targetX + 45 : boss.getX() > targetX - 45;
    }
}
