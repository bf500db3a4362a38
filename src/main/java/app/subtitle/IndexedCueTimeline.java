/*
 * Keeps cues sorted by b but treats only the latest cue with b <= t as current; a d of TIME_UNSET
 * leaves that cue open until the next cue starts. getCuesAt returns the current cue's a list
 * unless its d has passed. The event queries compare the neighbours around t. discardBefore keeps
 * the current cue while it may still show.
 */
package app.subtitle;

import L3.C_2;
import L3.x_2;

import M0.e_2;

import java.util.ArrayList;

final class IndexedCueTimeline implements CueTimeline {
    private static final long TIME_UNSET = -9223372036854775807L;

    public IndexedCueTimeline() { }

    private final ArrayList<e_2> cues = new ArrayList<>();

    /**
     * Returns the number of cues with b <= startTimeUs: with b values 0, 10, 20 and 10 as input it
     * returns 2.
     */
    private int findIndexAfter(long startTimeUs) {
        int i = 0;
        for (; i < cues.size(); i++) {
            if (startTimeUs < cues.get(i).b) {
                return i;
            }
        }
        return cues.size();
    }

    @Override
    public boolean addCue(e_2 cue, long cueTimeUs) {
        L.a_2.a(cue.b != TIME_UNSET);

        // An unset d counts as open-ended, so only b has to be reached.
        boolean displayable =
                cue.b <= cueTimeUs
                        &&
                        (cue.d == TIME_UNSET
                                || cueTimeUs < cue.d);

        // With b values 0 and 5 at time 6, a new cue with b 3 lands at index 1 but is not
        // displayable because the cue at 5 has started.
        for (int i = cues.size() - 1; i >= 0; i--) { // Insert ordered by start time
            if (cue.b >= cues.get(i).b) {
                cues.add(i + 1, cue);
                return displayable;
            }
            // A later cue that has already started supersedes the new one.
            if (cues.get(i).b <= cueTimeUs) {
                displayable = false;
            }
        }
        cues.add(0, cue);
        return displayable;
    }

    @Override
    public long getNextEventTime(long startTimeUs) {
        if (cues.isEmpty() || startTimeUs < cues.get(0).b) {
            return cues.isEmpty()
                    ? Long.MIN_VALUE
                    : cues.get(0).b;
        }
        // Returns the previous cue's d if it falls after the time and before the next b, otherwise
        // that b. For [0,4) followed by b 10, time 2 gives 4 and time 5 gives 10.
        for (int i = 1; i < cues.size(); i++) {
            e_2 nextCue = cues.get(i);
            if (startTimeUs < nextCue.b) {
                e_2 previousCue = cues.get(i - 1);
                long cueEndTimeUs = previousCue.d;
                return (cueEndTimeUs != TIME_UNSET
                        && cueEndTimeUs > startTimeUs
                        && cueEndTimeUs < nextCue.b)
                        ? cueEndTimeUs
                        : nextCue.b;
            }
        }
        // Past the last start, only that cue's d can still be an event.
        e_2 lastCue = (e_2) C_2.d(cues);
        return lastCue.d != TIME_UNSET
                && startTimeUs < lastCue.d
                ? lastCue.d
                : Long.MIN_VALUE;
    }

    @Override
    public x_2 getCuesAt(long timeUs) {
        int endIndex = findIndexAfter(timeUs);
        if (endIndex == 0) {
            return x_2.s();
        }
        e_2 cue = cues.get(endIndex - 1);
        // Only the latest started cue is consulted, even if an earlier cue's d is still ahead.
        return cue.d == TIME_UNSET || timeUs < cue.d
                ? cue.a
                : x_2.s();
    }

    @Override
    public void clear() {
        cues.clear();
    }

    @Override
    public long getPreviousEventTime(long timeUs) {
        if (cues.isEmpty() || timeUs < cues.get(0).b) {
            return TIME_UNSET;
        }
        for (int i = 1; i < cues.size(); i++) {
            long currentCueTimeUs = cues.get(i).b;
            if (timeUs == currentCueTimeUs) {
                return currentCueTimeUs;
            } else if (timeUs < currentCueTimeUs) {
                e_2 previousOverlappingCue = cues.get(i - 1);
                long cueEndTimeUs = previousOverlappingCue.d;
                // Returns the earlier cue's d if it has already passed, otherwise its b.
                return cueEndTimeUs != TIME_UNSET
                        && cueEndTimeUs <= timeUs
                        ? cueEndTimeUs
                        : previousOverlappingCue.b;
            }
        }
        e_2 lastCue = (e_2) C_2.d(cues);
        return lastCue.d != TIME_UNSET
                && timeUs >= lastCue.d
                ? lastCue.d
                : lastCue.b;
    }

    @Override
    public void discardBefore(long timeUs) {
        int endIndex = findIndexAfter(timeUs);
        if (endIndex == 0) {
            return;
        }
        long cueEndTimeUs =
                cues.get(endIndex - 1).d;

        // The current cue is kept when open or not yet ended. With b values 0, 10 and 20, the cue
        // at 10 ending at 15 and time 12, only the cue at 0 is removed; at time 16 both go.
        int removalEndIndex =
                (cueEndTimeUs == TIME_UNSET
                        || cueEndTimeUs >= timeUs)
                        ? endIndex - 1
                                : endIndex;
        cues.subList(/* fromIndex= */ 0, removalEndIndex).clear();
    }
}
