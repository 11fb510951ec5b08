/* Substitut del servei d'anuncis: una vista buida que no mostra cap anunci i anota cada petició. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Fetches nothing, unlike the real AdView, which loads ads asynchronously.
	 */
	public void loadAd(AdRequest adRequest){
		Log.i("AdView", "Anunci demanat");
	}
}
