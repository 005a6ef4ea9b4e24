/*
 * Gives every cache service the same request path. IntentService queues the intents and runs them
 * one at a time on its worker thread. onHandleIntent calls the subclass's handle unless the
 * service is already being destroyed, and the returned word becomes the end of the local
 * broadcast's action. Receivers can match the reply to its request because the reply carries the
 * request's extras.
 */
package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each request is done on the
 * worker thread and answered with the local broadcast &lt;prefix&gt;&lt;result&gt; carrying the request's
 * extras. The result is CANCELLED when the service was stopped before the request ran, and ERROR
 * when the work threw an IOException.
 */
abstract class CacheIndexService extends IntentService {

    private final String broadcastPrefix;
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile;
     * requests still queued after it is set are answered without being run.
     */
    private volatile boolean destroyed;

    CacheIndexService(String name, String broadcastPrefix) {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
    }

    /** Does the request and returns the result, the broadcast action's last part. */
    abstract String handle(Intent intent) throws IOException;

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "CANCELLED";
        if (!destroyed) {
            try {
                result = handle(intent);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent bi = new Intent(broadcastPrefix + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
