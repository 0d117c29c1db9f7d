package com.cyrevik.samir_albashiri;

final class AudioActivityPlayerListener implements TrackUrlTask.Listener {
  final Audio24596 activity;
  final AudioItem item;
  AudioActivityPlayerListener(Audio24596 activity, AudioItem item)
    {
    this.activity = activity;
    this.item = item;
    }  
  @Override
  public final void onTrackResult(ShoutcastInfo result) {
      activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onTrackError(String streamUrl, int errorCode) {
    // Only ERROR_NOT_7_HTML and ERROR_BAD_URL keep the stream URL on the activity; every other
    // code is ignored and leaves lastBad7HtmlUrl as it was.
    switch (errorCode) {
        case TrackUrlTask.ERROR_NOT_7_HTML:
        case TrackUrlTask.ERROR_BAD_URL:
            activity.lastBad7HtmlUrl = streamUrl;
            break;
    }
    
  }
  }
