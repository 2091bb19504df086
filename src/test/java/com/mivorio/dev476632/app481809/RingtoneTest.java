/*
 * Tests SetRingtoneService. The service is started with an AudioItem and a ringtone type and
 * reports back by local broadcast, either RINGTONE_SET with the new sound's uri or ERROR with a
 * message. Before each test, an in-memory content provider is registered under the media store
 * authority. It keeps rows by id and opens each row's file, so the service's insert, delete and
 * file reads work under Robolectric.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

public class RingtoneTest extends AppTest {
    /**
     * Prefix shared by the service's action and extra names.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app481809.SetRingtoneService.";

    /** The system's media store, as far as the service uses it: rows by id, each with its file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows, keyed by the id that insert hands out.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the row count, so the first insert gets 1 and the second gets 2.
            long id = rows.size() + 1;
            rows.put(id, values);
            // Returns the collection uri with the id appended; openFile parses the id back out of
            // it.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            // Ignores the selection string and removes every row whose DATA column equals the
            // first argument, then returns how many rows went.
            rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file path stored in the row's DATA column, read-only.
            File file = new File(rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Query and update do nothing here: they return null and 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void installMediaStore() {
        // Registered before each test so calls the content resolver makes to the media store land
        // in this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Registers for both outcomes before starting the service so no broadcast is missed, settles
     * the host, and returns the broadcasts in the order they came.
     */
    private List<Intent> setSound(AudioItem item, int type) {
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter lists every category the intent carries, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.settle();
        return results;
    }

    @Test
    public void aServedTrackBecomesTheNotificationSound() {
        AudioItem.Builder episode = new AudioItem.Builder();
        episode.url = EPISODE_1;
        episode.title = "Episode 1";
        // The test checks that type 2 ends up in the system's notification sound setting.
        List<Intent> results = setSound(episode.build(), 2);
        // Uses the error message extra as the assertion message, so a failure shows why the
        // service reported an error.
        assertEquals(results.get(0).getStringExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", results.get(0).getAction());
        Uri sound = results.get(0).getParcelableExtra(PREFIX + "RINGTONE_URI");
        assertEquals(sound.toString(), Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // The served episode is copied into the public notifications folder, and the assert
        // expects 4096 bytes there.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode1.mp3");
        assertEquals(4096, copy.length());
    }

    @Test
    public void aTrackThatCantBeReadEndsInError() {
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.url = "/no/such/file.mp3";
        missing.type = AudioItem.Type.FILE;
        // A FILE item whose path does not exist must end in ERROR, with a message that names the
        // file.
        List<Intent> results = setSound(missing.build(), 4);
        assertEquals(PREFIX + "ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE").contains("file.mp3"));
    }
}
