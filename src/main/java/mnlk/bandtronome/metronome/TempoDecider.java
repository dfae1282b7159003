/*
 * Maps a beats-per-minute value to the string resource id of a tempo name through a chain of
 * ascending upper bounds.
 */
package mnlk.bandtronome.metronome;

import mnlk.bandtronome.R;

public class TempoDecider {

    public static int getTempoStringId(int bpm) {
        // Each bound is exclusive and the first bound above bpm wins, so 60 gives tempo_2 and 100
        // gives tempo_4. Anything under 40, or 209 and up, gives tempo_empty.
        if (bpm < 40) {
            return R.string.tempo_empty;
        } else if (bpm < 60) {
            return R.string.tempo_1;
        } else if (bpm < 66) {
            return R.string.tempo_2;
        } else if (bpm < 76) {
            return R.string.tempo_3;
        } else if (bpm < 108) {
            return R.string.tempo_4;
        } else if (bpm < 120) {
            return R.string.tempo_5;
        } else if (bpm < 168) {
            return R.string.tempo_6;
        } else if (bpm < 200) {
            return R.string.tempo_7;
        } else if (bpm < 209) {
            return R.string.tempo_8;
        } else {
            return R.string.tempo_empty;
        }
    }
}
