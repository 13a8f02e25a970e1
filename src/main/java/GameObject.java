/*
 * Holds one game entity in a single class: enemies and pickups, projectile and effect particles,
 * and the player, each set up by its own init method and stepped by its own update method.
 * Positions are in fixed units where one sprite pixel is 256/24 units, with y growing upward and 0
 * at ground level; posX is the horizontal centre and posY the bottom edge. Enemies move through
 * steps 0 to 3, where step 3 means destroyed or collected, and tables indexed by kind and variant
 * give health, speed, waits, score and bullet type. Firing, collisions and removal go back through
 * GameMidlet, which holds sprites, particles, sound and the player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameObject
{
    /**
     * Indexed by kind or bullet type; getAttackValue returns these, and the entry 11 or 10 is the
     * damage dealt to the player on contact.
     */
    public static final int[] attackValues = new int[]{10, 50, 20, 150, 2, 10, 10, 40, 70, 10, 50, 30, -1};
    /**
     * Indexed by bullet type and read by getProjectileSpeed; the sign of -42 and 42 fixes the
     * initial horizontal direction.
     */
    public static final int[] projectileSpeeds = new int[]{105, 105, 105, 105, 105, 105, 105, 105, -42, 42, -1, -1, -1};
    /**
     * The tables scoreValues, healthValues, moveSteps and waitFrames are indexed [kind][variant]
     * with kinds 0 to 4; bulletTypes has no row for kind 4, so getBulletType must not be called for
     * pickups.
     */
    private static final int[][] scoreValues = new int[][]{{5, 15, 10, 15, 15, 15}, {200, 150}, {100, 150}, {10}, {30, 30, 30, 30, 30, 30, 30}};
    private static final int[][] bulletTypes = new int[][]{{4, 4, 5, 10, -1, 9}, {8, 12}, {6, 7}, {11}};
    private static final int[][] healthValues = new int[][]{{50, 100, 50, 30, 50, 50}, {150, 100}, {200, 150}, {30}, {30, 30, 30, 30, 30, 40, 30}};
    private static final int[][] moveSteps = new int[][]{{21, 12, 16, 31, 21, 16}, {25, 21}, {12, 12}, {0}, {31, 31, 31, 31, 31, 31, 31}};
    private static final int[][] waitFrames = new int[][]{{24, 3, 30, 0, 0, 36}, {6, 0}, {36, 48}, {0}, {180, 180, 180, 180, 240, 180, 180}};
    /**
     * Indexed by kind; explode reads EXPLOSION_SOUNDS[kind] and getExplosionType reads
     * EXPLOSION_TYPES[kind], so kind must stay in 0..4.
     */
    private static final int[] EXPLOSION_SOUNDS = new int[]{56, 57, 57, 57, 55};
    private static final int[] EXPLOSION_TYPES = new int[]{2, 1, 1, 2, -1};
    public static final int[] MUZZLE_OFFSET_X = {128, 202, 202, 192, 138};
    public static final int[] MUZZLE_OFFSET_Y = {618, 501, 416, 341, 234};
    /**
     * 0 walker, 1 flyer, 2 waiter, 3 mine, 4 pickup as set by the init methods; particles store
     * their particle type here instead.
     */
    public int kind;
    public int posX;
    public int posY;
    /**
     * Sprite cell size in units, set by updateSize; getLeft, getRight and getTop derive the edges
     * from it.
     */
    private int width;
    private int height;
    /**
     * Hit box of the current frame in units, recomputed by updateHitBox whenever the frame, phase
     * or sequence changes.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public int velX;
    public int velY;
    public int spriteIndex;
    public int sequenceIndex;
    public int phase;
    public int frameIndex;
    /**
     * Transform flags passed to every draw and size lookup; bit 0x4000 is set by drawWithFlags
     * while hitStreak is positive.
     */
    public int renderFlags;
    private int variant;
    public byte direction;
    /**
     * Enemy state 0 to 3; step 3 means destroyed or collected, and canAct refuses to act in it.
     */
    private int step;
    public int cooldown;
    private int homeX;
    private int shotDistance;
    /**
     * Frames left in the current wait; the updates move on once it drops below zero.
     */
    private int countdown;
    private int health;
    /**
     * Raised per hit and lowered once per updateAi, so the 0x4000 draw flag stays on for as many
     * updates as hits taken.
     */
    private int hitStreak;
    /**
     * Player state: 0 moving, 1 standing, 2 dead; isAlive tests only for 2.
     */
    private int mode;
    public boolean touched;
    /**
     * Player health, kept in 0..400 by takeDamage and applyPowerUp.
     */
    public int shield;
    /**
     * Player aim angle, clamped to -11520..11520 by moveAndTurn; getTiltIndex maps it to 0..4.
     */
    private int angle;
    private int turnSpeed;
    private boolean autoFire;
    private int shotDelay;
    private int invulnerableTimer;
    private int burstTimer;
    private int burstFrame;
    /**
     * -1 while idle; otherwise counts down and fires a shot on each even value.
     */
    private int chargeTimer;
    /**
     * Cos and sin of angle from GameMidlet, multiplied by a speed and shifted right by 8 in the
     * firing code.
     */
    private int cosValue;
    private int sinValue;

    /**
     * Clears renderFlags before measuring, since updateSize reads the cell size under the current
     * flags.
     */
    public final void setSpriteIndex(int i) {
        spriteIndex = i;
        renderFlags = 0;
        updateSize();
    }

    public final void setSequence(int i) {
        sequenceIndex = i;
        frameIndex = 0;
        phase = 0;
        updateHitBox();
    }

    /**
     * Does nothing when the phase is unchanged, so calling it every frame does not restart the
     * animation.
     */
    public final void setPhase(int i) {
        if (phase != i) {
            phase = i;
            frameIndex = 0;
            updateHitBox();
        }
    }

    public final void updateSize() {
        int spriteID = GameMidlet.ensureSprite(spriteIndex);
        // Pixels become units: a 48-pixel cell gives (48 << 8) / 24 = 512.
        width = (GameMidlet.spriteCellWidth(spriteID, renderFlags) << 8) / 24;
        height = (GameMidlet.spriteCellHeight(spriteID, renderFlags) << 8) / 24;
    }

    private final void updateHitBox() {
        int spriteID = GameMidlet.ensureSprite(spriteIndex);
        int frameIdx = GameMidlet.animFrame(GameMidlet.ensureAnim(sequenceIndex), phase, frameIndex);
        hitWidth = (GameMidlet.spriteFrameWidth(spriteID, frameIdx, renderFlags) << 8) / 24;
        hitHeight = (GameMidlet.spriteFrameHeight(spriteID, frameIdx, renderFlags) << 8) / 24;
        // Anchors are negated, so a frame anchored 12 pixels in gives (-12 << 8) / 24 = -128.
        hitOffsetX = (-GameMidlet.spriteAnchorX(spriteID, frameIdx, renderFlags) << 8) / 24;
        hitOffsetY = (-GameMidlet.spriteAnchorY(spriteID, frameIdx, renderFlags) << 8) / 24;
    }

    public final void drawFrame(Graphics graphics) {
        int frame = GameMidlet.animFrame(GameMidlet.ensureAnim(sequenceIndex), phase, frameIndex);
        GameMidlet.drawSpriteFrame(GameMidlet.ensureSprite(spriteIndex), graphics, frame, getDrawX(), getDrawTop(), renderFlags);
    }

    public final void advanceFrame() {
        // Wraps to 0 after the last frame; the enemy and player updates treat frameIndex 0 as the
        // end of a cycle.
        frameIndex = (frameIndex + 1) % GameMidlet.animLength(GameMidlet.ensureAnim(sequenceIndex), phase);
        updateHitBox();
    }

    public final void retreatFrame() {
        // Used by the player while moving left, so its animation plays backward.
        frameIndex = GameMidlet.wrapIndex(frameIndex - 1, 0, GameMidlet.animLength(GameMidlet.ensureAnim(sequenceIndex), phase));
        updateHitBox();
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setPositionAligned(int x, int y, int anchor) {
        // Graphics.TOP takes y as the top edge and VCENTER as the vertical centre; any other
        // anchor, such as BOTTOM, takes y as the bottom edge.
        if ((anchor & Graphics.TOP) != 0) {
            posY = y - height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            posY = y - (height / 2);
        } else {
            posY = y;
        }
        posX = x;
    }

    public final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final int getDrawX() {
        return GameMidlet.toPixelX(posX - (width / 2));
    }

    public final int getDrawTop() {
        // The draw origin is the top edge, posY plus height, because y grows upward.
        return GameMidlet.toPixelY(posY + height);
    }

    public final int getLeft() {
        return posX - (width / 2);
    }

    public final int getRight() {
        return posX + (width / 2);
    }

    public final int getCenterY() {
        return posY + (height / 2);
    }

    public final int getTop() {
        return posY + height;
    }

    public final boolean collidesWith(GameObject other) {
        // Both boxes start from the left edge plus hitOffsetX and the top minus hitOffsetY,
        // spanning hitWidth by hitHeight.
        return GameMidlet.rectsOverlap(posX - (width / 2) + hitOffsetX, posY + height - hitOffsetY - hitHeight, hitWidth, hitHeight,
                other.posX - (other.width / 2) + other.hitOffsetX, other.posY + other.height - other.hitOffsetY - other.hitHeight, other.hitWidth, other.hitHeight);
    }

    /**
     * Particles share sprite 20 and sequence 29, with the particle type choosing the phase; the
     * anchor decides which edge y gives.
     */
    public final void initParticle(int particleKind, int x, int y, int vx, int vy, int anchor) {
        kind = particleKind;
        setSpriteIndex(20);
        setSequence(29);
        setPhase(particleKind);
        velX = vx;
        velY = vy;
        setPositionAligned(x, y, anchor);
    }

    public final void drawSelf(Graphics graphics) {
        drawFrame(graphics);
    }

    public final void updateParticle() {
        advanceFrame();
        // Kinds 1 and 9 arc under gravity and are dropped without an explosion once wholly off
        // either side of the view.
        if (kind == 9 || kind == 1) {
            if (getRight() < GameMidlet.getViewLeft() || getLeft() > GameMidlet.getViewRight()) {
                GameMidlet.releaseParticle(this);
                return;
            }

            // A particle already below the ground is killed, but one that crosses it this frame is
            // pinned to -1 and killed on the next update.
            if (posY < 0) {
                kill();
                return;
            }
            translate(velX, velY);
            // Gravity: velY drops 10 per update, so a shot starting at velY 50 peaks after 5
            // updates.
            velY -= 10;
            if (posY < 0) {
                setPosition(posX, -1);
                return;
            } else {
                return;
            }
        } else {
            // Other particles fly straight and are killed once below ground, with a top above
            // 1792, or off either side of the view.
            if (posY >= 0 && getTop() <= 1792 && getRight() >= GameMidlet.getViewLeft() && getLeft() <= GameMidlet.getViewRight()) {
                translate(velX, velY);
                return;
            } else {
                kill();
                return;
            }
        }
    }

    public final void kill() {
        // Only kinds 1 and 9 leave an explosion of type 2.
        if (kind == 9 || kind == 1) {
            GameMidlet.spawnExplosion(posX, posY, 2);
        }
        GameMidlet.releaseParticle(this);
    }

    public final int getAttackValue() {
        return GameObject.getAttackValue(kind);
    }

    /**
     * v must be in 0..12, the length of attackValues.
     */
    public static final int getAttackValue(int v) {
        return GameObject.attackValues[v];
    }

    public static final int getProjectileSpeed(int v) {
        return GameObject.projectileSpeeds[v];
    }

    /**
     * Ground enemy; a variant 4 walker drops in from above, others stop at a random homeX up to 938
     * units left of the spawn point.
     */
    public final void initWalker(int x, int y, int newVariant, int newCooldown, int startFiring) {
        kind = 0;
        variant = newVariant;
        direction = 1;
        cooldown = newCooldown;
        setSpriteIndex(16);
        setSequence(25);
        health = getInitialHealth();
        if (variant == 4) {
            setPositionAligned(x, y, Graphics.TOP);
        } else {
            // For example, x 2000 and a random 500 give homeX 2000 - 938 + 500 = 1562.
            homeX = x - 938 + GameMidlet.randomInRange(0, 938);
            setPosition(x, y);
        }

        // A non-zero startFiring starts directly in the firing step instead of walking in.
        setStep(startFiring == 0 ? 0 : 2);
    }

    public final void initFlyer(int x, int y, int newVariant, int newCooldown) {
        kind = 1;
        variant = newVariant;
        direction = 0;
        cooldown = newCooldown;
        setSpriteIndex(17);
        setSequence(26);
        // The flyer leaves once its right edge reaches homeX.
        homeX = GameMidlet.scriptTriggerValue(GameMidlet.getActiveScript());
        if (variant == 1) {
            // First shot after 469 units of travel for variant 1, 938 otherwise; updateFlyer
            // counts this down.
            shotDistance = 469;
        } else {
            shotDistance = 938;
        }

        health = getInitialHealth();
        setPosition(x, y);
        setStep(0);
    }

    public final void initWaiter(int x, int newVariant, int newCooldown) {
        kind = 2;
        variant = newVariant;
        direction = 0;
        cooldown = newCooldown;
        setSpriteIndex(18);
        setSequence(27);
        // Stops at x - 938 plus a randomInRange(0, 625) offset, a narrower spread than a walker's
        // 938.
        homeX = x - 938 + GameMidlet.randomInRange(0, 625);
        health = getInitialHealth();
        // Waiters and mines start on the ground at y 0.
        setPosition(x, 0);
        setStep(0);
    }

    public final void initMine(int x, int newVariant) {
        kind = 3;
        variant = newVariant;
        direction = 1;
        setSpriteIndex(20);
        setSequence(29);
        // Mines use the particle sprite and sequence at phase 10 and never call setStep.
        setPhase(10);
        health = getInitialHealth();
        setPosition(x, 0);
    }

    public final void initPickup(int x, int y, int newVariant, int newCooldown) {
        kind = 4;
        variant = newVariant;
        direction = 1;
        cooldown = newCooldown;
        countdown = 10;
        setSpriteIndex(19);
        setSequence(28);
        // Starts drifting left and up at the same rate, and velY flips at the bounds inside
        // updatePickup.
        velX = -getMoveStep();
        velY = getMoveStep();
        health = getInitialHealth();
        setPosition(x, y);
        // Countdown is the number of frames before the pickup leaves straight up.
        setStepWithTimer(0, getWaitFrames());
    }

    public final void drawWithFlags(Graphics graphics) {
        if (hitStreak > 0) {
            // Bit 0x4000 is set while hitStreak is positive and cleared otherwise, before drawing.
            renderFlags |= 0x4000;
        } else {
            renderFlags &= ~0x4000;
        }

        drawFrame(graphics);
        // Variant 0 flyers draw an extra marker frame while shotDistance is non-negative.
        if (kind == 1 && variant == 0 && shotDistance >= 0) {
            int spriteID = GameMidlet.ensureSprite(20);
            GameMidlet.drawSpriteFrame(spriteID, graphics, 18, GameMidlet.toPixelX(posX) - GameMidlet.spriteCellWidth(spriteID, renderFlags) / 2, GameMidlet.toPixelY(posY), renderFlags);
        }

    }

    /**
     * Phase is variant*4 + step for most kinds, e.g. variant 2 step 1 gives phase 9; pickups use
     * variant, or 7 once collected (step 3).
     */
    public final void setStep(int newStep) {
        step = newStep;
        if (kind == 4) {
            if (newStep == 3) {
                setPhase(7);
            } else {
                setPhase(variant);
            }
        } else {
            setPhase((variant << 2) + newStep);
        }

    }

    public final void setStepWithTimer(int newStep, int timer) {
        countdown = timer;
        setStep(newStep);
    }

    public final void updateAi() {
        // Advancing first means frameIndex 0 in the updates below marks an animation that has just
        // wrapped.
        advanceFrame();
        if (hitStreak > 0) {
            --hitStreak;
        }

        if (kind == 0) {
            updateWalker();
        } else if (kind == 1) {
            updateFlyer();
        } else if (kind == 2) {
            updateWaiter();
        } else if (kind == 3) {
            updateMine();
        } else {
            updatePickup();
        }

    }

    public final void updateMine() {
        // Mines fire only when touching the player, and explode immediately if their bullet
        // type is 10 or 11.
        if (canAct() && collidesWith(GameMidlet.player)) {
            spawnProjectile();
        }

    }

    public final void updatePickup() {
        // Step 0 drifts inside the view, step 1 rises off the top, and any other step (3 after
        // collection) waits for the animation to wrap.
        if (step == 0) {
            translate(velX, velY);
            if (getLeft() < GameMidlet.getViewLeft() && velX < 0) {
                // Flips only when moving outward, so a pickup already turning back is not flipped
                // again.
                velX = -velX;
            }

            if (getRight() > GameMidlet.getViewRight() && velX > 0) {
                velX = -velX;
            }

            // Bounces between the vertical middle (896) and top (1792) of the play area.
            if (posY < 896 || getTop() > 1792) {
                velY = -velY;
            }

            --countdown;
            // With waitFrames 180 the pickup drifts for 181 updates before leaving.
            if (countdown < 0) {
                velX = 0;
                velY = getMoveStep();
                setStep(1);
            }
        } else if (step == 1) {
            translate(velX, velY);
            if (posY > 1792) {
                remove();
            }
        } else if (frameIndex == 0) {
            remove();
        }

    }

    public final void updateWalker() {
        if (variant == 4) {
            // Falls by moveStep each update, 21 for variant 4.
            translate(0, -getMoveStep());
            // Paratrooper: on reaching the ground it becomes variant 0 and starts firing, or is
            // removed if already destroyed.
            if (posY < 0) {
                // Snaps the bottom edge to ground level 0.
                setPositionAligned(posX, 0, Graphics.BOTTOM);
                if (step == 0) {
                    variant = 0;
                    setStep(2);
                } else if (step == 3) {
                    remove();
                }
            }
        } else if (variant == 3) {
            if (step == 0) {
                // Variant 3 walks until level with or past the player, then fires bullet type 10,
                // which hurts the player and blows the walker up.
                if (posX > GameMidlet.player.posX) {
                    translate(-getMoveStep(), 0);
                } else {
                    spawnProjectile();
                }
            }
        } else if (step == 0) {
            // Walks left until homeX, then fires; steps 1 and 2 alternate between waiting
            // getWaitFrames frames and firing once the animation wraps.
            if (posX > homeX) {
                translate(-getMoveStep(), 0);
            } else {
                setStep(2);
            }
        } else if (step == 1) {
            if (posX > GameMidlet.player.posX) {
                // Faces toward the player.
                renderFlags = 0;
            } else {
                renderFlags = Sprite.TRANS_MIRROR;
            }

            --countdown;
            // Variant 0 waits 24 frames: countdown runs from 24 to -1 and switches to step 2 on
            // the 25th update.
            if (countdown < 0) {
                setStep(2);
            }
        } else if (step == 2) {
            // Fires when the step-2 animation wraps, then waits again, so firing and waiting
            // alternate.
            if (frameIndex == 0) {
                spawnProjectile();
                setStepWithTimer(1, getWaitFrames());
            }
        } else if (step == 3 && frameIndex == 0) {
            remove();
        }

    }

    public final void updateFlyer() {
        if (step == 0) {
            if (getRight() > homeX) {
                translate(-getMoveStep(), 0);
                shotDistance -= getMoveStep();
                // Variant 1 at 21 per update first fires on the 23rd update (469 - 23 * 21 = -14),
                // then every 1877 units.
                if (shotDistance < 0) {
                    shotDistance = 1877;
                    spawnProjectile();
                }
            } else {
                remove();
            }
        }

    }

    public final void updateWaiter() {
        if (step == 0) {
            if (posX > homeX) {
                translate(-getMoveStep(), 0);
            } else {
                setStep(2);
            }
        } else if (step == 1) {
            --countdown;
            if (countdown < 0) {
                setStep(2);
            }
        } else if (step == 2 && frameIndex == 0) {
            spawnProjectile();
            setStepWithTimer(1, getWaitFrames());
        }

    }

    public final void reduceHealth(int value) {
        // A hit that takes health to 0 or below explodes; 30 damage on 50 health leaves 20 and
        // only flashes.
        health -= value;
        ++hitStreak;
        if (health <= 0) {
            explode();
        }

    }

    private void spawnProjectile() {
        int bulletType = this.getBulletType();
        int left = getLeft();
        int centerY = this.getCenterY();
        int speed = getProjectileSpeed(bulletType);
        // Bullet types 10 and 11 hit the player at once for their attack values, 50 and 30, and
        // the shooter explodes.
        if (bulletType == 11 || bulletType == 10) {
            GameMidlet.player.takeDamage(GameObject.getAttackValue(bulletType));
            this.explode();
        } else if (bulletType == 12) {
            // Type 12 drops a variant 4 walker at this position and counts it as pending, balanced
            // by the decrement in remove.
            GameObject walker = new GameObject();
            walker.initWalker(posX, posY, 4, 200, 0);
            GameMidlet.addSprite(walker);
            GameMidlet.incrementPendingEnemies();
        } else if (bulletType == 8) {
            // Type 8 falls straight down from the shooter at its speed of -42.
            GameMidlet.spawnParticle(bulletType, posX, posY, 0, speed, Graphics.TOP);
        } else if (bulletType == 9) {
            // Lobbed shot: horizontal speed is the bullet speed toward the player, and the vertical
            // speed is 5 times the frame count, e.g. a distance of 420 at speed 42 gives 10 frames
            // and velY 50.
            int frames = (GameMidlet.player.getRight() - left) / speed;
            GameMidlet.spawnParticle(bulletType, left, posY, frames < 0 ? -speed : speed, Math.abs(frames) * 10 / 2, Graphics.BOTTOM);
        } else if (bulletType != -1) {
            // aim at the player: the larger axis gets a unit step of 256, the other a proportional fraction
            int dx = GameMidlet.player.posX - left;
            int dy = GameMidlet.player.getCenterY() - centerY;
            int stepX;
            int stepY;
            // With dx 512 and dy -256, stepX is 256 and stepY is -128, so at speed 105 the
            // velocity is 105 and -53 after the arithmetic shift.
            if (Math.abs(dx) > Math.abs(dy)) {
                int divisor = dx != 0 ? dx : 256;
                stepY = (dy << 8) / Math.abs(divisor);
                stepX = divisor < 0 ? -256 : 256;
            } else {
                // dy is 0 here only when dx is also 0; the divisor 256 then yields stepX 0 and
                // stepY 256, straight up.
                int divisor = dy != 0 ? dy : 256;
                stepX = (dx << 8) / Math.abs(divisor);
                stepY = divisor < 0 ? -256 : 256;
            }
            GameMidlet.spawnParticle(bulletType, left, centerY, (stepX * getProjectileSpeed(bulletType)) >> 8, (stepY * getProjectileSpeed(bulletType)) >> 8, Graphics.VCENTER);
        }
    }

    private void explode() {
        GameMidlet.playSoundOnce(GameMidlet.ensureSound(EXPLOSION_SOUNDS[kind]));
        // Score uses the scoreValues table, and kind 4 pickups award points too.
        GameMidlet.addScore(getScoreValue());
        // Pickups: variants 0..3 select a weapon, larger ones apply a power-up.
        if (kind == 4) {
            if (variant <= 3) {
                GameMidlet.selectWeapon(variant);
            } else {
                GameMidlet.player.applyPowerUp(variant);
            }

            // Step 3 shows collected phase 7, and updatePickup removes the pickup when that
            // animation wraps; pickups never read EXPLOSION_TYPES, whose entry for them is -1.
            setStep(3);
        } else if (kind != 0 || variant == 3 || health > 0) {
            GameMidlet.vibrateFor(250);
            GameMidlet.spawnExplosion(posX, posY, getExplosionType());
            remove();
        } else {
            setStep(3);
        }

    }

    public final boolean canAct() {
        // Blocks action while destroyed (step 3) or while cooldown is positive.
        return step != 3 && cooldown <= 0;
    }

    public final int getExplosionType() {
        return GameObject.EXPLOSION_TYPES[kind];
    }

    public final int getScoreValue() {
        // Indexed [kind][variant]; a variant beyond the length of its row throws.
        return GameObject.scoreValues[kind][variant];
    }

    public final int getInitialHealth() {
        return GameObject.healthValues[kind][variant];
    }

    public final int getBulletType() {
        return GameObject.bulletTypes[kind][variant];
    }

    private int getMoveStep() {
        return GameObject.moveSteps[kind][variant];
    }

    private int getWaitFrames() {
        return GameObject.waitFrames[kind][variant];
    }

    // player
    public final void initPlayer(int x, int y) {
        // Starts with the full shield of 400, a level aim and chargeTimer -1 so no charged
        // sequence runs; setMode(1) picks the standing phase.
        shield = 400;
        angle = 0;
        chargeTimer = -1;
        setSpriteIndex(13);
        setSequence(23);
        setPosition(x, y);
        updateAngleVectors();
        setMode(1);
    }

    public final void drawPlayer(Graphics graphics) {
        drawFrame(graphics);
        // A dead player draws only the death animation from drawFrame.
        if (mode != 2) {
            drawPlayerBody(graphics);
            if (isBursting()) {
                drawBurst(graphics);
            }
        }

    }

    public final void drawPlayerBody(Graphics graphics) {
        GameMidlet.drawSpriteFrame(GameMidlet.ensureSprite(15), graphics, getTiltIndex(), getDrawX(), getDrawTop(), renderFlags);
    }

    private void drawBurst(Graphics graphics) {
        int spriteID = GameMidlet.ensureSprite(14);
        GameMidlet.drawSpriteFrame(spriteID, graphics, GameMidlet.animFrame(GameMidlet.ensureAnim(24), 0, burstFrame), GameMidlet.toPixelX(posX) - GameMidlet.spriteCellWidth(spriteID, renderFlags) / 2, GameMidlet.toPixelY(posY) - GameMidlet.spriteCellHeight(spriteID, renderFlags), renderFlags);
    }

    public final void updatePlayer() {
        if (mode == 2) {
            // While dead only the death animation advances, and level 5 starts when it wraps.
            advanceFrame();
            if (frameIndex == 0) {
                GameMidlet.startLevel(5);
            }
        } else {
            readInput();
            if (velX >= 0) {
                advanceFrame();
            } else {
                retreatFrame();
            }

            moveAndTurn();
            if (autoFire) {
                --shotDelay;
                if (shotDelay <= 0) {
                    // Auto fire shoots every 3 updates, or every 2 while invulnerable, as
                    // fireAutoShot resets shotDelay.
                    fireAutoShot();
                }
            }

            if (isInvulnerable()) {
                --invulnerableTimer;
            }

            if (isBursting()) {
                --burstTimer;
                burstFrame = (burstFrame + 1) % GameMidlet.animLength(GameMidlet.ensureAnim(24), 0);
            }

            // chargeTimer 9 fires at 8, 6, 4, 2 and 0: five weapon 1 shots over nine updates,
            // after which -1 stops it.
            if (chargeTimer >= 0 && (--chargeTimer & 1) == 0) {
                fireShot(1);
            }

        }
    }

    private void moveAndTurn() {
        translate(velX, 0);
        int overshoot;
        if (velX < 0) {
            // The left limit holds posX, the centre, at the view's left, while the right limit
            // holds the right edge; a right edge 50 past the view is moved back 50.
            if ((overshoot = posX - GameMidlet.getViewLeft()) < 0) {
                translate(-overshoot, 0);
            }
        } else if (velX > 0 && (overshoot = getRight() - GameMidlet.getViewRight()) > 0) {
            translate(-overshoot, 0);
        }

        // At 1912 per update, turning from 0 reaches the 11520 limit on the seventh update.
        angle = GameMidlet.clampInt(angle + turnSpeed, -11520, 11520);
        updateAngleVectors();
    }

    private boolean isInvulnerable() {
        return invulnerableTimer > 0;
    }

    private boolean isBursting() {
        return burstTimer > 0;
    }

    private final void updateAngleVectors() {
        cosValue = GameMidlet.cosFor(angle);
        sinValue = GameMidlet.sinFor(angle);
    }

    private final int getTiltIndex() {
        // Maps angle to 0..4: 11520 gives 2 - (1024 >> 8) / 2 = 0, 0 gives 2 and -11520 gives 4,
        // so the clamp in moveAndTurn keeps the index inside the five-entry muzzle tables.
        return 2 - ((4 * angle / 45) >> 8) / 2;
    }

    private final int getMuzzleX() {
        return posX + MUZZLE_OFFSET_X[getTiltIndex()];
    }

    private final int getMuzzleY() {
        return posY + MUZZLE_OFFSET_Y[getTiltIndex()];
    }

    private final void fireAutoShot() {
        shotDelay = isInvulnerable() ? 2 : 3;
        GameMidlet.spawnParticle(0, getMuzzleX(), getMuzzleY(), (getProjectileSpeed(0) * cosValue) >> 8, (getProjectileSpeed(0) * sinValue) >> 8, Graphics.VCENTER);
    }

    public final void fireShot(int weapon) {
        int x = getMuzzleX();
        int y = getMuzzleY();
        // All weapons launch along the aim vector at bullet type 0's speed of 105; only the
        // particle type differs.
        int vx = (getProjectileSpeed(0) * cosValue) >> 8;
        int vy = (getProjectileSpeed(0) * sinValue) >> 8;
        if (weapon == 0) {
            GameMidlet.spawnParticle(1, x, y, vx, vy, Graphics.VCENTER);
        } else if (weapon == 1) {
            GameMidlet.spawnParticle(2, x, y, vx, vy, Graphics.VCENTER);
        } else if (weapon == 2) {
            GameMidlet.spawnParticle(3, x, y, vx, vy, Graphics.VCENTER);
        } else {
            // Any other weapon, e.g. 3, starts a 90-frame shield burst instead of firing.
            burstTimer = 90;
            burstFrame = 0;
        }

    }

    public final void onKey(int key) {
        if (key == 16) {
            // Resetting the delay makes a newly enabled auto fire shoot on the next update.
            shotDelay = 0;
            autoFire = !autoFire;
        } else if (key == 64) {
            int weapon;
            // Ignored while a charged sequence runs; tryFireWeapon is checked first, and weapon 1
            // starts the charged sequence instead of firing one shot.
            if (chargeTimer < 0 && GameMidlet.tryFireWeapon()) {
                if ((weapon = GameMidlet.getActiveWeapon()) == 1) {
                    chargeTimer = 9;
                } else {
                    fireShot(weapon);
                }
            }
        } else if (key == 32) {
            GameMidlet.selectNextWeapon();
        }

    }

    private void readInput() {
        boolean right = (GameCanvas.keyStates & 8) != 0;
        boolean left = (GameCanvas.keyStates & 4) != 0;
        // Right wins when both directions are held.
        if (right) {
            if (mode == 1) {
                setMode(0);
            }

            velX = 42;
        } else if (left) {
            if (mode == 1) {
                setMode(0);
            }

            velX = -42;
        }

        // With neither direction held the player returns to standing mode 1 and stops.
        if (!right && !left) {
            setMode(1);
            velX = 0;
        }

        boolean turnCounterClockwise = (GameCanvas.keyStates & 1) != 0;
        boolean turnClockwise = (GameCanvas.keyStates & 2) != 0;
        // Up turns with a positive speed and down with a negative one; up wins when both are held.
        if (turnCounterClockwise) {
            turnSpeed = 1912;
        } else if (turnClockwise) {
            turnSpeed = -1912;
        } else {
            turnSpeed = 0;
        }

    }

    private void setMode(int newmode) {
        mode = newmode;
        // The mode number doubles as the animation phase.
        setPhase(newmode);
    }

    public final void takeDamage(int damage) {
        // No damage is taken while GameMidlet.isComboOn(1) is true.
        if (!GameMidlet.isComboOn(1)) {
            // A burst cuts damage to 75%: 50 becomes 37 by integer division.
            int finalDamage = isBursting() ? 75 * damage / 100 : damage;
            shield = GameMidlet.clampInt(shield - finalDamage, 0, 400);
            if (shield == 0) {
                die();
            }

        }
    }

    public final void die() {
        // Only the first fatal hit switches to the death sprite and sound; mode 2 then blocks
        // repeats.
        if (this.isAlive()) {
            setSpriteIndex(21);
            setSequence(30);
            setPhase(1);
            GameMidlet.playSoundOnce(GameMidlet.ensureSound(54));
            mode = 2;
        }

    }

    public final boolean isAlive() {
        return mode != 2;
    }

    public final void applyPowerUp(int index) {
        // Pickup variants 4 and 5 add 100 shield, capped at 400, or refill weapons; any other
        // index, such as 6, gives 180 frames of invulnerability.
        if (index == 4) {
            shield = GameMidlet.clampInt(shield + 100, 0, 400);
        } else if (index == 5) {
            GameMidlet.refillWeapons();
        } else {
            invulnerableTimer = 180;
        }

    }

    // sprite
    public final void remove() {
        // Mines and pickups do not count toward the pending enemy count, matching the
        // increment in spawnProjectile only for walkers.
        if (kind != 3 && kind != 4) {
            GameMidlet.decrementPendingEnemies();
        }
        GameMidlet.removeSprite(this);
    }
}
