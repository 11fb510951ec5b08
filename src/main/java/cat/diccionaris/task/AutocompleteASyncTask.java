/*
 * Runs a prefix lookup of the headword list off the main thread and shows the matches in a
 * ListView. doInBackground calls AutocompleteIntentService.autocompletar, and onPostExecute
 * receives the result on the UI thread. It then binds a SimpleArrayAdapter unless
 * MainActivity.buscant is set, in which case it hides the list. Each row shows the user form of a
 * ParaulaLemari and, when tapped, hands both forms to MainActivity.buscarParaula.
 */
package cat.diccionaris.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cat.diccionaris.MainActivity;
import cat.diccionaris.R;
import cat.diccionaris.bean.ParaulaLemari;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteASyncTask extends AsyncTask<Void, Void, List<ParaulaLemari>>{
	
	String word = null;
	String dictionaryId = null;
	MainActivity mainActivity = null;
	ListView autocompleteList = null;

	public AutocompleteASyncTask(MainActivity mainActivity, String word, String dictionaryId, ListView autocompleteList){
		this.mainActivity = mainActivity;
		this.word = word;
		this.dictionaryId = dictionaryId;
		this.autocompleteList = autocompleteList;
	}
	
	@Override
	protected List<ParaulaLemari> doInBackground(Void... params) {
		List<ParaulaLemari> list = null;
		try{
			list = AutocompleteIntentService.autocompletar(this.mainActivity, this.word, this.dictionaryId);
		}catch(Exception e){
			Log.e("ERROR", "Autocompletant", e);
		}
		// This is null when autocompletar threw; the exception is only logged here and
		// onPostExecute puts an empty list in its place.
		return list;
	}

	@Override
	protected void onPostExecute(List<ParaulaLemari> result) {
		super.onPostExecute(result);
		if (result == null) result = new ArrayList<ParaulaLemari>();
		// The static flag is read only when the result arrives, so a lookup that finishes while
		// buscant is true hides the list and discards its matches.
		if (!MainActivity.buscant){
			this.autocompleteList.setVisibility(View.VISIBLE);
			autocompleteList.setAdapter(new SimpleArrayAdapter(this.mainActivity, result));
		}
		else{
			this.autocompleteList.setVisibility(View.GONE);
		}
		
	}
	
	class SimpleArrayAdapter extends ArrayAdapter{
		
		Context context = null;
		List<ParaulaLemari> paraules = null;
		

		public SimpleArrayAdapter(Context context, List<ParaulaLemari> paraules) {
			super(context, R.layout.row_autocomplete, paraules);

			this.paraules = paraules;
			this.context = context;
		}
		
		private class ViewHolder{
			TextView text;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row is reused only when its tag is this ViewHolder; otherwise a fresh row
			// is inflated and tagged so later binds can reuse it.
			if (convertView != null && convertView.getTag() instanceof ViewHolder){
				holder = (ViewHolder)convertView.getTag();
			}
			else{
				convertView = LayoutInflater.from(context).inflate(R.layout.row_autocomplete, null);
				
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.text);
				
				convertView.setTag(holder);
			}
			
			final ParaulaLemari paraula = paraules.get(pos);
			// The listener is replaced on every bind because a recycled row may have been showing
			// a different word before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The index form falls back to the user form when the lemari line had no '#',
					// so the first argument is never null.
					mainActivity.buscarParaula(paraula.getParaulaIndexDiccionari(), paraula.getParaulaUsuari());
				}
			});
			
			holder.text.setText(paraula.getParaulaUsuari());
			
			return convertView;
		}
		
	}

}
