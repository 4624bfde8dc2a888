package com.google.android.libraries.play.games.inputmapping;

/**
 * Stand-in for the Play Games input SDK, which is not served here: keeps the registered provider,
 * so that a run can ask it for the map as Play Games would.
 */
public class InputMappingClient {
    private InputMappingProvider provider;

    public void setInputMappingProvider(InputMappingProvider provider) {
        this.provider = provider;
    }

    public void clearInputMappingProvider() {
        provider = null;
    }

    public InputMappingProvider getInputMappingProvider() {
        return provider;
    }
}
