/*
 * Works like ActivityBase without the title bar: the application, which must implement Injector,
 * injects this plain Activity's fields, and each user interaction goes on to the injected handler.
 */
package se.velrivio.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import javax.inject.Inject;

import se.velrivio.core.Injector;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.userinteraction.UserInteractionBase;

/**
 * Base activity class for VelriVio activities.
 * 
 */
public class ActivityBase2 extends Activity {

	@Inject
	LogBase log;

	@Inject
	UserInteractionBase userInteraction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Injector injectorApplicationContext = (Injector) getApplication();
		// Injection errors are logged and not rethrown; the platform Log is used when the log
		// field was not set.
		try {
			injectorApplicationContext.inject(this);
		} catch (Exception e) {
			String tag = getClass().getSimpleName();
			if (log != null ) {
				log.e(tag, "PF_APP", "Error injecting field dependencies.", e);
			} else {
				Log.e(tag, "Error injecting field dependencies.", e);
			}
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		if (userInteraction != null) {
			userInteraction.onUserInteraction();
		}
	}
}
