/*
 * Fetches a word's definition HTML for a dictionary and posts it on the default EventBus. Fetched
 * pages are kept in a static per-dictionary map, so repeated lookups skip the network. Any failure
 * is posted as the exception object instead, so subscribers receive either a String or an
 * Exception.
 */
package cat.diccionaris.task;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import cat.diccionaris.bean.ParaulaLemari;
import cat.diccionaris.util.HttpUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchWordIntentService extends IntentService{
	
	public static final Map<String, List<ParaulaLemari>> cache = new HashMap<String, List<ParaulaLemari>>();
	private static Map<String, Map<String, String>> diccionaris = new HashMap<String, Map<String,String>>();
	
	public final static String EXTRA_WORD = "extraWord";
	public final static String EXTRA_DICTIONARY_ID = "extraDictionariId";

	public SearchWordIntentService(){
		super("SearchWordIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			String word = intent.getStringExtra(EXTRA_WORD);
			String dictionaryId = intent.getStringExtra(EXTRA_DICTIONARY_ID);
			
			Map<String, String> definicions = diccionaris.get(dictionaryId);
			if (definicions == null)
				definicions = new HashMap<String, String>();
			
			// Stored pages are keyed by the untrimmed word, while the request itself sends the
			// trimmed word.
			if (definicions.containsKey(word)){
				String html = definicions.get(word);
				
				EventBus.getDefault().post(html);
			}
			else{
				StringBuilder url = new StringBuilder();
				url.append(HttpUtils.DOMAIN);
				url.append(HttpUtils.URL_DEFINICIO);
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("dictionary_id", dictionaryId);
				params.put("word", word.trim());
				params.put("operating_system", "ANDROID");
	
				Log.i("HTTP", ""+url.toString());
				
				String html = HttpUtils.requestData(this, url.toString(), HttpUtils.GET, params);
				
				EventBus.getDefault().post(html);
				
				// The page is stored only after the request returns; a thrown request skips this
				// and posts the exception instead.
				definicions.put(word, html);
				diccionaris.put(dictionaryId, definicions);
			}
		}catch(Exception e){
			EventBus.getDefault().post(e);
		}
	}
}
