/*
 * Debug logging that reads MyketBridge's flag on every call, so a change to the flag takes effect
 * on the next message.
 */
package com.AlnoVik.myketplugin;

import android.util.Log;

/**
 * Writes to Android's log only while the game has logging turned on through MyketBridge.Init.
 */
public class Logger {
	public static void log (String tag, String message) {
		if (MyketBridge.GetEnableLog ())
			Log.d (tag, message);
	}
}
