/*
 * Drives the running game from JUnit: a one-time setup starts the MIDlet and stops the canvas
 * thread, each test restarts level 0, and the helpers feed key codes to the canvas and step
 * updateLogic a set number of frames. Assertions then read the game's static state (player, object
 * lists, ammo, score, view) directly. Key presses and frames interleave in the order a phone would
 * see them, so a key pressed between frames takes effect on the next frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and drives it as a phone does: keys through
 * the game canvas, frames by updateLogic under the canvas's lock while its thread is paused.
 */
public class GameTest {
    private static boolean sawSplash;
    private static GameObject firstPlayer;
    private static GameCanvas canvas;
    private static int up, down, left, right, fire;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Headless mode starts the MIDlet on its own threads, so the setup waits below for the
        // splash to hand over to the game canvas.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
        long end = System.currentTimeMillis() + 15000;
        while ((canvas = GameMidlet.gameCanvas) == null && System.currentTimeMillis() < end) {
            // The splash is current only for a short time, so it is sampled on each poll rather
            // than checked afterwards.
            sawSplash |= SplashCanvas.midlet != null && Display.getDisplay(SplashCanvas.midlet).getCurrent() instanceof SplashCanvas;
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // Pausing the canvas thread leaves updateLogic to the frames helper, which makes frame
        // counts in the tests exact.
        canvas.pause();
        firstPlayer = GameMidlet.player;
        // Game actions map to phone-specific key codes, so the codes are asked of the canvas
        // rather than hard-coded.
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
    }

    @Before
    public void newGame() {
        int[] keys = {up, down, left, right, fire};
        for (int i = 0; i < keys.length; i++) {
            // A key left down by an earlier test would keep acting in this one; fire is released
            // too, though auto-fire is toggled per press.
            canvas.keyReleased(keys[i]);
        }
        synchronized (canvas) {
            // startLevel(0) resets score and refills every weapon, but leaves the combos as they
            // are, so tests that switch the no-damage combo on switch it off again themselves.
            GameMidlet.startLevel(0);
        }
    }

    private static void frames(int n) {
        // The lock is held across all n frames, so a canvas thread woken in between cannot run
        // frames of its own.
        synchronized (canvas) {
            for (int i = 0; i < n; i++) {
                GameMidlet.updateLogic();
            }
        }
    }

    private static void press(int key) {
        canvas.keyPressed(key);
    }

    private static void hold(int key, int n) {
        press(key);
        frames(n);
        canvas.keyReleased(key);
    }

    private static int count(int particleKind) {
        int n = 0;
        for (int i = 0; i < GameMidlet.particles.size(); i++) {
            n += ((GameObject) GameMidlet.particles.elementAt(i)).kind == particleKind ? 1 : 0;
        }
        return n;
    }

    /** Types the no-damage combo's keypad code, which toggles it. */
    private static void typeComboCode() {
        int[] code = {Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_NUM0};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
    }

    /** Sends an enemy shot of the given kind into the player and runs the frame that hits. */
    private static void shootPlayer(int kind) {
        GameObject player = GameMidlet.player;
        // Zero velocity at the player's centre makes the shot overlap on the next frame;
        // updateLogic tests kinds above 3 against the player only.
        GameMidlet.spawnParticle(kind, player.posX, player.getCenterY(), 0, 0, Graphics.VCENTER);
        frames(1);
    }

    @Test
    public void startShowsSplashThenLevelZero() {
        assertTrue(sawSplash);
        assertTrue(Display.getDisplay(SplashCanvas.midlet).getCurrent() == canvas);
        assertEquals(0, GameMidlet.level);
        assertTrue(firstPlayer != null && firstPlayer.isAlive());
    }

    @Test
    public void walkingMovesThePlayerAndTheViewFollowsOnlyForwards() {
        int x = GameMidlet.player.posX;
        hold(right, 5);
        // The player walks 42 world units per frame held.
        assertEquals(x + 5 * 42, GameMidlet.player.posX);
        hold(right, 20);
        int view = GameMidlet.getViewLeft();
        assertTrue(view > 0);
        // The view only scrolls so that the player stays at or left of its middle.
        assertTrue(GameMidlet.player.posX - view <= (GameMidlet.getViewRight() - view) / 2);
        hold(left, 60);
        // Walking back does not move the view, and the player stops at its left edge.
        assertEquals(view, GameMidlet.getViewLeft());
        assertEquals(view, GameMidlet.player.posX);
    }

    @Test
    public void autoFireTogglesAndShootsAlongTheGun() {
        press(fire);
        frames(9);
        // One auto-fire press gives a shot every 3 frames, 3 in 9.
        assertEquals(3, count(0));
        GameObject shot = (GameObject) GameMidlet.particles.lastElement();
        assertEquals(105, shot.velX);
        assertEquals(0, shot.velY);
        hold(up, 8);
        shot = (GameObject) GameMidlet.particles.lastElement();
        // Eight frames of up raise the gun to 45 degrees, where both speeds match.
        assertEquals(shot.velX, shot.velY);
        assertTrue(shot.velY > 70);
        hold(down, 16);
        shot = (GameObject) GameMidlet.particles.lastElement();
        assertTrue(shot.velX > 70 && shot.velY < -70);
        press(fire);
        frames(30);
        // A second press toggles auto-fire off, and the shots in flight are gone within 30 frames.
        assertEquals(0, count(0));
    }

    @Test
    public void specialWeaponsFireTheirShotsUntilEmpty() {
        for (int i = 0; i < 5; i++) {
            press(Canvas.KEY_NUM3);
            frames(1);
        }
        assertEquals(5, count(1));
        press(Canvas.KEY_NUM3);
        // The sixth grenade is refused because tryFireWeapon finds ammo[0] at 0.
        assertEquals(5, count(1));
        assertEquals(0, GameMidlet.ammo[0]);

        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM3);
        frames(10);
        // One burst spends one ammo and releases 5 shots over the next frames.
        assertEquals(5, count(2));
        assertEquals(4, GameMidlet.ammo[1]);

        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM3);
        assertEquals(1, count(3));

        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM1);
        // From weapon 2, two presses go to 3 and then wrap to 0 through wrapIndex over the 4
        // weapons.
        assertEquals(0, GameMidlet.getActiveWeapon());
    }

    @Test
    public void shieldBurstCutsDamageToThreeQuarters() {
        shootPlayer(7);
        // A kind 7 shot costs 40 shield: 400 to 360.
        assertEquals(360, GameMidlet.player.shield);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM3);
        shootPlayer(7);
        // With the shield burst up, the same shot costs three quarters, 30: 360 to 330.
        assertEquals(330, GameMidlet.player.shield);
        frames(90);
        shootPlayer(7);
        // After 90 frames the burst has worn off, and the full 40 applies: 330 to 290.
        assertEquals(290, GameMidlet.player.shield);
    }

    @Test
    public void gravityShotsBlastOnTheGround() {
        press(Canvas.KEY_NUM3);
        frames(1);
        assertEquals(1, count(1));
        while (count(1) > 0) {
            frames(1);
        }
        // The grenade's particle ends on the ground, leaving a single explosion in the effects
        // list.
        assertEquals(1, GameMidlet.effects.size());
    }

    @Test
    public void theViewStopsAtAWaveUntilItsEnemiesAreGone() {
        hold(right, 40);
        // The view stops exactly at the first script's trigger even though the player walks on.
        assertEquals(GameMidlet.scriptTriggerValue(0), GameMidlet.getViewLeft());
        // Of the script's 4 entries, 2 are walkers, flyers or waiters, the only kinds updateView
        // counts as pending.
        assertEquals(2, GameMidlet.pendingEnemies);
        assertEquals(4, GameMidlet.sprites.size());
        hold(right, 20);
        // While enemies are pending, updateView returns before scrolling.
        assertEquals(GameMidlet.scriptTriggerValue(0), GameMidlet.getViewLeft());

        // Backing off and auto-firing gives up to 1000 frames for the wave to die.
        hold(left, 40);
        press(fire);
        for (int i = 0; i < 100 && GameMidlet.pendingEnemies > 0; i++) {
            frames(10);
        }
        assertEquals(0, GameMidlet.pendingEnemies);
        assertTrue(GameMidlet.score > 0);
        hold(right, 40);
        assertTrue(GameMidlet.getViewLeft() > GameMidlet.scriptTriggerValue(0));
    }

    @Test
    public void clearingTheLastWaveStartsTheNextLevel() {
        // No damage keeps the player alive for however long the level takes.
        typeComboCode();
        press(fire);
        for (int i = 0; i < 1000 && GameMidlet.level == 0; i++) {
            // Advancing scrolls to the next trigger; backing off while enemies are pending keeps
            // them in the line of fire.
            hold(GameMidlet.pendingEnemies == 0 ? right : left, 5);
        }
        assertEquals(1, GameMidlet.level);
        // Once the last script is cleared, updateView starts the next level, which puts the view
        // back at 0.
        assertEquals(0, GameMidlet.getViewLeft());
        typeComboCode();
    }

    @Test
    public void aShotHurtsAWalkerWhoDiesForScore() {
        GameObject walker = new GameObject();
        walker.initWalker(GameMidlet.player.posX + 500, 0, 0, 0, 0);
        GameMidlet.addSprite(walker);
        press(fire);
        frames(4);
        // After 4 frames the walker still acts, so a single shot has not killed it.
        assertTrue(walker.canAct());
        for (int i = 0; i < 40 && walker.canAct(); i++) {
            frames(1);
        }
        assertFalse(walker.canAct());
        // Killing one walker scores 5 points.
        assertEquals(5, GameMidlet.score);
    }

    @Test
    public void damageKillsThePlayerAndAKeyStartsANewGame() {
        for (int i = 0; i < 6; i++) {
            shootPlayer(8);
        }
        assertFalse(GameMidlet.player.isAlive());
        frames(20);
        // Twenty frames after death the game has ended.
        assertTrue(GameMidlet.gameOver);
        press(Canvas.KEY_NUM1);
        // In game over, any key goes to handleKey, which starts level 0 with a fresh player at
        // full shield.
        assertFalse(GameMidlet.gameOver);
        assertEquals(400, GameMidlet.player.shield);
    }

    /**
     * Puts a pickup in the path of the level gun (below the middle of the screen, a pickup only
     * bobs) and auto-fires until it is collected.
     */
    private static void collect(int variant) {
        GameObject pickup = new GameObject();
        // At a height of 330 the pickup sits where the level gun's shots pass.
        pickup.initPickup(GameMidlet.player.posX + 800, 330, variant, 0);
        GameMidlet.addSprite(pickup);
        press(fire);
        for (int i = 0; i < 40 && pickup.canAct(); i++) {
            frames(1);
        }
        // Pressing fire again turns auto-fire off for the next caller.
        press(fire);
        assertFalse(pickup.canAct());
    }

    @Test
    public void shotPickupsGiveTheirGoods() {
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM3);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM1);
        collect(2);
        assertEquals(2, GameMidlet.getActiveWeapon());
        // A weapon pickup selects its weapon and fills it to 5.
        assertEquals(5, GameMidlet.ammo[2]);

        shootPlayer(8);
        collect(4);
        // A shield pickup restores the shield to 400 after a shot.
        assertEquals(400, GameMidlet.player.shield);

        collect(5);
        assertEquals(5, GameMidlet.ammo[0]);

        collect(6);
        frames(30);
        press(fire);
        frames(8);
        // After a variant 6 pickup, auto-fire gives 4 shots in 8 frames instead of 3 in 9.
        assertEquals(4, count(0));
    }

    @Test
    public void leftSoftKeyPausesAndResumes() throws Exception {
        // Here the canvas thread runs the frames, so time is measured with sleeps instead.
        canvas.resume();
        press(right);
        Thread.sleep(300);
        // Key code -6 reaches handleSoftKey as soft key 0, which toggles the pause.
        press(-6);
        int x = GameMidlet.player.posX;
        Thread.sleep(300);
        // While paused, the held right key does not move the player.
        assertEquals(x, GameMidlet.player.posX);
        press(-6);
        Thread.sleep(300);
        canvas.pause();
        firstPlayer = GameMidlet.player;
        assertTrue(GameMidlet.player.posX > x);
    }

    /**
     * Holding the canvas's lock, catches its loop blocked on that lock after it read the pause,
     * and shows the canvas again right then.
     */
    @Test
    public void showingTheCanvasJustAsItsLoopSeesThePauseKeepsTheGameRunning() throws Exception {
        Thread loop = null;
        // The canvas loop is found as the thread whose outermost frame below Thread.run belongs to
        // GameCanvas.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = t.getStackTrace();
            loop = stack.length > 1 && stack[stack.length - 2].getClassName().equals("GameCanvas") ? t : loop;
        }
        press(right);
        boolean caught = false;
        for (long end = System.currentTimeMillis() + 10000; !caught && System.currentTimeMillis() < end; ) {
            synchronized (canvas) {
                // Blocked inside run means the loop has read the pause and now waits for this
                // lock.
                caught = loop.getState() == Thread.State.BLOCKED && loop.getStackTrace()[0].getMethodName().equals("run");
                if (caught) {
                    canvas.showNotify();
                } else {
                    canvas.notify(); // the paused loop wakes and reads the pause again
                }
            }
        }
        int x = GameMidlet.player.posX;
        Thread.sleep(300);
        canvas.pause();
        firstPlayer = GameMidlet.player;
        assertTrue(caught);
        assertTrue(GameMidlet.player.posX > x);
    }

    @Test
    public void aMidletPausedByThePhoneComesBackPausedOnItsScreen() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(SplashCanvas.midlet);
        host.pauseApp();
        host.startApp();
        Thread.sleep(200);
        assertTrue(Display.getDisplay(SplashCanvas.midlet).getCurrent() == canvas);
        int x = GameMidlet.player.posX;
        hold(right, 5);
        assertEquals(x, GameMidlet.player.posX);
        press(-6);
        canvas.pause();
        hold(right, 5);
        assertTrue(GameMidlet.player.posX > x);
    }

    @Test
    public void theComboCodeTogglesNoDamage() {
        typeComboCode();
        assertTrue(GameMidlet.isComboOn(1));
        shootPlayer(7);
        // With combo 1 on, a kind 7 shot leaves the shield at 400.
        assertEquals(400, GameMidlet.player.shield);
        typeComboCode();
        assertFalse(GameMidlet.isComboOn(1));
    }
}
