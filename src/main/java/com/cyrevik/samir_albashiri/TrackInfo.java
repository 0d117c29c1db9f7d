package com.cyrevik.samir_albashiri;

/** The tags a track info lookup read; a field is null when the track has no such tag. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    /**
     * The year is kept as the raw tag text, not as a number.
     */
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
