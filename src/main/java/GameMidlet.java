import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that owns the game: its screens, the level scripts and the view, the object lists,
 * weapons, score, and the sprite, animation and sound resources that GameObject draws and plays.
 * World x grows to the right and world y is height above the ground, both at 24 units per 256
 * pixels.
 */
public final class GameMidlet extends MIDlet {
    /** Screen rows below the ground line: the ground itself, then the HUD. */
    private static final int HUD_HEIGHT = 40;
    /**
     * Rows of ground drawn just below the ground line, inside HUD_HEIGHT; the HUD text starts
     * under them.
     */
    private static final int GROUND_HEIGHT = 6;
    private static final int PLAYER_START_X = 469;
    private static final int MAX_AMMO = 5;
    /**
     * Indexed by weapon number, like ammo, so both must keep four entries.
     */
    private static final String[] WEAPON_NAMES = {"GRENADE", "BURST", "ROCKET", "SHIELD BURST"};
    /**
     * Arguments a level entry holds after its method number: 0 initWalker, 1 initFlyer,
     * 2 initWaiter, 3 initMine, 4 initPickup.
     */
    private static final int[] ENTRY_ARGS = {5, 4, 3, 2, 4};
    /** Typing this keypad code toggles combo 1, in which the player takes no damage. */
    private static final int[] COMBO_CODE = {Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_NUM0};

    /**
     * Set by registerInstance; handleSoftKey and vibrateFor need it set first.
     */
    private static GameMidlet instance;
    public static GameCanvas gameCanvas;
    public static GameObject player;

    /** Enemies and pickups, the shots, and the explosions in play. */
    static final Vector sprites = new Vector();
    static final Vector particles = new Vector();
    static final Vector effects = new Vector();

    static int level;
    static int score;
    static boolean gameOver;
    static boolean paused;
    /** The view's left edge in world x. */
    static int viewX;
    /**
     * The level's scripts, each {trigger x, then per entry its method and arguments}; activeScript
     * is the last one reached and nextScript the one whose trigger the view waits for.
     */
    private static int[][] scripts;
    private static int activeScript;
    private static int nextScript;
    /** Walkers, flyers and waiters still alive; the view stays while any are. */
    static int pendingEnemies;
    /**
     * Shots left per weapon, indexed as WEAPON_NAMES.
     */
    static final int[] ammo = new int[4];
    private static int activeWeapon;
    private static final boolean[] combos = new boolean[2];
    private static int comboPos;

    private static final Random random = new Random();
    /** Per sprite: row 0 {cell width, cell height}, row f + 1 frame f {x, y, w, h, anchor x, anchor y}. */
    private static final int[][][] spriteTables = new int[32][][];
    private static final Image[] spriteImages = new Image[32];
    /** Per animation: row p the sprite frames of phase p, one per step. */
    private static final int[][][] anims = new int[32][][];
    /**
     * Slots for sound ids 0..63.
     */
    private static final Player[] sounds = new Player[64];

    private boolean started;

    protected void startApp() {
        // The first call starts the splash; later calls follow a pauseApp and only bring back the
        // screen that was showing.
        if (!started) {
            started = true;
            new SplashCanvas(this).start();
        } else {
            Displayable current = SplashCanvas.getCurrentDisplayable();
            if (current != null) {
                Display.getDisplay(this).setCurrent(current);
            }
        }
    }

    /** Pauses the game as the left soft key does, so the player resumes it with that key. */
    protected void pauseApp() {
        if (gameCanvas != null) {
            // Left paused, so after startApp the player must press the left soft key to play on.
            paused = true;
            gameCanvas.pause();
        }
        stopAllSounds();
    }

    protected void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.stop();
        }
        stopAllSounds();
    }

    public void registerInstance() {
        instance = this;
    }

    public void showCanvas() {
        if (gameCanvas == null) {
            // Only the first call builds the canvas; the level starts before the loop, since
            // updateLogic and render read player.
            gameCanvas = new GameCanvas();
            startLevel(0);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.start();
        }
    }

    // keys and modes

    /** Soft key 0 (left) pauses or resumes the game, 1 (right) quits. */
    public static void handleSoftKey(int softKey) {
        if (softKey == 0) {
            paused = !paused;
            if (paused) {
                gameCanvas.pause();
            } else {
                gameCanvas.resume();
            }
            // Repaints so the PAUSED line shows or goes at once.
            gameCanvas.repaint();
        } else {
            // notifyDestroyed does not call destroyApp, so the canvas and sounds are stopped here
            // first.
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }

    public static void handleKey(int key) {
        if (gameOver) {
            // On the game-over screen any key starts a new game and is not passed to the player.
            startLevel(0);
        } else if (!paused && player.isAlive()) {
            player.onKey(GameCanvas.keyToMask(key));
        }

        // A wrong key restarts the code, counting itself when it is the code's first key.
        comboPos = key == COMBO_CODE[comboPos] ? comboPos + 1 : (key == COMBO_CODE[0] ? 1 : 0);
        if (comboPos == COMBO_CODE.length) {
            combos[1] = !combos[1];
            comboPos = 0;
        }
    }

    public static boolean isComboOn(int n) {
        return combos[n];
    }

    // levels, scripts and the view

    /** Starts level n, or shows the game-over screen when the data holds no level n. */
    public static void startLevel(int n) {
        // The lists and pendingEnemies are cleared even when no level n exists.
        sprites.removeAllElements();
        particles.removeAllElements();
        effects.removeAllElements();
        pendingEnemies = 0;
        // A missing level file gives null, so the number of level files sets how many levels there
        // are.
        scripts = readTable("/level" + n + ".dat");
        gameOver = scripts == null;
        if (gameOver) {
            return;
        }

        level = n;
        // Score and ammo carry over between levels; only level 0 resets them.
        if (n == 0) {
            score = 0;
            refillWeapons();
            activeWeapon = 0;
        }
        viewX = 0;
        activeScript = 0;
        nextScript = 0;
        player = new GameObject();
        player.initPlayer(PLAYER_START_X, 0);
    }

    /**
     * Scrolls the view after the player up to the next script's trigger, where it makes that
     * script's entries and stays until they are cleared.
     */
    private static void updateView() {
        // The view stays put while any walker, flyer or waiter of the last script lives.
        if (pendingEnemies > 0) {
            return;
        }
        // With all scripts reached and cleared, the next level starts.
        if (nextScript == scripts.length) {
            startLevel(level + 1);
            return;
        }

        // Keeps the player at or left of the view's middle. With a 240-pixel canvas the view is
        // 2560 units wide, so a player at 3000 gives 1720.
        int left = player.posX - (getViewRight() - viewX) / 2;
        // The view only moves right; walking left never pulls it back.
        if (left > viewX) {
            viewX = left;
        }
        if (viewX >= scriptTriggerValue(nextScript)) {
            // Clamps the view to the trigger, so it stops exactly there even when the player jumps
            // past it.
            viewX = scriptTriggerValue(nextScript);
            activeScript = nextScript++;
            int[] script = scripts[activeScript];
            // Each entry takes its method number plus ENTRY_ARGS of that method.
            for (int k = 1; k < script.length; k += 1 + ENTRY_ARGS[script[k]]) {
                GameObject sprite = new GameObject();
                int method = script[k];
                if (method == 0) {
                    sprite.initWalker(script[k + 1], script[k + 2], script[k + 3], script[k + 4], script[k + 5]);
                } else if (method == 1) {
                    sprite.initFlyer(script[k + 1], script[k + 2], script[k + 3], script[k + 4]);
                } else if (method == 2) {
                    sprite.initWaiter(script[k + 1], script[k + 2], script[k + 3]);
                } else if (method == 3) {
                    sprite.initMine(script[k + 1], script[k + 2]);
                } else {
                    sprite.initPickup(script[k + 1], script[k + 2], script[k + 3], script[k + 4]);
                }
                // Mines and pickups do not hold the view.
                if (method <= 2) {
                    incrementPendingEnemies();
                }
                addSprite(sprite);
            }
        }
    }

    public static int getActiveScript() {
        return activeScript;
    }

    public static int scriptTriggerValue(int i) {
        return scripts[i][0];
    }

    public static void incrementPendingEnemies() {
        ++pendingEnemies;
    }

    public static void decrementPendingEnemies() {
        --pendingEnemies;
    }

    /** The view's left edge in world x. */
    public static int getViewLeft() {
        return viewX;
    }

    /** The view's right edge in world x. */
    public static int getViewRight() {
        // 240 pixels wide gives 240 * 256 / 24 = 2560 units.
        return viewX + (gameCanvas.getWidth() << 8) / 24;
    }

    public static int toPixelX(int x) {
        // viewX + 256 gives pixel 24.
        return ((x - viewX) * 24) >> 8;
    }

    public static int toPixelY(int y) {
        // y 0 is the ground line, HUD_HEIGHT rows above the bottom. With a 320-pixel canvas, y 256
        // gives 320 - 40 - 24 = 256.
        return gameCanvas.getHeight() - HUD_HEIGHT - ((y * 24) >> 8);
    }

    public static void addScore(int points) {
        score += points;
    }

    // objects

    public static void addSprite(GameObject sprite) {
        sprites.addElement(sprite);
    }

    public static void removeSprite(GameObject sprite) {
        sprites.removeElement(sprite);
    }

    public static void spawnParticle(int kind, int x, int y, int velX, int velY, int anchor) {
        GameObject particle = new GameObject();
        particle.initParticle(kind, x, y, velX, velY, anchor);
        particles.addElement(particle);
    }

    public static void releaseParticle(GameObject particle) {
        particles.removeElement(particle);
    }

    /** Starts an explosion of the given type, which is its phase of animation 30. */
    public static void spawnExplosion(int x, int y, int type) {
        GameObject effect = new GameObject();
        effect.setSpriteIndex(21);
        effect.setSequence(30);
        effect.setPhase(type);
        effect.setPosition(x, y);
        effects.addElement(effect);
    }

    /** One frame of play. Lists are walked from the end, as an object may remove itself. */
    public static void updateLogic() {
        if (gameOver || paused) {
            return;
        }
        player.updatePlayer();
        // Checked again because scripts is null once the game is over, and updateView would then
        // fail.
        if (gameOver) {
            return;
        }
        updateView();

        for (int i = sprites.size() - 1; i >= 0; i--) {
            GameObject sprite = (GameObject) sprites.elementAt(i);
            // A sprite with cooldown left neither acts nor is drawn, so it appears only when the
            // count runs out.
            if (sprite.cooldown > 0) {
                --sprite.cooldown;
            } else {
                sprite.updateAi();
            }
        }
        for (int i = particles.size() - 1; i >= 0; i--) {
            ((GameObject) particles.elementAt(i)).updateParticle();
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            GameObject effect = (GameObject) effects.elementAt(i);
            effect.advanceFrame();
            // An explosion is removed once advanceFrame brings it back to frame 0.
            if (effect.frameIndex == 0) {
                effects.removeElementAt(i);
            }
        }

        for (int i = particles.size() - 1; i >= 0; i--) {
            GameObject particle = (GameObject) particles.elementAt(i);
            // Kinds 0 to 3 are the player's shots and hit sprites; each shot hits at most one, the
            // first found from the end. Higher kinds hit only the player.
            if (particle.kind <= 3) {
                for (int j = sprites.size() - 1; j >= 0; j--) {
                    GameObject sprite = (GameObject) sprites.elementAt(j);
                    if (sprite.canAct() && particle.collidesWith(sprite)) {
                        sprite.reduceHealth(particle.getAttackValue());
                        particle.kill();
                        break;
                    }
                }
            } else if (player.isAlive() && particle.collidesWith(player)) {
                player.takeDamage(particle.getAttackValue());
                particle.kill();
            }
        }
    }

    public static void render(Graphics g) {
        int width = gameCanvas.getWidth();
        int ground = toPixelY(0);
        g.setColor(0x000030);
        g.fillRect(0, 0, width, gameCanvas.getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        if (gameOver) {
            g.drawString("GAME OVER", width / 2, 60, Graphics.HCENTER | Graphics.TOP);
            g.drawString("SCORE " + score, width / 2, 80, Graphics.HCENTER | Graphics.TOP);
            g.drawString("PRESS A KEY", width / 2, 100, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // The ground, with marks every 469 units so that the scrolling shows.
        g.setColor(0x705030);
        g.fillRect(0, ground, width, GROUND_HEIGHT);
        g.setColor(0x402810);
        // Starts at the last multiple of 469 at or left of the view; viewX is never negative, so %
        // gives that multiple.
        for (int x = viewX - viewX % 469; x < getViewRight(); x += 469) {
            g.fillRect(toPixelX(x), ground, 2, GROUND_HEIGHT);
        }

        for (int i = 0; i < sprites.size(); i++) {
            GameObject sprite = (GameObject) sprites.elementAt(i);
            if (sprite.cooldown <= 0) {
                sprite.drawWithFlags(g);
            }
        }
        for (int i = 0; i < particles.size(); i++) {
            ((GameObject) particles.elementAt(i)).drawSelf(g);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((GameObject) effects.elementAt(i)).drawFrame(g);
        }
        // Drawn last, so the player is over sprites, shots and explosions.
        player.drawPlayer(g);

        int top = ground + GROUND_HEIGHT;
        g.setColor(0xffffff);
        g.drawString("SCORE " + score, 2, top, Graphics.LEFT | Graphics.TOP);
        g.drawString(WEAPON_NAMES[activeWeapon] + " " + ammo[activeWeapon], width - 2, top, Graphics.RIGHT | Graphics.TOP);
        g.drawString("SHIELD", 2, top + 14, Graphics.LEFT | Graphics.TOP);
        g.drawRect(44, top + 16, 101, 8);
        g.setColor(0x00c0ff);
        // The bar is 100 pixels inside the 101-wide outline when shield is 400.
        g.fillRect(45, top + 17, player.shield / 4, 7);
        if (paused) {
            g.setColor(0xffffff);
            g.drawString("PAUSED", width / 2, 60, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // weapons

    public static int getActiveWeapon() {
        return activeWeapon;
    }

    /** Spends one shot of the active weapon; false when it is empty. */
    public static boolean tryFireWeapon() {
        if (ammo[activeWeapon] <= 0) {
            return false;
        }
        --ammo[activeWeapon];
        return true;
    }

    public static void selectNextWeapon() {
        // Weapon 3 wraps to 0.
        activeWeapon = wrapIndex(activeWeapon + 1, 0, ammo.length);
    }

    public static void selectWeapon(int weapon) {
        // Also refills that weapon to MAX_AMMO.
        activeWeapon = weapon;
        ammo[weapon] = MAX_AMMO;
    }

    public static void refillWeapons() {
        for (int i = 0; i < ammo.length; i++) {
            ammo[i] = MAX_AMMO;
        }
    }

    // sprites and animations, loaded the first time they are asked for

    /** Reads a resource of rows of ints: a row count, then per row its length and its ints. */
    private static int[][] readTable(String name) {
        // A missing resource gives null, which startLevel takes as the end of the game; a short or
        // broken one throws.
        InputStream stream = GameMidlet.class.getResourceAsStream(name);
        if (stream == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            // DataInputStream reads big-endian: bytes 0001 0002 00000005 00000007 give {{5, 7}}.
            int[][] rows = new int[in.readShort()][];
            for (int r = 0; r < rows.length; r++) {
                rows[r] = new int[in.readShort()];
                for (int c = 0; c < rows[r].length; c++) {
                    rows[r][c] = in.readInt();
                }
            }
            in.close();
            return rows;
        } catch (IOException ex) {
            throw new RuntimeException(name);
        }
    }

    public static int ensureSprite(int i) {
        // The image marks the sprite as loaded; its table is read at the same time.
        if (spriteImages[i] == null) {
            spriteTables[i] = readTable("/sprite" + i + ".dat");
            try {
                spriteImages[i] = Image.createImage("/sprite" + i + ".png");
            } catch (IOException ex) {
                throw new RuntimeException("/sprite" + i + ".png");
            }
        }
        return i;
    }

    public static int spriteCellWidth(int s, int flags) {
        return spriteTables[s][0][0];
    }

    public static int spriteCellHeight(int s, int flags) {
        return spriteTables[s][0][1];
    }

    public static int spriteFrameWidth(int s, int f, int flags) {
        return spriteTables[s][f + 1][2];
    }

    public static int spriteFrameHeight(int s, int f, int flags) {
        return spriteTables[s][f + 1][3];
    }

    public static int spriteAnchorX(int s, int f, int flags) {
        int[] frame = spriteTables[s][f + 1];
        // Mirrored, the frame takes the opposite place across the cell.
        return (flags & 7) == Sprite.TRANS_MIRROR ? frame[2] - spriteCellWidth(s, flags) - frame[4] : frame[4];
    }

    public static int spriteAnchorY(int s, int f, int flags) {
        return spriteTables[s][f + 1][5];
    }

    /**
     * Draws frame f for a cell whose top-left pixel is (x, y); flags & 7 is a Sprite transform and
     * 0x4000 fills the frame's box white, the hit flash.
     */
    public static void drawSpriteFrame(int s, Graphics g, int f, int x, int y, int flags) {
        int[] frame = spriteTables[s][f + 1];
        x -= spriteAnchorX(s, f, flags);
        y -= frame[5];
        // The flash draws a white box the size of the frame instead of the image.
        if ((flags & 0x4000) != 0) {
            g.setColor(0xffffff);
            g.fillRect(x, y, frame[2], frame[3]);
        } else {
            g.drawRegion(spriteImages[s], frame[0], frame[1], frame[2], frame[3], flags & 7, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int ensureAnim(int i) {
        if (anims[i] == null) {
            anims[i] = readTable("/anim" + i + ".dat");
        }
        return i;
    }

    public static int animLength(int a, int phase) {
        return anims[a][phase].length;
    }

    public static int animFrame(int a, int phase, int step) {
        return anims[a][phase][step];
    }

    // sound and vibration; a phone that cannot play a sound stays silent and the game goes on

    public static int ensureSound(int id) {
        // A failed load leaves the slot null, so each later call tries again and playSoundOnce
        // stays silent.
        if (sounds[id] == null) {
            try {
                sounds[id] = Manager.createPlayer(GameMidlet.class.getResourceAsStream("/sound" + id + ".mid"), "audio/midi");
                sounds[id].realize();
            } catch (Exception ex) {
            }
        }
        return id;
    }

    public static void playSoundOnce(int handle) {
        try {
            Player sound = sounds[handle];
            // Stopping and rewinding first restarts a sound that is still playing.
            sound.stop();
            sound.setMediaTime(0);
            sound.start();
        } catch (Exception ex) {
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                try {
                    sounds[i].stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void vibrateFor(int ms) {
        Display.getDisplay(instance).vibrate(ms);
    }

    // small helpers

    public static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Wraps v into lo..hi - 1, so lo - 1 gives hi - 1. */
    public static int wrapIndex(int v, int lo, int hi) {
        int range = hi - lo;
        // Adding range again handles negatives, as Java's % keeps the sign: wrapIndex(-1, 0, 4) is
        // 3. hi must be greater than lo.
        return ((v - lo) % range + range) % range + lo;
    }

    public static int randomInRange(int lo, int hi) {
        // hi is excluded; hi must be greater than lo.
        return lo + random.nextInt(hi - lo);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict: rectangles that only touch do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** a in 1/256 degree; the result is times 256. */
    public static int cosFor(int a) {
        // 0 gives 256; 60 * 256 gives 128; 90 * 256 gives 0. The cast truncates toward zero.
        return (int) (Math.cos(Math.toRadians(a / 256.0)) * 256);
    }

    public static int sinFor(int a) {
        return (int) (Math.sin(Math.toRadians(a / 256.0)) * 256);
    }
}
