/*
 * Sends parameterised HTTP requests to the app's server and returns the response body as text.
 * requestData resolves the URL against DOMAIN and refuses to run without a connected network. It
 * encodes params as a query string for GET or a form body for PUT, and throws on any non-200
 * status before reading the body through convertStreamToString. isNetworkAvailable is public and
 * can also be called on its own.
 */
package cat.diccionaris.util;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {
	
	/**
	 * requestData's method argument takes these values: true sends GET, false sends PUT.
	 */
	public final static boolean GET = true;
	public final static boolean PUT = false;
	
	public static final int ERROR_UNKNOWN = 500;
	
	/**
	 * Milliseconds, as the HttpConnectionParams setters expect: 15 000 and 60 000.
	 */
	public static final int TIMEOUT_SHORT = 15 * 1000;
	public static final int TIMEOUT_LONG = 60 * 1000;
	
	public static final String DOMAIN = "http://www.lexicon.example/app/";
	
	public static final String URL_AUTOCOMPLETAT = "autocomplete.php";
	public static final String URL_DEFINICIO = "definition.php";

	private static DefaultHttpClient getNewHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// The socket timeout limits each wait for data, not the whole request, so a slowly
		// trickling response can take longer than 15 s overall.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_SHORT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SHORT);
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		return new DefaultHttpClient(httpParameters);
	}
	
	private static DefaultHttpClient getNewLongHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_LONG);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_LONG);
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		return new DefaultHttpClient(httpParameters);
	}

	public static String requestData(Context context, String url, boolean method, Map<String, String> params) throws Exception {
		
		// A relative path such as 'definition.php' becomes DOMAIN followed by 'definition.php'; a
		// URL already containing DOMAIN is kept as it is.
		if (!url.contains(DOMAIN))
			url = DOMAIN.concat(url);
		
		// Checked before any client is built, so an offline device gets NetworkErrorException at
		// once instead of waiting for a timeout.
		if (!isNetworkAvailable(context)){
		    throw new NetworkErrorException();
		}
		
		HttpResponse httpResponse;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// A null params map sends no parameters; a GET then requests the URL followed by a bare
		// '?'.
		if (params != null){
			for (Map.Entry<String, String> param : params.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
		}

		HttpClient httpclient = getNewHttpClient();
		if (method){
			// Each pair is form-encoded as UTF-8, so word 'a b' is sent as 'word=a+b'.
			HttpGet httpget = new HttpGet(url.concat("?").concat(URLEncodedUtils.format(nameValuePairs, "UTF-8")));
			httpResponse = httpclient.execute(httpget);
		}
		else{
			HttpPut httpput = new HttpPut(url);
			httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httpResponse = httpclient.execute(httpput);
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Any status other than 200, including other 2xx codes, is thrown as an
		// HttpResponseException carrying that code.
		if (statusCode != HttpStatus.SC_OK){
			
			throw new HttpResponseException(statusCode, "ERROR");
		}
		
		// The body is always read here as uncompressed text.
		return convertStreamToString(httpResponse.getEntity().getContent(), false);			
	}
	
	
	/**
	 * Lines are joined with "\n" and the result is trimmed, so terminators are normalised and
	 * leading and trailing whitespace is dropped. A read error is thrown, not returned as a
	 * partial body. The stream is closed in every branch.
	 */
	private static String convertStreamToString(InputStream is, boolean comprimit) throws IOException {
		/*
		 * To convert the InputStream to String we use the BufferedReader
		 * .readLine() method. We iterate until the BufferedReader return
		 * null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = null;
		// If wrapping in GZIPInputStream fails, reader stays null and the method returns an empty
		// string.
		if (comprimit){
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			 // Bytes are decoded with the platform default charset, not any charset declared by
			 // the response.
			 reader = new BufferedReader(new InputStreamReader(is));
		}
		StringBuilder sb = new StringBuilder();

		String line = null;
		if (reader != null){
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line.concat("\n"));
				}
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString().trim();
	}
	

	/**
	 * Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED; a missing
	 * ConnectivityManager or a null array yields false.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		
		boolean disponible = false;
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						disponible = true;
						break;
					}

		}
		return disponible;
	}
}
