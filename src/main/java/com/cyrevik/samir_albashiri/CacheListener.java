/*
 * Receives each change of a cached file's CacheState, keyed by file.
 */
package com.cyrevik.samir_albashiri;

public interface CacheListener {
	void onStatusChanged(String file, CacheItem.CacheState state);
}
