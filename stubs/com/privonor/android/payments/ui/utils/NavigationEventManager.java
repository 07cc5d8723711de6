// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.utils.NavigationEventManager.
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide listeners for the payment page's {@link NavigationEvent}s. A listener added twice is
 * kept once. Events are delivered on the thread that dispatches them (the main thread).
 */
public final class NavigationEventManager {
    public interface IEventListener {
        void onNavigationEvent(@NonNull NavigationEvent event);
    }

    private static final CopyOnWriteArrayList<IEventListener> listeners = new CopyOnWriteArrayList<>();

    private NavigationEventManager() { }

    public static void addListener(@NonNull IEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(@NonNull IEventListener listener) {
        listeners.remove(listener);
    }

    public static void dispatch(@NonNull NavigationEvent event) {
        for (final IEventListener listener : listeners) {
            listener.onNavigationEvent(event);
        }
    }
}
