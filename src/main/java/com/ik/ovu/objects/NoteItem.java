/*
 * Describes one selectable row of a day's note list: an image id, name and value text, the
 * category it belongs to, and whether it is selected.
 */
package com.ik.ovu.objects;

public class NoteItem {
    public int img;
    public String name, value;
    public NoteType type;
    public boolean isSelected;

    public NoteItem(int img, String name, String value, NoteType type, boolean isSelected) {
        this.img = img;
        this.name = name;
        this.value = value;
        this.type = type;
        this.isSelected = isSelected;
    }

    /**
     * Categories of day data that a note row can stand for.
     */
    public enum NoteType {
        CONTRACEPTION, SEX, FLOW, MOOD, TEMPERATURE, MUCUS, SYMPTOMS, NOTES
    }
}
