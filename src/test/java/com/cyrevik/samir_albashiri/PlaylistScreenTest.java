/*
 * Robolectric tests that start Audio24596 from the package's launcher intent, act on it through
 * view ids, long presses and the options menu, and read back the RecyclerView rows, toasts, image
 * tints, stored mode preferences and the ACTION_SEND intent it starts. Every action is followed by
 * host.settle() before anything is checked. Other playlists reach the screen by setting
 * Audio24596_PlaylistManager's current list and sending the PLAYLIST_LOADED local broadcast;
 * without that, rows come from the bundled title and description arrays.
 */
package com.cyrevik.samir_albashiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen as the app starts it: list, controls, modes, menus and share. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The same string as the folder the bundled track assets sit under; lists built with it are
     * loaded in place of the bundled list.
     */
    private static final String ID = "Audio24596/playlist_239237_62321_24596";
    private final Host host = new Host();
    private ActivityController<Audio24596> screen;
    private Audio24596 a;

    /**
     * The activity class is Audio24596 while the intent comes from the launcher, so the test also
     * depends on the manifest pointing at it; setup runs create, start and resume.
     */
    private void start() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        screen = Robolectric.buildActivity(Audio24596.class, launcher).setup();
        host.settle();
        a = screen.get();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void choose(int id) {
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private RecyclerView rows() {
        return a.findViewById(R.id.recycler);
    }

    /**
     * getChildAt only sees rows that are laid out, so row(i) matches list position i only while
     * every row fits on the screen.
     */
    private View row(int i) {
        return rows().getChildAt(i);
    }

    /**
     * An activated row is the screen's mark for the current track; -1 when no laid-out row carries
     * it.
     */
    private int marked() {
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (row(i).isActivated()) return i;
        }
        return -1;
    }

    /**
     * performLongClick must report the press as handled, and the row menu it opens is read as the
     * latest dialog.
     */
    private AlertDialog longPress(int i) {
        assertTrue(row(i).performLongClick());
        host.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The last menu entry is Share, as gotoCurrentTrackToastsAndRowMenuOffersItsEntries checks, so
     * clicking it starts the send intent that sent() reads.
     */
    private String shareRow(int i) {
        ListView items = longPress(i).getListView();
        shadowOf(items).performItemClick(items.getCount() - 1);
        host.settle();
        return sent();
    }

    /**
     * Each call consumes one started activity, which must be an ACTION_SEND; its EXTRA_TEXT is the
     * shared line.
     */
    private String sent() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Modes are read from the preferences file named after AudioActivity in private mode (0); null
     * when the key was never stored.
     */
    private String pref(String key) {
        return host.app.getSharedPreferences("com.cyrevik.samir_albashiri.AudioActivity", 0).getString(key, null);
    }

    /**
     * Tints are compared as ColorFilter objects, with the play button's filter serving as the
     * active tint.
     */
    private ColorFilter tint(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    /** Hands the screen a playlist the way the playlist manager does. */
    private void load(Playlist list) {
        Audio24596_PlaylistManager.setCurrentPlaylist(list);
        Intent loaded = new Intent("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_LOADED");
        // The intent carries CATEGORY_DEFAULT, so only receivers whose filter lists that category
        // match it.
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(loaded);
        host.settle();
    }

    /** A list whose tracks are titled by their URI. */
    private static Playlist list(String id, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List");
        // Descriptions and types are empty strings, and each URI doubles as the track's title.
        String[] empty = new String[uris.length];
        java.util.Arrays.fill(empty, "");
        builder.setTracks(uris, uris, empty, empty);
        return builder.build();
    }

    @Test
    public void listShowsEveryTrackWithTheCurrentOneMarked() {
        start();
        String[] titles = a.getResources().getStringArray(R.array.Audio24596_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio24596_track_descriptions);
        // One row per bundled title, each showing its title and description in order, with row 0
        // marked at start.
        assertEquals(titles.length, rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals(0, marked());
    }

    @Test
    public void prevAndNextMoveTheMarkedRowWhileAnotherListPlays() {
        // Another list sits in the service, so prev and next move only the screen's mark: at the
        // end the service holds the same list and is stopped.
        AudioService service = host.service(AudioService.class);
        Playlist other = list("Other/playlist", "a.wav");
        service.setPlaylist(other);
        start();
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, marked());
        click(R.id.next); // repeat OFF: stays at the last row
        assertEquals(2, marked());
        click(R.id.prev);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, marked());
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, so two clicks from the start reach ALL_TRACKS.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat); // ALL_TRACKS wraps at both ends
        click(R.id.prev);
        assertEquals(2, marked());
        click(R.id.next);
        assertEquals(0, marked());
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void indicatorsSetTheModesWithToastsTintsAndStoredPreferences() {
        start();
        // The play button is always tinted, so its filter is the reference for an indicator that
        // is on.
        ColorFilter active = tint(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(active, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertNotEquals(active, tint(R.id.indicator_shuffle));

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Three clicks cycle repeat from OFF; the icon is repeat-one only for ONE_TRACK, and the
        // indicator carries the active tint for both repeating modes, i.e. i < 2.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
            ImageView repeat = a.findViewById(R.id.indicator_repeat);
            assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, active.equals(repeat.getColorFilter()));
        }
    }

    @Test
    public void menuModesAreStoredCheckedAndSurviveRecreation() {
        start();
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // Menu choices store the same preference keys and values as the indicator clicks.
        screen.recreate();
        host.settle();
        // recreate yields a new activity instance, so it is fetched again from the controller
        // before its menu and tints are read.
        a = screen.get();
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    }

    @Test
    public void shareSendsTheCurrentTrackOrRowOrTheActivityName() {
        start();
        // Nothing has been played, so sharing names the marked row's track, Track 1; a row's own
        // Share names that row, here row 2 as Track 3.
        choose(R.id.share);
        assertEquals("Listening to Track 1", sent());
        assertEquals("Listening to Track 3", shareRow(2));
        // A list with no tracks leaves no track to name, so the text falls back to the activity's
        // name, Audio.
        load(list(ID));
        choose(R.id.share);
        assertEquals("Listening to Audio", sent());
    }

    /**
     * The 1000dp tall screen lays out all six rows, so row(i) reaches each of them.
     */
    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void shareTextJoinsTheTrackFields() {
        start();
        Playlist tracks = list(ID, "a", "b", "c", "d", "http://127.0.0.1/e", "f.wav");
        // Track 4 gets a title apart from its http URI and no tags, so it shares as the title then
        // the URI; track 5 has an empty title and shares as its URI alone.
        tracks.items.get(4).title = "e";
        tracks.items.get(5).title = "";
        // Per row: artist, album, year; null fields drop out of the parenthesised part, so row 1
        // with no artist shares as b (Al, 1990) and row 3 as d (1990).
        String[][] tags = {{"Ar", "Al", "1990"}, {null, "Al", "1990"}, {"Ar", null, "1990"}, {null, null, "1990"}};
        for (int i = 0; i < tags.length; i++) {
            tracks.items.get(i).artist = tags[i][0];
            tracks.items.get(i).album = tags[i][1];
            tracks.items.get(i).year = tags[i][2];
        }
        load(tracks);
        String[] texts = {"a (Ar, Al, 1990)", "b (Al, 1990)", "c (Ar, 1990)", "d (1990)",
                "e http://127.0.0.1/e", "f.wav"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals("Listening to " + texts[i], shareRow(i));
        }
    }

    @Test
    public void gotoCurrentTrackToastsAndRowMenuOffersItsEntries() {
        start();
        // At start there is no current track, so the menu entry only toasts.
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The row menu is titled with that row's track, Track 2, and lists exactly five entries,
        // Share last.
        AlertDialog menu = longPress(1);
        assertEquals("Track 2", shadowOf(menu).getTitle().toString());
        String[] entries = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        ListView items = menu.getListView();
        assertEquals(entries.length, items.getCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], items.getAdapter().getItem(i).toString());
        }
    }

    @Test
    public void controlsTakeTheToolbarColours() {
        start();
        // White with SRC_IN keeps each icon's shape but paints it white; the shuffle indicator,
        // off at start, carries a different filter, and the controls bar takes the primary colour.
        PorterDuffColorFilter contrast = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(contrast, tint(id));
        }
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertNotNull(tint(R.id.indicator_shuffle));
        assertNotEquals(contrast, tint(R.id.indicator_shuffle));
        assertEquals(a.getResources().getColor(R.color.primary),
                ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    }
}
