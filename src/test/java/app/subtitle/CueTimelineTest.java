/*
 * Tests two cue timelines and the subtitle decoder, with media3 times in microseconds.
 * IndexedCueTimeline shows the latest started cue and lets a cue without duration last until
 * another replaces it. SortedCueTimeline keeps overlapping cues together and needs both start and
 * duration. ParsingSubtitleDecoder turns SubRip bytes into a Subtitle and resets its parser only
 * on request.
 */
package app.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.subrip.SubripParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CueTimelineTest {
  private static final Cue A = cue("a");
  private static final Cue B = cue("b");
  private static final Cue C1 = cue("c");

  private static Cue cue(String text) {
    return new Cue.Builder().setText(text).build();
  }

  /**
   * A duration of C.TIME_UNSET leaves the cue without a known end.
   */
  private static CuesWithTiming at(Cue cue, long start, long duration) {
    return new CuesWithTiming(List.of(cue), start, duration);
  }

  @Test
  public void indexedTimelineShowsLatestStartedCue() {
    IndexedCueTimeline timeline = new IndexedCueTimeline();
    // The result follows whether the cue shows at the second argument. A spans 0 to 4 and covers
    // 2; B starting at 10 and, later, C1 spanning 5 to 6 at 12 do not.
    assertTrue(timeline.addCue(at(A, 0, 4), 2));
    assertFalse(timeline.addCue(at(B, 10, C.TIME_UNSET), 2));
    assertEquals(List.of(A), timeline.getCuesAt(2));
    // At 5, A ended at 0+4 and B has not started, so nothing shows; B's unset duration keeps it
    // showing at 1,000.
    assertEquals(List.of(), timeline.getCuesAt(5));
    assertEquals(List.of(B), timeline.getCuesAt(1_000));
    // Next events from 2, 5 and 11 are A's end at 4, B's start at 10, and none (Long.MIN_VALUE).
    // The previous event from 5 is 4, and before any cue it is C.TIME_UNSET.
    assertEquals(4, timeline.getNextEventTime(2));
    assertEquals(10, timeline.getNextEventTime(5));
    assertEquals(Long.MIN_VALUE, timeline.getNextEventTime(11));
    assertEquals(4, timeline.getPreviousEventTime(5));
    assertEquals(C.TIME_UNSET, timeline.getPreviousEventTime(-1));
    assertFalse(timeline.addCue(at(C1, 5, 1), 12));
    // Discarding before 12 drops A, so the latest earlier event becomes B's start at 10.
    timeline.discardBefore(12);
    assertEquals(List.of(), timeline.getCuesAt(2));
    assertEquals(10, timeline.getPreviousEventTime(12));
    // An unset start is rejected, though an unset duration was accepted above.
    assertThrows(IllegalArgumentException.class, () -> timeline.addCue(at(A, C.TIME_UNSET, 1), 0));
  }

  @Test
  public void sortedTimelineMergesOverlappingCuesInOrder() {
    SortedCueTimeline timeline = new SortedCueTimeline();
    timeline.addCue(at(A, 0, 10), 0);
    timeline.addCue(at(B, 2, 3), 0);
    timeline.addCue(at(C1, 2, 6), 0);
    // All three overlap at 3. A, starting first, leads, and C1 precedes B although added after it;
    // both start at 2.
    assertEquals(List.of(A, C1, B), timeline.getCuesAt(3));
    // From 3 the next change is B's end at 2+3=5, which is also the last change before 6.
    assertEquals(5, timeline.getNextEventTime(3));
    assertEquals(5, timeline.getPreviousEventTime(6));
    // Discarding before 9 removes B (ends 5) and C1 (ends 8) but keeps A (ends 10), even for a
    // query at 3.
    timeline.discardBefore(9);
    assertEquals(List.of(A), timeline.getCuesAt(3));
    assertThrows(IllegalArgumentException.class, () -> timeline.addCue(at(A, C.TIME_UNSET, 1), 0));
    // Unlike the indexed timeline, an unset duration is rejected here too.
    assertThrows(IllegalArgumentException.class, () -> timeline.addCue(at(A, 1, C.TIME_UNSET), 0));
  }

  @Test
  public void decoderParsesSubRipAndPassesResetOn() {
    List<String> resets = new ArrayList<>();
    SubripParser subrip = new SubripParser();
    // Delegates parsing to SubripParser but records reset calls, so the test can see when the
    // decoder resets its parser.
    SubtitleParser parser = new SubtitleParser() {
      @Override
      public void parse(byte[] data, int offset, int length, OutputOptions options, Consumer<CuesWithTiming> output) {
        subrip.parse(data, offset, length, options, output);
      }

      @Override
      public int getCueReplacementBehavior() {
        return subrip.getCueReplacementBehavior();
      }

      @Override
      public void reset() {
        resets.add("reset");
      }
    };
    ParsingSubtitleDecoder decoder = new ParsingSubtitleDecoder("srt", parser);
    byte[] srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n\n"
        .getBytes(StandardCharsets.UTF_8);
    // With false the parser is not reset. 1,500,000 µs is 1.5 s, inside the first cue's 1 to 2 s.
    Subtitle subtitle = decoder.decode(srt, srt.length, false);
    assertEquals("Hello", subtitle.getCues(1_500_000).get(0).text.toString());
    assertEquals("Bye", subtitle.getCues(3_500_000).get(0).text.toString());
    // 2.5 s lies between the two cues, so nothing shows.
    assertTrue(subtitle.getCues(2_500_000).isEmpty());
    assertTrue(resets.isEmpty());
    // Passing true must reset the parser exactly once.
    decoder.decode(srt, srt.length, true);
    assertEquals(List.of("reset"), resets);
  }
}
