/*
 * Receives cue updates either as a raw List through onCues or as a c_2 through onCueGroup.
 */
package app.subtitle;

import K.c_2;

import java.util.List;

/**
 * Receives subtitles.
 */
public interface SubtitleOutput {

    /** Called when there is a change in the cues. */
    void onCues(List cues);

    void onCueGroup(c_2 cueGroup);
}
