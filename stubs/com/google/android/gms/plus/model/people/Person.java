// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person: a Google+
// profile.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id;
    private final String displayName;
    private final String url;

    /**
     * Play services' Person is an interface; this stub is a class built directly.
     */
    public Person(String id, String displayName, String url) {
        this.id = id;
        this.displayName = displayName;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }
}
