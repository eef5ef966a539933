/*
 * Copies one audio track, from the app's assets or from a URL, into the public alarms,
 * notifications or ringtones folder, registers it in the media store and makes it the default
 * sound of the requested type. Each request is an intent whose extras are named with PREFIX,
 * handled on the IntentService worker thread. Before Android Q the file is written to its path
 * first and then inserted; from Q on, the media store creates the entry and the bytes are written
 * through its content uri. The outcome is reported as a local broadcast.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Sets a track as the default ringtone, notification or alarm sound (RingtoneManager type 1, 2 or 4).
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev391844.app389807.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to the ringtone type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as the error action and is switched only after the insert returns a
        // uri, so an IOException or a null uri reports ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any type other than alarm or notification, including combined values, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last segment, e.g. "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // A non-empty folder is put before an asset path, e.g. folder "Audio" and uri
            // "bell.mp3" open "Audio/bell.mp3"; non-asset items open item.uri as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The MIME type comes from the file extension; an unknown extension stores null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                String selection = MediaStore.MediaColumns.DATA + "=?";
                String[] selectionArgs = {file.getAbsolutePath()};
                boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                if (scopedStorage) {
                    // The media store makes the file; the track is written through its uri.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    // From Q on, earlier rows are matched by relative path and display name
                    // instead of by the DATA path.
                    selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                    selectionArgs = new String[]{directory + "/", name};
                } else
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

                // One row per file: drop the row (and file) of an earlier copy.
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // A null cursor skips the deletion; the cursor is closed only after every matching
                // row is deleted.
                Cursor rows = getContentResolver().query(table, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
                if (rows != null) {
                    while (rows.moveToNext())
                        getContentResolver().delete(ContentUris.withAppendedId(table, rows.getLong(0)), null, null);
                    rows.close();
                }
                // Before Q the file must exist at its path before the row that points to it is
                // inserted; mkdirs creates a missing public folder.
                if (!scopedStorage) {
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                }
                Uri uri = getContentResolver().insert(table, values);
                if (uri != null) {
                    // From Q on, the input is read only here, after the row exists, and only when
                    // the insert succeeded.
                    if (scopedStorage)
                        copy(in, getContentResolver().openOutputStream(uri));
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result.setAction(PREFIX + "RINGTONE_SET");
                }
            } finally {
                // The input is closed on every path; copy closes the output itself.
                in.close();
            }
        } catch (IOException e) {
            // The error is only logged, so the ERROR reply goes out.
            e.printStackTrace();
        }
        // Sent after the try, so success and IOException both produce exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Closes the output but leaves the input to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The loop stops at the end of the stream, where read returns -1.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
