/*
 * Small helpers: an error text for a wrong billing connection state, random numbers from zero up
 * to an inclusive end, number parsing that returns none instead of throwing, and an ISO 8601
 * date-time parser. The parser matches the whole trimmed string against one pattern and checks the
 * field ranges. It then turns the date into a day count and adds the time, fraction and offset as
 * milliseconds.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MiscUtils {
  private static final long SECONDS_PER_DAY = 86_400;

  private static final long DAYS_PER_ERA = 146_097;

  /**
   * Days from 0000-03-01 to 1970-01-01 in the March-based count that toEpochDay uses; subtracting
   * it puts 1970-01-01 at day 0.
   */
  private static final long MARCH_FIRST_EPOCH_SHIFT_DAYS = 719_468;

  /**
   * Accepts T, t or a space between date and time, an optional fraction of any length, and an
   * optional Z, z or signed hh[:]mm offset; years must have exactly four digits.
   */
  private static final Pattern ISO_8601 = Pattern.compile(
      "^(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})" +
          "(?:\\.(\\d+))?([Zz]|[+-]\\d{2}:?\\d{2})?$"
  );

  static String buildWrongConnectionStateErrorMessage(
      @Nullable String prefix,
      String expectedState,
      IBillingConnectionState currentState
  ) {
    // hasSentence is true when the stripped prefix ends in punctuation or another symbol. For
    // example, prefix "Failed. " gives "Failed. Wrong connection state (...)", while "Cannot pay"
    // gives "Cannot pay wrong connection state (...)".
    final var hasSentence = NonEmptyString
        .of(prefix)
        .flatMap(nonEmptyPrefix -> NonEmptyString
            .of(nonEmptyPrefix.getString().strip())
            .filter(strippedPrefix -> {
              final var text = strippedPrefix.getString();
              final var lastChar = text.charAt(text.length() - 1);
              return (
                  !Character.isSpaceChar(lastChar) &&
                      !Character.isAlphabetic(lastChar) &&
                      !Character.isDigit(lastChar)
              );
            })
        )
        .isPresent();
    return String.format(
        "%s%srong connection state (expected=%s current=%s)",
        (prefix != null ? prefix : ""),
        (hasSentence ? "W" : " w"),
        expectedState,
        currentState
    );
  }

  /**
   * rangeEnd must be positive, since nextDouble rejects an origin that is not below the bound. The
   * draw never reaches rangeEnd, so values within one ulp of it are snapped to rangeEnd to make
   * the end reachable, and the result is narrowed to float.
   */
  static float randomInclusive(float rangeEnd) {
    final var rangeStart = 0d;
    final var generatedValue = ThreadLocalRandom.current().nextDouble(
        rangeStart,
        rangeEnd
    );
    final var withinUlpOfRangeEnd =
        Math.abs(generatedValue - rangeEnd) <= Math.ulp(rangeEnd);
    return (float) (withinUlpOfRangeEnd ? rangeEnd : generatedValue);
  }

  /**
   * Adding 1L in long arithmetic avoids overflow when rangeEnd is Integer.MAX_VALUE; any negative
   * rangeEnd leaves a bound of zero or less, and nextLong throws.
   */
  static int randomInclusive(int rangeEnd) {
    return (int) ThreadLocalRandom
        .current()
        .nextLong(0L, rangeEnd + 1L);
  }

  /**
   * Null, empty or malformed input, and values out of the long range, all give none.
   */
  static Maybe<Long> parseLong(@Nullable String value) {
    if (TextUtils.isEmpty(value)) {
      return Maybe.none();
    }
    try {
      return Maybe.of(Long.parseLong(value));
    } catch (Exception error) {
      return Maybe.none();
    }
  }

  static Maybe<Integer> parseInt(@Nullable String value) {
    if (TextUtils.isEmpty(value)) {
      return Maybe.none();
    }
    try {
      return Maybe.of(Integer.parseInt(value));
    } catch (Exception error) {
      return Maybe.none();
    }
  }

  /**
   * Returns milliseconds since the epoch in UTC, treating a missing offset as UTC; out-of-range
   * fields give none. For example, "1970-01-02T00:00:00+01:00" gives 86,400,000 - 3,600,000 =
   * 82,800,000.
   */
  static Maybe<Long> parseIso8601Millis(@Nullable String value) {
    return Maybe
        .ofNullable(value)
        .map(sequence -> sequence.trim())
        .map(ISO_8601::matcher)
        .filter(matcher -> matcher.matches())
        .flatMap(matcher -> toEpochMillis(matcher));
  }

  private static Maybe<Long> toEpochMillis(Matcher matcher) {
    final var year = Integer.parseInt(matcher.group(1));
    final var month = Integer.parseInt(matcher.group(2));
    final var dayOfMonth = Integer.parseInt(matcher.group(3));

    final var hour = Integer.parseInt(matcher.group(4));
    final var minute = Integer.parseInt(matcher.group(5));
    final var second = Integer.parseInt(matcher.group(6));

    // Hours up to 23 and minutes and seconds up to 59 are accepted, so a leap second 60 gives
    // none. The day is checked against the real month length, so 2023-02-29 fails.
    return Maybe
        .when(
            (month >= 1 && month <= 12) &&
                (dayOfMonth >= 1 && dayOfMonth <= daysInMonth(year, month)) &&
                (hour <= 23 && minute <= 59 && second <= 59),
            () -> toEpochDay(year, month, dayOfMonth)
        )
        .map(epochDay -> (
            (
                (epochDay * SECONDS_PER_DAY) +
                    (hour * 3_600) +
                    (minute * 60) +
                    second
            ) * 1_000
        ) + toSubSecondMillis(matcher.group(7)) - toOffsetMillis(matcher.group(8)));
  }

  private static long toEpochDay(
      int civilYear,
      int civilMonth,
      int civilDay
  ) {
    // Days since 1970-01-01 for a proleptic Gregorian date, counting years from March.
    final var y = civilYear - ((civilMonth <= 2) ? 1 : 0);
    // Floor division for negative years: y = -1 gives era -1, not 0.
    final var era = (y >= 0 ? y : y - 399) / 400;
    final var yoe = y - (era * 400);
    // Day of the March-based year, where March is month 0 and February month 11; March 1 gives 0
    // and January 1 gives 306.
    final var doy =
        (153 * (civilMonth + (civilMonth > 2 ? -3 : 9)) + 2) / 5 + civilDay - 1;
    final var doe = (yoe * 365) + (yoe / 4) - (yoe / 100) + doy;
    return ((long) era) * DAYS_PER_ERA + doe - MARCH_FIRST_EPOCH_SHIFT_DAYS;
  }

  private static int daysInMonth(int year, int month) {
    switch (month) {
      case 2:
        final var isLeapYear =
            ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
        return (isLeapYear ? 29 : 28);
      case 4:
      case 6:
      case 9:
      case 11:
        return 30;
      default:
        return 31;
    }
  }

  /**
   * Keeps the first three fraction digits and pads shorter ones: ".5" gives 500 and ".123456"
   * gives 123.
   */
  private static long toSubSecondMillis(@Nullable String subSecondGroup) {
    return Maybe
        .ofNullable(subSecondGroup)
        .map(value -> Long.parseLong((value + "00").substring(0, 3)))
        .orElse(0L);
  }

  /**
   * A positive offset is ahead of UTC, so toEpochMillis subtracts the result. "+05:30" gives
   * 19,800,000, turning 10:00+05:30 into 04:30 UTC, and "-0200" gives -7,200,000.
   */
  private static long toOffsetMillis(@Nullable String offsetGroup) {
    return Maybe
        .ofNullable(offsetGroup)
        .filter(value -> !value.equalsIgnoreCase("Z"))
        .map(value -> {
          final var offsetStr = value.substring(1).replace(":", "");
          final var offsetHours = Long.parseLong(offsetStr.substring(0, 2));
          final var offsetMins = Long.parseLong(offsetStr.substring(2));
          final var offsetMillis = (offsetHours * 3_600_000) + (offsetMins * 60_000);
          final var offsetNegated = (value.charAt(0) == '-');
          return (offsetNegated ? -offsetMillis : offsetMillis);
        })
        .orElse(0L);
  }
}
