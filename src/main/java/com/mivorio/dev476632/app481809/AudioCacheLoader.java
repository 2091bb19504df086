/*
 * Loads one cache file per intent on the IntentService worker thread, into a fresh map sized to
 * the default capacity. The map is handed to AudioCacheService only when the load ran to its end.
 * The task field is shared with onDestroy, so destroying the service cancels a running load at its
 * next item check. Each outcome goes out as a broadcast whose action ends in the result name.
 */
package com.mivorio.dev476632.app481809;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache map into AudioCacheService's static caches and answers with a LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only while a load runs, and cleared after it, so onDestroy has something to cancel only
     * mid-load.
     */
    private Cancelable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing or empty name is answered with ERROR before any file is touched.
        if (fileName == null || fileName.length() == 0) {
            send("ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        task = new CancellationSignal();
        try {
            map.load(this, fileName, task);
            // A cancelled load returns without throwing and before it puts any item, so the map is
            // empty and is not published.
            if (task.isCancelled()) {
                send("CANCELLED", intent);
            } else {
                AudioCacheService.putCache(fileName, map);
                send("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            send("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            send("ERROR", intent);
        }
        // Cleared on every path that does not throw, because the failures above are caught.
        task = null;
    }

    private void send(String result, Intent request) {
        // A finished load, for example, sends the class's full name followed by
        // ".broadcast.LOADED".
        Intent broadcastIntent = new Intent(AudioCacheLoader.class.getName() + ".broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the answer to its own request.
        if (request.getExtras() != null) {
            broadcastIntent.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
