// Stand-in for ExoPlayer's ManifestFetcher: execute(url[, contentId]) reads the manifest off the
// main thread, hands the stream to parse, and reports the result or the error to the callback on
// the main thread.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.exoplayer.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ManifestFetcher<T> extends AsyncTask<String, Void, T> {
	public interface ManifestCallback<T> {
		void onManifest(String contentId, T manifest);

		void onManifestError(String contentId, Exception e);
	}

	public static final int DEFAULT_HTTP_TIMEOUT_MILLIS = 8000;

	private final ManifestCallback<T> callback;
	private final int timeoutMillis;
	private String contentId;
	private Exception exception;

	public ManifestFetcher(ManifestCallback<T> callback) {
		this(callback, DEFAULT_HTTP_TIMEOUT_MILLIS);
	}

	public ManifestFetcher(ManifestCallback<T> callback, int timeoutMillis) {
		this.callback = callback;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	protected final T doInBackground(String... params) {
		contentId = params.length > 1 ? params[1] : null;
		HttpURLConnection connection = null;
		try {
			Uri baseUri = Uri.parse(params[0].substring(0, params[0].lastIndexOf('/') + 1));
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			InputStream in = connection.getInputStream();
			try {
				return parse(in, connection.getContentEncoding(), contentId, baseUri);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			exception = e;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected final void onPostExecute(T manifest) {
		if (exception != null)
			callback.onManifestError(contentId, exception);
		else
			callback.onManifest(contentId, manifest);
	}

	protected abstract T parse(InputStream stream, String inputEncoding, String contentId, Uri baseUri)
			throws IOException, ParserException;
}
