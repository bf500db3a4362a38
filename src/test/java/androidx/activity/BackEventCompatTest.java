/*
 * Checks that a BackEventCompat built from a platform BackEvent keeps its touch point, progress
 * and swipe edge, read back through toString; EDGE_RIGHT prints as swipeEdge=1.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;

import android.window.BackEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackEventCompatTest {
  @Test
  public void takesPlatformEventValues() {
    BackEventCompat event = new BackEventCompat(new BackEvent(1f, 2f, 0.5f, BackEvent.EDGE_RIGHT));
    assertEquals("BackEventCompat{touchX=1.0, touchY=2.0, progress=0.5, swipeEdge=1}", event.toString());
  }
}
