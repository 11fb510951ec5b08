/*
 * Pairs the headword text shown to the user with an optional dictionary index form;
 * getParaulaIndexDiccionari returns the user text while the index form is unset.
 */
package cat.diccionaris.bean;

public class ParaulaLemari {
	
	String paraulaUsuari = null;
	String paraulaIndexDiccionari = null;

	public ParaulaLemari(String paraulaUsuari, String paraulaIndexDiccionari){
		this.setParaulaUsuari(paraulaUsuari);
		this.setParaulaIndexDiccionari(paraulaIndexDiccionari);
	}

	public String getParaulaUsuari() {
		return paraulaUsuari;
	}

	public void setParaulaUsuari(String paraulaUsuari) {
		// A null user form is rejected with a RuntimeException, so getParaulaUsuari never returns
		// null.
		if (paraulaUsuari == null){
			
			throw new RuntimeException();
		}
		this.paraulaUsuari = paraulaUsuari;
	}

	public String getParaulaIndexDiccionari() {
		return (paraulaIndexDiccionari != null ? paraulaIndexDiccionari : paraulaUsuari);
	}

	public void setParaulaIndexDiccionari(String paraulaIndexDiccionari) {
		this.paraulaIndexDiccionari = paraulaIndexDiccionari;
	}


}
