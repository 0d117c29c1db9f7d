/*
 * Checks under Robolectric that the package's launcher intent names Audio24596 and that, once it
 * is set up and the host settled, the activity is titled "Audio" and its recycler shows one row
 * per entry of Audio24596_track_titles, in the same order.
 */
package com.cyrevik.samir_albashiri;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherIntentStartsTheListOfBundledTracks() {
        Host host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audio24596.class.getName(), launcher.getComponent().getClassName());
        Audio24596 activity = Robolectric.buildActivity(Audio24596.class, launcher).setup().get();
        host.settle();

        assertEquals("Audio", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio24596_track_titles);
        // getChildCount counts only rows laid out, so this holds only while every bundled title
        // fits on the screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
    }
}
