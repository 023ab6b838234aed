/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and sound type from extras. copy writes the audio into shared media storage and returns
 * its MediaStore URI, which is then set as the system default for that type. Any IOException or
 * RuntimeException from copying or setting becomes an ERROR broadcast instead. Callers learn the
 * outcome only through LocalBroadcastManager.
 */
package com.prineRo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): the asset from AUDIO_FOLDER, or a remote track's downloaded file, is copied to the
 * matching public folder through MediaStore and set as the default; RINGTONE_SET (with its
 * RINGTONE_URI) or ERROR (with its ERROR_MESSAGE) is broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.prineRo.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = copy(item, folder, type);
            // Setting a default needs the system write-settings permission. A SecurityException
            // from it is caught below as a RuntimeException and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // getMessage can be null, so ERROR_MESSAGE may be absent from the result.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match the
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 MediaStore writes the file itself, into the folder's RELATIVE_PATH; before
     * that the file is copied there and MediaStore is told where it is.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            name = item.url.substring(item.url.lastIndexOf('/') + 1);
        } else {
            // A remote track needs a cached download. An empty or vanished path gives the
            // not-downloaded error naming the title.
            String path = AudioCacheMap.shared().isCached(item.url) ? AudioCacheMap.shared().getPath(item.url) : "";
            if (path.length() == 0 || !new File(path).exists())
                throw new IOException(getString(R.string.unable_to_set_not_downloaded, item.title));
            in = new FileInputStream(path);
            name = new File(path).getName();
        }
        // TYPE_ALARM and TYPE_NOTIFICATION pick their own folders. Every other type, TYPE_RINGTONE
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types, exactly one role flag is true and the music flag is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10, MediaStore creates the file under this relative path, and the
                // stream opened on the returned URI fills it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Android 10, the file is written here first and its absolute path is
                // recorded in DATA before the insert.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Unable to create " + dir);
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Either insert or openOutputStream can return null; both cases are reported with the
            // unable-to-set message naming the title.
            if (uri == null || out == null)
                throw new IOException(getString(R.string.unable_to_set_sound, item.title));
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            // The source stream is closed whatever happens after it was opened.
            in.close();
        }
        return uri;
    }
}
