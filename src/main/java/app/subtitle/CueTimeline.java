/*
 * Stores cues by start time and answers which cues show at a time and when the shown set next or
 * last changed.
 */
package app.subtitle;

import com.google.common.collect.ImmutableList;

import androidx.media3.extractor.text.CuesWithTiming;

interface CueTimeline {
    /**
     * Adds a cue to the timeline at the appropriate index.
     *
     * @param cue The cue to add.
     * @param cueTimeUs The current position.
     * @return {@code true} if the cue is displayable at the current position.
     */
    boolean addCue(CuesWithTiming cue, long cueTimeUs);

    /**
     * Both implementations return Long.MIN_VALUE when no later event exists.
     */
    long getNextEventTime(long timeUs);

    ImmutableList getCuesAt(long timeUs);

    void clear();

    /**
     * Both implementations return TIME_UNSET when timeUs is before the first cue or none are
     * stored.
     */
    long getPreviousEventTime(long timeUs);

    /**
     * Discards cues that ended before {@code timeUs}.
     *
     * @param timeUs The media timestamp.
     */
    void discardBefore(long timeUs);
}
