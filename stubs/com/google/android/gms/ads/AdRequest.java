/* Substitut del servei d'anuncis: una petició d'anunci buida. */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build(){
			return new AdRequest();
		}
	}
}
