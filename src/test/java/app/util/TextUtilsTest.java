package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtilsTest {

    @Test
    public void tokensAreSplitAtAnyDelimiterAndCountedFromZero() {
        String status = "#S1;0;2;3/4/5/";
        assertEquals("#S1", TextUtils.getToken(status, 0, ";/"));
        assertEquals("3", TextUtils.getToken(status, 3, ";/"));
        // the count is the number of tokens, so the last two are count-2 and count-1
        int count = TextUtils.countTokens(status, ";/");
        assertEquals(6, count);
        assertEquals("4", TextUtils.getToken(status, count - 2, ";/"));
        assertEquals("5", TextUtils.getToken(status, count - 1, ";/"));
        assertEquals("", TextUtils.getToken(status, 9, ";/"));
        assertEquals("x", TextUtils.getTokenOrDefault(status, 9, ";/", "x"));
    }

    @Test
    public void paddingAndFitting() {
        assertEquals("  7", TextUtils.padLeft("7", 3, ' '));
        assertEquals("1234", TextUtils.padLeft("1234", 3, ' '));
        assertEquals("ab  ", TextUtils.padRight("ab", ' ', 4));
        assertEquals("-----", TextUtils.fit("", 5, 5, '-'));
        assertEquals("abc", TextUtils.fit("abcdef", 3, 3, ' '));
        assertEquals("ab ", TextUtils.padRight("ab", 3, 3, ' '));
        assertEquals("  - 2 -  ", TextUtils.center("- 2 -", 9, ' '));
        assertEquals(" - ", TextUtils.center("-", 3, ' '));
        assertEquals("abc", TextUtils.truncate("abcdef", 3));
    }

    @Test
    public void wrapBreaksAtSpacesAndCutsLongWords() {
        assertArrayEquals(new String[]{"ala ma", "kota"}, TextUtils.wrap("ala ma kota", 6));
        assertArrayEquals(new String[]{"abcd", "ef"}, TextUtils.wrap("abcdef", 4));
        assertArrayEquals(new String[]{"short"}, TextUtils.wrap("short", 10));
    }

    @Test
    public void splitEveryCutsIntoFixedPieces() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 600; i++)
            text.append('x');
        String[] rows = TextUtils.splitByLength(text.toString(), 255);
        assertEquals(3, rows.length);
        assertEquals(90, rows[2].length());
        assertEquals(0, TextUtils.splitEvery("", 255).length);
    }

    @Test
    public void numbersFallBackToTheDefault() {
        assertEquals(7, TextUtils.parseInt("07", 0));
        assertEquals(0, TextUtils.parseInt("abc", 0));
        assertEquals(-1, TextUtils.parseIntOrDefault(null, -1));
        assertEquals(12L, TextUtils.parseLong(" 12 ", 0L));
    }

    @Test
    public void joining() {
        assertEquals("1,2,3", TextUtils.joinInts(",", new int[]{1, 2, 3}));
        assertEquals("a b", TextUtils.joinStrings(new String[]{"a", "b"}));
        assertEquals("a/b/c", TextUtils.join("/", "a", "b", "c"));
        assertEquals("Jan", TextUtils.joinNames("Jan", null));
        assertEquals("Jan Nowak", TextUtils.joinNames("Jan", "Nowak"));
    }

    @Test
    public void codePagesGoThroughByteStrings() {
        String mazovia = TextUtils.convert("Łódź", TextUtils.Charset.UTF8, TextUtils.Charset.MAZOVIA);
        assertArrayEquals(new byte[]{(byte) 0x9C, (byte) 0xA2, 'd', (byte) 0xA6}, TextUtils.toBytes(mazovia));
        String windows = TextUtils.convert("zażółć", TextUtils.Charset.UTF8, TextUtils.Charset.WINDOWS);
        assertEquals("zażółć", TextUtils.convert(windows, TextUtils.Charset.WINDOWS, TextUtils.Charset.UTF8));
        assertEquals("ab", TextUtils.bytesToString(new byte[]{'a', 'b', 0, 'c'}));
        assertArrayEquals(new byte[]{2, 3}, TextUtils.subArray(new byte[]{1, 2, 3, 4}, 1, 2));
    }

    @Test
    public void consistsOf() {
        assertTrue(TextUtils.consistsOf("abc", TextUtils.LETTERS));
        assertFalse(TextUtils.consistsOf("a1", TextUtils.LETTERS));
    }

    @Test
    public void fileNames() {
        assertEquals("photo", TextUtils.getBaseName("photo.PNG"));
        assertEquals("PNG", TextUtils.getExtension("photo.PNG"));
        assertEquals("1.5 KB", TextUtils.formatFileSize(1536));
    }
}
