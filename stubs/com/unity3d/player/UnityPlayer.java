// Stand-in for the Unity engine's UnityPlayer: not the engine, only the one member the SDK calls.
// It keeps each message it is sent, so that a test or the example can read what the game object
// would have received. It is never part of the SDK's jar.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as {object, method, text}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Unity delivers this to the game object; this only stores it.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        messages.add(new String[] {object, method, text});
    }
}
