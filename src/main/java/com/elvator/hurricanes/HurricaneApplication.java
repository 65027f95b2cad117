/*
 * Registers Appboy's activity lifecycle listener once at application start, so it sees every
 * activity the app creates.
 */
package com.elvator.hurricanes;

import android.app.Application;

import com.appboy.AppboyLifecycleCallbackListener;

public class HurricaneApplication extends Application {
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Register the Appboy activity lifecycle callback handler.
	    registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());
	}
}
