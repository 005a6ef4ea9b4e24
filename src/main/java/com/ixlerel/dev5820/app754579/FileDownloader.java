/*
 * Downloads one URI at a time to a file on the IntentService worker thread and reports each stage
 * as local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to FileFetcher.download with
 * a DownloadProgress listener that sends progress broadcasts and answers whether to stop. The
 * cancelled flag, the running fromUri and timestamp, and the current listener are shared between
 * the worker and onStartCommand, which runs on the main thread and sets the flags when a matching
 * cancel arrives. Every broadcast goes through broadcastManager, so onCreate must run before any
 * of them.
 */
package com.ixlerel.dev5820.app754579;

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

/**
 * Simple file downloader.
 */
public class FileDownloader extends IntentService {
    /**
     * The name passed to IntentService names its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Identity of the request being handled; volatile because onStartCommand reads them on the
     * main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set on the main thread by a matching cancel or by onDestroy; read by the worker after
     * downloadFile returns and by the listener on each progress call.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    /**
     * Returns the existing file when overwrite is false, or the file once FileFetcher.download
     * returns; returns null when either argument is null or the fetch throws IOException, after an
     * ERROR broadcast. onHandleIntent checks cancelled before it trusts this result.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent requestIntent) {

        if (fromUri != null && toPath != null) {

            File file = new File(toPath);

            // A directory target gets a name guessed from the URI, so a URI ending in
            // /files/report.pdf is saved as toPath/report.pdf.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);

                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, fileName);
            }

            // An existing file is kept without network access or a DOWNLOADING broadcast, and
            // onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = null;

            try {
                // The lock is not reference counted, so the single release in the finally block
                // frees it however many times it was acquired.
                wifiLock = ((WifiManager)getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    // If acquire is refused the download goes ahead without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Later broadcasts carry the resolved absolute path, including a file name guessed
                // above.
                toPath = file.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request extras go in first, so FROM_URI and TO_PATH written afterwards
                // replace any same-named values from the request; every broadcast here follows
                // this order.
                if (requestIntent != null) {
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }
                broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Publishing the listener in this.listener before the fetch starts lets
                // onStartCommand and onDestroy flag it while FileFetcher is running.
                DownloadProgress listener =
                        new DownloadProgress(fromUri, new Intent(requestIntent));
                this.listener = listener;
                FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);

                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // Runs on every exit path; the isHeld check skips release when acquire did not
                // take the lock.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Listener that FileFetcher drives during one transfer: setTotalBytes gives the size,
     * getChunkSize sets the step, and onProgress gets the running byte count and returns whether
     * to stop.
     */
    final class DownloadProgress implements FileFetcher.FetchListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        /**
         * Flag for this transfer only, set from the main thread by onStartCommand or onDestroy.
         */
        boolean cancelled;

        DownloadProgress(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total with a 2097152-byte floor: a 100,000,000-byte total gives
            // 5,000,000, a 10,000,000-byte total gives 2097152, and so does a total of 0 before
            // setTotalBytes has run.
            return Math.max((int)(this.totalBytes * 0.05),
                    2097152);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, intent);
            }

            // Returns true once cancelled, and progress broadcasts stop from then on. A cancel that
            // came before this listener was in place flagged only the service.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Kept for the chunk size and reported as TOTAL_BYTES with each progress broadcast.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Listener of the latest download, set in downloadFile and read on the main thread by
     * onStartCommand and onDestroy.
     */
    DownloadProgress listener;

    /**
     * Sends PROGRESS with the bytes so far and the total, which is 0 until setTotalBytes has been
     * called.
     */
    private void broadcastProgress(
            String fromUri, long downloaded, long total, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PROGRESS_BYTES", downloaded);
        broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An IOException message may be null, in which case ERROR_MESSAGE is null as well.
     */
    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast finds the
        // manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so a running transfer gets true from
        // its next onProgress call.
        cancelled = true;

        DownloadProgress listener = this.listener;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. A cancel was handled in onStartCommand.
        if ("com.ixlerel.dev5820.app754579.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // a cancel of the previous download does not carry over to this one
        cancelled = false;
        // Written before the download starts so that a cancel arriving during the transfer can
        // match them; a missing TIMESTAMP reads as 0, which turns off the age check.
        this.fromUri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.ixlerel.dev5820.app754579.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.ixlerel.dev5820.app754579.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so without the extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.OVERWRITE", true);

        if (this.fromUri != null && toPath != null) {
            File result = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The cancel check comes first, so a cancelled request reports CANCELLED and never
            // DOWNLOADED, even when a file came back.
            if (cancelled) {
                broadcastCancelled(this.fromUri, intent);
                return;
            }

            // A null result means the fetch failed and ERROR has already been broadcast.
            if (result != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", this.fromUri);
                broadcastIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", result.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Either extra being absent ends here, and FROM_URI in the ERROR broadcast may be
            // null.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5820.app754579.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app754579.extra.TIMESTAMP", 0L);
                // a cancel request older than the running download is ignored
                boolean compareTimestamp = !(
                        timestamp != 0L && this.timestamp != 0L && timestamp < this.timestamp);
                // A cancel with no FROM_URI stops whatever is running regardless of timestamps, an
                // empty one stops nothing, and otherwise the URI must match: with a running
                // timestamp of 2000, a cancel stamped 1500 is ignored while 2500 or 0 matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) &&
                        compareTimestamp)) {
                    cancelled = true;

                    DownloadProgress listener = this.listener;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // onHandleIntent reports CANCELLED once the download has stopped, and then goes
                    // on with the queued downloads.
                }
            }
        }

        // Cancel intents are passed on too, so the service stops only after them; onHandleIntent
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
