package com.cyrevik.samir_albashiri;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step by local broadcast
 * with every extra of the request.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.cyrevik.samir_albashiri.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.cyrevik.samir_albashiri.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = CacheServices.EXTRA_PREFIX + "FROM_URI";
	/**
	 * PROGRESS goes out at most this often during a copy, plus once more when the copy ends.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * The requests handed on to onHandleIntent and not finished yet, and the ones of them that are
	 * cancelled; both are guarded by this service. Holding the intents themselves means a cancel
	 * reaches only requests made before it.
	 */
	private final Set<Intent> requests = new HashSet<>();
	private final Set<Intent> cancelledRequests = new HashSet<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent, because intents handed to
		// onHandleIntent queue behind the running download.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancel(intent);
			} else {
				synchronized (this) {
					// Recorded before the intent joins the queue, so a cancel that arrives while
					// it waits still finds it.
					requests.add(intent);
				}
			}
		}
		// Every intent, cancels included, still goes to the queue, so IntentService counts the
		// start and stops itself once the queue drains.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;//cancellation is handled in onStartCommand
		}
		try {
			download(intent);
		} finally {
			synchronized (this) {
				// Both sets drop the finished request, so they only ever hold requests that are
				// queued or running.
				requests.remove(intent);
				cancelledRequests.remove(intent);
			}
		}
	}

	private void cancel(Intent cancelIntent) {
		String fromUri = cancelIntent.getStringExtra(EXTRA_FROM_URI);
		boolean isRequested = false;
		synchronized (this) {
			for (Intent request : requests) {
				// Every queued or running request for the URL is marked. A cancel without FROM_URI
				// marks none and is reported at once.
				if (fromUri != null && fromUri.equals(request.getStringExtra(EXTRA_FROM_URI))) {
					cancelledRequests.add(request);
					isRequested = true;
				}
			}
		}
		// With nothing queued or running for the URI there is nothing to stop: it is reported at once.
		if (!isRequested) {
			broadcast("CANCELLED", cancelIntent);
		}
	}

	private synchronized boolean isCancelled(Intent request) {
		return cancelledRequests.contains(request);
	}

	private void download(Intent intent) {
		// A request cancelled while it was queued is reported without connecting.
		if (isCancelled(intent)) {
			broadcast("CANCELLED", intent);
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		broadcast("DOWNLOADING", intent);
		URLConnection connection = null;
		try {
			connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(CacheServices.EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection) {
				int responseCode = ((HttpURLConnection) connection).getResponseCode();
				// 4xx and 5xx responses end as ERROR before the target file is created.
				if (responseCode >= 400) {
					error(intent, getString(R.string.download_http_error, responseCode, fromUri));
					return;
				}
			}
			// Only the base type counts: "text/html; charset=utf-8" is "text/html".
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(CacheServices.EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableTypes != null) {
				// Lowercased with Locale.US, so entries in the unacceptable list must be lowercase
				// to match.
				String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableTypes.contains(baseType)) {
					error(intent, getString(R.string.download_unacceptable_type, fromUri, baseType));
					return;
				}
			}
			File file = new File(intent.getStringExtra(CacheServices.EXTRA_PREFIX + "TO_PATH"));
			// getContentLength is -1 when the length is unknown; it is clamped to 0, which
			// PROGRESS treats as an unknown total.
			if (copy(intent, connection.getInputStream(), file, Math.max(connection.getContentLength(), 0))) {
				broadcast("DOWNLOADED", intent);
			} else {
				broadcast("CANCELLED", intent);
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL, ends as ERROR with the exception text as
			// its message.
			error(intent, e.toString());
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	/**
	 * Writes the response to the file with PROGRESS broadcasts (a total of 0: unknown length);
	 * false when the request was cancelled. A cancelled or failed copy deletes the partial file.
	 */
	private boolean copy(Intent intent, InputStream in, File file, long totalBytes) throws IOException {
		boolean isComplete = false;
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long progressBytes = 0;
			// Starting at 0 means the first chunk always sends a PROGRESS broadcast.
			long lastProgressTime = 0;
			for (int count; (count = in.read(buffer)) != -1; ) {
				// Checked before each write, so a cancel takes effect within one more read.
				if (isCancelled(intent)) {
					return false;
				}
				out.write(buffer, 0, count);
				progressBytes += count;
				long now = System.currentTimeMillis();
				if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
					lastProgressTime = now;
					broadcastProgress(intent, progressBytes, totalBytes);
				}
			}
			// Final report with the full byte count, even when the last one was under 500 ms ago.
			broadcastProgress(intent, progressBytes, totalBytes);
			isComplete = true;
			return true;
		} finally {
			in.close();
			out.close();
			if (!isComplete) {
				file.delete();
			}
		}
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
		// putExtras copies every extra of the request, so a receiver can match the broadcast to
		// its request by FROM_URI or TO_PATH.
		CacheServices.broadcast(this, new Intent(BROADCAST_PREFIX + "PROGRESS").putExtras(request)
				.putExtra(CacheServices.EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
				.putExtra(CacheServices.EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
	}

	private void error(Intent request, String message) {
		CacheServices.broadcast(this, new Intent(BROADCAST_PREFIX + "ERROR").putExtras(request)
				.putExtra(CacheServices.EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void broadcast(String name, Intent request) {
		CacheServices.broadcast(this, new Intent(BROADCAST_PREFIX + name).putExtras(request));
	}
}
