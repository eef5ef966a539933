/*
 * Writes one cache index to storage on a worker thread and reports the outcome by local broadcast.
 * onStartCommand first puts the service in the foreground on Android O and later, then hands the
 * intent to the IntentService queue. There onHandleIntent looks up the map by file name through
 * AudioCacheService, saves it, and sends an action ending in SAVED or ERROR that carries all of
 * the request's extras.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Saves the service's cache index named by extra.FILENAME; the broadcast echoes the request's extras.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later, a service started with startForegroundService must call startForeground
        // soon after, so this runs before the intent is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Started with startForegroundService: the channel is AudioCacheService's
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false).build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
        // Stays ERROR when no map is registered under the name or the save throws, so each handled
        // request gets exactly one reply.
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename, new CancelSignal());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        // A successful save sends "<this class name>.broadcast.SAVED"; listeners tell the outcome
        // by the action, not by an extra.
        broadcastIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
