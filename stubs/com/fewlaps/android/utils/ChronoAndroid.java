/* Substitut de la utilitat de cronometratge: anota l'etiqueta i els mil·lisegons passats des que es va crear. */
package com.fewlaps.android.utils;

import android.util.Log;

public class ChronoAndroid {

	private final long inici = System.currentTimeMillis();

	public void stop(String etiqueta){
		Log.d("ChronoAndroid", etiqueta + ": " + (System.currentTimeMillis() - inici) + " ms");
	}
}
