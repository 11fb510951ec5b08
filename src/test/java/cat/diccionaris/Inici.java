/*
 * Starts the app under Robolectric the way the launcher would and prints what the main screen
 * shows. MainActivityTest reuses its static helpers through a static import. obrir starts the
 * local dictionary server and the launch activity. executarServeis runs the services the activity
 * has queued, and esperar moves the main looper forward until a condition holds. suggeriments,
 * definicio and text read state from the views. The test waits for the first autocomplete list and
 * prints the screen; if the word property is set, it types that word, searches, runs the queued
 * service, waits for a definition or an error and prints again.
 */
package cat.diccionaris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cat.diccionaris.bean.ParaulaLemari;

import example.lexicon.ServidorDiccionari;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Engega l'app al seu amfitrió (Robolectric) com ho fa Android i mostra la pantalla:
 * mvn test -Dtest=Inici [-Dword=paraula]. Els tests en fan servir les eines.
 */
@RunWith(RobolectricTestRunner.class)
public class Inici {

	/** Engega el servidor de diccionaris i obre l'activitat de llançament del manifest. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> obrir() throws Exception {
		// The server must be up before setup() lets the activity make any request; iniciar returns
		// at once if it is already running, so calling it again in every test does nothing more.
		ServidorDiccionari.iniciar();
		Application app = RuntimeEnvironment.getApplication();
		// The activity comes from the manifest's launch intent, not from a class name written
		// here; the cast below assumes that activity is a MainActivity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activitat = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in that order.
		return (ActivityController<MainActivity>) Robolectric.buildActivity(activitat, intent).setup();
	}

	/** Fa córrer cada servei que l'app ha engegat, al seu propi fil com a Android; en torna l'últim intent. */
	static Intent executarServeis() throws Exception {
		Intent intent, ultim = null;
		// Robolectric records startService calls instead of running them, and each
		// getNextStartedService removes one from that record; a service started while another runs
		// is picked up by a later pass, and null comes back if nothing was queued.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// create then startCommand (flags 0, startId 1) runs onCreate and onStartCommand;
			// results can still arrive later, so callers follow this with esperar.
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
			ultim = intent;
		}
		return ultim;
	}

	/** Deixa córrer el fil principal, amb el rellotge, fins que es compleixi la condició (10 s com a molt). */
	static void esperar(BooleanSupplier condicio) throws InterruptedException {
		// Each round sleeps 10 ms of real time so worker threads can progress, then runs
		// main-thread messages due in the next 10 ms; 1000 rounds end it without failing, and the
		// caller's asserts decide.
		for (int i = 0; i < 1000 && !condicio.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static void esperarResposta(MainActivity a) throws InterruptedException {
		// Either outcome ends the wait: a WebView added to webviewLayout means a definition
		// arrived, and a visible errorLayout means a failure.
		esperar(() -> ((ViewGroup) a.findViewById(R.id.webviewLayout)).getChildCount() > 0 || a.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
	}

	static List<String> suggeriments(MainActivity a) {
		List<String> paraules = new ArrayList<String>();
		ListAdapter adapter = ((ListView) a.findViewById(R.id.autocompleteList)).getAdapter();
		// Before the list has an adapter this gives an empty list rather than failing; each item
		// is taken as a ParaulaLemari and its user-facing form is read.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			paraules.add(((ParaulaLemari) adapter.getItem(i)).getParaulaUsuari());
		}
		return paraules;
	}

	static String definicio(MainActivity a) {
		ViewGroup webviewLayout = (ViewGroup) a.findViewById(R.id.webviewLayout);
		// Only the first child is read, through the shadow's record of its last
		// loadDataWithBaseURL call; the result is null while no WebView has been added.
		return webviewLayout.getChildCount() == 0 ? null : shadowOf((WebView) webviewLayout.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void mostrar(MainActivity a) {
		System.out.println("Diccionari: " + ((Spinner) a.findViewById(R.id.diccionari)).getSelectedItem());
		System.out.println("Paraula: " + text(a, R.id.terme));
		// The footer, dictionary and word are always printed; suggestions, definition and error
		// only when their view is visible or present.
		if (a.findViewById(R.id.autocompleteList).getVisibility() == View.VISIBLE) {
			System.out.println("Suggeriments: " + suggeriments(a));
		}
		if (definicio(a) != null) {
			System.out.println("Definició: " + definicio(a));
		}
		if (a.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE) {
			System.out.println("Error: " + text(a, R.id.error1) + " " + text(a, R.id.error2));
		}
		System.out.println("Peu: " + text(a, R.id.textFooter));
	}

	@Test
	public void inici() throws Exception {
		MainActivity a = obrir().get();
		// Waits for the first suggestion list, so the first printout already includes it.
		esperar(() -> !suggeriments(a).isEmpty());
		mostrar(a);
		// -Dword reaches the test as a system property; without it only the opening screen is
		// printed.
		String paraula = System.getProperty("word");
		if (paraula != null) {
			((EditText) a.findViewById(R.id.terme)).setText(paraula);
			a.findViewById(R.id.buscar).performClick();
			// The click only queues the search service; it runs here, and the answer is awaited
			// before the second printout.
			executarServeis();
			esperarResposta(a);
			System.out.println();
			mostrar(a);
		}
	}
}
