/*
 * Runs the real MIDlet headless in MicroEmulator against CamServer. CamServer runs as a separate
 * Java process on a free loopback port, and both URL properties of the JAD point to it. Before
 * each test, the record-store files under the temporary home are deleted and the app is started
 * again. The tests then act as a user would: they read the current Displayable from
 * PhoneStreamFX.display, fire commands through each screen's listener found by reflection, and
 * poll every 100 ms until the display changes. Camera moves are checked by asking the server's
 * InitCam call for pan and tilt. Several checks read private fields by name (owner, worker,
 * selCommand, image and others), so renaming those fields breaks the tests.
 */
package lanvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import unnamed.CameraCanvas;
import unnamed.CameraCanvas2;
import unnamed.FetchThread;
import unnamed.SnapshotRequestThread;
import unnamed.SpinnerCanvas;
import unnamed.SplashCanvas;
import unnamed.StringUtil;
import unnamed.Strings;

/** Drives the real MIDlet in MicroEmulator (no display) against the stand-in of stubs/. */
public class PhoneStreamFXTest {

    /**
     * Two tests compare the main list against this array in order, so the menu must offer exactly
     * these six items in this sequence.
     */
    private static final String[] MAIN_MENU = {"Acmecam Cams", "CamToMobile", "Settings", "About Us", "Help", "Webcam"};
    /**
     * Reassigned from the splash screen on every startApp, so it always refers to the most recent
     * start.
     */
    private static PhoneStreamFX app;
    private static Process standIn;
    /**
     * Written into the JAD for both service URLs and used by position(), so the app and the test
     * talk to the same server.
     */
    private static String baseUrl;
    /**
     * Used as user.home, so the emulator's record stores are kept here, where each test deletes
     * them.
     */
    private static File home;
    private static File jad;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 makes the operating system pick a free port; the socket is closed again before
        // the server binds it.
        int port = freePort();
        baseUrl = "http://localhost:" + port + "/";
        // Starts the server in the JVM running the tests, in single-file source mode, and sends
        // its output to a log file rather than the test console.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CamServer.java",
                String.valueOf(port), "stubs/cams.txt").redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in.log")).start();
        // Polls for up to 300 × 100 ms = 30 s until a TCP connection succeeds. If the server never
        // listens, setup still continues and the tests fail later on.
        for (int i = 0; i < 300 && !answers(port); i++) {
            Thread.sleep(100);
        }
        home = Files.createTempDirectory("phonestreamfx").toFile();
        // Must be set before the first emulator start, because that start already creates record
        // stores.
        System.setProperty("user.home", home.getPath()); // the emulator keeps record stores there
        jad = new File(home, "PhoneStreamFX.jad");
        // Written once, so every test in the class uses the same server address.
        writeJad(baseUrl);
    }

    @AfterClass
    public static void stopStandIn() {
        // Ends the server process; emulator runs started in this JVM are not stopped here.
        standIn.destroy();
    }

    /** Each test begins at a new start with no saved settings. */
    @Before
    public void startWithNoSettings() throws Exception {
        // listFiles gives null before the emulator has made the folder, which is why null is
        // checked at both levels. Only files are deleted; the suite folders stay.
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
        // Starts only after the deletion, so the app finds no saved settings and each test begins
        // at the main menu.
        startApp();
    }

    // ---- what a user does ----

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        // @Before has already reached the menu, so this starts another run in order to see its
        // splash screen.
        Headless.main(emulatorArgs());
        ((SplashCanvas) waitFor(SplashCanvas.class)).keyPressed(Canvas.KEY_NUM5);
        List menu = (List) waitFor(List.class);
        assertEquals(java.util.Arrays.asList(MAIN_MENU), java.util.Arrays.asList(items(menu)));
        // Checks the first element of the emulator's command vector for the menu, which is kept in
        // the order commands were added.
        assertEquals("Exit", ((Command) commands(menu).firstElement()).getLabel());
    }

    @Test
    public void publicAcmecamCamsOpenInCameraCanvas() throws Exception {
        List list = openList("Acmecam Cams", "Public Cams");
        // A single page holds all four public cameras.
        assertEquals("Page 1 of 1", list.getTitle());
        assertEquals("Harbour Webcam|Garden PTZ|Lobby PTZ|Office (password)", String.join("|", items(list)));
        choose("Harbour Webcam");
        Image picture = picture(CameraCanvas.class);
        // 352 by 264 is the picture size with default settings; the settings test expects a wider
        // picture once the image format is changed.
        assertEquals(352, picture.getWidth());
        assertEquals(264, picture.getHeight());
        exitCamera();
        // The same List instance must be shown again, not a list built anew.
        assertEquals(list, current());
    }

    @Test
    public void myAcmecamCamsAskPinThenListThatUsersCams() throws Exception {
        choose("Acmecam Cams");
        choose("My Cams");
        type("1234");
        fire("Login");
        List list = (List) waitFor(List.class);
        assertEquals("Home Door|Garage (password)", String.join("|", items(list)));
        choose("Garage (password)");
        // If the & were sent raw, the server's split at & would cut the value short, and the
        // password check would fail.
        type("car&77"); // sent as a query value, & and all
        fire("Login");
        picture(CameraCanvas.class);
        exitCamera();
    }

    @Test
    public void acmecamCameraMovesWithKeysAndPresets() throws Exception {
        openList("Acmecam Cams", "Public Cams");
        choose("Garden PTZ");
        picture(CameraCanvas.class);
        CameraCanvas canvas = (CameraCanvas) current();
        int[] before = position("garden.acme");
        canvas.keyPressed(Canvas.KEY_NUM2);
        // Relative check: KEY_NUM2 must raise tilt by exactly 5 from wherever the camera stood.
        waitForPosition("garden.acme", before[0], before[1] + 5);
        // -6 is the left soft key code in MicroEmulator.
        canvas.keyPressed(-6);
        canvas.keyPressed(Canvas.KEY_NUM8);
        canvas.keyPressed(-6);
        // Absolute check: -45,5 does not depend on the earlier position, so the soft-key sequence
        // around KEY_NUM8 must set the position rather than step it.
        waitForPosition("garden.acme", -45, 5);
        exitCamera();
    }

    @Test
    public void camToMobileMyCamsLogInThenList() throws Exception {
        loginToCamToMobile("ctm123");
        List list = (List) waitFor(List.class);
        assertEquals("Shop Front|Stock Room|Back Yard", String.join("|", items(list)));
        fire("Back");
        // Choosing My Cams again expects the list directly, with no password form, so the login is
        // kept for the rest of the run.
        choose("My Cams");
        assertEquals("Shop Front|Stock Room|Back Yard", String.join("|", items((List) waitFor(List.class))));
    }

    @Test
    public void worldCamsArePagedTwentyToAPage() throws Exception {
        List list = openList("CamToMobile", "World Cams");
        // Two pages with 20 items on page 1 and 3 on page 2 means 23 cameras, and 23 / 20 rounded
        // up gives 2 pages.
        assertEquals("Page 1 of 2", list.getTitle());
        assertEquals(20, list.size());
        fire("Next Page");
        list = (List) current();
        assertEquals("Page 2 of 2", list.getTitle());
        assertEquals("Upper Valley|Village Green|West Harbour", String.join("|", items(list)));
        choose("Village Green");
        picture(CameraCanvas2.class);
        // params[1] holds the camera address, which is the second ;-separated field of the list
        // entry.
        assertEquals("w22.ctm", ((String[]) field(current(), "params"))[1]);
        exitCamera();
        // After exitCamera, page 2 is shown again, so Prev Page has to lead back to page 1.
        fire("Prev Page");
        assertEquals("Page 1 of 2", current().getTitle());
    }

    @Test
    public void camToMobileCameraSendsUserAndPasswordAndMoves() throws Exception {
        loginToCamToMobile("ctm123");
        waitFor(List.class);
        choose("Shop Front");
        // This camera needs a user and a password, so its form has two items; the password-only
        // camera in a later test has one.
        assertEquals(2, ((Form) current()).size());
        type("viewer", "view123");
        fire("Login");
        // A fetched picture replaces the thumbnail only when the user:password auth is accepted;
        // the wrong-password case in a later test keeps the thumbnail.
        assertNotSame(PhoneStreamFX.thumbnail, picture(CameraCanvas2.class));
        int[] before = position("shop.ctm");
        ((CameraCanvas2) current()).keyPressed(Canvas.KEY_NUM4);
        waitForPosition("shop.ctm", before[0] - 5, before[1]);
        exitCamera();
    }

    @Test
    public void settingsAreKeptAcrossExitAndNewStart() throws Exception {
        choose("Settings");
        Form form = (Form) current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        fire("Save");
        choose("Acmecam Cams");
        choose("My Cams");
        type("1234");
        fire("Login");
        waitFor(List.class);
        // Exits and starts again without deleting record stores, so only what was saved can
        // survive.
        app.exitApp();
        startApp();
        assertEquals(1, PhoneStreamFX.imageFormat);
        choose("Acmecam Cams");
        choose("My Cams");
        // The PIN form comes up already filled with the saved PIN.
        assertEquals("1234", ((TextField) ((Form) current()).get(0)).getString());
        fire("Back");
        choose("Public Cams");
        waitFor(List.class);
        choose("Harbour Webcam");
        Image picture = picture(CameraCanvas.class);
        // Format 1 gives a picture wider than the default 352, which lets the canvas scroll.
        assertTrue(picture.getWidth() > 352);
        CameraCanvas canvas = (CameraCanvas) current();
        int offset = ((Integer) field(canvas, "scrollOffset")).intValue();
        // getKeyCode maps the RIGHT game action to the emulator's own key code.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(((Integer) field(canvas, "scrollOffset")).intValue() > offset);
        exitCamera();
        // The first Back goes from the list to its submenu, the second to the main menu, where
        // Settings is chosen.
        fire("Back");
        fire("Back");
        choose("Settings");
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(0, true);
        fire("Save");
        app.exitApp();
        startApp();
        assertEquals("", PhoneStreamFX.savedEyePassword); // saving turned off forgets the saved PIN
    }

    @Test
    public void aboutHelpAndWebcamInfoOpenAndGoBack() throws Exception {
        choose("About Us");
        String about = ((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText();
        // 1.0.0 is the MIDlet-Version written by writeJad.
        assertTrue(about, about.startsWith(" Version 1.0.0. MicroEmulator"));
        fire("Back");
        choose("Help");
        List help = (List) current();
        // The five help entries must open HELP_FORM1 to HELP_FORM5 in list order.
        assertEquals(5, help.size());
        for (int i = 0; i < 5; i++) {
            choose(help.getString(i));
            assertEquals(Strings.get("HELP_FORM" + (i + 1)), text((Form) current()));
            fire("Back");
        }
        fire("Back");
        choose("Webcam");
        assertEquals(Strings.get("WEBCAM_TEXT"), text((Form) current()));
        fire("Back");
        assertEquals(java.util.Arrays.asList(MAIN_MENU), java.util.Arrays.asList(items((List) current())));
    }

    @Test
    public void alertsForAListThatCantLoadARejectedLoginAndAFailedConnection() throws Exception {
        choose("Acmecam Cams");
        choose("My Cams");
        // The test relies on PIN 9999 having no list in the data file; for that, the server's
        // list() answers 404.
        type("9999");
        fire("Login");
        assertEquals(Strings.get("A_ERR_1"), ((Alert) waitFor(Alert.class)).getString());
        // A new start clears the alert without deleting record stores.
        startApp();
        loginToCamToMobile("wrong");
        assertEquals(Strings.get("A_ERR_4"), ((Alert) waitFor(Alert.class)).getString());
        startApp();
        // A listener that accepts but never answers lets the test break the connection at a chosen
        // moment.
        ServerSocket broken = new ServerSocket(0);
        PhoneStreamFX.camToMobileUrl = "http://localhost:" + broken.getLocalPort() + "/";
        loginToCamToMobile("ctm123");
        // accept blocks until the app connects, so the loading screen is checked while the call is
        // still open.
        Socket call = broken.accept();
        waitFor(SpinnerCanvas.class);
        call.close(); // the connection drops with no answer
        broken.close();
        assertEquals(Strings.get("A_ERR_3"), ((Alert) waitFor(Alert.class)).getString());
    }

    @Test
    public void loadingScreenCancelLeavesTheLoadingScreen() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        try {
            // Set after the start by @Before, so only the next request goes to the silent
            // listener.
            PhoneStreamFX.camToMobileUrl = "http://localhost:" + silent.getLocalPort() + "/";
            choose("CamToMobile");
            Displayable menu = current();
            choose("World Cams");
            // Waits for the app to connect, so Cancel is pressed while a call is really pending.
            Socket call = silent.accept();
            waitFor(SpinnerCanvas.class);
            fire("Cancel");
            // back to the menu; the cancelled call may then report that the list did not load
            assertTrue(current() == menu || Strings.get("A_ERR_1").equals(((Alert) current()).getString()));
            call.close();
        } finally {
            silent.close();
        }
    }

    // ---- the rules behind it ----

    @Test
    public void backOnAListGoesToItsMenuAfterAProtectedCameraWasChosen() throws Exception {
        // Opening a protected camera shows its password form; Back from there must skip to the
        // list, not to the camera.
        List list = openList("Acmecam Cams", "Public Cams");
        choose("Office (password)");
        fire("Back");
        assertEquals(list, current());
        fire("Back");
        assertEquals("My Cams|Public Cams", String.join("|", items((List) current())));
        startApp();
        loginToCamToMobile("ctm123");
        waitFor(List.class);
        choose("Shop Front");
        fire("Back");
        fire("Back");
        // The same rule holds for the login-protected list, whose submenu offers My Cams and World
        // Cams.
        assertEquals("My Cams|World Cams", String.join("|", items((List) current())));
    }

    @Test
    public void protectedAcmecamCameraChecksItsPasswordAndOkMeansNoPresets() throws Exception {
        List list = openList("Acmecam Cams", "Public Cams");
        choose("Office (password)");
        // A camera with only a password shows one field, compared with two for a camera with a
        // user and a password.
        assertEquals(1, ((Form) current()).size());
        type("wrong");
        fire("Login");
        waitFor(Alert.class);
        dismissAlert();
        // Dismissing the alert returns to the list the camera was chosen from.
        assertEquals(list, current());
        choose("Office (password)");
        type("desk42");
        fire("Login");
        picture(CameraCanvas.class);
        assertEquals(Boolean.TRUE, field(current(), "controlsEnabled"));
        // The server answers InitEyeCam with a plain "OK" only when the camera has no presets, so
        // presets are off while the move controls stay on.
        assertEquals(Boolean.FALSE, field(current(), "presetsEnabled"));
        exitCamera();
    }

    @Test
    public void camToMobileTokenCameraStartsInPositionModeAndWrongAuthShowsThumbnail() throws Exception {
        loginToCamToMobile("ctm123");
        List list = (List) waitFor(List.class);
        choose("Stock Room");
        // This camera authenticates by token, so choosing it leads straight to a picture with no
        // password form.
        picture(CameraCanvas2.class);
        CameraCanvas2 canvas = (CameraCanvas2) current();
        // It starts in position mode (moveMode false), in which KEY_NUM6 must raise pan by 5.
        assertEquals(Boolean.FALSE, field(canvas, "moveMode"));
        int[] before = position("stock.ctm");
        canvas.keyPressed(Canvas.KEY_NUM6);
        waitForPosition("stock.ctm", before[0] + 5, before[1]);
        exitCamera();
        choose("Shop Front");
        type("viewer", "wrong");
        fire("Login");
        // Polls for up to 10 s, comparing by identity, until the rejected login leaves the shared
        // thumbnail in place of a fetched picture.
        for (int i = 0; i < 100 && field(current(), "image") != PhoneStreamFX.thumbnail; i++) {
            Thread.sleep(100);
        }
        assertEquals(PhoneStreamFX.thumbnail, field(current(), "image"));
        exitCamera();
    }

    @Test
    public void stoppingARequestThreadCancelsTheRequestItWaitsOn() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        try {
            String url = "http://localhost:" + silent.getLocalPort() + "/";
            // Uses the request thread that the menu started, which startApp waited to see blocked.
            SnapshotRequestThread worker = (SnapshotRequestThread) field(app, "worker");
            worker.setRequest(url, 1);
            worker.signalRequest();
            FetchThread sender = new FetchThread();
            sender.start();
            // Waits up to 5 s for the new thread to block first, so that signal finds it waiting.
            for (int i = 0; i < 50 && sender.getState() != Thread.State.WAITING; i++) {
                Thread.sleep(100);
            }
            sender.setUrl(url);
            sender.signal();
            // Two accepts, one per thread, so that both threads sit in a request that never gets
            // an answer.
            silent.accept();
            silent.accept();
            // The stops run in another thread and are joined for at most 5 s, so a hang fails the
            // assertion instead of hanging the test.
            Thread stop = new Thread(() -> {
                worker.stopThread();
                sender.stopThread();
            });
            stop.start();
            stop.join(5000);
            assertFalse("a stop waited for an answer that never comes", stop.isAlive());
        } finally {
            silent.close();
        }
    }

    @Test
    public void cameraFieldsKeepEmptyValuesAndAuthIsBase64() {
        String[] fields = StringUtil.split("0;harbour.acme;1;0;0;;", ";", 1);
        // Seven fields, the last two empty: trailing empty fields are kept.
        assertEquals(7, fields.length);
        assertEquals("", fields[5]);
        assertEquals("", fields[6]);
        // A two-character delimiter needs delimiterLength 2.
        assertEquals("OK|2|Home Door|0;door.acme", String.join("|", StringUtil.split("OK||2||Home Door||0;door.acme", "||", 2)));
        // 14 bytes give four full groups plus 2 leftover bytes, hence one '='.
        assertEquals("dmlld2VyOnZpZXcxMjM=", StringUtil.encode("viewer:view123"));
        // 4 bytes leave 1 leftover byte, hence two '='; the 5 bytes of "u:pw1" leave 2, hence one.
        assertEquals("dTpwdw==", StringUtil.encode("u:pw"));
        assertEquals("dTpwdzE=", StringUtil.encode("u:pw1"));
    }

    @Test
    public void textIsWrappedAtSpacesToTheCanvasWidth() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = Strings.get("HELP_FORM1");
        String[] lines = StringUtil.wrapText(text, font, 100, 150);
        assertTrue(lines.length > 2);
        assertTrue(lines[0], font.stringWidth(lines[0]) <= 100);
        assertTrue(lines[0], font.stringWidth(lines[0] + " " + lines[1].substring(0, lines[1].indexOf(' '))) > 100);
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 150);
        }
        // Joining with single spaces gives back the text, so no word was lost or split; this holds
        // only for a text with single spaces between words.
        assertEquals(text, String.join(" ", lines));
    }

    // ---- helpers: act as a user would on the displayed screen ----

    private static void startApp() throws Exception {
        Headless.main(emulatorArgs());
        SplashCanvas splash = (SplashCanvas) waitFor(SplashCanvas.class);
        // owner is the MIDlet that made the splash; reading it gives the test the running
        // instance.
        app = (PhoneStreamFX) field(splash, "owner");
        // KEY_NUM5 leaves the splash screen.
        splash.keyPressed(Canvas.KEY_NUM5);
        waitFor(List.class);
        // a person is never faster than the request thread that the menu starts
        for (int i = 0; i < 50; i++) {
            Thread worker = (Thread) field(app, "worker");
            if (worker != null && worker.getState() == Thread.State.WAITING) {
                break;
            }
            Thread.sleep(100);
        }
    }

    private static String[] emulatorArgs() {
        // With --rms file, the record stores are kept as files under user.home, where the test
        // deletes them. The system class loader makes the app's classes the test's own, so its
        // statics can be read and its screens cast.
        return new String[] {"--rms", "file", "--usesystemclassloader", "--propertiesjad", jad.getPath(),
            "lanvirel.PhoneStreamFX"};
    }

    private static void writeJad(String url) throws Exception {
        Writer out = new FileWriter(jad);
        // Both service URLs point to the one server, which tells the calls apart by path.
        out.write("MIDlet-Name: Phone StreamFX\nMIDlet-Vendor: LanviRel\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Phone StreamFX,,lanvirel.PhoneStreamFX\n"
                + "CamToMobile-URL: " + url + "\nLanviRel-URL: " + url + "\n");
        out.close();
    }

    private static Displayable current() {
        // display is null until the MIDlet has set it, and then current() gives null.
        return PhoneStreamFX.display == null ? null : PhoneStreamFX.display.getCurrent();
    }

    private static List openList(String menu, String item) throws Exception {
        choose(menu);
        choose(item);
        return (List) waitFor(List.class);
    }

    private static void loginToCamToMobile(String password) throws Exception {
        choose("CamToMobile");
        choose("My Cams");
        type(password);
        fire("Login");
    }

    /** Picks an item of the displayed list and fires its Select command. */
    private static void choose(String item) throws Exception {
        List list = (List) current();
        // Takes the first item with that text; the assertion names the list title when it is
        // missing.
        int index = java.util.Arrays.asList(items(list)).indexOf(item);
        assertTrue(item + " not on " + list.getTitle(), index >= 0);
        list.setSelectedIndex(index, true);
        // selCommand is the emulator List's select command, fired as a device does when an item is
        // picked.
        act((Command) field(list, "selCommand"), list);
    }

    /** Fires the command with this label that the displayed screen offers. */
    private static void fire(String label) throws Exception {
        Displayable screen = current();
        Vector commands = commands(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // The first command with a matching label is fired; any later ones with the same label
            // are ignored.
            if (command.getLabel().equals(label)) {
                act(command, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + screen);
    }

    private static void dismissAlert() throws Exception {
        act(Alert.DISMISS_COMMAND, current());
    }

    /** Hands the command to the screen's listener, as the phone does. */
    private static void act(Command command, Displayable screen) throws Exception {
        // Reached by reflection, so the command goes to the same listener that the screen's real
        // key handling would call.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
        // Returns after 5 s even if the screen stays, so actions that keep the screen shown still
        // go on.
        waitForChange(screen);
    }

    /** Leaves the displayed camera canvas by its right soft key. */
    private static void exitCamera() throws Exception {
        Displayable canvas = current();
        // -7 is the right soft key code in MicroEmulator.
        if (canvas instanceof CameraCanvas) {
            ((CameraCanvas) canvas).keyPressed(-7);
        } else {
            ((CameraCanvas2) canvas).keyPressed(-7);
        }
        waitForChange(canvas);
    }

    /** Types the texts into the text fields of the displayed form, in order. */
    private static void type(String... texts) {
        Form form = (Form) current();
        // Texts fill the TextFields in form order, skipping other items; extra texts are ignored,
        // and fields beyond the texts keep their values.
        for (int i = 0, t = 0; i < form.size() && t < texts.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(texts[t++]);
            }
        }
    }

    private static Vector commands(Displayable screen) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    private static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    private static String text(Form form) {
        return ((javax.microedition.lcdui.StringItem) form.get(0)).getText();
    }

    private static Displayable waitFor(Class type) throws Exception {
        // Polls for up to 100 × 100 ms = 10 s, then fails with the screen that is shown.
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(100);
        }
        assertTrue("showing " + current(), type.isInstance(current()));
        return current();
    }

    /** Waits for the display to show what the action on this screen led to. */
    private static void waitForChange(Displayable screen) throws Exception {
        // Polls for up to 5 s and returns quietly if the screen has not changed.
        for (int i = 0; i < 50 && current() == screen; i++) {
            Thread.sleep(100);
        }
    }

    /** Waits for the displayed camera canvas to hold a picture. */
    private static Image picture(Class canvas) throws Exception {
        waitFor(canvas);
        // image is null until the first picture arrives; after 10 s this returns whatever is
        // there, possibly null.
        for (int i = 0; i < 100 && field(current(), "image") == null; i++) {
            Thread.sleep(100);
        }
        return (Image) field(current(), "image");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The stand-in camera's pan and tilt, as InitCam tells them. */
    private static int[] position(String address) throws Exception {
        // In CamServer, InitCam is answered before the auth check, so any camera's position can be
        // read without a password.
        InputStream in = new URL(baseUrl + "camtomobile/InitCam?address=" + address).openStream();
        // The answer is "pan,tilt"; for example, "-45,5" gives {-45, 5}.
        String[] answer = new Scanner(in).next().split(",");
        in.close();
        return new int[] {Integer.parseInt(answer[0]), Integer.parseInt(answer[1])};
    }

    private static void waitForPosition(String address, int pan, int tilt) throws Exception {
        int[] now = position(address);
        // Moves are sent in the background, so this polls for up to 5 s until the position
        // matches.
        for (int i = 0; i < 50 && (now[0] != pan || now[1] != tilt); i++) {
            Thread.sleep(100);
            now = position(address);
        }
        assertEquals(pan + "," + tilt, now[0] + "," + now[1]);
        // busy is a public static flag of FetchThread, polled for up to 5 s.
        for (int i = 0; i < 50 && unnamed.FetchThread.busy; i++) {
            Thread.sleep(100); // the app takes the next key once the move's answer is read
        }
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static boolean answers(int port) {
        try {
            // Connecting succeeds once the server listens; any exception counts as not ready yet.
            new Socket("localhost", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
