package com.cyrevik.samir_albashiri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups, so one field can hold and cancel any of them. Results reach
 * the listener on the main thread, and not at all once the task is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /** Reads a track's tags from the source the subclass hands to the retriever. */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, TrackInfo> {
        private final TrackInfoCallback callback;

        TagTask(TrackInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * Spreads the TrackInfo into four strings for listeners that take them separately.
         */
        TagTask(final Listener listener) {
            this(new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    listener.onTrackInfoLoaded(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year);
                }
            });
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        protected final TrackInfo doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read. execute() with no argument throws here and, as a
                // RuntimeException, reports empty tags.
                setDataSource(retriever, sources[0]);
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (IOException | RuntimeException e) {
                // An unreadable source still reports, with no tags.
                return new TrackInfo(null, null, null, null);
            } finally {
                try {
                    // Newer SDKs declare release as throwing IOException. It runs even when
                    // reading failed.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected final void onPostExecute(TrackInfo trackInfo) {
            callback.onTrackInfo(trackInfo);
        }
    }
}
