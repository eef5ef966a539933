/*
 * Runs an audio player screen. It builds a playlist from resource arrays or loads it through
 * Audio47064_PlaylistManager, shows it in a RecyclerView, and hands it to a bound AudioService,
 * which does the playback. A bound AudioCacheService keeps per-track download state. The service
 * reports back through local broadcasts, and AudioServiceReceiver turns them into seek bar, time,
 * title and play/pause updates. Playlist load and expand results arrive at
 * PlaylistManagerReceiver, which swaps in the new playlist and merges the service's current track
 * into it. Services and receivers are attached in onStart and released in onStop, so every use of
 * m_audioService must allow for null.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. That is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio47064 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  /**
   * -1 means not yet resolved. onCreate resolves it once through AppNameResolver, and both share
   * paths use it to build the fallback text when no track text can be produced.
   */
  int appNameResId = -1;
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio47064_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  private static boolean defaultEnabled = true;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
   * onActivityResult matches on it to resume the ringtone request stored in pendingRequestCode and
   * pendingItemIndex.
   */
  private static final int REQ_GRANT_WRITE_SETTINGS = 50;
  /**
   * Managed dialog ids used with showDialog. DIALOG_GET_TRACK_INFO is a progress dialog whose
   * preparation starts a metadata fetch. DIALOG_TRACK_INFO shows the fetched result from the
   * s_trackInfo_ fields.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GET_TRACK_INFO = 3;
  /**
   * Holds a ringtone request across permission prompts: 1 is ringtone, 2 notification sound and 3
   * alarm, matching the context-menu group ids. It is paired with pendingItemIndex, the playlist
   * position, and -1 in either means nothing is pending. Both are reset after every grant, denial
   * or cancel.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private int controlsBackgroundColor;
  /**
   * The playlist the adapter shows. It may be replaced by the service's own instance when the
   * service connects, or by the manager's loaded playlist when a load or expand broadcast arrives.
   * It is null until one of those paths or the resource build in onCreate sets it.
   */
  private Playlist s_playlist;
  private TextView s_title_text;
  private TextView s_time_current;
  private TextView s_time_total;
  private SeekBar s_seekBar;
  /**
   * When true, the next service connection or refreshPlaylistView starts track 0. Both places
   * clear it after acting, so it fires at most once.
   */
  private boolean s_refreshPending;
  private boolean s_playlistExpandable;
  private boolean s_retainingConfig;
  /**
   * Mirrors the text last put in the title view, even when that view has not been found. It is
   * saved as StatusText so the title survives recreation, and other code compares it with the
   * no_track string to tell a real title from the idle text.
   */
  private String s_status_text;
  /**
   * True while the track info dialog is up. Its OK button and cancel both clear it. It is saved
   * across recreation so onPrepareDialog refills the restored dialog, and onCreate uses it to
   * force an immediate playlist load.
   */
  boolean s_showingTrackInfo;
  /**
   * Remembers a refresh-animation request made before the options menu exists. onCreateOptionsMenu
   * starts the animation once s_refreshItem is available, and the flag is also saved in the
   * instance state.
   */
  private boolean s_startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set it.
   */
  private boolean s_needRefreshAction;
  private MenuItem s_refreshItem;
  private PlayerType s_playerType = PlayerType.STREAM;
  private ImageButton s_playButton;
  private ImageButton s_pauseButton;
  private Toast s_toast = null;
  /**
   * Initial tint values. applyToolbarColors, called at the end of onCreate, replaces them. The
   * accent color tints active controls and the dim color tints inactive shuffle and repeat
   * indicators.
   */
  private int s_accentColor = 0xDFFFFFFF;
  private int s_dimColor = 0xDFFFFFFF;

  /**
   * The inflated body of the track info dialog. It is kept so onPrepareDialog can fill its fields
   * and onSaveInstanceState can read its scroll offset.
   */
  private View s_trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's scroll view. It is saved while the dialog shows,
   * restored in onCreate and reapplied in onPrepareDialog. showTrackInfo resets it to 0 for each
   * new track.
   */
  int s_scrollY;
  /**
   * The info dialog content, written by showTrackInfo and saved under matching TrackInfo keys. A
   * null or empty value hides that section's heading, divider and text in onPrepareDialog.
   */
  String s_trackInfo_Title;
  String s_trackInfo_Album;
  String s_trackInfo_Artist;
  String s_trackInfo_Year;
  String s_trackInfo_Shoutcast;
  String s_trackInfo_Description;
  /**
   * Item whose metadata is being fetched, saved as GettingTrackInfo. When DIALOG_GET_TRACK_INFO is
   * prepared, a non-null value starts a fetch and a null value posts the failure runnable.
   */
  AudioItem m_pendingItem;
  /**
   * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and showTrackInfo clears it when a result arrives.
   */
  InfoTask m_pendingTask;
  /**
   * Compared by isDifferentFromLastBadUrl. A live stream whose uri equals this value skips the
   * online fetch and shows empty statistics at once. It is carried across recreation under the
   * LastBad7Html key.
   */
  volatile String s_lastBadUrl;
  private CacheInfoTask m_cacheObserver;
  /**
   * Track index from the AutoPlayTrack intent extra, where -1 means none. It is consumed once,
   * either when the service connects or in refreshPlaylistView, whichever runs with a service and
   * playlist first.
   */
  private int m_autoPlayIndex = -1;

  /**
   * Set from the binder on connect and cleared only in onDestroy. Code must still check it for
   * null, because the UI can run before the connection arrives.
   */
  private AudioService m_audioService;
  private AudioCacheService m_audioCacheService;
  private boolean m_audioServiceBound = false;
  /**
   * True between bindService and onServiceConnected. It keeps onStart from binding a second time,
   * and onStop unbinds even in this state because the connection is already registered.
   */
  private boolean m_bindAudioServicePending = false;
  private boolean m_audioCacheServiceBound;
  /**
   * These flags gate the ringtone, notification and alarm entries in the item context menu and
   * their handlers in onContextItemSelected. m_canShare gates the share entry, and m_shareItem
   * decides whether the toolbar share action is shown.
   */
  private boolean m_canSetRingtone = false;
  private boolean m_canSetNotification = false;
  private boolean m_canSetAlarm = false;
  private boolean m_canShare = true;
  private boolean m_shareItem = true;

  /**
   * A single static checker shared by every instance. isParentReachable asks it whether the parent
   * activity can be reached.
   */
  private static MivorioActivity.ParentReachabilityChecker m_menuChecker = new MivorioActivity.ParentReachabilityChecker();

  protected RecyclerView s_recyclerView;
  protected LinearLayoutManager s_layoutManager;

  /**
   * Created when the activity is constructed, so it posts to the main thread. The metadata
   * callbacks use it to run dialog work there.
   */
  private final Handler m_uiHandler = new Handler();
  private int m_displayRotation = -1;

  /**
   * On connect this takes the service from the ServiceBinder, refreshes the controls, and then
   * reconciles playlists. If the service already holds an equivalent non-empty playlist, the
   * activity adopts that instance. If the service has none, or an empty one, it is given this
   * screen's playlist. A non-empty playlist belonging to something else is left in place.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      m_audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      m_audioServiceBound = true;
      refreshPlaybackUi();
      // Resuming onto a paused track of this playlist starts the blinking time display straight
      // away, as the Paused broadcast would.
      if (m_audioService != null && isServicePlayingPlaylist() && m_audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        startTitleBlink();
      }
      if (s_playlist != null && m_audioService != null) {
        Playlist servicePlaylist = m_audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (s_playlist.isSamePlaylist(servicePlaylist)) {
            // use the playlist the service already holds
            s_playlist = servicePlaylist;
            // Every handoff in this class resets startPosition to 0 and turns autoplay off before
            // any play request is sent.
            m_audioService.startPosition = 0;
            m_audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)s_recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // service does not yet have a playlist; give it
          m_audioService.setPlaylist(s_playlist);
          m_audioService.startPosition = 0;
          m_audioService.setAutoPlay(false);
        }
        // An explicit autoplay index takes priority over s_refreshPending. Both are cleared here
        // so a later refreshPlaylistView does not start playback again.
        if (m_autoPlayIndex >= 0) {
          playTrackAt(m_autoPlayIndex);
          m_autoPlayIndex = -1;
          s_refreshPending = false;
        }
        else if (s_refreshPending) {
          playTrackAt(0);
          s_refreshPending = false;
        }
      }
      // The indicators are drawn from the saved preferences, not from the service's playlist.
      updateRepeatIndicatorAndShuffle();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. m_audioService keeps its last reference, and onStart rebinds
      // only when neither flag is set.
      m_audioServiceBound = false;
    }
  };

  /**
   * When the cache service binds, its data files are prepared first. Then a CacheSyncTask starts
   * to reconcile playlist items with cache records, so syncing happens only after this connection
   * arrives.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      m_audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      m_audioCacheServiceBound = true;
      m_audioCacheService.preload("audio_cache.dat");
      m_audioCacheService.setCurrentFile("Audio47064_cache.dat");
      m_cacheSyncTask = new CacheSyncTask();
      m_cacheSyncTask.activity = Audio47064.this;
      m_cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      m_audioCacheServiceBound = false;
      m_cacheObserver = null;
    }
  };

  /**
   * Polls the service position once per second. It reposts itself on the seek bar only while
   * isPlaying is true, so pausing or stopping ends the chain. A -1 position is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (m_audioService != null) {
        if (s_seekBar != null) {
          int position = m_audioService.getCurrentPosition();
          if (position != -1) {
            s_seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            s_seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (m_audioService.isPlaying()) {
            s_seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * The title view is looked up lazily because the controls come from a ViewStub. s_status_text is
   * updated even when the view is missing, so the text can still be saved and restored.
   */
  private void setTrackTitle(String title) {
    s_status_text = title;
    if (s_title_text == null) {
      s_title_text = (TextView)findViewById(R.id.track_title);
    }
    if (s_title_text != null) {
      s_title_text.setText(title);
    }
  }

  private void setCurrentTimeText(String text) {
    if (s_time_current == null) {
      s_time_current = (TextView)findViewById(R.id.time_current);
    }
    if (s_time_current != null) {
      s_time_current.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (s_time_total == null) {
      s_time_total = (TextView)findViewById(R.id.time_total);
    }
    if (s_time_total != null) {
      s_time_total.setText(text);
    }
  }

  private boolean s_blinkState = false;
  /**
   * Each run toggles the current-time text between visible and invisible. The blinker is started
   * while paused, and resetTitleBlink stops it and leaves the text visible.
   */
  private Blinker m_titleBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (s_time_current != null) {
        if (s_blinkState) {
          s_time_current.setVisibility(View.VISIBLE);
        }
        else {
          s_time_current.setVisibility(View.INVISIBLE);
        }
        s_blinkState = !s_blinkState;
      }
    }
  });

  private void startTitleBlink() {
    if (m_titleBlinker != null) {
      m_titleBlinker.start();
    }
  }

  private void resetTitleBlink() {
    if (m_titleBlinker != null && s_time_current != null) {
      m_titleBlinker.stop();
      s_time_current.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Shows exactly one of the play and pause buttons. Playing is forced to false unless the service
   * holds this screen's playlist, so playback started from another playlist leaves this screen
   * showing play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isServicePlayingPlaylist();
    if (s_playButton == null) {
      s_playButton = (ImageButton)findViewById(R.id.play);
    }
    if (s_playButton != null) {
      if (isPlaying) {
        s_playButton.setVisibility(View.GONE);
      }
      else {
        s_playButton.setVisibility(View.VISIBLE);
      }
    }
    if (s_pauseButton == null) {
      s_pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (s_pauseButton != null) {
      if (isPlaying) {
        s_pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        s_pauseButton.setVisibility(View.GONE);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Android callback methods
  ////////////////////////////////////////////////////////////////////////////


  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return m_menuChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  // Lifecycle
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The broadcast manager is needed before onStart registers the three receivers.
    m_localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio47064_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);

      // inflate the ViewStub before looking up the control buttons
      stub.setInflatedId(View.NO_ID); // don't override layout View ID
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // These lookups must follow the stub inflation, because the buttons live in the inflated
    // music_controls layout.
    if (s_playButton == null) {
      s_playButton = (ImageButton)findViewById(R.id.play);
    }
    if (s_playButton != null) {
      s_playButton.setOnClickListener(this);
    }
    if (s_pauseButton == null) {
      s_pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (s_pauseButton != null) {
      s_pauseButton.setOnClickListener(this);
    }
    ImageButton b = (ImageButton)findViewById(R.id.prev);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton)findViewById(R.id.next);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton)findViewById(R.id.indicator_repeat);
    if (b != null) {
      b.setOnClickListener(this);
    }

    s_recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // No adapter is set here. refreshPlaylistView creates one once a playlist exists.
    s_recyclerView.setHasFixedSize(true);
    s_layoutManager = new LinearLayoutManager(this);
    s_recyclerView.setLayoutManager(s_layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppNameResolver.getAppNameResId(this);
    }

    // The local flag is also true when a metadata fetch was in progress at save time. The playlist
    // load below then runs with a zero max age, even though the info dialog itself was not yet
    // shown.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      s_showingTrackInfo = showingTrackInfo;
      // Every key read here must match the one written in onSaveInstanceState.
      s_lastBadUrl = savedInstanceState.getString("LastBad7Html");
      m_pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (m_pendingItem != null) {
        showingTrackInfo = true;
      }
      s_trackInfo_Title = savedInstanceState.getString("TrackInfoTitle");
      s_trackInfo_Album = savedInstanceState.getString("TrackInfoAlbum");
      s_trackInfo_Artist = savedInstanceState.getString("TrackInfoArtist");
      s_trackInfo_Year = savedInstanceState.getString("TrackInfoYear");
      s_trackInfo_Shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      s_trackInfo_Description = savedInstanceState.getString("TrackInfoDescription");
      s_scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      s_status_text = savedInstanceState.getString("StatusText");
      if (s_status_text != null) {
        setTrackTitle(s_status_text);
      }

      s_startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      s_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      s_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = this.getIntent();
    if (intent != null) {
      // -1 means no track index provided
      m_autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    s_refreshPending = false;

    // If the manager is not already busy, an expandable playlist is requested from the saved file
    // and a fixed one is built from resource arrays on the spot. If the manager is busy, its
    // result arrives later by broadcast, so only the flags are set here.
    if (!Audio47064_PlaylistManager.isLoadingOrExpanding(this)) {
      s_playlistExpandable = Playlist.isExpandable(this, R.array.Audio47064_track_types, R.array.Audio47064_track_files);
      if (s_playlistExpandable) {
        // Without a dialog the load accepts a saved file up to DateUtils.DAY_IN_MILLIS old,
        // 86,400,000 ms; with either info flag set the max age passed is 0.
        s_needRefreshAction = true;
        // if track info is being fetched or shown, force the load regardless of age
        loadPlaylistIfStale(!s_showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
      }
      else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The name, fetch mode, modes and id match the builder in expandPlaylist, so both paths
        // describe the same playlist.
        playlistBuilder.name = "Audio47064/playlist_389807_391844_47064";
        playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio47064_track_files, R.array.Audio47064_track_titles, R.array.Audio47064_track_descriptions, R.array.Audio47064_track_types);
        playlistBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        // check pref for shuffle/repeat, as no service yet
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        s_playlist = playlistBuilder.build();

        // This is where the adapter is first created for a fixed playlist. For an expandable
        // playlist that happens in the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler.
        refreshPlaylistView();
      }
    }
    else {
      // After recreation the restored flags are kept. Only a fresh start recomputes whether the
      // playlist is expandable.
      if (savedInstanceState == null) {
        s_playlistExpandable = Playlist.isExpandable(this, R.array.Audio47064_track_types, R.array.Audio47064_track_files);
        s_needRefreshAction = s_playlistExpandable;
      }

      // The refresh spinner is shown only while the manager is expanding, not while it is loading
      // or saving.
      if (Audio47064_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // mobile ads, as appropriate
    LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, layout);

    WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display d = w.getDefaultDisplay();
    if (d != null) {
      // The rotation is captured once at creation, and only when a default display is available.
      m_displayRotation = d.getRotation();
    }

    // do after UI visible, to load up the toolbar colors
    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, layout);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarColors(controlColor);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (s_playlistExpandable) {
      AdHelper.refreshAds();

      PlaylistStatus plStatus = Audio47064_PlaylistManager.readStatus(this);
      if (plStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (plStatus == PlaylistStatus.SAVED) {
        // refresh stale ones
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    s_playerType = PodcastPreferences.getPlayerType(this);
    if (!m_audioServiceBound && !m_bindAudioServicePending) {
      m_bindAudioServicePending = true;
      Intent intent = new Intent("com.mivorio.dev391844.app389807.audio.action.START", null, this, AudioService.class);
      // A player type of 0 is sent here, and the same value goes with the play intent in onClick.
      intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
      this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same guarded block, so it is skipped whenever the audio
      // service is already bound or pending.
      this.bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver field is nulled in onStop, so every start registers a fresh receiver with its
    // action filter.
    if (m_audioServiceReceiver == null) {
      final IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev391844.app389807.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      m_audioServiceReceiver = new AudioServiceReceiver();
      if (m_audioServiceReceiver != null) {
        m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, audioIntentFilter);
      }
    }

    if (m_setRingtoneReceiver == null) {
      final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntentFilter.addAction("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      m_setRingtoneReceiver = new SetRingtoneReceiver();
      if (m_setRingtoneReceiver != null) {
        m_localBroadcastManager.registerReceiver(m_setRingtoneReceiver, setRingtoneIntentFilter);
      }
    }

    if (m_playlistManagerReceiver == null) {
      final IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      m_playlistManagerReceiver = new PlaylistManagerReceiver();
      if (m_playlistManagerReceiver != null) {
        m_localBroadcastManager.registerReceiver(m_playlistManagerReceiver, playlistIntentFilter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (m_shareItem) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (s_needRefreshAction) {
      s_refreshItem = menu.findItem(R.id.refresh);
      // Starts an animation that was requested before this menu existed.
      if (s_startProgressWhenActionReady) {
        startRefreshAnimation();
      }
    }
    else {
      s_refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu sub = shuffleItem.getSubMenu();
      if (sub != null) {
        // read current value/mode
        final Playlist.ShuffleMode currentMode = getSavedShuffleMode();
        int targetId = R.id.shuffle_mode_on;
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          targetId = R.id.shuffle_mode_off;
        }
        MenuItem item = sub.findItem(targetId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu sub = repeatItem.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode currentMode = getSavedRepeatMode();
        int targetId = R.id.repeat_mode_off;
        switch (currentMode) {
          case ALL_TRACKS:
            targetId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            targetId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem item = sub.findItem(targetId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_TRACK_INFO) {
      s_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(s_trackInfoView)
          .setPositiveButton((android.R.string.ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  s_showingTrackInfo = false;
                }
              }
          )
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              s_showingTrackInfo = false;
            }
          });
      return builder.create();
    }
    else if (id == DIALOG_GET_TRACK_INFO) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next info
      // request builds a new one. Nothing is done when no task is pending.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (m_pendingTask != null) {
            m_pendingTask.cancel(true);
            m_pendingTask = null;
            m_pendingItem = null;
            removeDialog(DIALOG_GET_TRACK_INFO);
          }
        }
      });
      return dialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (s_showingTrackInfo && s_trackInfoView != null) {
        TextView text = (TextView)s_trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          // An empty or missing title shows the track_has_no_title string instead of a blank line.
          text.setText(s_trackInfo_Title != null && s_trackInfo_Title.length() > 0 ? s_trackInfo_Title : getString(R.string.track_has_no_title));
        }

        View artistHeading = s_trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = s_trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)s_trackInfoView.findViewById(R.id.artist_text);
        if (s_trackInfo_Artist != null && s_trackInfo_Artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(s_trackInfo_Artist);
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

        View albumHeading = s_trackInfoView.findViewById(R.id.album_heading);
        View albumLine = s_trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)s_trackInfoView.findViewById(R.id.album_text);
        if (s_trackInfo_Album != null && s_trackInfo_Album.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(s_trackInfo_Album);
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

        View yearHeading = s_trackInfoView.findViewById(R.id.year_heading);
        View yearLine = s_trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)s_trackInfoView.findViewById(R.id.year_text);
        if (s_trackInfo_Year != null && s_trackInfo_Year.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(s_trackInfo_Year);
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

        View shoutcastHeading = s_trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = s_trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)s_trackInfoView.findViewById(R.id.shoutcast_text);
        if (s_trackInfo_Shoutcast != null && s_trackInfo_Shoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(s_trackInfo_Shoutcast);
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

        View descriptionHeading = s_trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = s_trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)s_trackInfoView.findViewById(R.id.description_text);
        if (s_trackInfo_Description != null && s_trackInfo_Description.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(s_trackInfo_Description);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll restore is posted so it runs after the scroll view has laid out the new
            // text. It happens only when there is a description to show.
            final ScrollView scrollView = (ScrollView) s_trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, s_scrollY);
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
    else if (id == DIALOG_GET_TRACK_INFO) {
      // Live streams use OnlineMetadataTask unless their uri matches s_lastBadUrl. Bundled assets
      // use AssetFetchTask on an opened asset descriptor, and everything else uses
      // RemoteMetadataTask on the uri. Each task reports through a listener built with this
      // activity and the item.
      final AudioItem pendingItem = m_pendingItem;
      if (pendingItem != null) {
        if (pendingItem.trackType.isLiveStream()) {
          if (isDifferentFromLastBadUrl(pendingItem.uri)) {
            m_pendingItem = pendingItem;

            OnlineMetadataTask.StatisticsListener callbacks = new Audio47064StreamInfoListener(this, pendingItem);
            OnlineMetadataTask task = new OnlineMetadataTask(callbacks);
            m_pendingTask = task;
            task.execute(new String[]{pendingItem.uri});
          }
          else {
            // A stream whose uri equals s_lastBadUrl, or whose uri is null, goes straight to the
            // info dialog with empty statistics.
            showTrackInfo(pendingItem, StreamStatistics.empty());
          }
        }
        else {
          m_pendingItem = pendingItem;

          TrackInfoListener callbacks = new Audio47064TrackInfoListener(this, pendingItem);

          if (pendingItem.isAsset()) {
            AssetFetchTask task = new AssetFetchTask(callbacks);
            m_pendingTask = task;
            try {
              String fileName = pendingItem.uri;
              // For example, folder audio and uri a.mp3 give the asset path audio/a.mp3. A null or
              // empty folder leaves the uri as it is.
              String folder = s_playlist != null ? s_playlist.audioFolder : null;
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }

              task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
            }
            catch (IOException e) {
              // If the asset cannot be opened, the pending state is cleared and a runnable is
              // posted that shows the info it can build from the item alone.
              e.printStackTrace();
              m_pendingTask = null;
              m_pendingItem = null;
              if (m_uiHandler != null) {
                m_uiHandler.post(new Audio47064BasicTrackInfo(this, pendingItem));
              }
            }
          }
          else {
            RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
            m_pendingTask = task;
            task.execute(new String[]{pendingItem.uri});
          }
        }
      }
      else {
        // With no pending item, for instance after state was restored without one, a failure
        // runnable is posted instead of a fetch.
        if (m_uiHandler != null) {
          m_uiHandler.post(new Audio47064TrackInfoFailure(this));
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    if (m_pendingTask != null) {
      m_pendingTask.cancel(true);
      m_pendingTask = null;
    }
    // free
    m_pendingItem = null;
    m_audioService = null;
    m_titleBlinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    s_retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    s_retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // save playlist
    if (s_playlistExpandable) {
      if (!Audio47064_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (m_cacheSyncTask != null) {
      m_cacheSyncTask.cancel(true);
      m_cacheSyncTask = null;
    }

    // Unbinding is needed even when only pending, because bindService has already registered the
    // connection.
    if (m_audioServiceBound || m_bindAudioServicePending) {
      this.unbindService(audioServiceConnection);
      m_audioServiceBound = false;
      m_bindAudioServicePending = false;
    }
    if (m_audioCacheServiceBound) {
      this.unbindService(audioCacheServiceConnection);
      m_audioCacheServiceBound = false;
    }

    if (m_audioServiceReceiver != null) {
      m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
      m_audioServiceReceiver = null;
    }

    if (m_setRingtoneReceiver != null) {
      m_localBroadcastManager.unregisterReceiver(m_setRingtoneReceiver);
      m_setRingtoneReceiver = null;
    }

    if (m_playlistManagerReceiver != null) {
      m_localBroadcastManager.unregisterReceiver(m_playlistManagerReceiver);
      m_playlistManagerReceiver = null;
    }

    // free UI references
    s_title_text = null;
    s_seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (m_pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", m_pendingItem);
    }
    outState.putString("LastBad7Html", s_lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", s_showingTrackInfo);
    if (s_showingTrackInfo && s_trackInfoView != null) {
      View scrollView = s_trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        s_scrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", s_scrollY);
      }
    }

    outState.putString("TrackInfoTitle", s_trackInfo_Title);
    outState.putString("TrackInfoAlbum", s_trackInfo_Album);
    outState.putString("TrackInfoArtist", s_trackInfo_Artist);
    outState.putString("TrackInfoYear", s_trackInfo_Year);
    outState.putString("TrackInfoShoutcast", s_trackInfo_Shoutcast);
    outState.putString("TrackInfoDescription", s_trackInfo_Description);
    outState.putBoolean("StartProgressWhenActionReady", s_startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", s_needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", s_playlistExpandable);
    outState.putString("StatusText", s_status_text);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint () {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQ_GRANT_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // do what I came here for
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (m_audioService != null) {
          startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.share: {
        // The text is built from the service's now-playing text and the shareable uri of its
        // current item. Without a service track it uses the playlist's current item, and failing
        // both it falls back to the app name. For example, now-playing Song gives listening_to
        // formatted with Song, followed by a space and the uri when that uri is shareable.
        String text = "";
        if (m_audioService != null && m_audioService.hasTrack()) {
          String nowPlayingText = m_audioService.getNowPlayingText();
          // The no_track placeholder is never shared as if it were a title.
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);

            text = nowPlayingText;
          }
          AudioItem currentItem = m_audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareableUrl()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
        else if (s_playlist != null && s_playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(s_playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        startActivity(shareIntent);
        handled = true;
      }
      break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (s_playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (s_playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (s_playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.refresh:
        // Scroll state is saved first, and expandPlaylist then asks the manager to rebuild the
        // list and starts the spinner.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }
    else {
      return true;
    }
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        if (m_audioService != null) {
          m_audioService.setPlaylist(s_playlist);
          m_audioService.startPosition = 0;

          Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
          // Without a playlist the service is asked to play index 0.
          intent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", s_playlist != null ? s_playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);

          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (m_audioService != null) {
          startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (m_audioService != null) {
          startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // isServicePlayingPlaylist also confirms m_audioService is non-null before it is
        // dereferenced on the next line.
        if (isServicePlayingPlaylist()) {
          startService(new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass()));
        }
        else if (s_playlist != null) {
          s_playlist.previous();
          RecyclerView.Adapter adapter = s_recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isServicePlayingPlaylist()) {
          startService(new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass()));
        }
        else if (s_playlist != null) {
          s_playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = s_recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode currentMode = getSavedShuffleMode();
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode currentMode = getSavedRepeatMode();
        switch (currentMode) {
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
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /////////////////////////////////////////////////////////
  // Receivers
  /////////////////////////////////////////////////////////

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * This is where broadcast commands from service get processed.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // ignore action messages that no longer apply
      if (!isServicePlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);

        // valueOf throws if the state extra is missing or is not the name of a PlayerState
        // constant.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        switch (playerState) {
          case Stopped:
            // Stopped resets progress, buttons and blinking, and blanks the title unless it
            // already shows the no_track text.
            resetProgressDisplay();
            updatePlayPauseButtons(false);
            resetTitleBlink();
            if (s_status_text != null && !s_status_text.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            // Preparing shows the new title and the pause button and zeroes the seek bar before
            // any position arrives.
            if (m_audioService != null) {
              setTrackTitle(m_audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (s_seekBar != null) {
              s_seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // Playing runs a full refresh, which sets the seek bar's range and starts the
            // one-second position poll.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          case Paused: {
            updatePlayPauseButtons(false);
            startTitleBlink();
          }
          break;
          default:
            break;
        }

        // Every state change redraws the list so row indicators match the player.
        RecyclerView.Adapter adapter = s_recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED".equals(action)) {
        if (s_seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev391844.app389807.extra.SEEK_POSITION", 0);
          s_seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the service is stopped, real text is blanked unless
        // the title already shows no_track, which matches how the Stopped state clears the title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (m_audioService != null && m_audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            if (s_status_text != null && !s_status_text.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev391844.app389807.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  private SetRingtoneReceiver m_setRingtoneReceiver;
  private AudioServiceReceiver m_audioServiceReceiver;
  private PlaylistManagerReceiver m_playlistManagerReceiver;
  private LocalBroadcastManager m_localBroadcastManager;

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Worked out before s_playlist is replaced. The new playlist is handed to the service only
      // if the service has no playlist or holds one equivalent to the current one, so playback of
      // another playlist is left alone.
      boolean serviceWillPlay = m_audioService != null && (m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSamePlaylist(s_playlist));

      String action = intent.getAction();
      // Adopts the loaded playlist with the user's saved modes and carries over the service's
      // current track. It then redraws, saves, and hands the playlist to the service when allowed.
      // A null loaded playlist changes nothing.
      if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // keep the user's saved repeat/shuffle modes over the loaded ones
        Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = getSavedShuffleMode();

        // use as soon as available
        Playlist playlist = Audio47064_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          s_playlist = playlist;
          s_playlist.repeatMode = prevRepeatMode;
          s_playlist.shuffleMode = prevShuffleMode;

          mergePlaylistFromService(s_playlist);

          refreshPlaylistView();
          updateRepeatIndicatorAndShuffle();

          // The loaded playlist is written back through the manager, which stores s_playlist as
          // its loaded playlist first.
          savePlaylist();

          if (serviceWillPlay) {
            m_audioService.setPlaylist(s_playlist);
            m_audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // immediately blink if service paused
          if (m_audioService != null && isServicePlayingPlaylist()) {
            if (m_audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              startTitleBlink();
            }
          }
        }
      }
      else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the list is rebuilt from the resource arrays through an
        // expand request.
        expandPlaylist();
      }
      else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as the loaded case. expandPlaylist already sets SAVE_AFTER_EXPANDING, so
        // the manager stores the result itself. The spinner stops even when no playlist is
        // available.
        Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = getSavedShuffleMode();

        // use as soon as available
        Playlist playlist = Audio47064_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          s_playlist = playlist;
          s_playlist.repeatMode = prevRepeatMode;
          s_playlist.shuffleMode = prevShuffleMode;

          mergePlaylistFromService(s_playlist);

          refreshPlaylistView();
          updateRepeatIndicatorAndShuffle();

          // do NOT save here
          if (serviceWillPlay) {
            m_audioService.setPlaylist(s_playlist);
            m_audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error stops the spinner. valueOf throws if the status extra is not the
        // name of a PlaylistStatus constant.
        String statStr = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS");
        if (statStr != null) {
          PlaylistStatus stat = PlaylistStatus.valueOf(statStr);

          switch (stat) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Walks every playlist item on a worker thread and corrects cache records. Items kept cached
   * whose file is gone lose the flag, and DOWNLOADED items become NONE or gain the flag depending
   * on whether the file exists. With a service, it also stops stale PLAYING or STREAMING records,
   * starts QUEUED downloads when allowed and records the current track's live state.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the activity's playlist and
     * services through it.
     */
    Audio47064 activity;

    /**
     * Syncs the cache states of the playlist items in a worker thread.
     */
    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;
      // can sync either against the playback service or with no service
      if (activity.s_playlist != null && activity.m_audioCacheService != null) {
        // When the cache is unavailable, every file check below counts as missing, so kept and
        // downloaded records are cleared.
        final boolean isCacheAvailable = NetworkUtils.isCacheAvailable();
        final boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.m_audioService != null) {
          boolean currentPL = activity.s_playlist.isSamePlaylist(activity.m_audioService.getPlaylist());
          // When the service plays another playlist, currentPL is false. isCurrent is only ever
          // used together with currentPL, so that item cannot be treated as current.
          AudioItem currentItem = currentPL ? activity.m_audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.s_playlist.size();
          changed = false;
          for (int trackIndex = 0; trackIndex < count; trackIndex++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.s_playlist.getItem(trackIndex);
            if (item != null) {
              String key = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);

              // fix broken links
              if (activity.m_audioCacheService.isTracked(key)) {
                CacheItem itemState = activity.m_audioCacheService.getItem(key);
                if (itemState.keepCached) {
                  boolean fileExists = isCacheAvailable && activity.isCachedFilePresent(itemState.fileName);
                  if (!fileExists) {
                    activity.m_audioCacheService.setFlag(key, false);
                    changed = true;
                  }
                }
                else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = isCacheAvailable && activity.isCachedFilePresent(itemState.fileName);
                  if (!fileExists) {
                    activity.m_audioCacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                  else {
                    activity.m_audioCacheService.setFlag(key, true);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = itemState.state;
                // This branch is entered unless downloads are allowed and the item is QUEUED. For
                // example, QUEUED with downloads allowed starts a download for a cacheable
                // non-stream item, while QUEUED with downloads disallowed is left unchanged.
                if (!isDownloadAllowed || state != CacheItem.CacheState.QUEUED) {
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    if (!currentPL || !isCurrent) {
                      activity.m_audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
                else if (item.isCacheable() && !item.trackType.isLiveStream()) {
                  activity.m_audioCacheService.download(item.uri);
                }
              }
              // This runs after the record checks and even for untracked items, so the current
              // track's PLAYING, STREAMING or PAUSED state overrides what the checks set.
              if (currentPL && isCurrent) {
                boolean isPlaying = activity.m_audioService.isPlaying();
                if (isPlaying) {
                  if (activity.m_audioService.isStreaming()) {
                    activity.m_audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.m_audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.m_audioService.isPaused()) {
                  activity.m_audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service only the file-existence checks run, and no playback states
          // are touched.
          int count = activity.s_playlist.size();
          changed = false;
          for (int trackIndex = 0; trackIndex < count; trackIndex++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.s_playlist.getItem(trackIndex);
            if (item != null) {
              String key = item.uri;

              // fix broken links
              if (activity.m_audioCacheService.isTracked(key)) {
                CacheItem itemState = activity.m_audioCacheService.getItem(key);
                if (itemState.keepCached) {
                  boolean fileExists = isCacheAvailable && activity.isCachedFilePresent(itemState.fileName);
                  if (!fileExists) {
                    activity.m_audioCacheService.setFlag(key, false);
                    changed = true;
                  }
                }
                else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = isCacheAvailable && activity.isCachedFilePresent(itemState.fileName);
                  if (!fileExists) {
                    activity.m_audioCacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                  else {
                    activity.m_audioCacheService.setFlag(key, true);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.s_playlist != null) {
        AudioCacheService service = activity.m_audioCacheService;
      }
      return new Boolean(changed);
    }

    /**
     * Runs on the UI thread with the result from {@link #doInBackground}.
     */
    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only when a record changed and the task was not cancelled in onStop.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.s_recyclerView != null) {
        RecyclerView.Adapter adapter = activity.s_recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private CacheSyncTask m_cacheSyncTask;

  /**
   * False for a null or empty name or when the cache service is unbound. Otherwise the name is
   * resolved to a full path by the cache service and checked on disk.
   */
  private boolean isCachedFilePresent(String path) {
    return m_audioCacheService != null && path != null && path.length() > 0 && new File(m_audioCacheService.getCacheFilePath(path)).exists();
  }

  /**
   * A null url is never counted as different, so a live stream without a uri skips the online
   * fetch.
   */
  private boolean isDifferentFromLastBadUrl(String url) {
    return url != null && !url.equals(s_lastBadUrl);
  }

  /**
   * Finds the seek bar again on every call, since onStop drops it. When the service holds this
   * playlist, the controls are set from its track, position and duration, and the poll starts if
   * playing. Otherwise everything resets to the idle no_track state.
   */
  private void refreshPlaybackUi() {
    s_seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (s_seekBar != null) {
      if (m_audioService != null && isServicePlayingPlaylist()) {
        s_seekBar.setEnabled(true);
        if (m_audioService.hasTrack()) {
          // The seek bar's maximum is the track duration, so progress values are the same
          // positions the service reports and seekTo accepts.
          s_seekBar.setMax(m_audioService.getDuration());
          // The service's text replaces the title only when no title is set yet or the title still
          // shows no_track, so other text set through setTrackTitle is kept.
          if (s_title_text == null || s_status_text == null || s_status_text.equals(getString(R.string.no_track))) {
            setTrackTitle(m_audioService.getNowPlayingText());
          }

          int position = m_audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            s_seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else {
            s_seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);

          int duration = m_audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (m_audioService.isPlaying()) {
            s_seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          s_seekBar.setProgress(0);
        }

        // The listener is attached again on each refresh. Only user drags seek, and only while the
        // service holds this playlist; the time text follows the drag either way.
        s_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && m_audioService != null) {
              if (isServicePlayingPlaylist()) {
                m_audioService.seekTo(progress);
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

        updatePlayPauseButtons(m_audioService.isPlaying());
        return;
      }
      s_seekBar.setEnabled(false);
      s_seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTitleBlink();

      // reset recycler adapter
      RecyclerView.Adapter adapter = s_recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Mid-level methods
  ////////////////////////////////////////////////////////////////////////////

  private void resetProgressDisplay() {
    // Zeroes the seek bar and time text without touching the duration or title.
    if (s_seekBar == null) {
      s_seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (s_seekBar != null) {
      s_seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The flag is saved in the instance state and read by onCreateOptionsMenu, which calls back here
   * once s_refreshItem exists.
   */
  private void startRefreshAnimation() {
    // without the menu item we have to wait for onCreateOptionsMenu
    if (s_refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(s_refreshItem, R.layout.refresh_progress);
      s_startProgressWhenActionReady = false;
    }
    else {
      s_startProgressWhenActionReady = true;
    }
  }

  /**
   * Clears the pending flag even when there is no menu item, so a late menu does not start an
   * animation that was already cancelled.
   */
  private void stopRefreshAnimation() {
    if (s_refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(s_refreshItem, (View) null);
    }
    s_startProgressWhenActionReady = false;
  }

  /**
   * Loads new list.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio47064_PlaylistManager.class);
    Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
    plBuilder.name = "Audio47064/playlist_389807_391844_47064";
    plBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;

    // check pref for shuffle/repeat
    plBuilder.shuffleMode = getSavedShuffleMode();
    plBuilder.repeatMode = getSavedRepeatMode();

    plBuilder.id = getClass().getName();
    Audio47064_PlaylistManager.setLoadedPlaylist(plBuilder.build());

    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47064_track_files);
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47064_track_titles);
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47064_track_descriptions);
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47064_track_types);
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47064_playlist.json");

    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the JSON file, accepting it only if it is no older than
   * maxAgeMillisecs. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistIfStale(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.LOAD", null, this, Audio47064_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47064_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * The playlist is stored as the manager's loaded playlist before the SAVE request, so the
   * request itself carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.SAVE", null, this, Audio47064_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47064_playlist.json");
    Audio47064_PlaylistManager.setLoadedPlaylist(s_playlist);
    startService(intent);
  }

  /**
   * This is called whenever anything may have changed in the main playlist.
   */
  private void refreshPlaylistView() {
    if (s_recyclerView == null) {
      return;
    }

    if (s_recyclerView.getAdapter() == null) {
      s_recyclerView.setAdapter(new PlaylistAdapter(this, this, this, s_playlist, R.layout.audio_list_row_audio47064));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)s_recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(s_playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (s_layoutManager != null) {
        s_layoutManager.scrollToPosition(listIndex);
      }
    }

    if (s_playlist != null && m_audioService != null) {
      if (m_autoPlayIndex >= 0) {
        boolean currentPlaylist = s_playlist.isSamePlaylist(m_audioService.getPlaylist());
        if (m_audioService.isStopped() || (m_audioService.isPaused() && !currentPlaylist)) {
          playTrackAt(m_autoPlayIndex);
        }
        m_autoPlayIndex = -1;
      }
      else if (s_refreshPending) {
        boolean currentPlaylist = s_playlist.isSamePlaylist(m_audioService.getPlaylist());
        if (m_audioService.isStopped() || (m_audioService.isPaused() && !currentPlaylist)) {
          playTrackAt(0);
        }
      }
      else {
        // Nothing is pending, so s_refreshPending is left as it is.
        return;
      }
      s_refreshPending = false;
    }
  }

  /**
   * Moves the playlist cursor and then plays only if the adapter has an item at that index and the
   * service is known. If the connection has dropped, it rebinds with the play intent and leaves
   * the UI refresh to onServiceConnected.
   */
  private void playTrackAt(int index) {
    if (s_playlist != null) {
      s_playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)s_recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && m_audioService != null) {
      m_audioService.setPlaylist(s_playlist);
      m_audioService.startPosition = 0;
      m_audioService.setAutoPlay(false);
      Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
      intent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      s_title_text = null;
      if (!m_audioServiceBound) {
        m_bindAudioServicePending = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's player
   * state and current index. The file is the activity's own preferences, which refreshPlaylistView
   * reads back; commit writes synchronously.
   */
  private void savePlaybackState() {
    if (s_layoutManager != null) {
      int listIndex = s_layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (s_playlist != null) {
            editor.putString("playerState", s_playlist.playerState.name());
            editor.putInt("currentTrack", s_playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A named preferences file, separate from getPreferences, that holds the shuffle and repeat
   * modes. Any screen that opens the same name shares them.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev391844.app389807.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. valueOf throws if a stored string is not a
   * RepeatMode constant name. The playlist and service fallbacks apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.RepeatMode mode;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else {
      mode = null;
    }
    if (mode == null) {
      if (s_playlist != null) {
        return s_playlist.repeatMode;
      }
      if (m_audioService != null) {
        return m_audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getSavedRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.ShuffleMode mode;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else {
      mode = null;
    }
    if (mode == null) {
      if (s_playlist != null) {
        return s_playlist.shuffleMode;
      }
      if (m_audioService != null) {
        return m_audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
   * playlist. It then updates the indicator, persists the mode and shows the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (s_playlist != null) {
      s_playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        s_playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (m_audioService != null) {
      servicePlaylist = m_audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // With no local playlist the service playlist is always reshuffled. Otherwise it is
      // reshuffled only when sharesOrderWith(s_playlist) returns false.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (s_playlist != null ? !servicePlaylist.sharesOrderWith(s_playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through setRepeatMode, while the local playlist's field is written
   * directly. Both change before the indicator and the preference are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (m_audioService != null) {
      m_audioService.setRepeatMode(mode);
    }
    if (s_playlist != null) {
      s_playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the dim color and SHUFFLE keeps the current icon in the
   * accent color. Any other value falls back to the dim icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = s_dimColor;
          break;
        case SHUFFLE:
          color = s_accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(s_dimColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent color, and
   * ALL_TRACKS the repeat icon in the accent color. The final setColorFilter call decides the
   * tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = s_dimColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = s_accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = s_accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(s_dimColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicatorAndShuffle() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  /**
   * A color of -1 takes the active color from the toolbar theme. If the theme attribute is
   * missing, the accent keeps its previous value. The dim color comes from the theme's inactive
   * color for that accent, or equals the accent without a theme. Shuffle and repeat get the dim
   * tint here regardless of mode, until updateRepeatIndicatorAndShuffle runs.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        s_accentColor = color;
      }
    }
    else {
      s_accentColor = color;
    }
    s_dimColor = s_accentColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      s_dimColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), s_accentColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(s_accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(s_accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(s_accentColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(s_accentColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(s_accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(s_accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(s_dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(s_dimColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(s_accentColor);
    }
  }

  /**
   * One Toast is reused, so rapid shuffle or repeat taps replace its text instead of queueing
   * several toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (s_toast == null) {
        s_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (s_toast != null) {
        s_toast.setText(text);
        s_toast.show();
      }
    }
  }

  /**
   * Fills in the track info from the item and its online metadata, then shows the dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamStatistics info) {
    // Pending state is cleared right away, on whatever thread the metadata callback used. The
    // dialog work itself is posted to the main thread.
    m_pendingTask = null;
    m_pendingItem = null;
    if (m_uiHandler != null) {
      m_uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          String shoutcast;
          if (info != null && info != StreamStatistics.empty()) {
            // For example, item title Radio and song title Tune give Radio, a blank line, then
            // Tune. Only the item title is used when the song title is empty.
            String delim = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              s_trackInfo_Title = item.title + delim + delim + info.getSongTitle();
            }
            else {
              s_trackInfo_Title = item.title;
            }
            // Any non-zero online value shows the online status. The listener, peak, maximum and
            // bitrate lines follow, one per line.
            shoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
                + getString(R.string.metadata_max_listeners, info.maxListeners) + delim
                + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            s_trackInfo_Title = item.title;
            shoutcast = "";
          }
          s_trackInfo_Shoutcast = shoutcast;

          // Artist, album and year are cleared for every result, so their sections stay hidden in
          // onPrepareDialog.
          s_trackInfo_Artist = "";
          s_trackInfo_Album = "";
          s_trackInfo_Year = "";

          s_trackInfo_Description = item.description;
          s_scrollY = 0;
          s_showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Builds the share text from the title, a parenthesised list of whichever artist, album and year
   * are present, and the uri when shareable. For example, title Song, artist A and year 1999 give
   * Song (A, 1999). Without a title it uses the uri, and the result is always wrapped in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String year = item.year;
        boolean addArtist = false;
        if (trackArtist != null && trackArtist.length() > 0) {
          addArtist = true;
        }
        boolean addAlbum = false;
        if (trackAlbum != null && trackAlbum.length() > 0) {
          addAlbum = true;
        }
        boolean addYear = false;
        if (year != null && year.length() > 0) {
          addYear = true;
        }
        if (addArtist || addAlbum || addYear) {
          trackName += " (";
          if (addArtist) {
            trackName += trackArtist;
            if (addAlbum) {
              trackName += ", " + trackAlbum;
            }
            if (addYear) {
              trackName += ", " + year;
            }
          }
          else if (addAlbum) {
            trackName += trackAlbum;
            if (addYear) {
              trackName += ", " + year;
            }
          }
          else if (addYear) {
            trackName += year;
          }
          trackName += ")";
        }
        if (item.isShareableUrl()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.uri;
        }
        nowPlayingText = trackName;
      }
      else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }

    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  /**
   * Hands the given playlist to the service, keeping the service's current track and player state.
   */
  private void mergePlaylistFromService(Playlist playlist) {
    // Returns without handing anything over when the service holds a different playlist. If the
    // service already holds s_playlist itself, the index search is skipped and only the player
    // state is copied. Otherwise the service's index is kept when it still points at the playing
    // item; if not, the playing item is found in the new playlist by item and then by url.
    if (m_audioService != null && playlist != null) {
      Playlist servicePlaylist = m_audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isSameInstance(s_playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), m_audioService.getCurrentItem())) {
            AudioItem currentItem = m_audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUrl(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new playlist, leaves the playlist's current index
          // unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playerState = m_audioService.getPlayerState();
      }
      m_audioService.setPlaylist(playlist);
      m_audioService.startPosition = 0;
    }
  }

  /**
   * True whenever the service's playlist is equivalent to this screen's, whatever the player
   * state, including paused or stopped.
   */
  private boolean isServicePlayingPlaylist() {
    return m_audioService != null && s_playlist != null && s_playlist.isSamePlaylist(m_audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no runtime write-settings check, so this always returns true there.
   */
  private boolean canWriteSettings() {
    boolean allow = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      allow = Settings.System.canWrite(this);
    }
    return allow;
  }

  /**
   * True for any phone radio type other than none, and also when no TelephonyManager is returned.
   * It gates the ringtone option only; notification and alarm sounds do not need it.
   */
  private boolean isGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return result;
  }

  /**
   * Stores the request, then asks for external storage write access if needed, either after a
   * rationale dialog or directly. The request code is reused as the permission request code, so
   * onRequestPermissionsResult can finish the same action. With access already granted it acts at
   * once and clears the pending state.
   */
  private void setRingtoneWithPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (explain) {
        String msg = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored pendingRequestCode, because the dialog answer arrives after this
                // method has returned.
                ActivityCompat.requestPermissions(Audio47064.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(msg, listener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    switch (requestCode) {
      case 1:
        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Stores the request and asks whether to open the system write-settings page for this package.
   * The answer returns through onActivityResult with REQ_GRANT_WRITE_SETTINGS, and declining or
   * cancelling clears the stored request.
   */
  private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    String msg = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.mivorio.dev391844.app389807"));
            startActivityForResult(permissionIntent, REQ_GRANT_WRITE_SETTINGS);
          }
          break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(msg, listener, cancelListener);
  }

  /**
   * Checks that external storage is mounted, that there is a playlist, that the index is valid,
   * that the item is not a live stream and, for ringtones, that the device has a phone radio. It
   * then hands the item, audio folder and type to SetRingtoneService. Each failed check shows its
   * own toast instead.
   */
  private void setRingtone(int itemIndex, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (s_playlist != null) {
        AudioItem item = null;
        if (s_playlist.isValidIndex(itemIndex)) {
          item = s_playlist.getItem(itemIndex);
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else {
            boolean isGsm = isGsmPhone();
            if (!isGsm && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_FOLDER", s_playlist.audioFolder);
              intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types used in this class and throws for any other
   * value.
   */
  private String getRingtoneTypeName(int type) {
    String name;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }


  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (s_playlist != null && s_playlist.isValidIndex(itemIndex)) {
      AudioItem item = s_playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (m_canSetRingtone && isGsmPhone()) {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (m_canSetNotification) {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (m_canSetAlarm) {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (m_canShare) {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent = null;
    int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (m_canSetRingtone) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemIndex);
          }
          else {
            requestWriteSettingsPermission(1, itemIndex);
          }
          return true;
        }
        break;
      case 2:
        if (m_canSetNotification) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemIndex);
          }
          else {
            requestWriteSettingsPermission(2, itemIndex);
          }
          return true;
        }
        break;
      case 3:
        if (m_canSetAlarm) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemIndex);
          }
          else {
            requestWriteSettingsPermission(3, itemIndex);
          }
          return true;
        }
        break;
      case 4:
        if (m_canShare) {
          if (s_playlist != null) {
            AudioItem audioItem = s_playlist.getItem(itemIndex);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            else {
              int resId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
          }
          else {
            int resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 6:
        // track info
        if (s_playlist != null) {
          AudioItem pendingItem = s_playlist.getItem(itemIndex);
          if (pendingItem != null) {
            pendingItem.trackType.isLiveStream();
            m_pendingItem = pendingItem;
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // m_pendingItem.
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      case 11:
        if (s_playlist != null) {
          AudioItem audioItem = s_playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
            // Fresh request codes from IdGenerator keep these PendingIntents from matching and
            // replacing earlier ones with equal intents. The play intent is fired by the cache
            // service once the download finishes, because autoplay is requested.
            int uid = IdGenerator.nextId();
            Playlist playlist = s_playlist;
            String title = audioItem.title;

            Intent audioIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.PLAY", null, Audio47064.this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", itemIndex);
            audioIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              audioIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_ID", playlist.id);
            }
            audioIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_MANAGER_PREFIX", Audio47064_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              audioIntent.putExtra("com.mivorio.dev391844.app389807.extra.TITLE", title);
            }
            Intent loadIntent = Audio47064_PlaylistManager.buildLoadIntent(this, "Audio47064_playlist.json");
            audioIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, uid, audioIntent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (m_audioCacheService != null) {
              m_audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12:
        if (s_playlist != null) {
          AudioItem audioItem = s_playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
            if (m_audioCacheService != null) {
              m_audioCacheService.download(audioItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;
      case 13:
        if (s_playlist != null && m_audioCacheService != null) {
          AudioItem audioItem = s_playlist.getItem(itemIndex);
          if (audioItem != null) {
            m_audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case 14:
      case 15:
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service holds.
        if (m_audioService != null && s_playlist != null && s_playlist.isSamePlaylist(m_audioService.getPlaylist()) && s_playlist.isCurrentIndex(itemIndex)) {
          m_audioService.startPosition = 0;
          m_audioService.setAutoPlay(false);
          startService(new Intent(m_audioService.getPauseAction(), null, Audio47064.this, m_audioService.getClass()));
        }
        return true;
      case 17:
        if (m_audioService != null && s_playlist != null && s_playlist.isSamePlaylist(m_audioService.getPlaylist()) && s_playlist.isCurrentIndex(itemIndex)) {
          m_audioService.startPosition = 0;
          m_audioService.setAutoPlay(false);
          startService(new Intent(m_audioService.getStopAction(), null, Audio47064.this, m_audioService.getClass()));
        }
        return true;
      case 18:
        if (m_audioService != null && s_playlist != null) {
          boolean changed = false;
          // restart the track from the beginning
          if (s_playlist.isSamePlaylist(m_audioService.getPlaylist()) && s_playlist.isCurrentIndex(itemIndex)) {
            m_audioService.startPosition = 0;
            m_audioService.setAutoPlay(false);
            m_audioService.seekTo(0);
            if (m_audioCacheService != null) {
              m_audioCacheService.setProgress(s_playlist.getUrl(itemIndex), 0);
            }
            changed = true;
          }
          else if (m_audioCacheService != null) {
            m_audioCacheService.setProgress(s_playlist.getUrl(itemIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = s_recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if (s_playlist != null) {
          AudioItem audioItem = s_playlist.getItem(itemIndex);
          if (audioItem != null) {
            // Deletion goes through the bound cache service when present, or otherwise through a
            // DELETE intent naming the item's uri.
            if (m_audioCacheService != null) {
              m_audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              intent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * @return "audio_event"
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * OK and Cancel share one listener, which switches on the button id. Dismissing with back calls
   * cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
