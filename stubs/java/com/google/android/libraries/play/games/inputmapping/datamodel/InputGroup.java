package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

/** Stand-in for the Play Games input SDK's data model: a named group of actions. */
public final class InputGroup {
    private final String name;
    private final List<InputAction> actions;

    private InputGroup(String name, List<InputAction> actions) {
        this.name = name;
        this.actions = actions;
    }

    public static InputGroup create(String name, List<InputAction> actions) {
        return new InputGroup(name, actions);
    }

    public String name() {
        return name;
    }

    public List<InputAction> actions() {
        return actions;
    }
}
