/*
 * Reads the tablet boolean resource on the first call and returns that cached value on every later
 * call.
 */
package cat.diccionaris.util;

import android.content.Context;

import cat.diccionaris.R;

public class ScreenUtil {

	private static Boolean cache = null;
	
	public static boolean isTablet(Context context){

		if (cache == null){
			cache = context.getResources().getBoolean(R.bool.tablet);
		}
		return cache;
	}

}
