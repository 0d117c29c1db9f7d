package com.cyrevik.samir_albashiri;

/**
 * The cache record of one URL: its state, whether its file is on storage, the file's full path,
 * the download progress and the resume position.
 */
public class CacheItem {
	public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	public CacheState state = CacheState.NONE;
	public boolean isCached;
	/**
	 * Empty rather than null until a file is assigned, so it can be read without a null check.
	 */
	public String fileName = "";
	public int progress;
	public int position;

	/**
	 * A new item each call, so no caller can change a shared one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
