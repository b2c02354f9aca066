/*
 * Event object carrying one flag, isUpdated, which defaults to false.
 */
package com.ik.ovu.events;

public class AdmobEvent {
    public boolean isUpdated = false;

    public AdmobEvent() {
    }

    public AdmobEvent(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }
}
