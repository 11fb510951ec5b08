/*
 * Keeps one analytics Tracker per TrackerName, made on first request and reused after that.
 * getTracker is synchronized, so callers on different threads get the same Tracker and never make
 * two for one key.
 */
package cat.diccionaris;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Aplicació: dona un tracker d'analítica per nom, creat el primer cop que es demana.
 */
public class LarousseApplication extends Application{
	
	public enum TrackerName { APP_TRACKER }
	
	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	
	public synchronized Tracker getTracker(TrackerName trackerId){
		if (!trackers.containsKey(trackerId)){
			// Each new key gets its own tracker from the shared GoogleAnalytics instance, using
			// the tracking ID string exactly as written.
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("YOUR_ANALYTICS_TRACKING_ID"));
		}
		return trackers.get(trackerId);
	}
}
