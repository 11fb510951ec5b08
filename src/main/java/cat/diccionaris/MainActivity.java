/*
 * Runs the dictionary search screen: a spinner picks the dictionary, an edit text feeds
 * autocomplete, and a search hands the word to SearchWordIntentService. Results come back through
 * EventBus as either an HTML string, shown in a new WebView, or an Exception, mapped to a two-line
 * error message. The static flag buscant separates autocomplete mode from showing a definition,
 * and ultimaParaulaBuscada keeps the last searched word. Most listeners reset the error panel and
 * hide the share item before acting. The share item is shown only after a result arrives while
 * buscant is true.
 */
package cat.diccionaris;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cat.diccionaris.task.AutocompleteASyncTask;
import cat.diccionaris.task.AutocompleteIntentService;
import cat.diccionaris.task.SearchWordIntentService;
import cat.diccionaris.util.ScreenUtil;

import com.bugsense.trace.BugSenseHandler;
import com.fewlaps.android.utils.ChronoAndroid;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class MainActivity extends FragmentActivity{
	
	/**
	 * Static, so it outlives an activity instance within the same process; onCreate reads it to
	 * decide whether to re-run the last search instead of showing the autocomplete list.
	 */
	public static boolean buscant = false;
	/**
	 * Word last sent to the search service; it is reused when the dictionary changes mid-search
	 * and to build the share text and link.
	 */
	private static String ultimaParaulaBuscada = null;
	
	/** Controls del layout */
	private Spinner spinner = null;
	private EditText editText = null;
	private ProgressBar progress = null;
	private RelativeLayout webviewLayout = null;
	private ListView autocompleteList = null;
	private TextView textFooter = null;
	
	//Controls del layout de l'error
	private View errorLayout = null;
	/**
	 * error1 and error2 hold the two lines of whichever error message onEventMainThread(Exception)
	 * picks.
	 */
	private TextView error1 = null;
	private TextView error2 = null;
	
	private View buscarButton = null;
	
	/* AdmobStuff */
	boolean adLoaded = false;
  
	/**
	 * Holds the watcher currently attached to editText, so it can be detached before a new one is
	 * added.
	 */
	private TextWatcher textWatcher = null;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every use is null-checked.
	 */
	private MenuItem shareItem = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(MainActivity.this, "YOUR_BUGSENSE_API_KEY");
		
		setContentView(R.layout.activity_main);
		
		errorLayout = findViewById(R.id.errorLayout);
		error1 = (TextView) findViewById(R.id.error1);
		error2 = (TextView) findViewById(R.id.error2);
		
		progress = (ProgressBar) findViewById(R.id.progress);
		textFooter = (TextView) findViewById(R.id.textFooter);
		webviewLayout = (RelativeLayout) findViewById(R.id.webviewLayout);
		autocompleteList = (ListView) findViewById(R.id.autocompleteList);
		
		//Spinner amb els diccionaris
		spinner = (Spinner) findViewById(R.id.diccionari);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.diccionaris, R.layout.row_small);
		adapter.setDropDownViewResource(R.layout.row);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				errorLayout.setVisibility(View.GONE);
				if (shareItem != null){ shareItem.setVisible(false); }
				MainActivity.this.gestionarFooter();
				// Changing dictionary while browsing suggestions reloads them for the current
				// text; while a definition is shown, it repeats the last search in the newly
				// chosen dictionary.
				if (MainActivity.buscant==false){
					new AutocompleteASyncTask(MainActivity.this, MainActivity.this.editText.getText().toString(), getDiccionariID(), autocompleteList).execute();
				}else{
					if (MainActivity.ultimaParaulaBuscada!=null){
						MainActivity.this.buscarParaula(MainActivity.ultimaParaulaBuscada);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {            
			}
		});
		
		editText = (EditText) findViewById(R.id.terme);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The action id is set to KEYCODE_ENTER, which is why onEditorAction compares actionId
		// with that key code alongside the IME actions.
		editText.setImeActionLabel(getString(R.string.keyboard_search), KeyEvent.KEYCODE_ENTER);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.i("KEYCODE", actionId+"");
				boolean returnBoolean = false;
				if(actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
					MainActivity.this.buscarParaula(editText.getText().toString());
					returnBoolean = true;
		        }
		        return returnBoolean;
			}
		});
		// Both a click and gaining focus route to processarClickEditText, so returning to the
		// field after a search brings back autocomplete mode.
		editText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				processarClickEditText();
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) processarClickEditText();
			}			
		});
		
		addTextChangedListener();
		
		buscarButton = findViewById(R.id.buscar);
		buscarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorLayout.setVisibility(View.GONE);
				if (shareItem != null){ shareItem.setVisible(false); }
				// The typed text is first passed through getParaulaIndexDiccionari for the
				// selected dictionary, and the returned string is what gets searched.
				String s = AutocompleteIntentService.getParaulaIndexDiccionari(MainActivity.this, MainActivity.this.getDiccionariID(), MainActivity.this.editText.getText().toString());
				MainActivity.this.buscarParaula(s);
			}
		});
		
		
		// Fills the suggestion list for an empty query so the list is not blank at start.
		new AutocompleteASyncTask(this, "", getDiccionariID(), autocompleteList).execute();
		
		// Registration must come before any result can arrive; the onEventMainThread methods are
		// chosen by EventBus from the posted event's type, String or Exception.
		EventBus.getDefault().register(this);
		
		// After the activity is recreated, a search that was in progress or on screen is run again
		// instead of showing suggestions.
		if (MainActivity.buscant){		
			autocompleteList.setVisibility(View.GONE);
			buscarParaula(MainActivity.ultimaParaulaBuscada);
		}
	
	}
	
	/**
	 * Re-attaching the watcher here means typing after a search returns to autocomplete; the
	 * panels are switched only when not in search mode, so a visible definition stays until the
	 * text changes.
	 */
	private void processarClickEditText(){
		if (shareItem != null){ shareItem.setVisible(false); }
		addTextChangedListener();
		if (MainActivity.buscant==false){
			autocompleteList.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			webviewLayout.setVisibility(View.GONE);
		}
	}

  	private void gestionarAdmob(){
  		AdView adView = (AdView) findViewById(R.id.adView);
		// With adLoaded false a fresh default request is loaded; otherwise the existing view is
		// only invalidated to redraw.
		if(adLoaded==false){
			 AdRequest adRequest = new AdRequest.Builder().build();
	  		 adView.loadAd(adRequest);
		}else{
			 adView.invalidate();
		}
  	}
    
	public void removeTextChangedListener(){
		editText.removeTextChangedListener(this.textWatcher);
		this.textWatcher = null;
	}
	
	/**
	 * Each call detaches the previous watcher first, so the field keeps only the newest.
	 */
	public void addTextChangedListener(){
		removeTextChangedListener();
		this.textWatcher = new CustomTextWatcher();
        editText.addTextChangedListener(this.textWatcher);
	}
	
	/**
	 * Any text change, typed or set by code, switches back to autocomplete mode and starts a new
	 * suggestion task for the current dictionary; exceptions from that are swallowed.
	 */
	class CustomTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			MainActivity.buscant = false;
			try{
				errorLayout.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				if (shareItem != null){ shareItem.setVisible(false); }
				new AutocompleteASyncTask(MainActivity.this, s.toString(), getDiccionariID(), autocompleteList).execute();
			}catch(Exception e){
				
			}
		}
	}
	
	/** Cridat directament quan es premi el boto de cerca o quan estiguis a l'input de filtre i cridis a buscar */
    public void buscarParaula(String paraula){
    	// The same word is both searched and displayed.
    	buscarParaula(paraula, paraula);
    }
    
    /**
     * paraulaABuscar goes to the service and analytics, while paraulaAMostrar only fills the edit
     * text.
     */
    public void buscarParaula(String paraulaABuscar, String paraulaAMostrar){
    	    	
    	//No s'em borri l'edit text
    	editText.setText(paraulaAMostrar);
    	
    	errorLayout.setVisibility(View.GONE);
    	autocompleteList.setVisibility(View.GONE);
    	if (shareItem != null){ shareItem.setVisible(false); }
    	// Must follow setText above: setText fires the watcher, which sets buscant to false, so
    	// setting it earlier would be undone.
    	MainActivity.buscant = true;
    	MainActivity.ultimaParaulaBuscada = paraulaABuscar;
    	
    	try{
	    	String diccionariId = getDiccionariID();
			
			progress.setVisibility(View.VISIBLE);
			webviewLayout.removeAllViews();
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						
			Intent i = new Intent(this, SearchWordIntentService.class);
			// The word is trimmed only for the service; ultimaParaulaBuscada keeps the untrimmed
			// value.
			i.putExtra("extraWord", paraulaABuscar.trim());
	    	i.putExtra("extraDictionariId", diccionariId);
	    	startService(i); 
			
		}catch(Exception e){
			Log.e("ERROR", e.getMessage(), e);
		}finally{
			// In finally, so the search event is sent to the tracker even if starting the service
			// threw.
			Tracker t = ((LarousseApplication) getApplication()).getTracker(LarousseApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory("Esdeveniment").setAction("Buscar").setLabel(paraulaABuscar).build());	
		}
		
		//Autofocus a la dreta
    	int pos = editText.getText().length();
    	// Places the cursor after the last character, e.g. text of length 4 gives selection 4..4.
    	editText.setSelection(pos, pos);
    	
    	//Amago el teclat
    	editText.setFocusableInTouchMode(false);
    	// Turning focusability off drops the field's focus, and turning it back on lets the user
    	// tap it again; focus then moves to the button, so the next tap refires the focus
    	// listener.
    	editText.setFocusable(false);
    	editText.setFocusableInTouchMode(true);
    	editText.setFocusable(true);
    	
    	buscarButton.requestFocus();
	}
    
	@SuppressWarnings("deprecation")
	public void onEventMainThread(String html){
		
		// A new WebView per result; buscarParaula empties webviewLayout before each search.
		WebView webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		//En tablets si que hi ha el zoom, en mòbils no.
		if(ScreenUtil.isTablet(this)){
			webView.getSettings().setBuiltInZoomControls(true);
		}else{
			webView.getSettings().setBuiltInZoomControls(false);
		}
		
		//Per a que respecti el character set del html que li passim
		webView.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "UTF-8", null);
		
		webviewLayout.addView(webView);
		webviewLayout.setVisibility(View.VISIBLE);
		
		progress.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		
		// The share item becomes visible only if the result belongs to an explicit search rather
		// than autocomplete.
		if (shareItem != null){
			if (MainActivity.buscant==true){
				shareItem.setVisible(true);
			}else{
				shareItem.setVisible(false);
			}
		}

	}
	
	/**
	 * Builds a chooser with one ACTION_SEND intent per installed app that accepts text/plain, so
	 * each app can get its own text.
	 */
	private Intent getShareIntent(){
		//El boto share només es fa visible quan l'ussuari ha fet una cerca, per això no comprobo les dades
		
		StringBuilder link = new StringBuilder();
		// The link carries the encoded word as palabra plus a flag named dicc_ followed by the
		// dictionary id, e.g. id 77 gives dicc_77=on.
		link.append("http://www.wordsite.example/detalle.php?palabra=");
		link.append(Uri.encode(ultimaParaulaBuscada));
		link.append("&dicc_");
		link.append(getDiccionariID());
		link.append("=on");
		
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.shareText, ultimaParaulaBuscada) + " " + link.toString();
        
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        for(final ResolveInfo app : activityList) {
	        String packageName = app.activityInfo.packageName;
	        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        targetedShareIntent.setType("text/plain");
	        
	        // This one package receives only the link; every other app gets the localized share
	        // text followed by the link.
	        if (TextUtils.equals(packageName, "com.facebook.katana")){
	        	targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link.toString());
	        }else{
	        	targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	        }
	        targetedShareIntent.setPackage(packageName);
	        targetedShareIntents.add(targetedShareIntent);
        }
        // The first targeted intent becomes the chooser's main intent and the rest are passed as
        // initial intents.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        
        return chooserIntent;
	}

	/**
	 * Hides the list and the spinner, then picks texts: HTTP 404 gives the not-found pair, any
	 * other HTTP status the many-calls-from-one-IP pair, a network error the connection pair,
	 * anything else the unknown-error pair.
	 */
	public void onEventMainThread(Exception e){
		autocompleteList.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
				
		//Dependra de l'error que ens enginyi, mostrarem un text o un altre
		if (e instanceof HttpResponseException){
			HttpResponseException hre = (HttpResponseException)e;
			Log.e("ERROR", "code "+hre.getStatusCode(), hre);
			if(hre.getStatusCode() == HttpStatus.SC_NOT_FOUND){
				error1.setText(getString(R.string.errorNoTrobat1));
				error2.setText(getString(R.string.errorNoTrobat2));
			}else{
				//Probablement massa crides desde la mateixa ip
				error1.setText(getString(R.string.errorMassaCridesMateixaIP1));
				error2.setText(getString(R.string.errorMassaCridesMateixaIP2));
			}
				
		}else if (e instanceof NetworkErrorException){
			error1.setText(getString(R.string.errorConnexio1));
			error2.setText(getString(R.string.errorConnexio2));
		}else{
			error1.setText(getString(R.string.errorDesconegut1));
			error2.setText(getString(R.string.errorDesconegut2));
		}
		errorLayout.setVisibility(View.VISIBLE);
		
		if (shareItem != null){ shareItem.setVisible(false); }
	}

  	/**
  	 * Maps the spinner position to a dictionary code, e.g. position 4 gives "73" and position 0
  	 * gives "77"; any position not below both 8 and the array length, including no selection, ends
  	 * at "".
  	 */
  	public String getDiccionariID(){
		ChronoAndroid ca = new ChronoAndroid();
  		int diccionarisArrayPosition = spinner.getSelectedItemPosition();
  		String [] diccionaris = getResources().getStringArray(R.array.diccionaris);
  		try{
  	  		for(int d=0; d<diccionaris.length; d++){
  	  			if (diccionarisArrayPosition == d){
  	  				if (d==0){ return "77"; }
  	  				if (d==1){ return "78"; }
  	  				if (d==2){ return "79"; }
  	  				if (d==3){ return "80"; }
  	  				if (d==4){ return "73"; }
  	  				if (d==5){ return "74"; }
  	  				if (d==6){ return "75"; }
  	  				if (d==7){ return "76"; }
  	  			}
  	  		}
  	  		//Cap diccionari seleccionat
  	  		return "";
  		}finally{
  			// Runs on every return path, so the timer is always stopped with this label.
  			ca.stop("getDiccionariID()");
  		}
  	}
  	
  	/**
  	 * Back works in three steps: an unfocused field gets focus and a forced keyboard; a focused
  	 * field with text is cleared and put back in autocomplete mode; only a focused empty field
  	 * lets the activity handle back normally.
  	 */
  	@Override
  	public void onBackPressed() {
  		if (editText.hasFocus()==false){
  			
  			editText.requestFocus();
  			
  			//Fer que aparegui el teclat
  			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  			keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);   	
  		
  		}else{
  			
  			if (editText.getText().toString().equals("")==false){
      			editText.setText("");
      			addTextChangedListener();
      			MainActivity.buscant = false;
      		}else{
      			super.onBackPressed();
      		}
  		}
  	}
  	
  	@Override
  	protected void onResume() {
  		super.onResume();
  		gestionarFooter();
  		gestionarAdmob();
  		
  		//Tracker
  		Tracker t = ((LarousseApplication) getApplication()).getTracker(LarousseApplication.TrackerName.APP_TRACKER);
  		t.setScreenName("Principal");
  		t.send(new HitBuilders.AppViewBuilder().build());
  		
  	}
  	
  	private void gestionarFooter(){
  		try{
  			// The footer string is looked up by name, e.g. dictionary "77" reads the string
  			// resource footer77; if it is missing the exception is swallowed and the footer keeps
  			// its old text.
  			String t = getResources().getString(this.getResources().getIdentifier("footer"+this.getDiccionariID(), "string", this.getPackageName()));
  			textFooter.setText(t);
  		}catch(Exception e){
  			
  		}
  	}
  	
  	/**
  	 * Unregistering pairs with the registration in onCreate, so results are not delivered to a
  	 * destroyed activity.
  	 */
  	@Override
  	protected void onDestroy() {   		
  		EventBus.getDefault().unregister(this);
  		super.onDestroy();
  	}

  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		// Inflate the menu; this adds items to the action bar if it is present.
  		getMenuInflater().inflate(R.menu.activity_main, menu);
  		
  		// Hidden at first; onEventMainThread(String) shows it once a search result is on screen.
  		shareItem = menu.findItem(R.id.menu_item_share);
  		shareItem.setVisible(false);
  		
		return true;
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
  		
		int id = item.getItemId();
		
		// The info item opens the partners dialog, the share item starts the chooser from
		// getShareIntent, and other items go to the default handling.
		if (id == R.id.menu_info) {
  			QuiSomDialogFragment f = new QuiSomDialogFragment();
  			f.show(getSupportFragmentManager(), "tag");
  		}else if (id == R.id.menu_item_share) {
  			startActivity(getShareIntent());
	    }else{
	    	handled = super.onOptionsItemSelected(item);
	    }

		return handled;
  	}

}
