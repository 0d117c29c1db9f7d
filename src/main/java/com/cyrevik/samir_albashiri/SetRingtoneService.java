/*
 * The work runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads
 * the item, asset folder and sound type from the intent extras, and setSound picks the target
 * folder. setSound then has copyTrack fill the file from an asset or over HTTP, registers the file
 * with the media store and sets it as the default for the type. Any IOException or
 * SecurityException along that path, or a refused insert, ends as the ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.cyrevik.samir_albashiri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public folder of its sound type, adds it to the media store and makes
 * it the default ringtone, notification or alarm sound, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys for the request; RINGTONE_SET and ERROR below are the action names of the reply
     * broadcast.
     */
    public static final String AUDIO_ITEM = "com.cyrevik.samir_albashiri.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.cyrevik.samir_albashiri.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.cyrevik.samir_albashiri.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.cyrevik.samir_albashiri.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cyrevik.samir_albashiri.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false when setSound throws, so a caught failure is broadcast as ERROR.
        boolean set = false;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // An intent's categories must all appear in a receiver's filter, so only filters that add
        // CATEGORY_DEFAULT receive this reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The copy keeps the track's own file name: "tones/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + item.uri);
        }
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other type,
        // TYPE_RINGTONE included, goes to Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // The result is not checked; if the folder cannot be made, opening the output file fails
        // and that IOException is reported.
        directory.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File file = new File(directory, name);
        try {
            copyTrack(item, folder, file);
        } catch (IOException e) {
            // No half-written file is left for the system's sound pickers.
            file.delete();
            throw e;
        }

        String path = file.getAbsolutePath();
        // "Bell.MP3" gives the extension "mp3" and so "audio/mpeg"; a name with no dot, or an
        // extension the map does not know, also falls back to "audio/mpeg".
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the requested type is set, so the sound is marked for that one
        // picker and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert leaves the copied file in place and is broadcast as ERROR.
        if (soundUri == null) {
            return false;
        }
        // A SecurityException from here is caught in onHandleIntent and also reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /** Copies the asset <folder>/<uri>, or downloads a remote track. */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        // Stays null for assets, so the finally below disconnects only downloads.
        HttpURLConnection connection = null;
        InputStream in;
        // With folder "tones" and uri "bell.mp3" the asset path is "tones/bell.mp3"; a null or
        // empty folder uses the uri alone.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Each timeout is 10 seconds; a stalled server ends in an IOException and the partial
            // file is deleted by setSound.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Reading the response code makes the connection, so a refused connection fails here.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The try/finally below starts only once a stream is open, so this path must
                // disconnect by itself.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // The input is closed even if opening or writing the output file fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
