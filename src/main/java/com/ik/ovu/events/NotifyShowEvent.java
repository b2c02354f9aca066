/*
 * Event holding a message text and an activity name, both set by its constructor.
 */
package com.ik.ovu.events;

public class NotifyShowEvent {

    public String text;
    public String activityName;

    public NotifyShowEvent(String text, String activityName) {
        this.text = text;
        this.activityName = activityName;
    }
}
