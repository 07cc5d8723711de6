/*
 * Tests the pipe string format of image identifiers: key:value parts joined by |, with mode first.
 * File and Drawable must round-trip through toString and Companion.fromString. Text that is null,
 * malformed, of an unknown mode, or missing or mistyping a field must parse to the Empty
 * singleton. Pipe parsing and append rules are pinned down, and equal identifiers must hash alike
 * even when only one of them has cached its string.
 */
package com.privonor.android.payments.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustedWebActivityImageIdentifierTest {
    /**
     * Shorthands for the companion methods that the tests call repeatedly.
     */
    private static TrustedWebActivityImageIdentifier fromString(String text) {
        return TrustedWebActivityImageIdentifier.Companion.fromString(text);
    }

    private static TrustedWebActivityImageIdentifier.Pipe parsePipe(String text) {
        return TrustedWebActivityImageIdentifier.Pipe.Companion.parse(text);
    }

    @Test
    public void fileRoundTripsThroughItsPipeString() {
        final TrustedWebActivityImageIdentifier.File file =
                new TrustedWebActivityImageIdentifier.File(-7, 1_700_000_000_000L, 42L, "ab12");
        // The fields appear in the order mode, path_hash, last_modified, size, content_hash.
        final String text = "mode:file|path_hash:-7|last_modified:1700000000000|size:42|content_hash:ab12";
        assertEquals(text, file.toString());

        final TrustedWebActivityImageIdentifier.File parsed =
                (TrustedWebActivityImageIdentifier.File) fromString(text);
        assertEquals(file, parsed);
        // -7 shows that a negative path hash survives the round trip.
        assertEquals(-7, parsed.getPathHash());
        assertEquals(1_700_000_000_000L, parsed.getLastModified());
        assertEquals(42L, parsed.getSize());
    }

    @Test
    public void drawableRoundTripsThroughItsPipeString() {
        final TrustedWebActivityImageIdentifier.Drawable drawable =
                new TrustedWebActivityImageIdentifier.Drawable(12, "ff");
        assertEquals("mode:drawable|id:12|content_hash:ff", drawable.toString());
        assertEquals(drawable, fromString(drawable.toString()));
        // A different id makes the identifiers unequal, even when the content hash is the same.
        assertNotEquals(drawable, new TrustedWebActivityImageIdentifier.Drawable(13, "ff"));
    }

    @Test
    public void unusableTextResolvesToEmpty() {
        // Each entry fails for its own reason: null text, empty text, empty parts only, the empty
        // mode itself, an unknown mode, a missing id, a non-numeric id, a missing content_hash, a
        // non-numeric size, and a path_hash beyond the int range.
        final String[] texts = {
                null,
                "",
                "|||",
                "mode:empty",
                "mode:unknown|id:1",
                "mode:drawable|content_hash:ff",
                "mode:drawable|id:x|content_hash:ff",
                "mode:file|path_hash:1|last_modified:2|size:3",
                "mode:file|path_hash:1|last_modified:2|size:three|content_hash:h",
                "mode:file|path_hash:99999999999|last_modified:2|size:3|content_hash:h",
        };
        for (String text : texts) {
            // assertSame requires every failure to yield the one Empty instance, not merely an
            // equal value.
            assertSame(String.valueOf(text), TrustedWebActivityImageIdentifier.Empty.INSTANCE, fromString(text));
        }
    }

    @Test
    public void pipeParsingSplitsOnFirstColonAndSkipsUnusableParts() {
        // In this input, the empty part and the parts with no colon or an empty key are dropped.
        // a:b:c splits at its first colon only, e: keeps an empty value, and the later k:2
        // replaces k:1.
        final TrustedWebActivityImageIdentifier.Pipe pipe = parsePipe("mode:m||a:b:c|nocolon|:v|e:|k:1|k:2");
        assertEquals("m", pipe.getMode());
        assertEquals("b:c", pipe.get("a"));
        assertEquals("", pipe.get("e"));
        assertEquals("2", pipe.get("k"));
        assertNull(pipe.get("nocolon"));
        // toString writes back only the parts that were kept, mode first, with k holding its final
        // value 2.
        assertEquals("mode:m|a:b:c|e:|k:2", pipe.toString());
    }

    @Test
    public void appendKeepsTheFirstValueOfAKey() {
        // Unlike parsing, where a later duplicate wins, append ignores a key that is already
        // present.
        final TrustedWebActivityImageIdentifier.Pipe pipe = parsePipe("mode:m").append("k", "1").append("k", "2");
        assertEquals("1", pipe.get("k"));
        assertEquals("mode:m|k:1", pipe.toString());
    }

    @Test
    public void equalIdentifiersHaveEqualHashCodes() {
        final TrustedWebActivityImageIdentifier.Drawable a = new TrustedWebActivityImageIdentifier.Drawable(12, "ff");
        final TrustedWebActivityImageIdentifier.Drawable b = new TrustedWebActivityImageIdentifier.Drawable(12, "ff");
        a.toString(); // only a has built its cached pipe string (equals would build b's too)
        // hashCode must not depend on whether the cached pipe string has been built yet.
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a, b);
    }
}
