/*
 * Saves one AudioCacheMap to its file on the IntentService worker thread and reports the result as
 * a local broadcast. Each start request first passes through onStartCommand on the main thread.
 * There, on Android O and later, the service enters the foreground with a saving notification, and
 * a CANCEL request is handled at once; the intent is then queued for onHandleIntent.
 * onHandleIntent looks up the map for the FILENAME extra through AudioCacheService and saves it
 * under a cancellation signal kept in task. It then broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras copied, and onDestroy cancels any save still running.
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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post to one
     * channel and their foreground notifications replace each other.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile boolean foreground;
    /**
     * Signal of the latest save; cancelling it from the main thread is how CANCEL and onDestroy
     * stop a save that is in progress.
     */
    private volatile Cancelable task;


    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and onStartCommand builds its notification under the
        // same check; creating a channel whose id already exists updates it rather than adding a
        // second.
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
        // Cancelling lets a save still running on the worker thread observe the signal; clearing
        // the field means nothing is left to cancel later.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FILENAME");

        AudioCacheMap audioCacheMap = AudioCacheService.getCache(cacheFilename);
        // A CANCEL request reaches this point only after onStartCommand has already cancelled and
        // stopped the service, so nothing more is done for it here.
        if ((AudioCacheSaver.class.getName() + ".action.CANCEL").equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand.
        } else if (null == audioCacheMap || cacheFilename == null || cacheFilename.length() == 0) {
            // Reached when the filename extra is missing or empty, or when no map is known for it;
            // the extras are copied so receivers can tell which request failed.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            try {
                // onDestroy may clear the field meanwhile, so the save keeps its own signal.
                Cancelable saving = task = new CancellationSignal();
                audioCacheMap.save(this, cacheFilename, saving);
                // The signal is checked after save returns: if it is set the result is CANCELLED,
                // otherwise SAVED.
                if (saving.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    // Class name plus suffix gives
                    // com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.SAVED; receivers
                    // must match this exact action with CATEGORY_DEFAULT.
                    broadcastIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                // An I/O failure gets the same ERROR action as a bad request, so receivers cannot
                // tell the two apart by action alone.
                e.printStackTrace();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        // Runs after every branch, CANCEL included; passing true also removes the notification.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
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
                if (action.equals(AudioCacheSaver.class.getName() + ".action.CANCEL")) {
                    if (task != null) {
                        // The worker thread holds its own reference to this signal, so it sees the
                        // cancellation even if onDestroy clears the field.
                        task.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    // stopSelf with no start id ends the service whatever requests are still
                    // queued; onDestroy then runs and cancels task again.
                    stopSelf();
                }
            }
        }
        // The intent, CANCEL included, is still queued for onHandleIntent, which passes CANCEL
        // over.
        return super.onStartCommand(intent, flags, startId);
    }
}
