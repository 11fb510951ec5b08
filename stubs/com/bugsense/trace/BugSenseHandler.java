/* Substitut del servei d'informes d'errors: no envia res, només anota que la sessió ha començat. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	/**
	 * Ignores the key and installs no crash handler, unlike BugSense.
	 */
	public static void initAndStartSession(Context context, String apiKey){
		Log.i("BugSense", "Sessió iniciada");
	}
}
