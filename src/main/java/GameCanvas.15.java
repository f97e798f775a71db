import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One canvas class holds two boss encounters, driven by updateEnemyAi and updateStage. Both read
 * the same boss fields (state, attempts, counters, bossPhase, aiStep), and each gives them its own
 * meaning.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static Font font;

    private static final int STATE_IDLE;

    private static final int lineHeight;

    Game game;

    private static Thread thread;

    private static long frameTime;

    static long frameCounter = 0L;

    private static byte loadIndex;

    private static boolean running;

    private static Image[] images;

    private static byte selectedIndex;

    private static int[] codes;

    private int animFrame;

    private int fade;

    private int attempts;

    private int stepCount;

    private Vector effects;
    private Vector enemies;

    private SpriteData[] enemySprites;

    private byte actionIndex;

    private SpriteData bossSprite;

    private Actor boss;

    private short aiStep;
    private byte bossPhase;

    private short[][] platforms;

    private short bombCooldown;
    private short cameraTop;

    private byte fadeByte;

    /**
     * updateShake keeps this in -60..20. It moves in steps of 15 toward the sign of fadeByte.
     */
    private byte dropOffset;
    private byte buttonByte;

    /**
     * buttonByte is a delay. armShake loads it with 10, it counts down to 1, and from then
     * fadeByte is forced to 1 every tick until the top clamp clears both.
     */
    private void updateShake() {
        if (this.buttonByte > 0) {
            if (this.buttonByte <= 1) {
                this.fadeByte = 1;
            } else {
                this.buttonByte--;
            }
        }

        if (this.dropOffset < 100) {
            // Compound assignment narrows back to byte. Starting inside the clamps the sum stays
            // in -75..35, so it never wraps.
            this.dropOffset += (this.fadeByte * 15);

            if (this.dropOffset >= 20) {
                this.dropOffset = 20;
                this.fadeByte = 0;
                this.buttonByte = 0;
            } else if (this.dropOffset <= -60) {
                this.dropOffset = -60;
                this.fadeByte = 0;
            }

            // rebuild the first platform segment from the current offset
            int lift = Math.max(-20, this.dropOffset);
            // Integer division truncates toward zero. At 0 the segment runs 95..145 at y 240. At
            // -50, spread is 100 (-50/20 = -2). At -60, spread is 150 and lift floors at -20,
            // giving x -55..295 at y 220.
            int spread = -(this.dropOffset / 20) * 50;
            short leftX = (short) (95 - spread);
            short rightX = (short) (145 + spread);
            short topY = (short) (240 + lift);
            this.platforms[0] = new short[]{leftX, topY, -1, rightX, topY, -1, 0};
        }
    }

    /**
     * This only acts above 0. It resets to 0 and starts the offset falling toward the -60 clamp.
     */
    private void settleShake() {
        if (this.dropOffset > 0) {
            this.dropOffset = 0;
            this.fadeByte = -1;
        }
    }

    /**
     * The delayed rise can start only from the bottom clamp.
     */
    private void armShake() {
        if (this.dropOffset <= -60) {
            // Each call while at the bottom reloads 10, so repeated calls keep restarting the
            // delay.
            this.buttonByte = 10;
        }
    }

    int cameraOffset;

    /**
     * boss.state picks the action, and boss.attempts counts the ticks or animation loops it has
     * left. When attempts runs out, the next {state, duration} pair comes from schedule.
     * counters[0] picks the volley kind: 3 means lobbed shots inside state 0, 2 means spawnShot
     * bursts. counters[1] counts what remains.
     */
    private void updateEnemyAi() {
        int anim;
        switch (this.boss.state) {
            case 0:
                if (this.boss.counters[1] > 0 && this.boss.counters[0] == 3) {
                    // counters[1] goes 3, 2, 1, 0, so the remainders visit 0, 2, 1 in order:
                    // wind-up loop, firing loop, closing loop. attempts drops only on the closing
                    // step, so the schedule clock is paused during a volley.
                    if (this.boss.counters[1] % 3 == 0) {
                        anim = this.bossPhase < 1 ? 7 : 17;
                        if (this.boss.animation != anim) {
                            this.boss.setAnimation(2, 0, (byte) anim, false, false);
                        } else if (this.boss.frame == 0) {
                            this.boss.counters[1]--;
                        }
                    } else if (this.boss.counters[1] % 3 == 2) {
                        anim = this.bossPhase < 1 ? 7 : 17;
                        if (this.boss.animation != anim) {
                            this.boss.setAnimation(2, 0, (byte) anim, false, false);
                        } else if (this.boss.frame == 0) {
                            this.boss.counters[1]--;
                        }

                        // A shot spawns on every tick whose frame has a third box, placed at that
                        // box's centre. Box offsets are shifted by 10 to match the fixed-point
                        // positions.
                        if (this.boss.sprite.frameBoxes[this.boss.frameId].length > 2 && this.boss.sprite.frameBoxes[this.boss.frameId][2] != null) {
                            Actor shot = new Actor(this.bossSprite);
                            shot.type = 21;
                            short centerX = (short) (this.boss.sprite.frameBoxes[this.boss.frameId][2][0] + this.boss.sprite.frameBoxes[this.boss.frameId][2][2] / 2);
                            short centerY = (short) (this.boss.sprite.frameBoxes[this.boss.frameId][2][1] + this.boss.sprite.frameBoxes[this.boss.frameId][2][3] / 2);
                            shot.setX(this.boss.getX() + (centerX << 10));
                            shot.setY(this.boss.getY() + (centerY << 10));
                            shot.health = 7;
                            shot.state = 2;
                            shot.setAnimation(2, 0, (byte) 20, false, false);
                            shot.lifetime = -1;
                            shot.setVelocityX(-4 << 10);
                            shot.setVelocityY(-6 << 10);
                            this.enemies.addElement(shot);
                        }
                    } else if (this.boss.counters[1] % 3 == 1) {
                        anim = this.bossPhase < 1 ? 7 : 17;
                        if (this.boss.animation != anim) {
                            this.boss.setAnimation(2, 0, (byte) anim, false, false);
                        } else if (this.boss.frame == 0) {
                            this.boss.counters[1]--;
                            this.boss.attempts--;
                        }
                    }
                } else {
                    anim = this.bossPhase < 1 ? 0 : 10;
                    if (this.boss.frame == 0 || this.boss.animation != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    }

                    this.boss.attempts--;
                }

                this.boss.setVelocityX(0);
                break;
            // This is the stagger after the phase change. applyDamage loads 3 attempts, and each
            // ends when the animation wraps. The last one shows 10, the phase-1 idle.
            case 3:
                if (this.boss.frame == 0 || this.boss.animation != 0) {
                    this.boss.setAnimation(2, 0, this.boss.attempts == 1 ? (byte) 10 : (byte) 0, false, false);
                    this.boss.attempts--;
                }

                this.spawnDebris(this.boss.getPixelX() + randomBelow(90), this.boss.getPixelY() - 50 - randomBelow(59), 3);
                break;
            // Death fall. applyDamage loads 20, so the first 10 ticks only count down. After that
            // the boss moves right by 3 << 10 per tick, and its fall speed grows by 3 << 10 on two
            // ticks of every three. Reaching y 320 pins attempts at 1. State 4 skips the
            // scheduling block below, so nothing leaves this state.
            case 4:
                if (this.boss.getPixelY() >= 320) {
                    this.boss.attempts = 1;
                } else {
                    if (this.boss.attempts > 10) {
                        this.boss.attempts--;
                    } else {
                        if (frameCounter % 3L != 0L) {
                            this.boss.setVelocityY(this.boss.getVelocityY() + (3 << 10));
                        }

                        this.boss.setX(this.boss.getX() + (3 << 10));
                        this.boss.setY(this.boss.getY() + this.boss.getVelocityY());
                    }

                    int top = this.boss.getBoxTop(true);
                    int left = this.boss.getBoxLeft(true);
                    int right = this.boss.getBoxRight(true);
                    // The debris offsets assume top <= 0 and right >= left for the current hit
                    // box.
                    this.spawnDebris(this.boss.getPixelX() + left + randomBelow(right - left), this.boss.getPixelY() - randomBelow(-top), 3);
                }
                break;
            // There are four sub-steps counted down by attempts. First the boss walks right 1 <<
            // 10 per tick until x 5469. Then it slides left by steps[variant] while an animation
            // plays, with x snapped at its end. Then two more animations play.
            case 5:
                if (this.boss.attempts == 4) {
                    anim = this.bossPhase < 1 ? 1 : 11;
                    if (this.boss.getPixelX() >= 5469) {
                        this.boss.attempts--;
                    } else {
                        this.boss.setX(this.boss.getX() + 1024);
                    }

                    if (this.boss.frame != 0 && this.boss.animation == anim) {
                        ;
                    } else {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    }
                } else if (this.boss.attempts == 3) {
                    anim = this.bossPhase < 1 ? 2 : 12;
                    if (this.boss.animation != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.frame == 0) {
                        // 5567488 is 5437 << 10. The slide below still applies on this tick, after
                        // the snap.
                        this.boss.setX(5567488);
                        this.boss.attempts--;
                        this.cameraTop = 3;
                    }

                    int[] steps = {2, 4, 6, 8, 12};
                    // variant must be 0..4 or this index throws.
                    this.boss.setX(this.boss.getX() - (steps[this.boss.variant] << 10));
                } else if (this.boss.attempts == 2) {
                    anim = this.bossPhase < 1 ? 3 : 13;
                    if (this.boss.animation != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.frame == 0) {
                        this.boss.attempts--;
                    }
                } else if (this.boss.attempts == 1) {
                    anim = this.bossPhase < 1 ? 4 : 14;
                    if (this.boss.animation != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.frame == 0) {
                        this.boss.attempts--;
                    }
                }
                break;
            case 7:
                if (this.boss.attempts == 2) {
                    anim = this.bossPhase < 1 ? 5 : 15;
                    if (this.boss.animation != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.frame == 0) {
                        this.boss.attempts--;
                    }
                } else if (this.boss.attempts == 1) {
                    anim = this.bossPhase < 1 ? 6 : 16;
                    if (this.boss.animation != anim) {
                        this.boss.setAnimation(2, 0, (byte) anim, false, false);
                    } else if (this.boss.frame == 0) {
                        this.boss.attempts--;
                    }

                    if (this.boss.variant == 2) {
                        this.cameraTop = 6;
                    }
                }
                break;
            default:
                break;
        }

        // State 4 skips scheduling, volleys and damage, so a dead boss can't be hit again.
        if (this.boss.state != 4) {
            if (this.boss.counters[1] > 0) {
                // A counters[0] == 2 burst fires one spawnShot per tick whose frame has a second
                // box, until counters[1] reaches 0.
                if (this.boss.counters[0] == 2 && this.boss.sprite.frameBoxes[this.boss.frameId].length > 1 && this.boss.sprite.frameBoxes[this.boss.frameId][1] != null) {
                    this.spawnShot(this.boss, (byte) 9, -15360, 0, false, 1, 0, 0, 17, 25);
                    this.boss.counters[1]--;
                }
            } else {
                if (this.bossPhase == 0) {
                    // aiStep already points past the running schedule entry. So case 3 is entry 2,
                    // the 80-tick idle of phase 0, and its volleys start at attempts 75, 50 and
                    // 20.
                    switch (this.aiStep) {
                        case 3: {
                            int cycle = 80;
                            if (this.boss.attempts == cycle - 5) {
                                this.boss.counters[0] = 3;
                                this.boss.counters[1] = 3;
                            } else if (this.boss.attempts == cycle - 5 - 25) {
                                this.boss.counters[0] = 2;
                                this.boss.counters[1] = 7;
                            } else if (this.boss.attempts == cycle - 5 - 25 - 30) {
                                this.boss.counters[0] = 3;
                                this.boss.counters[1] = 3;
                            } else {
                                this.boss.counters[1] = 0;
                            }
                            break;
                        }
                        default:
                            this.boss.counters[1] = 0;
                            break;
                    }
                } else if (this.bossPhase == 1) {
                    // The same off-by-one applies here. Case 2 runs {7, 2}, case 3 runs {0, 30}
                    // with a volley at 20, and case 7 runs {0, 20} with a volley at 10.
                    switch (this.aiStep) {
                        case 2:
                            if (this.boss.attempts == 1 && this.boss.variant == 8) {
                                this.boss.counters[0] = 2;
                                this.boss.counters[1] = 7;
                            }
                            break;
                        case 3:
                            if (this.boss.attempts == 30 - 10) {
                                this.boss.counters[0] = 3;
                                this.boss.counters[1] = 3;
                            }
                            break;
                        case 7:
                            if (this.boss.attempts == 20 - 10) {
                                this.boss.counters[0] = 3;
                                this.boss.counters[1] = 3;
                            }
                            break;
                        default:
                            this.boss.counters[1] = 0;
                            break;
                    }
                }

                if (this.boss.attempts <= 0) {
                    // per phase, a cycle of {state, duration} steps
                    byte[][][] schedule = new byte[][][]{{{0, 5}, {5, 4}, {0, 80}, {5, 4}}, {{0, 5}, {7, 2}, {0, 30}, {7, 2}, {0, 8}, {7, 2}, {0, 20}, {5, 4}, {0, 5}}};
                    this.boss.state = schedule[this.bossPhase][this.aiStep][0];
                    this.boss.attempts = schedule[this.bossPhase][this.aiStep][1];
                    // This wraps to 0 after the last entry. Both cycles have 4 or 9 entries, so
                    // the byte cast keeps the value.
                    this.aiStep = (short) ((byte) (this.aiStep < schedule[this.bossPhase].length - 1 ? this.aiStep + 1 : 0));
                }
            }

            short[] hits = this.checkHits(this.effects, this.boss);
            // Hits are ignored while staggering or dying. hits[1] is taken as the damage.
            if (hits != null && hits.length > 0 && this.boss.state != 3 && this.boss.state != 4) {
                this.applyDamage(0 + hits[1]);
            }

            // Bomb damage lands on the tick bombCooldown equals 9.
            if (this.bombCooldown == 9 && this.boss.state != 4 && this.boss.state != 3) {
                this.applyDamage(5);
            }

            this.checkHit(this.boss, 65, true);
        }
    }

    /**
     * Non-positive damage does nothing. The death check runs first, so a killing blow in phase 0
     * goes straight to the fall. Otherwise, in phase 0, health at 150 or less switches once to
     * phase 1. That switch repositions the boss, staggers it for 3, cancels any volley and
     * restarts the schedule at entry 0.
     */
    private void applyDamage(int damage) {
        if (damage > 0) {
            this.boss.health -= damage;
            if (this.boss.health <= 0) {
                this.boss.state = 4;
                this.boss.attempts = 20;
            } else if (this.bossPhase == 0 && this.boss.health <= 150) {
                this.boss.status = 0;
                this.boss.state = 3;
                this.boss.attempts = 3;
                this.boss.setX(5567488);
                this.boss.setAnimation(2, 0, (byte) 0, false, false);
                this.boss.counters[1] = 0;
                this.bossPhase = 1;
                this.aiStep = 0;
            }
        }
    }

    /**
     * bossPhase here is the stage: 0 is the entry, 1-4 are the attack cycles, and 21 and 31 are
     * descents between them. aiStep is a tick counter within the stage, and counters[0..3] are
     * per-direction shot timers.
     */
    private void updateStage() {
        // These are the diagonal signs for i = 0..3, matching angles 45, 135, 225 and 315.
        byte[] xs = new byte[]{1, -1, -1, 1};
        byte[] ys = new byte[]{1, 1, -1, -1};

        // A dead boss only holds animation 6. No movement or timers run.
        if (this.boss.state == 4) {
            this.boss.setAnimation(2, 0, (byte) 6, false, false);

        } else {
            switch (this.boss.state) {
                case 1:
                    this.boss.setAnimation(2, 0, (byte) 0, false, false);
                    break;
                // Hit flash: animation 1 plays once, then state returns to 1. Shots can't hit
                // during state 3, but bombs still can.
                case 3:
                    if (this.boss.animation != 1) {
                        this.boss.setAnimation(2, 0, (byte) 1, false, false);
                    } else if (this.boss.frame == 0) {
                        this.boss.state = 1;
                    }
                    break;
                default:
                    this.boss.state = 1;
            }

            // Each counter is a countdown for one direction, in the bxs/bys order. The shot fires
            // when the counter reads 1, then it drops to 0. This loop runs before the stage
            // switch, so a counter set to 12 fires 12 ticks later.
            for (int i = 0; i < 4; ++i) {
                if (this.boss.counters[i] > 0) {
                    if (this.boss.counters[i] == 1) {
                        int[] bxs = new int[]{1024, 0, -1024, 0};
                        int[] bys = new int[]{0, -1024, 0, 1024};

                        this.spawnShot(this.boss, (byte) 3, bxs[i], bys[i], false, i, 0, 0, 5, 50);
                    }

                    --this.boss.counters[i];
                }
            }
            Actor actBb;
            switch (this.bossPhase) {
                case 0:
                    // The boss descends 2048 (2 << 10) per tick while y is between -60 and 40. At
                    // 40 it stops and phase 1 begins.
                    if (this.boss.getPixelY() >= 40) {
                        this.boss.setVelocityY(0);
                        this.bossPhase = 1;
                        this.aiStep = 0;
                        this.settleShake();
                    } else if (this.boss.getPixelY() > -60) {
                        this.boss.setVelocityY(2048);
                    }
                    break;
                case 1:
                    if (this.aiStep < 250) {
                        if (this.aiStep == 20) {
                            // Later phases reuse these four as enemies elements 0..3, so they must
                            // be its first four entries.
                            for (int i = 0; i < 4; ++i) {
                                actBb = new Actor(this.bossSprite);
                                actBb.type = 31;
                                actBb.health = 10;
                                actBb.lifetime = -1;
                                actBb.setX(this.boss.getX());
                                actBb.setY(this.boss.getY());
                                actBb.angle = (short) (45 + i * 90);
                                actBb.state = 1;
                                actBb.setAnimation(2, 0, (byte) 2, false, false);
                                actBb.setVelocityX(xs[i] * 7 << 10);
                                actBb.setVelocityY(ys[i] * 7 << 10);
                                actBb.attempts = 10;

                                this.enemies.addElement(actBb);
                            }
                        } else if (this.aiStep == 170) {
                            this.boss.counters[0] = 12;
                            this.boss.counters[2] = 12;
                        } else if (this.aiStep == 190) {
                            this.boss.counters[1] = 12;
                            this.boss.counters[3] = 12;
                        } else if (this.aiStep == 210) {
                            this.boss.counters[0] = 12;
                            this.boss.counters[2] = 12;
                        } else if (this.aiStep == 230) {
                            this.boss.counters[1] = 12;
                            this.boss.counters[3] = 12;
                        }

                        ++this.aiStep;
                    } else {
                        this.bossPhase = 2;
                        this.aiStep = 0;
                    }
                    break;
                case 2:
                    // At 50 health is clamped and the descent to phase 3 begins.
                    if (this.boss.health <= 50) {
                        this.boss.health = 50;

                        this.bossPhase = 21;
                        this.aiStep = 0;

                        this.spawnDebris(this.boss.getPixelX(), this.boss.getPixelY(), 3);
                    } else if (this.aiStep < 220) {
                        if (this.aiStep == 10) {
                            for (int i = 0; i < 4; ++i) {
                                // This expects elements 0..3 to be the phase 1 orbiters. With
                                // fewer than four entries, elementAt throws.
                                actBb = (Actor) this.enemies.elementAt(i);
                                actBb.setX(this.boss.getX());
                                actBb.setY(this.boss.getY());
                                actBb.angle = (short) (45 + i * 90);
                                actBb.state = 1;
                                actBb.setVelocityX(xs[i] * 7 << 10);
                                actBb.setVelocityY(ys[i] * 7 << 10);
                                actBb.attempts = 10;
                            }
                        }

                        if (this.aiStep == 90) {
                            this.boss.counters[0] = 12;
                            this.boss.counters[1] = 12;
                            this.boss.counters[2] = 12;
                            this.boss.counters[3] = 12;
                        } else if (this.aiStep == 180) {
                            this.boss.counters[1] = 8;
                        } else if (this.aiStep == 185) {
                            this.boss.counters[0] = 8;
                        } else if (this.aiStep == 190) {
                            this.boss.counters[3] = 8;
                        } else if (this.aiStep == 195) {
                            this.boss.counters[2] = 8;
                        }

                        ++this.aiStep;
                    } else {
                        // The reset tick doesn't advance, so one cycle takes 221 ticks.
                        this.aiStep = 0;
                    }
                    break;
                case 3:
                    if (this.boss.health <= 10) {
                        this.boss.health = 10;

                        this.bossPhase = 31;
                        this.aiStep = 0;

                        this.spawnDebris(this.boss.getPixelX(), this.boss.getPixelY(), 3);
                    } else if (this.aiStep < 290) {
                        if (this.aiStep == 10) {
                            for (int i = 0; i < 4; ++i) {
                                actBb = (Actor) this.enemies.elementAt(i);
                                actBb.setX(this.boss.getX());
                                actBb.setY(this.boss.getY());
                                actBb.angle = (short) (45 + i * 90);
                                actBb.state = 1;
                                actBb.setVelocityX(xs[i] * 7 << 10);
                                actBb.setVelocityY(ys[i] * 7 << 10);
                                actBb.attempts = 10;
                            }
                        }

                        if (this.aiStep == 90) {
                            this.boss.counters[0] = 12;
                            this.boss.counters[1] = 12;
                            this.boss.counters[2] = 12;
                            this.boss.counters[3] = 12;

                            this.armShake();
                        } else if (this.aiStep == 180) {
                            this.boss.counters[1] = 8;
                        } else if (this.aiStep == 185) {
                            this.boss.counters[0] = 8;
                        } else if (this.aiStep == 190) {
                            this.boss.counters[3] = 8;
                        } else if (this.aiStep == 195) {
                            this.boss.counters[2] = 8;
                        } else if (this.aiStep == 250) {
                            this.boss.counters[1] = 8;
                        } else if (this.aiStep == 255) {
                            this.boss.counters[0] = 8;
                        } else if (this.aiStep == 260) {
                            this.boss.counters[3] = 8;
                        } else if (this.aiStep == 265) {
                            this.boss.counters[2] = 8;

                            this.settleShake();
                        }

                        ++this.aiStep;
                    } else {
                        this.aiStep = 0;
                    }
                    break;
                case 4:
                    if (this.aiStep < 290) {
                        if (this.aiStep == 10) {
                            for (int i = 0; i < 4; ++i) {
                                actBb = (Actor) this.enemies.elementAt(i);
                                actBb.setX(this.boss.getX());
                                actBb.setY(this.boss.getY());
                                actBb.angle = (short) (45 + i * 90);
                                actBb.state = 1;
                                actBb.setVelocityX(xs[i] * 7 << 10);
                                actBb.setVelocityY(ys[i] * 7 << 10);
                                actBb.attempts = 10;
                            }

                            this.settleShake();
                        } else if (this.aiStep == 60) {
                            for (int i = 0; i < 4; ++i) {
                                actBb = new Actor(this.enemySprites[10]);
                                actBb.lifetime = -1;
                                actBb.setX(this.boss.getX());
                                actBb.setY(this.boss.getY());
                                actBb.type = 10;
                                actBb.health = 1;
                                actBb.state = 1;
                                actBb.attempts = 5;
                                actBb.setVelocityX(xs[i] * 7 << 10);
                                // The shift binds looser than the subtraction. For animFrame 0, i
                                // < 2 gives -14 << 10 and the others -7 << 10. A larger animFrame
                                // makes both more negative.
                                actBb.setVelocityY((i < 2 ? -2 : -1) * 7 - this.animFrame << 10);

                                this.enemies.addElement(actBb);
                            }
                        }

                        if (this.aiStep == 90) {
                            this.boss.counters[0] = 12;
                            this.boss.counters[1] = 12;
                            this.boss.counters[2] = 12;
                            this.boss.counters[3] = 12;

                            this.armShake();
                        } else if (this.aiStep == 120) {
                            // An extra all-direction round fires only while health is under 50.
                            if (this.boss.health < 50) {
                                this.boss.counters[0] = 12;
                                this.boss.counters[1] = 12;
                                this.boss.counters[2] = 12;
                                this.boss.counters[3] = 12;
                            }
                        } else if (this.aiStep == 180) {
                            this.boss.counters[1] = 8;
                        } else if (this.aiStep == 185) {
                            this.boss.counters[0] = 8;
                        } else if (this.aiStep == 190) {
                            this.boss.counters[3] = 8;
                        } else if (this.aiStep == 195) {
                            this.boss.counters[2] = 8;
                        } else if (this.aiStep == 250) {
                            this.boss.counters[1] = 8;
                        } else if (this.aiStep == 255) {
                            this.boss.counters[0] = 8;
                        } else if (this.aiStep == 260) {
                            this.boss.counters[3] = 8;
                        } else if (this.aiStep == 265) {
                            this.boss.counters[2] = 8;
                        }

                        ++this.aiStep;
                    } else {
                        this.aiStep = 0;
                    }
                    break;
                case 21:
                    if (this.boss.getPixelY() >= 60) {
                        this.boss.setVelocityY(0);

                        this.bossPhase = 3;
                        // Starting at -10 adds 10 ticks before tick 0, so the orbiter reset at
                        // aiStep 10 comes 20 ticks after arrival.
                        this.aiStep = -10;
                    } else {
                        if (frameCounter % 5L == 0L) {
                            this.spawnDebris(this.boss.getPixelX(), this.boss.getPixelY(), 1);
                        }

                        // The boss sinks 2048 on two ticks of every three, with debris every fifth
                        // frame.
                        if (frameCounter % 3L == 0L) {
                            this.boss.setVelocityY(0);
                        } else {
                            this.boss.setVelocityY(2048);
                        }
                    }

                    // This runs every tick of the descent, so at the bottom clamp the shake delay
                    // keeps restarting.
                    this.armShake();
                    break;
                case 31:
                    if (this.boss.getPixelY() >= 120) {
                        this.boss.setVelocityY(0);

                        this.bossPhase = 4;
                        this.aiStep = -10;
                    } else {
                        if (frameCounter % 5L == 0L) {
                            this.spawnDebris(this.boss.getPixelX(), this.boss.getPixelY(), 1);
                        }

                        if (frameCounter % 3L == 0L) {
                            this.boss.setVelocityY(0);
                        } else {
                            this.boss.setVelocityY(2048);
                        }
                    }

                    this.armShake();
                    break;
                default:
                    break;
            }

            this.boss.setX(this.boss.getX() + this.boss.getVelocityX());
            this.boss.setY(this.boss.getY() + this.boss.getVelocityY());
            short[] hits = this.checkHits(this.effects, this.boss);
            // Only attack phases 1-9 take damage. The entry and the descents are immune.
            if (hits != null && hits.length > 0 && this.boss.state != 3 && this.boss.state != 4 && this.bossPhase > 0 && this.bossPhase < 10) {
                short damage = hits[1];

                this.boss.state = 3;
                this.boss.health -= damage;
            }

            // Unlike shots, bomb damage ignores the hit flash.
            if (this.bombCooldown == 9 && this.boss.state != 4 && this.bossPhase > 0 && this.bossPhase < 10) {
                this.boss.state = 3;
                this.boss.health -= 5;
            }

            // Running out of health skips ahead. Phases 1 and 2 refill to 50 and descend to phase
            // 3. Phase 3 refills to 25 and descends to phase 4. Only phase 4 dies.
            if (this.boss.health <= 0) {
                switch (this.bossPhase) {
                    case 1:
                    case 2:
                        this.boss.health = 50;
                        this.bossPhase = 21;
                        this.aiStep = 0;

                        break;
                    case 3:
                        this.boss.health = 25;
                        this.bossPhase = 31;
                        this.aiStep = 0;
                        break;
                    case 4:
                        this.boss.state = 4;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
