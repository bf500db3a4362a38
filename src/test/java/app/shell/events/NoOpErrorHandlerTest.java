/*
 * Checks that NoOpErrorHandler takes a reference error report without throwing and reports itself
 * as disabled.
 */
package app.shell.events;

import static org.junit.Assert.assertFalse;

import com.facebook.common.references.SharedReference;

import org.junit.Test;

public class NoOpErrorHandlerTest {
  @Test
  public void ignoresReportsAndIsDisabled() {
    ReferenceErrorHandler handler = new NoOpErrorHandler();
    handler.onReferenceError(new SharedReference<>("x", value -> {}), new IllegalStateException());
    assertFalse(handler.isEnabled());
  }
}
