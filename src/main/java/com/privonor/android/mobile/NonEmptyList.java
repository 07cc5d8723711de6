/*
 * Holds a list known to have at least one element, as a head plus an immutable tail. Instances
 * come only from of, which yields none for a null or empty list, and from concat, which keeps the
 * same head.
 */
package com.privonor.android.mobile;

import java.util.Collections;
import java.util.List;

final class NonEmptyList<T> {
  private final T first;
  private final List<T> remaining;

  public T getFirst() {
    return first;
  }

  /**
   * Empty when the list has one element, because the tail is rebuilt through of.
   */
  public Maybe<NonEmptyList<T>> getRemaining() {
    return NonEmptyList.of(remaining);
  }

  public List<T> toList() {
    return ListUtils.concat(Collections.singletonList(first), remaining);
  }

  public NonEmptyList<T> concat(List<T> other) {
    return new NonEmptyList<>(
        first,
        remaining != null
            ? ListUtils.concat(remaining, other)
            : List.copyOf(other)
    );
  }

  public NonEmptyList<T> concat(NonEmptyList<T> other) {
    return concat(other.toList());
  }

  public static <U> Maybe<NonEmptyList<U>> of(List<U> list) {
    return Maybe
        .ofNullable(list)
        .filter(value -> !value.isEmpty())
        .map(value -> new NonEmptyList<U>(
            value.get(0),
            List.copyOf(value.subList(1, value.size()))
        ));
  }

  private NonEmptyList(T first, List<T> remaining) {
    this.first = first;
    this.remaining = remaining;
  }
}
