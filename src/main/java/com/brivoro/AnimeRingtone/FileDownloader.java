package com.brivoro.AnimeRingtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the IntentService worker.
 * Every step goes out as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * carrying the request's extras back. CANCEL is acted on in onStartCommand, so it reaches a
 * download already running as well as one still queued.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.brivoro.AnimeRingtone.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.brivoro.AnimeRingtone.FileDownloader.broadcast.";
	private static final String EXTRA = "com.brivoro.AnimeRingtone.extra.";

	/** The time of the last cancel of each URI. A request made at or before it is cancelled. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || ACTION_CANCEL.equals(request.getAction())) return;

		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;

		// Without OVERWRITE a file already at TO_PATH is left as it is.
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(event(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", file.getName() + " already exists"));
			return;
		}

		try {
			if (!isCancelled(request)) {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String acceptHeader = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + responseCode + ": " + fromUri);

				// A type is compared without its parameters, e.g. "text/html; charset=utf-8".
				String contentType = connection.getContentType();
				ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (contentType != null && unacceptableMimeTypes != null
						&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
					throw new IOException(contentType + " refused: " + fromUri);

				broadcast(event(request, "DOWNLOADING"));
				download(request, connection);
			}

			if (isCancelled(request)) {
				file.delete();
				broadcast(event(request, "CANCELLED"));
			}
			else {
				broadcast(event(request, "DOWNLOADED"));
			}
		}
		catch (IOException e) {
			file.delete();
			broadcast(event(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** Writes the body to TO_PATH, reporting progress, until done or cancelled. */
	private void download(Intent request, HttpURLConnection connection) throws IOException {
		long totalBytes = connection.getContentLength();
		long progressBytes = 0;
		byte[] buffer = new byte[32768];
		int count;

		try (InputStream input = connection.getInputStream();
			 OutputStream output = new FileOutputStream(request.getStringExtra(EXTRA + "TO_PATH"))) {
			while (!isCancelled(request) && (count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
				progressBytes += count;
				broadcast(event(request, "PROGRESS")
					.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
					.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
			}
		}
	}

	private static Intent event(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
