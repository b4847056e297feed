/*
 * Shows a camera as a stream of still snapshots on a full-screen canvas, and can also steer a
 * pan-tilt camera. The constructor lays out the screen, builds the snapshot URL and starts a
 * worker thread that fetches, decodes and repaints one image after another until running is
 * cleared. Move requests go through a FetchThread, so a key press does not wait on the network.
 * keyPressed, paint and run share image, sliderPos and the flags running, finished, showingError
 * and shutdown. Leaving goes through shutdown, which stops the loop, waits for finished, closes
 * the connection if needed and stops the move thread.
 */
package unnamed;

import lanvirel.PhoneStreamFX;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CameraCanvas2 extends Canvas implements Runnable {
    /**
     * Milliseconds counted by the two wait loops in shutdown; each loop resets it to 0 before it
     * starts.
     */
    private int elapsed;
    private int canvasWidth;
    private int canvasHeight;
    private int imageWidth;
    private int imageHeight;
    /**
     * True only in the non-JPEG layout when the image is wider than the canvas; this turns on the
     * slider bar and the left/right keys.
     */
    private boolean scrollable;
    /**
     * Left edge, in image pixels, of the part of a scrollable image that is shown; kept between 0
     * and sliderMax.
     */
    private int sliderPos;
    private int sliderMax;
    private int sliderStep;
    private Image image;
    private Displayable returnScreen = null;
    private String[] params = null;
    private HttpConnection connection;
    private String url;
    private DataInputStream input;
    /**
     * Clearing running ends run's loop after its current pass. run sets finished once the loop has
     * ended, and shutdown polls it. shutdown switches paint to the shutdown message.
     */
    private boolean running;
    private boolean finished;
    private boolean shutdown;
    private Thread worker;
    private ByteArrayOutputStream buffer;
    private byte[] imageBytes;
    private Font font;
    private String presetPosition = null;
    private FetchThread fetcher;
    private String user = null;
    private String password = null;
    private int errorCount;
    /**
     * True while image holds the fallback thumbnail after a failed fetch; that image is then drawn
     * centered, not scrolled.
     */
    private boolean showingError;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private boolean ptzEnabled;
    private int pan;
    private int tilt;
    /**
     * Direction sent as move in continuous mode: 1 left, 2 right, 3 up, 4 down, as the key handler
     * sets it. It stays 0 in preset mode, where pan and tilt are sent instead.
     */
    private int moveCommand;
    /**
     * True when no preset position was given. The digit keys then send move commands instead of
     * changing pan and tilt.
     */
    private boolean moveMode;
    private int centerX;
    private int centerY;
    private static final String errorTitle = Strings.get("Error");
    private static final String shutdownLabel = Strings.get("SHUTDOWN");
    private static final String startupLabel = Strings.get("STARTUP");
    private static final String exitLabel = Strings.get("Exit");
    
    /**
     * Exceptions from init are printed and swallowed, and the worker thread is started either way.
     */
    public CameraCanvas2(String[] params, String user, String password, String position, Displayable retScreen) {
        this.params = params;
        this.user = user;
        this.password = password;
        this.presetPosition = position;
        this.returnScreen = retScreen;
        this.running = false;
        this.finished = false;
        this.shutdown = false;
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        worker = new Thread(this);
        worker.start();
    }

    private void init() throws Exception {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // font must be set before this call, because the non-JPEG layout reads its height.
        configureLayout();
        
        // Built after the layout because the request carries imageWidth and imageHeight.
        url = buildSnapshotUrl();
        running = true;
        // PTZ is on only when params[4] is "1"; otherwise no FetchThread exists and the digit keys
        // do nothing.
        if(params[4].equals("1")) {
            ptzEnabled = true;
            fetcher = new FetchThread();
            fetcher.start();    
            // A preset puts the canvas in absolute mode, starting from the parsed pan and tilt.
            if(presetPosition != null) {
                parsePreset();  
                moveMode = false;
                moveCommand = 0;
            } else {
                moveMode = true;    // default method in continuous move mode.
                moveCommand = 0;
            }
        }
    }

    /**
     * Sizes the image for a fixed 352 by 416 canvas. JPEG (imageFormat 0) fills the width: 352 by
     * (352/4)*3 = 264, never scrolled. Otherwise the image fills the height above one text line.
     * With a 14-pixel font that is 416-24 = 392 high and (392/3)*4 = 520 wide. That is wider than
     * 352, so the slider gets sliderMax 168, start 84 and step 84, giving the three positions 0,
     * 84 and 168.
     */
    private void configureLayout() {
        
        canvasWidth = 352;
        canvasHeight = 416;
        
        centerX = canvasWidth/2;
        centerY = canvasHeight/2;
        
        // jpeg uses these values for image width and height
        if(PhoneStreamFX.imageFormat == 0) {    
            imageWidth = canvasWidth;
            // Dividing first rounds the width down to a multiple of 4, so the height is an exact
            // three quarters of it.
            imageHeight = (canvasWidth/4)*3; // ratio 4:3
            
            scrollable = false;
        } else {            // png uses these values for image width and height
            imageHeight = canvasHeight - (font.getHeight()+10);             
            imageWidth = (imageHeight/3)*4; // ratio 4:3
            // calculate scroller range and scroll step size
            // place scroller bar
            if(imageWidth<=canvasWidth) { 
                scrollable = false;
            } else {
                
                barWidth = canvasWidth;
                barHeight = 4;
                barX = 0;
                // Two pixels below the image, inside the strip kept free above the text line.
                barY = imageHeight + 2;
                
                sliderMax = imageWidth - canvasWidth; // image width - screen width gives pixel remainders
                // place scrollable slider in center
                sliderPos = sliderMax/2;
                // take off how many pixels per key press
                sliderStep = sliderPos;
                scrollable = true;
            }
        }
        System.out.println(canvasWidth + " v " + imageWidth);
        System.out.println(canvasHeight + " v " + imageHeight);
        System.out.println(sliderPos + " v " + sliderMax);
        System.out.println(scrollable);
    }
    
    /**
     * Joins user and password as user:password, which encodeAuth then encodes.
     */
    private String credentials() {
        StringBuffer buffer = new StringBuffer();   
        buffer.append(user); 
        buffer.append(':'); 
        buffer.append(password);    
        return buffer.toString();        
    }
    
    /**
     * Builds the snapshot request from the service base URL, the camera address (params[1]), the
     * type (params[2]) and the requested image size. Authentication depends on params[3]: "1"
     * sends the encoded user:password, "2" sends params[5] as given, and any other value sends no
     * auth.
     */
    private String buildSnapshotUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(PhoneStreamFX.camToMobileUrl); 
        buffer.append("camtomobile/Snapshot?address="); 
        buffer.append(params[1]); 
        buffer.append("&type="); 
        buffer.append(params[2]); 
        buffer.append("&width="); 
        buffer.append(imageWidth); 
        buffer.append("&height="); 
        buffer.append(imageHeight);
        // send authentication information
        if(params[3].equals("1")) {
            buffer.append("&auth=");
            buffer.append(encodeAuth(credentials()));
        } else if(params[3].equals("2")) {
            buffer.append("&auth=");
            buffer.append(params[5]);
        }
        return buffer.toString();
    }
    
    /**
     * Uses the same address, type and auth as the snapshot URL, plus the current pan, tilt and
     * moveCommand, so it is rebuilt after each change to them.
     */
    private final String buildMoveUrl() {
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(PhoneStreamFX.camToMobileUrl);
        buffer.append("camtomobile/Move2?address=");
        buffer.append(params[1]);
        buffer.append("&type=");
        buffer.append(params[2]);
        buffer.append("&pan=");
        buffer.append(pan);
        buffer.append("&tilt=");
        buffer.append(tilt);
        buffer.append("&move=");
        buffer.append(moveCommand);
        // send authentication information
        if(params[3].equals("1")) {
            buffer.append("&auth=");
            buffer.append(encodeAuth(credentials()));
        } else if(params[3].equals("2")) {
            buffer.append("&auth=");
            buffer.append(params[5]);
        }        
        return buffer.toString();
    }
        
    /**
     * Closes the stream before the connection and nulls each, ignoring IOException. shutdown uses
     * it to unblock run.
     */
    private void closeConnection() {
        try {
            if(input != null ) {
                input.close();
                input = null;
            }
            if(connection!=null) {
                connection.close();
                connection = null;
            }
        } 
        catch(IOException ioe) { }
    }
    
    /**
     * Encodes with StringUtil.encode and falls back to the raw text if that throws. Because the
     * return sits in finally, the URL-encoded result is returned in both cases.
     */
    private String encodeAuth(String auth) {
        String code = null;
        try {
            code = StringUtil.encode(auth);
        } catch(Exception e) {
            e.printStackTrace();
            code = auth;
        } finally {
            return StringUtil.encodeUrl(code); // a query value
        }
    }
    
    /**
     * Runs on the UI thread. Because shutdown is called from here, this call can block for up to
     * about 15 seconds while the worker stops.
     */
    public synchronized void keyPressed(int key) {
        // go back to previous screen
        if(key == -7) {
            if(running) {
                running = false;
            }
            shutdown();
            PhoneStreamFX.display.setCurrent(returnScreen);
        }
        // Left and right move the slider by one step, clamped to 0..sliderMax. For example, from
        // 84 a right press gives 168, and a second press stays at 168.
        if(scrollable) {
            if(getGameAction(key) == Canvas.LEFT) {
                sliderPos -= sliderStep;    
                if(sliderPos < 0) {
                    sliderPos = 0;
                }                
                repaint();
            } else if(getGameAction(key) == Canvas.RIGHT) {
                sliderPos += sliderStep;
                if(sliderPos > sliderMax) {
                    sliderPos = sliderMax;
                }
                repaint();
            }
        }
        // Each digit is ignored while the static FetchThread.busy is set, so only one move request
        // runs at a time. The URL is set before signal wakes the thread.
        if(ptzEnabled) {
            if(key == Canvas.KEY_NUM2) {
                if(!FetchThread.busy) {
                    if(moveMode) {
                        moveCommand = 3;    // Up 3
                    } else {
                        // In preset mode, tilt is clamped to -60..10 and pan to -60..60, in steps
                        // of 5. For example, tilt 8 plus 5 gives 13, which is stored as 10.
                        tilt += 5;
                        if(tilt > 10) {
                            tilt = 10;
                        }
                    }
                    fetcher.setUrl(buildMoveUrl());
                    fetcher.signal();
                }
            } else if(key == Canvas.KEY_NUM8) {
                if(!FetchThread.busy) {
                    if(moveMode) {
                        moveCommand = 4;    // Down 4
                    } else {
                        tilt -= 5;
                        if(tilt < -60) {
                            tilt = -60;
                        }
                    }
                    fetcher.setUrl(buildMoveUrl());
                    fetcher.signal();
                }
            } else if(key == Canvas.KEY_NUM4) {
                if(!FetchThread.busy) {
                    if(moveMode) {
                        moveCommand = 1;    // Left 1
                    } else {
                        pan -= 5;
                        if(pan < -60) {
                            pan = -60;
                        }
                    }
                    fetcher.setUrl(buildMoveUrl());
                    fetcher.signal();
                }
            } else if(key == Canvas.KEY_NUM6) {
                if(!FetchThread.busy) {
                    if(moveMode) {
                        moveCommand = 2;    // Right 2
                    } else {
                        pan += 5;
                        if(pan > 60) {
                            pan = 60;
                        }
                    }
                    fetcher.setUrl(buildMoveUrl());
                    fetcher.signal();
                }
            } else if(key == Canvas.KEY_NUM5) {
                // 5 resets pan and tilt to 0, but only in preset mode; in continuous mode it sends
                // nothing.
                if(!FetchThread.busy) {
                    if(!moveMode) {
                        tilt = 0;
                        pan = 0;
                        fetcher.setUrl(buildMoveUrl());
                        fetcher.signal();
                    }
                }
            }
        }
    }
    
    /**
     * Clears to white, then draws in black: either the shutdown message alone, or the picture with
     * the slider and exit label.
     */
    public void paint(Graphics g) {
        
        g.setGrayScale(255);
        g.fillRect(0,0,canvasWidth, canvasHeight);
        g.setGrayScale(0);
        g.setFont(font);
        
        if(shutdown) {
            drawShutdown(g);
        } else {
            drawPicture(g);
            if(scrollable) {
                drawSlider(g);
            }
            drawExit(g);
        }
    }
    
    /**
     * A scrollable image is cropped to the canvas width starting at sliderPos and drawn at the top
     * left. Any other image, including the error thumbnail, is centered. Before the first image
     * arrives, the startup text is shown. It is wrapped when wider than canvasWidth-10 (342
     * pixels), with lines stepping down from the center by the font height plus 2.
     */
    private void drawPicture(Graphics g) {
        if(image != null) {
            if(scrollable && !showingError) {
                // scrollable draw
                g.drawRegion(image, sliderPos, 0, canvasWidth, image.getHeight(), Sprite.TRANS_NONE, 0, 0, Graphics.TOP|Graphics.LEFT);
            } else {
                // non-scrollable draw
                g.drawImage(image, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
            }
       } else {    
            // draw basic wrapped text  
            int maxLineWidth = canvasWidth-10;
            if(font.stringWidth(startupLabel) > maxLineWidth) {
                String[] lines = StringUtil.wrapText(startupLabel, font, maxLineWidth, maxLineWidth);
                int currY = centerY;
                for(int i=0; i<lines.length; i++) {
                    g.drawString(lines[i], centerX, currY, Graphics.HCENTER|Graphics.BASELINE);
                    currY += font.getHeight()+2;
                }
            } else {
                // output straight
                g.drawString(startupLabel, centerX, centerY, Graphics.HCENTER|Graphics.BASELINE);
            }
        }
    }
    
    // draw scrollbar for captured image
    private void drawSlider(Graphics g) {
        // The filled part is always barWidth-10 wide. Its offset of 0, 10 or 5 pixels marks the
        // left end, the right end or any position between.
        g.drawRect(barX, barY, barWidth, barHeight);
        if(sliderPos == 0) {        // left 
            g.fillRect(barX, barY, barWidth-10, barHeight);
        } else if(sliderPos == sliderMax) {  // right
            g.fillRect(barX+10, barY, barWidth-10, barHeight);
        } else {                    // center
            g.fillRect(barX+5, barY, barWidth-10, barHeight);
        }
    }
    
    /**
     * Uses the same wrapping rule as the startup text in drawPicture.
     */
    private void drawShutdown(Graphics g) {
        
        // draw basic wrapped text  
            int maxLineWidth = canvasWidth-10;
            if(font.stringWidth(shutdownLabel) > maxLineWidth) {
                String[] lines = StringUtil.wrapText(shutdownLabel, font, maxLineWidth, maxLineWidth);
                int currY = centerY;
                for(int i=0; i<lines.length; i++) {
                    g.drawString(lines[i], centerX, currY, Graphics.HCENTER|Graphics.BASELINE);
                    currY += font.getHeight()+2;
                }
            } else {
                // output straight
                g.drawString(shutdownLabel, centerX, centerY, Graphics.HCENTER|Graphics.BASELINE);
            } 
    }
    
    private void drawExit(Graphics g) {
        g.drawString(exitLabel, canvasWidth-2, canvasHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
    }
    
    /**
     * Reads the first two fields of the preset as pan and tilt, so the preset must hold both,
     * separated by a comma.
     */
    private void parsePreset() {
        String[] coordinates = StringUtil.split(presetPosition, ",", 1);
        pan = StringUtil.parseInt(coordinates[0]);
        tilt = StringUtil.parseInt(coordinates[1]);
    }
    
    // thread that collects image data from source
    public void run() {
        // Each pass makes one snapshot request and starts the next one right away. A non-200 reply
        // counts an error, shows the thumbnail and keeps looping. Any exception shows an alert and
        // ends the loop. finished is set only after the loop exits.
        int stat = 0;
        int len = 0;
        errorCount = 0;
        do {
            try {
                connection = (HttpConnection)Connector.open(url);
                stat = connection.getResponseCode();
                if(stat == HttpConnection.HTTP_OK) {
                    // getLength returns -1 when the server sends no length. The body is then read
                    // in 1024-byte chunks until the end of the stream.
                    len = (int)connection.getLength();
                    input = connection.openDataInputStream();  // DataInputStream is not buffered.
                    if(len != -1) {
                        imageBytes = new byte[len];
                        input.readFully(imageBytes);
                    } else {
                        if(buffer == null) {
                            buffer = new ByteArrayOutputStream(1024);
                        }
                        
                        byte[] data = new byte[1024];
                        
                        int result;
                        while((result = input.read(data)) != -1) {       // read all data available from initial stream
                            buffer.write(data, 0, result);
                        }
                        
                        imageBytes = buffer.toByteArray(); 
                        len = imageBytes.length;
                        buffer.reset();
                    }
                    try {
                        // If the bytes don't decode, the previous image stays on screen and the
                        // loop simply continues.
                        image = Image.createImage(imageBytes, 0, len);
                        showingError = false;
                        repaint();
                    } catch(IllegalArgumentException iae) {
                        // image throws exception if image can't be loaded;
                        // just keep looping.
                    } 
                } else {
                    // A bad status does not stop the loop; the thumbnail is shown until a later
                    // pass succeeds.
                    errorCount++;
                    System.out.println("Error count = " +errorCount);
                    image = PhoneStreamFX.thumbnail; 
                    showingError = true;
                    repaint();
                }
            }
            catch(Exception ioe) { // also a refused connection or bad address, so that finished is set
                image = PhoneStreamFX.thumbnail;
                showingError = true;
                PhoneStreamFX.showAlert(errorTitle,ioe.getMessage(),AlertType.ERROR, Alert.FOREVER, this);
                // Stopping here lets finished become true after a refused connection or after
                // shutdown's closeConnection.
                running = false;
            }
            finally {
                    // Everything is closed and dropped after each pass, so the next pass starts
                    // with new objects.
                    try {
                        if(buffer != null) {
                            buffer.close();
                            buffer = null;
                        }
                        if(input != null) {
                            input.close();
                            input = null;
                        }
                        if(connection != null) {
                            connection.close();
                            connection = null;
                        }
                        imageBytes = null;
                    }
                    catch(IOException ioe) { }
            }
        } while(running);
        finished = true;
    }
    
    /**
     * Paints the shutdown message first; serviceRepaints forces it onto the screen before the
     * waits below. It then clears running and polls finished every 100 ms for about 10 seconds.
     * Setting elapsed past the limit ends a loop after one more sleep.
     */
    public void shutdown() {
        shutdown = true;
        repaint();
        serviceRepaints();
        running = false;
        // try to dispose by itself
        if(!finished) {
            elapsed = 0;
            while(elapsed <= 10000) {
                if(finished) {
                    elapsed = 10005;
                }
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ie) {
                }
                elapsed += 100;
            }
        }
        // if couldn't close via shutdown order, close connection to force
        // Thread.run to end
        if(!finished){
            // Closing the connection makes a read blocked in run fail, so run's catch ends its
            // loop; the code then waits about 5 seconds more.
            closeConnection();
            elapsed = 0;
            while(elapsed <= 5000) {
                if(finished) {
                    elapsed = 5005;
                }
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ie) {
                }
                elapsed += 100;
            }
        }
        // The move thread is stopped whether or not the worker has finished.
        if(fetcher != null) {
            fetcher.stopThread();
            fetcher = null;
        }
        worker = null;
        image = null;
        System.gc();
    }
} // end class CameraCanvas2
