/*
 * Every track change goes through play, which releases the previous MediaPlayer, builds a new one
 * and prepares it asynchronously; the prepared, completion and error listeners then move the state
 * to Playing, to the next track or to a retry. Commands arrive as started-service intents handled
 * in onStartCommand or as direct calls on the bound instance. A PLAY for a playlist the service
 * does not hold is parked in pendingPlaylistId until setPlaylist or the static onPlaylistLoaded
 * and onPlaylistExpanded hooks deliver that list. setState mirrors each state into the current
 * playlist's playerState and broadcasts only real changes.
 */
package com.cyrevik.samir_albashiri;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer and reports every change by local broadcast.
 * The activity binds it for direct calls and starts it with the play, pause, stop, next and previous
 * actions.
 */
public class AudioService extends Service {
    /**
     * Callers read these through getPlayAction and the other getters; onStartCommand matches them
     * exactly.
     */
    private static final String ACTION_PREFIX = "com.cyrevik.samir_albashiri.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String EXTRA_PREFIX = "com.cyrevik.samir_albashiri.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.cyrevik.samir_albashiri.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED
            = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * retryCount starts at 0 for a new track, so a failing track gets its first attempt plus three
     * retries, four tries in all, before the error broadcast.
     */
    private static final int MAX_RETRIES = 3;

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The created instance; touched only on the main thread, where the manager's calls are posted. */
    private static AudioService runningService;

    /** Tries of the failing track; the activity resets it before each request. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    /** A PLAY that named a list this service does not hold waits here until that list arrives. */
    private String pendingPlaylistId;
    /**
     * -1 means the parked PLAY named no track and the list's current index is used.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // If the state moved away from Preparing while the player prepared, the prepared
            // player is left unstarted.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The repeat mode decides: ONE_TRACK gives the same index, ALL_TRACKS wraps, OFF ends
            // with -1.
            int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
            // No list, or a list whose repeat mode ends playback, stops and clears the current
            // item.
            if (index == -1) {
                stop();
            } else {
                play(index);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlaybackError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener for it.
            return true;
        }
    };

    public static void onPlaylistLoaded(final Playlist loaded) {
        // Called on the manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.offerPlaylist(loaded);
                }
            }
        });
    }

    public static void onPlaylistExpanded(final Playlist source) {
        // The manager passes the list it expanded from. A service holding that list gets the
        // expanded one from the activity; one waiting for it plays the pending track if this list
        // already has it, else keeps waiting for setPlaylist.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.offerPlaylist(source);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so the static hooks reach only a live service.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A named list that differs from the held one, or any named list when none is held,
            // parks the request; a PLAY without a list id plays on whatever list is held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Sending the load intent asks for the list to be loaded; without one the request
                // waits for setPlaylist or the hooks.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the parked request, since that list would
                        // never arrive.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // Clearing the parked request keeps an earlier PLAY from taking over when its list
                // arrives later.
                pendingPlaylistId = null;
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing works only from Playing; a track still preparing cannot be paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the parked request keeps a list that arrives later from starting playback
            // after the stop.
            pendingPlaylistId = null;
            stop();
            // Ends the service once nothing is bound to it.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                // -1 means there is nowhere to go, and the current track keeps playing.
                if (index != -1) {
                    play(index);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and broadcasts Stopped unless the state was already Stopped.
        stop();
        runningService = null;
        super.onDestroy();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public int getDuration() {
        // -1 while stopped or preparing, when there is no usable player.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            // The broadcast carries the requested position, not one read back from the player.
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** The item being played, preparing or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the track being played, unless autoplay is on or a
     * pending PLAY waits for this list.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The activity passes its playlist even before it has one; the service keeps its own then.
        if (newPlaylist == null) {
            return;
        }
        // The replaced list's playerState is reset so it no longer shows as playing; passing the
        // same list again keeps its state.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        // The new list inherits the current state even though the playing item came from the old
        // list.
        playlist.playerState = state;
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            // For example, a parked PLAY with index -1 on a list whose current index is 2 plays
            // track 2 once that index is valid.
            int index = pendingTrackIndex != -1 ? pendingTrackIndex : newPlaylist.getCurrentIndex();
            // A list without that track yet (e.g. one still to be expanded) leaves the play pending.
            if (newPlaylist.isValidIndex(index)) {
                pendingPlaylistId = null;
                play(index);
            }
        } else if (autoPlay) {
            // This restarts at the list's current index even during playback, because play
            // releases the running player.
            play(newPlaylist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list these report sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void offerPlaylist(Playlist arrived) {
        // Only the list a parked PLAY awaits is taken, so an unrelated loaded list never replaces
        // the one in use.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
            setPlaylist(arrived);
        }
    }

    /**
     * Index -1 resumes a paused track, else plays the list's current one; a PLAY naming the paused
     * track resumes it too, as the play button always sends the current index.
     */
    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        int target = index != -1 ? index : playlist.getCurrentIndex();
        // Example: paused on track 3, a PLAY with index 3 resumes from the paused position, while
        // index 5 starts track 5 from the beginning; sameTrack compares normalized URIs, so
        // duplicate entries of one URI also resume.
        if (state == PlaybackState.Paused
                && (index == -1 || AudioItem.sameTrack(playlist.getItem(target), currentItem))) {
            // The list's current index is moved to the resumed track.
            playlist.setCurrentIndex(target);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(target);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no list, or no item at that index, nothing changes.
        if (item == null) {
            return;
        }
        // Releasing first ensures only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // A reference comparison: a retry replays the same item object, so retryCount keeps
        // counting and no TRACK_CHANGED is sent, while a different item resets the count.
        if (item != currentItem) {
            currentItem = item;
            retryCount = 0;
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        // The now-playing text is broadcast on every play, retries included.
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        // Preparing must be set before prepareAsync so the prepared listener's check passes.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; an empty folder uses
                // the uri alone.
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                // The descriptor may be closed once setDataSource returns; openFd throws for a
                // compressed asset, which goes to the catch below.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // REMOTE, STREAM and PLAYLIST items pass their URL straight to the player.
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; the outcome arrives through the prepared or error
            // listener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting up the player take the same retry path as errors reported
            // asynchronously.
            onPlaybackError();
        }
    }

    private void onPlaybackError() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // play set the current index before it failed, so this replays the same track without
            // resetting retryCount.
            play(playlist.getCurrentIndex());
            return;
        }
        // The text is taken before stop clears currentItem, after which getNowPlayingText would
        // give the no_track string.
        String text = getNowPlayingText();
        // Stopped goes first: the activity blanks the title on Stopped, and the message must stay.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, text));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            // The playlist's copy is updated even when the state is unchanged.
            playlist.playerState = newState;
        }
        // During retries the state stays Preparing, so only the first attempt broadcasts it.
        if (newState != state) {
            state = newState;
            Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // IntentFilter matching requires each category of an intent to appear in the filter, so
        // receivers must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
