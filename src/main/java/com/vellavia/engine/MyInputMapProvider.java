/*
 * Publishes the game's input controls to the Play Games input-mapping client. init creates the
 * singleton and registers it with the client, and destroy clears the registration. The client then
 * calls onProvideInputMap, which returns one group, "Base Action", with four actions. Each
 * action's id is the ordinal of its enum constant.
 */
package com.vellavia.engine;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.inputmapping.datamodel.MouseSettings;

import java.util.Arrays;
import java.util.Collections;

public class MyInputMapProvider implements InputMappingProvider {
  /**
   * The enum of input event ids published by this provider.
   */
  public enum InputEventIds {
    /**
     * Ordinals act as ids (CLOSE=0, ZOOM_IN=1, ZOOM_OUT=2, DRAG=3). Add new values only at the end.
     */
    CLOSE,
    ZOOM_IN,
    ZOOM_OUT,
    DRAG,
  }

  /**
   * Replaced by every init call; destroy does not null it.
   */
  public static MyInputMapProvider instance = null;

  /**
   * Must run before the client can ask for the map. Calling it again registers a fresh provider.
   */
  public static void init(Context context)
  {
    instance = new MyInputMapProvider();
    Input.getInputMappingClient(context).setInputMappingProvider(instance);
  }

  public static void destroy(Context context)
  {
    // Clears the registration, so the client stops asking this provider for the map; the static
    // instance is kept.
    Input.getInputMappingClient(context).clearInputMappingProvider();
  }

  /**
   * Returns the input map with the input controls ({@link InputAction}) and the actions they perform.
   */
  @Override
  public InputMap onProvideInputMap() {
    // InputControls.create takes a list of key codes and then a list of mouse inputs. Close is
    // bound only to the Escape key. Zoom in, zoom out and drag are bound only through the second
    // list, using raw integer values. The map is rebuilt on each call.
    return InputMap.create(
                    Arrays.asList(
                            InputGroup.create(
                                    /* name= */ "Base Action",
                                    Arrays.asList(
                                            InputAction.create(
                                                    /* description= */ "Close/Quit",
                                                    /* id= */ InputEventIds.CLOSE.ordinal(),
                                                    /* defaultControls= */ InputControls.create(
                                                    Collections.singletonList(KeyEvent.KEYCODE_ESCAPE), Collections.emptyList())),
                                            InputAction.create(
                                                    "Zoom In",
                                                    InputEventIds.ZOOM_IN.ordinal(),
                                                    InputControls.create(
                                                            Collections.emptyList(), Collections.singletonList(5))
                                            ),
                                            InputAction.create(
                                                    "Zoom Out",
                                                    InputEventIds.ZOOM_OUT.ordinal(),
                                                    InputControls.create(
                                                            Collections.emptyList(), Collections.singletonList(6))
                                            ),
                                            InputAction.create(
                                                    "Drag",
                                                    InputEventIds.DRAG.ordinal(),
                                                    InputControls.create(
                                                            Collections.emptyList(), Collections.singletonList(8))
                                            )

                                    )
                            )
                    ), MouseSettings.create(true, true));
  }

}
