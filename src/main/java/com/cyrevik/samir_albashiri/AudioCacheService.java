/*
 * Keeps an in-memory map of audio download items for one current cache file, starts downloads,
 * loads and saves through other services, and reports every result as a local broadcast. Callers
 * reach it through onStartCommand actions or the bound CacheManager methods; download() raises
 * activeDownloads, goes to the foreground and starts FileDownloader, and the four inner receivers
 * react to the downloader, loader, saver and updater broadcasts. Those receivers update
 * currentCache, pendingDownloads and activeDownloads, and when the count falls to zero they save
 * if anything changed and drop the foreground notification. Shared state includes the static
 * cacheMaps (maps by cache file name), savingFileName and loadingFileName (which allow one save or
 * load per name at a time), and lastChangeTime against lastSaveTime (which decides whether a save
 * is due). onCreate must run before any broadcast method, since it sets localBroadcastManager and
 * registers the receivers.
 */
package com.cyrevik.samir_albashiri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public item methods of CacheManager further down delegate to currentCache and return empty
 * or false values whenever it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {

	//region Classes
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A downloader event is handled for the current map when it names currentFileName as its
		 * cache file, or when currentCache.isDownloaded reports its key; other events are ignored
		 * here, except that DOWNLOADED is also forwarded for other cache files.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Stays false when the extra is missing, so a broadcast without a cache file name only
			// counts if the current map knows the key.
			boolean isCurrentFileName = false;
			String audioCacheFileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.AUDIO_CACHE_FILENAME");
			if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
				isCurrentFileName = true;
			}
			// No return follows this block, so control falls through to the later action checks,
			// none of which match DOWNLOADING.
			if ("com.cyrevik.samir_albashiri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || currentCache.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Recording the key here lets the later DOWNLOADED, CANCELLED or ERROR
					// broadcast lower activeDownloads for it; activeDownloads itself is not raised
					// here, since download() already raised it.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.cyrevik.samir_albashiri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					//if this is for the current file or was requested from here process it here; if it isn't
					//for the current file AudioCacheUpdater also updates the cache map of the given cache file name
					if (isCurrentFileName || currentCache.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.TO_PATH");
						// The file flag and the DOWNLOADED status are set on the current map
						// before any listener is told through the rebroadcast below.
						currentCache.setFileFlag(fromUri, true);//update file flag
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, so a stale autoplay
									// target never stops the bookkeeping below.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									//do nothing
								}
							}
						}
						// Read before the key is removed, since isPendingDownload(fromUri) would
						// be false afterwards; a broadcast for the current file counts as pending
						// even if its key never entered the set, so it still lowers the count.
						boolean isPendingDownload = isCurrentFileName || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// The set goes back to null when empty; addPendingDownload recreates
							// it and isPendingDownload treats null as empty.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (isPendingDownload) {
							// Example: two downloads started give a count of 2; the first
							// DOWNLOADED leaves 1 and the notification stays, the second reaches
							// 0, saves the map if it changed and removes the notification. The
							// clamp keeps extra completions from driving the count negative.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								//remove notification
								stopForeground(true);
							}
						}
					}
					// This runs for any broadcast naming another cache file, including one whose
					// key the current map also knows, in which case the block above has already
					// run as well.
					if (!isCurrentFileName) {//not for the current file
						//only if the cache file name, the key and the path are all given
						String toPath = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.TO_PATH");
						// The updater needs the cache file name, the key and the path, so a
						// broadcast missing any of them is dropped.
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.cyrevik.samir_albashiri.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras are copied first, including
								// AUTOPLAY and AUTOPLAY_INTENT, so AudioCacheUpdaterReceiver can
								// fire autoplay once the other map is updated; the three puts
								// below then set the names the updater reads.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.cyrevik.samir_albashiri.extra.KEY", fromUri);
							updaterIntent.putExtra("com.cyrevik.samir_albashiri.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				// Returning stops control from reaching the later action checks; the other
				// branches do the same.
				return;
			}
			// Progress updates only the ongoing notification; nothing is rebroadcast and the map
			// is not changed.
			if ("com.cyrevik.samir_albashiri.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFileName || currentCache.isDownloaded(fromUri)) {
						long progressBytes = intent.getLongExtra("com.cyrevik.samir_albashiri.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.cyrevik.samir_albashiri.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.TO_PATH");
						String fileName = "";
						if (toPath != null) {
							// The shown name is the last path segment: "dir/sub/track.mp3" gives
							// "track.mp3"; with no '/', a backslash is tried, so "a\\b.mp3" gives
							// "b.mp3"; with neither, the whole path is shown.
							int p = toPath.lastIndexOf('/');
							if (p < 0) {
								p = toPath.lastIndexOf('\\');
							}
							fileName = toPath;
							if (p >= 0) {
								fileName = toPath.substring(p + 1);
							}
						}
						// The builder is cached, so the text and progress set here stay on it
						// until changed; download() resets only the text. Missing byte extras
						// default to 0.
						Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Using the same id as startForeground replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			// Bookkeeping matches DOWNLOADED, but only the CANCELLED status is set, nothing is
			// rebroadcast here apart from what the status change itself triggers, and nothing is
			// forwarded to the updater.
			if ("com.cyrevik.samir_albashiri.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFileName || currentCache.isDownloaded(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						boolean isPendingDownload = isCurrentFileName || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (isPendingDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								//remove notification
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			// The downloader's message goes out under the FILE extra of the AudioCache ERROR
			// action; without a message, broadcastError sends an empty FILE instead.
			if ("com.cyrevik.samir_albashiri.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFileName || currentCache.isDownloaded(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						// As in the DOWNLOADED branch, pending state is read before the key is
						// removed so the count is lowered exactly for keys that were pending.
						boolean isPendingDownload = isCurrentFileName || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (isPendingDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								//remove notification
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Only the save named in savingFileName is acted on, so results for other names leave the
		 * state alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Setting lastSaveTime makes hasChangesSinceSave false until the next status
					// change or load raises lastChangeTime above it.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					// Clearing the name lets startSaving accept the same file name again; it
					// refuses a name equal to savingFileName.
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						// A load that was deferred in pendingLoadFileName starts only after the
						// save result has arrived.
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}
			if ("com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}
			if ("com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles results of updates forwarded to AudioCacheUpdater for other cache files; the
		 * count is lowered only for keys this service still has pending.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.PATH");
					// The autoplay intent arrives here because the forwarded intent carried all
					// the downloader's extras.
					if (intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								//do nothing
							}
						}
					}
					// A key is pending only if download() or a DOWNLOADING broadcast added it, and
					// no other completion has removed it yet.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							//remove notification
							stopForeground(true);
						}
					} else {
						// DOWNLOADED is rebroadcast even for keys that were not pending, so
						// listeners learn of updates made to other cache files.
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			// A cancelled or failed update only releases the pending key and its count; nothing is
			// rebroadcast.
			if ("com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							//remove notification
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							//remove notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles loader results, both normal loads of the current file and merges of a temporary
		 * file marked MERGE_AND_DELETE.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					//if this was for merging with a temporary map and then deleting the file, merge it into the current map and notify of the change
					if (intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.MERGE_AND_DELETE", false)) {
						boolean broadcastChange = false;
						// A merge naming the current file is ignored, so the current file is never
						// deleted by this branch.
						if (!fileName.equals(currentFileName)) {
							// The merge only happens if a map is registered in cacheMaps under the
							// temporary name; without one, nothing changes and no broadcast is
							// sent.
							AudioCacheMap map = getCache(fileName);
							if (map != null) {
								if (map != null) {
									map.mapListener = mapListener;
									map.statusListener = statusListener;
									if (map != currentCache && currentCache != null) {
										// merge is called on the loaded map with the current map
										// as argument, and the loaded map then becomes
										// currentCache under currentFileName.
										map.merge(currentCache);
									}
									currentCache = map;
									putCache(currentFileName, currentCache);
								}
								//delete the temporary file
								File file = getFileStreamPath(fileName);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// The temporary file is deleted in the background; the result
									// is ignored.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
										}
									}).execute(filePath);
								}
								//keep track of files that have been loaded and deleted
								markNotFound(AudioCacheService.this, fileName);
								putCache(fileName, null);//delete map for this name
								broadcastChange = true;
							}
						}
						if (broadcastChange) {
							// Raising lastChangeTime makes the next saveCacheIfChanged write the
							// merged map under currentFileName.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);//notify of the change
						}
						return;
					}
					if (fileName.equals(currentFileName)) {
						// loadingFileName is cleared only after this call, so if no map is
						// registered, the startLoading inside switchCurrentFile sees the same name
						// still loading and starts no second load, as long as this load was
						// started by startLoading.
						switchCurrentFile(fileName, true);
						if (fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						// Marking a change makes the merged result count as unsaved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				// Only the load in progress is acknowledged; broadcasts for other names are
				// ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			if ("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				// A missing temporary file is recorded as not found, with no error broadcast;
				// markNotFound ignores a null or empty name.
				if (intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.MERGE_AND_DELETE", false)) {
					//keep track of files that can't be loaded
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if ("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
				//errors while merging with a temporary map are ignored
				if (!intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	//endregion

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Both start at 0. Example: a status change at 1000 and a save at 1200 leave no pending
	 * changes; another change at 1300 makes a save due again.
	 */
	private long lastChangeTime;//time of last cache change
	private long lastSaveTime;//time of last cache save
	/**
	 * Starts as null and is set to an empty string in onCreate when the saver receiver is
	 * registered.
	 */
	private String savingFileName;//file name currently being saved (if any)
	private String loadingFileName;//file name currently being loaded (if any)
	/**
	 * Empty until switchCurrentFile runs; while it is empty, startSaving refuses, so
	 * saveCacheIfChanged does nothing.
	 */
	String currentFileName = "";
	private String pendingLoadFileName = "";//name of file to be loaded later if there is any pending saving
	/**
	 * Receives mapListener and statusListener whenever a map becomes current, so status changes of
	 * the current map reach the broadcasts.
	 */
	AudioCacheMap currentCache;
	/**
	 * Shared by every instance in the process and created on first putCache; ConcurrentHashMap
	 * rejects null values, so putCache removes the entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once for each download() call that passes the pending check, lowered by its
	 * completion, cancellation or error, and clamped at 0.
	 */
	private int activeDownloads;//number of currently active downloads
	/**
	 * Null whenever it is empty.
	 */
	private Set<String> pendingDownloads;//pending file download keys

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private CacheListener listener;

	//region Map Listeners
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		// Turns the map's delete result into a DELETED broadcast or an error message that carries
		// the path.
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	private CacheListener statusListener = new CacheListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.CacheState status) {
			// Each status change counts as unsaved data, so the next saveCacheIfChanged writes the
			// map.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(file, status);
			if (listener != null) {
				listener.onStatusChanged(file, status);
			}
		}
	};
	//endregion

	//region Static Methods
	public static void putCache(String fileName, AudioCacheMap map) {
		// A null or empty name is ignored; a null map removes the entry for the name.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String fileName) {
		// Returns null for an empty name or before anything has been stored.
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			// The flag lives under "notfound_" plus the file name in this service's private
			// preferences; apply writes it asynchronously.
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	static boolean isNotFound(Context context, String file) {
		// Reads the flag written by markNotFound and defaults to false for names never marked.
		if (file.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				return preferences.getBoolean("notfound_" + file, false);
			}
		}
		return false;
	}
	//endregion

	//region Private Methods
	private boolean hasChangesSinceSave() {
		// A strict comparison: equal timestamps count as saved.
		return lastChangeTime > lastSaveTime;
	}

	private void saveCacheIfChanged() {
		// Saves under currentFileName, so nothing happens while it is empty or while a save of the
		// same name is running.
		if (hasChangesSinceSave()) {
			System.currentTimeMillis();
			startSaving(currentFileName, currentCache);
		}
	}

	private void startSaving(String fileName, AudioCacheMap map) {
		// The save is refused for an empty name, a null map, or a name already being saved.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The saver intent carries only the name, so the map is made reachable through
			// getCache under that name before the saver starts.
			putCache(fileName, map);
			saveIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILENAME", fileName);
			// Set before the service starts, so a second request for the same name is refused
			// until AudioCacheSaverReceiver clears it.
			savingFileName = fileName;
			ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id "audio_cache" matches the channel created in onCreate; the ongoing,
			// alert-once settings keep progress updates from alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPendingDownload(String key) {
		// Safe to call with a null key or before any key was added.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	//endregion

	//region Broadcasts
	final void broadcastStatus(String file, CacheItem.CacheState state) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name string.
		statusIntent.putExtra("com.cyrevik.samir_albashiri.extra.STATUS", state.name());
		statusIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILE", file);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", key);
		downloadingIntent.putExtra("com.cyrevik.samir_albashiri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloadingIntent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", key);
		downloadedIntent.putExtra("com.cyrevik.samir_albashiri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent alreadyInCacheIntent = new Intent();
		alreadyInCacheIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCacheIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", key);
		alreadyInCacheIntent.putExtra("com.cyrevik.samir_albashiri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", key);
		deletedIntent.putExtra("com.cyrevik.samir_albashiri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(deletedIntent);
	}

	/**
	 * The FILE extra carries whatever the caller passes as oldFileName; the callers in this class
	 * pass the item key.
	 */
	final void broadcastErrorMessage(String oldFileName, String error) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.cyrevik.samir_albashiri.extra.ERROR_MESSAGE", error);
		errorIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILE", oldFileName);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastError() {
		Intent aErrorIntent = new Intent();
		aErrorIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.ERROR");
		aErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent with an empty FILE extra, so receivers cannot tell which item failed.
		aErrorIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILE", "");
		localBroadcastManager.sendBroadcast(aErrorIntent);
	}

	final void broadcastSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.cyrevik.samir_albashiri.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}
	//endregion

	//region Service Commands
	@SuppressWarnings("WeakerAccess")
	final void startLoading(String fileName) {
		// Refuses an empty name or one already loading; the result arrives at
		// AudioCacheLoaderReceiver, which clears loadingFileName.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.cyrevik.samir_albashiri.extra.FILENAME", fileName);
			loadingFileName = fileName;
			// The loader is started with startService, unlike the saver and updater, which use
			// startForegroundService.
			startService(loadIntent);
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	final void saveCache(String fileName) {
		// Saves the current map under any given name; startSaving then also registers the current
		// map in cacheMaps under that name.
		startSaving(fileName, currentCache);
	}

	final void switchCurrentFile(String newFileName, boolean merge) {
		// Example: switching to "b" with no map registered creates an empty placeholder for "b"
		// and starts loading it; when LOADED arrives, the receiver calls this again with merge
		// true, so items added to the placeholder meanwhile are merged into whatever map is then
		// registered for "b".
		AudioCacheMap newMap = getCache(newFileName);
		if (newMap == null) {//no cache for the file yet, add one
			currentCache = new AudioCacheMap(mapListener);
			currentCache.statusListener = statusListener;
			putCache(newFileName, currentCache);
			startLoading(newFileName);//load from file
		} else {
			newMap.mapListener = mapListener;
			newMap.statusListener = statusListener;
			if (merge) {
				// No merge happens when the registered map is already the current one, such as the
				// placeholder created above.
				if (currentCache != null && newMap != currentCache) {
					newMap.merge(currentCache);//merge current items with the saved ones
				}
			}
			currentCache = newMap;
		}
		// The name changes even when only a placeholder exists, so later saves and downloads
		// already use the new file.
		currentFileName = newFileName;
	}

	/**
	 * These delegating methods do nothing or return defaults when currentCache is null; getItem
	 * then returns CacheItem.empty().
	 */
	public final void setFileFlag(String key, boolean value) {
		if (currentCache!=null) {
			currentCache.setFileFlag(key, value);
		}
	}

	public final CacheItem getItem(String key) {
		if (currentCache!=null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isDownloaded(String key) {
		if (currentCache!=null) {
			return currentCache.isDownloaded(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (currentCache!=null) {
			return currentCache.isCached(key);
		}
		return false;
	}

	public final String getFilePath(String key) {
		if (currentCache!=null) {
			return currentCache.getFilePath(key);
		}
		return "";
	}

	public final boolean queueDownload(String key) {
		// Queues without overwriting and without autoplay.
		return download(key, false, false, null);
	}

	public final boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key that is already downloading returns true without raising the count again, so
		// repeated requests do not keep the service in the foreground longer.
		if (isPendingDownload(key)) {
			return true;
		}
		//display download progress notification at the start in case multiple URLs are queued
		//this will keep the service alive until all pending downloads finish
		Notification notification = getNotificationBuilder().setContentText("").build();
		// The count is raised before any check, so every exit below that starts no download lowers
		// it again. Example: with one download running the count is 1; a call with an empty key
		// raises it to 2 and lowers it back to 1, and the notification stays.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if (currentCache != null && key != null && key.length() > 0) {
			// A cached entry whose file no longer exists falls through to a fresh download;
			// overwrite true always downloads again.
			if (!overwrite && currentCache.isCached(key)) {
				String path = currentCache.getFilePath(key);
				boolean isDownloaded = new File(path).exists();
				if (isDownloaded) {//the file is there
					//mark it as ready
					currentCache.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, path);
					// No download runs, so the count raised above is lowered again here.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						//remove notification
						stopForeground(true);
					}
					return true;
				}
			}
			if (ConnectionUtils.isAvailable()) {
				currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
				// The directory is created if it is missing; the result is not checked.
				new File(currentCache.getDirectory()).mkdirs();
				// A new path is generated and stored before the intent is built; the intent then
				// reads it back from the map.
				String path = currentCache.newFilePath(key);
				//assign the path
				currentCache.setFilePath(key, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", key);
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.TO_PATH", currentCache.getFilePath(key));
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY", autoplay);
				// The cache file name lets FileDownloaderReceiver tell later whether the result
				// still belongs to the current file; if the file has been switched meanwhile, the
				// result is forwarded to AudioCacheUpdater.
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets false here; the overwrite argument only decides
				// whether the cache check above is skipped.
				downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// HTML responses are listed as unacceptable in addition to the audio Accept
				// header.
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.cyrevik.samir_albashiri.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				// The key becomes pending only once a download has been started, so the early
				// exits above never leave it in the set.
				addPendingDownload(key);
				return true;
			}
		}
		// False means no download was started: no current map, an empty key, or no connection; the
		// count raised above is lowered again.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCacheIfChanged();
			//remove notification
			stopForeground(true);
		}
		return false;
	}

	public final void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public final void setPosition(String key, int position) {
		if (currentCache != null) {
			currentCache.setPosition(key, position);
		}
	}

	public final void setStatus(String key, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setStatus(key, state);
		}
	}

	/**
	 * Returns false when there is no current map, the key is empty, ConnectionUtils reports no
	 * connection, or the key is not cached. It returns true when no path is stored, with nothing
	 * changed. If the file exists, it is deleted in the background, and the callback clears the
	 * flag, sets READY and broadcasts. If the file is missing, the flag and status are updated at
	 * once, with no DELETED broadcast.
	 */
	@SuppressWarnings("WeakerAccess")
	public final boolean deleteCachedFile(final String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			if (ConnectionUtils.isAvailable() && currentCache.isCached(key)) {
				final String path = currentCache.getFilePath(key);
				if (path != null && path.length() > 0) {
					boolean isFileFound = new File(path).exists();
					if (isFileFound) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								if (success) {
									currentCache.setFileFlag(key, false);//update file flag
									currentCache.setStatus(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						currentCache.setFileFlag(key, false);//update the file flag
						currentCache.setStatus(key, CacheItem.CacheState.READY);//update the item status
					}
					return true;
				} else {
					return true;
				}
			}
		}
		return false;
	}
	//endregion

	//region Lifecycle
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, so older versions use the builder's
		// channel id without creating a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A fresh instance has no map yet, and the EMPTY sentinel is replaced as well. This
		// placeholder is not put into cacheMaps, and currentFileName stays empty until
		// switchCurrentFile runs.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(mapListener);
		}

		currentCache.statusListener = statusListener;

		// Each receiver is registered once per instance; registering the saver and loader
		// receivers also resets savingFileName and loadingFileName, so their guards start empty.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.samir_albashiri.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyrevik.samir_albashiri.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyrevik.samir_albashiri.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyrevik.samir_albashiri.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.samir_albashiri.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.samir_albashiri.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so this instance does not handle
		// that save's result broadcast.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFileName has just been cleared, so startSaving's name guard cannot block this
		// save.
		saveCacheIfChanged();
		if (currentCache != null) {
			// The listeners are detached because the map can stay reachable in the static
			// cacheMaps after this service is gone.
			currentCache.statusListener = null;
			currentCache.mapListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action maps to one of the service commands above; START and SET_ITEM do nothing.
		String action = intent.getAction();
		if (action.equals("com.cyrevik.samir_albashiri.AudioCache.action.START")) {
			//nothing to do
		} else if (action.equals("com.cyrevik.samir_albashiri.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFileName.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			//do the save normally if flag isn't set or if flag indicates to save if data has changed only
			if (!intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.cyrevik.samir_albashiri.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoading(fileName);
		} else if (action.equals("com.cyrevik.samir_albashiri.AudioCache.action.SET_ITEM")) {
			//nothing to do
		} else if (action.equals("com.cyrevik.samir_albashiri.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI"), intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.OVERWRITE", false), intent.getBooleanExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.cyrevik.samir_albashiri.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.cyrevik.samir_albashiri.extra.FROM_URI"));
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it, so lost
		// commands must be sent again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	//endregion

}
