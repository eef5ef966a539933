/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, while a bound AudioCacheService tracks downloaded copies
 * of tracks. Playback, caching and playlist-manager results arrive as local broadcasts, and their
 * receivers update the title, seek bar, play/pause buttons and list rows. Service bindings and
 * receivers are set up in onStart and removed in onStop. The playlist and both service references
 * are shared by the receivers, menu handlers and a background cache-sync task. Shuffle and repeat
 * modes persist in shared preferences, and setting a track as a ringtone passes through a
 * write-settings step and then a storage-permission step.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is its own click, item-click and context-menu listener. `this` is passed to the
 * control buttons in onCreate and, three times, to the PlaylistAdapter built in
 * refreshPlaylistView, so every tap and long-press on the screen comes back into this class.
 */
public class Audio47068 extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.OnItemContextMenuListener {
    private static boolean useBroadcastExtras = true;
    // Instance state keys
    private static final String PENDING_ITEM_KEY           = "GettingTrackInfo";
    /**
     * Keys of the instance-state bundle. Each one is written in onSaveInstanceState and read back
     * in onCreate. LAST_BAD_7_HTML_KEY carries lastBadUrl, PROGRESS_AT_START_KEY carries
     * progressPending, and PENDING_ITEM_KEY holds the Parcelable item whose info was being
     * fetched.
     */
    private static final String LAST_BAD_7_HTML_KEY        = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY     = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY    = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY       = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY       = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY      = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY        = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY   = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PROGRESS_AT_START_KEY      = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY         = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY    = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY            = "StatusText";
    // Dialogs
    static final int TRACK_INFO_DIALOG   = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GETTING_INFO_DIALOG is the
     * spinner shown while metadata is fetched. TRACK_INFO_DIALOG replaces it once showTrackInfo
     * has filled the trackInfo fields.
     */
    static final int GETTING_INFO_DIALOG = 3;
    // Layout constants
    protected static final int LAYOUT_RESOURCE    = R.layout.audio_main;
    // Theme parent reachability
    private static MivorioActivity.ParentReachabilityChecker parentChecker =
        new MivorioActivity.ParentReachabilityChecker();

    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop. Each action gets its own branch that returns, and nothing is done while the
     * service is playing some other playlist, because isPlayingPlaylist gates the whole method.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure we are handling a broadcast about the current playlist
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                // valueOf maps the STATE extra's text to a PlayerState constant. The text must
                // match a constant's name exactly, or valueOf throws.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                // Preparing shows the service's now-playing text and the pause button, stops any
                // blinking, and resets the seek bar and time to 0:00 before the new track reports
                // a position.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar field is nulled by onStop, so it is looked up again here before
                // being zeroed.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    stopBlinking();
                    // The title is cleared only when it shows a track title. When it already shows
                    // the no_track placeholder, it is left alone.
                    if ((statusText != null) && 
                        !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                // Playing calls refreshControls, which re-reads duration and position from the
                // service and restarts the one-second progressUpdater loop.
                case Playing:
                    refreshControls();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                // Paused brings back the play button and starts the blinker. The blinker keeps
                // flashing the current time until a later Preparing, Stopped or Playing broadcast
                // calls stopBlinking.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // After any state change all rows are redrawn, so each row is drawn against the
                // new player state.
                RecyclerView.Adapter adapter = 
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts only move the seek bar and the current-time text. Between onStop
            // and the next lookup the seek bar is null, and the update is then dropped.
            if ("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and time displays
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app389807.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // A missing or empty text becomes the no_track placeholder. A non-empty text is
            // replaced by an empty string when the service is stopped and the title already shows
            // a track, which matches the Stopped branch above.
            if ("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.NOW_PLAYING_TEXT");
                if ((newText != null) && (newText.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && 
                        !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTitleText(newText);
                return;
            }
            // Only the ERROR action enters this block. TRACK_CHANGED is registered in onStart but
            // leaves the screen unchanged here. A null ERROR_MESSAGE also leaves the title as it
            // is.
            if (!"com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED".equals(action) &&
                "com.mivorio.dev391844.app389807.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app389807.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio47068_PlaylistManager. The playlist itself does not travel in the intent; it is read
     * from Audio47068_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceLoaded is computed before `playlist` is replaced. It is true when the service
            // holds no playlist or holds one that isSamePlaylist matches with the old list. Only
            // in that case is the service switched to the loaded list further down.
            if ("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Apply to both the playlist and the audio service items to avoid un-sync'ing them.
                boolean serviceLoaded = (audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences rather than from the loaded file. The user's
                // current shuffle and repeat choices therefore overwrite whatever the saved
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Apply new playlist if there is one
                Playlist newPlaylist = Audio47068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This runs after `playlist` has been reassigned, so the isSameInstance test
                    // inside syncServicePlaylist compares the service's list with the newly loaded
                    // one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through a
                    // SAVE request. The answer comes back as PLAYLIST_SAVED.
                    savePlaylist();
                    // When serviceLoaded is true, the service is given the list again and
                    // startPosition is reset to 0, as everywhere else a playlist is handed over.
                    if (serviceLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // Need to re-start blinking if the player was active and paused at start
                    if ((audioService != null) && 
                        isPlayingPlaylist()  && 
                        (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved file was found, so the playlist is rebuilt from the resource arrays
            // through an EXPAND request. That result returns as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Follows the same steps as PLAYLIST_LOADED, with two differences. The playlist is not
            // saved from here, because expandPlaylist asks the manager to save after expanding.
            // The refresh spinner is stopped whether or not a playlist arrived.
            if ("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Apply to both the playlist and the audio service items to avoid un-sync'ing them.
                boolean serviceLoaded = (audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Apply new playlist if there is one
                Playlist newPlaylist = Audio47068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the switch. ERROR_EXPANDING stops the spinner that expandPlaylist
            // started. ERROR_SAVING, ERROR_LOADING and any other status change nothing. valueOf
            // throws if STATUS is not a PlaylistStatus name.
            if (!"com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Walks the playlist off the UI thread. For each tracked CacheItem it reconciles the entry
     * with files on disk and with what the audio service is doing, and it returns whether any
     * entry changed so that onPostExecute can redraw the rows. It is started by cacheConnection
     * once the cache service binds and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set by the creator before execute(). doInBackground reads the playlist and both
         * service references through it.
         */
        Audio47068 activity;
        
        @Override
        protected final Object doInBackground(Object ... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both flags are read once per run. With no cache available, every tracked file
                // counts as missing. Without download permission, QUEUED items stay queued.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // There are two passes of the same shape. With the player bound, the pass also
                // reconciles PLAYING, STREAMING and PAUSED states against the service. Without it,
                // only the on-disk checks run.
                if (activity.audioService != null) {
                    boolean samePlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    // When the service is on another playlist, an empty AudioItem is compared
                    // instead of the service's item. isSameTrack then needs no null case and
                    // matches no real track.
                    if (samePlaylist) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    int track = 0;
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the walk between items.
                    while ((track < trackCount) && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean isTrackActive = audioItem.isSameTrack(activeItem);
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUrl);
                                // keepCached with no file on disk clears the flag. A DOWNLOADED
                                // entry without keepCached has its flag set if the file exists, or
                                // drops to NONE otherwise. Any of these changes marks the list as
                                // updated.
                                if (item.keepCached) {
                                    boolean cachedExists = cacheAvailable &&
                                        activity.isCachedFile(item.fileName);
                                    if (!cachedExists) {
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedExists = cacheAvailable &&
                                        activity.isCachedFile(item.fileName);
                                    if (cachedExists) {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // cacheState is the state read for this track at the start of the
                                // iteration. QUEUED items are downloaded when allowed, except live
                                // streams and non-cacheable items. A PLAYING or STREAMING entry
                                // that is not the service's active track on this playlist is
                                // marked STOPPED.
                                CacheItem.CacheState cacheState = item.state;
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || 
                                           (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Make sure this cache item is actually playing
                                    if (!samePlaylist || !isTrackActive) {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The active track's cache state mirrors the player. It becomes
                            // STREAMING or PLAYING while playing, depending on isStreaming, or
                            // PAUSED while paused. A stopped player leaves the entry unchanged.
                            if (samePlaylist && isTrackActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        track++;
                    }
                } else {
                    // With the player unbound, only the keepCached and DOWNLOADED file checks run,
                    // under the same rules as in the branch above.
                    int trackCount = activity.playlist.size();
                    int track = 0;
                    while ((track < trackCount) && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUrl);
                                if (item.keepCached) {
                                    boolean cachedExists = cacheAvailable &&
                                        activity.isCachedFile(item.fileName);
                                    if (!cachedExists) {
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedExists = cacheAvailable &&
                                        activity.isCachedFile(item.fileName);
                                    if (cachedExists) {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        track++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed to fit the task's Object result type, and onPostExecute unboxes
            // it.
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view exists.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && (activity.playlistView != null)) {
                // Refresh the playlist
                RecyclerView.Adapter adapter = 
                    activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and the
     * path from getCacheFilePath exists. A null or empty name returns false without touching the
     * disk.
     */
    private boolean isCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }
    
    /**
     * Overwritten in onStart from PodcastPreferences, because the preference can change while the
     * activity is stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Always yields audio_event: the literal is lower-cased and _event is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Tint for active controls. applyToolbarColor replaces it with the accent or the toolbar
     * theme's active color, then derives inactiveColor from it.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    /**
     * Mirrors the text last passed to setTitleText. The receivers compare it with the no_track
     * string to tell the placeholder apart from a real title. It survives rotation through
     * STATUS_TEXT_KEY.
     */
    private String statusText;
    private TextView titleView;
    
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    private SeekBar seekBar;
    
    /**
     * The list shown on screen. onServiceConnected can make it the very object the audio service
     * holds, and after that, index and mode changes made here are seen by the service as well.
     */
    private Playlist playlist;
    /**
     * True for expandable playlists. It decides whether the refresh menu item is kept, and it is
     * saved across rotation.
     */
    private boolean refreshNeeded;
    
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    // These get set whenever we know which track to play and whether it shall play automatically
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the AutoPlayTrack index from the launching intent, or -1 for none.
     * Whichever of refreshPlaylistView and onServiceConnected first finds both a playlist and a
     * service consumes it and resets it to -1.
     */
    private boolean autoPlayFirst;
    
    /**
     * The three text setters share one pattern. The view is looked up lazily and cached, so they
     * keep working after onStop nulls the cache, and they do nothing if the layout lacks the view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * statusText is updated even when the title view is missing, so comparisons against no_track
     * still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
   
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Creates the adapter on first use and afterwards swaps the playlist into the existing
     * adapter. It then restores the saved scroll position and serves any pending auto-play
     * request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio47068));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaylistState, which runs in onPause and before a refresh.
        // It defaults to 0 when nothing has been saved yet.
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            int scrollPos = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        // Auto-play needs both a playlist and a bound service. If the service is not bound yet,
        // onServiceConnected serves the request instead.
        if ((playlist != null) && (audioService != null)) {
            boolean serviceLoaded = true;
            // A requested track plays only if the player is stopped, or paused on a different
            // playlist. For example, with autoPlayTrack 3 and the service paused on this playlist,
            // nothing starts, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                // Apply to both the playlist and the audio service items to avoid un-sync'ing them
                serviceLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Apply to both the playlist and the audio service items to avoid un-sync'ing them
                serviceLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceLoaded)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, the method returns without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }
    
    // These are set whenever a context/options menu is picked
    private int pendingTrackIndex = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
     * ringtone request across the permission dialogs and the system settings screen. -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    
    /**
     * Resolved once in onCreate. It names the app in share texts when no track text is available.
     */
    int appNameResId = -1;
    
    private int toolbarColor;
    /**
     * An accent of -1 asks for the toolbar theme's active color. If the theme attribute is
     * missing, activeColor keeps its current value. inactiveColor is then derived from activeColor
     * when a toolbar theme exists, and otherwise equals it.
     */
    private void applyToolbarColor(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeColor = accent;
            }
        } else {
            activeColor = accent;
        }
        inactiveColor = activeColor;
        // Adapt the inactive color according to the theme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        // Playback buttons, title and times take activeColor. The shuffle and repeat indicators
        // start in inactiveColor, and updateShuffleIcon and updateRepeatIcon retint them for each
        // mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Whether the track arrays describe a playlist the playlist manager must expand. It is saved
     * across rotation and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * Stores the request first, so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can all finish it later. Without WRITE_EXTERNAL_STORAGE, the method shows a
     * rationale or asks directly, then returns. With the permission already granted, the ringtone
     * is set at once and the pending pair is cleared.
     */
    private void checkRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
            PackageManager.PERMISSION_GRANTED) {
            // Permission has still not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why this permission is needed 
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button requests the permission. It passes the
                            // stored request code, so onRequestPermissionsResult can map it back
                            // to the right ringtone type. Any other button clears the pending
                            // pair.
                            switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The operation was cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio47068.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                return;
                            default:
                                // The operation was cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The operation was cancelled
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                // onRequestPermissionsResult() will receive the result of the request
                return;
            }
            // No explanation required, can request the permission directly
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            // The operation will complete in onRequestPermissionsResult()
            return;
        }
        // With the permission already granted, request codes 1, 2 and 3 map to RingtoneManager
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same mapping used in
        // onRequestPermissionsResult.
        switch (requestCode) {
        case 1:
            setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAge goes out as the MAX_AGE_MILLISECS extra. onCreate passes DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms), or 0 while track info is showing or being restored. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent playlistRequest = new Intent("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.action.LOAD", null, 
            this, Audio47068_PlaylistManager.class);
        playlistRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47068_playlist.json");
        playlistRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistRequest);
    }
    
    /**
     * The list position becomes each menu item's id, so onContextItemSelected gets the track index
     * back from getItemId. The group id picks the action: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, which returns true when the device has a
            // phone type or when no TelephonyManager is returned.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Negative positions are ignored. Any other tap starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. An id of -1 is left
        // to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info parks the item in pendingItem and shows GETTING_INFO_DIALOG. onPrepareDialog
        // then starts the matching metadata task, whose listener ends in showTrackInfo.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    // Show "getting info" dialog
                    pendingItem = audioItem;
                    showDialog(GETTING_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:
            // Ringtone
            if (ringtoneEnabled) {
                // From API 23, writing system settings needs a user grant first.
                // requestWriteSettingsPermission comes back through onActivityResult, which then
                // calls checkRingtonePermission with the stored code.
                if (canWriteSettings()) {
                    checkRingtonePermission(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
                return true;
            }
            break;
        case 2:
            // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkRingtonePermission(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
                return true;
            }
            break;
        case 3:
            // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkRingtonePermission(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
                return true;
            }
            break;
        case 4:
            // Share
            if (shareEnabled) {
                // When the item or the playlist is missing, only an error toast appears. The case
                // then breaks, and the method still returns true at its end.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(itemIndex);
                    if (shareItem != null) {
                        String trackText = formatNowPlaying(shareItem);
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId)); 
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Group 11 downloads the track and plays it once done. The play request is wrapped in a
        // PendingIntent for the cache service to fire later. It carries the track index, the
        // playlist id, the manager prefix and a second PendingIntent that reloads the saved
        // playlist file.
        case 11:
            // Cache the track and play it once it is downloaded
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if ((audioItem != null) && audioItem.isCacheable() &&
                    !audioItem.trackType.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code, because PendingIntents with
                    // equal intents and equal request codes resolve to the same object regardless
                    // of their extras.
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio47068_PlaylistManager.getPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio47068_PlaylistManager.createLoadIntent(this,
                        "Audio47068_playlist.json");
                    playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound, it is called directly. Otherwise the same
                    // request goes out as a DOWNLOAD intent, which starts the service so it can
                    // handle it.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent cacheRequest = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheRequest.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
                        cacheRequest.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", true);
                        cacheRequest.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                        startService(cacheRequest);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        // Group 12 downloads only, with no auto-play. It uses the same bound/unbound split as
        // group 11 and has the same live-stream and cacheable checks.
        case 12:
            // Cache the track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if ((audioItem != null) && audioItem.isCacheable() &&
                    !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                        return true;
                    }
                    Intent cacheRequest = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    cacheRequest.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
                    cacheRequest.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                    startService(cacheRequest);
                    return true;
                }
            }
            break;
        // Group 13 needs the bound cache service. Without it, the case breaks and the method still
        // returns true.
        case 13:
            // Stop caching the track
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        // Groups 14 and 15 both start the chosen track, just like a tap on its row.
        case 14:
        case 15:
            playTrack(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and Stop act only when the service is on this playlist and the chosen row is its
        // current track. Auto-play is switched off and startPosition reset before the request goes
        // out.
        case 16:
            // Pause
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseRequest = new Intent(audioService.getPauseAction(), null, 
                    this, audioService.getClass());
                startService(pauseRequest);
                return true;
            }
            break;
        case 17:
            // Stop
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stopRequest = new Intent(audioService.getStopAction(), null, 
                    this, audioService.getClass());
                startService(stopRequest);
                return true;
            }
            break;
        // On the current track, Rewind seeks the player to 0 and clears the saved progress. On any
        // other track it only clears the cache service's stored progress. Rows are redrawn only
        // when one of those happened and an adapter exists.
        case 18:
            // Rewind to the start of the track
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Group 19 deletes the cached copy directly, or through a DELETE intent when the cache
        // service is unbound.
        case 19:
            // Delete the cached file
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    Intent uncacheRequest = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    uncacheRequest.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
                    startService(uncacheRequest);
                    return true;
                }
            }
            break;
        // Unknown groups go to the superclass. Known groups whose conditions fail break out and
        // return true.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Builds the screen: the controls panel from a ViewStub, click handlers, the RecyclerView,
     * restored state, the playlist (loaded, expanded or built from resources) and the colors.
     * Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47068_activity_title);

        // Inflate the playback controls panel
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls panel is inflated from a ViewStub and hidden if inflation yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Skip back and forwards
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Shuffle mode indicator/button
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        // Repeat mode indicator/button
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        
        // Find the RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        
        playlistView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // When restoring, the track-info fields and flags saved in onSaveInstanceState come back.
        // A saved pendingItem means a metadata fetch was under way, and that also counts as
        // restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            // Keep track of the last URL that didn't have a track name in the
            // Icy metadata so that we can avoid repeating requests to it
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // statusText has just been read, so setTitleText puts it back on the title view.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_AT_START_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack from the launching intent, -1 if absent, asks for a track to start once
        // both the playlist and the service are ready.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        
        // When the manager is idle, an expandable playlist is loaded from its saved file with
        // refresh enabled, and any other playlist is built straight from the four resource arrays
        // and shown. If the manager is still busy, its broadcast will supply the list instead.
        if (!Audio47068_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47068_track_types,
                R.array.Audio47068_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 while track info is showing or being restored, and
                // DateUtils.DAY_IN_MILLIS otherwise.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio47068/playlist_389807_391844_47068";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio47068_track_files,
                    R.array.Audio47068_track_titles,
                    R.array.Audio47068_track_descriptions,
                    R.array.Audio47068_track_types);
                resourceBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // This path and expandPlaylist both use the class name as id and the same playlist
                // name.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is still working on this playlist
            if (savedInstanceState == null) {
                // The flags are computed here only on a fresh start; after rotation they came from
                // the bundle. An expansion in progress shows the refresh spinner, or marks it
                // pending until the menu exists.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio47068_track_types, R.array.Audio47068_track_files);
            }
            if (Audio47068_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the accent from the toolbar theme. onToolbarSwatchReady
        // can later pass a real accent.
        applyToolbarColor(-1);
    }

    // Track info needs to be set in the UI thread when the dialog is shown
    private View trackInfoView;
    /**
     * Track-info dialog contents, filled by showTrackInfo and copied into the view by
     * onPrepareDialog. These fields and the scroll offset are saved with the instance state, so an
     * open dialog comes back after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * TRACK_INFO_DIALOG is inflated once and refilled by onPrepareDialog each time it is shown.
     * Both OK and cancel clear showingTrackInfo, so a later save does not restore it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
        case GETTING_INFO_DIALOG:
            ProgressDialog gettingInfoDialog = new ProgressDialog(this);
            gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingInfoDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the running fetch and removes the dialog, so the next
            // request builds a fresh one. pendingItem is also dropped so the fetch's result is not
            // tied to it.
            gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                }
            });
            return gettingInfoDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    // The last URL for which no track info could be found
    volatile String lastBadUrl;
    
    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is the running fetch;
     * showTrackInfo clears both. showingTrackInfo stays true while the info dialog is up.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    boolean showingTrackInfo;
    
    /**
     * True for a non-null url that differs from lastBadUrl. A live stream whose URL matches it
     * skips the network fetch in onPrepareDialog.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }
    
    /**
     * Shows the track info dialog for an item.
     * @param item The AudioItem with information to display
     * @param ti The resolved stream metadata, if any
     */
    void showTrackInfo(final AudioItem item, final StreamStatistics ti) {
        // The pending fields are cleared on the caller's thread. The dialog work itself is posted
        // to the main-thread handler, and with no handler nothing is shown.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    StreamStatistics trackInfo = ti;
                    String shoutcast;
                    // With no statistics (null or the empty instance), the dialog gets only the
                    // item title and no Shoutcast section.
                    if ((trackInfo == null) || (trackInfo == StreamStatistics.empty())) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line. For
                        // example, item title Radio and song Tune give Radio, two line separators,
                        // then Tune.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline (online is any non-zero value), current and unique listeners,
                        // peak, maximum, and bitrate.
                        shoutcast =
                            getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog if it already exists. onPrepareDialog runs
                    // either way and copies these fields into the view.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }
    
    /**
     * A named preference file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the scroll position, player state and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev391844.app389807.AudioActivity",
             Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * icon, persists the mode and shows the message if there is one. The service list is shuffled
     * on its own only when it does not share order with the activity playlist, which was already
     * shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.sharesOrderWith(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode is
                // next called.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * valueOf never returns null, so when preferences are available the stored name wins, with
     * SEQUENTIAL as default. The playlist and service fallbacks below apply only if getPrefs
     * returns null. A stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
            
    /**
     * Same scheme as getShuffleMode, using REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            result = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
                
    /**
     * SEQUENTIAL, and any unknown mode, sets the plain shuffle drawable in inactiveColor. SHUFFLE
     * keeps the current drawable and tints it with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) return;
        switch (mode) {
        case SEQUENTIAL:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleIcon.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
    
    /**
     * Both buttons report to one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back presses and outside taps go to cancelListener
     * instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
            
    /**
     * One Toast is reused, so each new message replaces the shown text instead of queuing another
     * toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text == null) || (text.length() == 0)) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
    
    private Toast toast = null;
    
    /**
     * The repeat mode is pushed to the service through setRepeatMode, while shuffle is set on the
     * service's playlist. The icon, preferences and message are then handled as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * OFF and unknown modes set the repeat drawable in inactiveColor. ONE_TRACK sets the
     * repeat-one drawable in activeColor. ALL_TRACKS sets the repeat drawable, which ends in
     * activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) return;
        switch (mode) {
        case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIcon.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatIcon.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
    
    /**
     * Fills the dialog each time it is shown. For track info, each section (artist, album, year,
     * Shoutcast, description) appears only when its text is non-empty; otherwise its heading,
     * divider and text are hidden. For the spinner, the fetch is chosen by the pending item's type
     * and source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog); 
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless track info is marked as showing and onCreateDialog has
            // inflated the view.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView infoView = (TextView)trackInfoView.findViewById(
                R.id.title_text);
            if (infoView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    infoView.setText(trackInfoTitle);
                } else {
                    infoView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoArtist);
                    infoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoAlbum);
                    infoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoYear);
                    infoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoShoutcast);
                    infoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoDescription);
                    infoView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after layout, when the description's
                    // height is known. trackInfoScrollY is 0 for fresh info and the saved offset
                    // after rotation.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { 
                            @Override
                            public void run() { 
                                scrollView.scrollTo(0, trackInfoScrollY); 
                            } 
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // For live streams, a URL not marked bad starts an OnlineMetadataTask. A URL equal to
            // lastBadUrl shows empty statistics right away.
            AudioItem item = pendingItem;
            if (item != null) {
                // The task that fetches the metadata depends on where the item comes from
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Audio47068StreamInfoListener callback = new Audio47068StreamInfoListener(this, item);
                        OnlineMetadataTask task = new OnlineMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatistics.empty());
                    return;
                }
                // For other tracks, assets are read through an AssetFileDescriptor, and everything
                // else is read by RemoteMetadataTask from the URI. Each callback leads back to
                // showTrackInfo.
                pendingItem = item;
                Audio47068TrackInfoListener callback = new Audio47068TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetFetchTask task = new AssetFetchTask(callback);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        // The asset path is prefixed by the playlist's audio folder when one is
                        // set. For example, folder sounds and uri a.mp3 give sounds/a.mp3; a null
                        // or empty folder leaves a.mp3.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        String filename = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio47068BasicTrackInfo(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, Audio47068TrackInfoFailure is posted to the handler.
            if (handler != null) {
                handler.post(new Audio47068TrackInfoFailure(this));
            }
        }
    }
    
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise. While it is
     * null, spinner requests are remembered in progressPending.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Puts the refresh_progress layout into the menu item as a spinner. Before the menu exists, it
     * sets progressPending instead so that onCreateOptionsMenu starts the spinner.
     */
    private void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // The menu is not ready yet; start the progress once it is created
            progressPending = true;
        }
    }
    
    /**
     * Removes the spinner and clears progressPending, so a menu created later does not start one.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
    
    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up fresh each time because onStop nulls it.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        final String TIME_ZERO_TEXT = "0:00";
        // When the service is unbound or on another playlist, the seek bar is disabled, the times
        // show 0:00, the title shows no_track and the blinker stops.
        if ((audioService == null) || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText(TIME_ZERO_TEXT);
            setTotalTimeText(TIME_ZERO_TEXT);
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = 
                playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            // The seek bar's max is the service's duration, and its progress uses the same units.
            // A position or duration of -1 shows 0:00.
            if (audioService.hasTrack()) {
                int duration = 0;
                int position = 0;
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is unset or showing no_track, so text pushed
                // by NOW_PLAYING_TEXT_CHANGED is kept.
                if ((titleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText(TIME_ZERO_TEXT);
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText(TIME_ZERO_TEXT);
                }
                // Starts the one-second polling loop. progressUpdater keeps rescheduling itself
                // while the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each refresh. It reacts only to user drags: it seeks
            // the service when the service is on this playlist and updates the time text either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingPlaylist()) {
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
            updatePlayButtons(audioService.isPlaying());
        }
    }
    
    /**
     * When enabled, the share item is forced into the action bar. The refresh item is kept only
     * for expandable playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads are loaded again into contentAdLayout when the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Handled items return true. The shuffle cases leave itemHandled false, so their return value
     * comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;
        // The scroll position is saved before the manager is asked to rebuild the playlist.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            itemHandled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            break;
        // While the service has a track, the share text is listening_to with the now-playing text
        // (unless it is empty or no_track), plus the item URI when shareable. Otherwise the
        // playlist's current item goes through formatNowPlaying. Failing both, the app name is
        // used.
        case R.id.share:
            String trackText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String titleText = audioService.getNowPlayingText();
                if ((titleText != null) && (titleText.length() > 0) &&
                    !titleText.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, titleText); 
                }
                AudioItem shareItem = audioService.getCurrentItem();
                if ((shareItem != null) && shareItem.isShareableUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += shareItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                trackText = formatNowPlaying(playlist.getCurrentItem());
            }
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to,
                    AppNameResolver.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(shareIntent);
            itemHandled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopRequest = new Intent(audioService.getStopAction(), 
                    null, this, audioService.getClass());
                startService(stopRequest);
            }
            itemHandled = true;
            break;
        default:
            break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * The scroll position and player state are saved on every pause. configChanging is reset here
     * after onRetainCustomNonConfigurationInstance set it during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * progressPending means a refresh spinner should start once the menu exists. It is kept across
     * rotation.
     */
    private boolean progressPending;
    private boolean configChanging;

    @Override
    protected void onRestoreInstanceState(Bundle data) {
        super.onRestoreInstanceState(data);
    }    

    /**
     * Counterpart of the restore block in onCreate. The dialog's live scroll offset is read just
     * before saving, so rotation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        state.putString(LAST_BAD_7_HTML_KEY, lastBadUrl);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean(PROGRESS_AT_START_KEY, progressPending);
        state.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        state.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }    

    /**
     * The display rotation at creation, from Display.getRotation. It stays -1 until onCreate sets
     * it.
     */
    private int displayRotation = -1;
    
    /**
     * Cancels any running metadata fetch and stops the blinker before the activity goes away. The
     * services were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }
    
    /**
     * serviceBinding marks a bindService call in flight, so that onStart and playTrack do not bind
     * twice. serviceBound is set once the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService; 
    /**
     * On connect, the controls are refreshed and the service and activity settle on one playlist.
     * An empty service gets this playlist. A matching service list replaces the activity's copy,
     * so both then share one object. Any auto-play request is served afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. audioService stays null if get()
            // yields null, and the code below checks for that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if ((audioService != null) && isPlayingPlaylist() && 
                (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Make sure the audio service is playing the current load of playlist items if possible 
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Covers the case where the playlist was ready before the service bound;
                // refreshPlaylistView covers the reverse order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the flag is cleared here. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, the cache service preloads one data file and switches to this screen's own file.
     * A new CacheSyncTask then reconciles the playlist with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio47068_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio47068.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    
    private CacheInfoTask cacheHandle;
    private CacheSyncTask cacheTask;

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list nothing happens. A service holding a list that is
        // neither the same instance nor isSamePlaylist with the new one is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service list is not the activity's own object, the code finds the
                // service's track in the new list. The index is kept if that row still matches the
                // service's current item; otherwise the item is looked up by indexOf, then by URI.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state, so savePlaylistState later stores the
                // live state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches the
     * service's list with it. Receivers and buttons use this to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return  (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Selects the track in the playlist. Then, only when the adapter has that item and the service
     * is bound, it hands the playlist over and sends a play request with TRACK_INDEX. titleView is
     * dropped so the next setTitleText looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Make sure the audio service is sharing these items
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), 
                    null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;
                // If the service is not bound, binding with the play intent makes
                // onServiceConnected refresh the controls. Otherwise they are refreshed right
                // away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }
    
    /**
     * Builds the title followed by whichever of artist, album and year are present, in parentheses
     * and separated by commas, plus the URI when shareable. For example, title Song, artist Band,
     * album Live and no year give Song (Band, Live). Without a title, the URI alone is used. The
     * result is always wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                text = item.title;
                if ((hasArtist || hasAlbum || hasYear)) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Pause shows only when playing and the service is on this playlist; otherwise play shows. The
     * visibilities are set as opposites, so at most one of the two buttons is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist(); 
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Dispatches by view id. Play, pause and stop go to the service as intents and do nothing
     * while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
        } else if (view.getId() == R.id.play) {
            if (audioService != null) {
                // Make sure the audio service is sharing these items
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playRequest = new Intent(audioService.getPlayAction(), 
                    null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                playRequest.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", 
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playRequest.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                startService(playRequest);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent pauseRequest = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseRequest);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent stopRequest = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopRequest);
            }
        } else if (view.getId() == R.id.prev) {
            // With the service on this playlist, prev and next change the track being played.
            // Otherwise only the list's cursor moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent prevRequest = new Intent(audioService.getPreviousAction(), 
                    null, this, audioService.getClass());
                startService(prevRequest);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = 
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextRequest = new Intent(audioService.getNextAction(), 
                    null, this, audioService.getClass());
                startService(nextRequest);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = 
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            boolean isSequential =
                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
            if (isSequential) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }                
        }
    }
    
    /**
     * True when the device reports a phone type. It is also true when no TelephonyManager is
     * returned.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Checks run in this order: external storage mounted, a valid item, not a live stream, and
     * phone capability for TYPE_RINGTONE. The first failure shows a toast. If all pass,
     * SetRingtoneService gets the item, the audio folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {        
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {        
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Labels exist only for the three RingtoneManager types used in this class. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Feature switches for the context menu and options menu. The ringtone, notification and alarm
     * entries are off, and the share entries are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Publishes the playlist through setCurrentPlaylist before starting the SAVE request, so the
     * manager finds it there. PLAYLIST_SAVED is the answer.
     */
    private void savePlaylist() {
        Intent saveRequest = new Intent(
            "com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.action.SAVE", null,
            this, Audio47068_PlaylistManager.class);
        saveRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME",
            "Audio47068_playlist.json");
        Audio47068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveRequest);
    }
    
    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the blinker and
     * makes the time visible again, since blinking may have stopped on the hidden phase.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes to the activity's own preferences: the first fully visible row (NO_POSITION becomes
     * 0) for refreshPlaylistView, plus the player state and current track when a playlist exists.
     * Nothing is saved if the layout manager is missing.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    // Save the scroll position
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) no grant is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    
    /**
     * Stores the request, then on confirmation opens the system write-settings screen for this
     * package. onActivityResult resumes the flow with WRITE_SETTINGS_REQUEST_CODE. Declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The operation was cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app389807"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    default:
                        // The operation was cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The operation was cancelled
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Back from the write-settings screen. With the grant, the storage-permission step runs with
     * the stored pair. Without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // Check if write settings permission is granted
            if (canWriteSettings()) {
                // Re-check storage permissions
                if ((pendingRequestCode != -1) &&
                    (pendingTrackIndex != -1)) {
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } 
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1, 2 and 3 match the ringtone, notification and alarm types, and the stored
     * track index is used. The pending pair is cleared whatever the result, including for other
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Binds the player service unless it is already bound or binding, binds the cache service, and
     * registers the three local receivers. Each receiver field is null after onStop, so each start
     * registers fresh receivers.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // The preference may be changed
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 serves as the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.START", 
                null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED");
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
            IntentFilter filter = 
                new IntentFilter("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the state of whatever service reference exists. onServiceConnected refreshes the
        // controls again once the binding completes.
        refreshControls();
    }
    
    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache task is cancelled before the cache service is unbound. Cached views are dropped and
     * the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Make sure the playlist is saved
        if (playlistExpandable && !Audio47068_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * Hands the manager an empty playlist with this screen's name, id and current modes, along
     * with the resource ids of the four track arrays. It asks the manager to expand and then save.
     * The result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent refreshRequest = new Intent("com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Audio47068_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio47068/playlist_389807_391844_47068";
        builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio47068_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio47068_track_files);
        refreshRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio47068_track_titles);
        refreshRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio47068_track_descriptions);
        refreshRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio47068_track_types);
        refreshRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME",
            "Audio47068_playlist.json");
        refreshRequest.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshRequest);
        updateRefreshIcon();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped with an expandable playlist: an EXPANDED status triggers a fresh
     * expansion, and SAVED reloads the file with a DAY_IN_MILLIS max age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-check the playlist
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio47068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    // Receives expanded or loaded playlists from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Receives status information on setting ringtones
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * The blinker runnable toggles the current-time view. blinkOn starts false, so the first run
     * hides the view and flips blinkOn, the second run shows it, and so on.
     */
    private boolean blinkOn = false;
    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Polls the service once a second while it plays, and stops rescheduling once it is no longer
     * playing; refreshControls starts it again. Nothing happens without a service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    
    @Override
    protected void setContentView() {
        setContentView(LAYOUT_RESOURCE);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * A real primary color (-1 means none) tints the controls panel. The accent then goes to
     * applyToolbarColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47068_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Request code for the write-settings screen. It differs from the permission request codes 1
     * to 3, so onActivityResult can tell it apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
}
