/*
 * Wraps a single reference in which null stands for None, and every operation branches on that one
 * field. The combinators (map, flatMap, filter, fold, or) never run their function on None. Every
 * factory sends null to the shared NONE instance, and of rejects null outright, so a Some always
 * holds a non-null value. equals and hashCode compare the wrapped values, not the instances.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * An optional value: either Some(value), never null, or None.
 */
public final class Maybe<T> {

    /**
     * One instance shared by every type parameter; the unchecked cast in none() is sound because
     * it holds no value to misread.
     */
    private static final Maybe<?> NONE = new Maybe<>(null);

    @Nullable
    private final T value;

    private Maybe(@Nullable T value) {
        this.value = value;
    }

    public static <T> Maybe<T> of(@NonNull T value) {
        // Throws NullPointerException for null instead of giving None; callers that may hold null
        // use ofNullable.
        return new Maybe<>(Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> none() {
        return (Maybe<T>) NONE;
    }

    public static <T> Maybe<T> ofNullable(@Nullable T value) {
        return value == null ? none() : new Maybe<>(value);
    }

    public static <T> Maybe<T> fromOptional(@NonNull Optional<T> optional) {
        // An empty Optional becomes None through orElse(null) and ofNullable.
        return ofNullable(optional.orElse(null));
    }

    /** Some of the supplied value when the condition holds; the supplier runs only then. */
    public static <T> Maybe<T> when(boolean condition, @NonNull Supplier<T> supplier) {
        return condition ? ofNullable(supplier.get()) : none();
    }

    public static <T> Maybe<T> whenFlat(boolean condition, @NonNull Supplier<Maybe<T>> supplier) {
        // Returns the supplier's Maybe as it is; when the condition is false the supplier is never
        // called.
        return condition ? supplier.get() : none();
    }

    public boolean isSome() {
        return value != null;
    }

    public boolean isNone() {
        return value == null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Maybe is None");
        }
        return value;
    }

    public <R> Maybe<R> map(@NonNull Function<? super T, ? extends R> f) {
        // A function that returns null gives None, never Some(null).
        return value == null ? none() : ofNullable(f.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <R> Maybe<R> flatMap(@NonNull Function<? super T, ? extends Maybe<? extends R>> f) {
        // The cast from Maybe<? extends R> to Maybe<R> is sound because a Maybe only hands its
        // value out and never takes one in.
        return value == null ? none() : (Maybe<R>) f.apply(value);
    }

    public Maybe<T> filter(@NonNull Predicate<? super T> predicate) {
        // Returns this same instance when the predicate holds; the predicate is never called with
        // null.
        return value != null && predicate.test(value) ? this : none();
    }

    public <R> R fold(@NonNull Function<? super T, ? extends R> ifSome, @NonNull Supplier<? extends R> ifNone) {
        return value != null ? ifSome.apply(value) : ifNone.get();
    }

    public void voidFold(@NonNull Consumer<? super T> ifSome, @NonNull Runnable ifNone) {
        if (value != null) {
            ifSome.accept(value);
        } else {
            ifNone.run();
        }
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(@NonNull Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    @SuppressWarnings("unchecked")
    public Maybe<T> or(@NonNull Supplier<? extends Maybe<? extends T>> other) {
        // On Some the supplier is not called and this instance is returned.
        return value != null ? this : (Maybe<T>) other.get();
    }

    /**
     * The same test as filter, giving a boolean; None gives false without running the predicate.
     */
    public boolean contains(@NonNull Predicate<? super T> predicate) {
        return value != null && predicate.test(value);
    }

    public void ifSome(@NonNull Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public Stream<T> stream() {
        return value != null ? Stream.of(value) : Stream.empty();
    }

    public Optional<T> toOptional() {
        return Optional.ofNullable(value);
    }

    public <L> Either<L, T> toEither(@NonNull Supplier<L> ifNone) {
        return value != null ? Either.right(value) : Either.left(ifNone.get());
    }

    @Override
    public boolean equals(Object o) {
        // Two Nones are equal, and Some(a) equals Some(b) exactly when a.equals(b); a Maybe never
        // equals an Optional that holds the same value.
        return o instanceof Maybe && Objects.equals(value, ((Maybe<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value != null ? "Some(" + value + ")" : "None";
    }
}
