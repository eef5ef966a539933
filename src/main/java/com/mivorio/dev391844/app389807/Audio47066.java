package com.mivorio.dev391844.app389807;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio47066 extends MivorioActivity implements
PlaylistAdapter.OnItemClickListener,
PlaylistAdapter.OnItemContextMenuListener, View.OnClickListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the string values only
     * need to stay unique within the saved state.
     */
    private static final String STATUS_TEXT = "StatusText";
    private int toolbarColor;
    int appNameResId = -1;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Request codes for the storage permission prompt; each also serves as the value kept in
     * pendingPermissionRequest and is matched again in requestRingtonePermission and
     * onRequestPermissionsResult to choose ringtone, notification or alarm.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches it and then resumes the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The pending request code and track index, with -1 meaning nothing pending; set together at
     * the start of both permission paths and reset together on every negative, cancel or completed
     * branch, so they must be changed as a pair.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dialog ids for showDialog: DIALOG_GETTING_INFO shows a spinner and onPrepareDialog starts
     * the metadata fetch for it, then showTrackInfo replaces it with DIALOG_TRACK_INFO filled from
     * the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * stops onStart from binding a second time before that callback arrives. onStop resets both,
     * so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Flags for optional context menu entries; with a flag false, onCreateItemContextMenu omits
     * the entry and onContextItemSelected ignores its group, so both places must agree.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheInfoTask cacheConnectionItem;
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private boolean playlistExpandable;
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's and fires any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance comes out of the binder's reference; the null checks that
            // follow cover the case where get() yields null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshed first so the controls reflect whatever the service is already doing before
            // any playlist handover below.
            refreshPlaybackUi();
            // Blink the current time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list with
                // autoplay off and start position 0, so binding alone starts no sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start a track that was requested to play automatically
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, which win over whatever modes the
            // service playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each successful bind, one per onStart, loads the cache data
     * and starts a fresh CacheSyncTask that reconciles cache records with the playlist. onStop
     * cancels the task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio47066_cache.dat");
            // The task reads playlist and both services through its activity field, so that field
            // is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio47066.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionItem = null;
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app389807.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Item whose info is being fetched: set from the context menu, consumed by onPrepareDialog,
     * cleared by showTrackInfo, the cancel listener or onDestroy, and saved as a parcelable so a
     * rotation mid-fetch reopens the info flow.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog;
     * saved in the instance state so a recreated dialog shows the same text. Empty or null fields
     * hide their section.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Compared in isNewUrl; a live stream whose uri equals it skips the online lookup and shows
     * empty statistics. Restored from and saved to the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Scroll offset of the info dialog's scroll view: captured in onSaveInstanceState, restored in
     * onCreate, applied in onPrepareDialog and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47066_activity_title);
    }

    /**
     * Key under which progressWhenReady survives recreation, so a refresh spinner requested before
     * the menu existed is still shown afterwards.
     */
    private static final String SHOULD_START_PROGRESS_BAR_WHEN_RESTARTED = "StartProgressWhenActionReady";
    /**
     * Non-null only while the options menu exists and needRefreshAction keeps the refresh entry;
     * startRefreshAnimation swaps a progress view onto it.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * True when a spinner was requested while refreshMenuItem was null; onCreateOptionsMenu then
     * starts it. stopRefreshAnimation clears it.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; decides in onCreateOptionsMenu whether the refresh
     * entry stays.
     */
    private boolean needRefreshAction;
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * The running metadata fetch; kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask trackInfoTask;
    private static final String ALBUM_KEY = "TrackInfoAlbum";
    private static final String ARTIST_KEY = "TrackInfoArtist";
    private static final String YEAR_KEY = "TrackInfoYear";
    private static final String SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SCROLLY_KEY = "TrackInfoScrollY";

    // Saved views
    private SeekBar seekBar;
    /**
     * Views cached after a lazy findViewById; seekBar and trackTitleView are cleared in onStop,
     * and playTrack clears trackTitleView so the next refreshPlaybackUi writes the new track's
     * title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the message instead
     * of queueing several.
     */
    private Toast toast=null;
    /**
     * Starting tints, overwritten by applyThemeColors; iconTint marks active controls and
     * accentTint marks inactive shuffle or repeat states.
     */
    private int iconTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    /**
     * Track index to start once playlist and service are ready, -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 once playlist and service are ready; onCreate clears it and both
     * readiness paths reset it after acting.
     */
    private boolean pendingAutoPlay;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * which is the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it is playing and reschedules itself only in that
     * case; once playback stops the loop ends until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service reports no position; the bar gets -1, which SeekBar clamps
                // to its minimum, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time label
     * alternates between hidden and shown while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and the second shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Shows exactly one of play or pause; isPlaying is forced false when the service holds another
     * playlist, so this screen offers play even while other audio runs.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on which; a back-press dismissal
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = dialogBuilder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Dispatches the transport buttons and indicators; every button's action needs audioService,
     * except prev and next, which fall back to moving the local cursor when the service is not on
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.play: {
                    if (audioService != null) {
                        // The playlist is handed to the service before the play intent, so the
                        // track index in the intent refers to this list; with no playlist the
                        // index sent is 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // If the service is on this playlist, prev and next go to the service;
                    // otherwise only the playlist's own cursor moves and the rows redraw, without
                    // starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns into SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final String message;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, message);
                    break;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    final String message;
                    switch (repeatMode) {
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                            break;
                        }
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * A named private preferences file shared by every screen that opens the same name;
     * savePlaybackState uses the per-activity getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev391844.app389807.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name with SEQUENTIAL as default; valueOf throws IllegalArgumentException
     * for a name that is not a constant. The playlist and service fallbacks below run only when
     * shuffleMode is still null after that.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode with OFF as default; the playlist, service and OFF fallbacks
     * run only when repeatMode is still null after the preference read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Moves the cursor, then looks the item up through the adapter, so nothing plays until
     * refreshPlaylistView has set an adapter; with no item or no service the call only moves the
     * cursor.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi treat the title as unset and
                // fetch the new now-playing text.
                trackTitleView = null;
                // When not yet bound, the same play intent is also used to bind, and
                // onServiceConnected refreshes the UI later; when bound, the UI is refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True whenever the service holds an equivalent playlist, whatever its player state; callers
     * that care about paused or stopped check the state themselves.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative positions, such as a row reporting no position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        analyticsEventName(); getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the track index and its group id carries the action, which
     * onContextItemSelected decodes; track info is offered only when the item exists, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(GROUP_ID_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ID_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_ID_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setTrackTitle(String track) {
        // statusText is recorded even if the view is missing, so onSaveInstanceState and the
        // no_track comparisons see the latest title.
        statusText = track;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Background pass over the playlist that brings cache records into line with files on disk and
     * with what the player is doing; it returns whether any record changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio47066 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dbDirty = (Boolean) result;
            // Skipped after cancel so a task stopped in onStop does not touch the list.
            if (!isCancelled() && dbDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dbDirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are made once per pass and used for every track.
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, each track is compared against an
                    // empty item, so no track here is treated as the playing one.
                    boolean playingSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingSync ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int iCount = activity.playlist.size();
                    // The loop checks isCancelled each step, so cancel(true) from onStop ends the
                    // pass between tracks.
                    for (int iCurrent = 0; iCurrent < iCount && !isCancelled(); iCurrent++) {
                        AudioItem audioItem = activity.playlist.getItem(iCurrent);
                        if (audioItem != null) {
                            String streamUrl = audioItem.uri;
                            boolean match = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.isTracked(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                // A track marked keep-cached whose file is missing, or whose cache
                                // is unavailable, loses the flag.
                                if (cacheItem.keepCached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(streamUrl, false);
                                        dbDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(streamUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    dbDirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingSync || !match)) {
                                    activity.audioCacheService.setState(streamUrl, CacheItem.CacheState.STOPPED);
                                    dbDirty = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it
                            // plays, or PAUSED when paused; any other player state leaves the
                            // record as is.
                            if (playingSync && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(streamUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(streamUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    dbDirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(streamUrl, CacheItem.CacheState.PAUSED);
                                    dbDirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service, only the keep-cached and downloaded checks run;
                    // tracks already consistent skip dbDirty through continue.
                    int iCount = activity.playlist.size();
                    for (int iCurrent = 0; iCurrent < iCount && !isCancelled(); iCurrent++) {
                        AudioItem audioItem = activity.playlist.getItem(iCurrent);
                        if (audioItem != null) {
                            final String streamUrl = audioItem.uri;
                            if (activity.audioCacheService.isTracked(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                if (cacheItem.keepCached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(streamUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(streamUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                dbDirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because AsyncTask is used raw, so onPostExecute receives an Object and casts
            // it back.
            return new Boolean(dbDirty);
        }
    }

    /**
     * False for a null or empty name or when the cache service is missing; otherwise true only if
     * the file at the service's cache path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastBadUrl; a null lastBadUrl makes every non-null url
     * count as new.
     */
    private boolean isNewUrl(String url) {
        return url != null &&
            !url.equals(lastBadUrl);
    }

    /**
     * From API 23 the user must grant write-settings access; earlier releases need no grant, so
     * the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports a device without
     * telephony.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then asks for storage access: with access already granted it runs the
     * pending action at once, otherwise the prompt's result arrives in onRequestPermissionsResult,
     * which reads the same pending fields.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the prompt is shown only after the
            // user accepts a confirm dialog; declining or cancelling clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees

                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio47066.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Access already held, so the stored code picks the ringtone type directly; an unknown
            // code starts nothing, and both fields are cleared afterwards.
            switch (this.pendingPermissionRequest) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the request and, after confirmation, opens the system screen for this package's
     * write-settings access; onActivityResult then resumes through requestRingtonePermission if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app389807"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position: if the service
     * holds a different instance of an equivalent list, the service's current track is located in
     * the new list. A non-equivalent service list is left untouched and the method returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign playlist before calling, so this compares the service's list with
                // the new instance itself.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item matches the service's
                    // current item; otherwise the new list is searched by item and then by url,
                    // and -1 leaves the new list's cursor unchanged.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows show the right play or
                // pause marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are dropped; the reused Toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With -1 the icon tint comes from the toolbar theme's active color, or stays as it was if the
     * theme attribute is missing; the accent tint is the theme's inactive color, else equal to the
     * icon tint.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                overrideColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, theme));
                iconTint = overrideColor;
            }
        }
        else {
            iconTint = overrideColor;
        }
        accentTint = iconTint;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), iconTint);
        }
        // Active controls and text take iconTint, while shuffle and repeat take accentTint here
        // and are retinted by their indicator methods according to the mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconTint);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony when the type is TYPE_RINGTONE; the first failing check shows a toast and stops.
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackPosition)) {
                audioItem = playlist.getItem(trackPosition);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The item, the playlist's audio folder and the type go to SetRingtoneService,
                    // which reports back through the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Publishes an empty playlist shell with the stored modes and this class name as id to the
     * manager through its static setter, then asks the manager to fill it from the resource arrays
     * and save it; the spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio47066_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PL_SOURCE;
        playlistBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio47066_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47066_track_files);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47066_track_titles);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47066_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47066_track_types);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", PL_FILENAME);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        startRefreshAnimation();
    }
    private static final String PL_FILENAME = "Audio47066_playlist.json";

    /**
     * Asks the manager to read the saved playlist file with the given maximum age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.LOAD", null, this, Audio47066_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", PL_FILENAME);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Without a menu item yet, progressWhenReady is set so onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean notAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            notAnimating = false;
        }
        progressWhenReady = notAnimating;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private static final String CURRENT_PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the player state name
     * and cursor in the per-activity preferences; commit writes synchronously, so onPause returns
     * after the write.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        ed.putString(CURRENT_PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Creates the adapter on first call and otherwise repoints it, restores the saved scroll row,
     * then runs pending autoplay only if the service is stopped or paused on another playlist, so
     * current playback is never interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist, R.layout.audio_list_row_audio47066);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Do we want to play tracks automatically when they have been loaded?
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not it played; for example with the service
            // already playing this list it is dropped without starting.
            if (autoPlayTrack >= 0) {
                // Play it if the service is stopped, or paused on another playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending, so pendingAutoPlay needs no reset.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The manager receives the playlist through its static setter before the SAVE intent, so the
     * service saves this exact instance.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.SAVE", null, this, Audio47066_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", PL_FILENAME);
        Audio47066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the mode on both playlists and shuffles each; the service's list is reshuffled only
     * when it does not share its order with the local one, then the mode is stored and a toast
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing if the time view was never found; otherwise restores visibility so the label is
     * not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Scroll and cursor are saved on every pause, so refreshPlaylistView can restore them on the
     * next build.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager's stored status decides the reload: EXPANDED rebuilds
     * from resources, SAVED reloads the file if it is younger than one day, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio47066_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PL_REFRESH_TIME_MILLIS);
            }
        }
    }
    /**
     * Group ids for context menu entries; onContextItemSelected switches on these while the item
     * id carries the track index, so every value must stay distinct.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;

    private static final int GROUP_ID_SHARE_TRACK = 4;
    protected static final int GROUP_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
    protected static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    protected static final int GROUP_ID_CACHE_STOP = 13;
    protected static final int GROUP_ID_PLAY = 14;
    protected static final int GROUP_ID_PLAY_CACHED = 15;
    protected static final int GROUP_ID_PAUSE = 16;
    protected static final int GROUP_ID_STOP = 17;
    protected static final int GROUP_ID_RESET_POSITION = 18;
    protected static final int GROUP_ID_CACHE_DELETE = 19;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SET_RINGTONE = 1;

    /**
     * A background of -1 leaves the music controls' color alone; the icon tint, possibly -1, is
     * passed to applyThemeColors, which then derives it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, int swatchOrThemeIconTint) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchOrThemeIconTint);
    }

    private static final String PL_SOURCE = "Audio47066/playlist_389807_391844_47066";

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator, stores the mode
     * name and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the plain icon with the active tint, so OFF and ALL differ by tint
     * only.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = iconTint;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = iconTint;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;
                }
                case SHUFFLE: {
                    tint = iconTint;
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * 1000*60*60 is 3,600,000 as an int, and multiplying by 24L makes it a long, giving 86,400,000
     * ms.
     */
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24L;

    private static final long PL_REFRESH_TIME_MILLIS = ONE_DAY_MILLIS;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu; -1 marks an entry not built
     * there and goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // showDialog leads to onPrepareDialog for DIALOG_GETTING_INFO, which reads
                        // pendingTrackInfoItem and starts the fetch.
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            case GROUP_ID_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Write-settings access is obtained first when missing, then storage access;
                    // both paths converge in startSetRingtoneService with the stored track.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case GROUP_ID_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case GROUP_ID_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case GROUP_ID_SHARE_TRACK: {
                if (shareMenuEnabled) {
                    AudioItem audioItem = null;
                    Intent intent = null;
                    String toSend = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            toSend = buildTrackText(audioItem);
                            if (toSend.length() == 0) {
                                toSend = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toSend);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case GROUP_ID_CACHE_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps these from matching earlier
                        // ones, since PendingIntents with equal intents and request codes are
                        // shared and extras do not distinguish them.
                        int cookie = IdGenerator.nextId();
                        Playlist targetPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio47066_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TITLE", trackTitle);
                        }
                        // Wraps a manager load intent so the audio service can reload this
                        // playlist by file name when it starts from the download's callback.
                        final Intent loadIntent = Audio47066_PlaylistManager.createLoadIntent(this, PL_FILENAME);
                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, cookie, playIntent, 0);
                        if (intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download is sent
                        // as an intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, intent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case GROUP_ID_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case GROUP_ID_CACHE_STOP: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_CACHED: {
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_ID_PAUSE: {
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_ID_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // On the playing track the service seeks to 0 and the cached progress is cleared; on
            // any other track only the cached progress is cleared, which needs the cache service.
            // Rows redraw only if something was reset.
            case GROUP_ID_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_ID_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final String streamUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(streamUri);
                        }
                        else {
                            Intent removeIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", streamUri);
                            startService(removeIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Shuffle entries apply the mode but leave handled false, so the item also reaches the
     * superclass; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(shuffleMode, message);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(shuffleMode, message);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Builds "listening to" text from the service's now-playing text plus a shareable uri;
            // without a loaded track it uses the playlist's current item, and if still empty the
            // app name.
            case R.id.share: {
                handled = true;
                String toSend = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        toSend = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isShareableUrl()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    toSend = buildTrackText(audioItem);
                }
                if (toSend.length() == 0) {
                    toSend = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                final String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll position is saved before expanding so the rebuilt list reopens at the
                // same row.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Appends artist, album and year in brackets after the title, then the uri when shareable; for
     * example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without a
     * title only the uri is used, and the result always passes through the listening_to format.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = false;
                hasAlbum = album != null && album.length() > 0;
                boolean hasYear = false;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackText = title;
            }
            else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        String formatResult = getString(R.string.listening_to, trackText);
        return formatResult;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access now held, the stored request resumes at
        // the storage permission step; without it the pending fields are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace the current
     * one, a missing saved file leads to expanding, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced, so the service takes
                // the new list only if it held nothing or the list being replaced.
                boolean syncServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio47066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored preferences override the modes saved with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Blink the current time while this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio47066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner never outlives an
                // expand result.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the controls to an idle look when there is no service or it plays another playlist;
     * otherwise syncs bar range, title, times and buttons from the service and restarts the
     * one-second updater while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when unset or showing no_track, so a message set by
                // a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String time = "0:00";
                // A duration of -1 means unknown and shows "0:00".
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Set again on every refresh; a user drag seeks the service only while it plays this
            // playlist, but the time label always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Share is shown as an action icon when enabled; the refresh entry stays only for expandable
     * playlists, and a spinner waiting in progressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedItem = null;
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem selectedItem = null;
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                selectedItem = subMenu.findItem(repeatItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For DIALOG_TRACK_INFO each section's heading, line and text show only when the field is
     * non-empty; for DIALOG_GETTING_INFO the matching fetch for pendingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its text;
                            // scrolling earlier would be clamped to an unmeasured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams ask an online metadata source unless the uri equals lastBadUrl, in
                // which case the dialog shows at once with empty statistics.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Audio47066StreamInfoListener onTaskComplete = new Audio47066StreamInfoListener(this, audioItem);
                        OnlineMetadataTask task = new OnlineMetadataTask(onTaskComplete);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamStatistics.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    Audio47066TrackInfoListener onTaskComplete = new Audio47066TrackInfoListener(this, audioItem);
                    // Bundled assets are opened from the APK assets; remote files are read by uri.
                    if (audioItem.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(onTaskComplete);
                        trackInfoTask = task;
                        try {
                            String fileOrUri = audioItem.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // A non-empty audio folder is prefixed, so folder "music" with uri
                            // "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileOrUri = folder + "/" + fileOrUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileOrUri)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio47066BasicTrackInfo(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(onTaskComplete);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio47066TrackInfoFailure(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Dialogs built here are reused by showDialog until removeDialog drops them; cancelling the
     * progress dialog cancels the fetch and removes the dialog so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_GETTING_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                result = dialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in a field because onPrepareDialog and onSaveInstanceState
                // look up its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
        }
        return result == null ? super.onCreateDialog(id) : result;
    }

    /**
     * Reacts to the player's broadcasts only while the service holds this playlist, so events from
     * another playlist do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a constant.
                AudioService.PlayerState audioServiceState = AudioService.PlayerState.valueOf(stateName);
                switch (audioServiceState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, pause is shown as if playing, blinking stops and the
                        // time resets to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh reads duration and position and restarts the one-second
                        // updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after any state change so their play markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev391844.app389807.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a title other than no_track is
                // blanked to match the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
                // Error text from the player replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires their click listener, restores saved dialog and status state,
     * then loads or builds the playlist unless the manager is already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47066_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean showingDetail;
        if (savedInstanceState != null) {
            showingDetail = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingDetail;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                // A fetch interrupted by recreation counts as showing detail, which makes the
                // playlist load below pass a maximum age of 0.
                showingDetail = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(SHOULD_START_PROGRESS_BAR_WHEN_RESTARTED);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            showingDetail = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        int trackTypes = R.array.Audio47066_track_types;
        int trackFiles = R.array.Audio47066_track_files;
        // If the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built from resource arrays at once.
        if (!Audio47066_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,trackTypes,trackFiles);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingDetail ? PL_REFRESH_TIME_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = PL_SOURCE;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,R.array.Audio47066_track_files,
                        R.array.Audio47066_track_titles,
                        R.array.Audio47066_track_descriptions,
                        R.array.Audio47066_track_types
                );
                resourceBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,trackTypes,trackFiles);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio47066_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout topAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, topAdContainer);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the icon tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference and blinker, so late results find
     * no pending item to show.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * The stored track is passed on only if the first result is granted; the pending fields are
     * cleared for every request code, including those the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Besides the dialog fields and flags, the info dialog's current scroll offset is captured
     * here, but only while that dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE_KEY, trackInfoTitle);
        outState.putString(ALBUM_KEY, trackInfoAlbum);
        outState.putString(ARTIST_KEY, trackInfoArtist);
        outState.putString(YEAR_KEY, trackInfoYear);
        outState.putString(SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SHOULD_START_PROGRESS_BAR_WHEN_RESTARTED, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player once per start cycle, binds the cache service and registers the three local
     * receivers, then refreshes the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev391844.app389807.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved unless the manager is already saving, so changes such as
        // shuffled order persist across stops.
        if (playlistExpandable && !Audio47066_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is needed even when only a bind was requested, since bindService registered
        // the connection right away.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Finishes the info flow: clears the fetch state, then on the handler's thread removes the
     * progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO. onPrepareDialog
     * calls it directly with empty statistics for a uri equal to lastBadUrl.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatistics result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastText = "";
                    if (result != null &&
                            result != StreamStatistics.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty song title is shown below the track title after a blank
                        // line; online != 0 picks the online status string, followed by listener
                        // counts and bitrate.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                audioItem.title + lineEnd + lineEnd + result.getSongTitle() : audioItem.title;
                        int onlineStringId = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText =
                        getString(onlineStringId) + lineEnd +
                        getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners) + lineEnd +
                        getString(R.string.metadata_peak_listeners,result.peakListeners) + lineEnd +
                        getString(R.string.metadata_max_listeners,result.maxListeners) + lineEnd +
                        getString(R.string.metadata_bitrate,result.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Stream results have no artist, album or year, so those sections are emptied
                    // and hidden by onPrepareDialog.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

}
