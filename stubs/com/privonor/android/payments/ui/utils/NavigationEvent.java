// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.utils.NavigationEvent.
package com.privonor.android.payments.ui.utils;

/**
 * Loading progress of the payment page, delivered through {@link NavigationEventManager}.
 */
public abstract class NavigationEvent {
    private NavigationEvent() { }

    /** The page finished loading and is shown. */
    public static final class LoadingFinished extends NavigationEvent {
        public LoadingFinished() { }
    }

    /** The page failed to load. */
    public static final class LoadingFailed extends NavigationEvent {
        public LoadingFailed() { }
    }

    /** Loading was stopped before the page was shown. */
    public static final class LoadingAborted extends NavigationEvent {
        public LoadingAborted() { }
    }
}
