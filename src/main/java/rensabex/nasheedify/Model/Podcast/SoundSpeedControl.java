/*
 * Lists playback speed choices from 0.75x to 2x, each with a label and a float multiplier.
 */
package rensabex.nasheedify.Model.Podcast;

public enum SoundSpeedControl {
    _2X("2x", 2f),
    _1_75X("1.75x", 1.75f),
    _1_5X("1.5x", 1.5f),
    _1_25X("1.25x", 1.25f),
    _1X("1x", 1f),
    _0_75X("0.75x", 0.75f);

    public String title;
    public Float value;

    SoundSpeedControl(String title, Float value) {
        this.title = title;
        this.value = value;
    }

    /**
     * Compares the float exactly against each choice. Any other value, such as 1.1f, falls back to
     * 1x rather than the nearest speed.
     */
    public static SoundSpeedControl init(float value) {
        if (value == 2f) {
            return _2X;
        } else if (value == 1.75f) {
            return _1_75X;
        } else if (value == 1.5f) {
            return _1_5X;
        }else if (value == 1.25f) {
            return _1_25X;
        }else if (value == 1f) {
            return _1X;
        }else if (value == 0.75f) {
            return _0_75X;
        }
        return _1X;
    }
}
