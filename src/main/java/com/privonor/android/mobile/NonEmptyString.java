/*
 * Wraps text that has at least one character. The checking factories all go through maybeOf, which
 * passes Maybe.when the test that the input is non-null and non-empty. of returns that result as
 * an Optional, and the two-argument of returns it as an Either carrying the supplied error. The
 * char-prefixed factory needs no check, since its first char always adds one character.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * A string with at least one character.
 */
final class NonEmptyString {

    @NonNull
    private final String string;

    private NonEmptyString(@NonNull String string) {
        this.string = string;
    }

    static Optional<NonEmptyString> of(@Nullable String string) {
        return maybeOf(string).toOptional();
    }

    static Maybe<NonEmptyString> maybeOf(@Nullable String string) {
        return Maybe.when(string != null && !string.isEmpty(), () -> new NonEmptyString(string));
    }

    static Either<Error, NonEmptyString> of(@Nullable String string, @NonNull Supplier<Error> ifEmpty) {
        return Either.ofMaybe(maybeOf(string), ifEmpty);
    }

    /** The first character guarantees that the string is not empty. */
    static NonEmptyString of(char first, @NonNull String rest) {
        // 'a' and "bc" give "abc", and an empty rest gives "a".
        return new NonEmptyString(first + rest);
    }

    @NonNull
    String getString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NonEmptyString && string.equals(((NonEmptyString) o).string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return string;
    }
}
