package app.network.transfer;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one multipart/form-data POST body. Each part starts with "--boundary", and finish()
 * writes the closing "--boundary--".
 */
public class MultipartUploader {
	public final String boundary;
	private static final String CRLF = "\r\n";
	public String charset;
	public HttpURLConnection connection ;
	public OutputStream outputStream ;
	public PrintWriter writer ;

	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * @param requestURL address the request is sent to
	 * @param charset charset of the text parts
	 * @throws IOException if the connection cannot be opened
	 */
	public MultipartUploader(String requestURL, String charset) throws IOException {
		this.charset = charset;

		// creates a unique boundary based on time stamp
		boundary = new StringBuilder("===").append(System.currentTimeMillis()).append("===").toString();

		URL url = new URL(requestURL);
		this.connection = (HttpURLConnection) url.openConnection();
		this.connection.setUseCaches(false);
		this.connection.setDoOutput(true); // indicates POST method
		this.connection.setDoInput(true);
		this.connection.setRequestProperty("Content-Type",
				new StringBuilder("multipart/form-data; boundary=").append(boundary).toString());
		// Getting the output stream connects, so every request property must be set before this
		// line.
		this.outputStream = connection.getOutputStream();
		// PrintWriter autoflush only acts on println, printf and format, not on append, hence the
		// explicit flush calls.
		this.writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
				true);
	}


	/**
	 * Adds a form field to the request
	 * @param name field name
	 * @param value field value
	 */
	public void addField(String name, String value) {
		writer.append("--").append(boundary).append(CRLF);
		// name is inserted unescaped and must not contain a double quote or CRLF.
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
		.append(CRLF);
		writer.append("Content-Type: text/plain; charset=").append(charset).append(
				CRLF);
		writer.append(CRLF);
		writer.append(value).append(CRLF);
		writer.flush();
	}

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException if the file cannot be read or sent
	 */
	public void addFile(String fieldName, File uploadFile)
			throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--").append(boundary).append(CRLF);
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + fileName + "\"").append(
						CRLF);
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		writer.append(
				new StringBuilder("Content-Type: ").append(contentType).toString()).append(CRLF);
		writer.append("Content-Transfer-Encoding: binary").append(CRLF);
		writer.append(CRLF);
		// The headers must be flushed before raw file bytes go to outputStream, or they would land
		// after the bytes.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			// The raw bytes must be out before the writer adds the CRLF that ends this part.
			outputStream.flush();
		} finally {
			inputStream.close();
		}

		writer.append(CRLF);
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * @return the HTTP status code in case the server returned
	 * status OK, otherwise an exception is thrown.
	 * @throws IOException if the request fails or the status is not OK
	 */
	public int finish() throws IOException {
		List response = new ArrayList();

		// Closing the writer also closes outputStream, so no part can be added after finish().
		writer.append(CRLF).flush();
		writer.append("--").append(boundary).append("--").append(CRLF);
		writer.close();

		int status;
		BufferedReader reader = null;
		try {
			// checks server's status code first
			status = connection.getResponseCode();
			// Only exactly 200 counts as success; 201, 204 and others throw.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned non-OK status: " + status);
			}

			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			connection.disconnect();
		}
		String logText = "Upload Response " + response.toString();
		// The response body is read to the end, but only the status is returned.
		return status;
	}
}
