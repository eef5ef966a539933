/*
 * An activity that lists audio tracks in a RecyclerView above a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar and time labels) and drives a bound AudioService. It
 * sends start intents to the service and reads the service's state back through local broadcasts.
 * The playlist is either built directly from array resources or, when it counts as expandable,
 * loaded, expanded and saved by the playlist manager service, whose broadcasts replace the shown
 * playlist and pass it to the audio service. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes all of this, so service references and receivers are
 * live only between those calls. Row context menus set system sounds through a write-settings and
 * storage permission flow, share text, show track info from background metadata tasks, and manage
 * cache downloads, while CacheSyncTask reconciles cache state off the UI thread.
 */
package com.mivorio.dev391844.app389807;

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

/**
 * The activity is its own listener for row clicks, row context menus and control-bar button
 * clicks, so every user action arrives through onItemClick,
 * onCreateItemContextMenu/onContextItemSelected or onClick.
 */
public class Audio47065
        extends MivorioActivity
        implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, android.view.View.OnClickListener
{
    private static boolean enabled = true;
    /**
     * Ids for the two managed dialogs: showDialog triggers onCreateDialog once and onPrepareDialog
     * on every show. Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, and
     * DIALOG_TRACK_INFO displays the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. STATE_GETTING_INFO
     * holds the parcelable pendingItem whose info was being fetched, STATE_SHOWING_DIALOG whether
     * the info dialog was open, and STATE_LAST_BAD_HTML the value of lastBadUrl.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_DIALOG = "ShowingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_LAST_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    /**
     * Keys in the activity's own getPreferences store, written by savePlaylistPosition. Only
     * LAST_LIST_INDEX is read back here, by refreshPlaylistView, to restore the list scroll
     * position.
     */
    private static final String LAST_LIST_INDEX = "listIndex";
    private static final String LAST_PLAYER_STATE = "playerState";
    private static final String LAST_CURRENT_TRACK = "currentTrack";
    /**
     * File name that the playlist manager loads from and saves to; it is also packed into the load
     * intent attached to auto-play downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audio47065_playlist.json";
    private int toolbarColor;
    /**
     * -1 marks the app name resource as not yet resolved; onCreate resolves it once, and it is
     * used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Pending sound request: the type is 1 for ringtone, 2 for notification and 3 for alarm (the
     * context menu group ids), and the item is the track index. -1 in either field means nothing
     * is pending. The type is also used as the runtime permission request code, so
     * onRequestPermissionsResult can map it back to a sound type.
     */
    private int permissionRequestType = -1;
    private int permissionRequestItem = -1;
    /**
     * Replaced in onStart by the stored player type, so this initializer only holds until the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track whose info is being fetched for the progress dialog. It is non-null from the
     * context-menu click until showTrackInfo, a failure or a cancel clears it, and it is saved
     * across recreation so the fetch can be resumed.
     */
    AudioItem pendingItem;
    private Playlist playlist;
    private CacheInfoTask cacheRequest;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast = null;
    /**
     * Tint defaults that applyThemeColors overwrites with colors read from the toolbar theme or
     * the palette swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested is set as soon as bindService is called and playerBound only once the
     * connection reports in. onStop unbinds when either is set, so a bind that has not connected
     * yet is still released.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    /**
     * Whether the options menu keeps its refresh item; it is set whenever the playlist is
     * expandable and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the row context menu. With these initial values only the share entry is
     * added alongside track info, and the ringtone entry also needs a phone-capable device.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Visibility phase for the blinking current-time label; the blinker runnable flips it on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * metadata callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed and reset to
     * -1 once both the playlist and the bound service are available, either in refreshPlaylistView
     * or in onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared against the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean progressPending;
    private boolean playlistExpandable;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog. fillTrackInfo sets them, onPrepareDialog reads them,
     * and the bundle keeps them so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after layout so the
     * reader keeps their place across recreation.
     */
    int trackInfoScrollY;
    /**
     * Source that isNewUrl treats as already tried: a live stream whose URL equals it is shown
     * with empty statistics instead of being fetched again. volatile makes a write from a
     * background thread visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoTask metadataTask;

    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimary,
                                        int appColor)
    {
        // -1 means no swatch was found; the control bar is recolored only for a real swatch, while
        // theme colors are applied in both cases.
        if (swatchPrimary != -1)
        {
            toolbarColor = swatchPrimary;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(appColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47065_activity_title);

        // The control bar starts as a ViewStub. NO_ID as the inflated id lets the inflated root
        // keep the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often,
        // while the other buttons only need a click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the resolver runs once per instance.
        if (appNameResId == -1)
        {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        // True when the info dialog was open or a fetch was in progress when the state was saved.
        // It makes the playlist load below pass 0 instead of the one-day maximum age.
        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_DIALOG);
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved pendingItem means a fetch was still running, which also counts as getting
            // track info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);

            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_LAST_STATUS_TEXT);

            // Puts the last title back right away, before the service connects and updateControls
            // runs.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE_PLAYLIST);
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, decide now how to get the playlist; otherwise the
        // running load will deliver it through PLAYLIST_LOADED.
        if (!Audio47065_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47065_track_types, R.array.Audio47065_track_files);

            // Expandable playlists come from the manager: the load result arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver
            // expand from resources.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLISECS : 0L);
            }
            else
            {
                // Fixed playlists are built here from four parallel array resources (files,
                // titles, descriptions, types). The stored shuffle and repeat modes are applied,
                // and the class name becomes the playlist id before the list is attached.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio47065/playlist_389807_391844_47065";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio47065_track_files,
                        R.array.Audio47065_track_titles, R.array.Audio47065_track_descriptions,
                        R.array.Audio47065_track_types);
                trackBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start during a running load has no bundle to restore the flags from, so they
            // are recomputed; after recreation the bundle values are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio47065_track_types, R.array.Audio47065_track_files);
            }

            // Shows the refresh spinner, or defers it through progressPending when the menu does
            // not exist yet.
            if (Audio47065_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to read the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio47065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Lower-cases the type name, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll position and player state each time the activity leaves the
        // foreground.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are re-synced after a restart: an expanded status triggers
        // a fresh expansion, a saved status reloads the file with a one-day maximum age, and any
        // other status leaves things as they are.
        if (playlistExpandable)
        {

            AdHelper.refreshAds();

            PlaylistStatus status = Audio47065_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. On return from the system
        // write-settings screen, a granted permission resumes the stored request, which moves on
        // to the storage permission check; a denial clears the request.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionRequestItem != -1)
                {
                    setSoundWithPermission(permissionRequestType, permissionRequestItem);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in trackInfoView so onPrepareDialog can fill it on every show.
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds it again and onPrepareDialog starts a new fetch. Nothing
                // happens if no task is stored.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            }
            default:
            {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog)
    {
        // Runs on every showDialog for an id, so the info view is refilled and the fetch below is
        // started each time the dialog appears.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // The dialog content is filled only while the dialog is meant to be showing, which
                // OK and cancel clear.
                if (!showingTrackInfo)
                {
                    return;
                }

                if (trackInfoView!= null)
                {
                    String lastGoodTitle = trackInfoTitle;
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // An empty or missing title falls back to the track_has_no_title string.
                        title.setText(lastGoodTitle != null && lastGoodTitle.length() > 0 ? lastGoodTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String lastGoodArtist = trackInfoArtist;

                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the value is non-empty and hidden together otherwise, so empty fields
                    // leave no blank headings. Artist, album, year, stream statistics and
                    // description follow the same pattern.
                    if (lastGoodArtist != null && lastGoodArtist.length() > 0)
                    { if (artistHeading != null)artistHeading.setVisibility(View.VISIBLE); if (artistLine != null)artistLine.setVisibility(View.VISIBLE); if (artistView != null){artistView.setText(lastGoodArtist);artistView.setVisibility(View.VISIBLE);} }else{ if (artistHeading != null)artistHeading.setVisibility(View.GONE); if (artistLine != null)artistLine.setVisibility(View.GONE); if (artistView != null)artistView.setVisibility(View.GONE); }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String lastGoodAlbum = trackInfoAlbum;

                    if (lastGoodAlbum != null && lastGoodAlbum.length() > 0)
                            { if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE); if (albumLine != null) albumLine.setVisibility(View.VISIBLE); if (albumView != null) {albumView.setText(lastGoodAlbum); albumView.setVisibility(View.VISIBLE); } } else { if (albumHeading != null) albumHeading.setVisibility(View.GONE); if (albumLine != null) albumLine.setVisibility(View.GONE); if (albumView != null) albumView.setVisibility(View.GONE); }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String lastGoodYear = trackInfoYear;

                    if (lastGoodYear != null && lastGoodYear.length() > 0)
                    { if (yearHeading != null)yearHeading.setVisibility(View.VISIBLE); if (yearLine != null)yearLine.setVisibility(View.VISIBLE); if (yearView != null){yearView.setText(lastGoodYear); yearView.setVisibility(View.VISIBLE);} }else{ if (yearHeading != null)yearHeading.setVisibility(View.GONE); if (yearLine != null)yearLine.setVisibility(View.GONE); if (yearView != null)yearView.setVisibility(View.GONE); }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    String lastGoodShoutcast = trackInfoShoutcast;

                    if (lastGoodShoutcast != null && lastGoodShoutcast.length() > 0)
                  {if (shoutcastHeading != null)shoutcastHeading.setVisibility(View.VISIBLE); if (shoutcastLine != null)shoutcastLine.setVisibility(View.VISIBLE); if (shoutcastView != null){shoutcastView.setText(lastGoodShoutcast); shoutcastView.setVisibility(View.VISIBLE);} }else{ if (shoutcastHeading != null)shoutcastHeading.setVisibility(View.GONE); if (shoutcastLine != null)shoutcastLine.setVisibility(View.GONE); if (shoutcastView != null)shoutcastView.setVisibility(View.GONE); }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String lastGoodDescription = trackInfoDescription;

                    // The saved scroll is applied through post because the ScrollView has no
                    // laid-out content to scroll to until after the next layout pass.
                    if (lastGoodDescription != null && lastGoodDescription.length() > 0)
                    { if (descriptionHeading != null)descriptionHeading.setVisibility(View.VISIBLE); if (descriptionLine != null)descriptionLine.setVisibility(View.VISIBLE); if (descriptionView != null){{descriptionView.setText(lastGoodDescription); descriptionView.setVisibility(View.VISIBLE);} final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview); if (scrollView != null) scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } }); }
                    }else{ if (descriptionHeading != null)descriptionHeading.setVisibility(View.GONE); if (descriptionLine != null)descriptionLine.setVisibility(View.GONE); if (descriptionView != null)descriptionView.setVisibility(View.GONE); }
                    return;
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Starts the fetch for the item chosen in the context menu, choosing one of three
                // metadata tasks: one for live streams, one for bundled assets and one for remote
                // files.
                AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    // Live streams get station statistics from the stream URL, unless that URL
                    // equals lastBadUrl, in which case the dialog opens straight away with empty
                    // statistics.
                    if (audioItem.trackType.isLiveStream())
                    {
                        String source = audioItem.uri;

                        if (isNewUrl(source))
                        {
                            pendingItem = audioItem;

                            Audio47065StreamInfoListener callback = new Audio47065StreamInfoListener(this, audioItem);
                            OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
                            metadataTask = onlineTask;
                            onlineTask.execute(new String[]{source});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamStatistics.empty());
                        }

                        return;
                    }

                    pendingItem = audioItem;
                    Audio47065TrackInfoListener callback = new Audio47065TrackInfoListener(this, audioItem);

                    // Assets are opened from the APK assets, under the playlist's audio folder
                    // when one is set; for example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetFetchTask assetTask = new AssetFetchTask(callback);
                        metadataTask = assetTask;

                        try
                        {
                            String url = audioItem.uri;
                            String subfolder = playlist != null ? playlist.audioFolder : null;
                            String fileName = (subfolder == null || ("").equals(subfolder)) ? url : subfolder + "/" + url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio47065BasicTrackInfo(this, audioItem));
                            }
                        }

                        return;
                    }

                    // Any other item is read from its URI by a remote task.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Reaching here means no item was pending, for example when the progress dialog is
                // shown again with nothing to fetch, so the failure runnable is posted.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio47065TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode submenu

        SubMenu sub;
        MenuItem item;
        // Checks the shuffle radio item that matches the stored mode: SEQUENTIAL maps to off, any
        // other mode to on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            sub = shuffleItem.getSubMenu();

            if (sub != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int shuffleModeId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(shuffleModeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode submenu

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            sub = repeatItem.getSubMenu();

            if (sub != null)
            {
                // Repeat modes map to their radio items, and any mode other than ONE_TRACK or
                // ALL_TRACKS checks "off".
                Playlist.RepeatMode currentMode = getRepeatMode();
                int repeatModeId;

                switch (currentMode)
                {
                    case ONE_TRACK:

                        repeatModeId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:

                        repeatModeId = R.id.repeat_mode_all;

                        break;

                    default:

                        repeatModeId = R.id.repeat_mode_off;

                        break;
                }

                item = sub.findItem(repeatModeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the options menu specified in resources

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar as an icon; otherwise
        // it is removed from the menu.
        if (showShare)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // through progressPending is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The group id encodes the action and the item id encodes the track index;
        // onContextItemSelected decodes both. An out-of-range index produces no entries.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with a phone radio.
            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();

        // -1 as item id means the item was not added with a track index by
        // onCreateItemContextMenu, so the superclass handles it.
        if (track == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Dispatch on the group id. A case that breaks without returning still reaches the final
        // return true, so the selection counts as handled.
        switch (item.getGroupId())
        {
            // Set ringtone and prompt for permission if needed

            case 1:
            {
                // When settings are writable the storage permission step follows at once;
                // otherwise the user is first sent to the system write-settings screen, and
                // onActivityResult resumes the request.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, track);
                    }

                    return true;
                }

                break;
            }

            // Set notification sound and prompt for permission if needed

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, track);
                    }

                    return true;
                }

                break;
            }

            // Set alarm sound and prompt for permission if needed

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, track);
                    }

                    return true;
                }

                break;
            }

            // Share

            case 4:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(track);

                        if (audioItem != null)
                        {
                            // The share text for the chosen row comes from buildNowPlayingText,
                            // with the app-name message used when that text is empty.
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                String appName = AppNameResolver.getAppName(this, this.appNameResId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);

                        return true;
                    }
                }

                break;
            }

            // Track info

            case 6:
            {
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(track);

                    if (currentItem != null)
                    {
                        // Setting pendingItem and showing the progress dialog is enough, because
                        // onPrepareDialog starts the fetch when the dialog appears.
                        currentItem.trackType.isLiveStream();

                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            }

            case 11:
            {
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(track);
                    // Download with auto-play: only cacheable, non-live items qualify. The service
                    // receives a PLAY PendingIntent for this track plus a PendingIntent that
                    // reloads the playlist file, so playback can start once the download finishes.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.trackType.isLiveStream())
                    {
                        // Build a play PendingIntent and a playlist load intent

                        int autoPlayRequestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = this.playlist;
                        String title = currentItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", track);
                        autoPlayIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_MANAGER_PREFIX", Audio47065_PlaylistManager.getPrefix());

                        if (title != null && !("").equals(title))
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev391844.app389807.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio47065_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD start intent carries the same URI, the AUTOPLAY flag and
                            // the play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(currentItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                                Intent getTrack = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                getTrack.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", currentItem.uri);
                                getTrack.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", true);
                                getTrack.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(getTrack);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }

                break;
            }

            case 12:
            {
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(track);
                    // Plain download with the same eligibility rule but no auto-play intent,
                    // through the bound service or a start intent.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(currentItem.uri);
                        }
                        else
                        {
                            Intent getTrack = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            getTrack.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", currentItem.uri);
                            getTrack.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                            startService(getTrack);
                        }

                        return true;
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling a download needs the bound cache service; without it the case breaks.
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem currentItem = this.playlist.getItem(track);
                    if (currentItem != null)
                    {
                        audioCacheService.cancelDownload(currentItem.uri);

                        return true;
                    }
                }

                break;
            }

            case 14:
            {
                playTrack(track);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 15:
            {
                playTrack(track);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16:
            {
                // Pause the track if it is the current one

                if (this.audioService != null)
                {
                    // The pause applies only when the service plays this same playlist and the
                    // chosen row is its current track. The start position is reset and auto-play
                    // is turned off before the pause action is sent.
                    boolean matchingTrack = false;

                    if (this.playlist != null)
                    {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(track))
                            {
                                matchingTrack = true;
                            }
                        }

                        if (matchingTrack)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                    }
                }

                break;
            }

            case 17:
            {
                // Stop the track if it is the current one

                if (this.audioService != null)
                {
                    // Stop follows the same rule as pause: the service must be playing this
                    // playlist with the chosen row as its current track.
                    boolean matchingTrack = false;

                    if (this.playlist != null)
                    {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(track))
                            {
                                matchingTrack = true;
                            }
                        }

                        if (matchingTrack)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);

                            return true;
                        }
                    }
                }

                break;
            }

            case 18:
            {
                // Rewind the track and reset its cache position

                if (this.audioService != null && this.playlist != null)
                {
                    // Rewind: for the current track the service seeks to 0 and the cached progress
                    // is reset; for any other track only the cached progress is reset, which needs
                    // the cache service. The list is then redrawn so rows show the new progress.
                    boolean matchingTrack = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track))
                    {
                        matchingTrack = true;
                    }

                    boolean handled = false;

                    if (matchingTrack)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(track), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(track), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            }

            case 19:
            {
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(track);
                    if (currentItem != null)
                    {
                        // The cached file is deleted through the bound service or through a DELETE
                        // start intent when the service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(currentItem.uri);
                        }
                        else
                        {
                            Intent deleteTrack = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteTrack.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", currentItem.uri);
                            startService(deleteTrack);
                        }

                        return true;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void setSoundWithPermission(int requestCode,
                                        int track)
    {
        // The request is stored first because the permission dialogs and callbacks below complete
        // it later.
        this.permissionRequestType = requestCode;
        this.permissionRequestItem = track;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user denied storage access before, a rationale dialog asks first. OK requests
            // the permission with permissionRequestType as the request code, while the negative
            // button, any other button or a cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio47065.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                permissionRequestType = -1;
                                permissionRequestItem = -1;

                                break;

                            default:

                                permissionRequestType = -1;
                                permissionRequestItem = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                    }
                };

                showPermissionDialog(rationale, listener, cancelListener);
                return;
            }

            // No rationale is needed, so the permission is requested directly;
            // onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already granted, so the sound is set now and the pending request cleared.
        switch (requestCode)
        {
            case 1:

                setAsSound(track, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:

                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:

                setAsSound(track, RingtoneManager.TYPE_ALARM);

                break;
        }

        this.permissionRequestType = -1;
        this.permissionRequestItem = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Request codes 1 to 3 map to ringtone, notification and alarm, and the track
                // comes from the stored permissionRequestItem. The pending request is cleared
                // whatever the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.permissionRequestType = -1;
        this.permissionRequestItem = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (pendingItem != null)
        {
            state.putParcelable(STATE_GETTING_INFO, pendingItem);
        }

        state.putString(STATE_LAST_BAD_HTML, lastBadUrl);
        state.putBoolean(STATE_SHOWING_DIALOG, showingTrackInfo);

        // The scroll offset is read from the live ScrollView only while the dialog is open;
        // otherwise the value from the last restore is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        state.putString(STATE_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_INFO_YEAR, trackInfoYear);
        state.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_PROGRESS, progressPending);
        state.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        state.putBoolean(STATE_EXPANDABLE_PLAYLIST, playlistExpandable);
        state.putString(STATE_LAST_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)return;

        switch (v.getId())
        {
            // Play hands the shown playlist to the service and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            case R.id.play:

                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:

                if (audioService != null)
                {

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case R.id.stop:

                if (audioService != null)
                {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case R.id.prev:

                // When the service is playing this playlist, previous and next are service
                // actions. Otherwise only the local current index moves and the list is redrawn to
                // show it; with no playlist at all a toast is shown.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case R.id.next:

                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                break;

            case R.id.indicator_shuffle:

                // The toast text is chosen from the old mode: from SEQUENTIAL the user is told
                // shuffle is now on, and the mode then flips.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastText = null;

                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) toastText = getString(R.string.audio_shuffle_is_on);
                else toastText = getString(R.string.audio_shuffle_is_off);

                shuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastText);
                break;

            case R.id.indicator_repeat:

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so its result cannot reach a destroyed activity, and the
        // blinker is stopped so its runnable stops toggling the time label.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items are handled only with a playlist present. Shuffle items apply the mode
            // but leave handled false, so they go on through the second switch to the superclass.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        switch (item.getItemId())
        {
            // Saves the scroll position, then rebuilds the playlist from resources through the
            // manager, which also shows the refresh spinner.
            case R.id.refresh:
            {
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String nowPlayingText;

                // With a track loaded in the service, the text is "listening to" plus the
                // service's now-playing text, unless that text equals the no_track string,
                // followed by the item's URL when it is shareable.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    else
                    {
                        nowPlayingText = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareableUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                }
                else
                {
                    // Without a service track, the local current item is used if the playlist has
                    // one.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                    else
                    {
                        nowPlayingText = "";
                    }
                }

                // An empty result falls back to a "listening to" message naming the app.
                if (nowPlayingText.length() == 0)
                {
                    String appName = AppNameResolver.getAppName(this, this.appNameResId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            }
        }

        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // commit writes synchronously before the activity goes further into the background.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LAST_LIST_INDEX, firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString(LAST_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(LAST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final StreamStatistics info)
    {
        // The fetch state is cleared right away; the dialog work is posted because removeDialog
        // and showDialog must run on the main thread.
        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed first, the texts are filled before showDialog
                    // so onPrepareDialog sees them, and the scroll starts at the top for a new
                    // result.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, StreamStatistics info)
    {
        String shoutcastText;

        // Statistics are used only when present and not the shared empty instance. For example,
        // title "Radio" with song "Hit" gives "Radio", two line separators, then "Hit". The
        // statistics text has one line each for online state, current and unique listeners, peak
        // listeners, maximum listeners and bitrate.
        if (info != null && info != StreamStatistics.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        // Artist, album and year are cleared, so their sections are hidden in the dialog; the
        // description comes from the item.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewUrl(String source)
    {
        // A null source is never new, so nothing is fetched for it.
        return source != null && !source.equals(lastBadUrl);
    }

    private boolean isCachedFileAvailable(String path)
    {
        // Needs the bound cache service to map a cached file name to its path; an empty or null
        // name counts as not available.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start. The audio service is bound with a START intent
        // carrying player type 0, and the cache service in the same step, so cacheBound becomes
        // true only after its connection reports in.
        if (!playerBound && !bindRequested)
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so repeated starts never register twice.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app389807.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            final String ACTION_RINGTONE_SET = "com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET";
            final String ACTION_ERROR = "com.mivorio.dev391844.app389807.SetRingtoneService.ERROR";
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the audio service connects this shows the idle "no track" state.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back on each stop unless the manager is already
        // saving.
        if (playlistExpandable && ! Audio47065_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindService registers the connection immediately, so a bind still waiting to connect
        // must also be unbound.
        if (playerBound || bindRequested)
        {
            unbindService(serviceConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again; with seekBar null,
        // the progress updater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's
     * current track and player state when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist managedPlaylist)
    {
        // If the service holds a different Playlist object for the same playlist, its current
        // track is carried over. The service's current index is used when that index still points
        // at the service's current item; otherwise the item is searched for in the managed
        // playlist, first as an item and then by URL. The index is applied only if it is valid
        // there.
        if (audioService != null && managedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(managedPlaylist))
                    {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            trackIndex = managedPlaylist.indexOf(item);

                            if (trackIndex == -1)
                            {
                                trackIndex = managedPlaylist.indexOfUrl(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // For example, if the service plays the third track but its playlist's index
                    // no longer matches, indexOf finds that item in the new list and makes it
                    // current.
                    if (managedPlaylist.isValidIndex(trackIndex))
                    {
                        managedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The audio service holds the authoritative player state
                managedPlaylist.playerState = audioService.getPlayerState();
            }

            // The service then takes the managed playlist with a fresh start position, even when
            // it previously held no playlist at all.
            audioService.setPlaylist(managedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns playlist manager results into the shown playlist. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the stored shuffle and repeat modes, sync it to the
     * service and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist is replaced. && binds tighter than ||, so this is
                // false when the service is unbound or when it holds a different non-null
                // playlist, and true when it holds none or the same one.
                boolean serviceWillPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceWillPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio47065_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back and the controls refreshed; a paused
                    // service playing it starts the time label blinking.
                    savePlaylist();

                    if (serviceWillPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was stored, so the playlist is built from resources; its result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceWillPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceWillPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio47065_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceWillPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws for a name outside PlaylistStatus. Only an expansion error
                    // stops the spinner; save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both are
     * received without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            final String ACTION_RINGTONE_SET = "com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET";
            final String ACTION_ERROR = "com.mivorio.dev391844.app389807.SetRingtoneService.ERROR";
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action))
            {
                // Nothing to do here
            }
            else if (ACTION_ERROR.equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
                // The state extra is a PlayerState name; valueOf throws on null or an unknown
                // name. Paused shows play and blinks the time; Playing refreshes the controls and
                // restarts the progress updater; Stopped and Preparing reset the seek bar and
                // time.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row highlights follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only while a seek bar is cached, and set both the bar and
                // the time label.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev391844.app389807.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a title that already
                // shows something other than no_track is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev391844.app389807.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Connection to the cache service. On connect it loads the cache index files, then runs
     * CacheSyncTask to reconcile this playlist's cache state. The binder is expected to be a
     * ServiceBinder whose reference yields the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder si = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) si.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio47065_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio47065.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service reference itself is kept, so calls on it can still happen after a
            // disconnect.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label's visibility; starting from blinkVisible false, the
     * first tick hides it and the next shows it.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void resetBlink()
    {
        // Stops blinking and forces the label visible, but only if the label has already been
        // looked up.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to the audio service. After the controls are refreshed, the service and the
     * activity are made to share one playlist, then any pending auto-play runs and the indicators
     * are set from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder si = (ServiceBinder) service;
            audioService = (AudioService) si.serviceRef.get();
            playerBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already has this same playlist, its object is adopted so both
                // sides share one current index and state. When the service has no playlist or an
                // empty one, ours is handed over. A different non-empty playlist in the service is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The intent's track takes priority over a pending start at track 0; both are
                // consumed here once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Always update the shuffle and repeat indicators to match the current shared state.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            playerBound = false;
        }
    };

    private void updateControls()
    {
        // Looked up fresh on each call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {

            // When the service is not playing this playlist, everything returns to the idle state
            // with the no_track title.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it reads no_track, so a
                // message such as an error set by the receiver stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                // -1 marks an unknown position and is shown as 0:00, and the same holds for the
                // duration.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String formattedPosition = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(formattedPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int trackDuration = audioService.getDuration();
                String formattedDuration = trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00";
                setTotalTimeText(formattedDuration);
                if (audioService.isPlaying())
                {
                    // While playing, the progress updater is started one second out and keeps
                    // rescheduling itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser)
                {
                    // Only user drags seek. The service is moved only while it plays this
                    // playlist, but the time label follows the thumb either way.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String formattedPosition = TimeFormatter.format(progress);
                            setCurrentTimeText(formattedPosition);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * through its result whether anything changed. It reads the activity's fields directly through
     * the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio47065 activity;

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {

                boolean isCacheAvailable = NetworkUtils.isCacheAvailable();
                boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playingFromThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item, and playingFromThisPlaylist is false, so the
                    // current-track branch below is skipped.
                    if (playingFromThisPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            boolean isTracked = activity.audioCacheService.isTracked(url);

                            if (isTracked)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Items marked keepCached lose the flag when their file is gone or
                                // the cache is unavailable. Downloaded items without the flag gain
                                // it if the file exists, and otherwise drop back to NONE.
                                if (cacheItem.keepCached)
                                {
                                    boolean fileCached = isCacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileCached)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCached = isCacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileCached)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState currentState = cacheItem.state;

                                // With downloads allowed, queued cacheable non-live items are
                                // downloaded again. A PLAYING or STREAMING record for any track
                                // other than the service's current one becomes STOPPED.
                                if (isDownloadAllowed && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingFromThisPlaylist || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingFromThisPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the keepCached and downloaded-file checks
                    // run.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isTracked = activity.audioCacheService.isTracked(url);

                            if (isTracked)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.keepCached)
                                {
                                    boolean fileCached = isCacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileCached)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCached = isCacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileCached)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void applyThemeColors(int color)
    {
        // With -1 the active color comes from the toolbar theme when that attribute exists;
        // otherwise the previous activeColor stays. The inactive color is derived from the theme
        // and the active color, and equals the active color when there is no toolbar theme.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }

        inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }

        // Playback buttons, title and times take the active color; shuffle and repeat start
        // inactive until their indicators are updated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(this.activeColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
        {
            int color;

            // SHUFFLE tints the icon with the active color; SEQUENTIAL resets the icon and tints
            // it inactive.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
        {
            int color;

            // ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the plain repeat icon, and
            // both are tinted active; OFF uses the plain icon tinted inactive.
            switch (repeatMode)
            {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so quick toggles replace its text instead of queuing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int track)
    {
        // The local current index moves first; the item is then checked through the adapter, and
        // nothing is sent if the adapter has no item there or the service is unbound.
        if(playlist != null) playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? adapter.getItem(track) : null;

        if (currentItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", track);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the service is not bound, the play intent is also used to bind it, and
                // onServiceConnected will update the controls; otherwise the controls update now.
                if (!playerBound)
                {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText)
    {
        // The mode goes to the service, the local playlist, the indicator and the "REPEAT_MODE"
        // preference, which getRepeatMode reads back.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText)
    {
        Playlist newPlayerPlaylist = null;

        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reshuffles the local playlist. The service's playlist is
            // reshuffled only when it does not share its order with the local one, so a shared
            // order is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            newPlayerPlaylist = audioService.getPlaylist();
        }

        if (newPlayerPlaylist != null)
        {
            newPlayerPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The player may be playing a playlist other than the one being viewed

                boolean differentPlaylist = (playlist != null) ? !newPlayerPlaylist.sharesOrderWith(playlist) : true;

                if (differentPlaylist)
                {
                    newPlayerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preference file, separate from the activity's getPreferences store that holds
        // the scroll position.
        return getSharedPreferences("com.mivorio.dev391844.app389807.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The stored name defaults to OFF. valueOf throws for an unknown stored name instead
            // of returning null, so the fallback below runs only when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            repeatMode = (playlist != null) ? playlist.repeatMode : (this.audioService != null) ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }


    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            shuffleMode = (playlist!= null) ? playlist.shuffleMode : (this.audioService != null) ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Refreshes the seek bar and time label once, then reschedules itself 1000 ms later for as
     * long as the service is playing. It stops when the seek bar is cleared or playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String formattedPosition = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(formattedPosition);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // in every other case.
        boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            int visibility = playingThisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            int visibility = playingThisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and holds a playlist the shown one counts as the
        // same.
        return audioService != null && playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    private void refreshPlaylistView()
    {
        if(recyclerView == null) return;

        // The adapter is created on the first call and only given the new playlist afterwards, so
        // the RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio47065);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first row saved by savePlaylistPosition, or to 0 if none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisiblePosition = prefs.getInt(LAST_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts when the service is stopped, or paused on a different playlist.
                // && binds tighter, so a service paused on this playlist is left alone. The track
                // index is consumed whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.action.LOAD", null, this, Audio47065_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.action.SAVE", null, Audio47065.this, Audio47065_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist to save is passed through the manager's static current-playlist slot before
        // the service starts.
        Audio47065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47065_PlaylistManager.class);
        // An empty template playlist with the same name, id and stored modes is placed in the
        // manager. The service fills it from the four resource arrays, saves it because
        // SAVE_AFTER_EXPANDING is true, and reports through PLAYLIST_EXPANDED; the spinner runs
        // until then.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio47065.this);
        builder.name = "Audio47065/playlist_389807_391844_47065";
        builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist templatePlaylist = builder.build();

        Audio47065_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        // Pass the array resource ids

        serviceIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47065_track_files);
        serviceIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47065_track_titles);
        serviceIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47065_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47065_track_types);
        serviceIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        updateRefreshMenu();

    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText;

        if (audioItem != null)
        {
            String title = audioItem.title;

            // Without a title the URI is used, or empty text when there is none.
            if (title == null || title.length() == 0)
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    title = audioItem.uri;
                    nowPlayingText = title;
                }
                else
                {
                    nowPlayingText = "";
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasInfo = hasArtist || hasAlbum || hasYear;

                // Extra info goes in parentheses in artist, album, year order; for example title
                // "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable URL is
                // appended after a space.
                if (hasInfo)
                {
                    nowPlayingText = title + " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }

                if (audioItem.isShareableUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
        }
        else
        {
            nowPlayingText = "";
        }

        // The result is always wrapped in the listening_to format string, even when the text
        // inside is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean canWriteSettings()
    {
        boolean permitted = true;

        // Before API 23 apps did not need the write-settings grant, so the check passes.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                int track)
    {
        // Stored first so onActivityResult can resume the request when the user returns from the
        // settings screen.
        this.permissionRequestType = requestCode;
        this.permissionRequestItem = track;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Opens the system write-settings page for this package; its return
                        // arrives in onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app389807"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        permissionRequestType = -1;
                        permissionRequestItem = -1;

                        break;

                    default:

                        permissionRequestType = -1;
                        permissionRequestItem = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestItem = -1;
            }
        };

        showPermissionDialog(rationale, listener, cancelListener);
    }

    private void setAsSound(int track, int type)
    {

        // External storage must be mounted, live streams are rejected, and a ringtone also needs a
        // phone-capable device; each failure shows a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String errorText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio47065.this, errorText, Toast.LENGTH_LONG).show();

            return;
        }

        if (this.playlist != null)
        {
            AudioItem audioItem = null;

            if (this.playlist.isValidIndex(track))
            {
                audioItem = this.playlist.getItem(track);
            }

            if (audioItem != null)
            {
                if (audioItem.trackType.isLiveStream())
                {
                    String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }

                else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's audio folder and the RingtoneManager type go to
                // SetRingtoneService, whose result comes back as broadcasts to
                // SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                setRingtoneIntent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(Audio47065.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:

                resourceId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resourceId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:

                resourceId = R.string.alarm_sound;

                break;

            default:

                // Only the three RingtoneManager types used here have names; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private boolean isPhoneCapable()
    {
        // Without a telephony manager the device is treated as a phone; otherwise any phone type
        // except PHONE_TYPE_NONE counts.
        boolean isPhone = true;

       TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    private void updateRefreshMenu()
    {
        boolean defer = true;

        // With the menu item present the spinner layout becomes its action view; otherwise
        // progressPending asks onCreateOptionsMenu to apply it later.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);

            defer = false;
        }

        this.progressPending = defer;
    }


    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            // Clears the spinner and any deferred request, so a later menu build does not show it
            // again.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, well within int range; loadPlaylist widens it
     * to long.
     */
    private static final int ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

}
