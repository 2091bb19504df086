/*
 * Downloads a URL into a file on the IntentService worker thread and reports each stage as a local
 * broadcast that carries the request intent's extras. onHandleIntent reads the request,
 * downloadFile holds a Wi-Fi lock while HttpDownloader streams the response, and
 * DownloadProgressListener turns its callbacks into progress broadcasts. Cancel intents are
 * handled in onStartCommand on the main thread before they are queued, so they reach a download
 * that is already running. The two threads share the volatile fields cancelled, fromUri, timestamp
 * and progressListener, and a cancel only takes effect at the downloader's next progress callback.
 */
package com.mivorio.dev476632.app481809;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * Broadcasts:
 *  {@link #ACTION_DOWNLOADING}
 *  {@link #ACTION_DOWNLOADED}
 *  {@link #ACTION_CANCELLED}
 *  {@link #ACTION_ERROR}
 *  {@link #ACTION_PROGRESS}
 *
 */
public class FileDownloader extends IntentService {
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after the download returns.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Timestamp of the running request, compared with a cancel's timestamp; 0 means the request
     * carried none.
     */
    private volatile long timestamp;
    
    /**
     * Set in onCreate, so broadcasts go only to receivers registered in this app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if(ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These two are stored in fields rather than locals so that onStartCommand on the main
        // thread can match cancels against the running request.
        fromUri = intent.getStringExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_TIMESTAMP, 0l);
        String toPath = intent.getStringExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_OVERWRITE, true);
        
        // Without a source or a target nothing is fetched; the error broadcast carries whatever
        // source was given, possibly null.
        if(fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        // A null result means an error broadcast has already been sent, so nothing more is
        // reported for it below unless a cancel also arrived.
        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        
        // Cancellation wins: even when downloadFile returned a file, a cancelled request gets only
        // the cancelled broadcast.
        if(cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        }
        else if(resultFile != null) {
            sendDownloadedBroadcast(fromUri, resultFile.getAbsolutePath(), intent);
        }
        // No download is running any more, so a later cancel reports itself.
        progressListener = null;
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel acts on the current
     * download instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(com.mivorio.dev476632.app481809.FileDownloader.ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_FROM_URI);
                    boolean doCancel = true;
                    long cancelTimestamp = intent.getLongExtra(com.mivorio.dev476632.app481809.FileDownloader.EXTRA_TIMESTAMP, 0l);
                    // A cancel stamped earlier than the running request is ignored, e.g. cancel
                    // 100 against request 200. The uri checks below can override this, since a
                    // null uri sets doCancel back to true.
                    if(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                        doCancel = false;
                    }
                    // no uri cancels whatever is running; otherwise the uri must match the current download
                    if(uri == null) {
                        doCancel = true;
                    }
                    else if(uri.length() == 0 || !uri.equals(fromUri)) {
                        doCancel = false;
                    }
                    
                    if(doCancel) {
                        cancelled = true;
                        // onProgress returns this flag, so the downloader learns of the cancel on
                        // its next progress report, and the worker reports it once it has stopped.
                        if(progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        else {
                            // With no download in progress, the cancel is reported here, using the
                            // last stored fromUri, which may belong to an earlier request or be
                            // null.
                            sendCancelledBroadcast(fromUri, intent);
                        }
                        // Calling stopSelf without a start id stops the service even when other
                        // requests are queued; onDestroy then raises the flags again.
                        stopSelf();
                    }
                }
            }
        }
        
        // The super call queues every intent, cancels included, which is why onHandleIntent
        // returns early for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A download still running when the service is destroyed stops at its next progress
        // callback.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }
    
    /**
     * Published by the worker in downloadFile and cleared after each request; the main thread uses
     * it to tell whether a download is running.
     */
    volatile DownloadProgressListener progressListener;
    
    final class DownloadProgressListener implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        
        /**
         * Per-download stop flag written from the main thread; returning it from onProgress is how
         * HttpDownloader is told to stop.
         */
        volatile boolean cancelled;
        
        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }
        
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts go out, although the flag is still
            // returned.
            if(!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            
            return cancelled;
        }
        
        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never less than 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unknown total of 0 gives 2,097,152. The
            // double-to-int cast clamps very large totals at Integer.MAX_VALUE instead of
            // wrapping.
            return Math.max((int)(totalBytes * 0.05d), 2 * 1024 * 1024);
        }
        
        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, and progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
    
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if(fromUri == null || toPath == null) return null;
        
        File destFile = new File(toPath);
        // For a directory target, the file name is guessed from the URL alone, with no content
        // disposition or MIME type. The exception thrown below is unchecked, so it leaves this
        // method without an error broadcast.
        if(destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }
        
        // An existing file is returned untouched with no network access or downloading broadcast,
        // and onHandleIntent then reports it as downloaded.
        if(!overwrite && destFile.exists()) {
            return destFile;
        }

        File resultFile;
        // Not reference-counted, so the single release in the finally block frees the lock however
        // often it was acquired.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if(wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch(UnsupportedOperationException e)
                {
                    // A failed acquire is only logged; the download still runs without the lock.
                    e.printStackTrace();
                }
            }
            
            // The broadcast carries the resolved absolute path, so receivers learn the guessed
            // file name when the target was a directory.
            sendDownloadingBroadcast(fromUri, destFile.getAbsolutePath(), sourceIntent);
            
            // Published before the connection opens so that a cancel arriving from the main thread
            // can reach it. The local copy keeps the worker's reference fixed even if the field is
            // replaced.
            progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            DownloadProgressListener listener = progressListener;
            if(fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When no connection is returned the transfer is skipped, yet destFile is still
            // returned and reported as downloaded.
            if(connection != null) {
                if(unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below as an error broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, destFile, listener);
            }
            resultFile = destFile;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // The message can be null. If a cancel was also flagged, onHandleIntent then adds a
            // cancelled broadcast after this error.
            sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
            resultFile = null;
        }
        finally
        {
            // The lock is released on every exit, including unchecked exceptions; isHeld covers an
            // acquire that failed.
            if(wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        return resultFile;
    }
    
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADING";
    
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADED";
    
    private static final String ACTION_CANCELLED = "com.mivorio.dev476632.app481809.FileDownloader.broadcast.CANCELLED";
    
    private static final String ACTION_ERROR = "com.mivorio.dev476632.app481809.FileDownloader.broadcast.ERROR";
    
    private static final String ACTION_PROGRESS = "com.mivorio.dev476632.app481809.FileDownloader.broadcast.PROGRESS";
    
    /**
     * Each broadcast copies the request extras first and then writes its own, so its
     * EXTRA_FROM_URI and EXTRA_TO_PATH replace any values from the request.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Cancelled broadcasts carry no target path.
     */
    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The total is the value passed to setTotalBytes, or 0 if it was never set.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
    
    // ================ Intents ================
    
    //region public consts
    
    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app481809.FileDownloader.action.CANCEL";
    
    /**
     * Required in download requests; in cancels it picks the download to stop, and every broadcast
     * carries it.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app481809.extra.FROM_URI";
    
    /**
     * Required in requests and may name a directory; downloading and downloaded broadcasts replace
     * it with the resolved file path.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app481809.extra.TO_PATH";
    
    /**
     * Defaults to true; when false, an existing target file is reported as downloaded without
     * being fetched.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app481809.extra.OVERWRITE";
    
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev476632.app481809.extra.ACCEPT_HEADER";
    
    /**
     * Response content types to reject, checked by HttpDownloader.hasContentType before any data
     * is saved.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev476632.app481809.extra.UNACCEPTABLE_MIME_TYPES";
    
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app481809.extra.PROGRESS_BYTES";
    
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app481809.extra.TOTAL_BYTES";
    
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE";
    
    /**
     * Compared between a request and a cancel so that a cancel older than the running request is
     * ignored; 0 disables the check.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app481809.extra.TIMESTAMP";
    
    //endregion
}
