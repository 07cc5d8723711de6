package com.privonor.android.mobile;

import java.util.Objects;

/**
 * The canonical representation of a value with only one instance.
 * It represents functions used only for their effects and not used for deriving values.
 */
public final class Unit {
    private static final Unit INSTANCE = new Unit();

    @Override
    public int hashCode() {
        // Objects.hash() with no arguments is always 1. equals is left as identity, which is
        // enough with a single instance.
        return Objects.hash();
    }

    /**
     * Returns the singleton instance of Unit.
     *
     * @return Unit.INSTANCE
     */
    public static Unit getInstance() {
        return INSTANCE;
    }

    /**
     * The private constructor keeps INSTANCE the only value.
     */
    private Unit() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
