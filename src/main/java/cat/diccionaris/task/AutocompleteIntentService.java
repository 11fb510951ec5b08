/*
 * Loads a dictionary's headword list from an asset file, groups it by lower-cased first letter,
 * and answers prefix and exact lookups against it. inicialitzarLemari parses the asset and stores
 * the grouped map per dictionary id in the static cache. autocompletar filters one letter's bucket
 * by prefix, and getParaulaIndexDiccionari maps a user form to its index form. onHandleIntent
 * calls autocompletar only to fill the cache and discards the result.
 */
package cat.diccionaris.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import cat.diccionaris.bean.ParaulaLemari;

import com.fewlaps.android.utils.ChronoAndroid;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AutocompleteIntentService extends IntentService{
	
	/**
	 * Maps a dictionary id to its first-letter buckets; nothing here removes entries, so a
	 * successfully read asset is parsed once and then served from memory.
	 */
	public static final Map<String, Map<Character, List<ParaulaLemari>>> cache = new HashMap<String, Map<Character, List<ParaulaLemari>>>();
	
	private static final String FLAG_AUTOCOMPLETE = "a";
	private static final String FLAG_GETPARAULA = "p";
	private static final String FLAG_INICIALITZAR_LEMARI = "i";
	private static Character primeraLletra = null;
	
	public final static String EXTRA_WORD = "extraWord";
	public final static String EXTRA_DICTIONARY_ID = "extraDictionariId";

	public AutocompleteIntentService(){
		super("AutocompleteIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			String word = intent.getStringExtra(EXTRA_WORD);
			String dictionaryId = intent.getStringExtra(EXTRA_DICTIONARY_ID);
			
			AutocompleteIntentService.autocompletar(this, word, dictionaryId);
		}
		catch(Exception e){
			Log.e("LOG", "", e);
		}
	}

	public static List<ParaulaLemari> autocompletar(Context context, String word, String dictionaryId) {

		List<ParaulaLemari> paraulesFiltrades = null;
		// String literals are interned, so this lock is shared by every caller of autocompletar
		// and lookups run one at a time.
		synchronized(FLAG_AUTOCOMPLETE){
			try{
				
				word = word.toLowerCase();
				
				ChronoAndroid cronometre = new ChronoAndroid();
				Map<Character, List<ParaulaLemari>> mapParaulesLemari = inicialitzarLemari(context, dictionaryId);
				cronometre.stop("Llegir l'arxiu XML");
				
				cronometre = new ChronoAndroid();

				paraulesFiltrades = new ArrayList<ParaulaLemari>();
				if (!word.equals("")){
					// Only the bucket of the word's first character is scanned: for 'casa' the 'c'
					// bucket is scanned, keeping entries whose lower-cased user form starts with
					// 'casa'.
					List<ParaulaLemari> paraulesLemari = mapParaulesLemari.get(word.charAt(0));

					if (paraulesLemari != null){
						for(ParaulaLemari paraulaLemari : paraulesLemari){
							if (paraulaLemari.getParaulaUsuari().toLowerCase().startsWith(word)){
								paraulesFiltrades.add(paraulaLemari);
							}
						}
					}
				}
				else{
					// An empty word returns the whole 'a' bucket, which is the list held in the
					// cache itself, or null if that bucket does not exist.
					paraulesFiltrades = mapParaulesLemari.get('a');
				}
				cronometre.stop("Filtrar les paraules");
			}catch(Exception e){
				
				Log.e("ERROR", e.getMessage(), e);
				paraulesFiltrades = null;
			}
		}
		
		return paraulesFiltrades;
	}

	private static Map<Character, List<ParaulaLemari>> inicialitzarLemari(Context context, String dictionaryId) {

		synchronized(FLAG_INICIALITZAR_LEMARI){
		
			Map<Character, List<ParaulaLemari>> paraulesLemari = new HashMap<Character, List<ParaulaLemari>>();
			try {
				// A read that fails before cache.put leaves the id uncached, so the next call
				// retries the asset; this call returns the empty or partly filled map.
				if (!cache.containsKey(dictionaryId)){
					AssetManager assetManager = context.getAssets();
					InputStream inputStream = assetManager.open("lemari_indx_dictionary_"+ dictionaryId +".txt");
					
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					String line = bufferedReader.readLine();
					ParaulaLemari paraulaLemari = null;
					while(line != null){
						try{
							if (!line.equals("")){
								
								if (!line.contains("#")){
									paraulaLemari = new ParaulaLemari(line, null);
								}
								else{//format: paraulaUsuari#paraulaIndexDiccionari
									// The line 'a#b' yields user form 'a' and index form 'b'; a
									// line like '#b' has one token, throws, and is skipped because
									// the finally block still reads the next line.
									StringTokenizer st = new StringTokenizer(line, "#");
									paraulaLemari = new ParaulaLemari(st.nextToken(), st.nextToken());
								}
								
								// Keys are lower-cased first characters, so 'Àvia' and 'àvia' fall
								// into the same bucket.
								primeraLletra = (""+paraulaLemari.getParaulaUsuari().charAt(0)).toLowerCase().charAt(0);
								
								if (!paraulesLemari.containsKey(primeraLletra))
									paraulesLemari.put(primeraLletra, new ArrayList<ParaulaLemari>());
								
								paraulesLemari.get(primeraLletra).add(paraulaLemari);
							}
							
						}catch(Exception e){
							Log.e("ERROR", e.getMessage(), e);
						}finally{
							line = bufferedReader.readLine();
						}
					}
					bufferedReader.close();
					cache.put(dictionaryId, paraulesLemari);
				}
				else{
					paraulesLemari = cache.get(dictionaryId);
				}
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage(), e);
			}
			
			return paraulesLemari;
		}
	}
	
	public static String getParaulaIndexDiccionari(Context context, String dictionaryId, String paraulaUsuari){
		

		Map<Character, List<ParaulaLemari>> mapParaulesLemari = inicialitzarLemari(context, dictionaryId);
		synchronized(FLAG_GETPARAULA){
			if (!paraulaUsuari.equals("")){
				// Entries are lower-cased before comparing but the argument is not, so only a
				// lower-case argument can match; with no match it is returned unchanged.
				List<ParaulaLemari> paraulesLemari = mapParaulesLemari.get(paraulaUsuari.charAt(0));
				if (paraulesLemari != null){
					for(ParaulaLemari paraulaLemari : paraulesLemari){
						if (paraulaLemari.getParaulaUsuari().toLowerCase().equals(paraulaUsuari)){
							paraulaUsuari = paraulaLemari.getParaulaIndexDiccionari();
							break;
						}
					}
				}
			}
		}
		
		return paraulaUsuari;
	}

}
