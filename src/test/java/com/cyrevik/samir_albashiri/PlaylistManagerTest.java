/*
 * Tests the playlist manager service through its intents and local broadcasts. Each job is started
 * as an explicit intent, Host.settle() delivers it, and run() waits until the wanted broadcast
 * shows up among those collected in got. The current playlist and the stored status are set and
 * read through the manager's static methods, so tests check them directly. Named pipes and a lock
 * on the assets hold a job midway so its transient status can be seen. A local HTTP server feeds
 * PlaylistBuilder remote lists, and one test checks that the screen's rows follow the manager's
 * broadcasts.
 */
package com.cyrevik.samir_albashiri;

import static com.cyrevik.samir_albashiri.Audio24596_PlaylistManager.*;
import static com.cyrevik.samir_albashiri.AudioItem.TrackType.*;
import static com.cyrevik.samir_albashiri.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.cyrevik.samir_albashiri.Playlist.PlaylistBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes of the manager's actions and broadcasts (A) and of its extras (X); the full strings
     * must match the app's strings for intents and filters to match.
     */
    static final String A = "com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.", X = "com.cyrevik.samir_albashiri.PlaylistManager.extra.";
    static final String ID = "Audio24596/playlist_239237_62321_24596";
    /**
     * A new Host for each test instance, declared before the initializer block so that the
     * LocalBroadcastManager is cleared before the receiver below is registered.
     */
    final Host host = new Host();
    final ContextWrapper app = host.app;
    final List<Intent> got = new ArrayList<>();

    {
        IntentFilter f = new IntentFilter();
        // One filter collects all five result broadcasts, and each one is appended to got in
        // arrival order.
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) f.addAction(A + "broadcast." + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
    }

    Intent job(String action, String file) {
        // An explicit component, so that settle() can find the service class from it and start it.
        return new Intent(A + "action." + action, null, app, Audio24596_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    /**
     * The max age is given in milliseconds.
     */
    Intent load(String file, long maxAge) { return job("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge); }

    /** As Audio24596.expandPlaylist passes it. */
    Intent expand(String file) {
        return job("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.Audio24596_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio24596_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio24596_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio24596_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the job (null: none) and settles until the manager broadcasts this action. */
    Intent run(Intent job, String action) {
        // Only broadcasts after this index belong to this job, so results of earlier jobs are not
        // mistaken for it.
        int from = got.size();
        if (job != null) app.startService(job);
        // The list is scanned before the first settle and after each one, within a 10 s wall-clock
        // limit; after that the failure names the broadcasts that did arrive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.settle())
            for (Intent i : got.subList(from, got.size())) if (i.getAction().equals(A + "broadcast." + action)) return i;
        throw new AssertionError(action + " not in " + got.subList(from, got.size()));
    }

    static String status(Intent b) { return b.getStringExtra(X + "STATUS"); }

    File file(String name) { return new File(app.getFilesDir(), name); }

    String read(String name) throws Exception { return new String(Files.readAllBytes(file(name).toPath()), "UTF-8"); }

    void write(String name, String content) throws Exception { Files.write(file(name).toPath(), content.getBytes("UTF-8")); }

    static Playlist sample() {
        // Shuffle, repeat, a remote track with a null description, an artist set after building
        // and a current index of 1 give the round trip many fields to carry.
        PlaylistBuilder b = new PlaylistBuilder(ID, "Saved");
        b.author = "Au"; b.ownerClassName = "Own"; b.shuffleMode = Playlist.ShuffleMode.SHUFFLE; b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        b.setTracks(new String[]{"track_2.wav", "http://127.0.0.1/x.mp3"}, new String[]{"Saved two", "Saved remote"}, new String[]{"d2", null}, new String[]{"file", "remote"});
        Playlist p = b.build();
        p.items.get(0).artist = "Ar";
        p.setCurrentIndex(1);
        return p;
    }

    static List<Object> fields(Playlist l) {
        // Compared as a list of values because the loaded playlist is a different object; items
        // and shuffleOrder compare by their own equals.
        return asList(l.id, l.title, l.folder, l.author, l.description, l.ownerClassName, l.shuffleMode, l.repeatMode, l.loadMode,
                l.items, l.shuffleOrder, l.getCurrentIndex(), l.getItem(0).artist);
    }

    @Test public void saveWritesJsonWithItsSaveTimeAndLoadReadsItBack() throws Exception {
        Playlist p = sample();
        setCurrentPlaylist(p);
        long before = System.currentTimeMillis();
        // SAVE answers with the name of the file it wrote.
        assertEquals("p.json", run(job("SAVE", "p.json"), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        long time = new JSONObject(read("p.json")).getLong("timestamp");
        // The saved timestamp is the save time, between the clock readings taken before and after.
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // 86400000 ms is a 24 h max age, so the file just saved is fresh.
        Intent loaded = run(load("p.json", 86400000L), "PLAYLIST_LOADED");
        assertEquals(asList("p.json", ID, FRESH), asList(loaded.getStringExtra(X + "FILENAME"), loaded.getStringExtra(X + "PLAYLIST_ID"), readStoredStatus(app)));
        assertNotSame(p, getCurrentPlaylist());
        assertEquals(fields(p), fields(getCurrentPlaylist()));

        // Error paths: a missing file is not loaded and reports NOT_FOUND, an empty name fails
        // with ERROR_LOADING, and SAVE without a name or without a current playlist fails with
        // ERROR_SAVING and writes nothing.
        assertEquals("NOT_FOUND", status(run(load("none.json", 86400000L), "PLAYLIST_NOT_LOADED")));
        assertEquals("ERROR_LOADING", status(run(load("", 86400000L), "ERROR")));
        assertEquals("ERROR_SAVING", status(run(job("SAVE", null), "ERROR")));
        setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(run(job("SAVE", "q.json"), "ERROR")));
        assertFalse(file("q.json").exists());
    }

    @Test public void expandRebuildsFromTheArraysSavesAndCancels() {
        setCurrentPlaylist(new PlaylistBuilder(ID, "Src").build());
        // Expanding keeps the current playlist's title but takes its tracks from the resource
        // arrays, then saves to e.json as asked.
        assertEquals(ID, run(expand("e.json"), "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        readers(SAVED, false, false, false);
        Playlist expanded = getCurrentPlaylist();
        // The arrays hold three tracks; index 2 is track_3.wav, titled Track 3.
        assertEquals(asList("Src", 3, "track_3.wav", "Track 3", true), asList(expanded.title, expanded.size(), expanded.getUri(2), expanded.getItem(2).title, file("e.json").exists()));

        // The manager's worker looper is read by its field name; pausing it holds the queued
        // EXPAND while both start commands are delivered.
        Looper worker = ReflectionHelpers.getField(host.service(Audio24596_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();   // the CANCEL comes while the EXPAND is under way
        app.startService(expand("e.json"));
        app.startService(job("CANCEL", null));
        host.settle();
        shadowOf(worker).unPause();
        // With no job, run only waits for the broadcast.
        Intent error = run(null, "ERROR");
        // The cancelled expansion reports CANCELLED_EXPANDING with the playlist id and leaves the
        // earlier expanded playlist current.
        assertEquals(asList("CANCELLED_EXPANDING", ID, expanded), asList(status(error), error.getStringExtra(X + "PLAYLIST_ID"), getCurrentPlaylist()));
    }

    @Test public void builderReplacesEachListEntryByItsTracksAndStopsOnCancel() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        PlaylistBuilder[] cancelling = new PlaylistBuilder[1];
        server.createContext("/", x -> {   // /d/l.m3u a list, /r a redirect to it, /x a list that cancels, else 404
            String path = x.getRequestURI().getPath(), body = path.equals("/x") ? "x.mp3" : path.equals("/d/l.m3u") ? "#EXTM3U\n#EXTINF:9,First\ns/b.mp3\n\n#EXTINF:5,\n/c.mp3" : "";
            if (path.equals("/x")) cancelling[0].cancel();
            if (path.equals("/r")) x.getResponseHeaders().add("Location", "/d/l.m3u");
            // Status by path: a known list gets 200 with its body, /r gets an empty 302 and any
            // other path an empty 404; a length of -1 sends no body.
            x.sendResponseHeaders(body.isEmpty() ? path.equals("/r") ? 302 : 404 : 200, body.isEmpty() ? -1 : body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        server.start();
        try {
            String u = "http://127.0.0.1:" + server.getAddress().getPort(), c = u + "/c.mp3";
            String[] files = {"t1.wav", u + "/r", u + "/g", "t3.wav"}, types = {"file", "playlist", "PLAYLIST", ""}, titles = {"T1", "L", "L", "T3"};
            // Expected expansion: /r follows the redirect to /d/l.m3u; its relative entry s/b.mp3
            // resolves against /d/ and takes the EXTINF title First; /c.mp3 resolves against the
            // host and, with an empty EXTINF title, is titled with its URL; the blank line adds
            // nothing; the /g entry, typed PLAYLIST and answered with 404, adds no item; and an
            // empty type gives FILE.
            assertEquals(asList(new AudioItem("t1.wav", "T1", "T1", FILE), new AudioItem(u + "/d/s/b.mp3", "First", "", REMOTE), new AudioItem(c, c, "", REMOTE),
                    new AudioItem("t3.wav", "T3", "T3", FILE)), new PlaylistBuilder("id", "t").addTracks(files, titles, titles, types).build().items);

            // The server's /x handler cancels this builder while it is fetching that first list.
            cancelling[0] = new PlaylistBuilder("id", "t");
            Playlist part = cancelling[0].addTracks(new String[]{u + "/x", u + "/d/l.m3u", "t2.wav"}, titles, titles, new String[]{"playlist", "playlist", "file"}).build();
            // After the cancel, only one item is kept and the builder's state is CANCELLED.
            assertEquals(asList(1, PlaylistBuilder.BuilderSourceType.CANCELLED), asList(part.size(), cancelling[0].state));
        } finally {
            server.stop(0);
        }
    }

    @Test public void managerBroadcastsShowTheListOnTheScreen() {
        ActivityController<Audio24596> screen = Robolectric.buildActivity(Audio24596.class).setup();
        host.settle();
        // Before any job, the screen lists the three tracks from the resource arrays.
        assertEquals(asList("Track 1", "Track 2", "Track 3"), rows(screen.get()));
        setCurrentPlaylist(sample());
        run(job("SAVE", "Audio24596_playlist.json"), "PLAYLIST_SAVED");
        run(load("Audio24596_playlist.json", 86400000L), "PLAYLIST_LOADED");
        // Loading the screen's own playlist file replaces the rows with the loaded titles.
        assertEquals(asList("Saved two", "Saved remote"), rows(screen.get()));
        run(expand("Audio24596_playlist.json"), "PLAYLIST_EXPANDED");
        assertEquals(asList("Track 1", "Track 2", "Track 3"), rows(screen.get()));
        screen.pause().stop().destroy();
    }

    static List<String> rows(Audio24596 a) {
        // Only the attached child rows are read, in layout order.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** Waits for stored status s, then checks the three readers. */
    void readers(PlaylistStatus s, boolean l, boolean sv, boolean e) {
        // Polls for up to 10 s, because the job runs apart from the test's thread, as the pipe
        // tests show.
        for (long end = System.currentTimeMillis() + 10000; readStoredStatus(app) != s && System.currentTimeMillis() < end; ) host.settle();
        assertEquals(asList(s, l, sv, e),
                asList(readStoredStatus(app), isLoadingOrExpanding(app), isSavingOrExpanding(app), isExpanding(app)));
    }

    /** A named pipe: the manager's open of it waits for the test to open the other end. */
    String fifo(String name) throws Exception {
        // Needs the system's mkfifo command; exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", file(name).getPath()).start().waitFor());
        return name;
    }

    @Test public void storedStatusIsWhatTheReadersReport() throws Exception {
        // UNKNOWN with no flags set before any job has run.
        readers(UNKNOWN, false, false, false);
        setCurrentPlaylist(sample());
        app.startService(job("SAVE", fifo("out.json")));
        // The SAVE is held open on the pipe, so SAVING is seen with only the saving flag set.
        readers(SAVING, false, true, false);
        // Reading opens the other end of the pipe and lets the save finish; its JSON is kept for
        // the load below.
        String saved = read("out.json");
        readers(SAVED, false, false, false);
        synchronized (app.getAssets()) {   // the expansion waits to read the arrays
            app.startService(expand(""));
            // Checked inside the lock, so the expansion is still running and all three flags are
            // set.
            readers(EXPANDING, true, true, true);
        }
        readers(EXPANDED, false, false, false);   // an empty name saves nothing

        // The load is held opening in.json until write() opens the pipe, so LOADING is seen; a max
        // age of 0 here still ends FRESH with the content just saved.
        app.startService(load(fifo("in.json"), 0));
        readers(LOADING, true, false, false);
        write("in.json", saved);
        readers(FRESH, false, false, false);
    }

    @Test public void maxAgeEdgesAndFileFormatErrors() throws Exception {
        // Saved so the file holds good JSON, whose timestamp each case rewrites.
        Playlist kept = sample();
        setCurrentPlaylist(kept);
        run(job("SAVE", "p.json"), "PLAYLIST_SAVED");
        String good = read("p.json");
        long h = 3600000L, now = System.currentTimeMillis();
        // {age of the file, max age extra (-1: none, 0: the app's createLoadIntent), 1 if stale}
        for (long[] c : new long[][]{{2 * h, h, 1}, {h / 2, h, 0}, {-h, h, 1}, {48 * h, 0, 0}, {25 * h, -1, 1}, {23 * h, -1, 0}}) {
            // Cases: 2 h old under a 1 h limit is stale, 30 min is fresh, a timestamp 1 h in the
            // future is stale, and 48 h via createLoadIntent is fresh; with no extra, 25 h is
            // stale while 23 h is fresh, so the default limit lies between those two.
            write("p.json", new JSONObject(good).put("timestamp", now - c[0]).toString());
            Intent load = c[1] == 0 ? createLoadIntent(app, "p.json") : c[1] > 0 ? load("p.json", c[1]) : job("LOAD", "p.json");
            // Cleared so that the last check shows whether this load set a playlist.
            setCurrentPlaylist(null);
            Intent result = run(load, c[2] == 1 ? "PLAYLIST_NOT_LOADED" : "PLAYLIST_LOADED");
            assertEquals(c[2] == 1 ? asList("STALE", STALE, false) : asList(null, FRESH, true), asList(status(result), readStoredStatus(app), getCurrentPlaylist() != null));
        }
        setCurrentPlaylist(kept);
        // Text that is not JSON, an unknown shuffle mode and a missing timestamp key are each
        // refused.
        for (String content : new String[]{"not json", new JSONObject(good).put("shuffleMode", "SIDEWAYS").toString(), good.replace("\"timestamp\"", "\"time\"")}) {
            write("bad.json", content);
            run(load("bad.json", 0), "PLAYLIST_NOT_LOADED");
            // The current playlist stays the kept one and the stored status is ERROR_LOADING; the
            // content serves as the failure message.
            assertEquals(content, asList(kept, ERROR_LOADING), asList(getCurrentPlaylist(), readStoredStatus(app)));   // never left LOADING
        }
    }
}
