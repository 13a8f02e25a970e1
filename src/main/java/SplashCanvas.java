/*
 * Shows a centred image on a black full screen for a fixed time, then hands control to the game
 * MIDlet. A thread started by start repaints only while the canvas is shown and adds frameDelay to
 * elapsed for each shown frame, so time spent hidden does not count. Once elapsed passes duration
 * it calls notifyMidletDone, which casts the stored MIDlet to GameMidlet and calls
 * registerInstance, then showCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable {
    // instance
    private Image image;
    public int frameDelay = 50;
    /**
     * With frameDelay 50, elapsed reaches 2050 after 41 shown frames, which ends the loop.
     */
    public long duration = 2000;
    public long elapsed = 0;

    // static var
    public static MIDlet midlet;

    
    public SplashCanvas(MIDlet m) {
        midlet = m;
        loadImage();
        
        // Showing the canvas here does not start the timer; start must be called, or run never
        // reaches notifyMidletDone.
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current displayable, or null when there is none or when it is this splash.
     */
    public static Displayable getCurrentDisplayable() {
        return (Display.getDisplay(midlet).getCurrent() == null ? null : 
                (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) ? 
                null : Display.getDisplay(midlet).getCurrent());
    }
    
    public void start() {
        new Thread(this).start();
    }
    
    public void run() {
        // elapsed only grows inside the isShown branch; while the canvas is hidden the loop
        // sleeps a frame, so it neither spins nor misses the canvas being shown.
        while (elapsed <= duration) {
            if (isShown()) {
                long frameStart = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();
                int frameTime = (int)(System.currentTimeMillis() - frameStart);
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception ex) { }
                }
                // Adds the nominal delay rather than the measured time, so a slow frame still
                // counts as 50 ms.
                elapsed += frameDelay;
            } else {
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception ex) { }
            }
        }
        onFinish();
		try {
			notifyMidletDone();
		} catch (Exception ex) { }
    }
    
    private void onFinish() {
    }
    
    public void loadImage() {
        try {
            // If loading fails, image stays null and paint draws only the black background.
            image = Image.createImage("/minisoyo.png");
        } catch (Exception ex) { }
    }
    
    public void update() {
    }
    
    public void notifyMidletDone() throws Exception {
        ((GameMidlet)midlet).registerInstance();
        ((GameMidlet)midlet).showCanvas();
    }

    protected void paint(Graphics g) {
        g.setColor(0x00);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);    
        }
    }
}
