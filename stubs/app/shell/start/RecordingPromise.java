// Part of the start: the promise that a JS call gets, as React Native's bridge would hand it in.
package app.shell.start;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;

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

  @Override
  public String toString() {
    return !settled() ? "pending" : code == null ? "resolve " + value : "reject " + code + ": " + message;
  }
}
