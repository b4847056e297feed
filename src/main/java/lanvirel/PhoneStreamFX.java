/*
 * Drives a camera-viewing MIDlet. It loads saved settings from a record store and shows a splash
 * screen, then routes every command from its menus, forms and lists through commandAction, which
 * either picks the next screen or starts a network request. Every request goes through the one
 * SnapshotRequestThread held in worker: the caller sets a URL and a numeric mode with setRequest,
 * then calls signalRequest. onDataReceived switches on those same mode numbers (1 camera list, 2
 * camera init, 3 stream login, 4 camera login) to show a page of cameras, open a camera canvas or
 * raise an error alert. Screens are mostly built lazily and cached in fields, while listMode,
 * returnScreen, selectedCamFields and loginResultFields carry state from one step to the next.
 */
package lanvirel;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.CameraCanvas;
import unnamed.CameraCanvas2;
import unnamed.SnapshotRequestThread;
import unnamed.SplashCanvas;
import unnamed.SpinnerCanvas;
import unnamed.StringUtil;
import unnamed.Strings;

public class PhoneStreamFX extends MIDlet implements CommandListener {

    /**
     * Error and command labels are looked up once, when the class is initialised, through
     * Strings.get; okLabel is also compared with server replies in onDataReceived.
     */
    private static final String errorTitle = Strings.get("Error");
    private static final String errorLoadList = Strings.get("A_ERR_1");
    private static final String errorLogin = Strings.get("A_ERR_2");
    private static final String errorConnect = Strings.get("A_ERR_3");
    private static final String errorRejected = Strings.get("A_ERR_4");
    // Подписи команд ======================================
    private static final String exitLabel = Strings.get("Exit");
    private static final String backLabel = Strings.get("Back");
    private static final String cancelLabel = Strings.get("Cancel");
    private static final String loginLabel = Strings.get("Login");
    private static final String okLabel = Strings.get("OK");
    private static final String selectLabel = Strings.get("Select");
    private static final String saveLabel = Strings.get("Save");
    private static final String nextPageLabel = Strings.get("Next_Page");
    private static final String prevPageLabel = Strings.get("Prev_Page");
    // Команды =======================================
    private static final Command exitCommand = new Command(exitLabel, Command.EXIT, 1);
    private static final Command backCommand = new Command(backLabel, Command.BACK, 1);
    private static final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
    private static final Command loginCommand = new Command(loginLabel, Command.OK, 2);
    private static final Command okCommand = new Command(okLabel, Command.OK, 2);
    private static final Command saveCommand = new Command(saveLabel, Command.OK, 2);
    private static final Command selectCommand = new Command(selectLabel, Command.SCREEN, 2);
    private static final Command nextPageCommand = new Command(nextPageLabel, Command.SCREEN, 3);
    private static final Command prevPageCommand = new Command(prevPageLabel, Command.SCREEN, 4);
    // Основное меню ===================================================
    private static final String settingsLabel = Strings.get("Settings");
    private static final String aboutLabel = Strings.get("About_Us");
    private static final String helpLabel = Strings.get("Help");
    private static final String webcamLabel = Strings.get("WEBCAM");
    private static final String webcamText = Strings.get("WEBCAM_TEXT");
    // Помощь =========================================================
    private static final String helpMenuItem1 = Strings.get("HELP_MENU1");
    private static final String helpMenuItem2 = Strings.get("HELP_MENU2");
    private static final String helpMenuItem3 = Strings.get("HELP_MENU3");
    private static final String helpMenuItem4 = Strings.get("HELP_MENU4");
    private static final String helpMenuItem5 = Strings.get("HELP_MENU5");
    private static final String helpFormText1 = Strings.get("HELP_FORM1");
    private static final String helpFormText2 = Strings.get("HELP_FORM2");
    private static final String helpFormText3 = Strings.get("HELP_FORM3");
    private static final String helpFormText4 = Strings.get("HELP_FORM4");
    private static final String helpFormText5 = Strings.get("HELP_FORM5");
    // О программе ========================================================
    private static final String appTitle = Strings.get("LANVIREL");
    // Настройки / Параметры =================================================
    private static final String settingsPassLabel = Strings.get("SETT_PASS");
    private static final String settingsFormatLabel = Strings.get("SETT_FORMAT");
    private static final String settingsOnLabel = Strings.get("SETT_ON");
    private static final String settingsOffLabel = Strings.get("SETT_OFF");
    private static final String settingsSmallLabel = Strings.get("SETT_SMALL");
    private static final String settingsLargeLabel = Strings.get("SETT_LARGE");
    // Общие ===============================================================
    private static final String passwordLabel = Strings.get("PASS");
    // Переменные ===========================================================
    public static Display display;
    public static String midletVersion;
    public static String camToMobileUrl;
    public static String eyeSpyUrl;
    /**
     * 0 means off and 1 means on, matching the index order of passToggleGroup; it decides whether
     * typed passwords are copied into the two saved-password fields.
     */
    public static int savePasswordEnabled;
    public static String savedEyePassword;
    public static String savedCtmPassword;
    /**
     * Index into imageFormatGroup, 0 for small and 1 for large; it is stored as the fourth
     * settings record.
     */
    public static int imageFormat;
    public static Image thumbnail;
// Forms and Displays
    private SplashCanvas splashScreen;
    private Form aboutForm;
    private Form loginForm;
    private Form eyePasswordForm;
    private Form ctmPasswordForm;
    private Form settingsForm;
    private Form messageForm;
    private Form webcamInfoForm;
// Списки и прочее
    private List mainMenu;
    private List camSourceMenu;
    private List worldCamMenu;
    private List pageList;
    private List helpMenu;
    /**
     * One request thread reused for every network call; showMainMenu creates it, any request
     * method creates it if it is still null, and exitApp stops it.
     */
    private SnapshotRequestThread worker;
    private SpinnerCanvas loadingScreen;
    private ChoiceGroup passToggleGroup;
    private ChoiceGroup imageFormatGroup;
    private TextField loginPasswordField;
    private TextField usernameField;
    private TextField eyePasswordField;
    private TextField ctmPasswordField;
    /**
     * Screen that Cancel on the loading screen returns to, and the target of the mode 4 rejection
     * alert; startLoad, requestStreamLogin and the page list (before it shows the login form) each
     * set it.
     */
    private Displayable returnScreen;
    private String[] camNames;
    /**
     * Parallel arrays filled by parseCamList, both totalCams long; camIds[i] holds the
     * semicolon-separated record of the camera shown as camNames[i].
     */
    private String[] camIds;
    /**
     * Fields of the chosen camera's record: index 0 is sent as proxy, 1 as address, 2 as type and
     * 4 as ptz; "1" at index 3 leads to the login form, and "1" at index 6 leads to an InitCam
     * request.
     */
    private String[] selectedCamFields;
    /**
     * Stream login reply split on "||": index 0 must be SUCCESS, and index 1 becomes the ID in
     * streamListUrl, so startLoad(1) depends on a successful mode 3 reply having come first.
     */
    private String[] loginResultFields;
    private String username;
    private String password;
    private String pin;
    private String loginPass;
    private String currentUrl;
    /**
     * 1 for lists from camToMobileUrl (startLoad modes 1 and 3), 2 for lists from eyeSpyUrl (modes
     * 2 and 4); it decides which login form, request and canvas a selected camera gets.
     */
    private int listMode;
    /**
     * Set to true only by a successful mode 3 reply; once true, the first worldCamMenu item skips
     * the password form and reuses loginResultFields. It is reset to false in startApp and on a
     * rejected login.
     */
    private boolean loggedIn;
    /**
     * Paging state: 20 cameras per page, and currentPage runs from 1 to pageCount; each newly
     * parsed list resets currentPage to 1.
     */
    private int totalCams;
    private int pageCount;
    private int currentPage;

    /**
     * Вызывается при запуске программы
     */
    public void startApp() {
        // The application properties are read into statics before anything else, because every URL
        // builder appends its path to camToMobileUrl or eyeSpyUrl.
        display = Display.getDisplay(this);
        midletVersion = getAppProperty("MIDlet-Version");
        camToMobileUrl = getAppProperty("CamToMobile-URL");
        eyeSpyUrl = getAppProperty("LanviRel-URL");
        loggedIn = false;
        loadSettings();
        // Saved passwords are logged only as asterisks when non-empty, so the log shows whether
        // one is stored without showing its value.
        System.out.println("savePassword = " + savePasswordEnabled);
        System.out.println("savedEyePassword = "
                + (savedEyePassword == null || savedEyePassword.length() == 0 ? "" : "****"));
        System.out.println("savedCtmPassword = "
                + (savedCtmPassword == null || savedCtmPassword.length() == 0 ? "" : "****"));
        System.out.println("imageFormat = " + imageFormat);
        loadThumbnail();
        // The splash is given this MIDlet; showMainMenu, which is public, later replaces the
        // splash with the main menu and drops the reference.
        splashScreen = new SplashCanvas(this);
        display.setCurrent(splashScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Routes first by the identity of the displayable, then by command. Each screen field is
     * compared with ==, so a list rebuilt by buildPageList must be stored back in pageList before
     * it is shown, which buildPageList does.
     */
    public void commandAction(Command c, Displayable d) {

        if (d == aboutForm) {
            if (c == backCommand) {
                display.setCurrent(buildMainMenu());
            }
        } else if (d == webcamInfoForm) {
            if (c == backCommand) {
                display.setCurrent(buildMainMenu());
            }
        } else if (d == loadingScreen) {
            // Cancelling tells the worker to drop the current request and goes back to
            // returnScreen, whichever screen last set it.
            if (c == cancelCommand) {
                worker.cancelRequest();
                display.setCurrent(returnScreen);
            }
        } else if (d == mainMenu) {
            // Indices must match the items array in buildMainMenu: 0 and 1 are the two camera
            // sources, 2 settings, 3 about, 4 help, 5 webcam info. Any other command here, and the
            // main menu carries only exitCommand besides select, ends the app.
            if (c == List.SELECT_COMMAND || c == selectCommand) {
                switch (mainMenu.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(buildCamSourceMenu());
                        break;
                    case 1:
                        display.setCurrent(buildWorldCamMenu());
                        break;
                    case 2:
                        display.setCurrent(buildSettingsForm());
                        break;
                    case 3:
                        display.setCurrent(buildAboutForm());
                        break;
                    case 4:
                        display.setCurrent(buildHelpMenu());
                        break;
                    case 5:
                        display.setCurrent(buildWebcamInfoForm());
                        break;
                }
            } else {
                exitApp();
            }

        } else if (d == camSourceMenu) {
            // Item 0 asks for a PIN before loading the user list (startLoad(4)); item 1 loads the
            // public eyeSpyUrl list directly with startLoad(2).
            if (c == List.SELECT_COMMAND || c == selectCommand) {
                switch (camSourceMenu.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(buildEyePasswordForm());
                        break;
                    case 1:
                        startLoad(2);
                        break;
                }
            } else {
                display.setCurrent(buildMainMenu());
            }

        } else if (d == worldCamMenu) {
            // Item 0 needs a stream login first unless one has already succeeded; item 1 loads the
            // list with the fixed ID 1 through startLoad(3), with no login.
            if (c == List.SELECT_COMMAND || c == selectCommand) {
                switch (worldCamMenu.getSelectedIndex()) {
                    case 0:
                        if (!loggedIn) {
                            display.setCurrent(buildCtmPasswordForm());
                        } else {
                            startLoad(1);
                        }
                        break;
                    case 1:
                        startLoad(3);
                        break;
                }
            } else {
                display.setCurrent(buildMainMenu());
            }

        } else if (d == helpMenu) {
            if (c == List.SELECT_COMMAND || c == selectCommand) {
                switch (helpMenu.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(buildMessageForm(helpFormText1));
                        break;
                    case 1:
                        display.setCurrent(buildMessageForm(helpFormText2));
                        break;
                    case 2:
                        display.setCurrent(buildMessageForm(helpFormText3));
                        break;
                    case 3:
                        display.setCurrent(buildMessageForm(helpFormText4));
                        break;
                    case 4:
                        display.setCurrent(buildMessageForm(helpFormText5));
                        break;
                }
            } else {
                display.setCurrent(buildMainMenu());
            }

        } else if (d == pageList) {
            if (c == List.SELECT_COMMAND || c == selectCommand) {
                // Turns the row on the page into a global index: with several pages, global =
                // (currentPage - 1) * 20 + row, so page 2, row 3 gives 23. On a single page the
                // row is already global.
                int camSelectionIndex = pageList.getSelectedIndex();
                if (pageCount > 1) {
                    camSelectionIndex = ((currentPage * 20) - 20) + camSelectionIndex;
                }
                selectedCamFields = StringUtil.split(camIds[camSelectionIndex], ";", 1);
                // For eyeSpyUrl lists, "1" or "True" at field 3 asks for a password only
                // (buildLoginForm(1)). Otherwise field 4 equal to "1" picks the InitEyeCam path,
                // and any other value picks InitEyeCam2.
                if (listMode == 2) {
                    if ((selectedCamFields[3].equals("1")) || (selectedCamFields[3].equals("True"))) {
                        // Storing the page list here makes Back on the login form, and a rejected
                        // mode 4 reply, return to it.
                        returnScreen = display.getCurrent();
                        display.setCurrent(buildLoginForm(1));
                    } else {
                        if (selectedCamFields[4].equals("1")) {
                            requestEyeCam(true);
                        } else {
                            requestEyeCam(false);
                        }
                    }
                } else {
                    // For camToMobileUrl lists, field 3 "1" asks for a username and a password,
                    // and field 6 "1" needs an InitCam reply first. Otherwise CameraCanvas2 opens
                    // at once with no credentials and no init data.
                    if (selectedCamFields[3].equals("1")) {
                        returnScreen = display.getCurrent();
                        display.setCurrent(buildLoginForm(0));
                    } else if (selectedCamFields[6].equals("1")) {
                        requestInitCam();
                    } else {
                        display.setCurrent(new CameraCanvas2(selectedCamFields, null, null, null, pageList));
                    }
                }
            } else {
                // Next and previous clamp currentPage to 1..pageCount and rebuild the list; these
                // commands are only added when there is more than one page.
                if (c == nextPageCommand) {
                    currentPage++;
                    if (currentPage > pageCount) {
                        currentPage = pageCount;
                    }
                    display.setCurrent(buildPageList());
                } else if (c == prevPageCommand) {
                    currentPage--;
                    if (currentPage < 1) {
                        currentPage = 1;
                    }
                    display.setCurrent(buildPageList());
                } else {
                    // Back returns to the menu the list came from, chosen by listMode.
                    display.setCurrent(listMode == 2 ? buildCamSourceMenu() : buildWorldCamMenu());
                }
            }
        } else if (d == loginForm) {
            if (c == backCommand) {
                display.setCurrent(returnScreen);
            } else if (c == loginCommand) {
                username = null; // the Acmecam form has no username field
                // buildLoginForm reuses the username field, so it may still hold text from an
                // earlier login; it is read only for listMode 1.
                if (usernameField != null && listMode != 2) {
                    username = usernameField.getString();
                }
                password = loginPasswordField.getString();
                // listMode 2 sends the password to the camera login URL with mode 4. Otherwise the
                // credentials stay in username and password and reach CameraCanvas2, either now or
                // after the InitCam reply in onDataReceived.
                if (listMode == 2) {
                    requestLoginWithPassword();
                } else if (selectedCamFields[6].equals("1")) {
                    requestInitCam();
                } else {
                    display.setCurrent(new CameraCanvas2(selectedCamFields, username, password, null, pageList));
                }
            }
        } else if (d == eyePasswordForm) {
            if (c == backCommand) {
                display.setCurrent(buildCamSourceMenu());
            } else if (c == loginCommand) {
                // The PIN is copied into savedEyePassword only when saving is on, and it reaches
                // the record store only when exitApp calls saveSettings.
                pin = eyePasswordField.getString();
                if (savePasswordEnabled == 1) {
                    savedEyePassword = pin;
                }
                startLoad(4);
            }
        } else if (d == ctmPasswordForm) {
            if (c == backCommand) {
                display.setCurrent(buildWorldCamMenu());
            } else if (c == loginCommand) {
                loginPass = ctmPasswordField.getString();
                if (savePasswordEnabled == 1) {
                    savedCtmPassword = loginPass;
                }
                // Passing d makes this password form the returnScreen, so Cancel on the loading
                // screen comes back to it.
                requestStreamLogin(d);
            }
        } else if (d == settingsForm) {
            if (c == backCommand) {
                display.setCurrent(buildMainMenu());
            } else if (c == saveCommand) {
                // Choosing index 0 (off) also wipes both saved passwords, so the next saveSettings
                // stores them empty. The password fields already built keep their first text,
                // because they are created only once.
                savePasswordEnabled = passToggleGroup.getSelectedIndex();
                if (savePasswordEnabled == 0) {
                    savedEyePassword = "";
                    savedCtmPassword = "";
                }
                imageFormat = imageFormatGroup.getSelectedIndex();
                display.setCurrent(buildMainMenu());
            }
        } else if (d == messageForm) {
            if (c == backCommand) {
                display.setCurrent(buildHelpMenu());
            }
        }
    }

    /**
     * Each URL builder appends a fixed path and query to a base URL from the application
     * properties. They read selectedCamFields, loginPass, pin or loginResultFields, so those must
     * be set before the matching request is sent.
     */
    private String initCamUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(camToMobileUrl);
        urlBuffer.append("camtomobile/InitCam?address=");
        urlBuffer.append(selectedCamFields[1]);
        return urlBuffer.toString();
    }

    private String streamLoginUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(camToMobileUrl);
        urlBuffer.append("camtomobile/StreamFXLogin?pass=");
        // Values typed by the user (this password, the PIN, and the username and password in
        // loginUrl) pass through StringUtil.encodeUrl before being appended.
        urlBuffer.append(StringUtil.encodeUrl(loginPass));
        return urlBuffer.toString();
    }

    private String streamListUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(camToMobileUrl);
        urlBuffer.append("camtomobile/StreamFXList2?ID=");
        urlBuffer.append(loginResultFields[1]);
        return urlBuffer.toString();
    }

    /**
     * Used by startLoad(3); the ID is fixed at 1, so no login reply is needed.
     */
    private String defaultStreamListUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(camToMobileUrl);
        urlBuffer.append("camtomobile/StreamFXList2?ID=1");
        return urlBuffer.toString();
    }

    /**
     * true selects the InitEyeCam path and false selects InitEyeCam2; callers choose it from field
     * 4 of the camera record.
     */
    private String initEyeCamUrl(boolean useJpeg) {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(camToMobileUrl);
        if (useJpeg) {
            urlBuffer.append("camtomobile/InitEyeCam?address=");
        } else {
            urlBuffer.append("camtomobile/InitEyeCam2?address=");
        }
        urlBuffer.append(selectedCamFields[1]);
        urlBuffer.append("&type=");
        urlBuffer.append(selectedCamFields[2]);
        urlBuffer.append("&proxy=");
        urlBuffer.append(selectedCamFields[0]);
        System.out.println(urlBuffer.toString());
        return urlBuffer.toString();
    }

    /**
     * Camera login request sent with mode 4; a reply of exactly "passed" leads on to
     * continueEyeLogin.
     */
    private String loginUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(camToMobileUrl);
        urlBuffer.append("camtomobile/Login?address=");
        urlBuffer.append(selectedCamFields[1]);
        urlBuffer.append("&username=");
        urlBuffer.append(StringUtil.encodeUrl(String.valueOf(username)));
        urlBuffer.append("&password=");
        urlBuffer.append(StringUtil.encodeUrl(password));
        urlBuffer.append("&type=");
        urlBuffer.append(selectedCamFields[2]);
        urlBuffer.append("&proxy=");
        urlBuffer.append(selectedCamFields[0]);
        urlBuffer.append("&ptz=");
        urlBuffer.append(selectedCamFields[4]);
        return urlBuffer.toString();
    }

    private String userListUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(eyeSpyUrl);
        urlBuffer.append("j2me/userlist.asp?pin=");
        urlBuffer.append(StringUtil.encodeUrl(pin));
        return urlBuffer.toString();
    }

    private String eyeStreamListUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(eyeSpyUrl);
        urlBuffer.append("j2me/streamfxlist2.asp");
        return urlBuffer.toString();
    }

    /**
     * Runs requestEyeCam one second later on a new Timer thread, instead of from inside
     * onDataReceived, which handled the login reply.
     */
    public void continueEyeLogin(final boolean useJpeg) {
        System.out.println("continueEyeLogin called");
        TimerTask asyncLogin = new TimerTask() {

            public void run() {
                requestEyeCam(useJpeg);
            }
        };
        new Timer().schedule(asyncLogin, 1000L);
    }

    /**
     * Same one-second deferral, here for startLoad(1), which needs loginResultFields[1] from the
     * mode 3 reply that has just been stored.
     */
    public void continueLogin() {
        System.out.println("continueLogin called");
        TimerTask asyncLogin = new TimerTask() {

            public void run() {
                startLoad(1);
            }
        };
        new Timer().schedule(asyncLogin, 1000L);
    }

    /**
     * Modes match the setRequest calls: 1 from startLoad, 2 from requestInitCam and requestEyeCam,
     * 3 from requestStreamLogin, 4 from requestLoginWithPassword. In every mode a null data value
     * counts as a failed request and shows an error alert. The alert stays until dismissed, then
     * moves to the screen given.
     */
    public void onDataReceived(String data, int requestMode) {
        System.out.println("dataReceived called");
        switch (requestMode) {
            case 1:
                if (data == null) {
                    showAlert(errorTitle, errorLoadList, AlertType.ERROR, Alert.FOREVER,
                            buildMainMenu());
                } else {
                    // parseCamList resets paging to page 1 before buildPageList reads it.
                    parseCamList(data);
                    display.setCurrent(buildPageList());
                }
                break;
            case 2:
                if (data == null) {
                    showAlert(errorTitle, errorLogin, AlertType.ERROR, Alert.FOREVER, pageList);
                } else {
                    if (listMode == 2) {
                        // The reply is compared with the localised OK label: a match opens
                        // CameraCanvas with no extra data, and any other text is passed to it.
                        if (data.equals(okLabel)) {
                            display.setCurrent(new CameraCanvas(selectedCamFields, null, pageList));
                        } else {
                            display.setCurrent(new CameraCanvas(selectedCamFields, data, pageList));
                        }
                    } else {
                        display.setCurrent(new CameraCanvas2(selectedCamFields, username, password, data, pageList));
                    }
                }
                break;
            case 3:
                if (data == null) {
                    showAlert(errorTitle, errorConnect, AlertType.ERROR, Alert.FOREVER,
                            buildMainMenu());
                } else {
                    // A reply of the form SUCCESS||n sets loggedIn and schedules the list load
                    // with ID n; any other first field clears loggedIn and shows the rejection
                    // alert.
                    loginResultFields = StringUtil.split(data, "||", 2);
                    if (loginResultFields[0].equals("SUCCESS")) {
                        loggedIn = true;
                        continueLogin();
                    } else {
                        loggedIn = false;
                        showAlert(errorTitle, errorRejected, AlertType.ERROR,
                                Alert.FOREVER, buildMainMenu());
                    }
                }
                break;
            case 4:
                if (data == null) {
                    showAlert(errorTitle, errorConnect, AlertType.ERROR, Alert.FOREVER,
                            buildMainMenu());
                } else {
                    System.out.println(data);
                    // Only the exact reply "passed" goes on to the camera init; anything else
                    // alerts and returns to returnScreen, which the page list set before showing
                    // the login form.
                    if (data.equals("passed")) {
                        if (selectedCamFields[4].equals("1")) {
                            continueEyeLogin(true);
                        } else {
                            continueEyeLogin(false);
                        }
                    } else {
                        showAlert(errorTitle, errorRejected, AlertType.ERROR, Alert.FOREVER,
                                returnScreen);
                    }
                }
                break;
        }
    }

    /**
     * Unlike the request methods, which check for null first, this always creates and starts a new
     * worker. It then drops the splash reference and asks for a garbage collection to reclaim it.
     */
    public final void showMainMenu() {
        display.setCurrent(buildMainMenu());
        worker = new SnapshotRequestThread(this, buildLoadingScreen());
        worker.start();
        splashScreen = null;
        System.gc();
    }

    /**
     * Every request method follows the same steps: make sure the worker exists, show the loading
     * screen, set the URL and mode, then signal the worker.
     */
    private void requestLoginWithPassword() {
        if (worker == null) {
            worker = new SnapshotRequestThread(this, buildLoadingScreen());
            worker.start();
        }
        display.setCurrent(buildLoadingScreen());
        worker.setRequest(loginUrl(), 4);
        worker.signalRequest();
    }

    /**
     * Built once; the version line joins midletVersion with the microedition.platform system
     * property.
     */
    private Form buildAboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form("Phone StreamFX");

            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);

            StringBuffer version = new StringBuffer();
            version.append(" Version ");
            version.append(midletVersion);
            version.append(". ");
            version.append(System.getProperty("microedition.platform"));
            StringItem versionLabel = new StringItem("Phone StreamFX", version.toString());
            aboutForm.append(versionLabel);
            StringItem copyright = new StringItem("Copyright ", appTitle);
            aboutForm.append(copyright);
        }
        return aboutForm;
    }

    private Form buildEyePasswordForm() {
        if (eyePasswordForm == null) {
            eyePasswordForm = new Form("Phone StreamFX");

            eyePasswordForm.addCommand(backCommand);
            eyePasswordForm.addCommand(loginCommand);
            eyePasswordForm.setCommandListener(this);

            eyePasswordForm.append(buildEyePasswordField());
        }
        return eyePasswordForm;
    }

    private Form buildCtmPasswordForm() {
        if (ctmPasswordForm == null) {
            ctmPasswordForm = new Form("Phone StreamFX");

            ctmPasswordForm.addCommand(backCommand);
            ctmPasswordForm.addCommand(loginCommand);
            ctmPasswordForm.setCommandListener(this);

            ctmPasswordForm.append(buildCtmPasswordField());
        }
        return ctmPasswordForm;
    }

    /**
     * A new List is built on every call and stored in pageList. With one page the whole camNames
     * array is shown. Otherwise rows start at (currentPage - 1) * 20: for 45 cameras, pages 1 and
     * 2 hold 20 rows each, and page 3 starts at 40 and holds 45 - 40 = 5. With no cameras
     * pageCount is 0, and the else branch gives an empty page.
     */
    private List buildPageList() {
        int startIndex = 0;
        int itemCount = 0;
        String[] page;
        if (pageCount == 1) {
            page = camNames;
        } else {
            startIndex = ((currentPage * 20) - 20);
            if ((currentPage * 20) > totalCams) {
                itemCount = totalCams - ((currentPage * 20) - 20);
                page = new String[itemCount];
            } else {
                itemCount = 20;
                page = new String[20];
            }
            for (int i = 0; i < itemCount; i++) {
                page[i] = camNames[startIndex];
                startIndex++;
            }
        }
        // The title puts currentPage and pageCount between two localised fragments.
        StringBuffer titleBuffer = new StringBuffer();
        titleBuffer.append(Strings.get("Page_"));
        titleBuffer.append(currentPage);
        titleBuffer.append(Strings.get("_of_"));
        titleBuffer.append(pageCount);
        String title = titleBuffer.toString();
        pageList = new List(title, List.IMPLICIT, page, null);
        pageList.addCommand(backCommand);
        pageList.setSelectCommand(selectCommand);
        if (pageCount > 1) {
            pageList.addCommand(nextPageCommand);
            pageList.addCommand(prevPageCommand);
        }
        pageList.setCommandListener(this);
        pageList.setFitPolicy(List.TEXT_WRAP_DEFAULT);
        return pageList;
    }

    private ChoiceGroup buildImageFormatGroup() {
        if (imageFormatGroup == null) {
            String[] values = new String[2];
            values[0] = settingsSmallLabel;
            values[1] = settingsLargeLabel;
            imageFormatGroup = new ChoiceGroup(settingsFormatLabel, Choice.EXCLUSIVE, values, null);
            // Pre-selects the stored format. Because the group is cached this happens only on
            // first build, but Save reads imageFormat back from the same group, so the two stay in
            // step.
            imageFormatGroup.setSelectedIndex(imageFormat, true);
        }
        return imageFormatGroup;
    }

    /**
     * One form is shared by all help texts; deleteAll leaves only the latest message on it.
     */
    private Form buildMessageForm(String message) {
        if (messageForm == null) {
            messageForm = new Form("Phone StreamFX");
            messageForm.addCommand(backCommand);
            messageForm.setCommandListener(this);
        }
        messageForm.deleteAll();
        messageForm.append(message);
        return messageForm;
    }

    private List buildHelpMenu() {
        if (helpMenu == null) {
            String[] items = new String[5];
            items[0] = helpMenuItem1;
            items[1] = helpMenuItem2;
            items[2] = helpMenuItem3;
            items[3] = helpMenuItem4;
            items[4] = helpMenuItem5;
            helpMenu = new List("Phone StreamFX", List.IMPLICIT, items, null);
            helpMenu.addCommand(backCommand);
            helpMenu.setSelectCommand(selectCommand);
            helpMenu.setCommandListener(this);
            helpMenu.setFitPolicy(List.TEXT_WRAP_DEFAULT);
        }
        return helpMenu;
    }

    /**
     * The form is created once; later calls clear it and re-append the cached fields, so text
     * typed earlier is still in them. fieldMode 0 adds the username field, while 1 shows the
     * password field only.
     */
    private Form buildLoginForm(int fieldMode) {
        if (loginForm == null) {
            loginForm = new Form("Phone StreamFX");

            loginForm.addCommand(backCommand);
            loginForm.addCommand(loginCommand);
            loginForm.setCommandListener(this);

            if (fieldMode == 0) {
                loginForm.append(buildUsernameField());
            }
            loginForm.append(buildLoginPasswordField());
        } else {
            loginForm.deleteAll();
            if (fieldMode == 0) {
                loginForm.append(buildUsernameField());
            }
            loginForm.append(buildLoginPasswordField());
        }
        return loginForm;
    }

    /**
     * The saved eye password fills the field only if saving was on when the field was first built;
     * the field holds at most 10 characters.
     */
    private TextField buildEyePasswordField() {
        if (eyePasswordField == null) {
            if (savePasswordEnabled == 1) {
                eyePasswordField = new TextField(passwordLabel, savedEyePassword, 10, TextField.PASSWORD);
            } else {
                eyePasswordField = new TextField(passwordLabel, null, 10, TextField.PASSWORD);
            }
        }
        return eyePasswordField;
    }

    private TextField buildCtmPasswordField() {
        if (ctmPasswordField == null) {
            if (savePasswordEnabled == 1) {
                ctmPasswordField = new TextField(passwordLabel, savedCtmPassword, 10, TextField.PASSWORD);
            } else {
                ctmPasswordField = new TextField(passwordLabel, null, 10, TextField.PASSWORD);
            }
        }
        return ctmPasswordField;
    }

    /**
     * Item order must match the index switch for mainMenu in commandAction.
     */
    private List buildMainMenu() {
        if (mainMenu == null) {
            String[] items = new String[6];
            items[0] = "Acmecam Cams";
            items[1] = "CamToMobile";
            items[2] = settingsLabel;
            items[3] = aboutLabel;
            items[4] = helpLabel;
            items[5] = webcamLabel;
            mainMenu = new List("Phone StreamFX", List.IMPLICIT, items, null);
            mainMenu.addCommand(exitCommand);
            mainMenu.setSelectCommand(selectCommand);
            mainMenu.setCommandListener(this);
            mainMenu.setFitPolicy(List.TEXT_WRAP_DEFAULT);
        }
        return mainMenu;
    }

    /**
     * Index 0 is off and 1 is on, so the selected index is stored directly as savePasswordEnabled.
     */
    private ChoiceGroup buildPassToggleGroup() {
        if (passToggleGroup == null) {
            String[] values = new String[2];
            values[0] = settingsOffLabel;
            values[1] = settingsOnLabel;
            passToggleGroup = new ChoiceGroup(settingsPassLabel, Choice.EXCLUSIVE, values, null);
            passToggleGroup.setSelectedIndex(savePasswordEnabled, true);
        }
        return passToggleGroup;
    }

    /**
     * A masked field of up to 50 characters, shared by both variants of the login form.
     */
    private TextField buildLoginPasswordField() {
        if (loginPasswordField == null) {
            loginPasswordField = new TextField(passwordLabel, null, 50, TextField.PASSWORD);
        }
        return loginPasswordField;
    }

    private Form buildSettingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form("Phone StreamFX");


            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);

            settingsForm.append(buildPassToggleGroup());
            settingsForm.append(buildImageFormatGroup());
        }
        return settingsForm;
    }

    private List buildCamSourceMenu() {
        if (camSourceMenu == null) {
            String[] items = new String[2];
            items[0] = "My Cams";
            items[1] = "Public Cams";
            camSourceMenu = new List("Phone StreamFX", List.IMPLICIT, items, null);
            camSourceMenu.addCommand(backCommand);
            camSourceMenu.setSelectCommand(selectCommand);
            camSourceMenu.setCommandListener(this);
            camSourceMenu.setFitPolicy(List.TEXT_WRAP_DEFAULT);
        }
        return camSourceMenu;
    }

    private List buildWorldCamMenu() {
        if (worldCamMenu == null) {
            String[] items = new String[2];
            items[0] = "My Cams";
            items[1] = "World Cams";
            worldCamMenu = new List("Phone StreamFX", List.IMPLICIT, items, null);
            worldCamMenu.addCommand(backCommand);
            worldCamMenu.setSelectCommand(selectCommand);
            worldCamMenu.setCommandListener(this);
            worldCamMenu.setFitPolicy(List.TEXT_WRAP_DEFAULT);
        }
        return worldCamMenu;
    }

    private TextField buildUsernameField() {
        if (usernameField == null) {
            usernameField = new TextField("Username", null, 50, TextField.ANY);
        }
        return usernameField;
    }

    /**
     * One loading canvas whose only command is Cancel, which commandAction handles by cancelling
     * the worker's request.
     */
    private SpinnerCanvas buildLoadingScreen() {
        if (loadingScreen == null) {
            loadingScreen = new SpinnerCanvas();
            loadingScreen.addCommand(cancelCommand);
            loadingScreen.setCommandListener(this);
        }
        return loadingScreen;
    }

    private Form buildWebcamInfoForm() {
        if (webcamInfoForm == null) {
            webcamInfoForm = new Form("Phone StreamFX");
            webcamInfoForm.addCommand(backCommand);
            webcamInfoForm.setCommandListener(this);
            webcamInfoForm.append(webcamText);
        }
        return webcamInfoForm;
    }

    /**
     * Neither this nor requestEyeCam sets returnScreen. Cancel therefore goes to whichever screen
     * it last held: the source menu set by startLoad, or the page list if a login form was shown
     * first.
     */
    private void requestInitCam() {
        if (worker == null) {
            worker = new SnapshotRequestThread(this, buildLoadingScreen());
            worker.start();
        }
        display.setCurrent(buildLoadingScreen());
        worker.setRequest(initCamUrl(), 2);
        worker.signalRequest();
    }

    private void requestEyeCam(boolean useJpeg) {
        if (worker == null) {
            worker = new SnapshotRequestThread(this, buildLoadingScreen());
            worker.start();
        }
        display.setCurrent(buildLoadingScreen());
        worker.setRequest(initEyeCamUrl(useJpeg), 2);
        worker.signalRequest();
    }

    /**
     * Modes 1 and 3 load camToMobileUrl lists (with the login ID, or the fixed ID 1) and set
     * listMode 1. Modes 2 and 4 load eyeSpyUrl lists (the public one, or one chosen by PIN) and
     * set listMode 2. Every list request uses worker mode 1, and an unknown mode clears currentUrl
     * and returnScreen and sends nothing.
     */
    private void startLoad(int loadMode) {
        System.out.println("loading called");
        if (worker == null) {
            worker = new SnapshotRequestThread(this, buildLoadingScreen());
            worker.start();
        }
        switch (loadMode) {
            case 1:
                currentUrl = streamListUrl();
                returnScreen = buildWorldCamMenu();
                listMode = 1;
                break;
            case 2:
                currentUrl = eyeStreamListUrl();
                returnScreen = buildCamSourceMenu();
                listMode = 2;
                break;
            case 3:
                currentUrl = defaultStreamListUrl();
                returnScreen = buildWorldCamMenu();
                listMode = 1;
                break;
            case 4:
                currentUrl = userListUrl();
                returnScreen = buildCamSourceMenu();
                listMode = 2;
                break;
            default:
                currentUrl = null;
                returnScreen = null;
                break;
        }
        if (currentUrl != null) {
            display.setCurrent(buildLoadingScreen());
            worker.setRequest(currentUrl, 1);
            worker.signalRequest();
        }
    }

    /**
     * Reads every record into a string. Slots 0 to 3 hold the save flag, the eye password, the
     * stream password and the image format, the same order saveSettings writes. An empty store, or
     * any RecordStoreException, falls back to saving off, empty passwords and format 0. Opening
     * with create set to true makes an empty store on first run.
     */
    private void loadSettings() {
        RecordStore settingsDB = null;
        try {
            settingsDB = RecordStore.openRecordStore("settings", true);
            byte[] temp = null;
            String[] settings = new String[settingsDB.getNumRecords()];
            if (settingsDB.getNumRecords() == 0) {
                savePasswordEnabled = 0;
                savedEyePassword = "";
                savedCtmPassword = "";
                imageFormat = 0;
            } else {
                for (int i = 0; i < settings.length; i++) {
                    // Record ids in a record store start at 1, hence i + 1 for slot i.
                    temp = new byte[settingsDB.getRecordSize(i + 1)];
                    settingsDB.getRecord(i + 1, temp, 0);
                    settings[i] = new String(temp);
                }
                savePasswordEnabled = StringUtil.parseInt(settings[0]);
                savedEyePassword = settings[1];
                savedCtmPassword = settings[2];
                imageFormat = StringUtil.parseInt(settings[3]);
            }
        } catch (RecordStoreException ex) {
            System.out.println(ex.getMessage());
            savePasswordEnabled = 0;
            savedEyePassword = "";
            savedCtmPassword = "";
            imageFormat = 0;
        } finally {
            // The store is closed in finally on every path; a failed close is ignored because the
            // values are already in the statics.
            if (settingsDB != null) {
                try {
                    settingsDB.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                settingsDB = null;
            }
        }
    }

    /**
     * Loads the bundled image only while thumbnail is still null; if the resource cannot be read,
     * thumbnail stays null.
     */
    private void loadThumbnail() {
        if (thumbnail == null) {
            try {
                thumbnail = Image.createImage("/thumb.png");
            } catch (IOException ex) {
                thumbnail = null;
            }
        }
    }

    /**
     * The displayable passed in becomes returnScreen, so cancelling the login from the loading
     * screen returns to the form that started it.
     */
    private void requestStreamLogin(Displayable listReturnScreen) {
        if (worker == null) {
            worker = new SnapshotRequestThread(this, buildLoadingScreen());
            worker.start();
        }
        returnScreen = listReturnScreen;
        display.setCurrent(buildLoadingScreen());
        worker.setRequest(streamLoginUrl(), 3);
        worker.signalRequest();
    }

    /**
     * Field 0 is skipped, field 1 is the camera count, and then name and record alternate. For a
     * count of 2, fields 2 and 3 fill camNames[0] and camIds[0], and fields 4 and 5 fill
     * camNames[1] and camIds[1].
     */
    private void parseCamList(String camList) {
        int pos = 0;
        String[] fields = StringUtil.split(camList, "||", 2);
        pos++; // the first field is not used

        totalCams = StringUtil.parseInt(fields[pos]);
        currentPage = 1;
        // The page count is rounded up: 45 cameras give 45 / 20 = 2, plus 1 for the remainder of
        // 5, so 3 pages.
        pageCount = Math.abs(totalCams / 20);
        if (!((totalCams % 20) == 0)) {
            pageCount++;
        }
        pos++;

        camNames = new String[totalCams];
        camIds = new String[totalCams];
        for (int i = 0; i < totalCams; i++) {
            camNames[i] = fields[pos];
            pos++;
            camIds[i] = fields[pos];
            pos++;
        }
    }

    /**
     * Stops and drops the worker, then saves settings before destroying. Saved passwords and
     * format changes from this session reach the record store only on this path.
     */
    public void exitApp() {
        if (worker != null) {
            worker.stopThread();
            worker = null;
        }
        saveSettings();
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * An empty store gets four new records in the order loadSettings reads them; otherwise records
     * 1 to 4 are overwritten in place. Record store failures are ignored.
     */
    private void saveSettings() {
        RecordStore settingsDB = null;
        byte[] temp = null;
        int recordNumber = 0;
        try {
            settingsDB = RecordStore.openRecordStore("settings", true);
            if (settingsDB.getNumRecords() == 0) {
                temp = Integer.toString(savePasswordEnabled).getBytes();
                settingsDB.addRecord(temp, 0, temp.length);
                temp = savedEyePassword.getBytes();
                settingsDB.addRecord(temp, 0, temp.length);
                temp = savedCtmPassword.getBytes();
                settingsDB.addRecord(temp, 0, temp.length);
                temp = Integer.toString(imageFormat).getBytes();
                settingsDB.addRecord(temp, 0, temp.length);
            } else {
                recordNumber = 1;
                temp = Integer.toString(savePasswordEnabled).getBytes();
                settingsDB.setRecord(recordNumber, temp, 0, temp.length);
                recordNumber++;
                temp = savedEyePassword.getBytes();
                settingsDB.setRecord(recordNumber, temp, 0, temp.length);
                recordNumber++;
                temp = savedCtmPassword.getBytes();
                settingsDB.setRecord(recordNumber, temp, 0, temp.length);
                recordNumber++;
                temp = Integer.toString(imageFormat).getBytes();
                settingsDB.setRecord(recordNumber, temp, 0, temp.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            if (settingsDB != null) {
                try {
                    settingsDB.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                settingsDB = null;
            }
        }
    }

    /**
     * Static so it can be called without an instance. A duration of Alert.FOREVER keeps the alert
     * until the user dismisses it, after which the display switches to nextDisplayable.
     */
    public static void showAlert(String title, String text, AlertType type,
            int duration, Displayable nextDisplayable) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(duration);
        display.setCurrent(alert, nextDisplayable);
    }
}
