/*
 * Activity that lists a fixed set of audio tracks as a playlist and drives playback through a
 * bound AudioService, with a second bound AudioCacheService for downloads. onCreate builds the
 * playlist straight from resource arrays, or asks the Audio47015_PlaylistManager service to load
 * or expand it, which answers with local broadcasts. onStart binds both services and registers
 * three receivers, and onStop undoes all of it and saves the playlist. The connection callbacks
 * and receivers reconcile the activity's playlist with the service's, so buttons, seek bar and
 * rows follow whichever list the service is playing. Shuffle and repeat modes live in a named
 * preferences file; scroll position and player state live in the activity's own preferences. The
 * row context menu leads into a permission chain for ringtone, notification and alarm sounds, and
 * into sharing, caching, playback control and a two-stage track-info dialog.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the playlist adapter's row-click and
 * context-menu listener; all three arrive as callbacks on this instance.
 */
public class Audio47015 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * The three receivers are non-null only between onStart and onStop; onStart's null checks keep
	 * a receiver from being registered twice, and onStop nulls them after unregistering.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a background pass
	 * never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Scroll offset of the description in the track-info dialog, captured in onSaveInstanceState
	 * and restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2; they are written by showTrackInfo or the
	 * info listeners and saved in the instance state, so the dialog can be rebuilt after
	 * recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable, and a restored non-null value makes onCreate reload the playlist with a zero max
	 * age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; cancelled from the progress dialog's cancel listener and from
	 * onDestroy, and cleared by showTrackInfo once results arrive.
	 */
	InfoTask trackInfoTask;
	/**
	 * Volatile because it is compared from fetch callbacks as well as the UI thread; a live stream
	 * whose URL equals it is not queried online again, and gets empty statistics instead.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays need expanding by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart refreshes it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 start once both the playlist and the service are ready; it is cleared
	 * right after being honoured so it fires at most once.
	 */
	private boolean resumeAfterConnect;
	/**
	 * Set true when the activity retains state across a configuration change and reset on every
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * Shared by every instance, because isParentReachable asks it for the same answer each time.
	 */
	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, held only while needRefreshAction keeps it in the menu;
	 * showRefreshProgress swaps its action view for a spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * apply it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Local playlist; on service connection it may be replaced by the service's own instance when
	 * both describe the same list, so index and state changes are seen by both sides.
	 */
	private Playlist playlist;
	private CacheInfoTask cacheRef;

	/**
	 * View references are looked up lazily on first use; onStop nulls seekBar and trackTitleView
	 * so they are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and row index of a sound-setting
	 * request in progress; -1 in both means none. They persist across the rationale dialog, the
	 * permission prompt and the write-settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Read from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a rapid second message replaces the first instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Both tints start equal and are replaced by applyToolbarColors from the toolbar theme or the
	 * swatch callback.
	 */
	private int normalTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * Mirrors what the title view shows and is compared with the no_track string to tell a real
	 * title from the idle placeholder; it is saved in the instance state.
	 */
	private String statusText;

	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding marks that bindService
	 * has been called, which keeps onStart from binding twice and tells onStop it must unbind even
	 * before the callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; with these values only track info and share appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the blinking elapsed-time label, flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	/**
	 * Created during field initialisation on the UI thread, so runnables posted to it from fetch
	 * callbacks run on that thread.
	 */
	private final Handler handler = new Handler(); // handler for UI operations
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int initialRotation = -1;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Row index passed in the launching intent's AutoPlayTrack extra; -1 means nothing to start.
	 * It is consumed either here on connection or in refreshPlaylistAdapter, whichever finds both
	 * playlist and service.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * On connection, takes the service out of the binder's reference, refreshes the controls,
	 * reconciles the two playlists and starts any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName name, IBinder binder) {
	        ServiceBinder serviceBinder = (ServiceBinder) binder;
	        // serviceRef.get() can return null, which is why every later use is guarded by a null
	        // check.
	        audioService = (AudioService) serviceBinder.serviceRef.get();
	    	serviceBound = true;
	    	refreshControls();
	    	// If this activity's list is the one paused in the service, restart the blinking time
	    	// label so the paused state is visible again after returning to the screen.
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
	    		AudioService.PlayerState state = audioService.getPlayerState();
	    		if (state == AudioService.PlayerState.Paused) {
	    			if (blinkTimer != null)
	    				blinkTimer.start();
	    		}
	    	}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// When the service already holds a non-empty copy of the same playlist, adopt
					// its instance so the current index and player state are shared; startPosition
					// 0 and autoplay off keep the handover from starting anything.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					} else {
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			        	audioService.setAutoPlay(false);
					}
					// An explicit track from the intent takes precedence over resuming at track 0;
					// both flags are cleared so neither runs again on a later reconnection.
					if (pendingAutoPlayTrack >= 0) {
						playTrack(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						resumeAfterConnect = false;
					}
					else if (resumeAfterConnect) {
						playTrack(0);
						resumeAfterConnect = false;
					}
				}
			}
			// Indicators are read from the saved preferences, not from the service, so they match
			// what the user last chose.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection it loads the cache data files, selects this activity's cache file and starts a
	 * CacheSyncTask that reconciles cache records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.preload("audio_cache.dat");
			cacheService.setCurrentFile("Audio47015_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task is not an inner instance bound to the activity by construction, so the
			// activity reference is set explicitly before execute.
			cacheTask.activity = Audio47015.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache service itself is only marked unbound; onStop unbinds it in any case.
			cacheRef = null;
		}
	};

	/**
	 * Builds share text for one item: title, then album, artist and year in brackets, then the URL
	 * if it can be shared. For title "Song", no album, artist "Band" and year "1999" the track
	 * part is "Song (Band, 1999)". Without a title the URI alone is used, and a null item gives an
	 * empty part. The result is always formatted through the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one detail exists, and commas go only
				// between details that are present.
				if (hasAlbum || hasArtist || hasYear) {
					track = title + " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist)
							track += ", " + artist;
						if (hasYear)
							track += ", " + year;
					} else if (hasArtist) {
						track += artist;
						if (hasYear)
							track += ", " + year;
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				} else
					track = title;
				// A shareable URL is appended after a space, for example "Song (Band) " followed
				// by the item's uri.
				if (item.isShareableUrl()) {
					if (track.length() > 0)
						track += " ";
					track += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					track = item.uri;
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Last step before setting a sound: when storage write permission is already held it hands the
	 * row straight to setRingtoneFromItem; otherwise it asks the system, showing a rationale first
	 * when Android requests one. The grant result comes back to onRequestPermissionsResult, which
	 * reads the row index stored here.
	 */
	private void requestStoragePermissionForTone(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		// Pending values are stored before any dialog so both the confirm dialog and the system
		// prompt can finish the request later.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // One listener serves both buttons; positive launches the system
                                // prompt with the stored code, and any other button abandons the
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio47015.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
			} else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
			int soundType;
			// Request codes 1 to 3 map to the RingtoneManager types; any other code sets nothing
			// but still clears the pending state.
			switch (requestCode) {
				case 1:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneFromItem(trackIndex, soundType);
					break;
				case 2:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneFromItem(trackIndex, soundType);
					break;
				case 3:
					soundType = RingtoneManager.TYPE_ALARM;
					setRingtoneFromItem(trackIndex, soundType);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with minAge passed as the
	 * maximum acceptable age in milliseconds; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. Callers pass 0 or one day.
	 */
	private void loadPlaylist(long minAge) {
		Intent msgIntent = new Intent("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.action.LOAD", null, this, Audio47015_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47015_playlist.json");
		msgIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(msgIntent);
	}

	/**
	 * Final step of the track-info flow, invoked by the info listeners. It posts to the UI
	 * handler, closes progress dialog 3, fills the dialog fields and opens dialog 2. With
	 * statistics the title becomes the item title, a blank line, then the current song title;
	 * otherwise just the item title.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatistics info) {
        // Cleared first so a state save from here on no longer records a fetch in progress.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataInfo = "";
                    // StreamStatistics.empty() acts as a marker value compared by identity,
                    // meaning no statistics to show.
                    if (info != null && info != StreamStatistics.empty()) {
                        String eol = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        trackInfoTitle = songTitle.length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;

                        // Five-line block: online status, current and unique listeners, peak,
                        // maximum and bitrate, each from its own format string.
                        metadataInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = metadataInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, stores the mode and optionally shows a toast. The mode is stored with commit,
	 * which writes synchronously before returning.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when sharesOrderWith reports it does not share
			// the local order; with no local playlist it is always reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? (!servicePlaylist.sharesOrderWith(playlist)) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences sp = getPlaybackPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(KEY_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}

		// Menu callers pass null so no toast appears; the indicator button passes a status string.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and any other mode set the shuffle icon with the inactive tint; SHUFFLE switches
	 * only the tint to normalTint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int drawableId;
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					drawableId = R.drawable.ic_shuffle_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(drawableId));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawableId = R.drawable.ic_shuffle_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(drawableId));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and local playlist, refreshes the indicator and stores
	 * the mode name under KEY_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences sp = getPlaybackPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(KEY_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and unknown modes show the repeat icon in the inactive tint, ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the repeat icon, both in normalTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int drawableId;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					drawableId = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(drawableId));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(drawableId));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawableId = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(drawableId));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawableId = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(drawableId));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Resolved once in onCreate while still -1; used for the fallback share text that names the
	 * app.
	 */
	int appNameResId = -1;

	/**
	 * Builds an OK/Cancel dialog where both buttons share one listener, which switches on the
	 * button constant; the cancel listener covers back and outside touches.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message);
		builder = builder.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener);
		builder = builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}


	/**
	 * Shows exactly one of play and pause. Pause appears only if the service is playing and its
	 * playlist is this activity's, so playback of another list still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False for a null URL and for the last URL that failed; true otherwise.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * First step when the app cannot modify system settings: after confirmation it opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * continues with the storage step using the stored request and row.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev391844.app389807"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	/**
	 * Hands a freshly loaded list to the service while keeping its current track. If the service
	 * holds a different instance that is not the same logical playlist, it returns without
	 * touching the service. Otherwise the service's current index is carried over, or re-found by
	 * item and then by URL. Example: the service plays the item at index 3 of its list, the new
	 * list has it at index 1, so the new list's index becomes 1.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers assign playlist = newList first, so this effectively checks whether the
				// service already holds newList itself.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newList))
						return;
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item actually
					// playing; otherwise the item is looked up in the new list.
					if (serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceIndex = newList.indexOf(serviceTrack);
							if (serviceIndex == -1)
								serviceIndex = newList.indexOfUrl(serviceTrack.uri);
						} else
							serviceIndex = -1;
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newList.isValidIndex(serviceIndex)) {
						newList.setCurrentIndex(serviceIndex);
					}
				}
				// The player state is copied across so the adapter shows the right play or pause
				// state for the row.
				newList.playerState = audioService.getPlayerState();
			}
			// Reached also when the service has no playlist, in which case the new list is simply
			// handed over.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces the local one and
	 * is synced to the service, a missing saved list triggers expansion from resources, and errors
	 * end the refresh spinner where one was shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced: true when the service has no list or the
				// same logical list as the old one, meaning the service should follow the new
				// list.
				boolean serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are taken from preferences and imposed on the incoming list, so a reload
				// never changes the user's shuffle or repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio47015_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved straight back through the manager, which also
					// registers it as the manager's current playlist.
					savePlaylist();
					if (serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlayerState state = audioService.getPlayerState();
						if (state == AudioService.PlayerState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays;
				// the reply comes as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, but without saving here, because expandPlaylist
				// asks the manager to save after expanding.
				boolean serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio47015_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no list came back, so the spinner never stays on after an
				// expansion attempt.
				hideRefreshProgress();
			} else if ("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion error affects the UI, by ending the spinner that
						// expandPlaylist started.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache records with files on disk and with
	 * what the service is playing. It returns whether anything changed, and onPostExecute then
	 * redraws the rows. The loop checks isCancelled on every item, so the cancel in onStop stops
	 * it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
	    Audio47015 activity;

		@Override
	    protected final Object doInBackground(Object[] params) {
			Boolean result = new Boolean(false);
			// Set whenever a cache record is changed, and returned so the UI is redrawn only when
			// needed.
			boolean dbDirty = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// dualControl means the activity's playlist is the service's; only then is the
					// service's current item compared with rows, otherwise an empty item is used.
					boolean dualControl = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = dualControl ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						boolean sameTrack = item.isSameTrack(serviceItem);
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A record marked to stay cached loses that mark if its file is gone,
							// or if cache storage is unavailable and the check cannot be made.
							if (cacheItem.keepCached) {
								// Make sure the file is still there
								boolean fileExists = false;
								if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									fileExists = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.cacheService.setFlag(url, false);
									dbDirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure the file is still there
								boolean fileExists = false;
								if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									fileExists = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									activity.cacheService.setFlag(url, true);
								}
								else {
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								dbDirty = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads resume only when downloading is allowed, and only
							// for cacheable items that are not live streams.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.trackType.isLiveStream())
									activity.cacheService.download(item.uri);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!dualControl || !sameTrack) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									dbDirty = true;
								}
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live service state; a stopped service leaves the record unchanged.
						if (dualControl) {
							if (sameTrack) {
								CacheItem.CacheState state = null;
								boolean setState = false;
								if (activity.audioService.isPlaying()) {
									setState = true;
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									setState = true;
									state = CacheItem.CacheState.PAUSED;
								}
								if (setState) {
									activity.cacheService.setState(url, state);
									dbDirty = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.keepCached) {
								// Make sure the file is still there
								boolean fileExists = false;
								if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									fileExists = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.cacheService.setFlag(url, false);
									dbDirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure the file is still there
								boolean fileExists = false;
								if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									fileExists = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									activity.cacheService.setFlag(url, true);
								}
								else {
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								dbDirty = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			result = new Boolean(dbDirty);
			return result;
		}

		@Override
	    protected final void onPostExecute(Object result) {
			Boolean dbDirty = (Boolean) result;
			if (!isCancelled() && dbDirty) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
	    protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * Turns the service's state, position, text and error broadcasts into control updates. Every
	 * broadcast is dropped unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!isPlayingCurrentPlaylist()) {
	        	// It's not our playlist - ignore
	        	return;
	        }
	    	if ("com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.STATE");
				intent.getIntExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a null or unknown state name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// While a track is preparing, the controls show Pause and the elapsed time
					// resets to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// refreshControls re-reads duration and position and restarts the
						// once-per-second seek updater.
						refreshControls();	// position may need to be updated
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused playback is shown by blinking the elapsed-time label until
						// stopBlinking runs.
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop, a real track title is cleared, while the no_track
						// placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the rows so each one shows its current play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        }
	        else if ("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		int position = intent.getIntExtra("com.mivorio.dev391844.app389807.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTimeText(TimeFormatter.format(position));
	        	}
	        }
	        else if ("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        String text = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.NOW_PLAYING_TEXT");
		        // Empty text becomes the no_track placeholder; while the service is stopped and a
		        // real title is shown, the incoming text is blanked to match the Stopped handling.
		        if (text == null || text.length() == 0)
		        	text = getString(R.string.no_track);
		        else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
		        		statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        	text = "";
		        }
	    		setTrackTitle(text);
	        }
	        else if ("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.mivorio.dev391844.app389807.broadcast.ERROR".equals(action)) {
	        	// The error message takes the title slot; a broadcast without a message changes
	        	// nothing.
	        	String error = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
	        	if (error != null)
	        		setTrackTitle(error);
	        }
	    }
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Makes the given row current and asks the service to play it. Nothing starts unless the
	 * adapter has an item at that index and the service is connected, though the local index
	 * changes anyway. The play intent both starts the service and, when not yet bound, is used to
	 * bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	// The adapter is the check for a valid row, so an out-of-range index is ignored.
    	boolean canPlay = (adapter != null ? adapter.getItem(index) : null) != null;
		if (canPlay) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				int trackIndex;
				trackIndex = index;
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", trackIndex);
				startService(play);
				// Dropped so setTrackTitle looks the view up again on its next call.
				trackTitleView = null;
				// When the binding is still pending, binding here makes onServiceConnected refresh
				// the controls; once bound, they are refreshed at once.
				if (!serviceBound) {
		    		serviceBinding = true;
					bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Checks each precondition in turn and shows a long toast naming the first that fails:
	 * external storage mounted, a playlist, a valid row, a track that is not a live stream, and
	 * telephony when the target is the ringtone. When all pass, SetRingtoneService receives the
	 * item, the playlist's audio folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registers a new empty playlist shell, with name, modes and this class name as id, as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save it. The reply is PLAYLIST_EXPANDED or ERROR; the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47015_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio47015/playlist_389807_391844_47015";
		builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio47015_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47015_track_files);
		intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47015_track_titles);
		intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47015_track_descriptions);
		intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47015_track_types);
		intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47015_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist in, then scrolls to the
	 * row saved in onPause. It also runs pending auto-play or resume when the service is
	 * connected. Playback starts only if the service is stopped, or paused on another list; the
	 * flags are cleared whether or not it starts.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed as context and as both listeners, so row clicks and context
			// menus come back to onItemClick and onCreateItemContextMenu.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio47015));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll index lives in the activity's own preferences, not in the shared playback
		// file.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			int autoPlayIndex = pendingAutoPlayTrack;
			boolean samePlaylist;
			if (autoPlayIndex >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
			} else if (resumeAfterConnect) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else
				return;
			pendingAutoPlayTrack = -1;
			resumeAfterConnect = false;
		}
	}

	/**
	 * The two mode keys are stored in the named playback preferences file; the last three keys are
	 * stored in the activity's own preferences.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("com.mivorio.dev391844.app389807.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored name parsed with valueOf, defaulting to OFF when nothing is stored; an unknown stored
	 * name makes valueOf throw. The playlist and service fallbacks apply only if no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    	SharedPreferences sp = getPlaybackPreferences();
    	Playlist.RepeatMode mode = null;
		if (sp != null) {
			mode = Playlist.RepeatMode.valueOf(sp.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
    	SharedPreferences sp = getPlaybackPreferences();
    	Playlist.ShuffleMode mode = null;
		if (sp != null) {
			mode = Playlist.ShuffleMode.valueOf(sp.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, the playlist's player state and its current index. A list
	 * with no fully visible row, such as one scrolled between items on a short screen, stores 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and its playlist is the same logical playlist as
	 * this one; nearly every control update depends on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 changing system sounds needs the user-granted write-settings permission; older
	 * versions do not need it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
		// disables the ringtone option.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item yet, the request is remembered in progressWhenReady and applied in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * Also clears a deferred request, so a spinner asked for before the menu existed never
	 * appears.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
	 * service plays another list or is not connected, everything is reset to the idle state with
	 * the no_track title. The seek bar is looked up again on each call, because onStop nulls it.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when none is shown yet, so an
					// error message or a blanked title survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getCurrentPosition();
					String text;
					// -1 means the position is unknown and is shown as 0:00; the duration is
					// handled the same way.
					if (progress != -1) {
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);

					// Starts the once-per-second position updater, which keeps itself running
					// while the service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Only user drags seek, and only while
				// this activity's list is still the service's; the elapsed label follows the drag
				// even when no seek happens.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Called with a non-null service in this branch, so the button state mirrors
				// actual playback.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager and asks it to save as JSON; the manager answers
	 * with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.action.SAVE", null, this, Audio47015_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", "Audio47015_playlist.json");
		Audio47015_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Acts only when the time label has been looked up, and makes it visible because a blink tick
	 * may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0)
            return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: the group id selects the action in onContextItemSelected and the item
	 * id carries the row position. The track-info entry needs a real item, the ringtone entry also
	 * needs telephony, and the other entries follow their enable flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio47015_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If the permission is now held, the
	 * saved sound request continues with the storage permission step; otherwise it is abandoned.
	 * Every result, including code 50, is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean dispatch = true;
		switch (requestCode) {
			case 50: // WRITE_SETTINGS
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
						requestStoragePermissionForTone(pendingPermissionRequest, pendingPermissionTrack);
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		if (dispatch)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Moves the seek bar and elapsed label once per second and posts itself again while the
	 * service is playing. The chain ends when playback stops, when onStop nulls the seek bar or
	 * when onDestroy nulls the service.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; stopBlinking stops the
	 * timer and leaves the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Dispatches the control buttons. Play hands this activity's playlist to the service and
	 * starts its current row, or row 0 with no playlist. Previous and next go to the service only
	 * when it plays this list, otherwise they just move the local current row. The shuffle button
	 * toggles between sequential and shuffle, and the repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					play.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, Audio47015.this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Audio47015.this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				// When another list is playing, previous and next only move the highlighted row,
				// so pressing Play afterwards starts from there.
				if (isPlayingCurrentPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, Audio47015.this, audioService.getClass());
					startService(prev);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, Audio47015.this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currMode = getRepeatMode();
				Playlist.RepeatMode newMode = null;
				String status = null;
				switch (currMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						status = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						status = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						status = getString(R.string.repeat_is_off);
						break;
					default:
						break;
				}
				if (newMode != null) {
					setRepeatMode(newMode, status);
				}
			}
		}
	}

	/**
	 * Handles the row menu: the item id is the row position, and -1 goes to the superclass. Groups
	 * 1 to 3 start the sound-setting chain with write-settings permission first, 4 shares, 6 shows
	 * track info, and 11 to 19 drive caching and playback for the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: // Set as ringtone
				if (ringtoneEnabled) {
					// Write-settings is checked first; storage permission is requested only after
					// that, directly or via onActivityResult.
					if (canWriteSettings())
						requestStoragePermissionForTone(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			case 2: // Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermissionForTone(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			case 3: // Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermissionForTone(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent = null;
					String message = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							message = buildListeningText(audioItem);
							// Falls back to naming the app when the item text comes out empty.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			case 11: // Cache and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Unique request codes keep this pending intent separate from the
						// playlist-load one built below; PendingIntents with the same code and an
						// equal intent would otherwise be shared.
						int requestId = IdGenerator.nextId();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playTrackIntent = new Intent("com.mivorio.dev391844.app389807.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.mivorio.dev391844.app389807.extra.TRACK_INDEX", index);
						playTrackIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playTrackIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_ID", playlist.id);
						}
						playTrackIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_MANAGER_PREFIX", Audio47015_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playTrackIntent.putExtra("com.mivorio.dev391844.app389807.extra.TITLE", title);
						}
						// The service receives a pending intent for reloading this activity's
						// saved playlist, together with the playlist id and manager prefix, so it
						// can start the track after the download finishes without this activity.
						Intent getPlaylistIntent = Audio47015_PlaylistManager.createLoadIntent(this, "Audio47015_playlist.json");
						PendingIntent getPlaylistPending = PendingIntent.getService(this, IdGenerator.nextId(),
								getPlaylistIntent, 0);
						playTrackIntent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYLIST_LOAD_INTENT", getPlaylistPending);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playTrackIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the download
							// request goes out as a service intent carrying the same auto-play
							// pending intent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; with no binding nothing happens.
			case 13: // Cancel caching
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Play
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the row is the current row of the list the service
				// is playing, so choosing them on another row has no effect.
				if (audioService != null && playlist != null) {
					boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
					if (canPlay) {
						canPlay = playlist.isCurrentIndex(index);
					}
					if (canPlay) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
					if (canPlay) {
						canPlay = playlist.isCurrentIndex(index);
					}
					if (canPlay) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			// Resets the row's stored progress to zero; if it is the track playing now, the
			// service is also sought to 0. The rows are redrawn only when something was reset.
			case 18: // Move to top
				boolean refreshNeeded = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUrl(index), 0);
						refreshNeeded = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(index), 0);
						refreshNeeded = true;
					}
				}
				if (refreshNeeded) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			// Deletes the cached file through the bound service or, without one, by a DELETE
			// intent.
			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev391844.app389807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Records the item and shows progress dialog 3; the fetch itself starts in
			// onPrepareDialog.
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state, and obtains the playlist
	 * by one of three paths: building it from resources now, asking the manager to load it, or
	 * waiting for a load already running. Listeners are attached here, and binding happens later
	 * in onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Local flag that also becomes true when a fetch was in progress, so the reload below uses
		// a zero max age and the list is ready when the info dialog is prepared again.
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47015_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id, so findViewById(R.id.music_controls)
			// later finds the controls layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setOnClickListener(this);
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNameResolver.getAppNameResId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The field is restored from the instance state under the key "LastBad7Html".
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
    	if (intent != null) {
			int trackIndex = -1;
			// An AutoPlayTrack extra of -1 or none means nothing starts automatically.
			trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    		pendingAutoPlayTrack = trackIndex;

			intent.getBooleanExtra("fromNotification", false);
		}

		resumeAfterConnect = false;
		// A load already running in the manager, for example across recreation, will broadcast its
		// result, so no second request is made.
		if (!Audio47015_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio47015_track_types, R.array.Audio47015_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Read as (either flag) ? 0 : one day: while track info was showing or pending,
				// any saved list is accepted; otherwise only one saved less than a day ago.
				loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio47015/playlist_389807_391844_47015";
				builder = builder.fromResources(this, R.array.Audio47015_track_files,
						R.array.Audio47015_track_titles,
						R.array.Audio47015_track_descriptions,
						R.array.Audio47015_track_types);
				builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A fresh start recomputes expandability, while recreation keeps the restored value;
			// the spinner appears if the running job is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio47015_track_types, R.array.Audio47015_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio47015_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mediaBannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, mediaBannerLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		applyToolbarColors(-1);
    }

	private int toolbarColor;

	/**
	 * Sets normalTint and inactiveTint and applies them to every control. -1 means the color is
	 * taken from the toolbar theme; when the theme attribute is missing, normalTint keeps its
	 * previous value. The inactive tint is the theme's inactive variant, or equals normalTint
	 * without a theme.
	 */
	private void applyToolbarColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
				primaryColor = ThemeUtils.getActiveColor(theme);
				normalTint = primaryColor;
			}
		} else
			normalTint = primaryColor;
		inactiveTint = normalTint;
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
				inactiveTint = ThemeUtils.getInactiveColor(theme, normalTint);
			}
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalTint);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalTint);
		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in the inactive tint; their update methods switch to normalTint
		// for active modes.
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalTint);
	}

	/**
	 * Colors the controls background only for a real primary color, then retints all controls with
	 * the swatch tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tint) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(tint);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 shows the track info in an inflated view that is kept in trackInfoView for
	 * onPrepareDialog and for saving the scroll position; closing it clears showingTrackInfo.
	 * Dialog 3 is the indeterminate progress shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Audio47015.this.showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Audio47015.this.showingTrackInfo = false;
								}
							});
				return builder.create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							Audio47015.this.pendingTrackItem = null;
							// removeDialog instead of dismiss makes the next showDialog(3) build a
							// new dialog and start a new fetch in onPrepareDialog.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

		}
		return super.onCreateDialog(id);
	}

	View trackInfoView;

	/**
	 * For dialog 2, each section is shown only when its text is non-empty; the description is
	 * scrolled back after layout. For dialog 3, the fetch for the pending item starts here, so it
	 * also restarts when a managed dialog is restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				View heading;
				View line;
				TextView text;
				if (showingTrackInfo && trackInfoView != null) {
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll runs after the text has been laid out;
								// scrolling at once could be clamped to the old content height.
								scrollview.post(new Runnable() {
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// A live stream is queried online unless its URL failed before; in that
						// case the dialog opens at once with empty statistics.
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;
							Audio47015StreamInfoListener listener = new Audio47015StreamInfoListener(this, item);
							OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
							trackInfoTask = onlineTask;
							onlineTask.execute(new String[]{item.uri});
						} else
							showTrackInfo(item, StreamStatistics.empty());
					} else {
						pendingTrackItem = item;
						Audio47015TrackInfoListener listener = new Audio47015TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetFetchTask assetTask = new AssetFetchTask(listener);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.audioFolder : null;
								// Assets are opened under the playlist's audio folder when it has
								// one, for example folder "audio" and uri "a.mp3" give
								// "audio/a.mp3".
								String path = url;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio47015BasicTrackInfo(this, item));
								}
							}
						} else {
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, and the failure runnable
					// is posted to the UI handler.
					if (handler != null) {
						handler.post(new Audio47015TrackInfoFailure(this));
					}
				}
				break;
		}
	}

	/**
	 * Keeps or removes the share and refresh items; a spinner requested before the menu existed is
	 * applied once the refresh item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			item = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout mediaBannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, mediaBannerLayout);
	}

	/**
	 * Cancels any metadata fetch, drops the service reference so the seek updater ends, and stops
	 * the blinker before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Handles the toolbar actions. Refresh saves the scroll position and rebuilds the list through
	 * the manager. Share uses the service's now-playing text and URL when it has a track,
	 * otherwise the current local row. The repeat entries need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isProcessed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isProcessed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Audio47015.this, audioService.getClass());
					startService(stop);
				}
				isProcessed = true;
				break;
			case R.id.share: {
				String name;
				if (audioService != null && audioService.hasTrack()) {
					name = audioService.getNowPlayingText();
					// The no_track placeholder and empty text are not shared; the URL may still be
					// appended below.
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
						name = getString(R.string.listening_to, name);
					else
						name = "";
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareableUrl()) {
						if (name.length() > 0)
							name += " ";
						name += audioItem.uri;
					}
				} else {
					name = playlist != null && playlist.getCurrentIndex() != -1 ? buildListeningText(playlist.getCurrentItem()) : "";
				}
				// Falls back to naming the app when nothing else could be shared.
				if (name.length() == 0)
					name = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(sendIntent);
				isProcessed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isProcessed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isProcessed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isProcessed = true;
				}
				break;
		}
		if (!isProcessed) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Saves scroll position, player state and current row each time the activity pauses, so
		// refreshPlaylistAdapter can restore them.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests from requestStoragePermissionForTone and use the row
	 * stored there; a refusal does nothing. The pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On return to an expandable playlist, an expanded but unsaved one is expanded again, and a
	 * saved one is reloaded if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdHelper.refreshAds();
			PlaylistStatus status = Audio47015_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				// 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int before
				// widening to long.
				final long MIN_AGE = 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(MIN_AGE);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop is part of a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog contents, fetch state, refresh state and title text that onCreate restores.
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the stored field stays as it was.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

	}

	/**
	 * Binds the audio service once and the cache service every time, registers the three local
	 * receivers and brings the controls up to date. Before onServiceConnected runs, audioService
	 * can be null and the controls show the idle state; the connection callback refreshes them
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// The START action only serves to bind; playback begins later with play intents.
				Intent intent = new Intent("com.mivorio.dev391844.app389807.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev391844.app389807.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			String ACTION = "com.mivorio.dev391844.app389807.broadcast.STATE_CHANGED";
			IntentFilter filter = new IntentFilter(ACTION);
			filter.addAction("com.mivorio.dev391844.app389807.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev391844.app389807.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev391844.app389807.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev391844.app389807.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			String ACTION = "com.mivorio.dev391844.app389807.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(ACTION);
			filter.addAction("com.mivorio.dev391844.app389807.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			String ACTION = "com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(ACTION);
			filter.addAction("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev391844.app389807.Audio47015.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds both services, unregisters the receivers and drops cached views. Unbinding also
	 * covers a bind still in progress, because bindService was already called for it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio47015_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound unconditionally in onStart, so it is unbound unconditionally
		// here.
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		// Nulling the seek bar ends the seek updater chain and makes refreshControls look the bar
		// up again.
		seekBar = null;
		hideRefreshProgress();
	}
}
