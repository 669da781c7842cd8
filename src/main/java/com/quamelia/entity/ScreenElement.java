/*
 * Holds one list item's title, type and type extra exactly as read from a plist; they never change
 * after construction, and any of the three is null when its key was missing.
 */
package com.quamelia.entity;

// One item of a plist page: its title, its type and what the type needs (an address or a page name)
public class ScreenElement {
    private final String title;
    private final String type;
    private final String typeExtra;

    public ScreenElement(String title, String type, String typeExtra) {
        this.title = title;
        this.type = type;
        this.typeExtra = typeExtra;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }
}
