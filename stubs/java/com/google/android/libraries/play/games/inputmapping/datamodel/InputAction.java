package com.google.android.libraries.play.games.inputmapping.datamodel;

/** Stand-in for the Play Games input SDK's data model: one action and its default controls. */
public final class InputAction {
    private final String description;
    private final int id;
    private final InputControls defaultControls;

    private InputAction(String description, int id, InputControls defaultControls) {
        this.description = description;
        this.id = id;
        this.defaultControls = defaultControls;
    }

    public static InputAction create(String description, int id, InputControls defaultControls) {
        return new InputAction(description, id, defaultControls);
    }

    public String description() {
        return description;
    }

    public int id() {
        return id;
    }

    public InputControls defaultControls() {
        return defaultControls;
    }
}
