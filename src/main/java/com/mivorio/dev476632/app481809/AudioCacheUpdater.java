/*
 * Marks one entry of a cache map file as downloaded. For SET_DOWNLOADED it loads the map named by
 * the AUDIO_CACHE_FILENAME extra, sets the KEY entry's path, downloaded flag and DOWNLOADED state,
 * and saves the map back to the same file. The work runs on the IntentService worker thread.
 * Meanwhile, onStartCommand on the main thread raises a foreground notification on Android O and
 * later and handles CANCEL by cancelling the signal kept in task. Load and save each get a fresh
 * CancellationSignal, and each outcome goes out as a SAVED, CANCELLED or ERROR local broadcast
 * carrying the request's extras.
 */
package com.mivorio.dev476632.app481809;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    private boolean foreground;
    /**
     * Holds the signal of whichever step, load or save, is running, so a cancel from
     * onStartCommand or onDestroy reaches it. It is cleared after a load ends, after an I/O error
     * and after a save that was not cancelled.
     */
    private Cancelable task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * Used when the load or the save was cancelled; the request's extras are copied so receivers
     * can match the broadcast to its request.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Copies extras only when the request has some; it reports a missing extra as well as a load
     * or save failure.
     */
    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each early exit breaks out of this labelled block, so every path still reaches the
        // foreground cleanup at the end of the method.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app481809.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String sourceFilename = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.AUDIO_CACHE_FILENAME");
                // The three extras are checked in order, and the first that is missing or has
                // length 0 ends the request with ERROR before any file is read.
                if (null == sourceFilename || sourceFilename.length() == 0) {
                    sendError(intent);
                    break handling;
                }
                String key = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.KEY");
                if (key == null || key.length() == 0) {
                    sendError(intent);
                    break handling;
                }

                String path = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.PATH");
                if (path == null || path.length() == 0) {
                    sendError(intent);
                    break handling;
                }

                // The map is built fresh and filled from the file named by the request, so the
                // update starts from what is stored there.
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                // onDestroy may clear the field meanwhile, so each step keeps its own signal.
                Cancelable loading = task = new CancellationSignal();
                try {
                    audioCacheMap.load(this, sourceFilename, loading);
                    // The signal is checked after load returns; if it is set, the request ends
                    // with CANCELLED and the map is neither changed nor saved.
                    if (loading.isCancelled()) {
                        sendCancelled(intent);
                        task = null;
                        break handling;
                    }
                    task = null;
                } catch (FileNotFoundException e) {
                    // Ignore.
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    task = null;
                    break handling;
                }
                // A FileNotFoundException from load is not an error: control falls through to here
                // with the freshly built map, and the save below writes the file from it.
                audioCacheMap.setPath(key, path);
                audioCacheMap.setDownloaded(key, true);
                audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                // Save updated cache map.
                if (null == sourceFilename || sourceFilename.length() == 0) {
                    sendError(intent);
                } else {
                    try {
                        // A second signal replaces the load's signal, so a CANCEL that arrives now
                        // stops the save instead.
                        Cancelable saving = task = new CancellationSignal();
                        audioCacheMap.save(this, sourceFilename, saving);
                        if (saving.isCancelled()) {
                            sendCancelled(intent);
                        } else {
                            task = null;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.SAVED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                broadcastIntent.putExtras(intent.getExtras());
                            }
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Leaves the block after SAVED or CANCELLED, which skips the ERROR below;
                        // only an IOException from save falls through to it.
                        break handling;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sendError(intent);
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
        // Reached by every path, including invalid and CANCEL requests; it removes the
        // notification that onStartCommand started.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On Android O and later, each start request, CANCEL included, enters the foreground
            // before its work is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                // Built from the class name, while onHandleIntent compares literal strings; both
                // give com.mivorio.dev476632.app481809.AudioCacheUpdater.action.CANCEL only while
                // the class keeps this name and package.
                if (action.equals(AudioCacheUpdater.class.getName() + ".action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    // stopSelf with no start id ends the service even with requests still queued;
                    // onDestroy then cancels the current step.
                    stopSelf();
                }
            }
        }
        // CANCEL is still queued and reaches onHandleIntent, which does nothing for it beyond the
        // foreground cleanup.
        return super.onStartCommand(intent, flags, startId);
    }
}
