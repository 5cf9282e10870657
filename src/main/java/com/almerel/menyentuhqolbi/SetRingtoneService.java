/*
 * Handles requests one at a time on the IntentService worker thread. It opens the track from
 * assets (under the folder extra) or over HTTP, copies it into the public alarms, notifications or
 * ringtones directory according to the type, registers the copy in MediaStore with flags for that
 * type, and makes the inserted row the default sound of that type. The outcome goes back to the
 * screen as a single local broadcast, BROADCAST_RINGTONE_SET or BROADCAST_ERROR, with
 * CATEGORY_DEFAULT.
 */
package com.almerel.menyentuhqolbi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Copies a track to the public folder for its kind of sound and makes it the default ringtone,
// notification sound or alarm.
public class SetRingtoneService extends IntentService {
    final static String EXTRA_AUDIO_ITEM = "com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_ITEM";
    final static String EXTRA_AUDIO_FOLDER = "com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_FOLDER";
    final static String EXTRA_RINGTONE_TYPE = "com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_TYPE";
    final static String BROADCAST_RINGTONE_SET = "com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_SET";
    final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Values are RingtoneManager TYPE_* constants; a missing extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as an error, and only a non-null insert result switches it to success.
        String action = BROADCAST_ERROR;
        File file = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            } else {
                // An HTTP error status makes getInputStream throw IOException, which leads to the
                // error broadcast.
                HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
                in = connection.getInputStream();
            }
            // Any type other than alarm or notification goes to the ringtones directory.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the directory cannot be made, the
            // FileOutputStream constructor throws.
            dir.mkdirs();
            // The copy is named after the URL's last segment, so "tausiyah.wav" becomes
            // tausiyah.wav in the chosen directory, and a second copy with that name overwrites
            // the first.
            file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            try {
                // copy closes the output stream itself; the input is closed here.
                copy(in, new FileOutputStream(file));
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension MimeTypeMap does not know gives a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null result means the row was not added: the error broadcast goes out, but the
            // copied file stays.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            // Removes a partial copy; file is still null when the failure came before it was
            // named.
            if (file != null)
                file.delete();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
