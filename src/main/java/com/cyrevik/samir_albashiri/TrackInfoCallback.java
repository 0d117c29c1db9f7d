/*
 * Receives the tags a TagTask read, on the main thread, once per finished lookup.
 */
package com.cyrevik.samir_albashiri;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
