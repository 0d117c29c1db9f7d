package com.cyrevik.samir_albashiri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; execute(assetFileDescriptor), which the task closes. */
final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            // The descriptor can cover a whole package file, so offset and length mark where the
            // asset lies within it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The retriever no longer needs the descriptor once setDataSource has returned.
            fd.close();
        }
    }
}
