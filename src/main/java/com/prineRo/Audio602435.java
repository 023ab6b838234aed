/*
 * Shows one audio playlist in a RecyclerView under a music control bar. Playback goes through a
 * bound AudioService, caching through a bound AudioCacheService, and playlist loading, expansion
 * and saving through the Audio602435_PlaylistManager service. The playlist is either built at once
 * from string-array resources or, when Playlist.isExpandable says so, requested from the manager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Player events arrive at
 * AudioServiceReceiver. Both bindings and all three receivers are set up in onStart and released
 * in onStop, so the shared fields playlist, audioService and audioCacheService may still be null
 * when a handler runs. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the local and the service playlist.
 */
package com.prineRo;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, which receives this three times in refreshAdapter.
 */
public class Audio602435 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * A single static helper is shared by every instance of this activity; isParentReachable is
	 * the only use here, and it passes the helper the fixed style name "material".
	 */
	private static AndromoActivity.ActivityHelper activityHelper =
		new AndromoActivity.ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities are listed in a string-array resource, so changing navigation
		// means editing that array rather than this code.
		return getResources().
			getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
			R.string.Audio602435_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager is fetched here because onStart registers and onStop unregisters
		// all three receivers on it, and the lifecycle always runs onCreate before onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio602435_activity_title);

		// The control bar is a ViewStub swapped for the music_controls layout; passing View.NO_ID
		// lets the inflated root keep the id from its own layout instead of taking one from the
		// stub, which onToolbarSwatchReady relies on when it looks up R.id.music_controls.
		ViewStub stub =
			(ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(
				R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because setPlayPauseVisibility flips them on every
		// state change; the null checks let an earlier lookup stand.
		if (playButton == null) {
			playButton = (ImageButton)
				findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)
				findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Prev, next, shuffle and repeat buttons are not kept; their clicks all reach onClick,
		// which tells them apart by view id.
		ImageButton button =
			(ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button =
			(ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button =
			 (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// No null check follows, so the layout must contain R.id.recycler or the next call throws.
		recyclerView =
			(RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasTrackInfo = false;
		// colorIndex -1 means the label index is not resolved yet; the share fallback text later
		// reads AppLabels.getLabel with this index.
		if (colorIndex == -1) {
			colorIndex = AppLabels.getIndex(this);
		}
		// Each key read here matches one written in onSaveInstanceState, including the spelling
		// "LastBad7Html"; renaming one side alone silently loses that value.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a track-info lookup was under way; hasTrackInfo then
			// makes the playlist load below use a zero age cutoff.
			if (pendingItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring statusText puts the last shown title back on screen before the player
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is a track index to play once both playlist and service are ready; -1,
			// the default, means none, and refreshAdapter or onServiceConnected clears it after
			// use.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// needsAutoPlay is reset on every create, so only an explicit AutoPlayTrack extra can
		// start playback from here.
		needsAutoPlay = false;

		// When the manager has no request in flight, this activity decides how to get its
		// playlist; otherwise it adopts the one already being worked on instead of starting a
		// second request.
		if (!Audio602435_PlaylistManager.isLoadingOrExpanding(this)) {
			// Read the playlist to determine
			// whether it must be expanded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio602435_track_types,
					R.array.Audio602435_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The cutoff is sent to the manager as MAX_AGE_MILLISECS: 0 while a track-info
				// dialog is shown or pending, else 1000*60*60*24 = 86,400,000 ms, one day.
				loadPlaylist((showingTrackInfo || hasTrackInfo) ? 0 : (1000L*60L*60L*24L));
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// under the fixed key, with sort, shuffle and repeat modes taken from preferences,
				// and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio602435/playlist_3";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
					R.array.Audio602435_track_files,
					R.array.Audio602435_track_titles,
					R.array.Audio602435_track_descriptions,
					R.array.Audio602435_track_types);
				tracks.sortOption = Playlist.SortOption.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.subgroupId = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// Playlist manager requests are already in progress.
			if (savedInstanceState == null) {
				// Only on a fresh launch is the expandable flag recomputed here; after recreation
				// it was already restored from the bundle along with needRefreshAction.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio602435_track_types,
						R.array.Audio602435_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The manager's current playlist may still be null while a load is running; the
			// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills the list later.
			playlist = Audio602435_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshAdapter();
			}
			if (Audio602435_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)
			findViewById(R.id.contentAdLayout);
		ContentAds.load(this, contentAdLayout);

		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			// The display rotation is stored once per create; a rotation recreates the activity
			// and records the new value.
			rotation = display.getRotation();
		}

		// Passing -1 asks applyColors to derive the accent from the toolbar theme rather than from
		// a palette swatch.
		applyColors(-1);
	}

	/**
	 * -1 is the sentinel for no swatch color: the accent is then read from the toolbar theme, and
	 * if that theme attribute is missing (0) accentColor keeps its previous value.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getAccentColor(
					ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = accentColor;
		}
		// Some of the colors get overridden in the
		// Shuffle and Repeat controls.
		this.accentColorDark = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColorDark = ThemeUtils.getDimmedColor(
				ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
		}

		// Playback buttons and time and title texts get the full accent; shuffle and repeat get
		// the dimmed one, and updateShuffleIcon and updateRepeatIcon switch them to full accent
		// only when their mode is active.
		ImageView plyButton = (ImageView)
			findViewById(R.id.play);
		if (plyButton != null) {
			plyButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		plyButton = (ImageView)
			findViewById(R.id.pause);
		if (plyButton != null) {
			plyButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)
			findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColor);
		}
		TextView timeCurrentView = (TextView)
			findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.accentColor);
		}
		ImageView prvButton = (ImageView)
			findViewById(R.id.prev);
		if (prvButton != null) {
			prvButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nxtButton = (ImageView)
			findViewById(R.id.next);
		if (nxtButton != null) {
			nxtButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)
			findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
		}
		ImageView rptButton = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (rptButton != null) {
			rptButton.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)
			findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int accentColor) {
		// mainColor -1 means no swatch background; the accent is forwarded either way, and
		// applyColors treats -1 there as a request for the theme color.
		if (mainColor != -1) {
			this.toolbarColor = mainColor;
			LinearLayout musicControlsPanel =
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsPanel != null) {
				musicControlsPanel.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Yields the lower-case event name "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() +"_event";
    }

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from podcast preferences on every start, so a change made
		// elsewhere takes effect when the activity returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding marks a bind request whose onServiceConnected has not run yet; checking
		// it prevents a second bindService call in that window.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.prineRo.audio.action.START",
				null, this, AudioService.class);
			// Player type 0 is sent as a fixed extra here and in the play intents below.
			serviceIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, // intent
				playerConnection, // ServiceConnection
				Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// cacheServiceBound takes the return value of bindService, so true means the bind was
			// accepted; audioCacheService stays null until cacheConnection runs.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters and clears
		// all three, so each start/stop pair registers every receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.prineRo.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.prineRo.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.prineRo.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.prineRo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.prineRo.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.prineRo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.prineRo.Audio602435.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}
		// audioService is cleared only in onDestroy, so on a restart this draws from the earlier
		// reference until onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are revisited on restart; the status persisted by the manager
		// decides whether to expand again (EXPANDED) or reload the saved file with a one-day
		// cutoff (SAVED), and any other status leaves the list as is.
		if (playlistExpandable) {
			ContentAds.refresh();
			PlaylistStatus status = Audio602435_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(1000L*60*60*24);
				}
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
		// The scroll position is saved on every pause so restoreListPosition can return to it
		// after the adapter is rebuilt.
		saveListPosition();
		// retainingConfig is true only from onRetainCustomNonConfigurationInstance until the next
		// pause.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)
			findViewById(R.id.contentAdLayout);
		ContentAds.load(this, contentAdLayout);
	}

	/**
	 * Called when the home button is pressed.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written back on stop unless the manager is already saving or
		// expanding, which avoids starting a second write of the same file.
		if (playlistExpandable && !Audio602435_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads activity fields from a background thread and uses the cache service
		// that is unbound just below, so it is cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that is still pending, because bindService was already
		// issued; resetting both flags lets onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// unbindService does not trigger onServiceDisconnected, so the cache service reference
			// must be dropped here by hand.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these cached views makes setTrackTitle and updatePlaybackUi look them up again
		// after the next start; a null trackTitleView also forces the title to be refreshed from
		// the service.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and clears the deferred start flag, since manager
		// broadcasts stop arriving once the receiver is gone.
		hideRefreshAction();
		// Blinking starts again when the player connects after onStart.
		showProgressIndicator();
	}

	@Override
	public void onDestroy() {
		// The track-info task's callback holds this activity as its owner, so the task is
		// cancelled before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// pendingItem is written only when set; on restore its absence is what tells onCreate that
		// no lookup was running.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is showing;
		// otherwise the last stored trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	private void expandPlaylist() {
		// Expansion is asynchronous: the manager builds the tracks from the resource ids, saves
		// them because SAVE_AFTER_EXPANDING is true, and answers with a PLAYLIST_EXPANDED or ERROR
		// broadcast.
		Intent service = new Intent(
			"com.prineRo.Audio602435.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio602435_PlaylistManager.class);

		// A playlist with the same key and the current modes but no added tracks is published to
		// the manager before the service starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio602435/playlist_3";
		expander.sortOption = Playlist.SortOption.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.subgroupId = getClass().getName();
		Audio602435_PlaylistManager.setCurrentPlaylist(expander.build());

		service.putExtra(
			"com.prineRo.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio602435_track_files);
		service.putExtra(
			"com.prineRo.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio602435_track_titles);
		service.putExtra(
			"com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio602435_track_descriptions);
		service.putExtra(
			"com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio602435_track_types);
		service.putExtra(
			"com.prineRo.PlaylistManager.extra.FILENAME",
			"Audio602435_playlist.json");
		service.putExtra(
			"com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(service);
		// The spinner shows now if the menu exists, or as soon as onCreateOptionsMenu runs.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position; auto-play is decided only when both playlist and audioService are
	 * present, otherwise the pending request waits for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(
				this, this, this,
				playlist,
				R.layout.audio_list_row_audio602435);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		// An explicit track plays only if the service is stopped, or paused on a different list;
		// the request is consumed either way. Example: autoPlayTrack 2 with the service paused on
		// this same list plays nothing and leaves autoPlayTrack at -1.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Without a pending index, needsAutoPlay starts track 0 under the same
			// stopped-or-paused-elsewhere rule.
			if (!needsAutoPlay) {
				return;
			}
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
		}
		needsAutoPlay = false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local current index changes even if the adapter then has no item at that
			// position and nothing is sent to the service.
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
			item = (AudioItem)
				audioAdapter.getItem(position);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			// The service gets this playlist before the play intent so TRACK_INDEX is resolved
			// against it; retry count and resume flag are reset so earlier failures do not affect
			// the new track.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Audio602435.this, audioService.getClass());
			intent.putExtra("com.prineRo.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;
			// If the service is not bound yet, the play intent itself is used to bind;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// This fixed-name preferences file holds REPEAT_MODE and PLAYLIST_MODE; the list scroll
		// position goes instead to the activity-private file from getPreferences.
		return getSharedPreferences("com.prineRo.AudioActivity",
			Context.MODE_PRIVATE);
	}

	private final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Applies the mode to service, local playlist and icon, then stores it with commit, which
	 * writes synchronously. A null or empty message, as the menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// Only the local list is reshuffled here when SHUFFLE is chosen; switching back to
		// SEQUENTIAL just changes the mode field.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistForService = null;
		if (audioService != null) {
			playlistForService = audioService.getPlaylist();
		}
		if (playlistForService != null) {
			playlistForService.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service list is reshuffled only if it does not hold the same tracks as
					// the local list, or when there is no local list.
					if (!playlistForService.hasSameTracks(playlist)) {
						playlistForService.shuffle();
					}
				} else {
					playlistForService.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The shuffle mode is stored under the key "PLAYLIST_MODE".
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins; the playlist, service and OFF fallbacks apply only when getPrefs
	 * returns null, because loadRepeatModePref defaults a missing key to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode modeP = loadRepeatModePref();
		if (modeP == null) {
			if (playlist != null) {
				modeP = playlist.repeatMode;
			} else if (audioService != null) {
				modeP = audioService.getRepeatMode();
			} else {
				modeP = Playlist.RepeatMode.OFF;
			}
		}
		return modeP;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode modeP = loadShuffleModePref();
		if (modeP == null) {
			if (playlist != null) {
				modeP = playlist.shuffleMode;
			} else if (audioService != null) {
				modeP = audioService.getShuffleMode();
			} else {
				modeP = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return modeP;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode modeP = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// RepeatMode name.
			modeP = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return modeP;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode modeP = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name
			// makes valueOf throw.
			modeP = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return modeP;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing index defaults to 0, the top of the list.
			int index = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
			// The first completely visible row is the anchor; when none is fully visible,
			// NO_POSITION is turned into 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						// The playlist's state name and current index are stored next to the
						// scroll index in the same commit.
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
		// With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (showShareAction) {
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
		// refreshMenuItem is kept only when the refresh action is wanted; a spinner requested
		// before the menu existed (startProgressWhenReady) is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and menu through its own three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio checks are set each time the menu opens from the current modes; any shuffle mode
		// other than SEQUENTIAL checks the on item.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem radioItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// repeat_mode_off is the default, so a RepeatMode not listed in the switch still
				// checks off.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem radioItem = subMenu.findItem(itemId);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			{
				// The scroll position is saved before expansion replaces the adapter's playlist.
				saveListPosition();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			{
				Toast.makeText(Audio602435.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			// Repeat choices need a playlist; without one handled stays false and the item goes on
			// to the base class.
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
		// The shuffle choices apply their mode but leave handled false, so the item also reaches
		// the base class.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.share:
			{
				String text = "";
				// With a prepared track the text is the listening_to format around the now-playing
				// text, skipped when that text is the no_track string, plus the item URL when the
				// item allows sharing it.
				if (audioService != null &&
					audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						text = getString(
							R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else {
					// Without a prepared player the playlist's current item is described by
					// buildShareText; index -1 means no current item.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildShareText(playlist.getCurrentItem());
					}
				}
				// Example: nothing prepared and no current index leaves text empty, so the share
				// falls back to listening_to around the app label at colorIndex.
				if (text.length() == 0) {
					text = getString(
						R.string.listening_to,
						AppLabels.getLabel(this, colorIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
			}
			handled = true;
			break;
		case R.id.stop:
			{
				// Stop is sent only while a service reference exists, but the item counts as
				// handled either way.
				if (audioService != null) {
					Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
			}
			break;
		}
		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Despite its name this only checks that the service holds a playlist that isSameAs the local
	 * one; it does not look at whether audio is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist())
		;
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Ringtone is offered only on devices with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id doubles as the playlist index, and -1 goes straight to the base class.
		int id = item.getGroupId();
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (id) {
		// The three sound targets share one path: write-settings access first, then the storage
		// permission; types 1, 2 and 3 mean ringtone, notification and alarm and are reused as
		// permission request codes.
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
		case 4:
			Intent shareIntent = null;
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = buildShareText(audioItem);
						// buildShareText wraps the title in listening_to, so this fallback to the
						// app label applies only when that format yields an empty string.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
								AppLabels.getLabel(this, colorIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(Audio602435.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio602435.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// pendingItem must be set before showDialog, because onPrepareDialog reads it
					// to start the lookup.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Downloads a remote, non-live track and asks for playback afterwards: the play intent for
		// AudioService is wrapped in a PendingIntent given to the cache service, together with a
		// PendingIntent that reloads this playlist's file through the manager.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isRemote()) {
					if (!audioItem.type.isLiveStream()) {
						// Each of the two PendingIntents gets its own request code from
						// RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist playlistForPlay = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent(
							"com.prineRo.audio.action.PLAY",
							null,
							Audio602435.this,
							AudioService.class);
						serviceIntent.putExtra(
							"com.prineRo.extra.TRACK_INDEX", index);
						serviceIntent.putExtra(
							"com.prineRo.extra.PLAYER_TYPE", 0);
						if (playlistForPlay != null) {
							serviceIntent.putExtra(
								"com.prineRo.extra.PLAYLIST_ID", playlistForPlay.id);
						}
						serviceIntent.putExtra(
							"com.prineRo.extra.PLAYLIST_MANAGER_PREFIX",
							Audio602435_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra(
								"com.prineRo.extra.TITLE", title);
						}
						Intent loadIntent =
							Audio602435_PlaylistManager.createLoadIntent(
								this, "Audio602435_playlist.json");
						serviceIntent.putExtra("com.prineRo.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								RequestCodes.next(),
								loadIntent, 0));
						PendingIntent autoPlayIntent =
							PendingIntent.getService(this,
							requestCode,
							serviceIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService
									.download(
										audioItem.url,
										false,
										true,
										autoPlayIntent);
							} else {
								Intent intent =
									new Intent(
										"com.prineRo.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.prineRo.extra.FROM_URI",
									audioItem.url);
								intent.putExtra(
									"com.prineRo.extra.AUTOPLAY",
									true);
								intent.putExtra(
									"com.prineRo.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(intent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio602435.this,
									R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Queues a download without auto-play; live streams and local items are skipped.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isRemote()) {
					if (!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.url);
						} else {
							Intent intent = new Intent(
								"com.prineRo.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.prineRo.extra.FROM_URI",
								audioItem.url);
							intent.putExtra(
								"com.prineRo.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent-based fallback for it.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		// Groups 14 and 15 both start the track at this index.
		case 14:
			playTrack(index);
			getAudioEventName(); getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(index);
			getAudioEventName(); getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause is sent only when this index is the current track of the playlist the service
			// is playing.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case 18:
			// Restart seeks to 0 if this is the service's current track and resets the cached size
			// to 0; for any other track only the size is reset, which needs the cache service.
			// Either change redraws the list.
			boolean modifiedListItem = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(index), 0);
					}
					modifiedListItem = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getItemKey(index), 0);
					modifiedListItem = true;
				}
				if (modifiedListItem) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly when the cache service is bound, otherwise through a
		// DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.url);
					} else {
						Intent intent = new Intent(
							"com.prineRo.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.prineRo.extra.FROM_URI",
							audioItem.url);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void checkPermissionAndSet(int requestType, int itemIndex) {
		// The request is stored in fields because both the rationale dialog and the permission
		// result arrive later and must know what to set.
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the platform says a rationale is due, the explanation dialog comes first;
				// OK requests the permission with the stored type as request code, and Cancel or
				// back clears the pending request.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.
						OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int
									which) {
							switch (which) {
							case
								DialogInterface.
									BUTTON_POSITIVE:
								ActivityCompat.
									requestPermissions(
										Audio602435.
											this,
										new String[] {
											Manifest.permission.
												WRITE_EXTERNAL_STORAGE
										},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					requestType);
			}
		} else {
			// With storage permission already granted the sound is set at once and the pending
			// fields are cleared.
			switch (requestType) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons; the which argument tells them apart.
	 */
	private void showPermissionDialog(String title,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(title)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the types from checkPermissionAndSet; pendingItemIndex holds
		// the track chosen before the prompt.
		switch (requestCode) {
		case 1:
			{
				if (grantResults.length > 0
					&& grantResults[
						0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2:
			{
				if (grantResults.length > 0
					&& grantResults[
						0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
		case 3:
			{
				if (grantResults.length > 0
					&& grantResults[
						0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not, so a stale index
		// cannot be reused.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	private void requestWriteSettings(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		// OK opens the system write-settings screen for this package; the outcome arrives in
		// onActivityResult with REQUEST_CHANGE_WRITE_SETTINGS.
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.
				OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog, int
							which) {
					switch (which) {
					case
						DialogInterface.
							BUTTON_POSITIVE:
						{
							Intent intent =
								new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
								Uri.parse(
									"package:com.prineRo"));
							startActivityForResult(
								intent, REQUEST_CHANGE_WRITE_SETTINGS);
							break;
						}
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access is granted at install time, so only newer versions
		// ask Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * isNewTrack compares URLs with this value; a live stream whose URL equals it is not looked up
	 * again. It also survives recreation through the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Both pending fields are cleared at once so a new lookup may start; the dialog work is posted
	 * to handler, which was created with the activity and so runs on its thread.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// Null and the shared empty result are treated alike: only the item title,
						// with blank stream status.
						if (result == null || result == ItemResult.empty()) {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						} else {
							String newLine = System.getProperty("line.separator");
							// Example: item title "Radio" and song title "Song" give "Radio", two
							// line separators, then "Song".
							if (result.getSongTitle().length() > 0) {
								trackInfoTitle = item.title +
									newLine + newLine +
									result.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// The stream status lines read online when serverStatus is non-zero,
							// then listeners as current and total, peak, maximum and bitrate, each
							// on its own line.
							trackInfoShoutcast =
								getString(result.serverStatus != 0 ? R.string.metadata_status_online :
									R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners,
									result.currentListeners, result.totalListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewTrack(item.url);
					}
				});
		}
	}

	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewTrack(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog waitDialog = new ProgressDialog(this);
				dialog = waitDialog;
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				// Cancelling the wait dialog also cancels the lookup and removes the dialog, but
				// only when a task is actually pending.
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)
					trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description follow one rule: heading,
				// divider and text are visible only when the text is non-empty.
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
				} else {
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
				TextView albumText = (TextView)
					trackInfoView.findViewById(R.id.album_text);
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
				} else {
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
				TextView yearText = (TextView)
					trackInfoView.findViewById(R.id.year_text);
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
				} else {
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
				TextView shoutcastText = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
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
				} else {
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
				TextView descriptionText = (TextView)
					trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier could be clamped to the old content
							// height.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Preparing the wait dialog is what starts the lookup: live streams query their
				// URL, assets are opened from the APK, and other items are read from their URL.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewTrack(item.url)) {
							pendingItem = item;
							ItemLookup.ItemCallback callback = new TrackInfoItemCallback(this, item);
							ItemCallbacks task =
								new ItemCallbacks(callback);
							pendingTask = task;
							String shoutcastMetadataUrl = item.url;
							String[] tasks = new String[] {
								shoutcastMetadataUrl
							};
							task.execute(tasks);
						} else {
							// A live stream whose URL matches lastBadHtml is not queried; its
							// basic info is shown with the empty result.
							showTrackInfo(item, ItemResult.empty());
						}
					} else {
						pendingItem = item;
						DialogCallback callback = new TrackInfoDialogCallback(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task =
								new AssetTrackInfoTask(callback);
							pendingTask = task;
							try {
								String url = item.url;
								// Asset paths are relative to the playlist folder when one is set,
								// for example folder "tracks" and url "a.mp3" open "tracks/a.mp3".
								// Restored before the playlist arrives, the dialog takes the
								// manager's playlist.
								Playlist source = playlist != null ? playlist :
									Audio602435_PlaylistManager.getCurrentPlaylist();
								if (source != null && source.folder != null &&
									!"".equals(source.folder)) {
									url = source.folder + "/" + url;
								}
								AssetFileDescriptor afd =
									getAssets().openFd(url);
								task.execute(new AssetFileDescriptor[] {
									afd
								});
							} catch (IOException e) {
								// When the asset cannot be opened, the basic info is still shown
								// through ShowTrackInfoRunnable instead of leaving the wait dialog
								// up.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							UrlTrackInfoTask task =
								new UrlTrackInfoTask(callback);
							pendingTask = task;
							String mediaInfoUrl = item.url;
							String[] tasks = new String[] {
								mediaInfoUrl
							};
							task.execute(tasks);
						}
					}
				} else {
					// With no pending item, for example after a restore without one, the wait
					// dialog is removed on the next loop pass.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
								public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * ShowTrackInfoRunnable and TrackInfoDialogCallback use the literals 3 and 2 for these two
	 * dialogs, so changing a value here requires changing them too.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Kept apart from the permission request codes 1 to 3 handled in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHANGE_WRITE_SETTINGS:
			{
				// The outcome is decided by checking canWriteSettings again, not by resultCode; a
				// granted access resumes the stored request into the storage permission step.
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						checkPermissionAndSet(pendingRequestType, pendingItemIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
		// without telephony, counts as none.
		if (telephonyManager == null) {
			return true;
		} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private void setAsSound(int index, int type) {
		// Check if external storage is mounted.
		boolean externalStorageAvailable = false;
		// Setting a sound needs mounted external storage; otherwise the toast names the sound type
		// through getRingtoneTypeName.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = true;
		}
		if (!externalStorageAvailable) {
			Toast.makeText(Audio602435.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio602435.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					else {
						boolean hasPhone = hasPhoneService();
						// A ringtone makes no sense without telephony, so it is refused there
						// while notification and alarm sounds still go ahead.
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio602435.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
							return;
						}
						// The item, the playlist folder for asset paths and the sound type go to
						// SetRingtoneService; its RINGTONE_SET or ERROR broadcast reaches
						// SetRingtoneReceiver.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.prineRo.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.prineRo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.prineRo.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
						return;
					}
				}
			}
		} else {
			Toast.makeText(Audio602435.this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		// Reached when the index is invalid or the item is null.
		Toast.makeText(Audio602435.this, R.string.error_could_not_get_selected_item,
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; every caller passes one of them.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	/**
	 * Example: title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)",
	 * then a space and the URL if the item allows sharing it. Without a title the URL alone is
	 * used, and the result always goes through the listening_to format.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		String formattedTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				formattedTitle = title;
				String trackInfoArtist = item.artist;
				String trackInfoAlbum = item.album;
				String trackInfoYear = item.year;
				boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					formattedTitle += " (";
					if (hasArtist) {
						formattedTitle += trackInfoArtist;
						if (hasAlbum) {
							formattedTitle += ", " +
								trackInfoAlbum;
						}
						if (hasYear) {
							formattedTitle += ", " +
								trackInfoYear;
						}
					} else if (hasAlbum) {
						formattedTitle += trackInfoAlbum;
						if (hasYear) {
							formattedTitle += ", " +
								trackInfoYear;
						}
					} else if (hasYear) {
						formattedTitle += trackInfoYear;
					}
					formattedTitle += ")";
				}
				if (item.shouldShareUrl()) {
					if (formattedTitle.length() > 0) {
						formattedTitle += " ";
					}
					formattedTitle += item.url;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					formattedTitle = item.url;
				}
			}
		}
		text = getString(
			R.string.listening_to,
			formattedTitle);
		return text;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the local playlist to the service and resumes at its current index,
				// or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio602435.this, audioService.getClass());
					intent.putExtra("com.prineRo.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null, this,
						audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it holds this playlist; otherwise
				// they just move the local index and redraw the list without playing.
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null, this,
						audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio602435.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null, this,
						audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio602435.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * If the menu is not created yet the request is remembered, and onCreateOptionsMenu shows the
	 * spinner once the refresh item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is fetched again on each call because onStop clears it; without a service
	 * holding this playlist the bar is reset to an idle "no track" state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showProgressIndicator();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed from the service when the title view is not cached yet,
				// or when nothing or the no_track text is shown.
				if (trackTitleView == null ||
					(statusText == null ||
						statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getCurrentPosition();
				// The service reports -1 for an unknown position or duration, which is shown as
				// 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				seekPosition = audioService.getDuration();
				if (seekPosition != -1) {
					setTotalTime(TimeFormatter.format(seekPosition));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, progressRunnable updates the bar once a second and
					// reschedules itself as long as playback goes on.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is installed again on each call; dragging seeks only when the service
			// holds this playlist, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				});
			setPlayPauseVisibility(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long oldFileCutoffMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file
		// exists, which triggers an expansion.
		Intent service = new Intent(
			"com.prineRo.Audio602435.PlaylistManager.action.LOAD",
			null, this, Audio602435_PlaylistManager.class);
		service.putExtra("com.prineRo.PlaylistManager.extra.FILENAME",
			"Audio602435_playlist.json");
		service.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS",
			oldFileCutoffMillis);
		startService(service);
	}

	private void savePlaylist() {
		Intent service = new Intent(
			"com.prineRo.Audio602435.PlaylistManager.action.SAVE",
			null, this, Audio602435_PlaylistManager.class);
		service.putExtra("com.prineRo.PlaylistManager.extra.FILENAME",
			"Audio602435_playlist.json");
		// The intent carries only the file name, so the playlist to write is published through the
		// manager's static current playlist first.
		Audio602435_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and while the
	 * service holds this playlist.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		boolean show = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton =
				(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator_shuffle = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			// SHUFFLE keeps the current drawable and tints it with the full accent; every other
			// mode resets the shuffle icon and dims it.
			switch (shuffleMode) {
			case SHUFFLE:
				indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				indicator_shuffle.setImageDrawable(
					getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator_shuffle.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator_shuffle.setImageDrawable(
					getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator_shuffle.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator_repeat = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			switch (repeatMode) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF both use the plain
			// repeat icon and differ only in accent versus dimmed tint.
			case ONE_TRACK:
				indicator_repeat.setImageDrawable(
					getResources().
					getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator_repeat.setImageDrawable(
					getResources().
					getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator_repeat.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
				indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				indicator_repeat.setImageDrawable(
					getResources().
					getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator_repeat.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator_repeat.setImageDrawable(
					getResources().
					getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator_repeat.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps on shuffle or repeat replace its text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(Audio602435.this,
					"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String timeText) {
		// The view is looked up lazily and cached; a missing view is ignored.
		if (timeTotalView == null) {
			timeTotalView =
				(TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView =
				(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the shown title even when the view is missing; it is saved in the
		// bundle and compared with the no_track string elsewhere.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Hands the loaded playlist to the service, keeping the
	 * service's current track selected when it is still in the list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.resetCache runs before the comparisons below.
				Playlist.resetCache();
				if (!servicePlaylist.matches(playlist)) {
					// If the service plays a list that matches neither the local nor the loaded
					// one, the service is left alone.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise that item is searched in the loaded list, first as
					// an item and then by URL. Example: index -1 and current URL "b.mp3" at loaded
					// position 5 selects 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's play state before it replaces the
				// service's playlist.
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * When true, track 0 starts once the playlist and the service are both available;
	 * refreshAdapter and onServiceConnected clear it.
	 */
	private boolean needsAutoPlay;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the menu is created, and also when the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private int autoPlayTrack = -1;
	int trackInfoScrollY;
	/**
	 * Only one lookup runs at a time; the callbacks and the cancel paths set this back to null.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onServiceConnected may replace this with the service's own instance, so both then share one
	 * Playlist object.
	 */
	private Playlist playlist;
	private View trackInfoView;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	int colorIndex = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 in either field means no ringtone request is waiting for a dialog, permission or settings
	 * result.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private AudioCacheApi pendingRequest;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Used until applyColors replaces it with a theme or swatch color.
	 */
	private int accentColor = -536870913;
	private int accentColorDark = -536870913;

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkState = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the activity, so posted work runs on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int rotation = -1;

	/**
	 * Binder results carry the service through LocalServiceBinder.serviceReference. After storing
	 * it, the UI is refreshed, blinking starts if this list is paused, and playlists are
	 * reconciled before any pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((LocalServiceBinder) service).
				serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks gets this playlist; one that isSameAs it is adopted
				// instead, so index and state changes are seen by both the activity and the
				// service.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// A pending explicit index takes precedence over the play-first-track request.
				if (Audio602435.this.autoPlayTrack >= 0) {
					Audio602435.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					Audio602435.this.playTrack(0);
					needsAutoPlay = false;
				}
			}
			updateShuffleIcon(Audio602435.this.getShuffleMode());
			updateRepeatIcon(Audio602435.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).
				serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file, merges this activity's own cache file into it, then
			// reconciles cache records in the background.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete(
				"Audio602435_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio602435.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// pendingRequest is dropped together with the binding.
			pendingRequest = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time label, so a paused track blinks; showProgressIndicator
	 * stops it and makes the label visible again.
	 */
	private BlinkHelper blinkRunnable =
		new BlinkHelper(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkState) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkState = !blinkState;
				}
			}
		});

    // Update a seek bar
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(
							TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
    };

    /**
     * Does nothing before the time view has been looked up.
     */
    private void showProgressIndicator() {
		if (blinkRunnable != null) {
			if (timeCurrentView != null) {
				blinkRunnable.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state on a background
	 * thread, reading the activity's fields directly. It returns whether any record changed so
	 * onPostExecute can redraw the list. isCancelled is checked on each item, so the cancel from
	 * onStop ends the loop early.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Object, Boolean> {

		Audio602435 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean listChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return listChanged;
			}
			boolean isNetworkUnmetered = NetworkUtils.isNetworkUnmetered();

			int length;
			AudioItem item;
			AudioItem currentItem;
			boolean isCurrentPlaylist;
			boolean isCurrentTrack;
			String filename;
			if (activity.audioService != null) {
				isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service plays another list, the item compared against is
				// AudioItem.empty() instead of the service's current item.
				currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				length = activity.playlist.size();
				for (int index = 0; index < length; index++) {
					if (isCancelled()) break;
					item = activity.playlist.getItem(index);
					if (item != null) {
						filename = item.url;
						isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem =
								activity.audioCacheService.getCacheItem(filename);
							// A record marked cached whose file is gone loses its cached flag; a
							// DOWNLOADED record becomes cached if its file exists, or is reset to
							// NONE if not.
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getItemPath(
										filename))).exists()) {
									fileExists = true;
								}
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(
										filename, false);
									listChanged = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean fileExists = false;
								if (activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getItemPath(
										filename))).exists()) {
									fileExists = true;
								}
								if (fileExists) {
									activity.audioCacheService.setItemFlag(
										filename, true);
								} else {
									// Mark this as NONE
									// within the cache file.
									activity.audioCacheService.setItemState(filename, CacheItem.Status.NONE);
								}
								listChanged = true;
							}
							// The state is read from the record fetched before the changes above,
							// not from the updated one.
							CacheItem.Status cacheItemState = cacheItem.state;
							// Queued downloads are re-requested only on an unmetered network, and
							// only for remote tracks that are not live streams.
							if (isNetworkUnmetered && cacheItemState == CacheItem.Status.QUEUED) {
								if (item.isRemote()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.url);
									}
								}
							} else if (cacheItemState == CacheItem.Status.PLAYING ||
									cacheItemState == CacheItem.Status.STREAMING) {
								// A PLAYING or STREAMING mark left on any other track is turned
								// into STOPPED.
								if (!(isCurrentPlaylist && isCurrentTrack)) {
									// Mark this as STOPPED.
									activity.audioCacheService.setItemState(filename, CacheItem.Status.STOPPED);
									listChanged = true;
								}
							}
						}
						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(filename, CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setItemState(filename, CacheItem.Status.PLAYING);
								}
								listChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(filename, CacheItem.Status.PAUSED);
								listChanged = true;
							}
						}
					}
				}
			} else {
				// Without a player service only the file-existence checks run; no play-state marks
				// are changed.
				length = activity.playlist.size();
				for (int index = 0; index < length; index++) {
					if (isCancelled()) break;
					item = activity.playlist.getItem(index);
					if (item != null) {
						filename = item.url;
						if (activity.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem =
								activity.audioCacheService.getCacheItem(filename);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getItemPath(
										filename))).exists()) {
									fileExists = true;
								}
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(
										filename, false);
									listChanged = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean fileExists = false;
								if (activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getItemPath(
										filename))).exists()) {
									fileExists = true;
								}
								if (fileExists) {
									activity.audioCacheService.setItemFlag(
										filename, true);
								} else {
									// Mark this as NONE
									// within the cache file.
									activity.audioCacheService.setItemState(filename, CacheItem.Status.NONE);
								}
								listChanged = true;
							}
						}
					}
				}
			}
			return listChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean listChanged) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && listChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.
						Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class AudioServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Events are ignored unless the service holds this activity's playlist.
			if (!isCurrentPlaylistPlaying()) {
				// Ignore events from other playlists.
				return;
			}
			if ("com.prineRo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.
					getStringExtra("com.prineRo.extra.STATE");
				intent.getIntExtra("com.prineRo.extra.PLAYER_TYPE", 0);
				// The state name is turned into the enum with valueOf, which throws on a null or
				// unknown name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch(state) {
				default:
					break;
				// Playing refreshes everything and stops blinking; Preparing shows the new title
				// and resets the time; Paused starts blinking; Stopped resets position and
				// controls.
				case Playing:
					updatePlaybackUi();
					setPlayPauseVisibility(true);
					showProgressIndicator();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisibility(true);
					showProgressIndicator();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Paused:
					setPlayPauseVisibility(false);
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)
							findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayPauseVisibility(false);
					showProgressIndicator();
					// On stop a real title is cleared to an empty string, while the no_track text
					// is left in place.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.prineRo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.
						getIntExtra("com.prineRo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.
					getStringExtra("com.prineRo.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. Example: stopped with a real title
				// showing, a new non-empty text is replaced by "", so no stale title appears.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.prineRo.broadcast.TRACK_CHANGED".equals(action)) {
			// DO NOTHING.
			}
			else if ("com.prineRo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.
					getStringExtra("com.prineRo.extra.ERROR_MESSAGE");
				// Errors replace the title text; a missing message changes nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		/**
		 * Both ringtone outcomes are received, and neither changes the UI here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prineRo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.prineRo.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing.
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is worked out before the local playlist is replaced: true when the
				// service exists and either has no playlist or one that isSameAs the old local
				// list.
				boolean sameList;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					sameList = false;
				} else {
					sameList = true;
				}

				// The modes are read before the swap, so stored preferences override whatever
				// modes the loaded file carries.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist =
					Audio602435_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back at once with the modes now applied.
					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null &&
						isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkRunnable != null) {
								blinkRunnable.start();
							}
						}
					}
				}
			} else if ("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist file not found;
				// force expanding the playlist.
				expandPlaylist();
			} else if ("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as for a loaded list, except there is no save here, since the
				// expand request already asked the manager to save after expanding.
				boolean sameList;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					sameList = false;
				} else {
					sameList = true;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist =
					Audio602435_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			} else if ("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.prineRo.Audio602435.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
					"com.prineRo.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status name goes through valueOf, which throws on an unknown name; only
					// ERROR_EXPANDING changes the UI, by stopping the spinner.
					PlaylistStatus result =
						PlaylistStatus.valueOf(status);
					switch (result)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shows the basic track info when a lookup cannot run: 3 and 2 are DIALOG_GETTING_TRACK_INFO
	 * and DIALOG_TRACK_INFO, and artist, album, year and stream status are blanked.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio602435 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio602435 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.pendingItem = null;

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Fills the info dialog from a lookup result: artist, album and year come from TrackInfo, or
	 * are blank when it is null, and the title and description always come from the item.
	 */
	static final class TrackInfoDialogCallback implements DialogCallback {
		final Audio602435 owner;
		final AudioItem item;

		TrackInfoDialogCallback(Audio602435 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.pendingItem = null;

			owner.trackInfoTitle = item.title;
			if (null != trackInfo) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
}
