/*
 * Runs a playlist screen: it shows a list of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and file caching
 * through a bound AudioCacheService. The playlist is either built directly from resource arrays in
 * onCreate or loaded and expanded by the Audio47067_PlaylistManager service, whose result
 * broadcasts reach PlaylistManagerReceiver and are handed to the audio service through
 * syncServicePlaylist. Playback state flows back as local broadcasts to AudioServiceReceiver,
 * which updates the seek bar, time texts, title and play/pause buttons. Services are bound and
 * receivers registered in onStart and released in onStop, so the two must stay paired. The track
 * context menu leads to a permission chain for ringtone-type sounds, a share intent, and a track
 * info dialog that background tasks fill in.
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

import com.mivorio.dev391844.app389807.AudioService.PlayerState;
import com.mivorio.dev391844.app389807.Playlist.RepeatMode;
import com.mivorio.dev391844.app389807.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio47067 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Compared against a track URI by isNewUrl and saved in instance state under the key
     * "LastBad7Html". It is volatile, so a write on one thread is seen by reads on any other.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheInfoTask loadingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the resource id has not been looked up yet; onCreate resolves it once, and the
     * share fallbacks use it to name the app.
     */
    int appNameResId = -1;
    /**
     * Holds a pending sound request across the settings screen and the permission dialog: 1 is
     * ringtone, 2 notification sound, 3 alarm sound, and -1 means none is pending. It is reset to
     * -1 whenever the chain ends or is declined.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position that goes with permissionRequestCode; -1 when no request is pending.
     */
    private int permissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as the same semi-opaque white and are replaced by applyToolbarTheme once
     * the theme or toolbar swatch is known.
     */
    private int selectedColor = 0xdfffffff;
    private int unselectedColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; together they keep onStart from binding twice and tell onStop
     * whether an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick to alternate the current time text between hidden and shown.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once, from onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the AudioService binding completes or drops; reconciles the activity's playlist
     * with the one the service already holds before any auto play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through its reference holder; the get() result may
            // be null, which is why every later use is guarded.
            Audio47067.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio47067.this.serviceBound = true;
            Audio47067.this.updatePlaybackUi();
            // A paused track of this playlist makes the current time blink, just as a Paused
            // broadcast would.
            if (Audio47067.this.audioService != null && Audio47067.this.isPlayingCurrentPlaylist()
                    && Audio47067.this.audioService.getPlayerState() == PlayerState.Paused) {
                Audio47067.startBlinker(Audio47067.this);
            }
            if (Audio47067.this.playlist != null && Audio47067.this.audioService != null) {
                Playlist currentServicePlaylist = Audio47067.this.audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, the activity adopts
                // the service's instance so both share one index and state; if the service holds
                // nothing, the activity's playlist is pushed to it. A different non-empty playlist
                // in the service is left untouched.
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (Audio47067.this.playlist.isSamePlaylist(currentServicePlaylist)) {
                        Audio47067.this.playlist = currentServicePlaylist;
                        // Each hand-off in this class resets the service's start offset to zero
                        // and turns its auto play off before any explicit play request.
                        Audio47067.this.audioService.startPosition = 0;
                        Audio47067.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio47067.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    Audio47067.this.audioService.setPlaylist(Audio47067.this.playlist);
                    Audio47067.this.audioService.startPosition = 0;
                    Audio47067.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over pendingAutoPlay; both flags are
                // cleared after one play so a later reconnect does not restart playback.
                if (Audio47067.this.autoPlayTrack >= 0) {
                    Audio47067.this.playTrack(Audio47067.this.autoPlayTrack);
                    Audio47067.this.autoPlayTrack = -1;
                    Audio47067.this.pendingAutoPlay = false;
                } else if (Audio47067.this.pendingAutoPlay) {
                    Audio47067.this.playTrack(0);
                    Audio47067.this.pendingAutoPlay = false;
                }
            }
            // Runs whether or not a playlist exists, so the icons reflect the stored modes as soon
            // as the service is known.
            Audio47067.updateModeIndicators(Audio47067.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so callers still
            // see a non-null service until onDestroy.
            Audio47067.this.serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binding completes or drops; starts one CacheSyncTask for each
     * completed binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio47067.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio47067.this.cacheBound = true;
            // The cache state is loaded from the shared file first, then the service is pointed at
            // this activity's own file, and only then does the sync task read cache items.
            Audio47067.this.cacheService.preload("audio_cache.dat");
            Audio47067.this.cacheService.setCurrentFile("Audio47067_cache.dat");
            Audio47067.this.cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute; onStop cancels the task.
            Audio47067.this.cacheTask.activity = Audio47067.this;
            Audio47067.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio47067.this.cacheBound = false;
            // Binding loss also drops the loading task reference so it is not reused with a stale
            // service.
            Audio47067.this.loadingTask = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The first tick hides the text, because blinkVisible starts false and is flipped only
            // after being applied; later ticks alternate.
            if (Audio47067.this.currentTimeView != null) {
                if (Audio47067.this.blinkVisible) {
                    Audio47067.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio47067.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio47067.this.blinkVisible = !Audio47067.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while a track plays; it reposts itself only when isPlaying
     * is true, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio47067.this.audioService != null) {
                if (Audio47067.this.seekBar != null) {
                    int position = Audio47067.this.audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the text then shows 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        Audio47067.this.seekBar.setProgress(position);
                        Audio47067.this.setCurrentTimeText(Audio47067.formatTime(position));
                    } else {
                        Audio47067.this.seekBar.setProgress(position);
                        Audio47067.this.setCurrentTimeText("0:00");
                    }

                    if (Audio47067.this.audioService.isPlaying()) {
                        Audio47067.this.seekBar.postDelayed(Audio47067.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track. Example: title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)"; artist "B" with year "1999" and no album gives "Song (B,
     * 1999)"; with only the year it is "Song (1999)". With no title the URI is used instead, and
     * with neither the empty text goes into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty; otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For an item whose URI is shareable, a space and the URI are appended to the
                // title, e.g. "Song (A) " followed by the URI.
                text = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every path goes through the listening_to format string, even with empty text.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound chain, after write-settings access is confirmed. It stores the
     * request first so that the permission callback can finish it; with storage write permission
     * already granted it sets the sound right away, otherwise it asks, showing an explanation
     * dialog first when the platform says one is due.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the OK button goes on to the system permission request, which
                        // reuses the stored request code so onRequestPermissionsResult can tell
                        // the three sound types apart; any other choice drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio47067.this.permissionRequestCode = -1;
                                Audio47067.this.permissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio47067.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio47067.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio47067.this.permissionRequestCode = -1;
                                Audio47067.this.permissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio47067.this.permissionRequestCode = -1;
                        Audio47067.this.permissionTrack = -1;
                    }
                });
                // The pending request stays set here on purpose, because the dialog's outcome or
                // onRequestPermissionsResult still needs it.
                return;
            }

            // Without an explanation due, the system request is made directly; the answer arrives
            // in onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission already held: the codes map 1 to ringtone, 2 to notification sound and 3 to
        // alarm sound; any other code sets nothing.
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        // Cleared only on the granted path; the asking paths above return earlier so the callbacks
        // still find the values.
        this.permissionRequestCode = -1;
        this.permissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load this activity's saved playlist file, passing how old it
     * may be; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.action.LOAD", null, this, Audio47067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47067_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info dialog fields from an item and its stream status.
    private static void fillStreamTrackInfo(Audio47067 audio, AudioItem item, StreamStatistics info) {
        String shoutcast;
        // Stream statistics count only when present and not the very object
        // StreamStatistics.empty() returns, which is what showTrackInfo receives when no lookup is
        // run for a live stream.
        if (info != null && info != StreamStatistics.empty()) {
            String separator = System.getProperty("line.separator");
            // When the stream reports a song, it follows the item title after two line separators,
            // so the dialog shows the station name, a blank line and then the song.
            audio.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Each stream status line is a localised string: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, joined by the platform
            // line separator.
            shoutcast = new StringBuilder()
                    .append(audio.getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        // Stream entries show no artist, album or year, so those sections are emptied and
        // onPrepareDialog hides them.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Called by the info listeners when a lookup ends. The pending task and item are cleared at
     * once, and the dialog work is posted to the handler, which was created with the activity and
     * so runs on its thread, since the listeners may call from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamStatistics info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown, and
                    // the fields are filled first because onPrepareDialog reads them when
                    // showDialog runs.
                    Audio47067.this.removeDialog(3);
                    Audio47067.fillStreamTrackInfo(Audio47067.this, item, info);
                    Audio47067.this.trackInfoScrollY = 0;
                    Audio47067.this.showingTrackInfo = true;
                    Audio47067.this.showDialog(2);
                    Audio47067.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and paints it in the selected colour; SEQUENTIAL sets the
     * plain shuffle icon in the unselected colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.unselectedColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.selectedColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, stores it under
     * "PLAYLIST_MODE" with a synchronous commit, and shows the message only when it is non-empty,
     * so the menu path passes null to stay silent.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only if it does not share its order with the
            // activity's list, so one shuffle serves both when they share; with no local playlist
            // it is always reshuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the unselected colour, ONE_TRACK the repeat-one icon in
     * the selected colour, and ALL_TRACKS the plain icon ending in the selected colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.unselectedColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.selectedColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.selectedColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the service and the playlist both get the mode, it is
     * stored under "REPEAT_MODE", and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the separate
     * cancel listener covers back-press or outside-tap dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and its playlist is this activity's;
        // otherwise play is shown, so another playlist's playback never shows a pause button here.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false without a bound cache service or for a null or empty name; otherwise asks the
     * service for the file's path and checks that the file exists. CacheSyncTask calls it from its
     * background thread.
     */
    static boolean cachedFileExists(Audio47067 audio, String fileName) {
        return audio.cacheService != null && fileName != null && fileName.length() > 0 && new File(audio.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; a null URL counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of the sound chain when write-settings access is missing: after the user agrees,
     * the system settings screen for this package opens under request code 50, and
     * onActivityResult picks the chain up again.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio47067.this.permissionRequestCode = -1;
                        Audio47067.this.permissionTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app389807"));
                        Audio47067.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio47067.this.permissionRequestCode = -1;
                        Audio47067.this.permissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio47067.this.permissionRequestCode = -1;
                Audio47067.this.permissionTrack = -1;
            }
        });
    }

    // Hands the playlist to the audio service, keeping the service's current track selected when it is in the new list.
    static void syncServicePlaylist(Audio47067 audio, Playlist playlist) {
        // With no service or no playlist nothing is handed over; a service with no playlist simply
        // receives the new one.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds the activity's current playlist instance, no index
                // needs matching; if it holds a different playlist altogether, the method returns
                // and the service keeps its own list.
                if (!servicePlaylist.isSameInstance(audio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the track the service
                    // reports as current. Otherwise the current item is searched in the new list,
                    // first as an item and then by URL. Example: the service plays track X at
                    // index 3 and the loaded list has X at 5, so the new list's current index
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new list so rows can show play or
                // pause without waiting for a broadcast.
                playlist.playerState = audio.audioService.getPlayerState();
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A swatch of -1 means no toolbar colour is known yet, so the selected colour is taken from
     * the toolbar_theme attribute's active colour when that theme exists. The unselected colour
     * starts equal to the selected one and becomes the theme's inactive colour when possible;
     * controls then get the selected colour, and the shuffle and repeat icons the unselected one.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
                this.selectedColor = swatchColor;
            }
        } else {
            this.selectedColor = swatchColor;
        }

        this.unselectedColor = this.selectedColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.selectedColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.selectedColor);
        }

        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.selectedColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.selectedColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live track, and
     * telephony when a ringtone is asked for, showing a toast for the first that fails. It then
     * starts SetRingtoneService with the item, the playlist's audio folder and the sound type; the
     * service answers with a broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A phone ringtone needs telephony, while notification and alarm sounds are
                // allowed on any device.
                if ((!this.hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The local index is set even when nothing plays, so the list highlights the choice. Playback
     * starts only when the adapter has an item at that index and the service is known; the full
     * playlist goes to the service, and the play intent carries the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // Without a live binding the play intent is also used to bind; onServiceConnected then
            // refreshes the UI, so returning here skips a refresh against a service that is not
            // connected yet.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * Returns the text "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(labelId);
    }

    /**
     * The text is stored even when the view is missing, because onSaveInstanceState saves it and
     * other code compares it with the no_track string.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying this activity's name, id and current modes and makes it
     * the manager's current playlist; the manager then fills it from the four resource arrays,
     * saves it to the JSON file and broadcasts PLAYLIST_EXPANDED, which hides the refresh progress
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio47067_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio47067/playlist_389807_391844_47067";
        builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio47067_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47067_track_files);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47067_track_titles);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47067_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47067_track_types);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47067_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * position stored under "listIndex" by savePlaybackState.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio47067));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int lastIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastIndex);
            }
        }

        if ((this.playlist != null) && (this.audioService != null)) {
            boolean playingCurrent;
            // Auto play starts only when the service is stopped, or paused on a different
            // playlist, so it does not interrupt the service's playback. autoPlayTrack is cleared
            // even when nothing was played.
            if (this.autoPlayTrack >= 0) {
                playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && !playingCurrent)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if (this.pendingAutoPlay) {
                playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && !playingCurrent)) {
                    this.playTrack(0);
                }
            }
            else {
                // With no auto play pending there is nothing to clear.
                return;
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, while list position and track
     * state use the activity's own file from getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev391844.app389807.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins, defaulting to OFF when none is stored; the playlist and service
     * fallbacks are reached only if the preferences object is null. RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        RepeatMode repeatMode = preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle, with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        ShuffleMode shuffleMode = preferences != null ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (Marshmallow) write-settings access needs no runtime check, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu shows the progress once the menu is built.
     */
    private void showRefreshProgress() {
        boolean refreshMenuMissing;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            refreshMenuMissing = false;
        } else {
            refreshMenuMissing = true;
        }

        this.startProgressWhenReady = refreshMenuMissing;
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the current time text.
     */
    static void resetSeekBar(Audio47067 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    /**
     * Clears the progress view and any deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws all playback controls from the service. The seek bar is looked up every time because
     * onStop drops the reference. When the service plays this playlist the bar gets the duration
     * as its maximum and the current position, and a seek listener; otherwise every control is
     * reset to no track.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // reads no_track, so text set by a broadcast is kept.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The one-second progress poll starts only while playing; progressRunnable
                    // keeps itself going from there.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it plays this playlist,
                        // but the time text follows the thumb either way.
                        if (fromUser && (Audio47067.this.audioService != null)) {
                            if (Audio47067.this.isPlayingCurrentPlaylist()) {
                                Audio47067.this.audioService.seekTo(progress);
                            }

                            Audio47067.this.setCurrentTimeText(Audio47067.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // Stopping the blinker here keeps the time text visible while no track is shown.
            this.resetBlinker();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.action.SAVE", null, this, Audio47067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47067_playlist.json");
        Audio47067_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the pause blink; static so the connection and receiver callbacks can call it with the
     * activity.
     */
    static void startBlinker(Audio47067 audio) {
        if (audio.blinker != null) {
            audio.blinker.start();
        }
    }

    /**
     * Does nothing until the time view is known; after stopping it forces the text visible, since
     * the blinker may have stopped on a hidden tick.
     */
    private void resetBlinker() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are redrawn from the stored modes, not from the playlist.
     */
    static void updateModeIndicators(Audio47067 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio47067.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(tintColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio47067.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
        // is now granted and a request is pending, the chain goes on to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && (this.permissionTrack != -1)) {
                    this.ensureStoragePermissionThenSet(this.permissionRequestCode, this.permissionTrack);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist, using player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio47067.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and announces the new one.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    default: {
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is a track position from onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean positionReset = false;
                // The label lets inner cases break out of both switches to the final return true,
                // while a plain break inside the inner switch reaches the code after it instead.
                groups: switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Sound entries first need write-settings access and only then the
                            // storage permission; both paths record the request so it survives the
                            // detour through settings.
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermissionThenSet(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermissionThenSet(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermissionThenSet(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String text = this.describeItem(selectedItem);
                                    // An empty description falls back to a listening_to sentence
                                    // naming the app.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    // Download-and-play applies only to cacheable, non-live items;
                                    // other items fall through to return true with no action.
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so two of them built from similar intents
                                        // are not merged into one.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_MANAGER_PREFIX", Audio47067_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TITLE", title);
                                        }
                                        // A service PendingIntent that reloads this playlist's
                                        // JSON file is placed inside the play intent.
                                        Intent loadIntent = Audio47067_PlaylistManager.createLoadIntent(this, "Audio47067_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // With the cache service bound the download starts
                                            // directly with the pending play; otherwise a DOWNLOAD
                                            // intent starts the service carrying the same pending
                                            // play and AUTOPLAY true. Both paths break to the code
                                            // after the inner switch.
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(selectedItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means playback could not be
                                        // scheduled, so only a toast is shown.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    // Plain download follows the same cacheable, non-live rule and
                                    // the bound-or-intent choice, but with AUTOPLAY false.
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(selectedItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        this.cacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    // Reset position: for the current playing track the service
                                    // seeks to 0 and the stored progress is zeroed; for other
                                    // tracks only the cache service's stored progress is zeroed.
                                    // The list redraws only when something was reset.
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                        }
                                        positionReset = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                        positionReset = true;
                                    }
                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        // Deleting goes through the bound cache service when
                                        // available, otherwise through a DELETE intent carrying
                                        // the URI.
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(selectedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", selectedItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached by the inner cases that end with a plain break
                        // (download-and-play and the two play cases); both paths end by returning
                        // true.
                        Audio47067.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.trackType.isLiveStream();
                    // The item is parked in pendingItem because showDialog(3) leads to
                    // onPrepareDialog, which starts the info lookup for it.
                    this.pendingItem = selectedItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after the superclass's delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.permissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.permissionRequestCode = -1;
        this.permissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio47067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio47067_activity_title);
        // The playback controls are inflated from a stub; NO_ID as inflated id leaves the inflated
        // root with the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is set up before any playlist exists; refreshList attaches the adapter later.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // A track info lookup counts as in progress if the dialog was showing or an item was
        // awaiting its lookup when the state was saved; this later picks the load age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If no load is in progress, an expandable playlist is loaded from its file, accepting a
        // file up to a day old, or with 0 when a track info dialog is open or pending; otherwise
        // the playlist is built at once from the four resource arrays and shown.
        if (!Audio47067_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio47067_track_types, R.array.Audio47067_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio47067/playlist_389807_391844_47067";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio47067_track_files, R.array.Audio47067_track_titles, R.array.Audio47067_track_descriptions, R.array.Audio47067_track_types);
                resourceBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            // A load already running (such as one started before a configuration change) is not
            // restarted; the flags are only recomputed when there is no saved state to restore
            // them from.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio47067_track_types, R.array.Audio47067_track_files);
            }

            if (Audio47067_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colours from the theme until onToolbarSwatchReady
        // supplies a swatch.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is track info; its inflated view is kept in trackInfoView so that
            // onPrepareDialog and onSaveInstanceState can reach its fields. OK and cancel both
            // clear showingTrackInfo.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio47067.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio47067.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Dialog 3 is the indeterminate wait while track info is fetched; cancelling it
            // cancels the running task and forgets the item.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio47067.this.pendingTask != null) {
                            Audio47067.this.pendingTask.cancel(true);
                            Audio47067.this.pendingTask = null;
                            Audio47067.this.pendingItem = null;
                            Audio47067.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio47067.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries count as handled only with a playlist; without one the item goes
                // on to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text plus the current item's URI
                // when shareable; with no loaded track it describes the playlist's current item,
                // and with nothing at all it falls back to naming the app.
                String text = "";
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0
                            && !currentTrackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if ((currentAudioItem != null) && (currentAudioItem.isShareableUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentAudioItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle entries apply the mode but leave handled false, so the superclass
                // also receives the item.
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // The result is true when this method or the superclass handled the item.
        if ((!handled) && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored list position current for refreshList.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog from the trackInfo fields each time it is shown; every
        // section hides its heading, divider and text together when its value is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the title.
                    String text = getString(R.string.track_has_no_title);
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        text = this.trackInfoTitle;
                    }

                    titleText.setText(text);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (!(this.trackInfoArtist != null) || !(this.trackInfoArtist.length() > 0)) {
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
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (!(this.trackInfoAlbum != null) || !(this.trackInfoAlbum.length() > 0)) {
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
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (!(this.trackInfoYear != null) || !(this.trackInfoYear.length() > 0)) {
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
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (!(this.trackInfoShoutcast != null) || !(this.trackInfoShoutcast.length() > 0)) {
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
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (!(this.trackInfoDescription != null) || !(this.trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the dialog is laid out;
                            // scrolling earlier would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio47067.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams get an online status lookup
            // when their URL is new, and the empty statistics otherwise; other items read metadata
            // from an app asset or from their remote URI. Each task's listener later calls back to
            // fill and show dialog 2.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        Audio47067StreamInfoListener listener = new Audio47067StreamInfoListener(this, item);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
                        this.pendingTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamStatistics.empty());
                    return;
                }
                this.pendingItem = item;
                Audio47067TrackInfoListener listener = new Audio47067TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // Assets are opened under the playlist's audio folder when one is set,
                        // e.g. folder "music" and URI "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio47067BasicTrackInfo(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // A missing item, such as after state loss, posts the failure runnable instead of
            // leaving the progress dialog waiting.
            if (this.handler != null) {
                this.handler.post(new Audio47067TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int selectedItemId;
                ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                }
                else {
                    selectedItemId = R.id.shuffle_mode_on;
                }

                MenuItem selectedMenuItem = shuffleSubMenu.findItem(selectedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int selectedItemId;
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        selectedItemId = R.id.repeat_mode_off;
                    }
                }

                MenuItem selectedMenuItem = repeatSubMenu.findItem(selectedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status expands again, a SAVED one reloads
        // the file with a one-day age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio47067_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the mark again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START intent only when no binding exists or is under
        // way; playTrack may have started one already.
        if ((!this.serviceBound) && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev391844.app389807.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it to null, so a start after a stop registers it again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Drawn once now; the service connection and broadcasts refresh it later.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if ((this.playlistExpandable) && !Audio47067_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding is also needed when only a bind was requested, since bindService was called
        // and must be matched.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The views are dropped so they are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Handles playback broadcasts from the service and ignores them all unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio47067.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant's name; PlayerState.valueOf throws for a
                // null or unknown name.
                switch (PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Audio47067.this.audioService != null) {
                            Audio47067.this.setTrackTitle(Audio47067.this.audioService.getNowPlayingText());
                        }

                        Audio47067.this.updatePlayPauseButtons(true);
                        Audio47067.this.resetBlinker();
                        if (Audio47067.this.seekBar != null) {
                            Audio47067.this.seekBar.setProgress(0);
                        }

                        Audio47067.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio47067.resetSeekBar(Audio47067.this);
                        Audio47067.this.updatePlayPauseButtons(false);
                        Audio47067.this.resetBlinker();
                        // On stop the title is blanked unless it already reads no_track.
                        if ((Audio47067.this.statusText != null) && !Audio47067.this.statusText.equals(Audio47067.this.getString(R.string.no_track))) {
                            Audio47067.this.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        Audio47067.this.updatePlaybackUi();
                        Audio47067.this.updatePlayPauseButtons(true);
                        Audio47067.this.resetBlinker();
                        break;
                    }
                    case Paused: {
                        Audio47067.this.updatePlayPauseButtons(false);
                        Audio47067.startBlinker(Audio47067.this);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after any state change so each one shows the current play
                // state.
                RecyclerView.Adapter adapter = Audio47067.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio47067.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app389807.extra.SEEK_POSITION", 0);
                    Audio47067.this.seekBar.setProgress(position);
                    Audio47067.this.setCurrentTimeText(Audio47067.formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; while the service is stopped and
                // some title is showing, the text is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio47067.this.getString(R.string.no_track);
                }
                else if ((Audio47067.this.audioService != null) && (Audio47067.this.audioService.getPlayerState() == PlayerState.Stopped) && (Audio47067.this.statusText != null) && !Audio47067.this.statusText.equals(Audio47067.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Audio47067.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED matches no branch and leaves the screen as is; ERROR shows the
            // service's message in the title.
            if (!"com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev391844.app389807.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio47067.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes and sync it to the service; LOADED also saves it and redraws
     * playback, and EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made against the old playlist, before it is replaced: the list
                // is pushed to the service only when the service exists and holds no playlist or
                // the same one.
                if ((Audio47067.this.audioService == null)
                        || (Audio47067.this.audioService.getPlaylist() != null && !Audio47067.this.audioService.getPlaylist().isSamePlaylist(Audio47067.this.playlist))) {
                    syncService = false;
                }

                RepeatMode repeatMode = Audio47067.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio47067.this.getShuffleMode();
                Playlist loadedPlaylist = Audio47067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio47067.this.playlist = loadedPlaylist;
                    Audio47067.this.playlist.repeatMode = repeatMode;
                    Audio47067.this.playlist.shuffleMode = shuffleMode;
                    Audio47067.syncServicePlaylist(Audio47067.this, Audio47067.this.playlist);
                    Audio47067.this.refreshList();
                    Audio47067.updateModeIndicators(Audio47067.this);
                    // A freshly loaded list is saved again, carrying the current modes and index.
                    Audio47067.this.savePlaylist();
                    if (syncService) {
                        Audio47067.this.audioService.setPlaylist(Audio47067.this.playlist);
                        Audio47067.this.audioService.startPosition = 0;
                    }

                    Audio47067.this.updatePlaybackUi();
                    if ((Audio47067.this.audioService != null) && (Audio47067.this.isPlayingCurrentPlaylist()) && (Audio47067.this.audioService.getPlayerState() == PlayerState.Paused)) {
                        // A paused track of this playlist starts the blink, as in
                        // onServiceConnected.
                        Audio47067.startBlinker(Audio47067.this);
                    }
                }

                return;
            }

            if ("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio47067.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((Audio47067.this.audioService == null)
                        || (Audio47067.this.audioService.getPlaylist() != null && !Audio47067.this.audioService.getPlaylist().isSamePlaylist(Audio47067.this.playlist))) {
                    syncService = false;
                }

                RepeatMode repeatMode = Audio47067.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio47067.this.getShuffleMode();
                Playlist expandedPlaylist = Audio47067_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio47067.this.playlist = expandedPlaylist;
                    Audio47067.this.playlist.repeatMode = repeatMode;
                    Audio47067.this.playlist.shuffleMode = shuffleMode;
                    Audio47067.syncServicePlaylist(Audio47067.this, Audio47067.this.playlist);
                    Audio47067.this.refreshList();
                    Audio47067.updateModeIndicators(Audio47067.this);
                    if (syncService) {
                        Audio47067.this.audioService.setPlaylist(Audio47067.this.playlist);
                        Audio47067.this.audioService.startPosition = 0;
                    }
                }

                // Progress ends even when the manager has no playlist, so the spinner does not
                // stay.
                Audio47067.this.hideRefreshProgress();
                return;
            }

            if (!"com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error affects the screen, by ending the refresh progress;
                    // save and load errors change nothing.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio47067.this.hideRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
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

    // Reconciles the cache state of every playlist track with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Audio47067 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks are read once per run and used for every track.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the audio service known, the first loop also marks the track the
                    // service is playing; the second loop, without the service, only reconciles
                    // cached files.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands for no match, so no row here
                    // counts as playing.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next track once the task is cancelled, as onStop does.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean playingThisTrack = track.isSameTrack(playingItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A keep-cached track loses its flag when the cache is unavailable
                                // or its file is gone.
                                if (cacheItem.keepCached) {
                                    if (!(cacheAvailable && Audio47067.cachedFileExists(activity, cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && Audio47067.cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued cacheable, non-live tracks start downloading only when
                                // downloads are allowed.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !playingThisTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused, and any other state
                            // leaves the cache item unchanged.
                            if (playingPlaylist && playingThisTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.keepCached) {
                                    // Present files need no change, so continue skips marking the
                                    // list as changed.
                                    if (cacheAvailable && Audio47067.cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && Audio47067.cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result tells onPostExecute whether any cache item changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn on the activity's thread, only when the run finished uncancelled
            // and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
