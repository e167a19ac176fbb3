/*
 * Stand-in for the crash-report service's SDK, which no registry serves: the one member the app
 * calls. It starts no session and reports nothing; the app's own uncaught-exception handler still
 * logs crashes.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

	private Mint() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("Mint", "Crash reporting is not available in this build.");
	}
}
