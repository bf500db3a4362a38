/*
 * Keeps every cue in a list sorted by b and lets cues overlap, so several can be active when b <=
 * t < d. getCuesAt gathers the active cues, orders them with cueOrdering and concatenates their a
 * items. The event queries and discardBefore all scan forward and stop at the first cue starting
 * after t, which the sort makes valid.
 */
package app.subtitle;

import L3.O_2;
import L3.x_2;

import M0.e_2;

import java.util.ArrayList;
import java.util.List;

final class SortedCueTimeline implements CueTimeline {
    private static final long TIME_UNSET = -9223372036854775807L;

    public SortedCueTimeline() { }

    /**
     * Compares by b first and breaks ties with a second ordering on c.
     */
    private static final O_2 cueOrdering =
            O_2.d()
                    .f(cue -> ((e_2) cue).b)
                    .a(O_2.d().g().f(cue -> ((e_2) cue).c));

    private final List<e_2> cues = new ArrayList<>();

    @Override
    public boolean addCue(e_2 cue, long cueTimeUs) {
        // Both b and c must be set, while d is not checked here.
        L.a_2.a(cue.b != TIME_UNSET);
        L.a_2.a(cue.c != TIME_UNSET);

        boolean isDisplayable =
                cue.b <= cueTimeUs && cueTimeUs < cue.d;

        // Insert ordered by start time
        for (int i = cues.size() - 1; i >= 0; i--) {
            if (cue.b >= cues.get(i).b) {
                cues.add(i + 1, cue);
                return isDisplayable;
            }
        }
        cues.add(0, cue);
        return isDisplayable;
    }

    @Override
    public long getNextEventTime(long timeInSourceUs) {
        // Takes the earliest d among cues active at the time and the b of the first future cue.
        // With cues [0,5), [2,8) and [10,12) at time 3, this gives min(5, 8, 10) = 5.
        long nextEventTimeUs = TIME_UNSET;
        for (int i = 0; i < cues.size(); i++) {
            long cueTimeUs = cues.get(i).b;
            long cueEndTimeUs = cues.get(i).d;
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
    public x_2 getCuesAt(long timeInSourceUs) {
        if (cues.isEmpty() || timeInSourceUs < cues.get(0).b) {
            return x_2.s();
        }

        List<e_2> cuesAtTime = new ArrayList<>();
        for (int i = 0; i < cues.size(); i++) {
            e_2 cue = cues.get(i);
            if (
                    timeInSourceUs >= cue.b
                            && timeInSourceUs < cue.d) {
                cuesAtTime.add(cue);
            }
            // Later cues start no earlier, so none of them can be active.
            if (timeInSourceUs < cue.b) {
                break;
            }
        }

        x_2 order = x_2.y(cueOrdering, cuesAtTime);
        x_2.a_2 cueItems = x_2.l();
        for (int i = 0; i < order.size(); i++) {
            cueItems.j(((e_2) order.get(i)).a);
        }
        return cueItems.k();
    }

    @Override
    public void clear() {
        cues.clear();
    }

    @Override
    public long getPreviousEventTime(long timeInSourceUs) {
        if (cues.isEmpty() || timeInSourceUs < cues.get(0).b) {
            return TIME_UNSET;
        }

        // Ended cues contribute their d and active cues their b. With [0,5) and [2,8) at time 6,
        // this gives max(0, 5, 2) = 5.
        long previousEventTimeUs = cues.get(0).b;
        for (int i = 0; i < cues.size(); i++) {
            long cueTimeUs = cues.get(i).b;
            long cueEndTimeUs = cues.get(i).d;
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
            long cueTimeUs = cues.get(i).b;
            // Removes only cues where timeUs exceeds both b and d, so a cue with d equal to timeUs
            // stays.
            if (! (timeUs > cueTimeUs && timeUs > cues.get(i).d)) {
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
