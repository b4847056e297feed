/*
 * Splits, parses, Base64-encodes, percent-encodes and wraps text for a CLDC phone, building
 * results in Vector and StringBuffer because CLDC has no collections framework. The methods are
 * static and share no state beyond the two constant alphabets. split keeps every field, trailing
 * empty ones included. encode pads with '='. encodeUrl works on UTF-8 bytes. wrapText measures
 * each line with the lcdui Font it is given.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Text helpers for server answers, settings and canvas labels (CLDC 1.1 only). */
public class StringUtil {

    /**
     * Indexed by a 6-bit value from 0 to 63, so each index picks one Base64 character.
     */
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Indexed by a 4-bit value from 0 to 15, giving the upper-case hex digits used in %XX escapes.
     */
    private static final String HEX = "0123456789ABCDEF";

    /** Splits text at every delimiter; empty fields are kept. */
    public static String[] split(String text, String delimiter, int delimiterLength) {
        // delimiterLength must equal delimiter.length(), since it is how far start skips past each
        // match. For example, "a||b" with "||" and 2 gives "a" and "b", while 1 would give "a" and
        // "|b".
        Vector fields = new Vector();
        int start = 0;
        int index = text.indexOf(delimiter);
        while (index != -1) {
            fields.addElement(text.substring(start, index));
            start = index + delimiterLength;
            index = text.indexOf(delimiter, start);
        }
        // The text after the last delimiter is always added. So "0;;" gives "0", "" and "", text
        // with no delimiter gives a one-element array, and "" gives {""}.
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** Returns the number in text, or 0 when it holds none. */
    public static int parseInt(String text) {
        try {
            // Whitespace is dropped first, so " 42 " gives 42. Input such as "", "4a" or a number
            // outside the int range throws NumberFormatException and gives 0 instead.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Returns the Base64 form of text. */
    public static String encode(String text) {
        // Uses the platform's default encoding, unlike encodeUrl, which asks for UTF-8.
        byte[] data = text.getBytes();
        StringBuffer buffer = new StringBuffer();
        // Each pass turns up to three bytes into exactly four characters, so the output length is
        // always a multiple of 4.
        for (int i = 0; i < data.length; i += 3) {
            // Bytes past the end count as zero, so the last real character is still built from the
            // leftover bits.
            int b1 = (i + 1 < data.length) ? data[i + 1] & 0xFF : 0;
            int b2 = (i + 2 < data.length) ? data[i + 2] & 0xFF : 0;
            // The & 0xFF turns a byte above 127 into 128..255; without it, the byte would
            // sign-extend and set the high bits of the other two bytes.
            int triple = ((data[i] & 0xFF) << 16) | (b1 << 8) | b2;
            buffer.append(BASE64.charAt((triple >> 18) & 63));
            buffer.append(BASE64.charAt((triple >> 12) & 63));
            // Trace for "u:pw" (4 bytes): the first pass gives "dTpw". The second pass has only
            // 'w' (0x77), giving triple 0x770000, then 29 → 'd' and 48 → 'w', followed by two '='
            // for the missing bytes, so the result is "dTpwdw==".
            buffer.append((i + 1 < data.length) ? BASE64.charAt((triple >> 6) & 63) : '=');
            buffer.append((i + 2 < data.length) ? BASE64.charAt(triple & 63) : '=');
        }
        return buffer.toString();
    }

    /** Returns text as a URL query value: UTF-8 bytes other than letters, digits and -_.~ as %XX. */
    public static String encodeUrl(String text) {
        byte[] data;
        try {
            // Under UTF-8, a character outside ASCII becomes several escapes; for example, é
            // becomes %C3%A9.
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Falls back to the default encoding only when the runtime lacks UTF-8.
            data = text.getBytes();
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0..255, so b >> 4 and b & 15 both stay within the 16 characters of
            // HEX.
            int b = data[i] & 0xFF;
            // Letters, digits and -_.~ pass through unchanged; every other byte is escaped,
            // including space, & and =.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                buffer.append((char) b);
            } else {
                buffer.append('%');
                // Example: '&' is 0x26, so 2 and 6 give "%26". This keeps the server from reading
                // the & as the start of a new parameter.
                buffer.append(HEX.charAt(b >> 4));
                buffer.append(HEX.charAt(b & 15));
            }
        }
        return buffer.toString();
    }

    /** Breaks text at spaces into lines no wider than the given widths. */
    public static String[] wrapText(String text, Font font, int firstLineWidth, int lineWidth) {
        Vector lines = new Vector();
        // Only the first line is limited to firstLineWidth; after the first break, every following
        // line uses lineWidth.
        int maxWidth = firstLineWidth;
        String line = "";
        int start = 0;
        // An empty text never enters the loop and gives an empty array.
        while (start < text.length()) {
            // Words end at single spaces. Two spaces in a row yield an empty word, which keeps the
            // extra space inside the line, while leading spaces are dropped.
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String candidate = (line.length() == 0) ? word : line + " " + word;
            // A break happens only when the line already holds text. So a single word wider than
            // the limit stays whole on its own line.
            if (line.length() > 0 && font.stringWidth(candidate) > maxWidth) {
                lines.addElement(line);
                maxWidth = lineWidth;
                line = word;
            } else {
                line = candidate;
            }
            // After the last word, end equals the length, so start goes one past the end and the
            // loop stops.
            start = end + 1;
        }
        // Adds the unfinished last line, unless the text was empty or only spaces.
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
