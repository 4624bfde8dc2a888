package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

/** Stand-in for the Play Games input SDK's data model: the whole input map. */
public final class InputMap {
    private final List<InputGroup> groups;
    private final MouseSettings mouseSettings;

    private InputMap(List<InputGroup> groups, MouseSettings mouseSettings) {
        this.groups = groups;
        this.mouseSettings = mouseSettings;
    }

    public static InputMap create(List<InputGroup> groups, MouseSettings mouseSettings) {
        return new InputMap(groups, mouseSettings);
    }

    public List<InputGroup> groups() {
        return groups;
    }

    public MouseSettings mouseSettings() {
        return mouseSettings;
    }
}
