/*
 * Launches whatever activity the launcher intent names and prints what it shows, so a run can be
 * read without assertions: the toolbar title, each laid-out row with the current one flagged, the
 * visibility of each control, the track title and its times. It then draws the whole window into a
 * bitmap and writes it as a PNG. Native graphics mode makes the drawing real, and the fixed 360 by
 * 640dp screen keeps its size and the set of laid-out rows the same from run to run.
 */
package com.cyrevik.samir_albashiri;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher intent, prints what its screen shows and saves a screenshot to
 * target/screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class comes from the launcher intent's component, so the test follows whichever
        // activity the manifest makes the launcher; asSubclass throws ClassCastException if it is
        // not an Activity.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        host.settle();

        System.out.println("Screen: " + screen.getSimpleName());
        System.out.println("Toolbar title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows below the screen are
        // not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + (row.isActivated() ? " (current)" : "") + ": " + texts(row));
        }
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : controls) {
            View control = activity.findViewById(id);
            System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": "
                    + (control.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        System.out.println("Track title: " + texts(activity.findViewById(R.id.track_title)));
        System.out.println("Time: " + texts(activity.findViewById(R.id.time_current)) + " / " + texts(activity.findViewById(R.id.time_total)));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup has already measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which must already contain a target
        // folder or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Collects text depth first: a TextView gives its text, a group joins its children's non-empty
     * texts with " | ", and any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
