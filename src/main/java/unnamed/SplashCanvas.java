/*
 * A timer thread counts 100 ms sleeps up to 3000 ms, then calls owner.showMainMenu. Any key pushes
 * the count past the limit to cut the wait short. The splash image is drawn centered on a white
 * 352 by 416 canvas.
 */
package unnamed;

import lanvirel.PhoneStreamFX;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws splash information to screen, then automatically
 *  forwards to the main menu. */

public class SplashCanvas extends Canvas implements Runnable {
    private PhoneStreamFX owner;
    private Thread thread;
    private Image splash;
    private int elapsed=0;
    private int height;
    private int width;
    private int splashX;
    private int splashY;

    public SplashCanvas(PhoneStreamFX owner) {
        this.owner=owner;
        try {
            this.setFullScreenMode(true);
            splash=Image.createImage("/splash.png");  
            width = 352;
            height = 416;
            splashX = width/2;
            splashY = height/2;
        } catch (Exception e) {
            // If the image can't load, the alert and main menu appear at once, but the thread
            // below still starts and calls showMainMenu again when its count ends.
            PhoneStreamFX.showAlert("Error",e.getMessage(),AlertType.ERROR,Alert.FOREVER,this);
            owner.showMainMenu();
        }
        thread=new Thread(this);
        thread.start();
    }
    
    public void keyPressed(int key) {
        // 3100 is past the 3000 limit, so run leaves its loop after its current 100 ms sleep.
        elapsed = 3100;
    }
    
    public void paint(Graphics g) {
        g.setGrayScale(255);
        // clear screen
		g.fillRect(0,0,width, height);
        // splash is null when loading failed, which leaves only the white background.
        if (splash!=null)
            g.drawImage(splash, splashX, splashY, Graphics.HCENTER|Graphics.VCENTER);
    }

    public void run() {
        elapsed=0;
        while (elapsed<=3000) {
            try { 
                Thread.sleep(100); 
            } catch (java.lang.InterruptedException e) { 
            }
            elapsed+=100;
        }
        owner.showMainMenu();
    }
} // end class SplashCanvas
