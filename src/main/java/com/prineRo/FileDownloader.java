/*
 * Runs downloads in the background. Each queued intent names a source URI and a target path, and
 * onHandleIntent downloads it on the worker thread, announcing DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR through local broadcasts that carry the request's own extras. Cancel intents
 * are caught in onStartCommand on the main thread, which sets the shared volatile cancelled flag
 * and the current ProgressCallback's stopped flag while the worker is busy. downloadFile prepares
 * the target file, holds a Wi-Fi lock and hands the transfer to FileTransfer with a
 * ProgressCallback that sizes chunks and reports progress.
 */
package com.prineRo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread for the current request and read by onStartCommand on the main
     * thread to decide whether a cancel targets it, hence volatile.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Callback of the running transfer, which the cancel paths stop through its flag; it stays
     * null until the first download starts.
     */
    ProgressCallback progressCallback;
    
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service also stops a running transfer, because reportProgress returns
        // true from then on.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.stopped = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for cancel
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.prineRo.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
                long time = intent.getLongExtra("com.prineRo.extra.TIMESTAMP", 0);

                // In case of multiple downloads with same url, only cancel the latest if timestamp is given
                boolean isLatest = !(time != 0 && timestamp != 0) || time >= timestamp;

                // A cancel without a URI stops whatever is running, while an empty URI never
                // matches.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && isLatest)) {
                    cancelled = true;
                    if (progressCallback != null)
                        progressCallback.stopped = true;
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by the superclass, so onHandleIntent must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand
        if ("com.prineRo.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so that a later cancel can match this request; a missing TIMESTAMP
        // becomes 0, which lets any matching cancel apply.
        downloadUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.prineRo.extra.TIMESTAMP", 0);
        final String localPath = intent.getStringExtra("com.prineRo.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.prineRo.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.prineRo.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.prineRo.extra.OVERWRITE", true);

        if (downloadUri == null || localPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download the file
        File downloadedFile = downloadFile(downloadUri, localPath, accept, unacceptable, overwrite, intent);

        // A cancel that arrived during the transfer overrides its result, so no DOWNLOADED is
        // sent.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // broadcast about results of download
        if (downloadedFile != null) {
            // Reached with a freshly downloaded file or an existing one kept because overwrite is
            // false; a null result has already produced an ERROR broadcast.
            String path = downloadedFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.prineRo.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.prineRo.extra.FROM_URI", downloadUri);
            broadcastIntent.putExtra("com.prineRo.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private File downloadFile(final String uri, final String localPath, final String accept, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        File result = null;
        if (uri != null && localPath != null) {
            File file = new File(localPath);
            // When the target is a directory, the file name is guessed from the URI and the file
            // goes inside that directory.
            if (file.isDirectory()) {
                String saveFileName = URLUtil.guessFileName(uri, null, null);
                if (saveFileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, saveFileName);
            }

            // The existing file is returned without downloading and without a DOWNLOADING
            // broadcast.
            if (!overwrite && file.exists())
                return file;

            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Quillon-FileDownloader");

            try {
                // acquire wifi lock
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failure to acquire the lock is only logged, and the download proceeds
                        // without it.
                        e.printStackTrace();
                    }
                }
                String absolutePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.prineRo.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.prineRo.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.prineRo.extra.TO_PATH", absolutePath);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // Published in the field before the transfer starts, so that a cancel from the
                // main thread can reach it; it receives a copy of the request intent.
                progressCallback = new ProgressCallback(uri, new Intent(originalIntent));
                FileTransfer.download(uri, file, accept, unacceptableMimeTypes, progressCallback);
                result = file;

            } catch (IOException ioe) {
                // An I/O failure leaves result null and becomes an ERROR broadcast carrying the
                // exception message.
                ioe.printStackTrace();
                broadcastError(uri, ioe.getMessage(), originalIntent);
            } finally {
                // Released after both success and failure.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return result;
    }

    /**
     * Request extras are copied first, so the explicit extras added afterwards replace any
     * same-named values from the request.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prineRo.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.prineRo.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the same shape as the cancel broadcast, plus the error message.
     */
    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prineRo.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.prineRo.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.prineRo.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges FileTransfer callbacks to PROGRESS broadcasts, keeping the total size, the URL, a
     * copy of the request intent and a stopped flag set from other threads.
     */
    final class ProgressCallback implements FileTransfer.TransferListener {
        volatile boolean stopped;
        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressCallback(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total size, with a floor of 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unset total of 0 gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {

            if (!stopped) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.prineRo.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.prineRo.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.prineRo.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.prineRo.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Returns the stop flag to the transfer; once it is set, no further PROGRESS
            // broadcasts are sent.
            return stopped;
        }
    }
}
