/*
 * Lists sleep timer choices with a display title and a minute count. The episode-end and off
 * choices carry a null count, so value must be null-checked before use.
 */
package rensabex.nasheedify.Model.Podcast;

public enum SleepControl {
    EPISODE_END("When Current Episode Ends", null),
    _1HOUR("In One Hour", 60),
    _45MINS("In 45 Minutes", 45),
    _30MINS("In 30 Minutes", 30),
    _15Mins("In 15 Minutes", 15),
    _10Mins("In 10 Minutes", 10),
    _5Mins("In 5 Minutes", 5),
    OFF("Off", null);

    public String title;
    public Integer value;

    SleepControl(String title, Integer value) {
        this.title = title;
        this.value = value;
    }

}
