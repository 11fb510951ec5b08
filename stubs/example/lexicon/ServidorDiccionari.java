/*
 * Substitut del servidor de diccionaris (HttpUtils.DOMAIN): respon
 * GET /app/definition.php?dictionary_id=&word=&operating_system= amb la definició que
 * stubs/definicions.txt dona per a aquell diccionari i paraula; 404 si no n'hi ha, 400 sense paraula.
 * Escolta a 127.0.0.1:80; stubs/hosts (jdk.net.hosts.file) hi porta el nom del servidor.
 */
package example.lexicon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorDiccionari {

	private static HttpServer servidor = null;

	public static synchronized void iniciar() throws IOException {
		if (servidor != null) return;
		// "id|paraula" -> definició
		Map<String, String> definicions = new HashMap<String, String>();
		for (String linia : Files.readAllLines(Paths.get("stubs/definicions.txt"), UTF_8)) {
			String[] camps = linia.split("\\|", 3);
			if (!linia.startsWith("#") && camps.length == 3) definicions.put(camps[0] + "|" + camps[1], camps[2]);
		}
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		servidor.createContext("/app/definition.php", intercanvi -> {
			Map<String, String> parametres = new HashMap<String, String>();
			String query = intercanvi.getRequestURI().getRawQuery();
			for (String parell : query == null ? new String[0] : query.split("&")) {
				String[] clauValor = parell.split("=", 2);
				parametres.put(URLDecoder.decode(clauValor[0], UTF_8), clauValor.length > 1 ? URLDecoder.decode(clauValor[1], UTF_8) : "");
			}
			String paraula = parametres.getOrDefault("word", "");
			String definicio = definicions.get(parametres.get("dictionary_id") + "|" + paraula);
			int codi = paraula.isEmpty() ? 400 : definicio == null ? 404 : 200;
			byte[] cos = (codi == 200 ? "<html><head><meta charset=\"UTF-8\"></head><body>" + definicio + "</body></html>" : "ERROR " + codi).getBytes(UTF_8);
			intercanvi.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			intercanvi.sendResponseHeaders(codi, cos.length);
			intercanvi.getResponseBody().write(cos);
			intercanvi.close();
		});
		servidor.start();
	}
}
