/*
 * An IntentService that downloads a URL to a local file on its worker thread and reports each
 * stage as a local broadcast. onStartCommand runs on the main thread and handles cancel requests
 * at once, matching the URI and timestamp against the download in progress. onHandleIntent takes
 * the queued download requests one at a time. downloadFile resolves the target file, holds a Wi-Fi
 * lock, and passes a ProgressListener to Downloader.download. The volatile cancelled flags and the
 * current URI and timestamp are shared between the two threads, and each broadcast copies the
 * request's extras so receivers can tell requests apart.
 */
package com.galtenia.songs.fatnahits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker thread when a request starts and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    volatile ProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy, then checked after downloadFile returns to choose
     * the CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the live listener, so a transfer still running sees the cancel through
        // onProgress's return value.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; the copy queued here has nothing to do.
        if ("com.galtenia.songs.fatnahits.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.galtenia.songs.fatnahits.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.TO_PATH");
        String rawAcceptHeader = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes =
                intent.getStringArrayListExtra("com.galtenia.songs.fatnahits.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing target file is overwritten.
        boolean overwriteExisting = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI when that extra was missing.
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, toPath, rawAcceptHeader, unacceptableTypes,
                overwriteExisting, intent);

        // Checked before the result, so a cancel that arrives while the transfer is finishing is
        // still reported as CANCELLED even when a file came back.
        if (cancelled) {
            sendCancelledBroadcast(currentUri, intent);
            return;
        }

        // A null file means downloadFile has already sent an ERROR broadcast. An existing file
        // kept because overwriting is off is reported as DOWNLOADED.
        if (file != null)
            sendDownloadedBroadcast(currentUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.galtenia.songs.fatnahits.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
                long ts = intent.getLongExtra("com.galtenia.songs.fatnahits.extra.TIMESTAMP", 0);
                // A cancel request issued before the current download started is ignored
                boolean timestampOK = ts == 0 || timestamp == 0 || ts >= timestamp;

                // A cancel with no URI stops whatever is running; an empty URI never matches. For
                // example, with a current timestamp of 1000, a cancel stamped 900 is ignored,
                // while one stamped 1000 or 0 is accepted.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) &&
                        timestampOK)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    sendCancelledBroadcast(currentUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is queued as well; onHandleIntent returns at once when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String rawAcceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwriteExisting,
                              Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        // toPath may name the target file itself or a directory to place it in.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // The file name is guessed from the source URL. If no name can be found, the
            // IllegalArgumentException propagates out of onHandleIntent.
            String toFileName = URLUtil.guessFileName(fromUri, null, null);
            if (toFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, toFileName);
        }

        // The existing file is returned without any network access or DOWNLOADING broadcast.
        if (!overwriteExisting && toFile.exists())
            return toFile;

        // A full Wi-Fi lock keeps the radio active for the length of the transfer.
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // acquire went.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), intent);

            // The listener gets its own copy of the intent, so its progress broadcasts carry the
            // original extras, and starts cancelled if a cancel came before it.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            progressListener.cancelled = cancelled;
            // Runs on the worker thread until the transfer ends. Exceptions other than IOException
            // propagate after finally releases the lock.
            Downloader.download(fromUri, toFile, rawAcceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld guards the release, because acquire may have thrown and left the lock unheld.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return null;
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Extras are copied first so that FROM_URI and TO_PATH below override them. TO_PATH then
        // holds the resolved file path, not the directory that was requested.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", fromUri);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", fromUri);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Unlike DOWNLOADING and DOWNLOADED, this broadcast sets no TO_PATH of its own, and
        // FROM_URI is null if no download had started.
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null && sourceIntent.getExtras() != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", fromUri);
        // The message comes from IOException.getMessage, which may be null.
        intent.putExtra("com.galtenia.songs.fatnahits.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback from Downloader that turns byte progress into PROGRESS broadcasts and reports
     * cancellation back through onProgress's return value.
     */
    private final class ProgressListener implements Downloader.DownloadCallback {
        private String fromUri;
        private Intent sourceIntent;

        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The larger of 5% of the total and 2 MiB. For 100 MiB the 5% share of 5,242,880 bytes
            // wins; for 10 MiB it is 524,288, so 2,097,152 is used. An unset total of 0 also gives
            // 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());

                intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", fromUri);
                intent.putExtra("com.galtenia.songs.fatnahits.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.galtenia.songs.fatnahits.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            // Returns true once a cancel has been flagged, either by the service or by setting the
            // flag when the listener was created.
            return cancelled;
        }
    }
}
