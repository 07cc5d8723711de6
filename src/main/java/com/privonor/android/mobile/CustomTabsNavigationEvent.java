package com.privonor.android.mobile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;

/** A Custom Tabs provider's navigation event that the binding passes on to its listeners. */
public abstract class CustomTabsNavigationEvent {
    private CustomTabsNavigationEvent() {
    }

    /** None for the callback codes that have no event here. */
    @NonNull
    static Maybe<CustomTabsNavigationEvent> fromCustomTabsCallbackEvent(int navigationEvent, @Nullable Bundle extras) {
        return Maybe.when(navigationEvent == CustomTabsCallback.TAB_SHOWN, () -> Shown.INSTANCE);
    }

    /** The tab became visible to the user. */
    public static final class Shown extends CustomTabsNavigationEvent {
        static final Shown INSTANCE = new Shown();

        private Shown() {
        }

        @Override
        public String toString() {
            return "Shown";
        }
    }
}
