package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

/** Stand-in for the Play Games input SDK's data model: key codes and mouse buttons of an action. */
public final class InputControls {
    private final List<Integer> keycodes;
    private final List<Integer> mouseButtons;

    private InputControls(List<Integer> keycodes, List<Integer> mouseButtons) {
        this.keycodes = keycodes;
        this.mouseButtons = mouseButtons;
    }

    public static InputControls create(List<Integer> keycodes, List<Integer> mouseButtons) {
        return new InputControls(keycodes, mouseButtons);
    }

    public List<Integer> keycodes() {
        return keycodes;
    }

    public List<Integer> mouseButtons() {
        return mouseButtons;
    }
}
