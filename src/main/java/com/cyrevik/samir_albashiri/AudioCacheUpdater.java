package com.cyrevik.samir_albashiri;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the stored map, else the file's) and saves that file, then broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.cyrevik.samir_albashiri.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CacheServices.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String fileName = intent.getStringExtra(CacheServices.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(CacheServices.EXTRA_PREFIX + "KEY");
			String result = "ERROR";
			try {
				// The stored map is changed when there is one, so the cache in use sees the item
				// too. Otherwise the file's map is read and rewritten.
				AudioCacheMap map = AudioCacheService.getCache(fileName);
				if (map == null) {
					map = new AudioCacheMap(null);
					try {
						map.read(this, fileName);
					} catch (FileNotFoundException e) {
						//a new file then holds just this item
					}
				}
				// The path and flag are set before the status. A setStatus listener therefore
				// already sees the file.
				map.setFilePath(key, intent.getStringExtra(CacheServices.EXTRA_PREFIX + "PATH"));
				map.setFileFlag(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// The whole map is written, replacing the file.
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			CacheServices.broadcast(this, new Intent(BROADCAST_PREFIX + result).putExtras(intent));
		}
		// This runs for every start, including other actions, to match the foreground start in
		// onStartCommand.
		stopForeground(true);
	}
}
