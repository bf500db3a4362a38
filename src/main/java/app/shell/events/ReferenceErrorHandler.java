/*
 * Takes a reported reference with its error; isEnabled tells callers whether reporting is wanted.
 */
package app.shell.events;

import com.facebook.common.references.SharedReference;

/** Handles errors reported for a {@link SharedReference}. */
public interface ReferenceErrorHandler {
    void onReferenceError(SharedReference reference, Throwable throwable);

    boolean isEnabled();
}
