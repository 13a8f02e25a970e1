/*
 * Runs the game's frame loop on its own thread and turns key presses into a shared bit mask. run
 * repaints and waits on this canvas each frame, and paint calls GameMidlet.updateLogic then
 * render, so logic and drawing advance together once per repaint. pause, resume and stop change
 * the static paused and thread fields and notify the waiting loop, and hideNotify and showNotify
 * drive pause and resume. Key events set and clear keyStates bits, which GameObject reads when it
 * polls input.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static volatile boolean paused;
    private static volatile Thread thread;
    /**
     * Bit set of held keys built by keyToMask: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64
     * for keys 1 and 3.
     */
    public static int keyStates;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final synchronized void start() { // starting thread
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        // Clearing thread makes the loop test in run fail, and notify wakes the loop if it is
        // paused or waiting out a frame.
        thread = null;
        notify();
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
        notify();
    }

    public final synchronized void paint(Graphics g) {
        GameMidlet.updateLogic();
        GameMidlet.render(g);
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        // Loops only while the static thread field still names this thread, so stop or a later
        // start ends this loop.
        while (this.thread == thread) {
            while (paused && this.thread == thread) {
                try {
                    synchronized (this) {
                        // Read again under the lock, so a resume or stop that comes after the
                        // loop's check and before this wait is not missed.
                        if (paused && this.thread == thread) {
                            wait();
                        }
                    }
                } catch (Exception ex) {
                    continue;
                }
            }

            if (paused) {
                continue;
            }
            long elapsed = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // A frame that took 30 ms waits the remaining 53 ms; a notify from resume or stop can
            // end the wait early.
            if ((elapsed = System.currentTimeMillis() - elapsed) < 83) {
                try {
                    synchronized (this) {
                        wait(83 - elapsed);
                        continue;
                    }
                } catch (Exception ex) {
                    continue;
                }
            }

            // A frame that took 83 ms or more gives up the processor without waiting.
            Thread.yield();
            continue;
        }
    }

    public static final int keyToMask(int key) {
        final int gameAction = GameMidlet.gameCanvas.getGameAction(key);

        // Game actions are tested before the digit keys, so a key the device maps to an action
        // never yields 32 or 64.
        if (gameAction == UP) {
            return 1;
        }
        if (gameAction == DOWN) {
            return 2;
        }
        if (gameAction == RIGHT) {
            return 8;
        }
        if (gameAction == LEFT) {
            return 4;
        }
        if (gameAction == FIRE) {
            return 16;
        }
        if (key == Canvas.KEY_NUM1)
        {
            return 32;
        }
        if (key == Canvas.KEY_NUM3) {
            return 64;
        }

        return 0;
    }

    public final synchronized void keyPressed(int key) {
        // -6 and -7 are the left and right soft keys
        if (key == -6) {
            GameMidlet.handleSoftKey(0);
        } else if (key == -7) {
            GameMidlet.handleSoftKey(1);
        } else {
            keyStates |= keyToMask(key);
            GameMidlet.handleKey(key);
        }

    }

    public final void keyReleased(int key) {
        // Clears only the bits this key maps to, so other held keys keep theirs.
        keyStates &= ~keyToMask(key);
    }

    public final void hideNotify() {
        pause();
        GameMidlet.stopAllSounds();
    }

    public final void showNotify() { // resume thread
        resume();
    }
}
