/*
 * Empty marker event; receivers learn only that it was posted.
 */
package com.ik.ovu.events;

public class SettingChangeEvent {
    public SettingChangeEvent() {
    }
}
