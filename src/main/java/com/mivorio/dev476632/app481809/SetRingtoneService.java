/*
 * An IntentService handles each request one at a time on its worker thread. onHandleIntent reads
 * the item, asset folder and sound type from the extras, copyTrack fills the destination file, and
 * the media store row and the system default are then set. Every failure, including a missing
 * item, an I/O error or a runtime exception, becomes a local ERROR broadcast that carries the item
 * and the message. A caller learns the outcome only by listening for RINGTONE_SET or ERROR.
 */
package com.mivorio.dev476632.app481809;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone (1), notification sound (2) or alarm (4): copies it to the
 * shared folder of that kind of sound, adds it to the media store and makes it the default, then
 * broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and broadcast action here is this prefix plus a suffix, so senders and
     * receivers must build exactly the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app481809.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the ringtone type is used; the directory choice below files any
        // value other than notification or alarm under Ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing item or an empty url is thrown as an IOException, so it takes the same
            // ERROR broadcast path as a failed copy.
            if (item == null || item.url.length() == 0) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is guessed from the url, so two tracks whose urls give the same name
            // overwrite each other in the shared folder.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                    URLUtil.guessFileName(item.url, null, null));
            copyTrack(item, folder, file);

            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag that matches type is true, and IS_MUSIC is false for every kind of
            // sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the audio table for the volume the path lies on; the
            // delete and the insert both use that table and the same path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // An earlier copy's entry is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri sound = getContentResolver().insert(table, values);
            // A null insert means the media store did not accept the row; the error message names
            // the track.
            if (sound == null) {
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, item.title));
            }
            // Writing the system default needs permission to change system settings; if that
            // permission is refused, the call throws and the catch sends ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            Intent done = new Intent(PREFIX + "RINGTONE_SET");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(PREFIX + "AUDIO_ITEM", item);
            done.putExtra(PREFIX + "RINGTONE_TYPE", type);
            done.putExtra(PREFIX + "RINGTONE_URI", sound);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(PREFIX + "ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(PREFIX + "AUDIO_ITEM", item);
            // Unlike the other extras, the message extra is keyed outside PREFIX.
            error.putExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /** Copies the asset, the local file or the served file to file. */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        // The mkdirs result is not checked; if the folder cannot be made, opening the output
        // stream throws and the failure is reported as ERROR.
        file.getParentFile().mkdirs();
        if (item.isRemote()) {
            HttpDownloader.downloadToFile(HttpDownloader.openConnection(item.url, "audio/*", null, 30000, 60000), file,
                    new HttpDownloader.DownloadCallback() {
                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }

                        @Override
                        public int getChunkSize() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
            return;
        }
        // When a folder is given, the asset is looked up inside it, e.g. folder "sounds" and url
        // "a.mp3" open asset "sounds/a.mp3". A local file uses the url itself as its path and
        // ignores folder.
        String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        // try-with-resources closes both streams, in reverse order, whether or not the copy
        // finishes.
        try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new FileInputStream(item.url);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
