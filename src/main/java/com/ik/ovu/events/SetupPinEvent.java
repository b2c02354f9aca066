/*
 * Empty marker event, carrying no data beyond its own type.
 */
package com.ik.ovu.events;

public class SetupPinEvent {
    public SetupPinEvent() {
    }
}
