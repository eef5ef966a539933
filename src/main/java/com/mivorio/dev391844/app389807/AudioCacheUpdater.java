/*
 * Records a downloaded audio file in a stored cache map on a worker thread, and reports the result
 * through local broadcasts. onStartCommand runs first, on the main thread, for each start. On
 * Android 8 and later it puts the service in the foreground, and for a CANCEL action it cancels
 * the running load or save and stops the service. Each intent is then queued to onHandleIntent,
 * which loads the map, marks the key as downloaded, saves the map and sends SAVED, CANCELLED or
 * ERROR. The volatile task field lets the main thread reach the cancel signal of the worker's
 * current step.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Shared by the channel created in onCreate and the notification built in onStartCommand, so
     * both must keep the same value.
     */
    private static String channelId = "audio_cache";

    /**
     * A resource id reused as the notification id, so each startForeground call posts or replaces
     * the same notification.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set when onStartCommand goes foreground; onHandleIntent and onDestroy check it to decide
     * whether stopForeground is needed.
     */
    private boolean isForeground;

    /**
     * Cancel signal of the load or save now running on the worker thread, or null; volatile
     * because onStartCommand and onDestroy read it from the main thread.
     */
    private volatile CancelableTask task;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sends the CANCELLED action, named after this class, with the request's extras copied in so
     * receivers can tell which key it concerns; broadcastError does the same with ERROR.
     */
    private void broadcastCancelled(final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel on Android >= 8
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before onStartCommand builds its foreground notification on these
        // versions; it has low importance, is hidden on the lock screen and shows no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once so the null check and the cancel act on the same task;
        // this signals a load or save that is still running when the service is torn down.
        CancelableTask active = task;
        if (active != null) {
            // Cancel active task
            active.cancel();
            task = null;
        }
        // Cancel foreground
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A break out of this labelled block skips the error broadcast but still reaches the
        // foreground stop below; reaching the end of the SET_DOWNLOADED branch without a break
        // sends ERROR.
        handling: {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.mivorio.dev391844.app389807.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.AUDIO_CACHE_FILENAME");
                    // A missing or empty filename, key or path skips the update and ends in the
                    // error broadcast.
                    if (filename != null && filename.length() > 0) {
                        String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.KEY");
                        if (key != null && key.length() > 0) {
                            String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.PATH");
                            if (path != null && path.length() > 0) {
                                AudioCacheMap audioCacheMap = new AudioCacheMap();
                                // Load the cache map
                                CancelableTask loading = new CancelSignal();
                                // The signal is published before loading so that a CANCEL start
                                // arriving meanwhile can reach it.
                                task = loading;
                                try {
                                    audioCacheMap.load(this, filename, loading);
                                    if (!loading.isCancelled()) {
                                        task = null;
                                    }
                                    else {
                                        broadcastCancelled(intent);
                                        task = null;
                                        break handling;
                                    }
                                }
                                catch (FileNotFoundException e) {
                                }
                                catch (IOException e) {
                                    // Any other read failure ends with ERROR;
                                    // FileNotFoundException is a subclass of IOException and is
                                    // caught by the earlier empty clause, so a missing map file
                                    // lets the entry be added to the map as load left it.
                                    e.printStackTrace();
                                    // Error broadcast
                                    broadcastError(intent);
                                    task = null;
                                    break handling;
                                }

                                // Add the path to the audio cache
                                audioCacheMap.setPath(key, path);
                                // The key now holds its path, a set flag and the DOWNLOADED state,
                                // but only in memory until the save below succeeds.
                                audioCacheMap.setFlag(key, true);
                                audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                                if (filename != null && filename.length() > 0) {
                                    // Save the cache map
                                    CancelableTask saving = new CancelSignal();
                                    // The save uses the same filename as the load and gets its own
                                    // cancel signal.
                                    task = saving;
                                    try {
                                        audioCacheMap.save(this, filename, saving);
                                        if (saving.isCancelled()) {
                                            broadcastCancelled(intent);
                                            break handling;
                                        }
                                        else {
                                            task = null;
                                            // Broadcast the success
                                            Intent broadcastIntent = new Intent();
                                            // SAVED is sent only after a save that finished
                                            // without being cancelled.
                                            broadcastIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.SAVED");
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                broadcastIntent.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(broadcastIntent);
                                            break handling;
                                        }
                                    }
                                    catch (IOException e) {
                                        // A failed save leaves the try and falls through to the
                                        // error broadcast.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // The error broadcast
                    broadcastError(intent);
                }
                else if ("com.mivorio.dev391844.app389807.AudioCacheUpdater.action.CANCEL".equals(action)) {
                }
            }
        }

        // A CANCEL intent does nothing in onHandleIntent because onStartCommand already handled
        // it; each intent ends here, leaving the foreground if the service went there.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On Android 8 and later, every non-null start goes foreground before its intent is
            // queued, so the worker runs under the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create a notification to go foreground
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev391844.app389807.AudioCacheUpdater.action.CANCEL")) {
                // Cancel pending task
                CancelableTask pending = task;
                if (pending != null) {
                    pending.cancel();
                }

                // Stop self
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
