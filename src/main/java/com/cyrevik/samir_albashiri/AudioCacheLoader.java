package com.cyrevik.samir_albashiri;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map, stores it with AudioCacheService.putCache and
 * broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR; every broadcast carries the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.";

	/**
	 * Set when the service is stopped while a read runs; that read is then reported CANCELLED.
	 */
	private volatile boolean isDestroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(CacheServices.EXTRA_PREFIX + "FILENAME");
		String result;
		try {
			// A fresh map is read, so a failed or cancelled read never changes a stored cache.
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(this, fileName);
			// This check comes after the read, so a service destroyed mid-read stores nothing.
			if (isDestroyed) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCache(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The request's extras are copied so receivers can tell which file and which
		// MERGE_AND_DELETE request this answers.
		CacheServices.broadcast(this, new Intent(BROADCAST_PREFIX + result).putExtras(intent));
	}

	@Override
	public void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}
}
