package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Text, number, byte and file helpers.
 *
 * Printer text is kept as a "byte string": one char per byte, the char's low 8 bits being the
 * byte in the printer's code page. {@link #convert} moves text between such byte strings and
 * ordinary (Unicode) strings, {@link #toBytes} turns a byte string into bytes.
 */
public final class TextUtils {

    /**
     * Code pages of printer text. UTF8 stands for an ordinary Java (Unicode) string.
     */
    public enum Charset {
        UTF8, LATINII, MAZOVIA, WINDOWS
    }

    public static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** Polish letters and their codes in the Mazovia code page; other characters are ASCII. */
    private static final String MAZOVIA_CHARS = "ĄĆĘŁŃÓŚŹŻąćęłńóśźż";
    private static final int[] MAZOVIA_CODES = {
            0x8F, 0x95, 0x90, 0x9C, 0xA5, 0xA3, 0x98, 0xA0, 0xA1,
            0x86, 0x8D, 0x91, 0x92, 0xA4, 0xA2, 0x9E, 0xA6, 0xA7};

    private static final Random random = new Random();

    private TextUtils() {
    }

    // ---- tokens: delim is a set of delimiter characters, empty tokens are skipped ----

    /**
     * Token n (from 0) of text split at any of the characters in delim, or def when there are
     * fewer tokens.
     */
    public static String getTokenOrDefault(String text, int n, String delim, String def) {
        StringTokenizer tokens = new StringTokenizer(text, delim);
        for (int i = 0; tokens.hasMoreTokens(); i++) {
            String token = tokens.nextToken();
            if (i == n)
                return token;
        }
        return def;
    }

    /**
     * Token n (from 0), or "" when there are fewer tokens.
     */
    public static String getToken(String text, int n, String delim) {
        return getTokenOrDefault(text, n, delim, "");
    }

    /**
     * The number of tokens, so the last one is getToken(text, countTokens(text, delim) - 1, delim).
     */
    public static int countTokens(String text, String delim) {
        return new StringTokenizer(text, delim).countTokens();
    }

    /**
     * Text split at each match of the regular expression (as String.split).
     */
    public static String[] split(String text, String regex) {
        return text.split(regex);
    }

    // ---- padding and fitting to a column width ----

    /**
     * Text right-aligned in width: filled with c on the left. Longer text is returned whole.
     */
    public static String padLeft(String text, int width, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++)
            sb.append(c);
        return sb.append(text).toString();
    }

    public static String padLeft(String text, int width) {
        return padLeft(text, width, ' ');
    }

    /**
     * Text left-aligned in width: filled with c on the right. Longer text is returned whole.
     */
    public static String padRight(String text, char c, int width) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width)
            sb.append(c);
        return sb.toString();
    }

    /**
     * Text cut to at most max characters, then filled with c on the right to min characters;
     * fit("", 5, 5, '-') gives "-----".
     */
    public static String fit(String text, int min, int max, char c) {
        return padRight(truncate(text, max), c, min);
    }

    public static String padRight(String text, int min, int max, char c) {
        return fit(text, min, max, c);
    }

    /**
     * Text centred in width with c on both sides (the odd one on the right). Longer text is
     * returned whole.
     */
    public static String center(String text, int width, char c) {
        return padRight(padLeft(text, text.length() + (width - text.length()) / 2, c), c, width);
    }

    /**
     * At most the first length characters of text.
     */
    public static String truncate(String text, int length) {
        return text.length() <= length ? text : text.substring(0, length);
    }

    public static String limitLength(String text, int length) {
        return truncate(text, length);
    }

    public static String adjustToLength(String text, int length) {
        return truncate(text, length);
    }

    // ---- splitting into lines ----

    /**
     * Text broken into lines of at most width characters, at the last space that fits; a word
     * longer than a line is cut. Line breaks in the text are kept as ordinary characters.
     */
    public static String[] wrap(String text, int width) {
        ArrayList<String> lines = new ArrayList<>();
        String rest = text;
        while (rest.length() > width) {
            int cut = rest.lastIndexOf(' ', width);
            if (cut <= 0) {
                lines.add(rest.substring(0, width));
                rest = rest.substring(width);
            } else {
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut + 1);
            }
        }
        lines.add(rest);
        return lines.toArray(new String[0]);
    }

    /**
     * Text cut into pieces of length characters (the last may be shorter); none for "".
     */
    public static String[] splitEvery(String text, int length) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += length)
            parts.add(text.substring(i, Math.min(text.length(), i + length)));
        return parts.toArray(new String[0]);
    }

    public static String[] splitByLength(String text, int length) {
        return splitEvery(text, length);
    }

    public static String[] splitIntoChunks(String text, int length) {
        return splitEvery(text, length);
    }

    // ---- joining ----

    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    public static String join(String separator, int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String joinInts(String separator, int[] values) {
        return join(separator, values);
    }

    /**
     * The parts separated by single spaces.
     */
    public static String joinStrings(String[] parts) {
        return join(" ", parts);
    }

    /**
     * First and last name separated by a space; a null or empty part is left out.
     */
    public static String joinNames(String firstName, String familyName) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{firstName, familyName}) {
            if (part == null || part.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(part);
        }
        return sb.toString();
    }

    // ---- character tests ----

    /**
     * True when every character of text is one of chars.
     */
    public static boolean consistsOf(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) < 0)
                return false;
        }
        return true;
    }

    // ---- stored text ----

    /**
     * Text read back from storage: "" for null, otherwise in Unicode composed form.
     */
    public static String normalize(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    /**
     * A path with both '/' and '\' as separators written with separator.
     */
    public static String normalize(String path, String separator) {
        return path.replace("\\", "/").replace("/", separator);
    }

    /**
     * Text of a stored description row; "" for null.
     */
    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    // ---- numbers ----

    /**
     * The integer in text (surrounding spaces allowed), or def when there is none.
     */
    public static int parseInt(String text, int def) {
        if (text == null)
            return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseIntOrDefault(String text, int def) {
        return parseInt(text, def);
    }

    public static int toInt(String text, int def) {
        return parseInt(text, def);
    }

    public static long parseLong(String text, long def) {
        if (text == null)
            return def;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A random number from 0 to bound - 1.
     */
    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    // ---- code pages and bytes ----

    /**
     * Text from one code page to another; see the class comment. Characters the target code page
     * lacks become '?'.
     */
    public static String convert(String text, Charset from, Charset to) {
        String unicode = from == Charset.UTF8 ? text : decodeBytes(toBytes(text), from);
        return to == Charset.UTF8 ? unicode : bytesToString(encodeBytes(unicode, to));
    }

    public static String convertCharset(String text, Charset from, Charset to) {
        return convert(text, from, to);
    }

    private static String javaName(Charset charset) {
        return charset == Charset.LATINII ? "ISO-8859-2" : "windows-1250";
    }

    private static String decodeBytes(byte[] bytes, Charset charset) {
        if (charset == Charset.MAZOVIA) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                int code = b & 0xFF;
                char c = code < 0x80 ? (char) code : '?';
                for (int i = 0; i < MAZOVIA_CODES.length; i++) {
                    if (MAZOVIA_CODES[i] == code)
                        c = MAZOVIA_CHARS.charAt(i);
                }
                sb.append(c);
            }
            return sb.toString();
        }
        try {
            return new String(bytes, javaName(charset));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encodeBytes(String text, Charset charset) {
        if (charset == Charset.MAZOVIA) {
            byte[] bytes = new byte[text.length()];
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int polish = MAZOVIA_CHARS.indexOf(c);
                bytes[i] = (byte) (polish >= 0 ? MAZOVIA_CODES[polish] : c < 0x80 ? c : '?');
            }
            return bytes;
        }
        try {
            return text.getBytes(javaName(charset));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bytes of a byte string (the low 8 bits of each char).
     */
    public static byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) text.charAt(i);
        return bytes;
    }

    /**
     * A byte string of the bytes up to the first 0 byte, without surrounding spaces.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b == 0)
                break;
            sb.append((char) (b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * length bytes of data from start.
     */
    public static byte[] subArray(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    // ---- waiting ----

    /**
     * Waits ms milliseconds; an interrupt only ends the wait early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the callers poll, so they simply look again
        }
    }

    // ---- files ----

    public static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }

    /**
     * Copies the folder with everything in it; to and its subfolders are created as needed.
     */
    public static void copyDirectory(File from, File to) throws IOException {
        if (!to.isDirectory() && !to.mkdirs())
            throw new IOException("Cannot create " + to.getAbsolutePath());
        File[] files = from.listFiles();
        if (files == null)
            throw new IOException("Cannot read " + from.getAbsolutePath());
        for (File file : files) {
            if (file.isDirectory())
                copyDirectory(file, new File(to, file.getName()));
            else
                copyFile(file, new File(to, file.getName()));
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        file.delete();
    }

    public static void deleteDirectory(File dir) {
        deleteRecursive(dir);
    }

    /**
     * The name without its extension: "photo.png" gives "photo".
     */
    public static String getBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * The extension without the dot: "photo.png" gives "png", a name without one gives "".
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * Renames the file in its folder to the same base name with the given extension.
     */
    public static void renameExtension(File file, String extension) {
        file.renameTo(new File(file.getParentFile(), getBaseName(file.getName()) + "." + extension));
    }

    /**
     * A size for people: "512 B", "1.5 KB", "2.0 MB", "1.2 GB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
