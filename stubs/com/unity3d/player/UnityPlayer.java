package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: the game's current activity, and the messages that
 * the plug-ins send to the game's objects, printed and kept in order as Unity would receive them.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * This stub only prints and records the message, whereas Unity calls the named method on the
     * named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
