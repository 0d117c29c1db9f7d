/*
 * Reads the streaming mode stored under "streaming_mode" in default shared preferences; STREAM
 * when unset, and valueOf throws on an unknown name.
 */
package com.cyrevik.samir_albashiri;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamingMode getStreamingMode(Context context) {
        return StreamingMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("streaming_mode", StreamingMode.STREAM.name()));
    }
}
