package com.cyrevik.samir_albashiri;

/**
 * A Shoutcast server's status line from its 7.html page:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class ShoutcastInfo {
    /**
     * Six zero counts and an empty title, built once so empty() always returns the same instance.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] values, String songTitle) {
        currentListeners = values[0];
        streamStatus = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /** The one "no station data" instance; callers compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** Null when the body is not a 7.html status line. */
    static ShoutcastInfo parse(String body) {
        // The song title is everything after the sixth comma, commas included.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means no title column, or a body that is not a status line.
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A non-integer count, an empty field included, rejects the whole line.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // For example, "<body>3,1,10,100,5,128,Artist - A, B</body>" gives 3 current listeners,
        // bitrate 128 and the title "Artist - A, B".
        return new ShoutcastInfo(values, fields[6].trim());
    }
}
