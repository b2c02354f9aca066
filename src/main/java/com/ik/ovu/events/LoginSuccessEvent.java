/*
 * Empty marker event, posted on the bus after a successful login.
 */
package com.ik.ovu.events;

public class LoginSuccessEvent {
    public LoginSuccessEvent() {
    }
}
