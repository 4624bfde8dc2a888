package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

/**
 * Stand-in for the Play Games input SDK, which is not served here: what the game hands to the
 * client so that Play Games can ask it for the input map.
 */
public interface InputMappingProvider {
    InputMap onProvideInputMap();
}
