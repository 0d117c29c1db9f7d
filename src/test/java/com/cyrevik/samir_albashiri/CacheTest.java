/*
 * Each test drives AudioCacheService through the action intents and watches the result. setUp
 * clears the cache entries for the file names used here, makes a fresh Host and starts a local
 * HTTP server. A receiver logs every cache broadcast into heard as text. Tests start intents, poll
 * with await until the expected broadcast or state shows up, and then check files, maps,
 * notification and foreground state. The server answers by path prefix: /404 fails, /page has an
 * HTML type, and /slow holds most of its body until gate is released.
 */
package com.cyrevik.samir_albashiri;

import static com.cyrevik.samir_albashiri.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** AudioCacheService's actions, started as Audio24596 starts them, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefixes for action, extra and broadcast names, so the tests spell out the service's
	 * strings.
	 */
	static final String P = "com.cyrevik.samir_albashiri.", X = P + "extra.", B = P + "AudioCache.broadcast.";
	/**
	 * Every served audio body is these 60000 bytes, which the tests compare against the downloaded
	 * files.
	 */
	static final byte[] AUDIO = new byte[60000];
	/**
	 * Holds /slow responses after their first 1000 bytes until a test or tearDown counts it down.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	final AtomicInteger hits = new AtomicInteger();
	final List<String> heard = new ArrayList<>();
	/**
	 * Written on a server thread and read on the test thread, so it is volatile.
	 */
	volatile String accept;
	Host host;
	Application app;
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		// putCache(name, null) is called for every cache file name the tests touch, so maps from
		// an earlier test are not reused.
		for (String name : new String[]{"audio_cache.dat", "Audio24596_cache.dat", "one.dat", "two.dat"}) {
			AudioCacheService.putCache(name, null);
		}
		host = new Host();
		app = host.app;
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a /slow request waiting at the gate run beside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			// /404 paths get status 404 with no body, since -1 tells HttpServer there is none.
			int length = path.startsWith("/404") ? 0 : AUDIO.length;
			// The mixed case "Text/HTML" checks that the service refuses a page by its base type,
			// in any case.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
			exchange.sendResponseHeaders(length == 0 ? 404 : 200, length == 0 ? -1 : length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1/60, 1000 bytes, is flushed before any wait, so the client sees
				// progress while /slow is held.
				out.write(AUDIO, 0, length / 60);
				out.flush();
				if (path.startsWith("/slow")) {
					gate.await(20, TimeUnit.SECONDS);
				}
				out.write(AUDIO, length / 60, length - length / 60);
			} catch (Exception e) {
				//the client went away
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// Every broadcast the service can send is logged, so heard can be compared as a whole
		// list.
		for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED".split(" ")) {
			filter.addAction(B + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An entry is the action suffix plus STATUS, or else FILENAME: "STATUS_CHANGE
				// QUEUED" or "SAVED one.dat".
				String extra = intent.hasExtra(X + "STATUS") ? intent.getStringExtra(X + "STATUS") : intent.getStringExtra(X + "FILENAME");
				heard.add(intent.getAction().substring(B.length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases any /slow response still waiting, so stop(0) does not leave a handler blocked.
		gate.countDown();
		server.stop(0);
	}

	@Test
	public void downloadStartedByTheAppIsStoredAndSaved() throws Exception {
		// Started through the activity, so the service is bound and set up as the app does it.
		start();
		AudioCacheService s = host.service(AudioCacheService.class);
		String url = url("/slow/a.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		heard.clear();
		app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
		// The notification's maximum shows the content length was read while the gate still holds
		// 59000 bytes.
		await(() -> progress().getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length);
		assertEquals(new File(s.getFilePath(url)).getName(), progress().getCharSequence(Notification.EXTRA_TEXT).toString());
		// Foreground stays on while a download runs and is dropped once none is left.
		assertFalse(shadowOf(s).isForegroundStopped());
		gate.countDown();
		await(() -> heard.contains("SAVED audio_cache.dat"));
		String path = s.getFilePath(url);
		assertTrue(path, path.startsWith(s.currentCache.getDirectory() + "/"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// The download asked the server for audio only.
		assertEquals("audio/*", accept);
		assertTrue(s.isCached(url));
		assertTrue(shadowOf(s).isForegroundStopped());
		// The whole sequence, in order: queued, downloading, done, then the map saved to the app's
		// cache file.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED audio_cache.dat"), heard);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
		AudioCacheMap saved = read("audio_cache.dat");
		assertTrue(saved.isCached(url));
		assertEquals(path, saved.getFilePath(url));
	}

	/**
	 * The HTTP server must see no request: the key is reported from the cache and an empty URI is
	 * ignored.
	 */
	@Test
	public void cachedKeyIsOnlyReported() throws Exception {
		AudioCacheService s = current("one.dat");
		String url = url("/a.mp3");
		// The file is written and marked cached directly, without any download.
		cached(s, url);
		app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", url));
		await(() -> heard.contains("SAVED one.dat"));
		// An empty URI must add nothing to heard, as the exact list below shows.
		app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", ""));
		host.settle();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE", "SAVED one.dat"), heard);
		assertTrue(shadowOf(s).isForegroundStopped());   // nothing left counted as downloading
		assertEquals(0, hits.get());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService s = current("one.dat");
		String url = url("/a.mp3");
		File file = cached(s, url);
		app.startService(action("DELETE").putExtra(X + "FROM_URI", url));
		await(() -> heard.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(s.isCached(url));
		// Deleting clears the cached flag and puts the key back to READY rather than dropping its
		// state.
		assertEquals(READY, s.currentCache.getState(url));
	}

	/** Rules: refused MIME types (by base type, any case), HTTP errors, cancel, pending counting. */
	@Test
	public void failuresAndCancelEndTheirDownloads() throws Exception {
		AudioCacheService s = current("one.dat");
		String page = url("/page.mp3"), missing = url("/404.mp3"), slow = url("/slow.mp3");
		// slow is requested twice; the final count of 3 server hits shows the duplicate was not
		// fetched again.
		for (String url : new String[]{page, missing, slow, slow}) {
			app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", url));
		}
		await(() -> s.currentCache.getState(missing) == ERROR && s.currentCache.getState(slow) == DOWNLOADING);
		assertEquals(ERROR, s.currentCache.getState(page));
		assertFalse(new File(s.getFilePath(page)).exists());
		assertFalse(s.isPendingDownload(page) || s.isPendingDownload(missing));
		assertFalse(shadowOf(s).isForegroundStopped());
		// One ERROR each for the refused page and the 404.
		assertEquals(2, heard.stream().filter("ERROR"::equals).count());
		// Cancelling goes to FileDownloader, naming both the URL and the cache file that owns it.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(X + "FROM_URI", slow)
				.putExtra(X + "AUDIO_CACHE_FILENAME", s.currentFileName));
		host.settle();
		// The gate opens after the cancel, so the held response ends and the download stops as
		// CANCELLED.
		gate.countDown();
		await(() -> s.currentCache.getState(slow) == CANCELLED);
		assertFalse(new File(s.getFilePath(slow)).exists());
		assertFalse(s.isPendingDownload(slow));
		assertTrue(shadowOf(s).isForegroundStopped());
		assertEquals(3, hits.get());
	}

	@Test
	public void saveAndLoadKeepTheMap() throws Exception {
		AudioCacheService s = current("one.dat");
		String a = url("/a.mp3"), b = url("/b.mp3");
		s.setStatus(a, DOWNLOADED);
		// With ONLY_IF_CHANGED the first save writes because of the new status, and the repeat
		// below writes and broadcasts nothing.
		Intent save = action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
		app.startService(save);
		await(() -> heard.contains("SAVED one.dat"));
		heard.clear();
		app.startService(save);
		host.settle();
		assertEquals(Arrays.asList(), heard);
		app.startService(action("SAVE_CACHE"));
		await(() -> heard.contains("SAVED one.dat"));
		// These changes stay only in memory; loading puts a back to DOWNLOADED, while b, absent
		// from the file, keeps QUEUED.
		s.setStatus(a, ERROR);
		s.setStatus(b, QUEUED);
		app.startService(action("LOAD_CACHE"));
		await(() -> heard.contains("LOADED one.dat"));
		assertEquals(DOWNLOADED, s.currentCache.getState(a));
		assertEquals(QUEUED, s.currentCache.getState(b));
		heard.clear();
		// A file that does not exist is reported as ERROR.
		app.startService(action("LOAD_CACHE").putExtra(X + "FILENAME", "none.dat"));
		await(() -> heard.contains("ERROR"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService s = current("one.dat");
		String url = url("/slow.mp3");
		app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", url));
		await(() -> s.currentCache.getState(url) == DOWNLOADING);
		// Switching files mid-download must still record the result in one.dat, not in the new
		// current map.
		s.switchCurrentFile("two.dat", false);
		host.settle();
		gate.countDown();
		await(() -> heard.contains("DOWNLOADED"));
		AudioCacheMap one = read("one.dat");
		assertTrue(one.isCached(url));
		assertEquals(DOWNLOADED, one.getState(url));
		assertTrue(new File(one.getFilePath(url)).exists());
		assertFalse(s.isDownloaded(url));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void appBindsTheCacheAndFoldsItsOldFileIn() throws Exception {
		String old = url("/old.mp3"), kept = url("/kept.mp3");
		// The old cache file holds old, the current one holds kept; after binding both keys must
		// be in the one current map.
		write("Audio24596_cache.dat", old, DOWNLOADED);
		write("audio_cache.dat", kept, QUEUED);
		ActivityController<Audio24596> activity = start();
		AudioCacheService s = host.service(AudioCacheService.class);
		// Done when the old file is loaded and deleted.
		await(() -> heard.contains("LOADED Audio24596_cache.dat") && !app.getFileStreamPath("Audio24596_cache.dat").exists());
		assertEquals("audio_cache.dat", s.currentFileName);
		assertSame(s.currentCache, AudioCacheService.getCache("audio_cache.dat"));
		assertEquals(DOWNLOADED, s.currentCache.getState(old));
		assertEquals(QUEUED, s.currentCache.getState(kept));
		activity.stop();
		// Stopping the activity must unbind the service.
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
	}

	private ActivityController<Audio24596> start() {
		ActivityController<Audio24596> activity = Robolectric.buildActivity(Audio24596.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// Settling lets the service start and bind before the test goes on.
		host.settle();
		return activity;
	}

	/** The service with this cache file current, as the activity's connection switches it. */
	private AudioCacheService current(String fileName) {
		AudioCacheService s = host.service(AudioCacheService.class);
		s.switchCurrentFile(fileName, false);
		host.settle();
		// Broadcasts from the switch are dropped so each test sees only its own.
		heard.clear();
		return s;
	}

	private File cached(AudioCacheService s, String url) throws Exception {
		// The fixed name c.mp3 is fine as each test caches at most one URL this way.
		File file = new File(s.currentCache.getDirectory(), "c.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		s.currentCache.setFilePath(url, file.getPath());
		s.setFileFlag(url, true);
		return file;
	}

	private Intent action(String name) {
		// An explicit intent, so the action reaches AudioCacheService without a filter.
		return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void write(String fileName, String key, CacheItem.CacheState state) throws Exception {
		// A separate map with one key, written as a cache file before the service reads it.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(key, state);
		map.write(app, fileName);
	}

	/** The extras of the download notification shown now, none if it is not shown. */
	private Bundle progress() {
		// An empty Bundle stands for no notification, so its progress maximum reads as 0.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
		return n != null ? n.extras : new Bundle();
	}

	private AudioCacheMap read(String fileName) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.read(app, fileName);
		return map;
	}

	private void await(BooleanSupplier condition) {
		// Polls for up to 20 seconds, settling the host between checks; on timeout the failure
		// message shows what was heard.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			host.settle();
		}
		assertTrue("timed out; heard " + heard, condition.getAsBoolean());
	}
}
