/*
 * Closes dialog 3 on the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.cyrevik.samir_albashiri;

import android.widget.Toast;

final class AudioActivityToastRunnable implements Runnable {
final Audio24596 activity;
	    AudioActivityToastRunnable(Audio24596 activity)
	    {
	    this.activity = activity;
	    }
  @Override
  public final void run() {
    activity.removeDialog(3); 
    Toast.makeText(activity,
    R.string.unable_to_get_track_info
    , Toast.LENGTH_LONG).show();                  
  }
}
