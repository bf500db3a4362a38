/*
 * Receives cue updates either as a raw List through onCues or as a CueGroup through onCueGroup.
 */
package app.subtitle;

import androidx.media3.common.text.CueGroup;

import java.util.List;

/**
 * Receives subtitles.
 */
public interface SubtitleOutput {

    /** Called when there is a change in the cues. */
    void onCues(List cues);

    void onCueGroup(CueGroup cueGroup);
}
