package com.cyrevik.samir_albashiri;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The lines shared by the services that answer AudioCacheService.
 */
final class CacheServices {
	/**
	 * Shared start of every extra key the cache services send and read, so requests and broadcasts
	 * use the same names.
	 */
	static final String EXTRA_PREFIX = "com.cyrevik.samir_albashiri.extra.";

	private CacheServices() {
	}

	/**
	 * Sends the intent to the app's local receivers, whose filters hold the default category.
	 */
	static void broadcast(Context context, Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * A service started with startForegroundService must show a notification on each start; the
	 * "audio_cache" channel is the one AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_cache_updating))
				.setOnlyAlertOnce(true).setShowWhen(false).build();
		// The same notification id on each start, so repeated starts update one notification
		// rather than adding more.
		service.startForeground(R.id.audio_download_notification, notification);
	}
}
