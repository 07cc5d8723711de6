/*
 * Checks Json, a wrapper whose parse returns an Either: a Left error for malformed or non-object
 * text, and a Right value otherwise. Its getters return Maybe none, or an empty list, instead of
 * failing when a key is missing, null, empty or of the wrong kind. getCanonicalText renders a
 * nested value with sorted keys and without null members.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    /**
     * getRightOrThrow makes a broken fixture fail the test at once instead of producing a Left
     * that later assertions would misread.
     */
    private static Json parse(String text) {
        return Json.parse(text).getRightOrThrow();
    }

    @Test
    public void parseReturnsLeftForMalformedInput() {
        // A top-level array is rejected just like broken text and empty input, so parse accepts
        // only an object.
        for (String text : new String[] {"{", "[1]", "not json", ""}) {
            final Either<Error, Json> result = Json.parse(text);
            assertTrue(text, result.isLeft());
            assertTrue(result.getLeft().message.startsWith("Failed to parse JSON"));
        }
    }

    @Test
    public void canonicalTextSortsKeysDropsNullMembersAndKeepsNullElements() {
        // Keys sort by character code, so "B" comes before "a". The null member c is dropped,
        // while the null inside the array stays. The escaped quote is written back escaped.
        final Json json = parse("{\"v\":{\"b\":1,\"a\":true,\"c\":null,\"B\":[null,\"x\",{\"z\":2,\"y\":\"q\\\"\"}]}}");
        assertEquals(Maybe.of("{\"B\":[null,\"x\",{\"y\":\"q\\\"\",\"z\":2}],\"a\":true,\"b\":1}"),
                json.getCanonicalText("v"));
    }

    @Test
    public void canonicalTextIsNoneForMissingOrNullKey() {
        final Json json = parse("{\"n\":null}");
        // A member whose value is JSON null reads the same as a missing key.
        assertTrue(json.getCanonicalText("n").isNone());
        assertTrue(json.getCanonicalText("missing").isNone());
    }

    @Test
    public void emptyStringReadsAsAbsent() {
        final Json json = parse("{\"e\":\"\",\"s\":\"x\"}");
        // An empty string counts as absent, just like a missing key.
        assertTrue(json.getString("e").isNone());
        assertEquals(Maybe.of("x"), json.getString("s"));
        // The overload taking a supplier turns absence into a Left that carries the supplied
        // error.
        assertEquals("missing", json.getString("e", () -> Error.of("missing")).getLeft().message);
    }

    @Test
    public void listsDropEmptyStringsAndNonObjects() {
        final Json json = parse("{\"s\":[\"a\",\"\",\"b\"],\"o\":[{\"k\":1},2,\"x\",{\"k\":2}],\"n\":3}");
        assertEquals(Arrays.asList("a", "b"), json.getStringList("s"));
        // A key whose value is not an array gives an empty list rather than an error.
        assertEquals(Collections.emptyList(), json.getStringList("n"));
        // The number 2 and the string "x" are not objects and are dropped, so the second element
        // left is {"k":2}.
        assertEquals(2, json.getObjectArray("o").size());
        assertEquals(Maybe.of(2), json.getObjectArray("o").get(1).getInt("k"));
    }

    @Test
    public void numericGettersGiveNoneForUnconvertibleValues() {
        // "t" holds text that is not numeric and "o" holds an object, so each getter that asks for
        // another kind gets none.
        final Json json = parse("{\"t\":\"abc\",\"o\":{}}");
        assertTrue(json.getLong("t").isNone());
        assertTrue(json.getInt("missing").isNone());
        assertTrue(json.getBoolean("o").isNone());
        assertTrue(json.getObject("t").isNone());
    }
}
