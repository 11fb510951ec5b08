/*
 * Robolectric tests for the main dictionary screen, driven through its real views and the Inici
 * helpers against the local ServidorDiccionari. The ad and analytics classes under stubs write Log
 * lines (tags AdView and Analytics), which the tests read back through ShadowLog. Before each
 * test, obrirPantalla resets static state (MainActivity.buscant and the EventBus default
 * instance), opens the screen and waits for the first suggestions; after it, the activity is
 * destroyed. Every search goes through cercar: do the action, drain the main looper so the
 * activity queues its service, run that service, then wait for a definition or an error. Some
 * tests reach private fields by reflection (shareItem, the server's HttpServer).
 */
package cat.diccionaris;

import static cat.diccionaris.Inici.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cat.diccionaris.bean.ParaulaLemari;
import cat.diccionaris.task.AutocompleteASyncTask;
import cat.diccionaris.task.AutocompleteIntentService;
import cat.diccionaris.task.SearchWordIntentService;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import example.lexicon.ServidorDiccionari;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity a;
	private EditText terme;

	@Before
	public void obrirPantalla() throws Exception {
		// buscant is static, so a value left by the previous test would carry over; it is reset so
		// each test starts as if no search were in progress.
		MainActivity.buscant = false;
		// Robolectric buida la cua del fil principal entre tests: un EventBus nou no en té cap entrega pendent
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		// With the static defaultInstance set to null, the next EventBus.getDefault() builds a new
		// bus, dropping subscribers registered by the previous test's activity.
		bus.set(null, null);
		controller = obrir();
		a = controller.get();
		terme = (EditText) a.findViewById(R.id.terme);
		// Every test starts after the first autocomplete load has finished.
		esperar(() -> !suggeriments(a).isEmpty());
	}

	@After
	public void tancarPantalla() {
		// Runs the rest of the lifecycle in order, so this activity is destroyed before the next
		// test opens another.
		controller.pause().stop().destroy();
	}

	/** Fa l'acció, deixa córrer el servei que engega fins a la resposta i en torna l'intent. */
	private Intent cercar(Runnable accio) throws Exception {
		accio.run();
		// Runs whatever the action posted to the main looper (a spinner selection callback, for
		// instance) before services are collected, so a service started from such a callback is
		// not missed.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = executarServeis();
		esperarResposta(a);
		// Null when the action started no service.
		return intent;
	}

	private Intent buscarAmbElBoto(String text) throws Exception {
		terme.setText(text);
		return cercar(() -> a.findViewById(R.id.buscar).performClick());
	}

	private void assertSuggeriments(String... paraules) throws Exception {
		// Waits until the list equals exactly these words, in this order, then asserts so a
		// timeout fails with a readable difference; with no arguments it expects an empty list.
		esperar(() -> suggeriments(a).equals(Arrays.asList(paraules)));
		assertEquals(Arrays.asList(paraules), suggeriments(a));
	}

	private void assertError(int linia1, int linia2) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorLayout).getVisibility());
		assertEquals(a.getString(linia1), text(a, R.id.error1));
		assertEquals(a.getString(linia2), text(a, R.id.error2));
	}

	private void xarxa(NetworkInfo.State estat) {
		// Every NetworkInfo the shadow ConnectivityManager reports is switched, so whichever one
		// the app checks sees the new state.
		for (NetworkInfo info : ((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(estat);
		}
	}

	/** L'element de compartir del menú que el sistema ha fet a la barra d'acció. */
	private MenuItem shareItem() throws Exception {
		// Reads MainActivity's private shareItem field by name; renaming that field breaks this
		// helper.
		Field camp = MainActivity.class.getDeclaredField("shareItem");
		camp.setAccessible(true);
		return (MenuItem) camp.get(a);
	}

	private static String registre(String etiqueta) {
		StringBuilder sb = new StringBuilder();
		// Messages for one tag are joined one per line, so contains() can match any one of them.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(etiqueta)) sb.append(item.msg).append('\n');
		return sb.toString();
	}

	private static List<String> paraules(List<ParaulaLemari> llista) {
		List<String> paraules = new ArrayList<String>();
		for (ParaulaLemari p : llista) paraules.add(p.getParaulaUsuari());
		return paraules;
	}

	@Test
	public void obreLaPantallaAmbElsDiccionarisElsSuggerimentsIElPeu() {
		// Eight dictionaries; position 0 is selected at start, and it maps to id 77 (see the ids
		// array below), hence the footer77 text.
		assertEquals(8, ((Spinner) a.findViewById(R.id.diccionari)).getCount());
		assertTrue(terme.isShown() && a.findViewById(R.id.buscar).isShown());
		assertEquals(Arrays.asList("abella", "abric", "aigua", "aigües", "Andorra", "arbre", "arbust"), suggeriments(a));
		assertEquals(a.getString(R.string.footer77), text(a, R.id.textFooter));
		// These read the Log lines of the AdView and Tracker classes under stubs: an ad was
		// requested, and the main screen view was sent.
		assertTrue(registre("AdView").contains("Anunci demanat"));
		assertTrue(registre("Analytics").contains("pantalla=Principal"));
	}

	@Test
	public void suggereixLesParaulesQueComencenPelTextSenseMirarMajuscules() throws Exception {
		// Tapped twice on purpose, so the watcher count below shows that the second tap did not
		// add a second watcher.
		terme.performClick();
		terme.performClick();
		// Uppercase "AI" still matches "aigua" and "aigües".
		terme.setText("AI");
		assertSuggeriments("aigua", "aigües");
		// Cada toc substitueix l'observador del camp: una tecla, una cerca de suggeriments
		assertEquals(1, shadowOf(terme).getWatchers().size());

		// Sense llista de paraules per al diccionari, la llista queda buida
		new AutocompleteASyncTask(a, "", "", (ListView) a.findViewById(R.id.autocompleteList)).execute();
		// With empty strings for both string arguments, the task leaves the list with no items.
		assertSuggeriments();
	}

	@Test
	public void buscaAmbElBotoAmbLaTeclaIAmbUnSuggeriment() throws Exception {
		// The typed "aigües" is sent as "aigua": the word goes through the dictionary index (see
		// getParaulaIndexDiccionari at the end) before the service starts, and 77 is the
		// dictionary selected at start.
		Intent intent = buscarAmbElBoto("aigües");
		assertEquals("aigua", intent.getStringExtra("extraWord"));
		assertEquals("77", intent.getStringExtra("extraDictionariId"));
		assertTrue(definicio(a).contains("Líquid transparent"));
		// La pàgina arriba sencera encara que dugui '#' o '%'
		assertTrue(definicio(a).endsWith("(H&#8322;O); cobreix el 71% de la Terra.</body></html>"));
		// Once a definition is shown, the share item is visible.
		assertTrue(shareItem().isVisible());
		// The EventBuilder under stubs keeps its data in a TreeMap, so keys print sorted (accio,
		// categoria, etiqueta); the label is the indexed word, not the typed one.
		assertTrue(registre("Analytics").contains("accio=Buscar, categoria=Esdeveniment, etiqueta=aigua"));

		terme.setText("abric");
		// The keyboard's Done action starts the same search as the button.
		intent = cercar(() -> terme.onEditorAction(EditorInfo.IME_ACTION_DONE));
		assertEquals("abric", intent.getStringExtra("extraWord"));
		assertTrue(definicio(a).contains("Peça de roba"));

		terme.setText("aig");
		assertSuggeriments("aigua", "aigües");
		ListView llista = (ListView) a.findViewById(R.id.autocompleteList);
		// Position 1 of [aigua, aigües] is "aigües": clicking it puts that text in the field,
		// while the request carries the indexed "aigua".
		intent = cercar(() -> llista.getAdapter().getView(1, null, llista).performClick());
		assertEquals("aigua", intent.getStringExtra("extraWord"));
		assertEquals("aigües", text(a, R.id.terme));
		assertTrue(definicio(a).contains("Líquid transparent"));

		// Sense xarxa, la mateixa paraula surt de la memòria del servei, sense cap petició
		xarxa(NetworkInfo.State.DISCONNECTED);
		buscarAmbElBoto("aigua");
		assertTrue(definicio(a).contains("Líquid transparent"));
	}

	@Test
	public void mostraCadaErrorAmbElSeuText() throws Exception {
		// Qualsevol altra excepció del servei: aquí, un intent sense paraula
		cercar(() -> a.startService(new Intent(a, SearchWordIntentService.class).putExtra("extraDictionariId", "77")));
		assertError(R.string.errorDesconegut1, R.string.errorDesconegut2);

		// "xyzzy" has no entry, so the server answers 404, which the app shows as the not-found
		// message.
		buscarAmbElBoto("xyzzy");
		assertError(R.string.errorNoTrobat1, R.string.errorNoTrobat2);

		// An empty word makes the server answer 400, which the app shows as the
		// too-many-calls-from-one-IP message.
		buscarAmbElBoto("");
		assertError(R.string.errorMassaCridesMateixaIP1, R.string.errorMassaCridesMateixaIP2);

		// The server is still running, so this connection error comes from the app's own network
		// check.
		xarxa(NetworkInfo.State.DISCONNECTED);
		buscarAmbElBoto("cavall");
		assertError(R.string.errorConnexio1, R.string.errorConnexio2);

		// Un error no es desa: amb xarxa, la mateixa paraula es torna a demanar
		xarxa(NetworkInfo.State.CONNECTED);
		buscarAmbElBoto("cavall");
		assertTrue(definicio(a).contains("Mamífer herbívor"));

		// La connexió es talla a mitja resposta: és un error, i no es desa
		Field camp = ServidorDiccionari.class.getDeclaredField("servidor");
		camp.setAccessible(true);
		((HttpServer) camp.get(null)).stop(0);
		// The running HttpServer is stopped and the field cleared, which frees port 80 for the raw
		// socket and lets iniciar() build a new server later.
		camp.set(null, null);
		// Listens on the same local address and port the app's requests reach, with a backlog of
		// 1, and accepts a single connection.
		try (ServerSocket socol = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = socol.accept()) {
					// The headers promise 100 bytes of body, but only the 6 of "<b>cas" follow
					// before the socket closes, so the app's read ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<b>cas".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// The search runs inside the try so the socket is still open; leaving the block closes
			// it.
			buscarAmbElBoto("castell");
		}
		assertError(R.string.errorDesconegut1, R.string.errorDesconegut2);
		// Restarts the normal server; the retry gets the full definition, which shows the cut-off
		// reply was not cached.
		ServidorDiccionari.iniciar();
		buscarAmbElBoto("castell");
		assertTrue(definicio(a).contains("Edifici fortificat"));
	}

	@Test
	public void canviaElPeuIElsSuggerimentsOTornaABuscarEnUnAltreDiccionari() throws Exception {
		Spinner spinner = (Spinner) a.findViewById(R.id.diccionari);
		// The spinner position is the index into this array, and each id names its footer string
		// resource.
		String[] ids = { "77", "78", "79", "80", "73", "74", "75", "76" };
		for (int posicio = 0; posicio < ids.length; posicio++) {
			spinner.setSelection(posicio);
			// The selection callback is posted, so the looper must run before getDiccionariID is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ids[posicio], a.getDiccionariID());
			assertEquals(a.getString(a.getResources().getIdentifier("footer" + ids[posicio], "string", a.getPackageName())), text(a, R.id.textFooter));
		}
		// After the loop, position 7 (id 76) is selected, and that dictionary's word list gives
		// these suggestions.
		assertSuggeriments("ami", "amie", "arbre", "avion");

		buscarAmbElBoto("arbre");
		assertTrue(definicio(a).contains("n. m. árbol"));
		// With a word already searched, changing the dictionary searches it again in the new one
		// without pressing the button.
		Intent intent = cercar(() -> spinner.setSelection(1));
		assertEquals("78", intent.getStringExtra("extraDictionariId"));
		assertEquals("arbre", intent.getStringExtra("extraWord"));
		assertTrue(definicio(a).contains("<b>arbre</b> m. árbol"));
	}

	@Test
	public void comparteixLaParaulaAmbCadaAppQueAcceptaText() throws Exception {
		for (String app : new String[] { "cat.notes", "cat.missatges" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Envia";
			// Two apps are registered as handlers for ACTION_SEND with text/plain.
			shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		buscarAmbElBoto("casa");
		shadowOf(a).clickMenuItem(R.id.menu_item_share);

		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent primer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Parcelable[] altres = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The chooser carries the first matching app's intent as EXTRA_INTENT and the rest as
		// EXTRA_INITIAL_INTENTS, so two apps give one main intent and one extra.
		assertEquals("cat.notes", primer.getPackage());
		assertEquals("cat.missatges", ((Intent) altres[0]).getPackage());
		assertEquals(1, altres.length);
		// The shared text is shareText formatted with the word, then a space and a detail-page URL
		// carrying the word and dictionary id 77 as query parameters.
		assertEquals(a.getString(R.string.shareText, "casa") + " http://www.wordsite.example/detalle.php?palabra=casa&dicc_77=on", primer.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void quiSomObreLaWebDeCadaIcona() {
		shadowOf(a).clickMenuItem(R.id.menu_info);
		// The dialog appears only after the main looper runs, so idle before fetching the latest
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialeg = ShadowDialog.getLatestDialog();
		int[] icones = { R.id.icona_diccionaris, R.id.icona_larousse, R.id.icona_vox };
		String[] webs = { "http://www.wordsite.example", "http://www.publisher-one.example", "http://www.publisher-two.example" };
		for (int i = 0; i < icones.length; i++) {
			// The icon and site arrays are paired by index; each click starts an ACTION_VIEW
			// intent for that site.
			dialeg.findViewById(icones[i]).performClick();
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(webs[i], intent.getDataString());
		}
	}

	@Test
	public void enrereEnfocaElCampDespresElBuidaIDespresTanca() throws Exception {
		buscarAmbElBoto("casa");
		// After a search the field no longer has focus.
		assertFalse(terme.hasFocus());
		// Back works in three steps: the first focuses the field, the second clears it and ends
		// the searching state, and only the third finishes the activity.
		a.onBackPressed();
		assertTrue(terme.hasFocus());
		a.onBackPressed();
		assertEquals("", text(a, R.id.terme));
		assertFalse(MainActivity.buscant);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void tornaAEnviarLaCercaEnRecrearLaPantalla() throws Exception {
		buscarAmbElBoto("arbust");
		// recreate() destroys the activity and builds a new one from its saved state, so the
		// reference is fetched again.
		controller.recreate();
		a = controller.get();
		// The action is empty: the new activity starts the search again from the restored word, so
		// cercar only runs the service and waits.
		Intent intent = cercar(() -> {});
		assertEquals("arbust", intent.getStringExtra("extraWord"));
		assertEquals("arbust", text(a, R.id.terme));
		assertTrue(definicio(a).contains("Planta llenyosa de poca alçada"));
	}

	@Test
	public void elServeiDAutocompletarCarregaElLemariDelDiccionari() throws Exception {
		// Removing "80" from the static cache makes the service load that dictionary's word list
		// again instead of reusing an earlier load.
		AutocompleteIntentService.cache.remove("80");
		a.startService(new Intent(a, AutocompleteIntentService.class).putExtra("extraWord", "a").putExtra("extraDictionariId", "80"));
		executarServeis();
		// The cache fills asynchronously, so the test waits for the key before reading it.
		esperar(() -> AutocompleteIntentService.cache.containsKey("80"));
		// The cache maps a dictionary id to lists keyed by first letter; dictionary 80's 'a' list
		// holds these three words.
		assertEquals(Arrays.asList("alegre", "alegria", "amable"), paraules(AutocompleteIntentService.cache.get("80").get('a')));
	}

	@Test
	public void elLemariDescartaLesLiniesSenseClauIAgrupaPerPrimeraLletra() {
		Context c = RuntimeEnvironment.getApplication();
		// "albada#" no té clau: no hi és
		assertEquals(Arrays.asList(), paraules(AutocompleteIntentService.autocompletar(c, "alb", "77")));
		// Uppercase "CA" gives the three words starting with "ca".
		assertEquals(Arrays.asList("casa", "castell", "cavall"), paraules(AutocompleteIntentService.autocompletar(c, "CA", "77")));
		assertEquals(Arrays.asList("Andorra"), paraules(AutocompleteIntentService.autocompletar(c, "and", "77")));
		// A null prefix gives null, not an empty list.
		assertNull(AutocompleteIntentService.autocompletar(c, null, "77"));

		// The index maps a typed form to its headword ("aigües" to "aigua", "andorra" to "Andorra"
		// whatever the case); unknown and empty words come back unchanged.
		assertEquals("aigua", AutocompleteIntentService.getParaulaIndexDiccionari(c, "77", "aigües"));
		assertEquals("Andorra", AutocompleteIntentService.getParaulaIndexDiccionari(c, "77", "andorra"));
		assertEquals("xyzzy", AutocompleteIntentService.getParaulaIndexDiccionari(c, "77", "xyzzy"));
		assertEquals("", AutocompleteIntentService.getParaulaIndexDiccionari(c, "77", ""));
	}
}
