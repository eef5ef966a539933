/*
 * Plays a playlist's tracks with one MediaPlayer as a started and bound service, and reports each
 * change through local broadcasts. Commands arrive as intent actions in onStartCommand. PLAY may
 * first ask another component to load the playlist through a PendingIntent; the request waits in
 * pendingPlay until onPlaylistLoaded posts the result to the main thread. playTrack builds a new
 * player per track and prepares it asynchronously. onPrepared, onCompletion and onError then drive
 * setState, which mirrors the state into the playlist, broadcasts it and moves the service in or
 * out of the foreground.
 */
package com.mivorio.dev391844.app389807;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as having
     * a track, so the player is queried only in those two states.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev391844.app389807.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this service; static
     * callbacks reach the service through it and do nothing while it is null.
     */
    private static AudioService instance;

    /**
     * Milliseconds to seek to when the next prepared track starts; onPrepared resets it to 0, so
     * it applies to one track only.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * True while the current track plays from its remote URI because no cached copy was found.
     */
    private boolean streaming;
    private boolean autoPlay;
    private int playerType;
    /**
     * The PLAY intent waiting for its playlist to load; the load starts playback only if autoPlay
     * is still true and the ids match when it arrives.
     */
    private Intent pendingPlay;
    private PlaylistNotLoadedReceiver notLoadedReceiver;

    /**
     * May be called from any thread; the post moves the handoff onto the main thread, where the
     * player and the fields are used.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new PlaylistLoaded(playlist));
    }

    static void onPlaylistExpanded(Playlist playlist) {
        // The expanded list: its owner screen hands it over with setPlaylist.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        // Clearing the pending play also unregisters the not-loaded receiver before the service
        // goes away.
        clearPendingPlay();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no command, but the stop check below still applies.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            playTrack(playlist.getCurrentIndex());
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous())
            playTrack(playlist.getCurrentIndex());
        // Stops only when nothing plays and no playlist load is awaited; the system ignores
        // stopSelf(startId) if a newer start request has arrived since.
        if (state == PlayerState.Stopped && pendingPlay == null)
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading is needed only when the request names both a playlist and a way to load it, and
        // that playlist is not the one already held; otherwise the index plays from the current
        // playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Drops any earlier pending request first, so at most one receiver is ever registered.
            clearPendingPlay();
            pendingPlay = intent;
            autoPlay = true;
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (prefix != null) {
                // The pending play is abandoned on the loader's PLAYLIST_NOT_LOADED or ERROR
                // broadcast; CATEGORY_DEFAULT is listed because an intent matches a filter only if
                // the filter declares every category the intent carries.
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedReceiver = new PlaylistNotLoadedReceiver();
                broadcastManager.registerReceiver(notLoadedReceiver, filter);
            }
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Shows the request's title while the playlist loads.
            setNowPlayingText(title != null ? title : "");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no load will come, so nothing is left waiting.
                clearPendingPlay();
            }
            return;
        }
        playTrack(index);
    }

    private void playlistLoaded(Playlist loaded) {
        Intent intent = pendingPlay;
        // A late load of a different playlist, or one arriving after setAutoPlay(false), is
        // ignored.
        if (intent != null && loaded != null && autoPlay
                && loaded.id != null && loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            clearPendingPlay();
            playlist = loaded;
            playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        }
    }

    private void clearPendingPlay() {
        pendingPlay = null;
        autoPlay = false;
        if (notLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            notLoadedReceiver = null;
        }
    }

    private void playTrack(int index) {
        // With no playlist or an out-of-range index nothing happens and the state is unchanged.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        // The index is updated before the resume check, so next and previous step from this track
        // either way.
        playlist.setCurrentIndex(index);
        // A paused player holding the same track resumes from its position; in every other case,
        // including replaying the same track while Playing, a fresh player starts from the
        // beginning.
        if (state == PlayerState.Paused && AudioItem.areSameTrack(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        // Sent once currentItem is set, before preparation, so listeners already see the new item.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        nowPlayingText = item.title != null ? item.title : "";
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                String path = getCachedPath(item.uri);
                // Without a cached copy the URI is streamed, and isStreaming reports it.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Both a bad source and a missing asset end in the error broadcast and the Stopped
            // state.
            error(item);
        }
    }

    private String getCachedPath(String url) {
        String id = playlist.id;
        AudioCacheMap cacheMap = id != null
                ? AudioCacheService.getCacheMap(id.substring(id.lastIndexOf('.') + 1) + "_cache.dat") : null;
        return cacheMap != null && cacheMap.isCached(url) ? cacheMap.getPath(url) : null;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        clearPendingPlay();
        releasePlayer();
        // Avoids a second Stopped broadcast when already stopped.
        if (state != PlayerState.Stopped)
            setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void error(AudioItem item) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_unable_to_play,
                item != null && item.title != null ? item.title : ""));
        broadcast(intent);
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek runs before start, so playback begins at the requested position.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
        // Live streams get their current name from the server's statistics; the result reaches
        // handleName on the main thread through StreamNameListener.
        if (currentItem != null && currentItem.trackType.isLiveStream())
            new OnlineMetadataTask(new StreamNameListener()).execute(currentItem.uri);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Live streams never advance. With ONE_TRACK, advance(AUTOMATIC) returns true without
        // moving, and since the state is Playing the same index is rebuilt and replays from the
        // start.
        if (playlist != null && currentItem != null && !currentItem.trackType.isLiveStream()
                && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState state) {
        this.state = state;
        // Keeps the playlist's copy of the state in step, so whoever holds the playlist can read
        // it.
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (state == PlayerState.Stopped) {
            // stopForeground(true) also removes the notification.
            currentItem = null;
            stopForeground(true);
        } else
            startForeground(R.id.audio_player_notification, buildNotification());
    }

    private Notification buildNotification() {
        Intent intent = new Intent();
        // The playlist id is used as the activity class to open; with no playlist the intent names
        // no component.
        if (playlist != null && playlist.id != null)
            intent.setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With one request code and FLAG_UPDATE_CURRENT, each rebuild updates the same
        // PendingIntent instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(state != PlayerState.Paused)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    void handleName(String name) {
        // Ignores empty or unchanged names and any that arrive after playback stopped, so a late
        // statistics reply cannot bring back the notification.
        if (name != null && name.length() > 0 && !name.equals(nowPlayingText) && state != PlayerState.Stopped) {
            setNowPlayingText(name);
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        // Every intent this service broadcasts carries CATEGORY_DEFAULT, so receiver filters must
        // declare it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        // False cancels a pending play and unregisters its receiver; true only re-arms playback
        // for a pending intent still held.
        if (!autoPlay)
            clearPendingPlay();
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // The flag is not cleared on stop, so the state check keeps it from reporting a finished
        // stream.
        return streaming && state != PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // Returns -1 while preparing or stopped, so the player is only asked once it is prepared.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored while preparing; startPosition is the way to position a track that is
        // not yet prepared.
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private static class PlaylistLoaded implements Runnable {
        private final Playlist playlist;

        PlaylistLoaded(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void run() {
            // A load that finishes after the service is destroyed is dropped.
            if (instance != null)
                instance.playlistLoaded(playlist);
        }
    }

    // The name of what the live stream is sending, from its server's statistics.
    private class StreamNameListener implements OnlineMetadataTask.StatisticsListener {
        @Override
        public void onTrackInfoLoaded(StreamStatistics statistics) {
            // The post queues handleName on the main thread after the current callback returns.
            new Handler(Looper.getMainLooper()).post(new StreamNameUpdate(AudioService.this, statistics.getSongTitle()));
        }

        @Override
        public void onError(String url, int code) {
        }
    }

    // Hands the stream's name to handleName on the main thread.
    private static final class StreamNameUpdate implements Runnable {
        final AudioService service;
        final String name;

        StreamNameUpdate(AudioService service, String name) {
            this.service = service;
            this.name = name;
        }

        @Override
        public final void run() {
            service.handleName(name);
        }
    }

    private class PlaylistNotLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the load is known to fail, the loading title is blanked and an idle service
            // stops itself.
            clearPendingPlay();
            setNowPlayingText("");
            if (state == PlayerState.Stopped)
                stopSelf();
        }
    }
}
