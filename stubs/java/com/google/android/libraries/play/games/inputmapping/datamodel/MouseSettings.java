package com.google.android.libraries.play.games.inputmapping.datamodel;

/** Stand-in for the Play Games input SDK's data model: the mouse settings of the map. */
public final class MouseSettings {
    private final boolean allowSensitivityAdjustment;
    private final boolean invertMouseMovement;

    private MouseSettings(boolean allowSensitivityAdjustment, boolean invertMouseMovement) {
        this.allowSensitivityAdjustment = allowSensitivityAdjustment;
        this.invertMouseMovement = invertMouseMovement;
    }

    public static MouseSettings create(boolean allowSensitivityAdjustment, boolean invertMouseMovement) {
        return new MouseSettings(allowSensitivityAdjustment, invertMouseMovement);
    }

    public boolean allowSensitivityAdjustment() {
        return allowSensitivityAdjustment;
    }

    public boolean invertMouseMovement() {
        return invertMouseMovement;
    }
}
