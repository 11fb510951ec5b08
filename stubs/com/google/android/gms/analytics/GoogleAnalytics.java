/* Substitut del servei d'analítica: fa els trackers, que no envien res enlloc. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instancia = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context){
		return instancia;
	}

	/**
	 * Ignores the tracking ID, unlike the real newTracker.
	 */
	public Tracker newTracker(String trackingId){
		return new Tracker();
	}
}
