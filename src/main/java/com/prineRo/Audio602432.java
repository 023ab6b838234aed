/*
 * Shows one audio playlist as a list with a control bar. Playback runs through AudioService and
 * download state through AudioCacheService; both are bound in onStart and unbound in onStop. Local
 * broadcasts from the audio service, the playlist manager and the ringtone service feed state back
 * into the bar, the rows and the refresh action. An expandable playlist is loaded or expanded by
 * Audio602432_PlaylistManager, which returns it through its static current playlist plus a
 * broadcast; any other playlist is built at once from resource arrays. Context menu items set
 * sounds after permission steps, share a track, show track info fetched in the background, or
 * manage cached copies.
 */
package com.prineRo;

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
import android.graphics.drawable.Drawable;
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

public class Audio602432 extends AndromoActivity implements
AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener, View.OnClickListener {

	private static boolean listHeadersEnabled = true;

	// Helper used to check which theme this activity uses
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	// Color to use for active text and icons
	private int activeColor = -536870913;

	// Color to use for inactive icons
	private int inactiveColor = -536870913;

	// The background color of the music controls, taken from the toolbar
	private int toolbarColor;

	// Reference to the playlist we're playing
	private Playlist playlist;

	// Audio service
	private AudioService audioService;

	// Audio cache service
	private AudioCacheService cacheService;

	// Are we currently bound to the audio service?
	private boolean serviceBound = false;

	// Has binding to the audio service been requested?
	private boolean bindRequested = false;

	// Are we currently bound to the audio cache service?
	private boolean cacheBound;

	private AudioCacheApi metadataLoader;

	// Broadcast receiver helper for the ringtone setting broadcasts
	private SetRingtoneReceiver ringtoneReceiver;

	// Broadcast receiver to get messages from the playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	// Broadcast receiver to get notified about updates from the audio service
	private AudioServiceReceiver audioReceiver;

	// Broadcast manager, used for registering and unregistering for broadcasts from the service
	private LocalBroadcastManager broadcastManager;

	// Player mode from the preferences
	private PlayerType playerMode = PlayerType.STREAM;
	
	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids handed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes it on every show; for GETTING_TRACK_INFO_DIALOG that is also where the info fetch
	 * starts.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	// Dialog view
	private View trackInfoView;
	
	// Track info scroll position
	int trackInfoScrollY;
	
	// Track info texts, kept so they survive configuration changes
	String trackInfoTitle;
	/**
	 * These texts are written by setTrackInfo, saved in onSaveInstanceState and read back in
	 * onCreate, so a recreated TRACK_INFO_DIALOG shows the same content. An empty or null text
	 * hides its section in onPrepareDialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. It stays non-null from the track info menu choice until
	 * initializeTrackInfo, a cancel or an asset open failure clears it. It is saved as a
	 * parcelable, and onCreate treats a restored one like a showing dialog when choosing the
	 * playlist age limit.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Compared with an item URL by isNewMetadata to decide whether a live stream needs a fresh
	 * metadata fetch; onCreate restores it from the saved state.
	 */
	volatile String lastMetadataHtml;

	// Task that gets the info for the selected item
	TrackInfoTask trackInfoTask;

	// Handler for the UI thread
	private final Handler uiHandler = new Handler();

	// Task that updates the cache states of the playlist items
	private CacheSyncTask cacheSyncTask;

	// Context menu groups
	private static final int CONTEXT_MENU_ID_RINGTONE = 1;
	/**
	 * Context menu group ids. onCreateItemContextMenu adds entries with one of these as group and
	 * the track position as item id, and onContextItemSelected dispatches on the group. The
	 * numeric groups 11 to 19 handled there use the same item-id convention.
	 */
	private static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

	// Whether the playlist can be expanded
	private boolean playlistExpandable;
	
	// The refresh menu item
	private MenuItem refreshMenuItem;
	
	// If the refresh action is not there yet, the progress is started once it is
	private boolean startProgressWhenReady;

	// Whether the options menu gets a refresh action
	private boolean needRefreshAction;
	
	// Is the track info dialog showing?
	boolean showingTrackInfo;

	// Index used to look up the app name for the share text
	int appColorIndex = -1;

	// Keep track of any permissions we really need to get
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, this remembers which sound type and track are waiting
	 * for a permission answer; -1 in either means nothing is pending. The pair survives the
	 * settings screen and the system permission dialog, and the ending paths reset both to -1.
	 */
	private int pendingTrackIndex = -1;
	
	// Which context menu and share options are enabled
	private boolean ringtoneMenuEnabled = true;	
	/**
	 * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
	 * onContextItemSelected, so turning one off removes the entry and also ignores a stale
	 * selection.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action with an
	 * icon or removed.
	 */
	private boolean shareOptionEnabled = true;

	// Toggles the visibility of the blinking time text
	private boolean titleVisible = false;

	// When the audio service is bound, start the first track if this is set
	private boolean playFirstPending;
	
	// Set while the configuration is changing
	private boolean configChanging;

	/**
	 * Track to start once both the playlist and the service exist, read from the AutoPlayTrack
	 * intent extra; -1 means none. Whichever of onServiceConnected or refreshPlaylistView runs
	 * with both present consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation taken in onCreate from the default display.
	 */
	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Views cached lazily by their setters. seekBar and titleView are nulled in onStop so the next
	 * lookup finds the views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTitleText, stored even when the title view is missing. It is saved
	 * across recreation and compared with R.string.no_track to decide whether service updates may
	 * overwrite the title.
	 */
	private String statusText;

	/**
	 * Service connection for the audio streaming player
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on the main thread after bindService connects. It refreshes the bar and then
		// reconciles playlists: a non-empty service playlist that isSameAs ours replaces our
		// object, so index and state follow playback. An empty or missing one receives ours, and a
		// different one is left playing untouched.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through serviceReference; the null checks below cover
			// a reference that yields null.
			audioService = (AudioService)((LocalServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// updateUi runs before the playlist reconciliation, so it judges
			// isCurrentPlaylistPlaying against the playlist the activity held until now.
			updateUi();
			// If we're still on the current track and it's paused, start the blinking
			if ((null != audioService) && isCurrentPlaylistPlaying() && (AudioService.State.Paused == audioService.getState())) {
				// Paused playback of our playlist blinks the current time, the same cue the audio
				// receiver gives on a Paused broadcast.
				blinkCurrentTime();
			}
			if ((null != playlist) && (null != audioService)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((null != servicePlaylist) && (0 != servicePlaylist.size())) {
					// The service is started so it can actually have a different playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's object means later index changes, shuffles and
						// mode changes made here act on the very playlist being played.
						playlist = servicePlaylist;
						// Every handover of a playlist in this class resets retryCount to 0, and
						// most also clear the pending resume, so the service starts the new track
						// fresh.
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				}
				// An explicit auto-play index wins over playFirstPending. Both are cleared here so
				// neither fires again from refreshPlaylistView.
				if (autoPlayTrackIndex >= 0) {
					// Start the track that was requested
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
			}
			// Mode icons use the saved preferences, with the playlist or service as fallback, so
			// they are refreshed once the service is known.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops. audioService keeps its reference until onDestroy, so callers
			// still rely on their own null checks and isCurrentPlaylistPlaying.
			serviceBound = false;
		}
	};
	
	/**
	 * Service connection for the audio cache service
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Runs once the cache service binds. It selects the shared cache file, merges the
			// per-activity file into it, then starts CacheSyncTask to reconcile each row's cache
			// state.
			cacheService = (AudioCacheService)((LocalServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio602432_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field from its worker
			// thread, so the field must be set before execute.
			cacheSyncTask.activity = Audio602432.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// metadataLoader is cleared with the cache connection; cacheService itself is nulled
			// only in onStop.
			metadataLoader = null;
		}
	};

	// Blinks the current time text while playback is paused
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		// Each call flips the current time text between visible and invisible, using titleVisible
		// as the state for the next call; BlinkHelper drives the repetition.
		@Override
		public final void run() {
			// The time view is found lazily by setCurrentTimeText, so blinking does nothing until
			// it has been looked up once.
			if (currentTimeView == null) {
				return;
			}
			if (titleVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			titleVisible = !titleVisible;
		}
	});

	// Updates the seek bar progress once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so pausing or
			// stopping ends the loop without removing any callbacks.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getCurrentPosition();
				// -1 from getCurrentPosition is shown as 0:00 rather than formatted.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(formatTime(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}

				// Should we keep updating?
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String analyticsName = getString(R.string.Audio602432_activity_title);
		return analyticsName;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list and restores saved state, then chooses how the playlist
		// arrives. If the manager is busy, the list shows the manager's current playlist;
		// otherwise an expandable playlist is requested with loadPlaylist and any other is built
		// at once.
		super.onCreate(savedInstanceState);

		// Created here because onStart, which always follows onCreate, registers the receivers
		// with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// If we have a toolbar, set the activity title
		setToolbarTitle(R.string.Audio602432_activity_title);

		// The music controls are inflated from a stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
			// instead of taking an id from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// playButton and pauseButton are cached in fields because setPlayButtonsVisible toggles
		// them on every state change; the other buttons only need their click listener.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes never alter its own size, so content updates
		// need no relayout of its parent.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the index used to look up the app name
		if (appColorIndex == -1) {
			// Looked up once and later passed to AppLabels.getLabel, which names the app in share
			// text when no track text exists.
			appColorIndex = AppLabels.getIndex(this);
		}

		// Whether track info was showing or being fetched
		boolean showTrackInfo = false;

		// Retrieve any saved state
		if (savedInstanceState != null) {
			// A showing info dialog and a pending fetch both set showTrackInfo, which later turns
			// off the one-day playlist age limit.
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the last title at once keeps the bar from showing nothing until the
			// service reconnects and updateUi runs.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// These flags are restored here, but when the manager is idle, the expandable branch
			// below recomputes playlistExpandable and may set needRefreshAction again.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we should auto-play a track
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; a non-negative index is started once the playlist and the
			// service are both available.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// By default we don't need to start any track playing in onServiceConnected()
		playFirstPending = false;

		// While the playlist manager is already busy, no playlist is built here: the one it holds
		// is shown until the new one arrives through the PLAYLIST_LOADED or PLAYLIST_EXPANDED
		// broadcast.
		if (!Audio602432_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602432_track_types, R.array.Audio602432_track_files);
			// Expandable means the playlist manager must build the list. The result returns
			// through PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED, which starts an expansion.
			if (playlistExpandable) {
				// We are expandable, so we need a refresh action
				needRefreshAction = true;
				// A saved playlist up to a day old is accepted unless track info is shown
				long minAge = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
				// 86400000 is 24 × 60 × 60 × 1000 ms, the same value onRestart passes after a
				// save; 0 is sent instead while track info is showing or being fetched.
				loadPlaylist(minAge);
			} else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays and shown at once, without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The key and subgroupId match those set in expandPlaylist, so both paths give the
				// playlist the same identity data.
				builder.key = "Audio602432/playlist_2";

				// Add the tracks from the resource arrays
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Audio602432_track_files,
						R.array.Audio602432_track_titles,
						R.array.Audio602432_track_descriptions,
						R.array.Audio602432_track_types);
				tracksBuilder.sortOption = Playlist.SortOption.AUTOMATIC;

				// Get saved values for these options
				tracksBuilder.shuffleMode = getShuffleMode();
				// The saved modes are applied before build, so the first display already follows
				// the user's last shuffle and repeat choice.
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.subgroupId = getClass().getName();

				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// Without saved state the flags are recomputed; with saved state the values restored
			// above stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio602432_track_types, R.array.Audio602432_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While loading, the manager's current playlist may be null; the list then stays empty
			// until the broadcast arrives.
			playlist = Audio602432_PlaylistManager.getCurrentPlaylist();
			if (null != playlist) {
				refreshPlaylistView();
			}

			// Show the progress indicator if necessary
			if (Audio602432_PlaylistManager.isExpanding(this)) {
				// If the options menu does not exist yet, expandRefreshAction only sets
				// startProgressWhenReady, and onCreateOptionsMenu starts the progress later.
				expandRefreshAction();
			}
		}

		// The volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ContentAds.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Keep track of the display device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ((display != null)) {
			rotation = display.getRotation();
		}
		
		// -1 asks applyColors to take the accent color from the toolbar theme;
		// onToolbarSwatchReady may recolor later.
		applyColors(-1);
	}
	
	/**
	 * Sets activeColor from color, or from the toolbar theme's accent when color is -1. It then
	 * derives inactiveColor by dimming it in that theme, keeping activeColor when the theme
	 * attribute resolves to 0. Because -1 is also opaque white as an ARGB int, a white argument
	 * takes the theme path. Playback buttons and texts get the active tint, while shuffle and
	 * repeat start with the inactive one until updateShuffleIcon and updateRepeatIcon set their
	 * mode.
	 */
	private void applyColors(int color) {
		// Set the active color
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		
		// Set the color for inactive icons
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		// (Re)apply colors if we have any.
		ImageView view;
		view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {	
			textView.setTextColor(activeColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * @see com.prineRo.AndromoActivity#onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background swatch, so the controls keep their background. The text color
		// still goes to applyColors, where -1 again means the theme accent.
		if ((backgroundColor != -1)) {
			toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}
	
	/**
	 * @return The event name to use for this activity
	 */
	private static String getEventName() {
		// Builds the name step by step: "Audio" is lowercased to "audio" and gains "_event",
		// giving "audio_event".
		String name = "Audio";
		name = name.toLowerCase();
		name += "_event";
		return name;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start so a changed player preference takes effect when the user returns to
		// the activity.
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested blocks a second bind while the first connection is pending. onStop unbinds
		// and clears both flags.
		if (!serviceBound && !bindRequested) {
			// Set before bindService, so a second onStart cannot bind again while the connection
			// is still pending.
			bindRequested = true;
			Intent audioIntent = new Intent("com.prineRo.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. Binding alone starts no playback;
			// playTrackAt and onClick request that through startService.
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag takes bindService's return value, which is true as soon as the bind is
			// accepted, so onStop unbinds even if onServiceConnected never ran.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set the broadcast receiver(s)
		if (null == audioReceiver) {
			// Receivers are registered with the in-process LocalBroadcastManager, and only when
			// not already present. onStop unregisters them and nulls the fields, so each start
			// registers them afresh.
			IntentFilter serviceFilter = new IntentFilter("com.prineRo.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED");		
			serviceFilter.addAction("com.prineRo.broadcast.POSITION_CHANGED");						
			serviceFilter.addAction("com.prineRo.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.prineRo.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, serviceFilter);
			}
		}

		if (null == ringtoneReceiver) {
			IntentFilter ringtoneFilter = new IntentFilter("com.prineRo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.prineRo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (null == playlistReceiver) {
			IntentFilter playlistFilter = new IntentFilter("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.prineRo.Audio602432.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Take care of other UI stuff now in case there's no service
		updateUi();
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist can change while the activity is stopped, so only then is
		// the manager's stored status checked and the list refreshed.
		super.onRestart();

		if (playlistExpandable) {
			ContentAds.refresh();
			PlaylistStatus status = Audio602432_PlaylistManager.readStatus(this);
			// Any other status leaves the list as it is. SAVED reloads with a limit of 86400000
			// ms, the same 24 hours onCreate uses.
			if (status == PlaylistStatus.EXPANDED) {
				// The playlist was expanded while we were away
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The playlist was saved while we were away
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the list's top row plus the playlist's state and index in the activity's own
		// preferences; refreshPlaylistView scrolls back to that row.
		saveListState();

		// Reset the changing configuration flag
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ContentAds.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Be sure to save the playlist, if necessary
		if (playlistExpandable && !Audio602432_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any running cache state update
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindRequested) {
			// Unbinding also when only a bind was requested releases a connection that is still
			// pending; clearing both flags lets onStart bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			// cacheService is dropped here, while audioService is kept until onDestroy.
			cacheService = null;
		}

		// Unregister the service receiver
		if (null != audioReceiver) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister the ringtone receiver
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these makes updateUi and setTitleText look the views up again on the next start.
		titleView = null;
		seekBar = null;

		// The refresh progress is hidden while the activity is stopped. startTitleBlink, called
		// next, stops the blinker and leaves the time visible.
		collapseRefreshAction();
		// Blinking starts again when the player connects after onStart.
		startTitleBlink();
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and forgets its item before the activity is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only when present, so otherwise onCreate reads null and
		// treats the fetch as finished.
		if (null != pendingTrackInfoItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastMetadataHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it shows. Otherwise no offset
		// is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The texts are saved even when no dialog shows, so a dialog reopened after recreation can
		// show them without fetching again.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The state is restored in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the playlist and save it afterwards
	 */
	private void expandPlaylist() {
		// Publishes an empty playlist with this activity's key and saved modes as the manager's
		// current one, then starts the EXPAND action. The track arrays travel as resource ids, and
		// the manager answers with PLAYLIST_EXPANDED or ERROR.
		final Context context = getApplicationContext();
		Intent mpIntent = new Intent("com.prineRo.Audio602432.PlaylistManager.action.EXPAND", null, context, Audio602432_PlaylistManager.class);

		// No tracks are added to this builder; only the key, sort option, modes and subgroup are
		// set.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio602432/playlist_2";
		builder.sortOption = Playlist.SortOption.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.subgroupId = getClass().getName();
		Audio602432_PlaylistManager.setCurrentPlaylist(builder.build());

		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602432_track_files);
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602432_track_titles);
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602432_track_descriptions);
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602432_track_types);
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", "Audio602432_playlist.json");
		// With this extra the manager saves after expanding, which is why onStop skips
		// savePlaylist while an expansion runs.
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mpIntent);

		// Show a progress animation on the action
		expandRefreshAction();
	}
	
	/**
	 * Updates the list view with our current list model
	 */
	private void refreshPlaylistView() {
		// Attaches the adapter on first use and later swaps in the current playlist. It then
		// restores the saved scroll row and, when the service is bound, consumes a pending
		// auto-play or play-first request.
		if (null == recyclerView) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			// The activity serves as the adapter's item click listener and context menu listener,
			// and R.layout.audio_list_row_audio602432 is the row layout.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602432));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist; a playing service, or a pause on this same playlist, is left alone.
				// Example: paused on our playlist at track 2 with auto-play 0 keeps track 2
				// paused.
				if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylistAsService))) {
					playTrackAt(autoPlayTrackIndex);
				}
				// The auto-play index is cleared even when the start was skipped, so it is used at
				// most once.
				autoPlayTrackIndex = -1;
			} else if (playFirstPending) {
				boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylistAsService))) {
					playTrackAt(0);
				}
			} else {
				// With nothing requested, the method returns before the playFirstPending reset
				// below.
				return;
			}
			// Reached only after a request was handled. Without a service, both requests stay
			// pending for onServiceConnected.
			playFirstPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index and looks the item up through the adapter. With both the
	 * item and the service present, it hands the playlist to the service and starts the play
	 * action with TRACK_INDEX; using startService keeps playback running after unbinding.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (null != adapter) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if ((audioItem != null) && (null != audioService)) {
			// Set the playlist and start the service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);

			Intent audioIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.prineRo.extra.TRACK_INDEX", position);
			startService(audioIntent);
			// Nulling titleView makes the next updateUi take the now-playing text from the
			// service, since updateUi overwrites the title whenever titleView is null.
			titleView = null;
			// If not bound yet, the same intent is used to bind, and onServiceConnected then
			// refreshes the bar instead of updateUi here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file under PLAYLIST_MODE and REPEAT_MODE,
		// separate from the activity-private preferences used for the list position.
		SharedPreferences prefs = getSharedPreferences("com.prineRo.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * @param mode The new repeat mode
	 * @param info Text to show in a toast, if any
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String info) {
		// Applies the mode to the service and to our playlist, updates the icon, then persists the
		// enum name with commit, which writes synchronously. Menu callers pass null info, so only
		// the control-bar button shows a toast.
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((info != null) && (0 < info.length())) {
			showToast(info);
		}
	}
	
	/**
	 * @param mode The new shuffle mode
	 * @param info Text to show in a toast, if any
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
		// Shuffles our playlist when switching to SHUFFLE, then updates the service's playlist,
		// which the local variable below holds under the same name as the field.
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (Playlist.ShuffleMode.SHUFFLE == mode) {
				playlist.shuffle();
			}
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (Playlist.ShuffleMode.SHUFFLE == mode) {
				// The service playlist is shuffled only if it lacks the same tracks as ours. When
				// onServiceConnected made both the same object, hasSameTracks is true, so the list
				// is not shuffled a second time.
				boolean needsShuffle = this.playlist != null ? !playlist.hasSameTracks(this.playlist) : true;
				if (needsShuffle) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved as the enum name, which getSavedShuffleMode turns back into a mode with
				// valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((info != null) && (0 < info.length())) {
			showToast(info);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns a mode whenever preferences exist, defaulting to OFF, so the
		// playlist and service fallbacks below apply only when getPrefs yields null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, the saved value wins. Its default is SEQUENTIAL, so the fallbacks apply
		// only without preferences.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String sequentialName = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", sequentialName);
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// 0 when nothing was saved, so a first visit starts at the top.
			int topPosition = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(topPosition);
			}
		}
	}

	private void saveListState() {
		if (null != layoutManager) {
			// Takes the first fully visible row. NO_POSITION, as with an empty list or no row
			// fully shown, is stored as 0.
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (RecyclerView.NO_POSITION == topPosition) {
				topPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (null != playlist) {
						// The playlist's state name and current index are written too, but only
						// when a playlist exists.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is forced into the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be expanded. Its reference lets
		// expandRefreshAction and collapseRefreshAction show and hide progress, and a request that
		// arrived before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the checked shuffle and repeat entries always
		// follow the current saved modes.
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (null != subMenu) {
				MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (null != subMenu) {
				MenuItem menuItem;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					menuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					menuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				case OFF:
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				default:
					menuItem = subMenu.findItem(R.id.repeat_mode_off);
				}
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// This entry only shows the R.string.no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		} break;
		case R.id.refresh: {
			// Saves the scroll row first, so the list can return to it when the expanded playlist
			// is shown.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
		} break;
		case R.id.share: {
			String sharedText = "";
			// Builds the share text. With a prepared service, it puts the now-playing text inside
			// R.string.listening_to unless that text is empty or equals no_track, and adds the URL
			// for a remote item. Otherwise it uses the playlist's current item through
			// getNowPlayingText.
			if ((null != audioService) && (audioService.isPrepared())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (0 < title.length()) && (!title.equals(getString(R.string.no_track)))) {
					sharedText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((null != audioItem) && audioItem.isRemote()) {
					if (0 < sharedText.length()) {
						sharedText += " ";
					}
					sharedText += audioItem.url;
				}
			} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
				sharedText = getNowPlayingText(playlist.getCurrentItem());
			}
			
			// Without a track, share the app name
			if (0 == sharedText.length()) {
				// Reached when neither branch produced text, for example a prepared service with
				// no usable title and a local item.
				sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, appColorIndex));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
			consumed = true;
		} break;
		case R.id.stop: {
			if (null != audioService) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			consumed = true;
		} break;
		// The shuffle entries leave consumed false, so after the mode change the item also goes to
		// the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Repeat entries need a playlist; without one nothing changes and the superclass gets the
		// item.
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		}

		return consumed ? consumed : super.onOptionsItemSelected(item);
	}
	
	/**
	 * @return Whether the audio service is using our playlist
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True when the service's playlist isSameAs ours, whatever the play state; paused or
		// stopped playback of our playlist still counts. False while no service or no playlist
		// exists.
		boolean audioPlaying = (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
		return audioPlaying;
	}

	/**
	 * @param menu The context menu to fill
	 * @param position The track index
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid index. Each uses the track position as item id and
		// the action as group id, which onContextItemSelected reads back.
		if ((null != playlist) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (null != audioItem) {
				menu.setHeaderTitle(audioItem.title);
				// Track info appears only when the item itself could be fetched; otherwise the
				// generic header is used.
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// The ringtone entry also requires a telephony radio, matching the check in
				// setTrackAsSound.
				if (isPhone()) {
					menu.add(CONTEXT_MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action.
	 *
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position, so any id other than -1 is treated as a row
		// index, and the group id picks the action.
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case CONTEXT_MENU_ID_RINGTONE: {
			if (ringtoneMenuEnabled) {
				// Sound entries first need permission to change system settings, granted on a
				// settings screen, and then storage permission inside setSoundWithPermission. Each
				// step stores the pending type and index.
				if (canWriteSettings()) {
					setSoundWithPermission(CONTEXT_MENU_ID_RINGTONE, menuId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, menuId);
				}
			}
		} break;
		case CONTEXT_MENU_ID_NOTIFICATION_SOUND: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(CONTEXT_MENU_ID_NOTIFICATION_SOUND, menuId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION_SOUND, menuId);
				}
			}
		}
		break;
		case CONTEXT_MENU_ID_ALARM_SOUND: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(CONTEXT_MENU_ID_ALARM_SOUND, menuId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM_SOUND, menuId);
				}
			}
		} break;
		case CONTEXT_MENU_ID_SHARE: {
			if (shareMenuEnabled) {
				Intent intent = null;
				if (null != playlist) {
					// Shares the text of one row from getNowPlayingText, with a toast when the
					// playlist or the item is missing.
					AudioItem audioItem = playlist.getItem(menuId);
					if (null != audioItem) {
						String sharedText = getNowPlayingText(audioItem);
						// Without a track, share the app name
						if (0 == sharedText.length()) {
							sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, appColorIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (null != intent) {
					startActivity(intent);
				}
			}
		} break;
		case CONTEXT_MENU_ID_TRACK_INFO: {
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(menuId);
				if (null != audioItem) {
					// showDialog creates the progress dialog once and calls onPrepareDialog on
					// each show, which is where the fetch for this item starts.
					pendingTrackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
		} break;
		case 11: {
			// Download the track and play it once it is cached
			if ((null != playlist)) {
				AudioItem audioItem = playlist.getItem(menuId);
				// Only remote items that are not live streams can be downloaded.
				if ((null != audioItem) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
					// Builds a PendingIntent that plays the track through AudioService once the
					// download finishes. It carries the track index, player type, playlist id, the
					// manager's action prefix, an optional title, and a nested PendingIntent that
					// loads the saved playlist file. Separate RequestCodes.next() values keep the
					// two PendingIntents distinct, since one with the same request code and an
					// equal intent would be reused.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String name = audioItem.title;

					Intent autoPlayIntent = new Intent("com.prineRo.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra("com.prineRo.extra.TRACK_INDEX", menuId);
					autoPlayIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
					if (null != playlist) {
						autoPlayIntent.putExtra("com.prineRo.extra.PLAYLIST_ID", playlist.id);
					}
					autoPlayIntent.putExtra("com.prineRo.extra.PLAYLIST_MANAGER_PREFIX", Audio602432_PlaylistManager.getActionPrefix());

					// Pass the title along if there is one
					if ((null != name) && (!name.isEmpty())) {
						autoPlayIntent.putExtra("com.prineRo.extra.TITLE", name);
					}
					
					Intent loadIntent = Audio602432_PlaylistManager.createLoadIntent(this, "Audio602432_playlist.json");
					autoPlayIntent.putExtra("com.prineRo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
					
					// Did we get a pending intent?
					if (null != pendingIntent) {
						// A bound cache service downloads directly; otherwise the DOWNLOAD action
						// starts the service with the same URL, auto-play flag and PendingIntent.
						if (null != cacheService) {
							cacheService.download(audioItem.url, false, true, pendingIntent);
						} else {
							Intent intent = new Intent(
									"com.prineRo.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.prineRo.extra.AUTOPLAY", true);
							intent.putExtra("com.prineRo.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		} break;
		case 12: {
			// Download the track without playing it
			if ((null != playlist)) {
				AudioItem audioItem = playlist.getItem(menuId);
				// Same guard as the download-and-play entry, but no auto-play intent is attached
				// and the auto-play flag is false.
				if ((null != audioItem) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
					if (null != cacheService) {
						cacheService.requestDownload(audioItem.url);
					} else {
						Intent intent = new Intent("com.prineRo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.prineRo.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		} break;
		case 13: {
			// Cancel the download
			if ((null != playlist) && (null != cacheService)) {
				AudioItem audioItem = playlist.getItem(menuId);
				if (null != audioItem) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
		} break;
		case 14: {
			// Groups 14 and 15 both start the chosen row through playTrackAt.
			playTrackAt(menuId);
			getEventName();
			getActivityTitleForAnalytics();
		} break;
		case 15: {
			playTrackAt(menuId);
			getEventName();
			getActivityTitleForAnalytics();
		} break;
		case 16: {
			// Pause the track if it is the current one
			if ((null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				Intent audioIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} break;
		case 17: {
			// Stop the track if it is the current one
			if ((null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				Intent audioIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} break;
		case 18: {
			// Rewind the track to the start
			if ((null != audioService) && (null != playlist)) {
				boolean updated = false;
				// The current track of the playing playlist is also sought back to 0. Any row,
				// current or not, gets its stored cache size set to 0 when the cache service is
				// bound, and the rows are then redrawn.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (null != cacheService) {
						cacheService.setItemSize(playlist.getItemKey(menuId), 0);
					}
					updated = true;
				} else if (null != cacheService) {
					cacheService.setItemSize(playlist.getItemKey(menuId), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} break;
		case 19: {
			// Delete the cached file
			if ((null != playlist)) {
				AudioItem audioItem = playlist.getItem(menuId);
				if (null != audioItem) {
					// A bound service deletes the cached file directly; otherwise the DELETE
					// action is sent with the URL.
					if (null != cacheService) {
						cacheService.deleteCache(audioItem.url);
					} else {
						Intent intent = new Intent("com.prineRo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
			}
		} break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed, even when a guard skipped the action.
		return true;
	}

	/**
	 * @param type The context menu group of the sound to set
	 * @param index The track index
	 */
	private void setSoundWithPermission(int type, int index) {
		// Stores the type and index first, because the answer may arrive later through the
		// rationale dialog or onRequestPermissionsResult. The request code is the type itself (1,
		// 2 or 3), which onRequestPermissionsResult maps back to a sound type.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		// See if we have to ask for it
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains it first. OK
			// requests the permission with the stored type, while Cancel or dismissing the dialog
			// clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio602432.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
						} break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
						break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Already granted: the context group maps to the matching RingtoneManager type and the
			// sound is set at once, then the pending pair is cleared. An unknown type only clears
			// the pair.
			switch (type) {
			case CONTEXT_MENU_ID_RINGTONE: {
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
			} break;
			case CONTEXT_MENU_ID_NOTIFICATION_SOUND: {
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			} break;
			case CONTEXT_MENU_ID_ALARM_SOUND: {
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
			} break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * @param message The message to show
	 * @param okListener Listener for the dialog buttons
	 * @param cancelListener Listener for cancelling the dialog
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart by its which argument; dismissing
		// without a button goes to cancelListener.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_ID_RINGTONE: {
			// An empty grantResults counts as denied. Only a grant sets the sound, for the track
			// stored in pendingTrackIndex.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case CONTEXT_MENU_ID_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case CONTEXT_MENU_ID_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default: {
			// Unknown request codes go to the superclass. The pending pair is cleared after every
			// outcome.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * @param type The context menu group of the sound to set
	 * @param index The track index
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		// Stores the pending pair and asks the user to open the system screen for changing
		// settings; the answer returns in onActivityResult under the same code, 50.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		final int WRITE_SETTINGS_REQUEST = 50;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data URI names this app's package, so the settings screen opens on it.
					intent.setData(Uri.parse("package:com.prineRo"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
				} break;
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okListener, cancelListener);
	}
	
	/**
	 * @return Whether the app may change the system settings
	 */
	private boolean canWriteSettings() {
		// From API 23 the system records whether the app may change settings; earlier versions
		// have no such runtime grant, so this returns true.
		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Shows the track info dialog for the item once the info has been fetched
	 */
	void showTrackInfo(final AudioItem audioItem, final ItemResult result) {
		// Clears the task and pending item immediately, then posts work to the UI-thread handler.
		// That work closes the progress dialog, fills the info texts, resets the scroll to the top
		// and shows the info dialog.
		initializeTrackInfo();
		if (uiHandler != null) {
			// uiHandler was created with the activity on the main thread, so the posted work runs
			// there even if this method is called from another thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the loading dialog
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					setTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					
					// Set the flag and show the dialog
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					isNewMetadata(audioItem.url);
				}
			});
		}
	}

	/**
	 * Forgets the track info fetch, once it has ended.
	 */
	void initializeTrackInfo() {
		// Once the item is dropped, a later onPrepareDialog for the progress dialog starts no new
		// fetch and just closes the dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Sets the track info texts from the item and the stream metadata
	 */
	private void setTrackInfo(AudioItem audioItem, ItemResult result) {
		// A real result adds a second title part and a block of stream server figures; null or
		// ItemResult.empty() leaves only the item title. Example: title "T" with song "S" gives
		// "T", two line separators, then "S"; an empty song title keeps "T" alone.
		if ((null != result) && (result != ItemResult.empty())) {
			String eol = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Five lines: online or offline from serverStatus (any non-zero value means online),
			// current over total listeners, peak, maximum and bitrate. They are separated by the
			// platform line separator, with none after the last.
			trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + eol;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always empty here, so onPrepareDialog hides those sections;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * @param metadataHtml The metadata source to check
	 * @return Whether it differs from the last one
	 */
	private boolean isNewMetadata(String metadataHtml) {
		// null gives false; any other value counts as new unless it equals lastMetadataHtml.
		// Example: with lastMetadataHtml null, a non-null URL counts as new.
		boolean ret = false;
		if (metadataHtml != null) {
			ret = !metadataHtml.equals(lastMetadataHtml);
		}
		return ret;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Kept in trackInfoView because onPrepareDialog fills it on every show and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		} break;
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops a running fetch and removes the dialog, so the next showDialog
			// builds the dialog again and onPrepareDialog restarts the fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
		} break;
		default: {
			dialog = super.onCreateDialog(id);
		}
		break;
		}		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Sections are filled only while showingTrackInfo is set. Each of artist, album, year,
			// stream figures and description shows its heading, line and text when its text is
			// non-empty, and hides all three otherwise.
			if (showingTrackInfo && (null != trackInfoView)) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != textView) {
					if (null != trackInfoTitle && (0 < trackInfoTitle.length())) {
						textView.setText(trackInfoTitle);
					} else {
						// An empty or null title shows R.string.track_has_no_title.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && (0 < trackInfoArtist.length())) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && (0 < trackInfoAlbum.length())) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && (0 < trackInfoYear.length())) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && (0 < trackInfoShoutcast.length())) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && (0 < trackInfoDescription.length())) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ((null != textView)) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// The scroll restore is posted to the view's queue, so it runs after
							// the current layout pass has taken in the new description text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if ((null != textView)) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} break;
		case GETTING_TRACK_INFO_DIALOG: {
			// Fetch dispatch for the progress dialog. A live stream with new metadata starts an
			// ItemCallbacks task, and one with known metadata posts ShowTrackInfoRunnable. An
			// asset opens its file descriptor for AssetTrackInfoTask, and any other item hands its
			// URL to UrlTrackInfoTask. The running task is kept in trackInfoTask so that a cancel
			// or onDestroy can stop it.
			final AudioItem currentPendingItem = pendingTrackInfoItem;
			if (null != currentPendingItem) {
				boolean isLiveStream = currentPendingItem.type.isLiveStream();
				if (isLiveStream) {
					if (isNewMetadata(currentPendingItem.url)) {
						pendingTrackInfoItem = currentPendingItem;
						// Fetch the stream metadata
						ItemCallbacks streamTask = new ItemCallbacks(
								new TrackInfoLoadCallback(this, currentPendingItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{currentPendingItem.url});
					} else if (null != uiHandler) {
						uiHandler.post(new ShowTrackInfoRunnable(this, currentPendingItem));
					}
				} else {
					pendingTrackInfoItem = currentPendingItem;
					DialogCallback callbacks = new TrackInfoDialogCallback(this, currentPendingItem);
					boolean isAsset = currentPendingItem.isAsset();
					if (isAsset) {
						AssetTrackInfoTask localFileTask = new AssetTrackInfoTask(callbacks);
						trackInfoTask = localFileTask;
						
						// Asset tracks live in the playlist folder
						try {
							String filename = currentPendingItem.url;
							// Restored before the playlist arrives, the dialog takes the
							// manager's playlist.
							Playlist source = (null != playlist) ? playlist : Audio602432_PlaylistManager.getCurrentPlaylist();
							String folder = (null != source) ? source.folder : null;
							// The asset path gains the playlist folder when one is set: folder
							// "tracks" and url "a.mp3" open "tracks/a.mp3". A null or empty folder
							// opens the url as it is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException for a missing or compressed asset. The
							// catch clears the task and the item and posts TrackInfoErrorRunnable.
							localFileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException ioex) {
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (null != uiHandler) {
								uiHandler.post(new TrackInfoErrorRunnable(this));
							}
						}
					} else {
						UrlTrackInfoTask remoteFileTask = new UrlTrackInfoTask(callbacks);
						trackInfoTask = remoteFileTask;
						remoteFileTask.execute(new String[]{currentPendingItem.url});
					}
				}
			} else if (null != uiHandler) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		} break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 matches the code used in requestWriteSettingsPermission. The result code is not
		// consulted; canWriteSettings is checked again, and if it now passes, the pending sound
		// moves on to the storage permission step in setSoundWithPermission.
		final int WRITE_SETTINGS_REQUEST = 50;
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * @return Whether the device has a phone
	 */
	private boolean isPhone() {
		// Starts at true, so a missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a
		// device without a voice radio.
		boolean isPhone = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telMgr) {
			isPhone = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	
	/**
	 * @param position
	 * @param type RingtoneManager.TYPE_RINGTONE if set as ringtone, RingtoneManager.TYPE_NOTIFICATION
	 * for notification sound, or RingtoneManager.TYPE_ALARM for alarm sound.
	 */
	private void setTrackAsSound(int position, int type) {
		// Requires mounted external storage, a valid index into the playlist and an item that is
		// not a live stream; a ringtone also requires a phone. Each failure ends with a toast,
		// naming the sound type where one applies. Success starts SetRingtoneService with the
		// item, the playlist folder and the RingtoneManager type, and its RINGTONE_SET or ERROR
		// broadcast reaches SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (null != playlist) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						return;
					} else if ((!isPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Start the service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_ITEM", audioItem);
					String assetBase = playlist.folder;
					intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_FOLDER", assetBase);
					intent.putExtra("com.prineRo.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @param type The type constant similar to RingtoneManager.TYPE_RINGTONE
	 * @return The display string for the ringtone type
	 */
	private String getSoundTypeName(int type) {
		// Maps the three RingtoneManager types to display names. Any other value throws
		// IllegalArgumentException, and the callers shown pass only those three.
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
		}
		break;
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
		}
		break;
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
		}
		break;
		default: {
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		}
		return typeName;
	}

	/**
	 * @return Whether or not the external storage is mounted and available
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}
	
	/**
	 * @param audioItem The item to describe
	 * @return The share text for the item
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		// Builds the share text for an item: the title with album, artist and year in parentheses,
		// joined by comma and space, then a space and the URL for remote items. Without a title,
		// the URL alone is used. Example: title "T", album "A", no artist and year "Y" give "T (A,
		// Y)". The result is always wrapped in R.string.listening_to, also for a null item.
		String nowPlayingText = "";
		if (null != audioItem) {
			String title = audioItem.title;
			if ((title != null) && (0 < title.length())) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (null != album) && (0 < album.length());
				boolean hasArtist = (null != artist) && (0 < artist.length());
				boolean hasYear = (null != year) && (0 < year.length());
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			} else {
				String uriString = audioItem.url;
				if ((null != uriString) && (0 < uriString.length())) {
					nowPlayingText = audioItem.url;
				}
			}
		}
		String sharedText = getString(R.string.listening_to, nowPlayingText);
		return sharedText;
	}

	@Override
	public void onClick(View view) {
		// Dispatches control-bar clicks by view id; a null view is ignored.
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent audioIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index may be -1 when no track was chosen; without a playlist, 0 is
				// sent.
				int initialTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				audioIntent.putExtra("com.prineRo.extra.TRACK_INDEX", initialTrackIndex);
				audioIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
				startService(audioIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (null != audioService) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays our playlist, the service moves the track. Otherwise only the
			// playlist index moves and the rows are redrawn, without starting playback. Next works
			// the same way.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (null != playlist) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// flip shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// cycle repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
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
	 * Shows the progress on the refresh menu item, or remembers to do it once the item exists
	 */
	private void expandRefreshAction() {
		// Expanding the action view shows the progress. Without the menu item yet, the request is
		// kept in startProgressWhenReady, which is saved across recreation, for
		// onCreateOptionsMenu.
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Hides the progress on the refresh menu item
	 */
	private void collapseRefreshAction() {
		// This also clears a request that had not reached the menu yet.
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, times, title and buttons from the service state
	 */
	private void updateUi() {
		// Looks the seek bar up again on each call. When the service does not hold our playlist,
		// it resets the bar to the no-track state; otherwise it mirrors the service's duration,
		// position, title and play state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			boolean samePlayList = (null != audioService) && (isCurrentPlaylistPlaying());
			if (!samePlayList) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Until the service is prepared, only the progress is zeroed; duration and title
				// wait for a later call.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status text exists, or the text still reads no_track. An error
					// message or a cleared title shown by the receiver therefore survives.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// -1 is shown as 0:00 rather than formatted.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					// Should we keep updating?
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater while playing; the updater stops
						// itself when playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. fromUser skips progress set by code, and
				// the service is asked to seek only while it plays our playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (null != audioService)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}
				});
				boolean isPlaying = audioService.isPlaying();
				setPlayButtonsVisible(isPlaying);
			}
		}
	}

	/**
	 * @param minAge The maximum age in milliseconds of a saved playlist that may be used
	 */
	private void loadPlaylist(long minAge) {
		// Asks the manager to load the saved playlist file, sending minAge as the
		// MAX_AGE_MILLISECS extra; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent mpIntent = new Intent("com.prineRo.Audio602432.PlaylistManager.action.LOAD", null, this, Audio602432_PlaylistManager.class);
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", "Audio602432_playlist.json");
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(mpIntent);
	}

	private void savePlaylist() {
		Intent mpIntent = new Intent("com.prineRo.Audio602432.PlaylistManager.action.SAVE", null, this, Audio602432_PlaylistManager.class);
		mpIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", "Audio602432_playlist.json");
		// The manager saves its current playlist, so ours is published there before the SAVE
		// action starts.
		Audio602432_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mpIntent);
	}
	
	/**
	 * Shows the pause button while our playlist is playing, the play button otherwise
	 *
	 * @param visible Whether playback is running
	 */
	private void setPlayButtonsVisible(boolean visible) {
		// visible is combined with isCurrentPlaylistPlaying, so the pause button shows only during
		// playback of our playlist. Example: true while the service plays another playlist still
		// shows play. After each call exactly one of the two buttons is visible.
		visible = visible && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * @param mode The shuffle mode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			// SEQUENTIAL and any other mode restore the plain shuffle icon with the inactive tint;
			// SHUFFLE keeps the drawable and switches to the active tint.
			case SEQUENTIAL: {
				Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleButton.setImageDrawable(shuffleIcon);
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} break;
			case SHUFFLE: {
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} break;
			default: {
				Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleButton.setImageDrawable(shuffleIcon);
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} break;
			}
		}
	}
	
	/**
	 * @param mode The repeat mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			// OFF uses the repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
			// and ALL_TRACKS the repeat icon, both with the active tint.
			case OFF: {
				Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatButton.setImageDrawable(repeatIcon);
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} break;
			case ONE_TRACK: {
				Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				repeatButton.setImageDrawable(repeatIcon);
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} break;
			case ALL_TRACKS: {
				Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatButton.setImageDrawable(repeatIcon);
				int colorPrimary = ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(colorPrimary);
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} break;
			default: {
				Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatButton.setImageDrawable(repeatIcon);
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} break;
			}
		}
	}

	private void updateModeIcons() {
		// Called after the service connects and after a playlist arrives, so both icons follow the
		// saved modes.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * @param info The text to show
	 */
	private void showToast(String info) {
		// Empty or null text shows nothing; the shared toast is created on first use.
		if ((info != null) && (0 < info.length())) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(info);
				toast.show();
			}
		}
	}

	/**
	 * @param totalTime The exact formatted total time.
	 */
	private void setTotalTimeText(String totalTime) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * @param currentTime The exact formatted current time.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * @param title The track title or text to display.
	 */
	private void setTitleText(String title) {
		// statusText is updated before the view lookup, so the saved state and the no_track checks
		// see the text even when no view exists.
		statusText = title;
		if (null == titleView) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blinking and leaves the current time visible
	 */
	private void startTitleBlink() {
		// Nothing happens until setCurrentTimeText has looked up currentTimeView, so an early call
		// leaves the blinker as it was.
		if ((null != titleBlinker) && (null != currentTimeView)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time
	 */
	private void blinkCurrentTime() {
		if (null != titleBlinker) {
			// Used when our playlist is paused: from onServiceConnected, from the playlist
			// receiver and on the Paused state broadcast.
			titleBlinker.start();
		}
	}

	private void resetProgress() {
		// Zeroes the bar and the time text, looking the seek bar up again if onStop cleared it.
		if (null == seekBar) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * @param mediaId The cache key, the track's URI
	 * @return Whether the cached file exists
	 */
	private boolean isAudioCached(String mediaId) {
		// False without a bound cache service or with a null or empty id; otherwise the file at
		// the service's item path must exist.
		return cacheService != null && mediaId != null && mediaId.length() > 0 && new File(cacheService.getItemPath(mediaId)).exists();
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current track
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// At both call sites the playlist field already equals newPlaylist, so matches compares
		// the service playlist with the new one, and a match copies only the state. If it does not
		// match but isSameAs, the current track is carried over. A service playlist that is not
		// the same is left untouched by returning early.
		if ((null != audioService) && (null != newPlaylist)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.resetCache();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service's index 3 still holds its current item, 3 is applied
					// to the new playlist. If index 3 held another item, the new playlist's own
					// position of the current item, say 5, found by item and then by URL, is used.
					// An index not valid in the new playlist leaves the current index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's state before it replaces the service's
				// playlist; a service with no playlist receives the new one directly.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Broadcast receiver for the SetRingtoneService messages
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prineRo.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.prineRo.SetRingtoneService.ERROR".equals(action)) {

			}
		}	
	}

	/**
	 * Broadcast receiver for playlist manager messages
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistChanged is decided against the old playlist before it is replaced. It is
			// true when the service has no playlist or the same one as ours, so the service is
			// switched only if it was not playing some other playlist.
			if ("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Should the service get the loaded playlist?
				boolean playlistChanged = false;
				if (null != audioService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((null == servicePlaylist) || (servicePlaylist.isSameAs(playlist))) {
						playlistChanged = true;
					}
				}
				// The modes are read before the swap, so the saved choices, not the values stored
				// in the file, are applied to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio602432_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Saving again stores the playlist with the modes applied here.
					savePlaylist();
					
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update the UI
					updateUi();
					
					// If our track is paused, start the blinking
					if ((null != audioService) && isCurrentPlaylistPlaying() && (AudioService.State.Paused == audioService.getState())) {
						blinkCurrentTime();
					}
				}
			} else if ("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no usable saved playlist, so an expansion builds one; its result
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Should the service get the expanded playlist?
				boolean playlistChanged = false;
				if (null != audioService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((null == servicePlaylist) || (servicePlaylist.isSameAs(playlist))) {
						playlistChanged = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same handover as for a loaded playlist but without saving, since the manager
				// saves after expanding. The progress is hidden whether or not a playlist arrived.
				Playlist expandedPlaylist = Audio602432_PlaylistManager.getCurrentPlaylist();
				if (null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				collapseRefreshAction();
			} else if ("com.prineRo.Audio602432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.prineRo.Audio602432.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.prineRo.PlaylistManager.extra.STATUS");
				if (null != statusString) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// lacks; only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Stop the progress animation
						collapseRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}	
	}

	/**
	 * Receiver for the audio cache service broadcasts; they need no handling here
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}	
	}

	/**
	 * Service broadcast receiver to handle status updates from the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All service broadcasts are dropped unless the service plays our playlist, which also
			// covers the time before the service is bound.
			boolean isPlaying = isCurrentPlaylistPlaying();
			if (!isPlaying) {
				return;
			}
			if ("com.prineRo.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.prineRo.extra.STATE");
				intent.getIntExtra("com.prineRo.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no State constant.
				switch (AudioService.State.valueOf(stateString)) {
				// Preparing shows the pause button and the new title with the time zeroed. Stopped
				// zeroes progress, shows play and blanks the title unless it reads no_track.
				// Playing refreshes the whole bar, which restarts the progress updater, and Paused
				// shows play and starts the blink.
				case Preparing: {
					if (null != audioService) {
						setTitleText(audioService.getNowPlayingText());
					}
					setPlayButtonsVisible(true);
					startTitleBlink();
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}
				break;
				case Stopped: {
					resetProgress();
					setPlayButtonsVisible(false);
					startTitleBlink();
					if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
						setTitleText("");
					}
				} break;
				case Playing: {
					updateUi();
					setPlayButtonsVisible(true);
					startTitleBlink();
				} break;
				case Paused: {
					setPlayButtonsVisible(false);
					blinkCurrentTime();
				}
				break;
				default:
					break;
				}
				// Update the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change, so their play indicators follow the
				// service.
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prineRo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent; the update is skipped if onStop
					// cleared the bar.
					int progress = intent.getIntExtra("com.prineRo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(formatTime(progress));
				}
			} else if ("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleExtra = intent.getStringExtra("com.prineRo.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While stopped, if a text other than
				// no_track is already showing, the new title is blank instead.
				if ((null != titleExtra) && (0 != titleExtra.length())) {
					// Don't set the status if it's stopped but "no track" isn't the current text
					if ((null != audioService) && (audioService.getState() == AudioService.State.Stopped) && (null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
						titleExtra = "";
					}
				} else {
					titleExtra = getString(R.string.no_track);
				}
				setTitleText(titleExtra);
			} else if ("com.prineRo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.prineRo.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.prineRo.extra.ERROR_MESSAGE");
				if (null != message) {
					// The service's error message replaces the title until the next state or text
					// update.
					setTitleText(message);
				}
			}
		}	
	}

	/**
	 * An async task to update the cache states of the playlist items
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Set by cacheServiceConnection before execute; every read of the activity's state goes
		 * through it from the worker thread.
		 */
		Audio602432 activity;

		@Override
		protected final void onPostExecute(Boolean updated) {
			// The rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if ((playlist != null) && (activity.cacheService != null)) {
				// Queued downloads are requested only while the network is unmetered.
				boolean queuingEnabled = NetworkUtils.isNetworkUnmetered();
				if (activity.audioService != null) {
					boolean isCurrentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's current item.
					AudioItem playingItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String mediaId = audioItem.url;
							boolean isPlayingItem = audioItem.isSameAs(playingItem);
							if (activity.cacheService.containsItem(mediaId)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);
								// A cached flag whose file is gone is cleared. A DOWNLOADED entry
								// without the flag gets it if the file exists, and otherwise falls
								// back to NONE.
								if (cacheItem.cached) {
									// Check if the cached file was deleted
									if (!activity.isAudioCached(mediaId)) {
										activity.cacheService.setItemFlag(mediaId, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (activity.isAudioCached(mediaId)) {
										activity.cacheService.setItemFlag(mediaId, true);
									} else {
										activity.cacheService.setItemState(mediaId, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status cacheState = cacheItem.state;
								if (queuingEnabled && cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.cacheService.requestDownload(audioItem.url);
									}
								} else if (((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) && ((!isCurrentPlaylistPlaying) || (!isPlayingItem))) {
									activity.cacheService.setItemState(mediaId, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							if (isCurrentPlaylistPlaying && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(mediaId, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setItemState(mediaId, CacheItem.Status.PLAYING);
									}
								} else {
									// A stopped player leaves the item's state alone and skips
									// setting updated.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemState(mediaId, CacheItem.Status.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String mediaId = audioItem.url;
							if (activity.cacheService.containsItem(mediaId)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);
								// Without the service, only file existence is reconciled, and
								// entries that need no change continue without setting updated.
								if (cacheItem.cached) {
									// Check if the cached file was deleted
									if (activity.isAudioCached(mediaId)) {
										continue;
									}
									activity.cacheService.setItemFlag(mediaId, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (activity.isAudioCached(mediaId)) {
										activity.cacheService.setItemFlag(mediaId, true);
									} else {
										activity.cacheService.setItemState(mediaId, CacheItem.Status.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {			
		}
	}
}
