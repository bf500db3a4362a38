/*
 * Drops every reported error without keeping state; with isEnabled false, callers can skip
 * reporting.
 */
package app.shell.events;

import com.facebook.common.references.SharedReference;

/**
 * A {@link ReferenceErrorHandler} that ignores every reported reference and reports itself
 * as disabled.
 */
public final class NoOpErrorHandler implements ReferenceErrorHandler {
    @Override
    public void onReferenceError(SharedReference reference, Throwable throwable) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
