/*
 * Fills the activity's track-info fields from an AudioItem and a lookup result, then shows dialog
 * 2. It first closes dialog 3 and clears the old state. A null TrackInfo leaves artist, album and
 * year empty; title and description come from the item, and the Shoutcast field is cleared.
 */
package com.cyrevik.samir_albashiri;

final class AudioActivityTrackInfoListener implements TrackInfoCallback {
	final Audio24596 activity;
	final AudioItem item;
  AudioActivityTrackInfoListener(Audio24596 activity, AudioItem item)
    {
    this.activity = activity;
    this.item = item;
    }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfoState();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = ""; 
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();    
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2); 
  }
  
}
