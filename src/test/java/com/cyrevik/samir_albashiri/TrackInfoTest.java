/*
 * Robolectric tests for the Track info entry of a row's context menu: a spinner shows while a
 * lookup runs, then a dialog lists title, artist, album, year, station status and description,
 * hiding each that is absent. Tags come from ShadowMediaMetadataRetriever, registered under an
 * asset path or URL, and a local HTTP server answers station status pages and counts its requests.
 * Playlists are handed over through Audio24596_PlaylistManager and the PLAYLIST_LOADED broadcast,
 * and TrackUrlTask and ShoutcastInfo.parse are also driven directly to check the page rules and
 * error codes.
 */
package com.cyrevik.samir_albashiri;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Tags registered under this path are what the lookup for row 0 reads.
     */
    private static final String ASSET = "Audio24596/playlist_239237_62321_24596/track_1.wav";
    /**
     * The station status text separates its lines with the platform separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private Host host;
    private ActivityController<Audio24596> controller;
    private Audio24596 activity;
    private HttpServer server;
    private String base;
    /**
     * Counts every request the server answers, so a test can prove a lookup made none.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // Each test gets a fresh host and activity; base holds the server address with no trailing
        // slash.
        host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Audio24596.class, launcher).setup();
        activity = controller.get();
        host.settle();
        // Status pages: /good/7.html a station's line, /big/ a line too long, /missing/ a 404, others no status line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/good/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"
                    : path.startsWith("/big/") ? "1,1,1,1,1,1," + new String(new char[9000]).replace('\0', 'x') : "<html>Hi</html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        // The manager's current list is set through a static call, so it is cleared to keep one
        // test's list out of the next.
        Audio24596_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Hands the screen a one-track playlist the way the playlist manager does. */
    private void handOver(String uri, String title, String description, String type) {
        // The type string picks the track kind; these tests use remote, stream and file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("remote", "Remote");
        builder.setTracks(new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type});
        Audio24596_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.advance(100);
    }

    /** Picks "Track info" in the row's context menu; returns the dialog it shows (the spinner). */
    private Dialog trackInfo(int row) {
        // Group 6 holds Track info, and each item in it is selected and must be reported handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
            }
        }
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        return spinner;
    }

    /** Waits for the running lookup and lets its result reach the screen: the details shown, "-" for hidden. */
    private String details() throws Exception {
        // currentTask is null when no lookup is pending; get waits up to 10 seconds for the
        // background part, and settle then lets its result, posted to the main looper, reach the
        // dialog.
        if (activity.currentTask != null) {
            activity.currentTask.get(10, TimeUnit.SECONDS);
        }
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return fields(dialog);
    }

    /**
     * Fields join in dialog order with |, each hidden view written as -, e.g. a track with only
     * title and artist gives Title|Artist|-|-|-|-.
     */
    private static String fields(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            text.append(text.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        host.tags(ASSET, METADATA_KEY_TITLE, "Tone A");
        host.tags(ASSET, METADATA_KEY_ARTIST, "The Band");
        host.tags(ASSET, METADATA_KEY_YEAR, "1999");
        Dialog spinner = trackInfo(0);
        // No album tag was registered, so album stays hidden while the year shows; the description
        // comes from the bundled item.
        assertEquals("Tone A|The Band|-|1999|-|Placeholder tone, 440 Hz", details());
        // The spinner is closed once the details appear.
        assertFalse(spinner.isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // No tags: the item's own title.
        trackInfo(1);
        // Row 1 has no tags, so only its title and description show.
        assertEquals("Track 2|-|-|-|-|Placeholder tone, 550 Hz", details());
    }

    @Test
    public void cancellingTheSpinnerStopsTheLookup() throws Exception {
        // Holds the lookup back on the serial executor until the spinner is cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        // The blocker runs first on the serial executor, so the lookup queued after it can't start
        // before the spinner is cancelled.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        Dialog spinner;
        try {
            spinner = trackInfo(0);
            spinner.cancel();
            host.settle();
        } finally {
            // Released in finally so a failing check can't leave the executor held for the full 10
            // seconds.
            hold.countDown();
        }
        host.advance(100);
        // The spinner is still the latest dialog, so no details dialog opened, and
        // showingTrackInfo is back to false.
        assertFalse(spinner.isShowing());
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void remoteTrackReadsTagsThroughItsUrl() throws Exception {
        String url = base + "/remote.mp3";
        // Tags are registered under the full URL the track plays from; its empty description stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "The Album");
        handOver(url, "Remote item", "", "remote");
        trackInfo(0);
        assertEquals("Remote Song|-|The Album|-|-|-", details());
    }

    @Test
    public void liveStreamShowsStationStatusAndRemembersABadPage() throws Exception {
        // The lookup reads the 7.html page under the stream URL, so /good answers with the station
        // line.
        handOver(base + "/good", "Radio", "Station text", "stream");
        trackInfo(0);
        assertEquals("Radio" + NL + NL + "Band - Song, live|-|-|-|Station is online" + NL + "Listeners: 12 (9 unique)" + NL
                + "Peak listeners: 40" + NL + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps|Station text", details());
        ShadowDialog.getLatestDialog().dismiss();

        // /bad serves a page with no status line: the dialog keeps the item's own fields and the
        // URL is remembered in lastBad7HtmlUrl.
        handOver(base + "/bad", "Other radio", "", "stream");
        Dialog spinner = trackInfo(0);
        assertEquals("Other radio|-|-|-|-|-", details());
        assertFalse(spinner.isShowing());
        assertEquals(base + "/bad", activity.lastBad7HtmlUrl);
        ShadowDialog.getLatestDialog().dismiss();
        // Looking up the remembered URL again sends no request, as the unchanged hit count shows.
        int asked = hits.get();
        trackInfo(0);
        assertEquals("Other radio|-|-|-|-|-", details());
        assertEquals(asked, hits.get());
    }

    @Test
    public void detailsAndScrollSurviveRecreation() throws Exception {
        String url = base + "/long.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Long Artist");
        // Eighty lines of description make the dialog scroll, so both the fields and the 150 pixel
        // offset can be checked after recreation.
        handOver(url, "Long track", new String(new char[80]).replace("\0", "A line\n"), "remote");
        trackInfo(0);
        details();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 150);
        // recreate replaces the activity, so the reference is refreshed before it is used.
        controller.recreate();
        activity = controller.get();
        host.advance(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(fields(dialog).startsWith("Long track|Long Artist|"));
        assertEquals(150, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageRulesAndErrorCodes() throws Exception {
        // Tags are stripped and six numbers must precede a sixth comma; the trimmed rest is the
        // song, A, B here with its comma kept. An empty rest gives an empty song, while a missing
        // sixth comma, a non-number or empty input gives null.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><body> 3,0,7,50,2,64,A, B </body></HTML>");
        assertArrayEquals(new int[] {3, 0, 7, 50, 2, 64}, new int[] {info.currentListeners, info.streamStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("A, B", info.getSongTitle());
        assertEquals("", ShoutcastInfo.parse("1,1,1,1,1,1,").getSongTitle());
        assertNull(ShoutcastInfo.parse("1,1,1,1,1,1"));
        assertNull(ShoutcastInfo.parse("1,1,x,1,1,1,Song"));
        assertNull(ShoutcastInfo.parse(""));

        // A stream URL with a trailing slash finds the same page.
        assertEquals("Band - Song, live", lookUp(base + "/good/", 0).getSongTitle());
        // Each failure returns the shared ShoutcastInfo.empty() instance and reports its code: no
        // status line or one too long is NOT_7_HTML, a 404 is an I/O error, and an unknown scheme
        // is a bad URL.
        assertSame(ShoutcastInfo.empty(), lookUp(base + "/bad", TrackUrlTask.ERROR_NOT_7_HTML));
        assertSame(ShoutcastInfo.empty(), lookUp(base + "/big", TrackUrlTask.ERROR_NOT_7_HTML));
        assertSame(ShoutcastInfo.empty(), lookUp(base + "/missing", TrackUrlTask.ERROR_IO));
        assertSame(ShoutcastInfo.empty(), lookUp("nothing://stream", TrackUrlTask.ERROR_BAD_URL));
        // An I/O error does not mark the stream as bad.
        new AudioActivityPlayerListener(activity, null).onTrackError("s", TrackUrlTask.ERROR_IO);
        assertNull(activity.lastBad7HtmlUrl);
    }

    /** Runs a status page lookup; checks the error reported (code 0: none) and returns the result. */
    private ShoutcastInfo lookUp(String stream, int code) throws Exception {
        // Holds the result, the error code (0 until an error arrives) and the stream URL the error
        // names.
        Object[] seen = {null, 0, null};
        // The task does its work off the main thread; get waits up to 10 seconds, and settle then
        // lets the callbacks on the main thread fill seen.
        new TrackUrlTask(new TrackUrlTask.Listener() {
            @Override
            public void onTrackResult(ShoutcastInfo result) {
                seen[0] = result;
            }

            @Override
            public void onTrackError(String streamUrl, int errorCode) {
                seen[1] = errorCode;
                seen[2] = streamUrl;
            }
        }).execute(stream).get(10, TimeUnit.SECONDS);
        host.settle();
        assertEquals(code, seen[1]);
        // A success names no stream; an error names the URL the task was given.
        assertEquals(code == 0 ? null : stream, seen[2]);
        return (ShoutcastInfo) seen[0];
    }

    @Test
    public void unreadableTracksShowTheirOwnFields() throws Exception {
        String url = base + "/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Never read");
        // The exception registered for the URL makes reading fail, so the artist tag is never
        // shown and only the item's own title and description appear.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        handOver(url, "Broken item", "Own text", "remote");
        trackInfo(0);
        assertEquals("Broken item|-|-|-|-|Own text", details());
        ShadowDialog.getLatestDialog().dismiss();
        // A bundled track whose asset is missing.
        handOver("absent.wav", "Missing file", "", "file");
        trackInfo(0);
        // Only the title shows; the empty description stays hidden.
        assertEquals("Missing file|-|-|-|-|-", details());
    }
}
