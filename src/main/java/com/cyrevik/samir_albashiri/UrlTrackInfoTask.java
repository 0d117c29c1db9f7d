/*
 * Plugs a URL into TagTask: doInBackground passes it here as the retriever's source, with an empty
 * header map, and a failed read reports null tags.
 */
package com.cyrevik.samir_albashiri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track; execute(url). */
final class UrlTrackInfoTask extends TrackInfoTask.TagTask<String> {

    UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
