// Stand-in for afinal's FinalHttp: form-encoded POST over HttpURLConnection; system property afinal.baseUrl redirects every URL.
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * Runs each POST on its own daemon thread and posts either the body or the exception back to the
 * main looper, so callbacks run on the main thread.
 */
public class FinalHttp {

	/** Scheme, host and port of every request are replaced by this property's value when it is set. */
	public static final String BASE_URL_PROPERTY = "afinal.baseUrl";

	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = send(url, params);
					main.post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callBack.onSuccess((T) body);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.toString());
						}
					});
				}
			}
		}, "FinalHttp");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * getFile keeps only the path and query; the base's trailing slash is trimmed so they don't
	 * give a double slash.
	 */
	static String target(String url) throws Exception {
		String base = System.getProperty(BASE_URL_PROPERTY);
		if (base == null || base.isEmpty()) {
			return url;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + new URL(url).getFile();
	}

	private static String send(String url, AjaxParams params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(target(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		byte[] form = (params == null ? "" : params.getParamString()).getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form);
		}
		int code = conn.getResponseCode();
		if (code < 200 || code > 299) {
			conn.disconnect();
			throw new java.io.IOException("HTTP " + code + " " + url);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
