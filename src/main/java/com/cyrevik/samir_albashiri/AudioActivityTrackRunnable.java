/*
 * Closes dialog 3, then shows dialog 2 with only the AudioItem's title and description, leaving
 * the artist, album, year and Shoutcast fields empty. Unlike AudioActivityTrackInfoListener, it
 * calls prepareTrackInfoDialog before filling the fields.
 */
package com.cyrevik.samir_albashiri;

final class AudioActivityTrackRunnable implements Runnable {
	final Audio24596 activity;
	final AudioItem item;

	    AudioActivityTrackRunnable(Audio24596 activity, AudioItem item)
	    {
	    this.activity = activity;
	    this.item = item;
	    }
  
  @Override
  public final void run() {
          activity.removeDialog(3); 
          activity.clearTrackInfoState();
          activity.prepareTrackInfoDialog();
          activity.trackInfoTitle = item.title;
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
          activity.trackInfoShoutcast = "";
          activity.trackInfoDescription = item.description;
          activity.updateTrackInfoViews(); 
          activity.showingTrackInfo = true;
          activity.showDialog(2); 
  }	  
}
