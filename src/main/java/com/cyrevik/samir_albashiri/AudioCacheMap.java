package com.cyrevik.samir_albashiri;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by URL. Its methods are synchronized because the
 * saver, loader and updater use maps on their worker threads while the service changes them.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FILE_FORMAT = 0x41434d31;//"ACM1" heads every saved map

	public MapListener mapListener;
	public CacheListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	/**
	 * Adds the items of other whose keys this map does not hold; items held here are kept.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// Each lock is held alone: other's items are copied under its lock and merged under this
		// one. Two maps merging each other therefore cannot deadlock. Only the map is copied; the
		// CacheItem objects become shared.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				// Keys held here win, unlike read, which overwrites them.
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized boolean isDownloaded(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.isCached;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * getItem takes the lock, so this needs none of its own.
	 */
	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		// The listener is told outside the lock, since it broadcasts.
		CacheListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setFileFlag(String key, boolean isCached) {
		item(key).isCached = isCached;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setPosition(String key, int position) {
		item(key).position = position;
	}

	public String getFilePath(String key) {
		return getItem(key).fileName;
	}

	public synchronized void setFilePath(String key, String path) {
		item(key).fileName = path;
	}

	/**
	 * A path in getDirectory() named after the URL's last path segment that no file and no other
	 * item uses, e.g. "b.mp3", else "b-1.mp3", "b-2.mp3"...; the key's own path counts as free.
	 */
	public synchronized String newFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.isEmpty()) {
			name = "audio";
		}
		// Every character other than a letter, digit, underscore, dot or dash becomes "_", e.g.
		// "my song.mp3" gives "my_song.mp3".
		name = name.replaceAll("[^\\w.-]", "_");
		// The test is dot > 0, so a name that starts with its only dot, such as ".mp3", keeps the
		// whole name as its base and gets no extension.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String ownPath = getFilePath(key);
		String path = new File(getDirectory(), name).getPath();
		// The loop ends because each turn tries a new counter.
		for (int counter = 1; !path.equals(ownPath) && (new File(path).exists() || isPathUsed(path)); counter++) {
			path = new File(getDirectory(), base + "-" + counter + extension).getPath();
		}
		return path;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyrevik.samir_albashiri/cache/audio").getPath();
	}

	/**
	 * Adds the items saved in the app's private file; FileNotFoundException when it is missing.
	 */
	public void read(Context context, String fileName) throws IOException {
		Map<String, CacheItem> readItems = new LinkedHashMap<>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// A file without the header is rejected before any item is read.
			if (in.readInt() != FILE_FORMAT) {
				throw new IOException(fileName + " is not an audio cache file");
			}
			// The count comes from the file, so zero or a negative count adds no items.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					// An unknown state name is turned into an IOException, so callers report
					// ERROR.
					throw new IOException(e);
				}
				item.isCached = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				item.position = in.readInt();
				readItems.put(key, item);
			}
		} finally {
			in.close();
		}
		// Items are gathered apart first, so a read that fails part way adds nothing. Keys already
		// held are overwritten by the file's items.
		synchronized (this) {
			items.putAll(readItems);
		}
	}

	/**
	 * Writes every item to the app's private file, replacing it; the lock also keeps two writers of
	 * this map from mixing their output.
	 */
	public synchronized void write(Context context, String fileName) throws IOException {
		// openFileOutput replaces the file, so a write that fails part way leaves a truncated file
		// whose read then throws an IOException.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			out.writeInt(FILE_FORMAT);
			// The fields are written in exactly the order read expects them; both methods must
			// change together.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.isCached);
				// writeUTF rejects null, so every item needs a state and a file name before it is
				// written.
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
				out.writeInt(item.position);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Any setter called for an unknown key creates its item, and isDownloaded then reports true
	 * for that key.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Callers hold this map's lock.
	 */
	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}
}
