// Part of the start: the promise that a JS call gets, as React Native's bridge would hand it in.
package app.shell.start;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records what a module call resolves or rejects. */
public final class RecordingPromise implements Promise {
  private final CountDownLatch done = new CountDownLatch(1);
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  @Override
  public void resolve(Object v) {
    value = v;
    done.countDown();
  }

  @Override
  public void reject(String c, Throwable t) {
    reject(c, t.getMessage(), t);
  }

  @Override
  public void reject(String c, String m, Throwable t) {
    code = c;
    message = m;
    done.countDown();
  }

  public boolean settled() {
    return done.getCount() == 0;
  }

  /** Waits up to 30 s for the call to settle. */
  public RecordingPromise await() throws InterruptedException {
    if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("promise not settled");
    return this;
  }

  @Override
  public String toString() {
    return !settled() ? "pending" : code == null ? "resolve " + value : "reject " + code + ": " + message;
  }
}
