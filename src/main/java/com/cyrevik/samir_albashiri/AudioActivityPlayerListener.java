package com.cyrevik.samir_albashiri;

final class AudioActivityPlayerListener implements TrackUrlTask.Listener {
  final Audio24596 activity;
  final AudioItem item;
  AudioActivityPlayerListener(Audio24596 activity1, AudioItem item1)
    {
    activity = activity1;
    item = item1;
    }  
  @Override
  public final void onTrackResult(ShoutcastInfo result) {
      activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onTrackError(String html, int errorCode) {
    // Only error codes -1 and -3 keep the returned html on the activity; every other code is
    // ignored and leaves lastBadHtml as it was.
    switch (errorCode) {
        case -1:
        case -3:
            activity.lastBadHtml = html;
            break;
    }
    
  }
  }
