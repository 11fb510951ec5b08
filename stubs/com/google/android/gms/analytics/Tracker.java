/* Substitut del servei d'analítica: anota amb Log (etiqueta "Analytics") cada dada que se li envia. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private String pantalla = null;

	public void setScreenName(String screenName){
		pantalla = screenName;
	}

	public void send(Map<String, String> dades){
		// Dispatches nothing, unlike the real Tracker.
		Log.i("Analytics", "pantalla=" + pantalla + " " + dades);
	}
}
