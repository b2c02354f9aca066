/*
 * Empty marker event with no fields; its type alone is the message.
 */
package com.ik.ovu.events;

public class PregnancyModeEvent {
    public PregnancyModeEvent() {
    }
}
