package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Draws the monochrome spinner. */
public class SpinnerCanvas extends Canvas {
    private int angle;
    private int interval;
    private int steps;
    private int arcX;
    private int arcY;
    private int diameter;
    private int width;
    private int height;
    private String message;

    public SpinnerCanvas() {
        angle = 0;
        steps = 36; // 360 degrees, 10 degrees per step.
        interval = 100;
        width = getWidth();
        height = getHeight();
        // Diameter is still 0 here, so arcX and arcY start as the screen centre; a 240x320 screen
        // gives 120 and 160.
        arcX = (width - diameter)/2;
        arcY = (height - diameter)/2;
        // Diameter becomes the smaller half-dimension, then the corner shifts back by half of it
        // to centre the circle: 120, so the corner is 60,100.
        diameter = Math.min(arcX, arcY);
        arcX = arcX - (diameter/2);
        arcY = arcY - (diameter/2);
        TimerTask loading = new TimerTask() {
            public void run() {
                // Angle cycles through 0..35 and wraps to 0 after a full turn.
                angle = (angle + 1) % steps; // Advance to next position
                repaint(); // Do a repaint
            }
        };
        // Fires immediately and then every 100 ms, so one revolution takes 3.6 seconds.
        new Timer().schedule(loading, 0, interval);
    }

    public void setMessage(String msg) {
        message = msg;
        repaint();
    }

    public void paint(Graphics g) {
        // A negative start angle turns the spinner clockwise, 10 degrees per step.
        int start = -(360 * angle / steps);
        g.setColor(0xFFFFFF);
        // clear screen
        g.fillRect(0,0,width, height);
        // draw base
        g.setColor(0);
        g.drawArc(arcX, arcY, diameter, diameter, 0, 360);
        // Fills two opposite quarter sectors, 180 degrees apart.
        g.fillArc(arcX, arcY, diameter, diameter, start+90, 90);
        g.fillArc(arcX, arcY, diameter, diameter, start+270, 90);
        
        // draw message
        if(message != null) {
            g.drawString(message, width/2, height, Graphics.BOTTOM|Graphics.HCENTER);
        }
    }
} // end class SpinnerCanvas
