/*
 * Checks the string, XML, shell, Base64 and message helpers by exact output on fixed inputs; each
 * test stands alone and shares no state.
 */
package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {
    @Test
    public void splitsJoinsAndReplaces() {
        assertArrayEquals(new String[] { "a", "b", "c" },
                          StringUtil.split("  a \tb\nc  "));
        assertEquals(0, StringUtil.split("   ").length);
        // Empty fields between separators are kept, so ",," gives an empty string.
        assertArrayEquals(new String[] { "john", "secret", "", "user" },
                          StringUtil.split("john,secret,,user", ','));
        // A trailing separator yields a trailing empty field.
        assertArrayEquals(new String[] { "a", "" },
                          StringUtil.split("a\n", '\n'));
        assertEquals("a b", StringUtil.join(' ', new String[] { "a", "b" }));
        assertEquals("a, b", StringUtil.join(", ", new String[] { "a", "b" }));
        assertEquals("x&amp;y&amp;", StringUtil.replaceAll("x&y&", "&", "&amp;"));
        // At width 8, "one two" (7 characters) fits on one line, and the blank line survives as an
        // empty string.
        assertArrayEquals(new String[] { "one two", "three", "", "four" },
                          StringUtil.wordWrap("one two three\n\nfour", 8));
    }

    @Test
    public void escapesAndUnescapesJavaStyle() {
        String s = "a\\b\tc\nd\u00e9=";
        String escaped = StringUtil.escape(s);
        assertEquals("a\\\\b\\tc\\nd\\u00E9=", escaped);
        assertEquals(s, StringUtil.unescape(escaped));
        // Escapes that are not Java's keep their backslash for EditProps.
        assertEquals("a\\=b\\:c", StringUtil.unescape("a\\=b\\:c"));
    }

    @Test
    public void escapesAndUnescapesXML() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;",
                     XMLText.escapeXML("<a href=\"x\">&</a>"));
        // Decimal and hex character references are decoded, while the unknown "&bogus;" and the
        // lone "&" pass through unchanged.
        assertEquals("<A & B> \"'\n&bogus; &",
                     XMLText.unescapeXML("&lt;&#65; &amp; &#x42;&gt; &quot;&apos;&#xA;&bogus; &"));
        assertEquals("a b c", XMLText.collapseWhiteSpace("  a \n b\t\tc "));
    }

    @Test
    public void shellExecCapturesOutputErrorAndStatus() throws Exception {
        String[] capture = new String[2];
        // The status is the shell's exit code, and capture receives stdout at index 0 and stderr
        // at index 1.
        int status = SystemUtil.shellExec(
            "echo \"out put\"; echo err >&2; exit 3", null, null, capture);
        assertEquals(3, status);
        assertEquals("out put\n", capture[0]);
        assertEquals("err\n", capture[1]);
    }

    @Test
    public void decodesOnlyBase64() {
        assertEquals("pass", new String(Base64.decode(Base64.encode("pass".getBytes()))));
        // Invalid input decodes to null rather than throwing.
        assertNull(Base64.decode("not base64!"));
    }

    @Test
    public void localizerReplacesArgumentsWithTheirStrings() {
        Localizer localizer = new Localizer(UtilTest.class);
        // A null argument prints as "null", and placeholders with no matching argument stay
        // literal.
        assertEquals("Listening on 22080 with null; {2} and {x} stay.",
                     localizer.msg("port", 22080, null));
        // An unknown key comes back as the key itself.
        assertEquals("missing", localizer.msg("missing"));
    }
}
