/*
 * Shows a live camera snapshot on a full-screen canvas and, when enabled, sends camera move and
 * preset commands. The constructor reads the parameters, sets up the layout and URLs, then starts
 * a background loop in run that keeps fetching snapshot images over HTTP and repaints after each
 * one. keyPressed runs on the UI thread: it scrolls wide images, hands move URLs to a separate
 * FetchThread, or calls disconnect. disconnect and run share the active and finished flags:
 * disconnect clears active, then waits for run to set finished before it releases resources.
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

public class CameraCanvas extends Canvas implements Runnable {
    private Thread thread;
    private boolean active;
    private boolean finished;
    private boolean closing;
    private HttpConnection connection;
    private DataInputStream inputStream;
    private ByteArrayOutputStream responseBuffer;
    private String url;
    private byte[] imageData;
    private Image image;
    private Font font;
    /**
     * Sends move URLs on its own thread so key handling never waits on HTTP; it exists only when
     * controls are enabled.
     */
    private FetchThread commandSender;
    private boolean controlsEnabled;
    private boolean menuOpen;
    private boolean presetsEnabled;
    private boolean scrollable;
    /**
     * True while the fallback thumbnail is shown, so drawPreview centres it instead of cutting a
     * scrolled window from it.
     */
    private boolean imageMissing;
    /**
     * Stays 0 without presets, so the menu box height in computeLayout becomes just its 4-pixel
     * padding.
     */
    private int presetCount = 0;
    private String[] presetNames;
    private String[] presetValues;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    /**
     * Counts milliseconds slept by the polling loops in disconnect.
     */
    private int waitElapsed;
    /**
     * Counts failed fetches across the whole run and is never reset on success; the loop in run
     * stops at 3.
     */
    private int errorCount;
    private int fontHeight;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int selectedIndex;
    private int menuX;
    private int rowY;
    private int menuWidth;
    private int rowHeight;
    /**
     * scrollStep is half of maxScroll, so two presses from the centred start reach either edge.
     */
    private int scrollStep;
    private int scrollOffset;
    private int maxScroll;
    private int stripX;
    private int stripY;
    private int stripWidth;
    private int stripHeight;
    private int imageWidth;
    private int imageHeight;
    private String[] params;
    private String presetConfig;
    private Displayable parentScreen;
    private int cameraType;
    /**
     * Labels are looked up once when the class loads, not per paint.
     */
    private static final String errorTitle = Strings.get("Error");
    private static final String shutdownLabel = Strings.get("SHUTDOWN");
    private static final String startupLabel = Strings.get("STARTUP");
    private static final String selectLabel = Strings.get("Select");
    private static final String exitLabel = Strings.get("Exit");
    private static final String presetsLabel = Strings.get("Presets");
    private static final String cancelLabel = Strings.get("Cancel");

    /**
     * params must hold at least five entries: proxy at 0, address at 1, camera type at 2, and "1"
     * at 4 to enable controls.
     */
    public CameraCanvas(String[] params, String presetConfig, Displayable parentScreen) {
        this.params = params;
        this.presetConfig = presetConfig;
        this.parentScreen = parentScreen;

        // A failure in initialize is only printed, and the fetch thread still starts, so run may
        // work with a null url.
        try {
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Order matters: presets load before computeLayout because the menu box height uses
     * presetCount, and the layout must exist before buildSnapshotUrl reads imageWidth and
     * imageHeight.
     */
    private void initialize() throws Exception {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        cameraType = StringUtil.parseInt(params[2]);

        if (params[4].equals("1")) {
            controlsEnabled = true;
            commandSender = new FetchThread();
            commandSender.start();

            if (presetConfig != null) {
                loadPresets();
            }
        }
        computeLayout();
        url = buildSnapshotUrl();
        active = true;
    }

    /**
     * Uses a fixed 352x416 screen rather than the canvas size. In format 0 the image is 352 wide
     * and (352/4)*3 = 264 high. In the other format the image fills the height above one text line
     * and is sized 4:3. With a font height of 14, that gives 392 high and (392/3)*4 = 520 wide,
     * which is wider than the screen, so scrolling turns on.
     */
    private void computeLayout() {
        width = 352;
        height = 416;
        centerX = width / 2;
        centerY = height / 2;
        fontHeight = font.getHeight();

        if (PhoneStreamFX.imageFormat == 0) {
            imageWidth = width;
            imageHeight = (width / 4) * 3;
            scrollable = false;
        } else {
            imageHeight = height - (fontHeight + 10);
            imageWidth = (imageHeight / 3) * 4;
            stripWidth = width;
            stripHeight = 4;
            stripX = 0;
            stripY = imageHeight + 2;

            // Continuing the example, maxScroll = 520 - 352 = 168 and the view starts centred at
            // 84.
            if (imageWidth > width) {
                maxScroll = imageWidth - width;
                scrollOffset = maxScroll / 2;
                scrollStep = scrollOffset;
                scrollable = true;
            } else {
                scrollable = false;
            }
        }

        if (controlsEnabled) {
            boxX = 2;
            menuX = 5;
            boxWidth = width - 4;
            menuWidth = width - 10;
            rowHeight = fontHeight + 2;
            // The preset menu sits above the soft-key text line with a 5-pixel gap. With 2 presets
            // and a font height of 14, rowHeight is 16, boxHeight is 36, and boxY = 416 - 14 - 41
            // = 361.
            boxHeight = (rowHeight * presetCount) + 4;
            boxY = height - fontHeight;
            boxY -= (boxHeight + 5);
        }

        System.out.println("w = " + width);
        System.out.println("h = " + height);
        System.out.println("x = " + centerX);
        System.out.println("y = " + centerY);
        System.out.println("imgW = " + imageWidth);
        System.out.println("imgH = " + imageHeight);
        System.out.println("boxX = " + boxX);
        System.out.println("boxY = " + boxY);
        System.out.println("boxW = " + boxWidth);
        System.out.println("boxH = " + boxHeight);
    }

    private String buildSnapshotUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(PhoneStreamFX.camToMobileUrl);
        buffer.append("camtomobile/SnapshotEye?address=");
        buffer.append(params[1]);
        buffer.append("&proxy=");
        buffer.append(params[0]);
        buffer.append("&type=");
        buffer.append(cameraType);
        buffer.append("&width=");
        buffer.append(imageWidth);
        buffer.append("&height=");
        buffer.append(imageHeight);
        System.out.println(buffer.toString());
        return buffer.toString();
    }

/** Creates the URL for move commands */
private final String buildMoveUrl(String move){
    StringBuffer buffer = new StringBuffer();
    buffer.append(PhoneStreamFX.camToMobileUrl);
    buffer.append("camtomobile/EyeMove?address=");
    buffer.append(params[1]);
    buffer.append("&move=");
    buffer.append(move);
    buffer.append("&proxy=");
    buffer.append(params[0]);
    buffer.append("&type=");
    buffer.append(cameraType);
    System.out.println(buffer.toString());
    return buffer.toString();
}

/**
 * Lets disconnect close the stream and connection owned by the run thread, so a blocked read there
 * can end. Fields are nulled so run's finally block skips them.
 */
private void closeConnection(){
    try{
        if(inputStream != null){
            System.out.println("Closing Input Stream");
            inputStream.close();
            inputStream = null;
        }

        if(connection != null){
            System.out.println("Closing HTTP Connection");
            connection.close();
            connection = null;
        }
    }
    catch(IOException ex){
        System.out.println(ex.getMessage());
    }
}

/** Handles user input */
public synchronized void keyPressed(int keyCode){
    // Scrolling is checked first and does not return, so the same key still reaches the command
    // handling below.
    if (scrollable){
        // Keys 4 and 6 are left out because they often map to the LEFT and RIGHT game actions, and
        // they are needed for pan commands.
        if (getGameAction(keyCode) == Canvas.LEFT && keyCode != Canvas.KEY_NUM4){
            scrollOffset -= scrollStep;

            // Clamps the offset to 0..maxScroll so drawRegion never reads outside the image.
            if (scrollOffset < 0){
                scrollOffset = 0;
            }

            repaint();
        }
        else if (getGameAction(keyCode) == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6){
            scrollOffset += scrollStep;

            if (scrollOffset > maxScroll){
                scrollOffset = maxScroll;
            }

            repaint();
        }
    }

    if (!controlsEnabled){
        // -7 pairs with the right-hand Exit or Cancel label drawn by drawButtons. Leaving calls
        // disconnect, which blocks until the fetch loop ends or times out.
        if (keyCode == -7){
            if (active){
                active = false;
            }
            disconnect();
            PhoneStreamFX.display.setCurrent(parentScreen);
        }
    }
    else{
        // While the preset menu is open, keys act on the menu instead of moving the camera.
        if (menuOpen && presetsEnabled){
            // -6 pairs with the left-hand Select label and acts like FIRE. It sends the
            // highlighted preset value, closes the menu and resets the highlight to the first row.
            if (keyCode == -6){
                // A busy sender makes the command be dropped, not queued.
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl(presetValues[selectedIndex]));
                    commandSender.signal();
                }
                menuOpen = !menuOpen;
                selectedIndex = 0;
                repaint();
            }
            else if (keyCode == -7){
                menuOpen = false;
                repaint();
            }
            else if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2){
                selectedIndex--;

                if (selectedIndex < 0){
                    selectedIndex = presetValues.length - 1;
                }
                repaint();
            }
            else if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8){
                selectedIndex++;

                if (selectedIndex >= presetValues.length){
                    selectedIndex = 0;
                }
                repaint();
            }
            else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl(presetValues[selectedIndex]));
                    commandSender.signal();
                }
                menuOpen = !menuOpen;
                selectedIndex = 0;
                repaint();
            }
        }
        else{
            // The menu opens only when the preset config starts with "True"; otherwise -6 does
            // nothing here.
            if (keyCode == -6 && presetsEnabled){
                menuOpen = !menuOpen;
                selectedIndex = 0;
                repaint();
            }
            else if (keyCode == -7){
                if (active){
                    active = false;
                }
                disconnect();
                PhoneStreamFX.display.setCurrent(parentScreen);
            }
            else if (keyCode == Canvas.KEY_NUM2){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("tilt_up"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_NUM8){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("tilt_down"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_NUM4){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("pan_left"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_NUM6){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("pan_right"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_NUM5){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("set_motor_home"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_STAR){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("ZOOM_OUT"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_NUM0){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("RESTORE"));
                    commandSender.signal();
                }
            }
            else if (keyCode == Canvas.KEY_POUND){
                if (!FetchThread.busy){
                    commandSender.setUrl(buildMoveUrl("ZOOM_IN"));
                    commandSender.signal();
                }
            }
        }
    }
}

/**
 * Clears to white and leaves black as the current colour, which drawMenu relies on to fill its box
 * black. While closing, only the shutdown text is drawn.
 */
public void paint(Graphics graphics){
    graphics.setGrayScale(255);
    graphics.fillRect(0, 0, width, height);
    graphics.setFont(font);
    graphics.setGrayScale(0);

    if (closing){
        drawShutdown(graphics);
    }
    else{
        drawPreview(graphics);

        if (scrollable)
            drawScrollBar(graphics);

        drawButtons(graphics, menuOpen);
    }
}

private void drawPreview(Graphics graphics){
    if (image != null){
        if (scrollable && !imageMissing){
            // Draws a screen-wide window starting at scrollOffset in the wide image, anchored at
            // the top-left.
            graphics.drawRegion(image, scrollOffset, 0, width, image.getHeight(), Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else{
            graphics.drawImage(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    else{
        // Before the first image arrives, a startup message is shown, wrapped into lines when
        // wider than the screen minus a 10-pixel margin.
        int maxWidth = width - 10;

        if (font.stringWidth(startupLabel) > maxWidth){
            String[] lines = StringUtil.wrapText(startupLabel, font, maxWidth, maxWidth);
            int lineY = centerY;
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++){
                graphics.drawString(lines[lineIndex], centerX, lineY, Graphics.BASELINE | Graphics.HCENTER);
                lineY += font.getHeight() + 2;
            }
        }
        else{
            graphics.drawString(startupLabel, centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
}

/**
 * Draws a black box with a white border, then each preset name in white. The selected row is
 * inverted to a white bar with black text. rowY ends just below the last row.
 */
private void drawMenu(Graphics graphics){
    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
    graphics.setGrayScale(255);
    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
    rowY = boxY + 2;

    for (int rowIndex = 0; rowIndex < presetValues.length; rowIndex++){
        if (selectedIndex == rowIndex){
            graphics.fillRect(menuX, rowY, menuWidth, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawString(presetNames[rowIndex], menuX + 3, rowY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setGrayScale(255);
        }
        else{
            graphics.drawString(presetNames[rowIndex], menuX + 3, rowY + 1, Graphics.TOP | Graphics.LEFT);
        }
        rowY += rowHeight;
    }
}

/**
 * The indicator has a fixed width, stripWidth - 10, and takes only three positions: flush left at
 * offset 0, flush right at maxScroll, and centred for any offset between them.
 */
private void drawScrollBar(Graphics graphics){
    graphics.drawRect(stripX, stripY, stripWidth, stripHeight);

    if (scrollOffset == 0){
        graphics.fillRect(stripX, stripY, stripWidth - 10, stripHeight);
    }
    else if (scrollOffset == maxScroll){
        graphics.fillRect(stripX + 10, stripY, stripWidth - 10, stripHeight);
    }
    else{
        graphics.fillRect(stripX + 5, stripY, stripWidth - 10, stripHeight);
    }
}

/**
 * Uses the same wrapping rule as the startup message.
 */
private void drawShutdown(Graphics graphics){
    int maxWidth = width - 10;
    if (font.stringWidth(shutdownLabel) > maxWidth){
        String[] lines = StringUtil.wrapText(shutdownLabel, font, maxWidth, maxWidth);
        int lineY = centerY;
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++){
            graphics.drawString(lines[lineIndex], centerX, lineY, Graphics.BASELINE | Graphics.HCENTER);
            lineY += font.getHeight() + 2;
        }
    }
    else{
        graphics.drawString(shutdownLabel, centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
    }
}

/**
 * enabled is menuOpen. When the menu is open, the soft keys read Select/Cancel, and up and down
 * triangles mark the bottom centre.
 */
private void drawButtons(Graphics graphics, boolean enabled){
    if (controlsEnabled){
        if (enabled){
            graphics.drawString(selectLabel, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(cancelLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            int midX = (width / 2);
            int baseY = height - font.getHeight();
            graphics.fillTriangle(midX, baseY, midX - 3, baseY + 3, midX + 3, baseY + 3);
            int bottomY = height - 3;
            graphics.fillTriangle(midX, bottomY, midX - 3, bottomY - 3, midX + 3, bottomY - 3);
            drawMenu(graphics);
        }
        else{
            if (presetsEnabled){
                graphics.drawString(presetsLabel, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.drawString(exitLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    else{
        graphics.drawString(exitLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}

/**
 * Expects fields separated by "|": a flag, a count, then name/value pairs. For example,
 * "True|2|Home|h1|Door|d1" enables presets with names Home and Door and values h1 and d1. Fewer
 * fields than the count needs cause an index error.
 */
private void loadPresets(){
    final String[] fields = StringUtil.split(presetConfig, "|", 1);

    if (fields[0].equals("True")){
        presetsEnabled = true;
    }
    presetCount = StringUtil.parseInt(fields[1]);
    presetNames = new String[presetCount];
    presetValues = new String[presetCount];
    int index = 2;

    for (int rowIndex = 0; rowIndex < presetCount; rowIndex++){
        presetNames[rowIndex] = fields[index];
        ++index;
        presetValues[rowIndex] = fields[index];
        ++index;
    }
}

public void run() {
    int read = 0;

    errorCount = 0;

    // Fetches one snapshot per pass with no delay between passes, until active is cleared or
    // errorCount reaches 3.
    while (true) {
        try {
            connection = (HttpConnection) Connector.open(url);

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpConnection.HTTP_OK) {
                read = (int) connection.getLength();

                inputStream = connection.openDataInputStream();

                // A known Content-Length is read in one readFully call. A length of -1 falls back
                // to 1 KB chunks collected in a buffer that is reused across passes.
                if (read != -1) {
                    imageData = new byte[read];
                    inputStream.readFully(imageData);
                }
                else {
                    if (responseBuffer == null) {
                        responseBuffer = new ByteArrayOutputStream(1024);
                    }

                    byte[] tmpBuffer = new byte[1024];

                    int nRead;

                    while ((nRead = inputStream.read(tmpBuffer)) != -1) {
                        responseBuffer.write(tmpBuffer, 0, nRead);
                    }

                    imageData = responseBuffer.toByteArray();
                    read = imageData.length;
                }

                // Bytes that do not decode are ignored, so the previous image stays on screen.
                try {
                    image = Image.createImage(imageData, 0, read);
                    imageMissing = false;
                    repaint();
                }
                catch (IllegalArgumentException argEx) {
                }
            }
            else if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
                image = PhoneStreamFX.thumbnail;
                imageMissing = true;
                repaint();
            }
            else {
                errorCount++;
                System.out.println("Error count = " + errorCount);
                image = PhoneStreamFX.thumbnail;
                imageMissing = true;
                repaint();
            }
        }
        catch (Exception ex) { // also a refused connection or bad address, so that finished is set
            errorCount = 3;
            image = PhoneStreamFX.thumbnail;
            imageMissing = true;
            PhoneStreamFX.showAlert(errorTitle, ex.getMessage(), AlertType.ERROR, Alert.FOREVER, this);
            active = false;
        }
        finally {
            // Runs on every pass, so each fetch opens a fresh connection. The buffer is reset, not
            // freed, and reused next pass.
            try {
                if (responseBuffer != null) {
                    responseBuffer.reset();
                }

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }

                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                imageData = null;
            }
            catch (IOException ex) {
            }
        }

        if (!active || errorCount >= 3){
            break;
        }
    }

    if (responseBuffer != null) {
        try {
            responseBuffer.close();
        }
        catch (IOException ioEx) {
        }
        responseBuffer = null;
    }

    System.out.println("Run Finished.");

    // Set last, so disconnect sees finished only after all of this thread's resources are
    // released.
    finished = true;
}

/**
 * Sets closing and uses serviceRepaints so the shutdown text is painted before this method blocks.
 * It then waits up to about 10 s, polling every 100 ms, for run to finish.
 */
public void disconnect() {
    closing = true;
    repaint();
    serviceRepaints();

    active = false;

    if (!finished) {
        waitElapsed = 0;
        while (waitElapsed <= 10000) {
            if (finished) {
                // Pushes the counter past the limit so the loop ends after its current sleep.
                waitElapsed = 10005;
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ie) {
            }
            waitElapsed += 100;
        }
    }

    System.out.println("Disconnected = " + finished);

    // If run is still blocked, its connection is closed from here to break the read, with up to
    // about 5 s more of waiting.
    if (!finished) {
        closeConnection();
        waitElapsed = 0;
        while (waitElapsed <= 5000) {
            if (finished) {
                waitElapsed = 5005;
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ex) {
            }
            waitElapsed += 100;
        }
    }
    System.out.println("Disconnected = " + finished);

    // The command sender is stopped in every case, even if run never reported finished.
    if (commandSender != null){
        commandSender.stopThread();
        commandSender = null;
    }

    image = null;
    thread = null;
    System.gc();
}

}
