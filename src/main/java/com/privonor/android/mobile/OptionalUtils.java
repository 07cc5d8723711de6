package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class OptionalUtils {

    /**
     * The value is built only when the condition holds. A null from the supplier gives empty.
     */
    public static <T> Optional<T> of(final boolean condition, final Supplier<? extends T> supplier) {
        return condition ? Optional.ofNullable(supplier.get()) : Optional.empty();
    }

    /**
     * Like {@link #of(boolean, Supplier)}, for a supplier that itself gives an Optional.
     */
    public static <T> Optional<T> ofFlat(final boolean condition, final Supplier<Optional<T>> supplier) {
        return condition ? supplier.get() : Optional.empty();
    }

    public static <T, R> R fold(
            final Optional<T> optional,
            final Function<? super T, ? extends R> ifPresent,
            final Supplier<? extends R> ifEmpty
    ) {
        return optional.isPresent() ? ifPresent.apply(optional.get()) : ifEmpty.get();
    }

    public static <T> void voidFold(
            final Optional<T> optional,
            final Consumer<? super T> ifPresent,
            final Runnable ifEmpty
    ) {
        if (optional.isPresent()) {
            ifPresent.accept(optional.get());
        } else {
            ifEmpty.run();
        }
    }

    /**
     * The alternative is asked for only when optional is empty.
     */
    public static <T> Optional<T> or(final Optional<T> optional, final Supplier<Optional<T>> alternative) {
        return optional.isPresent() ? optional : alternative.get();
    }

    /**
     * False for an empty optional; the predicate runs only on a present value.
     */
    public static <T> boolean contains(final Optional<T> optional, final Predicate<? super T> predicate) {
        return optional.isPresent() && predicate.test(optional.get());
    }

    private OptionalUtils() {
    }
}
