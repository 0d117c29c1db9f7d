/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist to a private file. Each job records a status that setStatus keeps both in a
 * field and in shared preferences, so the static isLoadingOrExpanding-style checks can read it
 * from other components. Each job reports its outcome with a local broadcast. The static
 * currentPlaylist links the jobs: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it. CANCEL is caught in onStartCommand on the main thread, where it flags the volatile
 * fields that the worker checks.
 */
package com.cyrevik.samir_albashiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24596_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.cyrevik.samir_albashiri.Audio24596";
    private static final String PACKAGE_PREFIX = PACKAGE_NAME + '.';
    /**
     * Prefix for the action and broadcast names; the extras use the separate
     * PLAYLIST_MANAGER_EXTRA_PREFIX.
     */
    static final String PLAYLIST_MANAGER_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.cyrevik.samir_albashiri.PlaylistManager.extra.";
    static final String PLAYLIST_MANAGER_ACTION_LOAD
            = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    static final String PLAYLIST_MANAGER_ACTION_EXPAND
            = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    static final String PLAYLIST_MANAGER_ACTION_SAVE
            = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    static final String PLAYLIST_MANAGER_ACTION_CANCEL
            = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_STATUS
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS
            = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Used when a LOAD intent has no max-age extra: 86,400,000 ms is 24 hours. A max age of 0 or
     * less turns the age check in loadPlaylist off.
     */
    static final long PLAYLIST_MANAGER_MAX_AGE_MILLISECS_DEFAULT = 86400000L;
    static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED
            = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED
            = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED
            = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED
            = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String PLAYLIST_MANAGER_BROADCAST_ERROR
            = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Written on the worker thread by the EXPAND branch and read on the main thread, where a
     * CANCEL or onDestroy may call cancel on it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand and not cleared in this class; the LOAD and EXPAND branches check
     * it.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast read it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by every instance of the service in the process. LOAD and EXPAND replace it on
     * success, EXPAND and SAVE read it, and other classes reach it through the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a LOAD intent with a max age of 0, which skips the age check in loadPlaylist, so a
     * file loaded this way is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(
                Audio24596_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD,
                null, context, Audio24596_PlaylistManager.class);
        intent.putExtra(Audio24596_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio24596_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio24596_PlaylistManager() {
        super("Audio24596_PlaylistManager");
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or throws; each case
     * except cancel also records a status (a FAILED read ERROR_LOADING, so LOADING never stays).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        // Assigned to the field before reading, so a CANCEL arriving on the main thread can mark
        // this same object cancelled mid-read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus status1;
        try {
            // Taken before the read so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, playlistFilename );
            // A cancelled read returns without setting a status; onHandleIntent then sees the
            // cancel and records CANCELLED_LOADING.
            if (playlistFile.isCancelled()) {
                return null;
            }
            if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with the default max age of 86,400,000 and a file stamped 90,000,000 ms
            // ago, the age exceeds the limit and the result is STALE. A timestamp in the future
            // gives a negative age, which is also STALE.
            long ageMilliSecs = now - playlistFile.timestamp;
            if ( maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) ) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set before AudioService is told; currentPlaylist is replaced later, by
            // onHandleIntent.
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException must be caught before IOException because it is a subclass; a
            // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            status1 = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status1 = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status1);
        // playlist is still null here, so each exception path returns null.
        return playlist;
    }

    /**
     * Writes the playlist to an app-private file of that name, replacing any earlier contents, and
     * reports SAVED or ERROR_SAVING through both status and broadcast. A null playlist, or a null
     * or empty name, fails at once with ERROR_SAVING and an error broadcast, and no file is
     * opened.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        PlaylistStatus status1;
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename) ) {
            status1 = PlaylistStatus.ERROR_SAVING;
            setStatus(status1);
            broadcastError(playlistFilename, null);
            return;
        }
        // SAVING is set before the write, so onDestroy leaves the file state alone and
        // isSavingOrExpanding reports true while it runs.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            // The state moves from WRITING to DONE or FAILED; onDestroy cancels only a file that
            // is still READING or WRITING.
            playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;


            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(playlistFilename, MODE_PRIVATE)));
                playlistFile.write(dos);
                playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
            } catch (IOException e1) {
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                throw e1;
            } finally {
                // flush and close run even after a write error, and close even after a flush
                // error; a flush or close failure is rethrown and reported below as ERROR_SAVING.
                if (dos != null) {
                    try {
                        dos.flush();
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only after the write, the flush and the close have all succeeded.
            status1 = PlaylistStatus.SAVED;
            setStatus(status1);

            // The SAVED broadcast carries only the file name, with no status or playlist id.
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
            localBroadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            status1 = PlaylistStatus.ERROR_SAVING;
            setStatus(status1);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Updates the field first, then stores the enum name under the key STATUS with commit, which
     * writes synchronously, so a static check in another component sees the new value once this
     * returns. If the preferences or the editor are null, only the field changes.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(Audio24596_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs  == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * Reads the status stored by setStatus, or UNKNOWN if none was stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(Audio24596_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status1 = PlaylistStatus.valueOf(sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
        }
        return status1;
    }

    /**
     * True while the stored status says a LOAD or EXPAND job is under way; only the persisted
     * value is consulted, not the field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusFromPrefs = readStoredStatus(context);
        return ( PlaylistStatus.LOADING == statusFromPrefs || PlaylistStatus.EXPANDING == statusFromPrefs);
    }

    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding, because an EXPAND may end in a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusFromPrefs = readStoredStatus(context);
        return ( PlaylistStatus.SAVING == statusFromPrefs || PlaylistStatus.EXPANDING == statusFromPrefs);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus statusFromPrefs = readStoredStatus(context);
        return ( PlaylistStatus.EXPANDING == statusFromPrefs );
    }

    /**
     * Sends ERROR with the current status field, so callers must call setStatus before this. The
     * file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio24596_PlaylistManager.currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so each one stays local to the
        // app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
     * takes effect while the worker is still busy with an earlier job, instead of waiting its
     * turn. The cancel intent is still passed to super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is marked CANCELLED, except while the status is
        // SAVING, so a save under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                ( playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
                        playlistFile.state == Playlist.PlaylistFile.FileState.WRITING )) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Only a builder that is still PENDING or RUNNING is cancelled; one that has finished
        // keeps its state.
        if (builder != null &&
                ( builder.state == Playlist.PlaylistBuilder.BuilderSourceType.PENDING ||
                        builder.state == Playlist.PlaylistBuilder.BuilderSourceType.RUNNING )) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread once for each queued intent, in arrival order. Each branch sets
     * its in-progress status first, so the static checks report it while the job runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A missing max-age extra falls back to the one-day default; createLoadIntent
                // sends 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MANAGER_MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty name fails with ERROR_LOADING before any file is touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked before the null result, so a cancelled read is reported as
                // CANCELLED_LOADING through an error broadcast rather than as NOT_LOADED.
                if ( cancelRequested ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (builder != null && builder.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
                // is sent along with the file name.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the current playlist, so it needs an earlier LOAD or
                // setCurrentPlaylist.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // A missing resource-id extra stays 0, and getStringArray(0) then throws
                // Resources.NotFoundException, which is not caught here.
                final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Saving needs both the flag and a file name that is not empty. A null name with
                // the flag set still reaches savePlaylist, which answers with ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                        false));
                Playlist expandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building, so a CANCEL on the main thread can
                        // call cancel on this builder.
                        builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (builder != null) {
                            String[] urls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesArr = res.getStringArray(trackTypesResId);
                            // The builder takes the source's id, title, author, description,
                            // category and language, and the tracks are added from the four
                            // resource arrays in the order files, titles, descriptions, track
                            // types.
                            builder.author = sourcePlaylist.author;
                            builder.description = sourcePlaylist.description;
                            builder.category = sourcePlaylist.category;
                            builder.language = sourcePlaylist.language;
                            expandedPlaylist = builder.addTracks(urls, titles, descriptions, trackTypesArr).build();
                        }
                    }
                }
                // A cancelled builder takes precedence over any playlist that build returned.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces currentPlaylist before the broadcast, so a later SAVE writes
                        // the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast and sends its own SAVED or error
                    // broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            }

            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
