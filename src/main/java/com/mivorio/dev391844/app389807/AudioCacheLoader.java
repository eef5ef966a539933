/*
 * Loads the named cache index file into a new AudioCacheMap on the IntentService worker thread and
 * registers it with AudioCacheService under that file name. It then sends a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads a cache index into the service's registry; the broadcast echoes the request's extras.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
        String result;
        AudioCacheMap cacheMap = new AudioCacheMap();
        try {
            // This CancelSignal is local and never cancelled, so the whole index is read.
            cacheMap.load(this, filename, new CancelSignal());
            // The map is registered only after a full load, so a failed load registers nothing.
            AudioCacheService.putCacheMap(filename, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheLoader.class.getName() + ".broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request, file name included, lets receivers match the reply
        // to their request.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
