/*
 * Each intent is handled in turn by onHandleIntent, which passes the item, asset folder and sound
 * type to setSound and broadcasts the outcome. setSound maps the type to a shared folder and opens
 * the source through open. It then describes the file for the media store and writes the copy. On
 * Android Q and later the media store provides the output stream; on older versions the file is
 * written directly. Finally it makes the new entry the default sound. Any exception along the way
 * turns into ERROR.
 */
package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.content.ContentResolver;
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
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of its type. Reports RINGTONE_SET or ERROR as a
 * local broadcast. A bundled asset is read from the playlist folder and a remote file from the
 * audio cache; a remote file that is not downloaded yet, or a live stream, gives ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * RINGTONE_TYPE holds a RingtoneManager TYPE_ constant and defaults to TYPE_RINGTONE.
     * AUDIO_FOLDER is the asset folder that prefixes an asset's uri.
     */
    static final String AUDIO_ITEM = "com.bravenix.india.momohabbatein.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.bravenix.india.momohabbatein.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.bravenix.india.momohabbatein.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // set stays false when setSound throws, so the broadcast is then ERROR.
        boolean set = false;
        try {
            set = intent != null && setSound(intent.<AudioItem>getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // Because the result carries CATEGORY_DEFAULT, a receiver's filter must list that category
        // to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone, notification or alarm, such as TYPE_ALL, gives no folder
        // and therefore false.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (item == null || item.uri == null || directory == null) {
            return false;
        }
        // open gives null for a downloadable item that is not in the cache yet.
        InputStream in = open(item, folder);
        if (in == null) {
            return false;
        }
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) {
                name = "sound";
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            // "tone.mp3" gives "mp3" and from it a MIME type; a name with an unknown or missing
            // extension leaves the column unset.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly one of the three flags is true, matching the chosen folder; IS_MUSIC is
            // false so the copy is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri soundUri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                soundUri = resolver.insert(table, values);
                // A failed insert leaves out null, which returns false below.
                out = soundUri != null ? resolver.openOutputStream(soundUri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Fails only when the folder is missing and cannot be created.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // A row left by an earlier copy of the same file is replaced.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                soundUri = resolver.insert(table, values);
                // The file is opened only after its row exists. FileOutputStream truncates a file
                // of the same name left by an earlier copy.
                out = soundUri != null ? new FileOutputStream(path) : null;
            }
            if (out == null) {
                return false;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed before the uri becomes the default sound, so the copy is
                // complete by then.
                out.close();
            }
            // This writes a system setting; if the app lacks that permission, the
            // SecurityException thrown here becomes ERROR in onHandleIntent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            return true;
        } finally {
            // The source is closed on every path after it was opened, including the early false
            // returns.
            in.close();
        }
    }

    /**
     * Picks the source by item kind. An asset with folder "sounds" and uri "a.mp3" opens
     * "sounds/a.mp3", and a null or empty folder opens the uri alone. A downloadable item is read
     * only from its cached file. Any other uri is opened as a file path; if it is not one, the
     * resulting FileNotFoundException ends in ERROR.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        }
        if (item.isDownloadable()) {
            AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
            if (cache == null || !cache.isCached(item.uri)) {
                return null;
            }
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new FileInputStream(item.uri);
    }
}
