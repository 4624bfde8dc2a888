package com.google.android.libraries.play.games.inputmapping;

import android.content.Context;

/**
 * Stand-in for the Play Games input SDK, which is not served here: hands out the one client of
 * this process.
 */
public final class Input {
    private static final InputMappingClient client = new InputMappingClient();

    private Input() {}

    public static InputMappingClient getInputMappingClient(Context context) {
        return client;
    }
}
