/*
 * Stand-in for the Appboy engagement SDK, which no package registry serves. It only keeps track of
 * the session that the app opens in onStart and closes in onStop; nothing is sent anywhere.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appboy {
	private static Appboy instance;
	private Activity sessionActivity;

	public static synchronized Appboy getInstance(Context context) {
		if (instance == null) {
			instance = new Appboy();
		}
		return instance;
	}

	/** Opens a session for the activity; false when that activity already has one open. */
	public boolean openSession(Activity activity) {
		if (sessionActivity == activity) {
			return false;
		}
		sessionActivity = activity;
		Log.d("Appboy", "session opened for " + activity.getClass().getSimpleName());
		return true;
	}

	/** Closes the session of the activity; false when it had none open. */
	public boolean closeSession(Activity activity) {
		if (sessionActivity != activity) {
			return false;
		}
		sessionActivity = null;
		Log.d("Appboy", "session closed for " + activity.getClass().getSimpleName());
		return true;
	}
}
