/* Substitut del servei d'analítica: les dades d'un esdeveniment o d'una vista de pantalla. */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> dades = new TreeMap<String, String>();

		public EventBuilder setCategory(String category){ dades.put("categoria", category); return this; }
		public EventBuilder setAction(String action){ dades.put("accio", action); return this; }
		public EventBuilder setLabel(String label){ dades.put("etiqueta", label); return this; }
		/**
		 * Returns its own map, not a copy, under keys unlike the library's.
		 */
		public Map<String, String> build(){ return dades; }
	}

	public static class AppViewBuilder {
		public Map<String, String> build(){
			Map<String, String> dades = new TreeMap<String, String>();
			dades.put("tipus", "vista");
			return dades;
		}
	}
}
