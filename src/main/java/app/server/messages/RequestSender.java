/*
 * Posts a JSON object over HTTPS using a trust store loaded from a raw resource, and adds the
 * stored authenticity token when there is one. A 200 reply is parsed into the public response
 * field. Context must be set, by init or directly, before send, because send opens the trust store
 * through it; init also loads the token. A 401 clears stored credentials and restarts MainActivity
 * before throwing, and a 400 throws INVALIDJSON. Other non-200 codes are returned without reading
 * the body, and I/O or protocol failures become IOERROR.
 */
package app.server.messages;

import android.content.Context;
import android.content.Intent;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.network.error.NetworkErrorType;
import app.network.error.NetworkException;

public class RequestSender {

	public String url;
	public String token;
	public boolean compressed = false;
	public JSONObject response;
	public Context context = null;
	public int statusCode;


	/**
	 * token starts empty, so a sender whose init never runs sends no token.
	 */
	public RequestSender(String p_url) {
		url = p_url;
		token = "";
	}

	public void init(Context context) {

		this.context = context;
		AppPreferences pref = new AppPreferences(context);

		token = pref.getAuthenticityToken();
	}



	public int send(JSONObject m) throws NetworkException {


		JSONObject json = m;
		InputStream is = null;
		ThreadSafeClientConnManager ccm = null;

		try {

			// The SSL factory built from this BKS store is the trust source for https, so the
			// server certificate must chain to one held in this resource.
			KeyStore trustStore = KeyStore.getInstance("BKS");
			InputStream ks = context.getResources().openRawResource(R.raw.business);
			try {
				trustStore.load(ks, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				ks.close();
			}

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sf = new SSLSocketFactory(trustStore);
			schemeRegistry.register(new Scheme("https", sf, 443));

			BasicHttpParams params = new BasicHttpParams();

			// 180000 ms gives three minutes both to connect and to wait for data before a timeout
			// IOException.
			HttpConnectionParams.setConnectionTimeout(params, 180000);
			HttpConnectionParams.setSoTimeout(params, 180000);

			ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

			DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

			HttpPost httpPost = new HttpPost(url);

			// Inclui o Authenticity Token, se houver.
			if (token.length() > 0) {
				try {

					if (json != null) {
						JsonMessages.setToken(json, token);
					}
					else {
						json = JsonMessages.buildToken(token);
					}

				} catch (JSONException e) {

					e.printStackTrace();
					throw new NetworkException(NetworkErrorType.IOERROR);
				} 
			}


			//Serializa as mensagens JSON
			if (json != null) {
				StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
				se.setContentType(
						new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
				httpPost.setEntity(se);
			}

			//Verifica se a mensagem deve ser compactada
			if (this.compressed) {
				httpPost.setHeader("Content-Encoding", "gzip");
			}



			HttpResponse httpResponse = httpClient.execute(httpPost);
			statusCode = httpResponse.getStatusLine().getStatusCode();

			//Confirma o retorno do servidor
			if (statusCode == 200) {
				// The content stream stays open here and is read after the try, so the connection
				// manager must not be shut until then.
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			}
			else {
				//If authentication has failed (token invalid or user unauthorized) clear the stored credentials and restart MainActivity.
				if (statusCode == 401) {
					// Without a context the credentials cannot be cleared, but AUTHENTICATION is
					// still thrown.
					if (context != null) {
						AppPreferences pref = new AppPreferences(context);
						pref.setAuthenticityToken("");
						pref.setCarLicense("");
						pref.setCpf("");
						pref.setLoginKey("");
						pref.clearUserData();
						pref.setRegisterCode("0000");
						Intent registerActivity = new Intent(context, MainActivity.class);
						// CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task
						// and drops the existing one; NEW_TASK is needed when starting from the
						// application context.
						registerActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						registerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.getApplicationContext().startActivity(registerActivity);
					}
					throw new NetworkException(NetworkErrorType.AUTHENTICATION);
				}  
				else if (statusCode == 400) {
					throw new NetworkException(NetworkErrorType.INVALIDJSON);
				}
				else {
					// These codes return before any body is read, so response keeps whatever an
					// earlier send on this sender stored, or null on a new sender.
					return statusCode;
				}

			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new NetworkException(NetworkErrorType.IOERROR);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetworkException(NetworkErrorType.IOERROR);

		} catch (IOException e) {
			e.printStackTrace();
			throw new NetworkException(NetworkErrorType.IOERROR);

		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (CertificateException e2) {
			e2.printStackTrace();
		} catch (KeyManagementException e3) {
			e3.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} finally {
			// The manager is shut here only when no stream was obtained; after a 200 the finally
			// of the read step shuts it instead.
			if (is == null && ccm != null) {
				ccm.shutdown();
			}
		}

		String result = null;


		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {

			e.printStackTrace();
			throw new NetworkException(NetworkErrorType.IOERROR);
		} finally {
			if (ccm != null) {
				ccm.shutdown();
			}
		}




		try {
			// The whole body is parsed as one JSON object; an empty body or a body that is not an
			// object becomes INVALIDJSON.
			response = new JSONObject(result);

		} catch (JSONException e) {

			e.printStackTrace();
			throw new NetworkException(NetworkErrorType.INVALIDJSON);
		}


		(" Result" + json.toString()).toString();

		// Reaching this point requires a non-null stream, so statusCode is 200.
		return statusCode;
	}

}
