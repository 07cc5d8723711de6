package com.privonor.android.mobile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A generic container that represents a value of one of two possible types.
 *
 * <p>Instances of {@code Either} are created using the {@link #left(Object)} or
 * {@link #right(Object)} factory methods. Each instance holds exactly one
 * value—either of type {@code A} (left) or type {@code B} (right).
 *
 * <p>Typical usage includes representing the result of an operation
 * that can either succeed (right) or fail (left):
 * <pre>{@code
 * Either<Error, String> result = success
 *     ? Either.right("OK")
 *     : Either.left(Error.of("Something went wrong"));
 * }</pre>
 *
 * @param <A> the type of the left value
 * @param <B> the type of the right value
 */
public final class Either<A, B> {
        
    /**
     * Source-only tag constants. The type field holds one of these two ints and decides which side
     * the value belongs to.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {
        int LEFT = 0;
        int RIGHT = 1;
    }
    
    /**
     * Creates an {@code Either} instance containing the given left value.
     *
     * @param value the left value
     * @param <A>   the type of the left value
     * @param <B>   the type of the right value
     * @return an instance of {@code Either} containing the left value
     */
    public static <A, B> Either<A, B> left(A value) {
        // Null is accepted on either side; the tag alone records the side.
        return new Either<>(Type.LEFT, value);
    }
    
    /**
     * Creates an {@code Either} instance containing the given right value.
     *
     * @param value the right value
     * @param <A>   the type of the left value
     * @param <B>   the type of the right value
     * @return an instance of {@code Either} containing the right value
     */
    public static <A, B> Either<A, B> right(B value) {
        return new Either<>(Type.RIGHT, value);
    }
    
    /**
     * Creates a right {@code Either} holding {@link Unit}.
     *
     * @param <A> the type of the left value
     * @return an {@code Either} containing {@code Unit} as the right value
     */
    public static <A> Either<A, Unit> rightUnit() {
        return new Either<>(Type.RIGHT, Unit.getInstance());
    }
    
    /**
     * Creates a left {@code Either} holding {@link Unit}.
     *
     * @param <B> the type of the right value
     * @return an {@code Either<Unit, B>} containing {@code Unit} as the left value
     */
    public static <B> Either<Unit, B> leftUnit() {
        return new Either<>(Type.LEFT, Unit.getInstance());
    }
    
    /**
     * Returns an {@link Optional} containing the left value if present.
     *
     * @return {@code Optional.of(left)} if this is a left value, or {@code Optional.empty()} otherwise
     */
    public Optional<A> asLeft() {
        // Optional.of throws NullPointerException when the held left value is null. The same holds
        // for a null right value in asRight.
        return type == Type.LEFT ? Optional.of(getLeft()) : Optional.empty();
    }
    
    /**
     * Returns an {@link Optional} containing the right value if present.
     *
     * @return {@code Optional.of(right)} if this is a right value, or {@code Optional.empty()} otherwise
     */
    public Optional<B> asRight() {
        return type == Type.RIGHT ? Optional.of(getRight()) : Optional.empty();
    }
    
    /**
     * Returns a {@link Maybe} containing the left value if present.
     *
     * @return {@code Maybe.of(left)} if this is a left value, or {@code Maybe.none()} otherwise
     */
    public Maybe<A> asMaybeLeft() {
        return type == Type.LEFT ? Maybe.of(getLeft()) : Maybe.none();
    }
    
    /**
     * Returns a {@link Maybe} containing the right value if present.
     *
     * @return {@code Maybe.of(right)} if this is a right value, or {@code Maybe.none()} otherwise
     */
    public Maybe<B> asMaybeRight() {
        return type == Type.RIGHT ? Maybe.of(getRight()) : Maybe.none();
    }
    
    /**
     * Checks if this {@code Either} contains a left value that satisfies the given predicate.
     * <p>
     * If this {@code Either} contains a right value, this method returns {@code false}.
     * </p>
     *
     * @param predicate the predicate to check the left value against
     * @return {@code true} if this {@code Either} contains a left value that satisfies the predicate,
     * {@code false} otherwise
     */
    public boolean containsLeft(Function<A, Boolean> predicate) {
        // The predicate runs only on a left value. A null Boolean result throws
        // NullPointerException on unboxing.
        return type == Type.LEFT && predicate.apply(getLeft());
    }
    
    /**
     * Checks if this {@code Either} contains a right value that satisfies the given predicate.
     * <p>
     * If this {@code Either} contains a left value, this method returns {@code false}.
     * </p>
     *
     * @param predicate the predicate to check the right value against
     * @return {@code true} if this {@code Either} contains a right value that satisfies the predicate,
     * {@code false} otherwise
     */
    public boolean containsRight(Function<B, Boolean> predicate) {
        return type == Type.RIGHT && predicate.apply(getRight());
    }
    
    /**
     * Applies one of two consumers depending on whether this {@code Either} is a left or right value.
     * <p>
     * If this {@code Either} is a left value, {@code ifLeft} is applied to it;
     * if it is a right value, {@code ifRight} is applied to it.
     * This method performs side effects and does not return a value.
     * </p>
     *
     * @param ifLeft  consumer to apply if this {@code Either} is a left value
     * @param ifRight consumer to apply if this {@code Either} is a right value
     */
    public void voidFold(Consumer<? super A> ifLeft, Consumer<? super B> ifRight) {
        if (type == Type.LEFT) {
            ifLeft.accept(getLeft());
        } else {
            ifRight.accept(getRight());
        }
    }
    
    /**
     * Applies one of two functions depending on whether this {@code Either} is a left or right value,
     * and returns the result of the applied function.
     * <p>
     * If this {@code Either} is a left value, {@code ifLeft} is applied to it;
     * if it is a right value, {@code ifRight} is applied to it.
     *
     * <b>Note:</b> calling {@link #fold(Function, Function)} is rarely needed if you just want to extract always
     * the left or right value out of the {@link Either}. Prefer using
     * {@link #getLeft()}/{@link #getLeftOr(Function)} and {@link #getRight()}/{@link #getRightOr(Function)} instead.
     * {@code <V> fold(...)} should be used only to convert the possible values to a different type.
     * </p>
     *
     * @param ifLeft  function to apply if this {@code Either} is a left value
     * @param ifRight function to apply if this {@code Either} is a right value
     * @param <V>     the type of the result
     * @return the result of the applied function
     */
    public <V> V fold(Function<A, ? extends V> ifLeft, Function<B, ? extends V> ifRight) {
        // Exactly one of the two functions runs, chosen by the tag.
        return (type == Type.LEFT)
            ? ifLeft.apply(getLeft())
            : ifRight.apply(getRight());
    }
    
    /**
     * Transforms the left value.
     *
     * <p>If this instance is a right value, the current right value is returned.
     *
     * @param f   the function that transforms it in case this instance is a left value
     * @param <V> the new type of the left value
     * @return an {@code Either<V, B>}
     */
    @SuppressWarnings("unchecked")
    public <V> Either<V, B> mapLeft(Function<A, V> f) {
        // A right instance holds no A, so the cast only relabels the type parameter and the same
        // instance is returned without allocating.
        return (type == Type.LEFT)
            ? left(f.apply(getLeft()))
            : (Either<V, B>) this;
    }
    
    /**
     * Transforms the right value.
     *
     * <p>If this instance is a left value, the current left value is returned.
     *
     * @param f   the function that transforms it in case this instance is a right value
     * @param <W> the new type of the right value
     * @return an {@code Either<A, W>}
     */
    @SuppressWarnings("unchecked")
    public <W> Either<A, W> mapRight(Function<B, W> f) {
        // A left instance holds no B, so the same instance is reused, as in mapLeft.
        return (type == Type.RIGHT)
            ? right(f.apply(getRight()))
            : (Either<A, W>) this;
    }
    
    /**
     * Maps both the left and right values of this {@code Either} using the given functions.
     * <p>
     * If this {@code Either} contains a left value, {@code ifLeft} is applied to it;
     * if it contains a right value, {@code ifRight} is applied to it.
     *
     * @param ifLeft  function transforming the left value
     * @param ifRight function transforming the right value
     * @param <V>     type of the left value after mapping
     * @param <W>     type of the right value after mapping
     * @return a new {@code Either<V, W>} containing the transformed left or right value
     */
    public <V, W> Either<V, W> mapBoth(Function<A, V> ifLeft, Function<B, W> ifRight) {
        return (type == Type.LEFT)
            ? left(ifLeft.apply(getLeft()))
            : right(ifRight.apply(getRight()));
    }
    
    /**
     * Recovers from a left error by transforming it.
     *
     * <p>If this instance is a right value, the current right value is returned.
     *
     * @param f   the function that transforms the left value into another {@link Either}
     * @param <V> the new type of the left value
     * @return a new {@link Either} with a different left type
     */
    @SuppressWarnings("unchecked")
    public <V> Either<V, B> flatMapLeft(Function<A, Either<V, B>> f) {
        // Reuses the right instance unchanged, as in mapLeft. Unlike mapLeft, f itself decides the
        // new side.
        return (type == Type.LEFT)
            ? f.apply(getLeft())
            : (Either<V, B>) this;
    }
    
    /**
     * Chains a computation on the right value.
     *
     * <p>If this instance is a left value, the current left value is returned.
     *
     * @param f   the function that transforms the right value into another {@link Either}
     * @param <W> the new type of the right value
     * @return a new {@link Either} with a different right type
     */
    @SuppressWarnings("unchecked")
    public <W> Either<A, W> flatMapRight(Function<B, Either<A, W>> f) {
        return (type == Type.RIGHT)
            ? f.apply(getRight())
            : (Either<A, W>) this;
    }
    
    /**
     * Consumes this {@code Either} if it contains a left value.
     * <p>
     * If this {@code Either} contains a left value, the {@code action} is executed with that value.
     * Does nothing if it is a right value.
     * </p>
     *
     * @param action consumer to execute if this {@code Either} is a left value
     */
    public void ifLeft(Consumer<? super A> action) {
        if (type == Type.LEFT) {
            action.accept(getLeft());
        }
    }
    
    /**
     * Consumes this {@code Either} if it contains a right value.
     * <p>
     * If this {@code Either} contains a right value, the {@code action} is executed with that value.
     * Does nothing if it is a left value.
     * </p>
     *
     * @param action consumer to execute if this {@code Either} is a right value
     */
    public void ifRight(Consumer<? super B> action) {
        if (type == Type.RIGHT) {
            action.accept(getRight());
        }
    }
    
    /**
     * Returns the held value cast to the left type, without checking which side it is.
     * @return the left value
     */
    public A getLeft() {
        // noinspection unchecked
        return (A) value;
    }
    
    /**
     * Returns the left value, or throws an {@code IllegalStateException} if this {@code Either} is a right value.
     *
     * @return the left value if this {@code Either} contains one
     * @throws IllegalStateException if this {@code Either} is a right value
     */
    public A getLeftOrThrow() throws IllegalStateException {
        if (!isLeft()) {
            throw new IllegalStateException("Either is not left");
        }
        return getLeft();
    }
    
    /**
     * Returns the held value cast to the right type, without checking which side it is.
     * @return the right value
     */
    public B getRight() {
        // noinspection unchecked
        return (B) value;
    }
    
    /**
     * Returns the right value, or throws an {@code IllegalStateException} if this {@code Either} is a left value.
     *
     * @return the right value if this {@code Either} contains one
     * @throws IllegalStateException if this {@code Either} is a left value
     */
    public B getRightOrThrow() throws IllegalStateException {
        if (!isRight()) {
            throw new IllegalStateException("Either is not right");
        }
        return getRight();
    }
    
    /**
     * Returns the left value, or the result of {@code ifRight} applied to the right value.
     * <p>
     * If this {@code Either} contains a left value, it is returned. Otherwise, {@code ifRight} is applied and its result returned.
     * </p>
     *
     * @param ifRight function to apply if this {@code Either} is a right value
     * @return the left value or the result of applying {@code ifRight}
     */
    public A getLeftOr(Function<B, A> ifRight) {
        // Built on fold, so ifRight runs only for a right value.
        return fold(l -> l, ifRight);
    }
    
    /**
     * Returns the right value, or the result of {@code ifLeft} applied to the left value.
     * <p>
     * If this {@code Either} contains a right value, it is returned. Otherwise, {@code ifLeft} is applied and its result returned.
     * </p>
     *
     * @param ifLeft function to apply if this {@code Either} is a left value
     * @return the right value or the result of applying {@code ifLeft}
     */
    public B getRightOr(Function<A, B> ifLeft) {
        return fold(ifLeft, r -> r);
    }
    
    /**
     * Returns the right value, or the given {@code fallback} value if this {@code Either} is a left value.
     *
     * @param fallback the value to return if this {@code Either} is a left value
     * @return the right value or {@code fallback} if this {@code Either} is a left value
     */
    public B getRightOr(B fallback) {
        // fallback is evaluated by the caller every time, unlike the Function overload, which runs
        // only on a left value.
        return fold(l -> fallback, r -> r);
    }
    
    /**
     * Creates an {@code Either} from a nullable value.
     *
     * <p>If the value is non-null, a right {@code Either} holding the value is returned.
     * If the value is null, a left {@code Either} is created by invoking the provided lazy supplier,
     * which generates an error of type {@code A}.
     *
     * @param value    the possibly null value to wrap
     * @param ifLeft   a lazy supplier producing a left error only if {@code value} is null
     * @param <A>      the type of the left (error) value
     * @param <B>      the type of the non-null right value
     * @return an {@code Either<A, B>} wrapping either the value or the produced error
     */
    public static <A, B> Either<A, B> ofNullable(B value, Supplier<? extends A> ifLeft) {
        // ifLeft is called only when value is null. A non-null value never triggers the supplier.
        return (value == null)
            ? left(ifLeft.get())
            : right(value);
    }
    
    /**
     * Creates an {@code Either} from a boolean condition.
     *
     * <p>If {@code value} is {@code true}, a right {@code Either} holding the result of
     * {@code ifRight} is returned. If {@code value} is {@code false}, a left {@code Either}
     * holding the result of {@code ifLeft} is returned.
     *
     * @param value    the boolean condition to evaluate
     * @param ifLeft   a lazy supplier producing a left value if {@code value} is {@code false}
     * @param ifRight  a lazy supplier producing a right value if {@code value} is {@code true}
     * @param <A>      the type of the left value
     * @param <B>      the type of the right value
     * @return an {@code Either<A, B>} wrapping either the computed right value or the computed left value
     */
    public static <A, B> Either<A, B> ofBoolean(boolean value,
                                                Supplier<? extends A> ifLeft,
                                                Supplier<? extends B> ifRight) {
        // Only the supplier for the chosen side is called.
        return value
            ? right(ifRight.get())
            : left(ifLeft.get());
    }
    
    /**
     * Converts an {@link Optional} into an {@code Either}.
     *
     * <p>If the {@link Optional} contains a value, a right {@code Either} holding that
     * value is returned. If the {@link Optional} is empty, a left {@code Either} is
     * created using the provided {@code ifLeft} supplier.
     *
     * @param optional the {@link Optional} to convert
     * @param ifLeft   a supplier producing a left value if {@code optional} is empty
     * @param <A>      the type of the left value
     * @param <B>      the type of the right value
     * @return an {@code Either<A, B>} wrapping either the {@link Optional} value or the produced left value
     */
    public static <A, B> Either<A, B> ofOptional(Optional<B> optional,
                                                 Supplier<A> ifLeft) {
        return OptionalUtils.fold(optional, Either::right, () -> left(ifLeft.get()));
    }
    
    /**
     * Converts an {@link Maybe} into an {@code Either}.
     *
     * <p>If the {@link Maybe} contains a value, a right {@code Either} holding that
     * value is returned. If the {@link Maybe} is empty, a left {@code Either} is
     * created using the provided {@code ifLeft} supplier.
     *
     * @param maybe  the {@link Maybe} to convert
     * @param ifLeft a supplier producing a left value if {@code maybe} is empty
     * @param <A>    the type of the left value
     * @param <B>    the type of the right value
     * @return an {@code Either<A, B>} wrapping either the {@link Maybe} value or the produced left value
     */
    public static <A, B> Either<A, B> ofMaybe(Maybe<B> maybe, Supplier<A> ifLeft) {
        return maybe.toEither(ifLeft);
    }
    
    /**
     * Returns {@code true} if this {@code Either} contains a left value.
     *
     * @return {@code true} if this instance is a left value; {@code false} otherwise
     */
    public boolean isLeft() {
        return type == Type.LEFT;
    }
    
    /**
     * Returns {@code true} if this {@code Either} contains a right value.
     *
     * @return {@code true} if this instance is a right value; {@code false} otherwise
     */
    public boolean isRight() {
        return type == Type.RIGHT;
    }
    
    /**
     * Returns a new {@code Either} with the left and right values swapped.
     *
     * @return a new {@code Either<B, A>} with inverted left/right roles
     */
    public Either<B, A> swap() {
        // The value is kept and only the side flips, so swapping twice gives an instance equal to
        // the original.
        return (type == Type.LEFT)
            ? right(getLeft())
            : left(getRight());
    }
    
    /**
     * Merges multiple {@code Either} instances into a single {@code Either} containing
     * a list of all right values, or the first encountered left value.
     *
     * <p>If any {@code Either} in the input list is a left value, the first such left
     * value is returned. Otherwise, all right values are combined into a list and
     * returned as a right {@code Either}.
     *
     * @param list the list of {@code Either<A, B>} to merge
     * @param <A>  the type of the left value(s)
     * @param <B>  the type of the right value(s)
     * @return an {@code Either<A, List<B>>} containing either the first left value or all right values
     */
    public static <A, B> Either<A, List<B>> merge(List<Either<A, B>> list) {
        // A sequential fold starting from right(empty list). Once the accumulator is left,
        // flatMapRight keeps it, so later elements are skipped. For example, [right(1), left(e1),
        // left(e2)] gives left(e1), [right(1), right(2)] gives right([1, 2]), and an empty list
        // gives right([]).
        return list.stream()
            .reduce(
                Either.right(Collections.emptyList()),
                (acc, x) -> acc.flatMapRight(accList -> x.mapRight(v -> ListUtils.append(accList, v))),
                (a, b) -> a.flatMapRight(aVal -> b.mapRight(bVal -> ListUtils.concat(aVal, bVal)))
            );
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Either)) return false;
        Either<?, ?> either = (Either<?, ?>) object;
        // left(x) and right(x) are never equal, because the tag is compared as well as the value.
        return type == either.type
            && Objects.equals(value, either.value);
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances hash alike.
        return Objects.hash(type, value);
    }
    
    @Override
    public String toString() {
        return (type == Type.LEFT)
            ? "Either.left(" + value + ')'
            : "Either.right(" + value + ')';
    }
    
    private final int type;
    private final Object value;
    
    @SuppressWarnings("SameParameterValue")
    private <T> Either(int type, T value) {
        this.type = type;
        this.value = value;
    }
}
