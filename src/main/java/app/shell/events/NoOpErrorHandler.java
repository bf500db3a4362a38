/*
 * Drops every reported error without keeping state; with isEnabled false, callers can skip
 * reporting.
 */
package app.shell.events;

import A1.h_2;

/**
 * A {@link ReferenceErrorHandler} that ignores every reported reference and reports itself
 * as disabled.
 */
public final class NoOpErrorHandler implements ReferenceErrorHandler {
    @Override
    public void onReferenceError(h_2 reference, Throwable throwable) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
