package app.shell.events;

import com.facebook.common.references.SharedReference;

/** Receives references that were reported as mishandled, such as leaked or closed twice. */
public interface ReferenceErrorHandler {
    void onReferenceError(SharedReference reference, Throwable throwable);

    boolean isEnabled();
}
