/*
 * Holds the English user-interface text in a fixed key-to-text table, filled once by the static
 * block when the class loads, and returns entries through one static lookup. Keys include button
 * labels, numbered error and help entries, settings labels, and short fragments meant to be joined
 * with numbers, such as a page counter. Nothing in the class changes the table after loading.
 */
package unnamed;

import java.util.Hashtable;

/** The English text of the user interface, by key. */
public class Strings {

    /**
     * Raw Hashtable into which only String keys and String values are put, so the cast in get
     * always holds for any key found.
     */
    private static final Hashtable texts = new Hashtable();

    static {
        texts.put("Error", "Error");
        // The numbered error messages share the prefix A_ERR_ and differ only by their last digit,
        // from 1 to 4.
        texts.put("A_ERR_1", "The camera list could not be loaded.");
        texts.put("A_ERR_2", "The camera could not be started.");
        texts.put("A_ERR_3", "Could not connect to the server.");
        texts.put("A_ERR_4", "Login rejected. Check your password.");
        texts.put("Exit", "Exit");
        texts.put("Back", "Back");
        texts.put("Cancel", "Cancel");
        texts.put("Login", "Login");
        texts.put("OK", "OK");
        texts.put("Select", "Select");
        texts.put("Save", "Save");
        texts.put("Next_Page", "Next Page");
        texts.put("Prev_Page", "Prev Page");
        texts.put("Settings", "Settings");
        texts.put("About_Us", "About Us");
        texts.put("Help", "Help");
        texts.put("WEBCAM", "Webcam");
        texts.put("WEBCAM_TEXT", "Phone StreamFX shows live pictures from Acmecam and CamToMobile "
                + "web cameras. Add your own cameras to your Acmecam or CamToMobile account, "
                + "then open them under My Cams with your PIN or password.");
        // Each HELP_MENU title pairs with the HELP_FORM entry of the same number, and each form
        // text opens with its menu title, for example HELP_MENU3 and HELP_FORM3 both start with
        // "Viewing a camera".
        texts.put("HELP_MENU1", "Acmecam Cams");
        texts.put("HELP_MENU2", "CamToMobile");
        texts.put("HELP_MENU3", "Viewing a camera");
        texts.put("HELP_MENU4", "Camera controls");
        texts.put("HELP_MENU5", "Settings");
        texts.put("HELP_FORM1", "Acmecam Cams: Public Cams lists the public cameras. My Cams asks "
                + "for your PIN and lists your own cameras. A camera with a password asks for it first.");
        texts.put("HELP_FORM2", "CamToMobile: World Cams lists the cameras shared by all users. "
                + "My Cams asks for your password once and lists your cameras. A camera may ask "
                + "for its user name and password.");
        texts.put("HELP_FORM3", "Viewing a camera: lists show 20 cameras a page; use Next Page and "
                + "Prev Page. Select a camera to see its live picture. The right soft key (Exit) "
                + "goes back to the list.");
        texts.put("HELP_FORM4", "Camera controls: on cameras that move, 2 and 8 tilt up and down, "
                + "4 and 6 pan left and right, 5 goes home. On Acmecam cameras * zooms out, "
                + "# zooms in, 0 restores, and the left soft key opens the presets.");
        texts.put("HELP_FORM5", "Settings: Save passwords keeps your PIN and password for the next "
                + "start. Image format Large shows a wider picture; scroll it with left and right.");
        texts.put("LANVIREL", "LanviRel");
        texts.put("SETT_PASS", "Save passwords");
        texts.put("SETT_FORMAT", "Image format");
        texts.put("SETT_ON", "On");
        texts.put("SETT_OFF", "Off");
        texts.put("SETT_SMALL", "Small");
        texts.put("SETT_LARGE", "Large");
        texts.put("PASS", "Password");
        // The spaces are part of these fragments, so "Page_", 2, "_of_" and 5 joined in order read
        // "Page 2 of 5".
        texts.put("Page_", "Page ");
        texts.put("_of_", " of ");
        texts.put("sendReq", "Sending request...");
        texts.put("readResp", "Reading response...");
        texts.put("SHUTDOWN", "Closing the camera, please wait...");
        texts.put("STARTUP", "Connecting to the camera, please wait...");
        texts.put("Presets", "Presets");
    }

    /**
     * Returns null for a key that was never put, as Hashtable.get does, and a null key throws
     * NullPointerException.
     */
    public static String get(String key) {
        return (String) texts.get(key);
    }
}
