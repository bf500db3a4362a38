/*
 * Keeps every cue in a list sorted by startTimeUs and lets cues overlap, so several can be active when startTimeUs <=
 * t < endTimeUs. getCuesAt gathers the active cues, orders them with cueOrdering and concatenates their cues
 * items. The event queries and discardBefore all scan forward and stop at the first cue starting
 * after t, which the sort makes valid.
 */
package app.subtitle;

import com.google.common.collect.Ordering;
import com.google.common.collect.ImmutableList;

import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.extractor.text.CuesWithTiming;

import java.util.ArrayList;
import java.util.List;

final class SortedCueTimeline implements CueTimeline {
    private static final long TIME_UNSET = C.TIME_UNSET;

    public SortedCueTimeline() { }

    /**
     * Compares by startTimeUs first and breaks ties with a second ordering on durationUs.
     */
    private static final Ordering cueOrdering =
            Ordering.natural()
                    .onResultOf(cue -> ((CuesWithTiming) cue).startTimeUs)
                    .compound(Ordering.natural().reverse().onResultOf(cue -> ((CuesWithTiming) cue).durationUs));

    private final List<CuesWithTiming> cues = new ArrayList<>();

    @Override
    public boolean addCue(CuesWithTiming cue, long cueTimeUs) {
        // Both startTimeUs and durationUs must be set, while endTimeUs is not checked here.
        Assertions.checkArgument(cue.startTimeUs != TIME_UNSET);
        Assertions.checkArgument(cue.durationUs != TIME_UNSET);

        boolean isDisplayable =
                cue.startTimeUs <= cueTimeUs && cueTimeUs < cue.endTimeUs;

        // Insert ordered by start time
        for (int i = cues.size() - 1; i >= 0; i--) {
            if (cue.startTimeUs >= cues.get(i).startTimeUs) {
                cues.add(i + 1, cue);
                return isDisplayable;
            }
        }
        cues.add(0, cue);
        return isDisplayable;
    }

    @Override
    public long getNextEventTime(long timeInSourceUs) {
        // Takes the earliest endTimeUs among cues active at the time and the startTimeUs of the first future cue.
        // With cues [0,5), [2,8) and [10,12) at time 3, this gives min(5, 8, 10) = 5.
        long nextEventTimeUs = TIME_UNSET;
        for (int i = 0; i < cues.size(); i++) {
            long cueTimeUs = cues.get(i).startTimeUs;
            long cueEndTimeUs = cues.get(i).endTimeUs;
            if (timeInSourceUs >= cueTimeUs) {
                if (timeInSourceUs < cueEndTimeUs) {
                    nextEventTimeUs =
                            nextEventTimeUs == TIME_UNSET
                                    ? cueEndTimeUs
                                    : Math.min(nextEventTimeUs, cueEndTimeUs);
                }
            } else {
                nextEventTimeUs =
                        nextEventTimeUs == TIME_UNSET
                                ? cueTimeUs
                                : Math.min(nextEventTimeUs, cueTimeUs);
                break;
            }
        }
        return nextEventTimeUs != TIME_UNSET
                ? nextEventTimeUs
                : Long.MIN_VALUE;
    }

    @Override
    public ImmutableList getCuesAt(long timeInSourceUs) {
        if (cues.isEmpty() || timeInSourceUs < cues.get(0).startTimeUs) {
            return ImmutableList.of();
        }

        List<CuesWithTiming> cuesAtTime = new ArrayList<>();
        for (int i = 0; i < cues.size(); i++) {
            CuesWithTiming cue = cues.get(i);
            if (
                    timeInSourceUs >= cue.startTimeUs
                            && timeInSourceUs < cue.endTimeUs) {
                cuesAtTime.add(cue);
            }
            // Later cues start no earlier, so none of them can be active.
            if (timeInSourceUs < cue.startTimeUs) {
                break;
            }
        }

        ImmutableList order = ImmutableList.sortedCopyOf(cueOrdering, cuesAtTime);
        ImmutableList.Builder cueItems = ImmutableList.builder();
        for (int i = 0; i < order.size(); i++) {
            cueItems.addAll(((CuesWithTiming) order.get(i)).cues);
        }
        return cueItems.build();
    }

    @Override
    public void clear() {
        cues.clear();
    }

    @Override
    public long getPreviousEventTime(long timeInSourceUs) {
        if (cues.isEmpty() || timeInSourceUs < cues.get(0).startTimeUs) {
            return TIME_UNSET;
        }

        // Ended cues contribute their endTimeUs and active cues their startTimeUs. With [0,5) and [2,8) at time 6,
        // this gives max(0, 5, 2) = 5.
        long previousEventTimeUs = cues.get(0).startTimeUs;
        for (int i = 0; i < cues.size(); i++) {
            long cueTimeUs = cues.get(i).startTimeUs;
            long cueEndTimeUs = cues.get(i).endTimeUs;
            if (cueEndTimeUs <= timeInSourceUs) {
                previousEventTimeUs = Math.max(previousEventTimeUs, cueEndTimeUs);
            } else if (cueTimeUs > timeInSourceUs) {
                break;
            } else {
                previousEventTimeUs = Math.max(previousEventTimeUs, cueTimeUs);
            }
        }
        return previousEventTimeUs;
    }

    @Override
    public void discardBefore(long timeUs) {
        for (int i = 0; i < cues.size(); i++) {
            long cueTimeUs = cues.get(i).startTimeUs;
            // Removes only cues where timeUs exceeds both startTimeUs and endTimeUs, so a cue with endTimeUs equal to timeUs
            // stays.
            if (! (timeUs > cueTimeUs && timeUs > cues.get(i).endTimeUs)) {
                if (timeUs < cueTimeUs) {
                    break;
                }
                continue;
            }

            cues.remove(i);
            // Steps back because remove shifts the next cue into index i.
            i--;
        }
    }
}
