package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class ListUtils {

    private static final String DEFAULT_SEPARATOR = ", ";

    /**
     * A new list with the elements of a, then those of b. Neither input is changed.
     */
    public static <T> List<T> concat(final List<T> a, final List<T> b) {
        final List<T> result = new ArrayList<>(a.size() + b.size());
        result.addAll(a);
        result.addAll(b);
        return result;
    }

    /**
     * A new list with the elements of list, then element. The input is not changed, so it may be
     * immutable.
     */
    public static <T> List<T> append(final List<T> list, final T element) {
        final List<T> result = new ArrayList<>(list.size() + 1);
        result.addAll(list);
        result.add(element);
        return result;
    }

    /**
     * Consecutive chunks of at most size elements, in list order. For example, 5 elements with
     * size 2 give [[1, 2], [3, 4], [5]]. An empty list gives no chunks.
     */
    public static <T> List<List<T>> partition(final List<T> list, final int size) {
        final List<List<T>> chunks = new ArrayList<>((list.size() + size - 1) / size);
        for (int from = 0; from < list.size(); from += size) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return chunks;
    }

    /**
     * Maps every element and keeps only the present results, in order.
     */
    public static <T, R> List<R> flatten(final List<T> list, final Function<? super T, Maybe<R>> mapper) {
        final List<R> result = new ArrayList<>(list.size());
        for (final T element : list) {
            final Maybe<R> mapped = mapper.apply(element);
            if (mapped.isSome()) {
                result.add(mapped.get());
            }
        }
        return result;
    }

    /**
     * Maps the elements in order and stops at the first left, which becomes the result. Otherwise
     * the present values are collected in order and the none results are dropped.
     */
    public static <T, L, R> Either<L, List<R>> collect(
            final List<T> list,
            final Function<? super T, Either<L, Maybe<R>>> mapper
    ) {
        final List<R> result = new ArrayList<>(list.size());
        for (final T element : list) {
            final Either<L, Maybe<R>> mapped = mapper.apply(element);
            if (mapped.isLeft()) {
                return Either.left(mapped.getLeft());
            }
            final Maybe<R> value = mapped.getRight();
            if (value.isSome()) {
                result.add(value.get());
            }
        }
        return Either.right(result);
    }

    /**
     * The elements' toString joined with ", ".
     */
    public static <T> String reduceToString(final List<T> list) {
        return reduceToString(list, String::valueOf, DEFAULT_SEPARATOR);
    }

    public static <T> String reduceToString(final NonEmptyList<T> list) {
        return reduceToString(list.toList());
    }

    public static <T> String reduceToString(final List<T> list, final String separator) {
        return reduceToString(list, String::valueOf, separator);
    }

    public static <T> String reduceToString(final List<T> list, final Function<? super T, String> mapper) {
        return reduceToString(list, mapper, DEFAULT_SEPARATOR);
    }

    /**
     * The mapped elements joined with separator, with nothing before the first or after the last.
     * An empty list gives "".
     */
    public static <T> String reduceToString(
            final List<T> list,
            final Function<? super T, String> mapper,
            final String separator
    ) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(mapper.apply(list.get(i)));
        }
        return builder.toString();
    }

    /**
     * Appends value's hashCode to hashes. A null value adds nothing.
     */
    public static <T> void appendHashIfNotNull(final List<Integer> hashes, final T value) {
        HashUtils.computeHashIfNotNull(value).ifPresent(hashes::add);
    }

    /**
     * Appends the hash the function gives for value. A null value or an empty result adds
     * nothing.
     */
    public static <T> void appendHashIfNotNull(
            final List<Integer> hashes,
            final T value,
            final Function<T, Optional<Integer>> function
    ) {
        HashUtils.computeHashIfNotNull(value, function).ifPresent(hashes::add);
    }

    /**
     * Appends the List.hashCode of the hashes the function collects for value, even when that
     * list is empty. A null value adds nothing.
     */
    public static <T> void appendHashIfNotNullAsList(
            final List<Integer> hashes,
            final T value,
            final Function<T, List<Integer>> function
    ) {
        HashUtils.computeHashIfNotNull(value, v -> Optional.of(function.apply(v).hashCode()))
                .ifPresent(hashes::add);
    }

    /**
     * Appends one hash for the whole list, built by HashUtils.computeHashIfNotNullList from the
     * per-element hashes. A null list, or one where no element gives a hash, adds nothing.
     */
    public static <T> void appendHashIfNotNullList(
            final List<Integer> hashes,
            final List<T> values,
            final Function<T, Optional<Integer>> function
    ) {
        HashUtils.computeHashIfNotNullList(values, function).ifPresent(hashes::add);
    }

    private ListUtils() {
    }
}
