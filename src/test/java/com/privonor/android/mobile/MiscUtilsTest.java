/*
 * Pins down MiscUtils' ISO-8601 parser and its number parsers, all of which report failure as
 * Maybe none instead of throwing. Expected millis come from java.time, through the millis helper
 * or by converting a LocalDateTime. The parser is therefore checked against a separate calendar
 * implementation rather than against hand-computed numbers. The cases cover surrounding
 * whitespace, lowercase separators, a missing offset, signed offsets with and without a colon,
 * fraction digits, dates across years 0 to 9999, and out-of-range or malformed fields.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {
    /**
     * Reference conversion: java.time applies the offset in the text and gives epoch milliseconds.
     */
    private static long millis(String isoOffsetDateTime) {
        return OffsetDateTime.parse(isoOffsetDateTime).toInstant().toEpochMilli();
    }

    @Test
    public void parseIso8601MillisReadsUtcForms() {
        // Surrounding whitespace, including a newline, is trimmed, and the epoch start gives 0.
        assertEquals(Maybe.of(0L), MiscUtils.parseIso8601Millis(" 1970-01-01T00:00:00Z\n"));
        // Lowercase t and z are accepted, and one second before the epoch gives -1000, so results
        // before 1970 come out negative.
        assertEquals(Maybe.of(-1000L), MiscUtils.parseIso8601Millis("1969-12-31t23:59:59z"));
        // No offset is read as UTC; a space may separate date and time.
        assertEquals(Maybe.of(millis("2024-02-29T12:34:56Z")),
                MiscUtils.parseIso8601Millis("2024-02-29 12:34:56"));
    }

    @Test
    public void parseIso8601MillisSubtractsOffsets() {
        // +02:00 is two hours ahead of UTC, so 12:00 local becomes 10:00 UTC.
        assertEquals(Maybe.of(millis("2024-03-10T10:00:00Z")),
                MiscUtils.parseIso8601Millis("2024-03-10T12:00:00+02:00"));
        // An offset without a colon is accepted; at -0330, 12:00 local plus 3h30 gives 15:30 UTC.
        assertEquals(Maybe.of(millis("2024-03-10T15:30:00Z")),
                MiscUtils.parseIso8601Millis("2024-03-10T12:00:00-0330"));
    }

    @Test
    public void parseIso8601MillisKeepsFirstThreeFractionDigits() {
        final long base = millis("2024-01-01T00:00:00Z");
        // ".5" is scaled to 500 ms, not read as 5 ms.
        assertEquals(Maybe.of(base + 500), MiscUtils.parseIso8601Millis("2024-01-01T00:00:00.5Z"));
        // Only the first three fraction digits count; the rest are dropped.
        assertEquals(Maybe.of(base + 123), MiscUtils.parseIso8601Millis("2024-01-01T00:00:00.123456Z"));
    }

    @Test
    public void parseIso8601MillisMatchesProlepticGregorianCalendar() {
        // Covers years 0000..9999 (the era floor division for year 0 January/February included).
        for (LocalDateTime t = LocalDateTime.of(0, 1, 1, 6, 7, 8);
             t.getYear() <= 9999; t = t.plusDays(17)) {
            // %04d pads early years, so year 5 is written as 0005.
            final String text = String.format("%04d-%02d-%02dT06:07:08Z",
                    t.getYear(), t.getMonthValue(), t.getDayOfMonth());
            assertEquals(text, Maybe.of(t.toInstant(ZoneOffset.UTC).toEpochMilli()),
                    MiscUtils.parseIso8601Millis(text));
        }
    }

    @Test
    public void parseIso8601MillisRejectsImpossibleAndMalformedInput() {
        // Each entry breaks one rule: a day that does not exist, an hour of 24, a minute or second
        // of 60, a date without a time, a one-digit offset, text that is not a date, empty input
        // or null.
        final String[] rejected = {
                "2023-02-29T00:00:00Z", // not a leap year
                "1900-02-29T00:00:00Z", // century, not a leap year
                "2024-04-31T00:00:00Z",
                "2024-13-01T00:00:00Z",
                "2024-00-10T00:00:00Z",
                "2024-01-00T00:00:00Z",
                "2024-01-01T24:00:00Z",
                "2024-01-01T23:60:00Z",
                "2024-01-01T23:59:60Z",
                "2024-01-01",
                "2024-01-01T00:00:00+2",
                "garbage",
                "",
                null,
        };
        for (String value : rejected) {
            assertTrue(String.valueOf(value), MiscUtils.parseIso8601Millis(value).isNone());
        }
        // 2000 is divisible by 400, so February 29 exists, unlike in 1900.
        assertEquals(Maybe.of(millis("2000-02-29T00:00:00Z")),
                MiscUtils.parseIso8601Millis("2000-02-29T00:00:00Z"));
    }

    @Test
    public void parseLongAndParseIntRejectInsteadOfThrowing() {
        // A leading space, a decimal point, letters and 2^63 (one past Long.MAX_VALUE) are
        // rejected by both parsers.
        for (String value : new String[] {null, "", " 1", "1.5", "abc", "9223372036854775808"}) {
            assertTrue(String.valueOf(value), MiscUtils.parseLong(value).isNone());
            assertTrue(String.valueOf(value), MiscUtils.parseInt(value).isNone());
        }
        // In range for long but not for int.
        assertEquals(Maybe.of(2147483648L), MiscUtils.parseLong("2147483648"));
        // 2^31 fits in a long but is one past Integer.MAX_VALUE.
        assertTrue(MiscUtils.parseInt("2147483648").isNone());
        assertEquals(Maybe.of(-7), MiscUtils.parseInt("-7"));
    }
}
