/*
 * Drives the playlist screen and AudioService together under Robolectric, with Host standing in
 * for the system and the media decoder. Each test acts on the screen through tap, click, menu or
 * drag, and each of these ends in host.settle() so that started intents and posted work are
 * handled before the next check. host.advance() lets playback time pass on the main looper. Timing
 * follows Host's fake media: a track prepares in 100 ms and lasts 2000 ms unless a test gives its
 * asset its own media info. Assertions read both the service's state, position and current item
 * and the screen's views.
 */
package com.cyrevik.samir_albashiri;

import static com.cyrevik.samir_albashiri.AudioService.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService plays the list of Audio24596 and the screen's controls follow it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Asset folder of the playlist's tracks; Host.media and Host.source must be given paths under
     * it so they key the same DataSource the player opens.
     */
    private static final String DIR = "Audio24596/playlist_239237_62321_24596/";
    /**
     * Advancing this far after a track starts carries it through preparation and playback to its
     * completion: 100 + 2000 = 2100, plus 50 so that the end is surely reached.
     */
    private static final int END = 2150; // preparation (100) + track (2000) + margin

    private Host host;
    private ActivityController<Audio24596> screen;
    private AudioService service;

    @Before
    public void start() {
        // Created before the activity, because Host clears the LocalBroadcastManager and registers
        // the services the screen binds to.
        host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Built from the real launcher intent and taken through setup, then settled so that
        // binding and the first playlist work finish before the service is read.
        screen = Robolectric.buildActivity(Audio24596.class, launcher).setup();
        host.settle();
        // Host keeps one controller per service class, so this is the same instance the screen is
        // bound to.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingRowPlaysTrack() {
        // Playback has not begun yet: preparation takes 100 ms, so right after the tap the state
        // is Preparing while the controls already show Pause.
        tap(1);
        assertEquals(Preparing, service.getState());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Track 2", text(R.id.track_title));
        host.advance(100);
        assertEquals(Playing, service.getState());
        // The bar's maximum is the 2000 ms duration reported by the fake media.
        assertEquals(2000, bar().getMax());
        assertEquals("0:02", text(R.id.time_total));
        host.advance(1500);
        // After 1500 ms of play the position is shown in whole seconds, so 1500 ms gives 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        // Play with no row chosen starts the first track.
        click(R.id.play);
        assertEquals("Track 1", service.getNowPlayingText());
        host.advance(800);
        click(R.id.pause);
        assertEquals(Paused, service.getState());
        assertTrue(shown(R.id.play));
        int at = service.getCurrentPosition();
        host.advance(500);
        // While paused, the elapsed time blinks: it is hidden 500 ms after the pause and shown
        // again after another 500 ms.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(Playing, service.getState());
        // Resuming continues from the paused position, within 100 ms.
        assertEquals(at, service.getCurrentPosition(), 100);
        // Stop resets the position, so the time shows 0:00 and the bar goes back to zero.
        menu(R.id.stop);
        assertEquals(Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar().getProgress());
    }

    @Test
    public void nextAndPrevMoveThroughListAndShuffleOrder() {
        tap(0);
        host.advance(100);
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        // The second half repeats Next and Prev in shuffle order; shuffled() makes sure that order
        // does not follow list order from its first entry, so the check can tell the two apart.
        List<Integer> order = shuffled();
        tap(order.get(0));
        click(R.id.next);
        assertSame(item(order.get(1)), service.getCurrentItem());
        click(R.id.prev);
        assertSame(item(order.get(0)), service.getCurrentItem());
    }

    @Test
    public void draggingSeekBarSeeksPlayer() {
        tap(0);
        host.advance(100);
        // Three quarters of the 2000 ms track is 1500 ms; the accepted window of 1200 to 1800
        // allows for where the touch lands on the bar.
        drag(bar(), 0.75f);
        int to = service.getCurrentPosition();
        assertTrue("seeked to " + to, to > 1200 && to < 1800);
        // The shown time must equal TimeFormatter's text for the position the seek reached.
        assertEquals(TimeFormatter.format(to), text(R.id.time_current));
    }

    @Test
    public void trackEndGoesOnByRepeatMode() {
        tap(0);
        host.advance(END);
        // With repeat off, the end of the first track moves on to the next one in list order.
        assertEquals("Track 2", service.getNowPlayingText());
        tap(2);
        host.advance(END);
        // With repeat off, the end of the last track stops playback.
        assertEquals(Stopped, service.getState());
        assertTrue(shown(R.id.play));
        menu(R.id.repeat_mode_all);
        tap(2);
        host.advance(END);
        // Under repeat all, the end of the last track wraps to the first.
        assertEquals("Track 1", service.getNowPlayingText());
        menu(R.id.repeat_mode_single);
        host.advance(END);
        host.advance(END);
        // Under repeat single, two full track lengths pass and the same track is still playing.
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(Playing, service.getState());
    }

    @Test
    public void failingTrackIsRetriedThenErrorInTitle() throws IOException {
        // Only Track 2 gets its own media info, failing 500 ms into playback; the other assets
        // keep Host's default.
        host.media(DIR + "track_2.wav").scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Registered before the tap so that every attempt's title change is counted: 4 means the
        // first try and three retries.
        int[] tries = count("NOW_PLAYING_TEXT_CHANGED");
        tap(1);
        host.advance(3000);
        assertEquals(4, tries[0]);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Track 2", text(R.id.track_title));
    }

    @Test
    public void rebuiltScreenAdoptsServicePlaylist() {
        tap(1);
        host.advance(600);
        // The activity is rebuilt 600 ms into the track, and the new screen must take over the
        // service's state.
        screen.recreate();
        host.advance(100);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // assertSame: the new adapter holds the service's Playlist object itself.
        assertSame(service.getPlaylist(), ((PlaylistAdapter) list.getAdapter()).playlist);
        // The playing row, index 1, is marked activated.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(2000, bar().getMax());
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void shareTellsNowPlaying() {
        tap(2);
        host.advance(100);
        menu(R.id.share);
        // The share menu item starts an ACTION_SEND activity, which is captured here instead of
        // being launched.
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Rules: end of track and Next/Prev at the ends of the shuffle order, under OFF and ALL_TRACKS.
    @Test
    public void shuffleOrderAdvanceAndEnds() {
        List<Integer> order = shuffled();
        // Starting at the second entry of the shuffle order, its end moves on to the third, which
        // is the last of the three tracks.
        tap(order.get(1));
        host.advance(END);
        assertSame(item(order.get(2)), service.getCurrentItem());
        host.advance(END);
        // With repeat off, the end of the last entry in shuffle order stops playback and clears
        // the title.
        assertEquals(Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        menu(R.id.repeat_mode_all);
        tap(order.get(2));
        host.advance(END);
        // Under repeat all, the last entry's end wraps to the first entry in shuffle order, and
        // Prev from there wraps back to the last.
        assertSame(item(order.get(0)), service.getCurrentItem());
        click(R.id.prev);
        assertSame(item(order.get(2)), service.getCurrentItem());
        menu(R.id.repeat_mode_off);
        host.advance(100);
        // With repeat off, Next on the last shuffle entry does nothing: the same item keeps
        // playing.
        click(R.id.next);
        assertEquals(Playing, service.getState());
        assertSame(item(order.get(2)), service.getCurrentItem());
    }

    // Rules: a paused track resumes where it was (its row or Play), a seek while paused moves that
    // point, another row starts from the beginning.
    @Test
    public void pausedPositionRules() {
        tap(1);
        host.advance(600);
        click(R.id.pause);
        int at = service.getCurrentPosition();
        // Tapping the paused track's own row resumes it instead of restarting it.
        tap(1);
        assertEquals(Playing, service.getState());
        assertEquals(at, service.getCurrentPosition(), 100);
        host.advance(500);
        // Resuming ends the blink, so the time is still visible 500 ms later.
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.pause);
        // A seek while paused moves the point from which the next Play resumes.
        drag(bar(), 0.75f);
        at = service.getCurrentPosition();
        assertTrue("seeked to " + at, at > 1200);
        click(R.id.play);
        assertEquals(Playing, service.getState());
        assertEquals(at, service.getCurrentPosition(), 100);
        click(R.id.pause);
        // A different row starts its track from the beginning and goes through Preparing again.
        tap(2);
        assertEquals(Preparing, service.getState());
        assertEquals("Track 3", text(R.id.track_title));
        host.advance(100);
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    // Rules: a source that cannot be opened is tried 1 + 3 times, then the error stays in the
    // title; the next request plays normally.
    @Test
    public void unopenableTrackRules() throws IOException {
        // Opening track_3's source throws, so the player never prepares; all the retries happen
        // within the tap's settle, without advancing time.
        ShadowMediaPlayer.addException(host.source(DIR + "track_3.wav"), new IOException("bad file"));
        int[] tries = count("NOW_PLAYING_TEXT_CHANGED");
        tap(2);
        assertEquals(4, tries[0]);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Track 3", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        // The failure does not stick: the next request plays normally.
        tap(0);
        host.advance(100);
        assertEquals(Playing, service.getState());
        assertEquals("Track 1", text(R.id.track_title));
    }

    // Rules: rebinding to a paused service shows it paused and blinking; Preparing ends the blink.
    @Test
    public void controlsFollowStates() {
        tap(0);
        host.advance(600);
        click(R.id.pause);
        // The screen is rebuilt while the service is paused, so the new screen must learn Paused
        // from the service.
        screen.recreate();
        host.advance(100);
        assertTrue(shown(R.id.play));
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(2000, bar().getMax());
        host.advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        // Next moves to Preparing, which ends the blink and resets the time to 0:00.
        click(R.id.next);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertEquals("Track 2", text(R.id.track_title));
    }

    /** Turns shuffle on (again) until the play order's second track does not follow its first. */
    private List<Integer> shuffled() {
        List<Integer> order;
        // The loop condition compares values, because an Integer against an int expression is
        // unboxed; an order starting 0, 1 is rejected, since Next from its first entry would also
        // be Next in list order.
        do {
            menu(R.id.shuffle_mode_on);
            order = service.getPlaylist().shuffleOrder;
        } while (order.get(1) == order.get(0) + 1);
        return order;
    }

    private AudioItem item(int index) {
        return service.getPlaylist().getItem(index);
    }

    private void tap(int row) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The row must have a view holder laid out; otherwise the lookup returns null.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.settle();
    }

    private void drag(SeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x is the fraction of the track area inside the padding: with a width of 1000 and padding
        // of 20 on each side, 0.75 gives 20 + 0.75 × 960 = 740.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down, move and up at one point, centred vertically, form a complete user touch on the
        // bar.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        host.settle();
    }

    private int[] count(String broadcast) {
        // A one-element array works as a counter that the anonymous receiver can change and the
        // test can read afterwards.
        int[] n = {0};
        IntentFilter filter = new IntentFilter("com.cyrevik.samir_albashiri.broadcast." + broadcast);
        // The category lets the app's broadcasts that carry CATEGORY_DEFAULT match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered; the next test's Host clears the LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                n[0]++;
            }
        }, filter);
        return n;
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private SeekBar bar() {
        return (SeekBar) view(R.id.seekbar);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
