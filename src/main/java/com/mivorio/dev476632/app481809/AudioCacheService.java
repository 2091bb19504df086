/*
 * Runs an Android service that keeps the audio-file cache state for the app. It holds one current
 * AudioCacheMap and a static table of maps keyed by cache file name. Requests arrive as
 * start-command actions or direct calls through the binder. The service hands the real work to
 * other services: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. It
 * learns their results from local broadcasts, updates the current map, and re-broadcasts its own
 * SAVED, LOADED, DOWNLOADED, ERROR and similar events. A counter of active downloads keeps the
 * service in the foreground until every started download has reported back. Changes are written
 * out only when the last change time is newer than the last save time.
 */
package com.mivorio.dev476632.app481809;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSource over whichever map is current. onCreate must run before any call that
 * broadcasts, because localBroadcastManager is assigned there.
 */
public class AudioCacheService extends Service implements CacheSource {

    /**
     * Actions accepted by onStartCommand. ACTION_START only brings the service up; onStartCommand
     * does no further work for it.
     */
    public static final String ACTION_START = "com.mivorio.dev476632.app481809.AudioCache.action.START";
    public final static String ACTION_DOWNLOAD = "com.mivorio.dev476632.app481809.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev476632.app481809.AudioCache.action.DELETE";
    public final static String ACTION_SAVE_CACHE = "com.mivorio.dev476632.app481809.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev476632.app481809.AudioCache.action.LOAD_CACHE";

    /**
     * Local broadcasts this service sends. Each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app481809.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app481809.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app481809.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev476632.app481809.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev476632.app481809.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app481809.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev476632.app481809.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Public extras, shared with the worker services and with the listeners of this service's
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app481809.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev476632.app481809.extra.MERGE_AND_DELETE";

    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app481809.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev476632.app481809.extra.FILE";
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app481809.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev476632.app481809.extra.TO_PATH";
    public final static String EXTRA_FROM_URI = "com.mivorio.dev476632.app481809.extra.FROM_URI";
    public static final String EXTRA_KEY = "com.mivorio.dev476632.app481809.extra.KEY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE";

    /**
     * Read by the ACTION_SAVE_CACHE branch. When true, the save happens only if hasPendingChanges
     * reports unsaved changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev476632.app481809.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev476632.app481809.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev476632.app481809.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app481809.extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev476632.app481809.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app481809.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app481809.extra.TOTAL_BYTES";
    /**
     * Assigned in onCreate. Every send helper and the status listener depend on it being set.
     */
    LocalBroadcastManager localBroadcastManager;
    private static final String EXTRA_PATH = "com.mivorio.dev476632.app481809.extra.PATH";
    /**
     * Static, so the maps outlive any one service instance. putCache creates it lazily as a
     * ConcurrentHashMap; until then getCache returns null. onDestroy detaches listeners from these
     * maps but keeps the maps.
     */
    private static Map<String, AudioCacheMap> caches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * An empty string means no named cache is selected yet. switchCache sets it as its last step,
     * and the receivers compare reply names against it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSave will not start a second save for the same name. The
     * saver receiver ignores replies for any other name and resets this to an empty string on
     * SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadCache skips a repeat request for the same name. The loader
     * receiver clears it once the reply for that name arrives.
     */
    private String loadingFileName;
    /**
     * Keys of downloads still holding the foreground count. The set is null whenever it is empty:
     * addPendingDownload creates it and removePendingDownload drops it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of a cache to load once the current save ends. Each saver outcome loads it and clears
     * it. loadCache also clears it when asked for the same name.
     */
    private String pendingFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Together with lastChangeTime, drives hasPendingChanges. It is set when a SAVED reply arrives
     * for savingFileName.
     */
    private long lastSaveTime;
    /**
     * Updated by every map status change and by each completed load or merge, so the next
     * saveIfChanged writes the map.
     */
    private long lastChangeTime;
    /**
     * When set, it receives each status change after the local broadcast has been sent.
     */
    private CacheSource.CacheStatusListener externalListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once by each startDownload call that gets past the pending check. Lowered by
     * onDownloadFinished and clamped at zero.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns file-deletion reports from a map into a DELETED broadcast on success, or an ERROR
     * broadcast carrying the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String cacheFileName, String path, boolean success) {
            if (success) {
                sendDeleted(cacheFileName, path);
            } else {
                sendErrorMessage(cacheFileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Holds entries until a named cache is selected.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Given to every map that becomes current, so that changes from any map reach listeners the
     * same way.
     */
    private CacheSource.CacheStatusListener statusListener = new CacheSource.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            // Recording the time first makes hasPendingChanges true before listeners react, so a
            // save they trigger includes this change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Returns -1 once onDestroy has cleared currentMap; otherwise the map decides the value.
     */
    @Override
    public int getProgress(String fileName) {
        if (currentMap != null) {
            return currentMap.getProgress(fileName);
        }
        return -1;
    }

    /**
     * Set semantics, so adding the same key twice still leaves it pending only once.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * These setters do nothing when currentMap is null, such as after onDestroy.
     */
    public void setProgress(String fileName, int progressPercent) {
        if (currentMap != null) {
            currentMap.setProgress(fileName, progressPercent);
        }
    }

    public void setProgress(String fileName, int progressPercent, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgress(fileName, progressPercent, state);
        }
    }

    public void setState(String fileName, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(fileName, state);
        }
    }

    /**
     * Same as startDownload with overwrite false and no autoplay PendingIntent.
     */
    public boolean download(String fileName, boolean autoplay) {
        return startDownload(fileName, false, autoplay, null);
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The state and activeDownloads are not
     * changed here; they change when FileDownloaderReceiver gets a CANCELLED broadcast for the
     * key.
     */
    public void cancelDownload(String fileName) {
        if (currentMap != null && fileName != null && fileName.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(fileName);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev476632.app481809.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Carries the cache name, so the reply can be matched against currentFileName.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or handed to the downloader.
     * Returns false for a null or empty key, a null map, or no connectivity. Every false path and
     * the already-cached path release the foreground hold they took.
     */
    public boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Returns before startForegroundNotification, so a repeated request does not raise a count
        // that only one download result would lower.
        if (isPendingDownload(fileName)) {
            return true;
        }
        Notification downloadNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each call raises activeDownloads. onDownloadFinished lowers it and leaves the foreground
        // only at zero, also for each call that starts no download.
        startForegroundNotification(downloadNotification);
        if (currentMap == null || fileName == null || fileName.length() <= 0) {
            onDownloadFinished();
            return false;
        }
        // An entry with a recorded path whose file has disappeared falls through and is downloaded
        // again.
        if (!overwrite && currentMap.hasFile(fileName)) {
            String path = currentMap.getPath(fileName);
            File file = new File(path);
            if (file.exists()) {
                // Marked READY with no worker started, so the hold taken above is released at
                // once.
                currentMap.setState(fileName, CacheItem.CacheState.READY);
                sendAlreadyInCache(fileName, path);
                onDownloadFinished();
                return true;
            }
        }
        // When offline, control drops to the final onDownloadFinished and the method returns
        // false.
        if (ConnectivityUtils.isOnline()) {
            // QUEUED until the downloader's DOWNLOADING broadcast moves the entry to DOWNLOADING.
            currentMap.setState(fileName, CacheItem.CacheState.QUEUED);
            File directory = new File(currentMap.getDirectory());
            // The directory must exist before the downloader writes the temporary path inside it.
            // mkdirs is harmless if it already exists.
            directory.mkdirs();
            String tempPath = currentMap.createTempPath(fileName);
            // The temporary path is stored in the map first, so the EXTRA_TO_PATH read back below
            // is that same path.
            currentMap.setPath(fileName, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fileName);
            intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(fileName));
            intent.putExtra("com.mivorio.dev476632.app481809.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev476632.app481809.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Recorded after the start request. The hold is released when DOWNLOADED, CANCELLED or
            // ERROR for this key reaches one of the receivers.
            addPendingDownload(fileName);
            return true;
        }
        onDownloadFinished();
        return false;
    }

    @Override
    public CacheItem.CacheState getState(String fileName) {
        if (currentMap != null) {
            return currentMap.getState(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public String getDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * fileName must be non-null, since length() is called on it. Names flagged by markNotFound and
     * the current cache are skipped. Otherwise a merge-and-delete load starts, and its LOADED
     * reply goes to mergeCache.
     */
    public void preload(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                // Same preferences file and "notfound_" key prefix that markNotFound writes.
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    fileNotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Before switching, the outgoing named cache is stored in caches and a save is requested.
     * mergeCurrent is true only when no named cache was selected yet. For example, entries
     * gathered while currentFileName is "" are carried into the first cache "a". A later switch
     * from "a" to "b" saves "a" and does not merge it into "b".
     */
    public void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                // Selecting the current cache again is a no-op.
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    putCache(currentFileName, currentMap);
                    requestSave(currentFileName);
                }
            }
            switchCache(fileName, currentFileName == null || currentFileName.length() <= 0);
        }
    }

    /**
     * Requires a current map, a non-empty key, connectivity and a map entry that has a file.
     * Returns true once those hold, even if the path is empty and nothing is deleted. The deletion
     * itself runs on a DeleteTask, and its result arrives later through the callback.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtils.isOnline()
                && currentMap.hasFile(fromUri)) {
            final String path = currentMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // After a successful delete the entry stays in the map, unpinned
                                // and READY, and a DELETED broadcast reports the key and path.
                                currentMap.setPinned(fromUri, false);
                                currentMap.setState(fromUri, CacheItem.CacheState.READY);
                                sendDeleted(fromUri, path);
                            } else {
                                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the map is reset. No broadcast is sent.
                    currentMap.setPinned(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public CacheItem getItem(String fileName) {
        if (currentMap != null) {
            return currentMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    public boolean contains(String fileName) {
        if (currentMap != null) {
            return currentMap.contains(fileName);
        }
        return false;
    }

    public boolean hasFile(String fileName) {
        if (currentMap != null) {
            return currentMap.hasFile(fileName);
        }
        return false;
    }

    public String getFilePath(String fileName) {
        if (currentMap != null) {
            return currentMap.getPath(fileName);
        }
        return "";
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public String getCacheKey(String name) {
        if (currentMap != null) {
            return currentMap.getCacheKey(name);
        }
        return "";
    }

    public void setPinned(String fileName, boolean isPinned) {
        if (currentMap != null) {
            currentMap.setPinned(fileName, isPinned);
        }
    }

    public void setDownloaded(String fileName, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fileName, downloaded);
        }
    }

    /**
     * Saves the current map under the given name.
     */
    private void requestSave(String fileName) {
        startSave(fileName, currentMap);
    }

    /**
     * The saver intent carries only the name. The map is put in the static caches under that name
     * first. Empty names and null maps are ignored.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        // A save for a different name may start while another is still running. savingFileName
        // then moves to the new name, and replies for the earlier name are ignored by the saver
        // receiver.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // Started as a foreground service, so the saver can run while the app is in the
            // background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Unsaved changes exist when the last change is newer than the last save. For example,
     * lastChangeTime 5000 and lastSaveTime 4000 gives true; a later SAVED reply sets lastSaveTime
     * above 5000 and it becomes false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the notification channel and makes sure a usable current map exists. It then
     * registers one receiver for each worker service's broadcasts. The null checks keep a receiver
     * from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map that is null or the shared EMPTY map is replaced, so later setters have a real map
        // to work on.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Attaches the status listener, so changes to this map are broadcast.
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new instance starts with no save in flight. Otherwise a stale name could block
                // startSave.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app481809.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app481809.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters every receiver and starts a save if anything changed. It then detaches this
     * instance's listeners from the current and all static maps, so the maps that outlive it do
     * not call back into a dead service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentMap is still set, because saveIfChanged passes it to startSave.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                map.statusListener = null;
                map.mapListener = null;
            }
        }
        // After this, the public getters return their defaults: -1, NONE, an empty string or
        // false.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The intent and its action must be non-null, since getAction().equals is called directly.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no name in the intent, the current cache is saved.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Without EXTRA_ONLY_IF_CHANGED the save is unconditional. With it,
                // hasPendingChanges decides.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                    requestSave(fileName);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no name in the intent, the current cache is reloaded.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                loadCache(fileName);
            } else if (action.equals("com.mivorio.dev476632.app481809.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                // startDownload also creates a notification
                startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE)) {
                // The boolean result is dropped. Outcomes are reported by broadcast.
                deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The same notification id is used on every call, so repeated calls replace one notification
     * while the counter keeps rising.
     */
    private void startForegroundNotification(Notification downloadNotification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, downloadNotification);
    }

    /**
     * Built once and reused. Values set by one caller, such as the progress set on PROGRESS
     * broadcasts, stay on the builder for later builds unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null, empty or already-loading names are ignored. Clearing pendingFileName for the same name
     * stops a saver reply from loading it a second time.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the LOADED reply of a preload. The map loaded for fileName absorbs the current
     * entries and becomes current, and it is stored under the current cache name. The file for
     * fileName is then deleted and flagged not found, and its table entry is removed. For example,
     * with current "a" and preloaded "old": the "old" map gets a's entries, is stored as "a", and
     * "old" will be skipped by later preloads. Returns false when fileName is empty, is the
     * current cache, or has no map in caches.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                if (map != null) {
                    // Listeners are attached before the map becomes current, so its later changes
                    // are broadcast.
                    map.mapListener = mapListener;
                    map.statusListener = statusListener;
                    if (map != currentMap && currentMap != null) {
                        map.mergeFrom(currentMap);
                    }
                    currentMap = map;
                    // putCache ignores an empty currentFileName, so with no named cache selected
                    // the merged map is only current.
                    putCache(currentFileName, currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is not used.
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                        }
                    }).execute(path);
                }
                // Flagged even when no file existed, so preload skips this name from now on.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * apply writes the flag asynchronously. A read made right after may still see the old value
     * only in another process.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Dropping the set when it becomes empty keeps the rule that an empty set is stored as null.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String fromUri) {
        // Returns false for a null key or when nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Selecting a cache with no map in the static caches makes a new map current at once, holding
     * the current entries when mergeCurrent is set, and starts a file load. When LOADED arrives,
     * switchCache(fileName, true) runs again, and any entries recorded in the interim are merged
     * into the loaded map. currentFileName is assigned last, and the loader receiver checks it, so
     * a load for a cache the user has since left is ignored.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            AudioCacheMap previous = currentMap;
            // A new map is made current at once, so calls made before the load finishes have a map
            // to write to.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            if (mergeCurrent && previous != null) {
                currentMap.mergeFrom(previous);
            }
            putCache(fileName, currentMap);
            // Runs after putCache, so the LOADED reply finds this map through getCache and takes
            // the else branch below. loadCache does nothing if a load for this name is already
            // running.
            loadCache(fileName);
        } else {
            // Listeners are reattached because onDestroy of an earlier instance may have cleared
            // them on this cached map.
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (mergeCurrent && currentMap != null) {
                // When LOADED arrives for the map that is already current, merging it into itself
                // is skipped.
                if (map != currentMap) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Returns null for an empty name or while the table does not exist yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * A null map removes the name. An empty name is ignored, and the table is not created for it.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Clamping keeps extra finish calls from leaving the count negative. At zero, unsaved changes
     * are saved and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves under the current cache name. startSave ignores the request while that name is empty.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFileName, currentMap);
        }
    }

    // Saves through the running service if there is one, otherwise starts the service to save.
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which sendToUpdater starts for downloads that belong
     * to a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app481809.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay PendingIntent is fired before the DOWNLOADED broadcast. A
                    // cancelled PendingIntent is skipped without error.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The foreground hold is released only for keys this instance still tracks.
                    // DOWNLOADED is broadcast either way.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        sendDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR only release a tracked hold. No broadcast is sent for
                    // them.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Merge-and-delete replies come from preload; the others
     * come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // A merge changes the current map, so the change time is bumped to get it
                        // saved.
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    } else {
                        // A load for a cache the user has since left is ignored. loadingFileName
                        // is then left set.
                        if (fileName.equals(currentFileName)) {
                            // Merges the entries recorded while the load ran into the loaded map
                            // and makes it current.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Marks the merged map as changed, so the next saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the reply for the load in flight is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean merged = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file for a preload only flags the name, so preload does not ask again.
                // For a normal load that is still in flight, an ERROR broadcast is sent.
                if (merged) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean merged = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from preload loads are not reported.
                if (!merged) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for savingFileName. Each of the three outcomes then starts any load
     * that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Records the save time, so hasPendingChanges is false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app481809.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. The cache name carried in the reply decides whether it
     * belongs to the current cache. A reply for another cache is still applied when its key is
     * present in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the reply carries no cache name or a different one.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Uses currentMap directly, so this relies on onDestroy having unregistered
                    // the receiver before currentMap is cleared.
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Tracks the key even if the download was started elsewhere, so the later
                        // result can release a hold.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Pinned before being marked DOWNLOADED, so a listener reacting to the
                        // state sees it already pinned.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removal. For the current cache, a hold is released even if
                        // this instance did not record the key.
                        boolean pending = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        sendDownloaded(fromUri, path);
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                    // For any other cache, the reply goes on to AudioCacheUpdater, even when the
                    // current map was also updated above.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        sendToUpdater(cacheFileName, fromUri, path, intent);
                    }
                }
                // Each later branch returns, so one action is handled by one branch only.
                return;
            }

            if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        // Both values default to 0 when absent. They are passed to the
                        // notification as int values.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = "";
                        // Shows the last path segment. For example, "/data/a/song.tmp" gives
                        // "song.tmp".
                        if (path != null) {
                            displayName = getFileName(path);
                        }
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so this updates that same
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
                return;
            }

            if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // For the current cache, a hold is released even without a recorded key,
                        // as for DOWNLOADED.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, the ERROR broadcast carries it. Without one, sendError
                        // sends an empty file name.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies every extra from the downloader's reply, such as the autoplay flags, then overrides
     * the cache name, key and path. Nothing is started unless all three are non-empty. The
     * updater's broadcasts go to AudioCacheUpdaterReceiver.
     */
    private void sendToUpdater(String cacheFileName, String fromUri, String toPath, Intent downloaderIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev476632.app481809.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                intent.putExtras(downloaderIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            intent.putExtra(EXTRA_KEY, fromUri);
            intent.putExtra(EXTRA_PATH, toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "C:\\m\\a.mp3" gives "a.mp3", "x/y" gives "y", a bare name is returned unchanged,
     * and null gives an empty string.
     */
    static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            filePath = filePath.substring(index + 1);
        }
        return filePath;
    }

    /**
     * Each send helper uses the local broadcast manager with CATEGORY_DEFAULT, so only receivers
     * in this process get it.
     */
    final void sendLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike sendError, this names the file the message is about.
     */
    final void sendErrorMessage(String name, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for current-cache downloads and for updater results.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is an empty string, so receivers cannot tell which item failed.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by mapListener and by the deleteCachedFile callback.
     */
    final void sendDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already on disk and starts no download.
     */
    private void sendAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
}
