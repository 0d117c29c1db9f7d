/*
 * Runs a screen that lists audio tracks and a bar of player controls, and drives a separate audio
 * playback service by sending it play, pause, stop, previous and next intents while also binding
 * to it to read its state. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by a playlist manager service, which reports back through local broadcasts
 * handled by the inner receivers. onStart binds the player and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields are only live
 * between those two calls. A track's context menu can set it as a ringtone, notification or alarm
 * sound through a two-step permission flow, share it, open a track info dialog filled by
 * background lookup tasks, or start, queue, cancel and delete cached downloads.
 */
package com.cyrevik.samir_albashiri;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio24596
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabledFlag = true;

    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * "material" theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate. It
     * stays -1 when the name is not listed, and it is passed to ActivityNames to build the
     * fallback share text.
     */
    int activityIndex = -1;

    /**
     * Sound type waiting on a permission answer: 1 is ringtone, 2 is notification and 3 is alarm,
     * matching the context menu group ids, and -1 means nothing is pending. Together with
     * pendingTrackIndex it carries the user's choice across the settings screen, the rationale
     * dialog and the permission callback, and every way out of that flow resets both fields to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index of the track to be set as a sound, paired with pendingRequestCode and reset
     * to -1 with it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Registered in onStart and unregistered and nulled in onStop; onStart's null check keeps it
     * from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read again from the podcast preferences on each onStart.
     */
    private StreamingMode streamingMode = StreamingMode.STREAM;

    /**
     * Vertical layout manager for playlistView. Its first fully visible row is saved as
     * "listIndex" by savePlaybackState and scrolled back to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate and used for all three receivers, so only broadcasts sent through
     * LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives the player service's state, position, now-playing text and error broadcasts while
     * the screen is started.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Listens for the result broadcasts of SetRingtoneService while the screen is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created on the first message and reused, so showToast changes the text of a single Toast
     * object instead of building a new one per message.
     */
    private Toast toast = null;

    /**
     * Last toolbar color given to onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Tint for the play, pause, previous and next buttons and for the title and time texts;
     * applyColorTheme replaces the initial value.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColorTheme derives
     * it from primaryColor.
     */
    private int secondaryColor = -536870913;

    /**
     * Track whose info lookup is in progress. It is set before showDialog(3), saved across
     * recreation under "GettingTrackInfo", and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrack;

    /**
     * Running info lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;

    /**
     * URI kept in the state bundle under "LastBad7Html"; a live stream whose URI equals it skips
     * the station data lookup in onPrepareDialog. Being volatile, a write to it from one thread is
     * seen by reads on another.
     */
    volatile String lastBad7HtmlUrl;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment bindService is called until onStop unbinds, so onStart and playTrackAt
     * do not bind a second time while a connection is still on its way.
     */
    private boolean bindRequested = false;

    /**
     * These five switches gate the ringtone, notification, alarm and share entries; each is
     * checked both when the menu is built and again when its item is handled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * True when the playlist comes from the playlist manager service, which loads, expands and
     * saves it as JSON, rather than being built directly from resource arrays. It is kept in the
     * state bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true, whichever of refreshPlaylistView and onServiceConnected finds both a playlist and
     * a service first plays track 0 and clears the flag; autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * True while the track info dialog (id 2) is up. Its OK button and cancel clear it, and it is
     * saved in the bundle so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set in onCreate; several methods call getAdapter on it without a null check, so it must
     * exist in the content layout.
     */
    protected RecyclerView playlistView;

    /**
     * The refresh action item, kept only when needRefresh is true; its action view is expanded to
     * show progress while the manager expands the playlist.
     */
    private MenuItem refreshItem;

    /**
     * Set when an expansion starts before the options menu exists, so onCreateOptionsMenu can show
     * the progress then. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and it is saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * The screen's own playlist. After onServiceConnected or syncServicePlaylist it may be the
     * very object the service plays, so changes to it can reach the service.
     */
    private Playlist playlist;

    /**
     * Blink phase: when true, the next blink tick makes the current-time label visible again.
     */
    private boolean titleBlinkOn = false;

    /**
     * Built when the activity object is created, so it posts to the thread that created it;
     * showTrackInfo and onPrepareDialog use it to run dialog work later on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Set on connection and nulled in onDestroy. While it is null the play, pause and stop
     * controls do nothing.
     */
    private AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connecting, it shows the service's state, then decides whose playlist wins: an empty
        // service gets ours, and a service already playing the same list gives us its object so
        // both share one instance. Any pending auto-play runs once the handover is done.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service object; the cast assumes a ServiceBinder
            // wrapping an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            Audio24596.this.refreshPlayerControls();
            // When the service is already paused on this list as the screen comes back, blinking
            // starts so the pause is visible without a new state broadcast.
            if (audioService != null && Audio24596.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio24596.this.startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours; a non-empty one only
                // replaces ours when isSameAs says both describe the same list, and a different
                // list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Retry count back to zero and autoplay off, the same handover steps
                        // playTrackAt uses before asking for playback.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio24596.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch intent's AutoPlayTrack index wins over autoPlayPending; each one is
                // consumed by the first play it triggers so a reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    Audio24596.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (Audio24596.this.autoPlayPending) {
                    Audio24596.this.playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators follow the stored preferences; the playlist or service modes are only
            // consulted when no preferences object is returned.
            Audio24596.this.updateShuffleIndicator(Audio24596.this.getShuffleModePref());
            Audio24596.this.updateRepeatIndicator(Audio24596.this.getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio24596.this.serviceBound = false;
        }
    };

    /**
     * Binding the cache service points it at the shared "audio_cache.dat" file and, if a
     * per-screen cache file exists, starts a loader to fold it in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio24596.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio24596.this.cacheBound = true;
            AudioCacheService service = Audio24596.this.cacheService;
            if ("audio_cache.dat".length() > 0) {
                // A cache already loaded under another file name is first put back and saved under
                // that name before the service switches to the shared file, so those entries are
                // written out rather than dropped. With no file name the switch passes true, with
                // no cache at all it passes false.
                if (service.currentCache != null) {
                    if (!"audio_cache.dat".equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.switchCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCache(service.currentFileName, service.currentCache);
                            service.saveCache(service.currentFileName);
                            service.switchCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.switchCurrentFile("audio_cache.dat", false);
                }
            }
            AudioCacheService loaderService = Audio24596.this.cacheService;
            // The screen's own cache file is sent to AudioCacheLoader with MERGE_AND_DELETE set to
            // true, but only if isNotFound does not report it missing and it is not already the
            // current file.
            if ("Audio24596_cache.dat".length() > 0 && !AudioCacheService.isNotFound(loaderService, "Audio24596_cache.dat")
                    && !"Audio24596_cache.dat".equals(loaderService.currentFileName)) {
                Intent intent = new Intent(loaderService, AudioCacheLoader.class);
                intent.putExtra("com.cyrevik.samir_albashiri.extra.FILENAME", "Audio24596_cache.dat");
                intent.putExtra("com.cyrevik.samir_albashiri.extra.MERGE_AND_DELETE", true);
                loaderService.startService(intent);
            }
        }

        // Dropping the connection also forgets cacheTask.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio24596.this.cacheBound = false;
            Audio24596.this.cacheTask = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager cacheTask;

    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE (which keeps
     * its space), so a paused track blinks without the layout moving.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (Audio24596.this.titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !Audio24596.this.titleBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text to the service's position. It posts itself again
     * after 1000 ms while the service is playing, so the loop ends by itself once playback stops;
     * a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Nothing happens before the service connects or after onStop has nulled seekBar,
            // which also ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio24596.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio24596.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduling on the seek bar's own queue ties the loop to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True while the cache service connection is up; onStop clears it.
     */
    private boolean cacheBound;

    /**
     * Looked up again by refreshPlayerControls and nulled in onStop, so a value left from before
     * the last stop is never reused.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTimeText; the blink runnable and stopTitleBlink do nothing until
     * it exists.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText", and comparing it with the no_track string tells whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Found lazily by setTrackTitle; playTrackAt and onStop null it so the next refresh looks it
     * up and rewrites the title.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheService cacheService;

    /**
     * The trackInfo fields are the texts of the track info dialog. updateTrackInfoViews hides
     * every section whose text is null or empty, and each field is saved in the state bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info details, captured in onSaveInstanceState and
     * applied again once the description has been filled.
     */
    int trackInfoScrollY;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is played once
     * playlist and service are both ready and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text "title (artist, album, year)" with absent parts left out, adds a space
     * and the URI for remote items, and falls back to the URI alone when there is no title. For
     * example, title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the URI is appended after a space, so "Song (LP, 1999)"
                // becomes "Song (LP, 1999) " followed by the item's URI.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A null item or one with neither title nor URI still goes through the listening_to format
        // with an empty text.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-sound flow, which needs WRITE_EXTERNAL_STORAGE. With the grant it
     * maps code 1, 2 or 3 to the RingtoneManager type and calls setAsSound at once; without it, it
     * shows a rationale dialog or asks the system directly, and the answer comes back to
     * onRequestPermissionsResult under the same code.
     */
    private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any button other than positive or negative only resets the pending
                            // values, leaving no request outstanding.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            // The positive button: the request goes to the system
                            // with the stored code, so onRequestPermissionsResult maps it back to
                            // the sound type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio24596.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            }
                            // The negative button falls through to the reset below, the same
                            // as any other button.
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale needed, the system prompt is shown directly; pendingTrackIndex
            // keeps the track until the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1, 2 and 3 do nothing here but still reach the reset below.
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        // The grant was already there, so the flow ends here and the pending values are cleared.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the given maximum age
     * through. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.action.LOAD", null, this, Audio24596_PlaylistManager.class);
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.FILENAME", "Audio24596_playlist.json");
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cl).create().show();
    }

    /**
     * Ends an info lookup with what is known: the item's own title and description plus station
     * data for live streams. The task and pending track are cleared at once; the rest runs on
     * uiHandler, closing progress dialog 3 and opening dialog 2 with artist, album and year left
     * empty so their rows hide.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.currentTask = null;
        this.pendingTrack = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio24596.this.removeDialog(3);
                    String shoutcastText;
                    // The check compares by reference with the object ShoutcastInfo.empty()
                    // returns, so only that object counts as having no station data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the station reports a song title, the dialog title is the item
                        // title, a blank line, then that song title.
                        Audio24596.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
                        // A non-zero streamStatus selects the online text, zero the offline one;
                        // the other lines show listener counts and bitrate, one per line.
                        shoutcastText = new StringBuilder()
                                .append(Audio24596.this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Audio24596.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator)
                                .append(Audio24596.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator)
                                .append(Audio24596.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator)
                                .append(Audio24596.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
                    } else {
                        Audio24596.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio24596.this.trackInfoShoutcast = shoutcastText;
                    Audio24596.this.trackInfoArtist = "";
                    Audio24596.this.trackInfoAlbum = "";
                    Audio24596.this.trackInfoYear = "";
                    // Description comes from the playlist item, not the station.
                    Audio24596.this.trackInfoDescription = audioItem.description;
                    Audio24596.this.trackInfoScrollY = 0;
                    Audio24596.this.showingTrackInfo = true;
                    Audio24596.this.showDialog(2);
                    Audio24596.this.isDifferentFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. A playing state only counts when the
     * service is playing this screen's playlist, so another screen's playback shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks the path the
     * service builds for that file name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI gives false, so a live stream without a URI shows basic info rather than starting
     * a lookup.
     */
    private boolean isDifferentFromLastBadUrl(String uri) {
        if (uri != null && !uri.equals(this.lastBad7HtmlUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty messages are ignored; otherwise the reused toast shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the set-sound flow on systems that check system-settings writes at run time.
     * The positive button opens the system screen for this package with request code 50, and
     * onActivityResult picks the flow up again from the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    // The package URI makes the system screen open directly on this app's own
                    // entry.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cyrevik.samir_albashiri"));
                        Audio24596.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track it is
     * playing. If our previous playlist differs from the service's in any of ten fields, the new
     * list must match the service's by isSameAs, or the method returns without handing anything
     * over; the service's current track is then located in the new list and made current there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean same = true;
                // Same stays true when both are one object or all ten fields compare equal through
                // ObjectUtils.areEqual.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.title, current.title) || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.sourceUrl, current.sourceUrl) || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items) || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // Our playlist already matched the service's, so the new list is handed over as it
                // is, apart from the player state copied below.
                if (!same) {
                    // The service is playing a different list, so it keeps its own and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is kept unless it is -1 or points at a different
                    // track than the one the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The search tries equals first, then a case-insensitive URI match. For
                    // example, with the service playing "b.mp3" and new items [a.mp3, B.MP3,
                    // c.mp3], equals may miss but the URI pass gives index 1.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // setCurrentIndex is only called for an index the new playlist accepts, so a
                    // failed search leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so state saved later from this playlist matches the
                // service.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no playlist receives the new one directly, skipping the matching
            // above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Saves the first fully visible list row, or 0 when none is, together with the playlist's
     * player state and current index, into this activity's own preferences. commit writes
     * synchronously, so the values are stored before onPause returns; nothing is saved without a
     * layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when the list is empty or no row is fully visible, is
            // stored as 0.
            int listIndex = position != RecyclerView.NO_POSITION ? position : 0;
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the tints of the control bar. A color of -1 means none was supplied, so the toolbar
     * theme's contrast color is used, and primaryColor keeps its old value when that theme
     * attribute is missing; secondaryColor is then primaryColor blended through the toolbar theme.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Without a toolbar theme the indicators use the same tint as the buttons.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemeWrapper(this, themeRes), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * True only when the service exists and playing this playlist's list, as judged by isSameAs
     * against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Final step of the set-sound flow. It checks in order that storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream, and for ringtones that the
     * device has a phone; any failure shows a long toast naming the sound type. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams are refused before any service is started.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone only makes sense with a phone, so devices reporting
                    // PHONE_TYPE_NONE are refused; notification and alarm sounds still go through.
                    if (!this.isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, folder and type travel as extras; the result comes back as a
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.samir_albashiri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyrevik.samir_albashiri.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cyrevik.samir_albashiri.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no run-time check, so this
     * reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE makes this false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the index current in our playlist, hands the playlist to the service and starts it
     * with the play action and that index. When there is no adapter, no item at that index or no
     * service, only our current index changes.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter's playlist, which refreshPlaylistView keeps set to
        // this.playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        // The playlist is handed over before the start intent so the service plays the index
        // within this list.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyrevik.samir_albashiri.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forgetting the title view makes refreshPlayerControls treat the title as unset and
            // take the service's now-playing text.
            this.trackTitleView = null;
            // Starting the service alone does not bind it, so a bind is requested here if none
            // exists.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerControls();
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows progress by expanding the refresh item's action view. Without the item yet, it sets
     * refreshInProgress so onCreateOptionsMenu starts the progress once the menu is built.
     */
    private void updateRefreshItem() {
        boolean startLater = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        }
        this.refreshInProgress = startLater;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. A skeleton with id, load mode, the stored shuffle and repeat
     * modes and this class as owner is published first through setCurrentPlaylist; the answer
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio24596_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio24596/playlist_239237_62321_24596";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleModePref();
        playlistBuilder.repeatMode = this.getRepeatModePref();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The skeleton must be published before the service starts, since the manager reads it
        // through the same static holder.
        Audio24596_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24596_track_files);
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24596_track_titles);
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24596_track_descriptions);
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24596_track_types);
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.FILENAME", "Audio24596_playlist.json");
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Collapses the progress view if the menu exists and clears the pending flag either way.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Puts this.playlist into the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved row. Auto-play then runs only if the service
     * is stopped, or paused on another list: a service that is playing, or paused on this list, is
     * left alone.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        // The adapter is told about this screen three times over, as context, click listener and
        // menu listener.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The saved "listIndex" row is restored on every refresh, defaulting to 0.
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a service the auto-play requests stay pending; onServiceConnected
        // picks them up later.
        if (this.playlist == null || this.audioService == null) return;
        if (this.autoPlayTrack >= 0) {
            boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
            // For example, with the service paused on another screen's list, sameList is false and
            // the track plays; paused on this list, nothing happens.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                this.playTrackAt(this.autoPlayTrack);
            }
            // The index is cleared whether or not it played, so it never fires twice.
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                this.playTrackAt(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
            }
        }
        return this.getString(nameRes);
    }

    /**
     * A named preferences file, unlike getPreferences in savePlaybackState, which is tied to this
     * activity class; shuffle and repeat choices live here.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.cyrevik.samir_albashiri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. valueOf requires the stored
     * text to be an exact enum name; the playlist and service are only asked when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode != null) return shuffleMode;
        return this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * Stores the text before touching the view, so statusText is right even if the title view is
     * not in the layout yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * missing or playing another list, everything is reset to the no-track state; otherwise, once
     * prepared, the bar takes the duration as its maximum and the current position, and the update
     * loop starts if playing.
     */
    private void refreshPlayerControls() {
        // Looked up on every call because onStop nulls the field; without a seek bar in the layout
        // nothing else is updated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The list is redrawn here so no row still shows the last playing state.
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            // An unprepared service has no reliable duration, so only the progress is reset.
            if (this.audioService.isPrepared()) {
                String timeText;
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view has been forgotten, nothing was shown,
                // or the placeholder is showing, so a title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // A position or duration of -1 means the service has no value, shown as "0:00".
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                this.setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                this.setTotalTimeText(timeText);
                // Each call while playing posts another updater run.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener on each call. Only moves made by the user seek, and only while the
            // service plays this list; otherwise the time label follows the thumb without seeking.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio24596.this.audioService != null) {
                        if (Audio24596.this.isPlayingThisPlaylist()) {
                            Audio24596.this.audioService.seekTo(progress);
                        }
                        Audio24596.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Same lookup as getShuffleModePref for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode != null) return repeatMode;
        return this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Posts the first blink tick after the timer's interval. The running flag keeps a second call
     * from posting a second tick while the first is pending.
     */
    private void startTitleBlink() {
        if (this.blinkTask != null) {
            BlinkTimer timer = this.blinkTask;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Needs the current-time label; it removes the pending tick and leaves the label visible,
     * whatever phase the blink was in.
     */
    private void stopTitleBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTask;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager reads the playlist through the static holder, so it is published before the SAVE
     * intent starts the service.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.action.SAVE", null, this, Audio24596_PlaylistManager.class);
        intent.putExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.FILENAME", "Audio24596_playlist.json");
        Audio24596_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies a shuffle mode to our playlist and the service's, then stores it and shows the
     * optional message. Turning shuffle on reshuffles our list, and the service's list copies our
     * order when the sizes match, so both play the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE triggers a reshuffle; SEQUENTIAL just changes the mode and leaves the
            // order list as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If the service plays the very same object as ours, it has already been reshuffled
            // above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                if (this.playlist != null) {
                    Playlist own = this.playlist;
                    // The order is copied when the service list is empty or has as many items as
                    // our order, for example 10 and 10. With 10 against 12 the service shuffles
                    // itself instead.
                    if (own != null && own.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || own.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // A new list, so later changes to our order do not touch the service's.
                        servicePlaylist.shuffleOrder = new ArrayList<>(own.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator updates even when there is no playlist or service, since the preference is
        // what the UI shows.
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message == null || message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor, SEQUENTIAL sets the
     * shuffle drawable with secondaryColor, and any other mode gets the drawable with
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                // No drawable is set here, so the icon the button already shows is reused.
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and our playlist, updates the indicator, stores the
     * preference and shows the optional message; null or empty messages show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null || message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; the others use the plain repeat icon. ALL_TRACKS and
     * ONE_TRACK use primaryColor, while OFF and any other value use secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                // Only this mode changes the icon shape, so ONE_TRACK and ALL_TRACKS look
                // different beyond their color.
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Plays the tapped row; negative positions, for example RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio24596.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id says which action an item is (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id is the track position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        // An invalid position already returned above; a null item still gets a generic header and
        // the other entries, without the info entry.
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone, matching the check in
        // setAsSound.
        if (this.ringtoneEnabled && this.isPhoneCapable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio24596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent is reachable depends only on the theme helper's answer for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If the grant is now in place
     * and both pending values are set, the flow moves on to the storage check; otherwise the
     * pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values are needed since the code picks the sound type and the index picks
                // the track.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkPermissionAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need the service and go
     * through start intents; previous and next move the service when it plays this list, and
     * otherwise only move our own current index and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Play resumes at our current index, or 0 without a playlist, with player type 0.
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.cyrevik.samir_albashiri.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.cyrevik.samir_albashiri.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio24596.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        } else {
            // Unlike play, previous and next do not hand this list to the service first.
            if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // The list is redrawn so the highlighted row follows the new current index.
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Toggles between the two shuffle modes based on the stored preference, not the
            // playlist's field.
            if (id == R.id.indicator_shuffle) {
                if (this.getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (id != R.id.indicator_repeat) return;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
            // own toast.
            switch (this.getRepeatModePref()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action. An id of -1 and unknown
     * groups go to the superclass; every handled group returns true even when it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (!this.ringtoneEnabled) return true;
                // Ringtones and system sounds need the write-settings grant before the storage
                // check; the track index waits in pendingTrackIndex while the user decides.
                if (!this.canWriteSettings()) {
                    this.requestWriteSettingsPermission(1, position);
                    return true;
                }
                this.checkPermissionAndSetSound(1, position);
                return true;
            }
            // Same two-step flow as the ringtone case, with code 2.
            case 2: {
                if (!this.notificationEnabled) return true;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSetSound(2, position);
                    return true;
                }
                this.requestWriteSettingsPermission(2, position);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) return true;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSetSound(3, position);
                    return true;
                }
                this.requestWriteSettingsPermission(3, position);
                return true;
            }
            // Shares the "listening to" text of the chosen track, or the screen name when that
            // text is empty, as plain text through ACTION_SEND.
            case 4: {
                if (!this.shareEnabled) return true;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String text = this.buildListeningText(audioItem);
                        // Fallback example: with an empty text the share says listening to the
                        // name ActivityNames gives for activityIndex.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityNames.getActivityName(this, this.activityIndex)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                return true;
            }
            // Starts a track info lookup: pendingTrack is set and showing dialog 3 makes
            // onPrepareDialog run the lookup.
            case 6: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) return true;
                audioItem.type.isLiveStream();
                this.pendingTrack = audioItem;
                this.showDialog(3);
                return true;
            }
            // Downloads a track and then plays it. A PendingIntent for the player's play action
            // with index, playlist id, manager prefix, title and a nested playlist-load
            // PendingIntent is handed to the cache service to fire once the download finishes.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(position);
                // Items that cannot be downloaded and live streams are ignored.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                // Each PendingIntent gets a fresh request code, so it does not match and replace
                // an earlier one built from an equal intent.
                int requestCode = RequestIdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.cyrevik.samir_albashiri.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.cyrevik.samir_albashiri.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.cyrevik.samir_albashiri.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.cyrevik.samir_albashiri.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.cyrevik.samir_albashiri.extra.PLAYLIST_MANAGER_PREFIX", Audio24596_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.cyrevik.samir_albashiri.extra.TITLE", title);
                }
                Intent loadIntent = Audio24596_PlaylistManager.createLoadIntent(this, "Audio24596_playlist.json");
                // The nested PendingIntent starts the playlist manager's load of the JSON file.
                playIntent.putExtra("com.cyrevik.samir_albashiri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                // A null result means no PendingIntent could be created; the user sees an error
                // and nothing is downloaded.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes to it
                // as a DOWNLOAD start intent with AUTOPLAY set.
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.cyrevik.samir_albashiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Audio24596.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Queues a download without playing afterwards, with the same item checks as group 11.
            case 12: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                // Without a bound cache service the request is sent as a start intent with
                // AUTOPLAY false.
                if (this.cacheService != null) {
                    this.cacheService.queueDownload(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.cyrevik.samir_albashiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.cyrevik.samir_albashiri.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancels a download only while the cache lists the URI as QUEUED or DOWNLOADING; a
            // cancel needs the bound cache service, unlike download and delete.
            case 13: {
                if (this.playlist == null) return true;
                if (this.cacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) return true;
                AudioCacheService service = this.cacheService;
                String uri = audioItem.uri;
                if (service.currentCache != null && uri != null && uri.length() > 0) {
                    CacheItem.CacheState state = service.currentCache.getState(uri);
                    // The cancel goes to FileDownloader with the URI, the current time and the
                    // cache file name.
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.cyrevik.samir_albashiri.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.cyrevik.samir_albashiri.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.cyrevik.samir_albashiri.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                        service.startService(cancelIntent);
                    }
                }
                return true;
            }
            // Both groups just play the track at that position.
            case 14: 
            case 15: {
                this.playTrackAt(position);
                Audio24596.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the service is playing this list and the chosen row is its current
            // track.
            case 16: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                // Any other row is ignored, so the menu cannot pause a track other than the one
                // playing.
                if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) return true;
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) return true;
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Rewinds a track to the start. For the current track of this list it seeks the
            // service to 0 and resets the stored position; for any other track only the stored
            // position is reset, which needs the cache service.
            case 18: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean changed = false;
                // The list is redrawn only when something was changed.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setPosition(this.playlist.getUri(position), 0);
                    changed = true;
                }
                if (!changed) return true;
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter == null) return true;
                adapter.notifyDataSetChanged();
                return true;
            }
            // Deletes the cached file through the bound service, or with a DELETE start intent
            // when none is bound.
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) return true;
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.cyrevik.samir_albashiri.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cyrevik.samir_albashiri.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons and the list, finds
     * activityIndex, restores saved state and reads the auto-play extra. Then it obtains a
     * playlist: when the manager is idle, an expandable playlist is loaded from file and a plain
     * one built from resources; when it is busy, the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart, which registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio24596_activity_title);
        // The controls bar lives in a ViewStub that is inflated here.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls, found in
            // onToolbarSwatchReady, must be set inside that layout.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Needs the recycler view in the content layout; setHasFixedSize tells it that item
        // changes do not alter its own size.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Only computed once per instance.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int index = -1;
            // Entries are matched against the full class name, so an entry must be the class name
            // relative to the package.
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        // A bundle means the screen is being recreated, so the dialog and refresh state come back
        // from it.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7HtmlUrl = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as restoring track info, which affects the
            // load below.
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service connects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, so no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A busy manager is not asked again; its pending broadcast will deliver the playlist.
        if (!Audio24596_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // While track info is shown or being restored the maximum age passed is 0 instead
                // of the manager's default.
                this.loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? Audio24596_PlaylistManager.PLAYLIST_MANAGER_MAX_AGE_MILLISECS_DEFAULT : 0L);
            } else {
                // Non-expandable: the playlist is built here from the four resource arrays with
                // the stored modes and shown right away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio24596/playlist_239237_62321_24596";
                playlistBuilder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;
                Resources resources = this.getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio24596_track_files), resources.getStringArray(R.array.Audio24596_track_titles), resources.getStringArray(R.array.Audio24596_track_descriptions), resources.getStringArray(R.array.Audio24596_track_types));
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleModePref();
                playlistBuilder.repeatMode = this.getRepeatModePref();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start there is no bundle to restore the flags, so they are worked out
            // again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }
            // A running expansion shows the refresh progress once the menu exists.
            if (Audio24596_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // Hardware volume keys control the music stream, and so playback volume, in this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad does the same again.
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The window service is assumed present; only a null display is guarded.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no color yet, so theme-derived tints are used until onToolbarSwatchReady
        // supplies one.
        this.applyColorTheme(-1);
    }

    /**
     * Builds the managed dialogs: id 3 is the indeterminate "getting track info" progress dialog
     * and id 2 the track info dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // Its contents are prepared in onPrepareDialog, which starts the lookup for
            // pendingTrack.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts a running lookup and removes the dialog so it is built afresh
                // next time; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            Audio24596.this.pendingTrack = null;
                            Audio24596.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            // Falls out of the switch into the track info dialog built below.
            case 2: 
        }
        // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can reach its
        // fields and scroll view.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Inflates the options menu, keeps the share item on the action bar or removes it, and keeps
     * the refresh item only for playlists needing refresh, starting its progress if an expansion
     * began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the bar with its share icon.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered so updateRefreshItem and hideRefreshProgress can expand
        // and collapse its action view.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference, so callbacks arriving later find
     * no service.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items return false after applying the mode, so the superclass also sees them; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio24596.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items are not applied and fall through to the
                // superclass.
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // Shares the now-playing text while the service is prepared, with the current item's
            // URI added for remote items; otherwise the text comes from our playlist's current
            // item, and the screen name is used when both are empty.
            case R.id.share: {
                String text = "";
                // The placeholder no_track text is never shared as a title.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only used when the service is not prepared and our playlist has a current
                    // index.
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityNames.getActivityName(this, this.activityIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle changes here show no toast, unlike the indicator button.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Ends a track info lookup: no task, no pending track, and the details start at the top.
     */
    void clearTrackInfoState() {
        this.currentTask = null;
        this.pendingTrack = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops a built track info dialog so the next showDialog(2) builds it afresh.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Fills the inflated track info view from the trackInfo fields, hiding the empty ones.
     */
    void updateTrackInfoViews() {
        // Without an inflated dialog view there is nothing to fill. The artist, album, year,
        // station data and description sections each have a heading, a line and a text, shown or
        // hidden together.
        if (this.trackInfoView == null) return;
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // An empty or null title shows the track_has_no_title text instead.
            titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        // The same heading, line and text pattern repeats for each section; missing views are
        // skipped individually.
        View view = this.trackInfoView.findViewById(R.id.artist_heading);
        View view2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.album_heading);
        view2 = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.year_heading);
        view2 = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.description_heading);
        view2 = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll is restored only when a description exists, since it is the section
                // long enough to scroll.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll happens after the new text has been laid out.
                    scrollView.post(new Runnable(){

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                return;
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For dialog 2 it refills the details while they are meant to be showing. For dialog 3 it
     * starts the lookup matching pendingTrack's type: TrackUrlTask for live streams,
     * AssetTrackInfoTask for bundled assets, and UrlTrackInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Preparing dialog 2 after showingTrackInfo was cleared leaves its old contents.
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            this.updateTrackInfoViews();
            return;
        }
        if (id != 3) return;
        // The lookup only starts here, so showDialog(3) alone is what triggers it.
        final AudioItem track = this.pendingTrack;
        if (track != null) {
            if (track.type.isLiveStream()) {
                // Live streams fetch station data unless this URI is the one stored in
                // lastBad7HtmlUrl, in which case the dialog shows only the basic fields.
                if (this.isDifferentFromLastBadUrl(track.uri)) {
                    this.pendingTrack = track;
                    // The listener is given both the activity and the track, and the task is
                    // stored so cancelling the dialog stops it.
                    TrackUrlTask urlTask = new TrackUrlTask(new AudioActivityPlayerListener(this, track));
                    this.currentTask = urlTask;
                    urlTask.execute(new String[]{track.uri});
                    return;
                }
                this.showTrackInfo(track, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrack = track;
            // Shared by the asset and URL tasks; it fills the dialog fields from the tags, falling
            // back to the item title when the tag title is empty, and switches from dialog 3 to
            // dialog 2.
            TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                @Override
                public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                    Audio24596.this.currentTask = null;
                    Audio24596.this.pendingTrack = null;
                    Audio24596.this.removeDialog(3);
                    // Station data is cleared, since only live streams have it.
                    Audio24596.this.trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                    Audio24596.this.trackInfoArtist = artist;
                    Audio24596.this.trackInfoAlbum = album;
                    Audio24596.this.trackInfoYear = year;
                    Audio24596.this.trackInfoShoutcast = "";
                    Audio24596.this.trackInfoDescription = track.description;
                    Audio24596.this.trackInfoScrollY = 0;
                    Audio24596.this.showingTrackInfo = true;
                    Audio24596.this.showDialog(2);
                }
            };
            // Assets are opened as file descriptors relative to the playlist folder.
            if (track.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                this.currentTask = assetTask;
                try {
                    String uri = track.uri;
                    String folder = this.playlist.folder;
                    // With folder "audio" and uri "a.mp3" the path is "audio/a.mp3"; a null or
                    // empty folder leaves "a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException e) {
                    // When the asset cannot be opened, the dialog still appears with the item's
                    // own title and description.
                    e.printStackTrace();
                    this.currentTask = null;
                    this.pendingTrack = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio24596.this.showTrackInfo(track, ShoutcastInfo.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Non-asset, non-stream tracks are read through their URI.
            UrlTrackInfoTask urlInfoTask = new UrlTrackInfoTask(trackInfoListener);
            this.currentTask = urlInfoTask;
            urlInfoTask.execute(new String[]{track.uri});
            return;
        }
        // Dialog 3 prepared with no pending track, for example after a lookup finished, is removed
        // once the current call returns.
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public final void run() {
                    removeDialog(3);
                }
            });
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem checkedItem = subMenu.findItem(this.getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
                // OFF and unknown repeat modes check the "off" item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer under the sound code 1, 2 or 3 from
     * checkPermissionAndSetSound, whose track index is still held in pendingTrackIndex. Only a
     * first result of PERMISSION_GRANTED sets the sound; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        // Pending values are cleared for every request code, including ones handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react to a restart: a stored EXPANDED status expands again, SAVED
     * reloads the file with the default maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) return;
        AdHelper.onActivityRestart();
        // The status comes from what the manager stored, not from this screen's fields.
        PlaylistStatus playlistManagerStatus = Audio24596_PlaylistManager.readStoredStatus(this);
        if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistManagerStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylistFile(Audio24596_PlaylistManager.PLAYLIST_MANAGER_MAX_AGE_MILLISECS_DEFAULT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags the configuration change so the value is known until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state. The scroll position is read from the live view
     * only while the track info dialog is showing; otherwise the last stored value is kept but not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBad7HtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is stored under "TrackInfoScrollY" and read back with a default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the streaming mode, binds the player service once and the cache service every time,
     * registers the three receivers, and shows the control state, which stays the no-track state
     * until the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamingMode = PodcastPreferences.getStreamingMode(this);
        // bindRequested stops a second bind when a previous one is still waiting for its
        // connection.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.cyrevik.samir_albashiri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.samir_albashiri.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Binding with the cache START action triggers cacheConnection, which selects the shared
        // cache file.
        this.bindService(new Intent("com.cyrevik.samir_albashiri.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is only created when onStop has cleared it, so they are never registered
        // twice.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.samir_albashiri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.samir_albashiri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.samir_albashiri.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Redrawn on every start, since views and service state may have changed while stopped.
        this.refreshPlayerControls();
    }

    /**
     * Saves the expandable playlist, cancels cache syncing, unbinds both services and unregisters
     * the receivers, then forgets views and collapses the refresh progress, so onStart must rebind
     * everything.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is saving or expanding it.
        if (this.playlistExpandable && !Audio24596_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        // The sync task reads this screen's fields, so it is stopped with the screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onStart always binds the cache, so it is unbound even before its connection arrives.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Forgotten views are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the controls background as it is; the text color goes to
     * applyColorTheme, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the player service's broadcasts into UI changes, but only while the service plays this
     * screen's playlist. STATE_CHANGED updates buttons, seek bar, blink and title for each
     * playback state, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title and
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are dropped before the action is even checked.
            if (!Audio24596.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrevik.samir_albashiri.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.STATE");
                intent.getIntExtra("com.cyrevik.samir_albashiri.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets position to zero before
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            Audio24596.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio24596.this.updatePlayPauseButtons(true);
                        Audio24596.this.stopTitleBlink();
                        if (seekBar != null) {
                            Audio24596.this.seekBar.setProgress(0);
                        }
                        Audio24596.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped finds the seek bar if needed, resets it and clears the title unless
                    // it shows the placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)Audio24596.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            Audio24596.this.seekBar.setProgress(0);
                        }
                        Audio24596.this.setCurrentTimeText("0:00");
                        Audio24596.this.updatePlayPauseButtons(false);
                        Audio24596.this.stopTitleBlink();
                        if (statusText != null && !statusText.equals(Audio24596.this.getString(R.string.no_track))) {
                            Audio24596.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything from the service, which also restarts the
                    // progress loop.
                    case Playing: {
                        Audio24596.this.refreshPlayerControls();
                        Audio24596.this.updatePlayPauseButtons(true);
                        Audio24596.this.stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        Audio24596.this.updatePlayPauseButtons(false);
                        Audio24596.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after any state change so the playing row's look follows the
                // state.
                RecyclerView.Adapter adapter = Audio24596.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Missing positions are read as 0.
            if ("com.cyrevik.samir_albashiri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrevik.samir_albashiri.extra.SEEK_POSITION", 0);
                    Audio24596.this.seekBar.setProgress(position);
                    Audio24596.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.cyrevik.samir_albashiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // After a stop a late non-empty now-playing text is blanked when the title
                    // shows something other than the placeholder; an empty or missing text shows
                    // the placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Audio24596.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio24596.this.getString(R.string.no_track);
                }
                Audio24596.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; the state broadcasts carry the changes.
            if ("com.cyrevik.samir_albashiri.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.cyrevik.samir_albashiri.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.cyrevik.samir_albashiri.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Audio24596.this.setTrackTitle(errorMessage);
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync it to the service and refresh list and
     * indicators; NOT_LOADED starts an expansion; only ERROR_EXPANDING changes the UI among the
     * errors.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist: true when the service exists
                // and has no playlist or one matching ours; false when there is no service or it
                // plays another list.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio24596.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio24596.this.getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = Audio24596.this.getShuffleModePref();
                // The manager hands its result over through the same static holder expandPlaylist
                // and savePlaylistFile use.
                Playlist loaded = Audio24596_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio24596.this.playlist = loaded;
                    Audio24596.this.playlist.repeatMode = repeatMode;
                    Audio24596.this.playlist.shuffleMode = shuffleMode;
                    Audio24596.this.syncServicePlaylist(Audio24596.this.playlist);
                    Audio24596.this.refreshPlaylistView();
                    Audio24596.this.updateShuffleIndicator(Audio24596.this.getShuffleModePref());
                    Audio24596.this.updateRepeatIndicator(Audio24596.this.getRepeatModePref());
                    // Saved right away so the stored file holds the modes just applied.
                    Audio24596.this.savePlaylistFile();
                    // Handing over again after syncServicePlaylist also covers a service that had
                    // no playlist.
                    if (updateService) {
                        audioService.setPlaylist(Audio24596.this.playlist);
                        audioService.retryCount = 0;
                    }
                    Audio24596.this.refreshPlayerControls();
                    if (audioService != null && Audio24596.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio24596.this.startTitleBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt from resources.
            if ("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio24596.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED, without saving, since the manager saves after expanding;
            // progress is hidden even when no playlist came back.
            if ("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio24596.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio24596.this.getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = Audio24596.this.getShuffleModePref();
                Playlist expanded = Audio24596_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio24596.this.playlist = expanded;
                    Audio24596.this.playlist.repeatMode = repeatMode;
                    Audio24596.this.playlist.shuffleMode = shuffleMode;
                    Audio24596.this.syncServicePlaylist(Audio24596.this.playlist);
                    Audio24596.this.refreshPlaylistView();
                    Audio24596.this.updateShuffleIndicator(Audio24596.this.getShuffleModePref());
                    Audio24596.this.updateRepeatIndicator(Audio24596.this.getRepeatModePref());
                    if (updateService) {
                        audioService.setPlaylist(Audio24596.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                Audio24596.this.hideRefreshProgress();
                return;
            }
            if ("com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            if (!"com.cyrevik.samir_albashiri.Audio24596.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String status = intent.getStringExtra("com.cyrevik.samir_albashiri.PlaylistManager.extra.STATUS");
            if (status == null) return;
            // Save and load errors change nothing visible; an expansion error only ends the
            // progress. valueOf requires STATUS to hold an exact enum name.
            switch (PlaylistStatus.valueOf(status)) {
                case ERROR_SAVING: 
                case ERROR_LOADING: {
                    break;
                }
                case ERROR_EXPANDING: {
                    Audio24596.this.hideRefreshProgress();
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Matches its two actions but takes no action on either of them.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.samir_albashiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.samir_albashiri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback, off the main thread. It returns true when any entry changed, and onPostExecute
     * then redraws the list; hostActivity must be set before execute.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        /**
         * The screen whose playlist and services are read; it must be set before the task runs.
         */
        Audio24596 hostActivity;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            Playlist playlist = this.hostActivity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a cache service, and the result stays
            // false.
            if (playlist != null && this.hostActivity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the files only need to exist.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean wifiAvailable = ConnectionUtils.isWifiAvailable();
                AudioCacheService cacheService = this.hostActivity.cacheService;
                if (this.hostActivity.audioService != null) {
                    AudioService audioService = this.hostActivity.audioService;
                    // Entries are only set from the service's current item when the service plays
                    // this same list; otherwise an empty item is compared.
                    boolean isCurrentPlaylist = this.hostActivity.playlist.isSameAs(audioService.getPlaylist());
                    // For example, if the service plays another list, no item here counts as
                    // current and any PLAYING or STREAMING entry is set to STOPPED.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.hostActivity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.hostActivity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem;
                        if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }
                        // Only downloaded entries are reconciled: a cached flag whose file is gone
                        // is cleared, and a DOWNLOADED entry without the flag gets it when the
                        // file exists or falls back to NONE when not.
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.isCached) {
                                if (!(storageAvailable && this.hostActivity.cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setFileFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.hostActivity.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setFileFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state read before the changes above decides the next step:
                            // QUEUED entries are queued again when Wi-Fi is available, and PLAYING
                            // or STREAMING entries that are not the service's current track become
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item is marked for every item, downloaded or not:
                        // STREAMING or PLAYING while it plays, PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file reconciliation runs.
                    int count = this.hostActivity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.hostActivity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!cacheService.isDownloaded(uri)) continue;
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.isCached) {
                            if (storageAvailable && this.hostActivity.cachedFileExists(cacheItem.fileName)) continue;
                            cacheService.setFileFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.hostActivity.cachedFileExists(cacheItem.fileName)) {
                                cacheService.setFileFlag(uri, true);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.hostActivity.playlist != null) {
                AudioCacheService service = this.hostActivity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled run or one that changed nothing leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.hostActivity.playlistView != null) {
                RecyclerView.Adapter adapter = this.hostActivity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
