package com.cyrevik.samir_albashiri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android system's and the device's part under Robolectric: creates the services the app binds
 * or starts, hands started services their intents, and gives the media player and the metadata
 * retriever what a device's decoder would read from a source.
 */
final class Host {

    /**
     * Duration every source reports unless media() gave it its own info. With the 100 ms
     * preparation below, a track ends 2100 ms after it is opened.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * One controller per service class, so binding and every started intent reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    /**
     * Shared by all services and only ever increased, so no two start commands carry the same id.
     */
    private int startId;

    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();

    Host() {
        // A fresh process: the support library's LocalBroadcastManager is a static the sandbox keeps,
        // and would still hold the receivers of an earlier test's screens.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Asked for each source the player opens. An unregistered source gets a new default info
        // each time, so nothing scheduled on one lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100)));
        // An asset's descriptor is named by its offset in the apk, so its tags can be registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Created and bound here, before any screen starts, so a bind with one of these actions
        // already finds its binder.
        bindable(AudioService.class, "com.cyrevik.samir_albashiri.audio.action.START", "com.cyrevik.samir_albashiri.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.cyrevik.samir_albashiri.AudioCache.action.START");
    }

    /**
     * The cast holds because each controller is stored under the class it was built from.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once; later calls reuse that instance.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Binds the app's intents with these actions to one running instance of the service. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // onBind runs once, and every action gets that same binder.
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
    }

    /** Registers the tags a device would read from a bundled asset. */
    void tags(String assetPath, int key, String value) throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(source(assetPath), key, value);
    }

    /** The source the player and the retriever see for a bundled asset. */
    DataSource source(String assetPath) throws IOException {
        // The descriptor is closed on return. The source is named by the asset's offset, so
        // opening the same asset again yields an equal key.
        try (AssetFileDescriptor fd = app.getAssets().openFd(assetPath)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Gives a bundled asset its own media info (e.g. to schedule an error in it) and returns it. */
    ShadowMediaPlayer.MediaInfo media(String assetPath) throws IOException {
        // Must be registered before the player opens the asset, since the provider is asked at
        // that point.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100);
        media.put(source(assetPath), info);
        return info;
    }

    /** Runs the main looper, started services and background work until all is quiet. */
    void settle() {
        // Counts rounds in a row with no started service. Five quiet rounds of 20 ms end the wait,
        // and the 10 s limit ends it even if services keep starting.
        int quiet = 0;
        long end = System.currentTimeMillis() + 10000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // Runs only what is due now; delayed tasks wait for advance().
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                quiet = 0;
            } else {
                quiet++;
                // Gives worker threads time to post their results to the main looper.
                sleep(20);
            }
        }
    }

    /** Lets the given time pass on the main looper, then settles. */
    void advance(long millis) {
        // Moves the looper clock and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    private void deliver(Intent intent) {
        try {
            // Only explicit intents can be delivered, because the component names the class to
            // start.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            service(type.asSubclass(Service.class));
            // Flags are 0, and the start id is one higher than any before.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Managed dialogs as Android runs them (robolectric.properties names this shadow for all tests):
     * onPrepareDialog on every showDialog, removeDialog dismisses, and they are saved with the
     * activity's state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own code rather than a shadow's, so the framework's
            // managed-dialog handling runs.
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }
    }
}
