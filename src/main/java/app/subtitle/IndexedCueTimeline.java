/*
 * Keeps cues sorted by startTimeUs but treats only the latest cue with startTimeUs <= t as current; a endTimeUs of TIME_UNSET
 * leaves that cue open until the next cue starts. getCuesAt returns the current cue's cues list
 * unless its endTimeUs has passed. The event queries compare the neighbours around t. discardBefore keeps
 * the current cue while it may still show.
 */
package app.subtitle;

import com.google.common.collect.Iterables;
import com.google.common.collect.ImmutableList;

import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.extractor.text.CuesWithTiming;

import java.util.ArrayList;

final class IndexedCueTimeline implements CueTimeline {
    private static final long TIME_UNSET = C.TIME_UNSET;

    public IndexedCueTimeline() { }

    private final ArrayList<CuesWithTiming> cues = new ArrayList<>();

    /**
     * Returns the number of cues with startTimeUs <= timeUs: with startTimeUs values 0, 10, 20 and 10 as input it
     * returns 2.
     */
    private int findIndexAfter(long timeUs) {
        int i = 0;
        for (; i < cues.size(); i++) {
            if (timeUs < cues.get(i).startTimeUs) {
                return i;
            }
        }
        return cues.size();
    }

    @Override
    public boolean addCue(CuesWithTiming cue, long cueTimeUs) {
        Assertions.checkArgument(cue.startTimeUs != TIME_UNSET);

        // An unset endTimeUs counts as open-ended, so only startTimeUs has to be reached.
        boolean displayable =
                cue.startTimeUs <= cueTimeUs
                        &&
                        (cue.endTimeUs == TIME_UNSET
                                || cueTimeUs < cue.endTimeUs);

        // With startTimeUs values 0 and 5 at time 6, a new cue with startTimeUs 3 lands at index 1 but is not
        // displayable because the cue at 5 has started.
        for (int i = cues.size() - 1; i >= 0; i--) { // Insert ordered by start time
            if (cue.startTimeUs >= cues.get(i).startTimeUs) {
                cues.add(i + 1, cue);
                return displayable;
            }
            // A later cue that has already started supersedes the new one.
            if (cues.get(i).startTimeUs <= cueTimeUs) {
                displayable = false;
            }
        }
        cues.add(0, cue);
        return displayable;
    }

    @Override
    public long getNextEventTime(long timeUs) {
        if (cues.isEmpty() || timeUs < cues.get(0).startTimeUs) {
            return cues.isEmpty()
                    ? Long.MIN_VALUE
                    : cues.get(0).startTimeUs;
        }
        // Returns the previous cue's endTimeUs if it falls after the time and before the next startTimeUs, otherwise
        // that startTimeUs. For [0,4) followed by startTimeUs 10, time 2 gives 4 and time 5 gives 10.
        for (int i = 1; i < cues.size(); i++) {
            CuesWithTiming nextCue = cues.get(i);
            if (timeUs < nextCue.startTimeUs) {
                CuesWithTiming previousCue = cues.get(i - 1);
                long cueEndTimeUs = previousCue.endTimeUs;
                return (cueEndTimeUs != TIME_UNSET
                        && cueEndTimeUs > timeUs
                        && cueEndTimeUs < nextCue.startTimeUs)
                        ? cueEndTimeUs
                        : nextCue.startTimeUs;
            }
        }
        // Past the last start, only that cue's endTimeUs can still be an event.
        CuesWithTiming lastCue = Iterables.getLast(cues);
        return lastCue.endTimeUs != TIME_UNSET
                && timeUs < lastCue.endTimeUs
                ? lastCue.endTimeUs
                : Long.MIN_VALUE;
    }

    @Override
    public ImmutableList getCuesAt(long timeUs) {
        int endIndex = findIndexAfter(timeUs);
        if (endIndex == 0) {
            return ImmutableList.of();
        }
        CuesWithTiming cue = cues.get(endIndex - 1);
        // Only the latest started cue is consulted, even if an earlier cue's endTimeUs is still ahead.
        return cue.endTimeUs == TIME_UNSET || timeUs < cue.endTimeUs
                ? cue.cues
                : ImmutableList.of();
    }

    @Override
    public void clear() {
        cues.clear();
    }

    @Override
    public long getPreviousEventTime(long timeUs) {
        if (cues.isEmpty() || timeUs < cues.get(0).startTimeUs) {
            return TIME_UNSET;
        }
        for (int i = 1; i < cues.size(); i++) {
            long currentCueTimeUs = cues.get(i).startTimeUs;
            if (timeUs == currentCueTimeUs) {
                return currentCueTimeUs;
            } else if (timeUs < currentCueTimeUs) {
                CuesWithTiming previousOverlappingCue = cues.get(i - 1);
                long cueEndTimeUs = previousOverlappingCue.endTimeUs;
                // Returns the earlier cue's endTimeUs if it has already passed, otherwise its startTimeUs.
                return cueEndTimeUs != TIME_UNSET
                        && cueEndTimeUs <= timeUs
                        ? cueEndTimeUs
                        : previousOverlappingCue.startTimeUs;
            }
        }
        CuesWithTiming lastCue = Iterables.getLast(cues);
        return lastCue.endTimeUs != TIME_UNSET
                && timeUs >= lastCue.endTimeUs
                ? lastCue.endTimeUs
                : lastCue.startTimeUs;
    }

    @Override
    public void discardBefore(long timeUs) {
        int endIndex = findIndexAfter(timeUs);
        if (endIndex == 0) {
            return;
        }
        long cueEndTimeUs =
                cues.get(endIndex - 1).endTimeUs;

        // The current cue is kept when open or not yet ended. With startTimeUs values 0, 10 and 20, the cue
        // at 10 ending at 15 and time 12, only the cue at 0 is removed; at time 16 both go.
        int removalEndIndex =
                (cueEndTimeUs == TIME_UNSET
                        || cueEndTimeUs >= timeUs)
                        ? endIndex - 1
                                : endIndex;
        cues.subList(/* fromIndex= */ 0, removalEndIndex).clear();
    }
}
