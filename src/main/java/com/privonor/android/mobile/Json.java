/*
 * Wraps an org.json JSONObject with lookups that return Maybe or Either instead of throwing, plus
 * chainable setters. Readers never fail on missing or mistyped keys: single getters yield none,
 * list getters yield empty unmodifiable lists, and the Either overloads turn none into the
 * caller's error. Setters change the wrapped object in place and return this, and unwrap exposes
 * that same object. getCanonicalText renders a value as compact text with sorted keys and null
 * members dropped.
 */
package com.privonor.android.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {

  /**
   * Stored as given to of, not copied, so changes made through put and through the unwrapped
   * object are seen by both.
   */
  private final JSONObject raw;

  /**
   * optString gives an empty string for a missing key and turns non-string values into text, so a
   * number 5 comes back as "5". The result then passes through NonEmptyString.of, and only a value
   * it yields is returned.
   */
  public Maybe<String> getString(final String key) {
    return Maybe.fromOptional(NonEmptyString.of(raw.optString(key))).map(NonEmptyString::getString);
  }

  public Either<Error, String> getString(final String key, final Supplier<Error> errorProvider) {
    return getString(key).toEither(errorProvider);
  }

  /**
   * raw.getBoolean throws JSONException when the key is missing or its value cannot be converted,
   * and that exception is the signal for none.
   */
  public Maybe<Boolean> getBoolean(final String key) {
    try {
      return Maybe.of(raw.getBoolean(key));
    } catch (final JSONException ignored) {
      return Maybe.none();
    }
  }

  public Either<Error, Boolean> getBoolean(final String key, final Supplier<Error> errorProvider) {
    return getBoolean(key).toEither(errorProvider);
  }

  /**
   * Same pattern as getBoolean. org.json's getLong also accepts numeric strings, so "12" reads as
   * 12.
   */
  public Maybe<Long> getLong(final String key) {
    try {
      return Maybe.of(raw.getLong(key));
    } catch (final JSONException ignored) {
      return Maybe.none();
    }
  }

  public Either<Error, Long> getLong(final String key, final Supplier<Error> errorProvider) {
    return getLong(key).toEither(errorProvider);
  }

  public Maybe<Integer> getInt(final String key) {
    try {
      return Maybe.of(raw.getInt(key));
    } catch (final JSONException ignored) {
      return Maybe.none();
    }
  }

  public Either<Error, Integer> getInt(final String key, final Supplier<Error> errorProvider) {
    return getInt(key).toEither(errorProvider);
  }

  /**
   * Reads the value as text first, so both a number and a numeric string go through
   * BigDecimalUtils.fromString; a Left from that parse becomes none.
   */
  public Maybe<BigDecimal> getBigDecimal(final String key) {
    return getString(key).flatMap(value -> BigDecimalUtils.fromString(value).asMaybeRight());
  }

  public Either<Error, BigDecimal> getBigDecimal(
      final String key, final Supplier<Error> errorProvider) {
    return getBigDecimal(key).toEither(errorProvider);
  }

  public Maybe<Json> getObject(final String key) {
    return Maybe.ofNullable(raw.optJSONObject(key)).map(Json::of);
  }

  public Either<Error, Json> getObject(final String key, final Supplier<Error> errorProvider) {
    return getObject(key).toEither(errorProvider);
  }

  public List<String> getKeys() {
    final List<String> result = new ArrayList<>(raw.length());
    final Iterator<String> iterator = raw.keys();
    while (iterator.hasNext()) {
      result.add(iterator.next());
    }
    return Collections.unmodifiableList(result);
  }

  public List<String> getStringList(final String key) {
    final JSONArray arr = raw.optJSONArray(key);
    if (arr == null) {
      return Collections.emptyList();
    }
    final List<String> result = new ArrayList<>(arr.length());
    for (int i = 0; i < arr.length(); i++) {
      NonEmptyString.of(arr.optString(i))
          .ifPresent(value -> result.add(value.getString()));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * A missing key or non-array value gives an empty list. Entries that are not objects are
   * skipped, so the result can be shorter than the array.
   */
  public List<Json> getObjectArray(final String key) {
    final JSONArray arr = raw.optJSONArray(key);
    if (arr == null) {
      return Collections.emptyList();
    }
    final List<Json> result = new ArrayList<>(arr.length());
    for (int i = 0; i < arr.length(); i++) {
      final JSONObject item = arr.optJSONObject(i);
      if (item != null) {
        result.add(Json.of(item));
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * raw.isNull is true for a missing key or a JSON null, and both give none; any other value is
   * rendered by canonicalize.
   */
  public Maybe<String> getCanonicalText(final String key) {
    return Maybe.whenFlat(
        !raw.isNull(key), () -> Maybe.ofNullable(raw.opt(key)).map(Json::canonicalize));
  }

  /**
   * Recursively renders objects with keys sorted and null-valued keys dropped, arrays in order,
   * strings quoted, and other values via String.valueOf. For {"b":1,"a":[true,"x"],"c":null} the
   * output is {"a":[true,"x"],"b":1}, so objects with equal content give the same text whatever
   * their key order.
   */
  private static String canonicalize(final Object value) {
    if (value instanceof JSONObject) {
      final JSONObject obj = (JSONObject) value;
      final List<String> keys = new ArrayList<>(obj.length());
      final Iterator<String> iterator = obj.keys();
      while (iterator.hasNext()) {
        final String key = iterator.next();
        if (!obj.isNull(key)) {
          keys.add(key);
        }
      }
      Collections.sort(keys);
      final StringBuilder result = new StringBuilder("{");
      for (int i = 0; i < keys.size(); i++) {
        final String key = keys.get(i);
        if (i > 0) {
          result.append(',');
        }
        result.append(JSONObject.quote(key)).append(':').append(canonicalize(obj.opt(key)));
      }
      result.append('}');
      return result.toString();
    } else if (value instanceof JSONArray) {
      final JSONArray arr = (JSONArray) value;
      final StringBuilder result = new StringBuilder("[");
      for (int i = 0; i < arr.length(); i++) {
        if (i > 0) {
          result.append(',');
        }
        result.append(canonicalize(arr.opt(i)));
      }
      result.append(']');
      return result.toString();
    } else if (value instanceof String) {
      return JSONObject.quote((String) value);
    } else {
      return String.valueOf(value);
    }
  }

  /**
   * A JSONException here is logged and swallowed, so a chain of puts continues past it.
   */
  public Json put(final String key, final String value) {
    try {
      raw.put(key, value);
    } catch (final JSONException e) {
      Logger.errorD(e, "Unexpected JSONException putting String key=%s", key);
    }
    return this;
  }

  public Json put(final String key, final long value) {
    try {
      raw.put(key, value);
    } catch (final JSONException e) {
      Logger.errorD(e, "Unexpected JSONException putting long key=%s", key);
    }
    return this;
  }

  public Json put(final String key, final boolean value) {
    try {
      raw.put(key, value);
    } catch (final JSONException e) {
      Logger.errorD(e, "Unexpected JSONException putting boolean key=%s", key);
    }
    return this;
  }

  public Json put(final String key, final Collection<String> value) {
    try {
      raw.put(key, new JSONArray(value));
    } catch (final JSONException e) {
      Logger.errorD(e, "Unexpected JSONException putting String collection key=%s", key);
    }
    return this;
  }

  public Json put(final String key, final Json value) {
    try {
      raw.put(key, value.raw);
    } catch (final JSONException e) {
      Logger.errorD(e, "Unexpected JSONException putting Json key=%s", key);
    }
    return this;
  }

  /**
   * Skips null because JSONObject.put with a null value removes the key, so this keeps any
   * existing entry under that key.
   */
  public Json putIfNonNull(final String key, final String value) {
    if (value != null) {
      put(key, value);
    }
    return this;
  }

  public Json putIfNonNull(final String key, final Json value) {
    if (value != null) {
      put(key, value);
    }
    return this;
  }

  public JSONObject unwrap() {
    return raw;
  }

  public static Json of(final JSONObject raw) {
    return new Json(raw);
  }

  public static Json empty() {
    return new Json(new JSONObject());
  }

  /**
   * Malformed text, or text that is not a JSON object (such as an array), becomes a Left instead
   * of an exception.
   */
  public static Either<Error, Json> parse(final String input) {
    try {
      return Either.right(new Json(new JSONObject(input)));
    } catch (final JSONException e) {
      return Either.left(Error.of(e, "Failed to parse JSON"));
    }
  }

  private Json(final JSONObject raw) {
    this.raw = raw;
  }
}
