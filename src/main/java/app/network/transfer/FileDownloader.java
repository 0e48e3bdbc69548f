/*
 * Fetches a URL over HTTP with a fresh Apache client and writes the body into an app-private file
 * named fileName, replacing any earlier copy. Each download call builds and shuts down its own
 * connection manager, so no connection state is shared between calls.
 */
package app.network.transfer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownloader {
	public String url;
	public Context context;
	public String fileName;
	public FileDownloader(Context context, String url, String fileName) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
	}

	@SuppressWarnings("deprecation")
	public boolean download() throws IOException {
		ThreadSafeClientConnManager cm = null;
		try {
			SchemeRegistry connectionScheme = new SchemeRegistry();
			// Only the http scheme is registered, on default port 80.
			connectionScheme.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			HttpParams connectionParams = new BasicHttpParams();
			// 15 seconds, applied both to connecting and to each socket read.
			int connectionTimeOut= 15000;

			HttpConnectionParams.setConnectionTimeout(connectionParams, connectionTimeOut);
			HttpConnectionParams.setSoTimeout(connectionParams, connectionTimeOut);
			cm = new ThreadSafeClientConnManager(
					connectionParams, connectionScheme);
			final DefaultHttpClient httpClient = new DefaultHttpClient(cm,
					connectionParams);
			final HttpGet httpGet = new HttpGet(this.url);
			HttpResponse response = null;
			response = httpClient.execute(httpGet);
			HttpEntity entity = null;

			entity = response.getEntity();
			if (entity != null) {
				long lenghtOfFile = entity.getContentLength();

				// A length of 0, or -1 when the server sends no length, returns false and leaves
				// any existing file untouched.
				if (lenghtOfFile > 0) {
					// Removes any existing copy before a new one is created in private mode.
					context.deleteFile(fileName);
					FileOutputStream fos = context.openFileOutput(fileName,
							Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					try {
						InputStream is = entity.getContent();
						BufferedInputStream bis = new BufferedInputStream(is);

						int data;

						// Copies one byte at a time; the buffered streams on both sides batch the
						// underlying reads and writes.
						while ((data = bis.read()) != -1) {
							bos.write(data);
						}
						bis.close();
					} finally {
						// Closing the buffered output flushes the remaining bytes to the file,
						// even if reading fails.
						bos.close();
					}
				} else { return false; }

			}

			// Also reached when the response has no entity, in which case no file is written.
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		} finally {
			// Releases the manager's connections whether the download succeeded, returned false or
			// threw.
			if (cm != null) {
				cm.shutdown();
			}
		}
	}

	// passes checked exceptions on to the caller without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
