package com.cyrevik.samir_albashiri;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.putCache stored under FILENAME to the app's file of that
 * name, then broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = CacheServices.EXTRA_PREFIX + "FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service goes to the foreground on every start, so the write can finish while the app
		// is in the background.
		CacheServices.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		// With no map stored under that name, nothing is written and ERROR is broadcast.
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Leaving the foreground runs after every request, whatever its outcome, to match the
		// start in onStartCommand.
		stopForeground(true);
		CacheServices.broadcast(this, new Intent(BROADCAST_PREFIX + result).putExtra(EXTRA_FILENAME, fileName));
	}
}
