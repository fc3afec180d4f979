/*
 * Builds and sends a multipart/form-data POST. Callers add text and file fields, then call send,
 * which writes all text parts, then all file parts, each group in insertion order, then the
 * closing boundary, and returns the whole response body as bytes. The fields stay in the instance
 * maps after send, so calling send again resends everything added so far.
 */
package cn.selsalio.manager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multipart/form-data POST of text fields and files.
 */
public class HttpPostUtil {

	private static final String LINE_END = "\r\n";
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so each wait is limited to
	 * 20 seconds.
	 */
	private static final int TIMEOUT = 20000;

	private final URL url;
	private final String boundary;
	/**
	 * A LinkedHashMap keeps insertion order, and adding a name again replaces its value while
	 * keeping its first position.
	 */
	private final Map<String, String> textParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public HttpPostUtil(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("bad url " + url, e);
		}
		// The boundary is a fixed prefix plus the current time in hex, and the same text goes into
		// the Content-Type header and every part delimiter.
		this.boundary = "----selsalio" + Long.toHexString(System.currentTimeMillis());
	}

	public void addTextParameter(String name, String value) {
		// A null value is stored as an empty string, so it cannot cause a NullPointerException in
		// getBytes during send.
		textParams.put(name, value == null ? "" : value);
	}

	public void addFileParameter(String name, File file) {
		fileParams.put(name, file);
	}

	/** Sends the form and returns the response body; a status other than 2xx throws. */
	public byte[] send() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> e : textParams.entrySet()) {
				out.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
				out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LINE_END)
						.getBytes("UTF-8"));
				out.write(("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END).getBytes("UTF-8"));
				out.write(e.getValue().getBytes("UTF-8"));
				out.write(LINE_END.getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : fileParams.entrySet()) {
				File file = e.getValue();
				out.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
				out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
						+ file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
				out.write(("Content-Type: " + contentType(file) + LINE_END + LINE_END).getBytes("UTF-8"));
				// Files are opened only when send runs and are copied in 8 KB chunks, so a missing
				// file throws FileNotFoundException at send time.
				InputStream in = new FileInputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				out.write(LINE_END.getBytes("UTF-8"));
			}
			// The closing delimiter ends with two extra dashes, which marks the last part.
			out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// Any status outside 200 to 299, for example 404 or 302, throws instead of returning a
			// body.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return body.toByteArray();
		} finally {
			// Runs both after a normal return and after any exception.
			conn.disconnect();
		}
	}

	private static String contentType(File file) {
		// Lower-casing makes PHOTO.JPG map to image/jpeg, and any other extension falls back to
		// application/octet-stream.
		String name = file.getName().toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
