package app.shell;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records what a module call resolves or rejects. */
public final class TestPromise implements Promise {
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

  public TestPromise await() throws InterruptedException {
    assertTrue("promise settled", done.await(30, TimeUnit.SECONDS));
    return this;
  }
}
