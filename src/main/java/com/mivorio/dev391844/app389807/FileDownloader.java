/*
 * Downloads one URL per queued request on the IntentService worker thread, and reports each stage
 * as a local broadcast. The stages are DOWNLOADING, PROGRESS, ERROR, CANCELLED and DOWNLOADED, and
 * every broadcast copies the request's extras. onHandleIntent reads the extras and calls
 * downloadFile, which streams the data through ConnectionUtils and a DownloadProgressListener.
 * onStartCommand handles CANCEL on the main thread, before the intent is queued, so it can act
 * while a download is running. The two threads share uri, timestamp, cancelled and
 * progressListener. onCreate must run first because every send method uses broadcastManager.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast in this service goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The current request's URI and timestamp are written by onHandleIntent on the worker thread
     * and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String uri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked once after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so that cancel and onDestroy can reach the running transfer.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        // The name is given to the service's worker thread.
        super("FileDownloader");
    }

    // Download a file.
    private File downloadFile(String spec, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (spec != null && path != null) {
            File file = new File(path);
            // A directory path gets a name guessed from the URL. For example, "/sdcard/Download"
            // with a URL ending in "/a.pdf" becomes "/sdcard/Download/a.pdf".
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // An existing file with overwrite false is returned as is, with no DOWNLOADING
            // broadcast and no network access.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // A non-reference-counted lock is freed by a single release. If acquire fails,
                    // the failure is only logged and the download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);

                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Broadcast 'downloading'.
                    path = file.getAbsolutePath();
                    // Create an Intent for the broadcast message.
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.DOWNLOADING");
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The caller's extras let receivers match the broadcast to their request.
                        // FROM_URI and TO_PATH are put afterwards, so they override any copied
                        // values with the same keys.
                        outgoingIntent.putExtras(intent.getExtras());
                    }
                    // Add status data to the Intent.
                    outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", spec);
                    outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", path);
                    // Broadcast with LocalBroadcastManager.
                    broadcastManager.sendBroadcast(outgoingIntent);

                    // The listener keeps its own copy of the request intent for PROGRESS
                    // broadcasts. It is stored in the field before the transfer so that a cancel
                    // can flag it.
                    progressListener = new DownloadProgressListener(spec, new Intent(intent));
                    if (spec == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = ConnectionUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // FileNotFoundException is an IOException, so a rejected content type
                        // takes the same path as a network failure: an ERROR broadcast, then null.
                        if (unacceptableMimeTypes != null && ConnectionUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        ConnectionUtils.downloadToFile(connection, file, progressListener);
                    }
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After the error broadcast, control falls through to return null.
                    sendError(spec, e.getMessage(), intent);
                } finally {
                    // isHeld guards against a lock whose acquire failed. This block also runs when
                    // an IllegalArgumentException escapes.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return file;
            }
        }

        return null;
    }

    // Send a "cancelled" broadcast.
    private void sendCancelled(String fromUri, Intent intent) {
        // Create an Intent for the broadcast message.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.CANCELLED");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outgoingIntent.putExtras(intent.getExtras());
        }
        // Add status data to the Intent.
        outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", fromUri);
        // Broadcast with LocalBroadcastManager.
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    // Send an "error" broadcast.
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        // Create an Intent for the broadcast message.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.ERROR");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outgoingIntent.putExtras(intent.getExtras());
        }
        // Add status data to the Intent.
        outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", fromUri);
        outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE", errorMessage);
        // Broadcast with LocalBroadcastManager.
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the cancel through onProgress while the
        // service shuts down.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach the queue too, because onStartCommand always passes them on. They
        // were already handled there, so here they are ignored.
        if ("com.mivorio.dev391844.app389807.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Retrieve parameters.
        uri = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
        // Defaults to 0, which the cancel check treats as matching any cancel timestamp.
        timestamp = intent.getLongExtra("com.mivorio.dev391844.app389807.extra.TIMESTAMP", 0L);
        String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev391844.app389807.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means overwrite.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.OVERWRITE", true);

        if (uri == null || path == null) {
            // The uri in this broadcast may be null.
            sendError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file.
        File destinationFile = downloadFile(uri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked before success, so a cancel that arrives after the file finished
        // still produces CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            sendCancelled(uri, intent);
            return;
        }

        // Announce the downloaded file.
        if (destinationFile != null) {
            String toPath = destinationFile.getAbsolutePath();

            // Broadcast that the file was downloaded.
            // Create an Intent for the broadcast message.
            Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.DOWNLOADED");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                outgoingIntent.putExtras(intent.getExtras());
            }
            // Add status data to the Intent.
            outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", uri);
            outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", toPath);
            // Broadcast with LocalBroadcastManager.
            broadcastManager.sendBroadcast(outgoingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while the worker is still inside
        // downloadFile.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev391844.app389807.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev391844.app389807.extra.TIMESTAMP", 0L);
                    // A cancel is stale if it predates the current request. For example, cancel
                    // timestamp 100 against a current 150 is ignored, while 150 or 200 is
                    // accepted. A 0 on either side always passes.
                    boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel without a URI cancels whatever is downloading.
                    if (uri == null || (uri.length() > 0 && uri.equals(this.uri) && valid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        // Reports the URI being downloaded, which is the current one, not the one
                        // in the cancel intent.
                        sendCancelled(this.uri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancel included, is still handed to IntentService for queueing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * ConnectionUtils asks this listener for a buffer size, tells it the total length, and calls
     * onProgress during the transfer.
     */
    private final class DownloadProgressListener implements ConnectionUtils.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Returns 5% of the total, but never less than 2 MiB. For a 100,000,000-byte total
            // that is 5,000,000. For 10,000,000 it is 500,000, so 2,097,152 is returned. Before
            // setTotalBytes is called the total is 0, which also gives 2,097,152.
            return Math.max((int)(0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // No PROGRESS broadcast is sent once cancelled.
            if (!cancelled) {
                // Broadcast this status update.
                sendProgress(fromUri, bytes, totalBytes, requestIntent);
            }

            // The cancel flag is handed back to ConnectionUtils on every progress call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Used both for sizing the buffer and as TOTAL_BYTES in every progress broadcast.
            totalBytes = bytes;
        }
    }

    // Send a "progress" broadcast.
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        // Create an Intent for the broadcast message.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.PROGRESS");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outgoingIntent.putExtras(intent.getExtras());
        }
        // Add status data to the Intent.
        outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", fromUri);
        // Both byte counts go out as long extras.
        outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.PROGRESS_BYTES", progressBytes);
        outgoingIntent.putExtra("com.mivorio.dev391844.app389807.extra.TOTAL_BYTES", totalBytes);
        // Broadcast with LocalBroadcastManager.
        broadcastManager.sendBroadcast(outgoingIntent);
    }
}
