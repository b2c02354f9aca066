/*
 * Mutable record of one setting key with its current and default integer values.
 */
package com.ik.ovu.settings;

public class Setting {
    public String key;
    public int value;
    public int defaultValue;
    public Setting(){}
    public Setting(String key, int defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
