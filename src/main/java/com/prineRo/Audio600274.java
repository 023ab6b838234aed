/*
 * Shows a playlist of audio tracks in a RecyclerView, plays them through a bound AudioService, and
 * tracks download state through a bound AudioCacheService. When the track resource arrays are not
 * expandable, the playlist is built at once from them in onCreate. Otherwise
 * Audio600274_PlaylistManager loads, expands or saves it in the background and reports back
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so the
 * playlist, audioService and cacheService fields are shared across these callbacks. Context-menu
 * actions set a ringtone, notification or alarm sound through a chain of permission dialogs, and
 * track details come from a background task shown in dialogs 3 and 2.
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
 * Activity capable of playing audio.
 */
public class Audio600274 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Shared by every instance of this activity; its only use here is isParentReachable, which
     * passes the "material" style name to it.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Empty override that does not call super, so leaving the activity through the Home key
     * triggers nothing here.
     */
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means not yet computed; onCreate fills it from AppLabels.getIndex, and the share actions
     * pass it to AppLabels.getLabel for the fallback text.
     */
    int themeColor = -1;

    private int toolbarBackgroundColor;
    /**
     * Last text written through setStatusText, kept even while the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether later
     * updates may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The CacheUpdateTask started when the cache service connects; onStop cancels it and clears
     * the field so a stale task cannot refresh the list later.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and refilled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track-info dialog displays. loadTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Context-menu group 6 sets it before showing the
     * progress dialog, and loadTrackInfo or cancelling that dialog clears it. A non-null value in
     * saved state marks that info must be fetched again.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching details for pendingItem; it is cancelled from onDestroy and from
     * the progress dialog's cancel listener.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared with a live stream's URL in isNewTrackInfo; when they are equal, the progress
     * dialog shows the stored info instead of starting a metadata fetch. Volatile, so a write on
     * one thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need Audio600274_PlaylistManager to expand them. It
     * selects the load path in onCreate and the reload path in onRestart, and makes onStop save
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; onServiceConnected and
     * showPlaylist each consume it and set it back to false.
     */
    private boolean pendingAutoPlay;

    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu is created or when the refresh
     * action was removed, in which case spinner requests are parked in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed, so onCreateOptionsMenu can
     * start it. It is saved in instance state so a rotation during an expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel. On recreation
     * it forces the info to be fetched again and keeps the playlist load from using the 24-hour
     * age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It may be replaced by the manager's loaded playlist or by
     * the service's equal instance, and it is null until a build or load completes.
     */
    private Playlist playlist;
    private AudioCacheApi pendingInfoCallback;

    /**
     * View references looked up lazily by id. onStop clears titleView and seekBar so the next
     * update finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action id (1 ringtone, 2 notification sound, 3 alarm) and track position kept across the
     * confirmation dialog, the system settings screen and the permission callback. -1 in both
     * means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Tint for active controls. applyToolbarColors replaces it with the swatch colour or the
     * toolbar theme's accent, and dimmedColor is then derived from it for inactive indicators.
     */
    private int controlColor = -536870913;
    private int dimmedColor = -536870913;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bind already requested.
     * onStop unbinds when either is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart, so it can be true before
     * cacheServiceConnection has delivered cacheService.
     */
    private boolean cacheServiceBound;
    /**
     * File name handed to Audio600274_PlaylistManager for load, save and expand, and to the reload
     * intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio600274_playlist.json";
    /**
     * These three flags decide which sound-setting entries the context menu offers and whether a
     * selected entry runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * 86,400,000 ms / 1000 / 3600 = 24 hours; onCreate and onRestart pass this age limit to
     * loadPlaylist, and onCreate passes 0 instead while track info is being shown or fetched.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 86400000;

    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each time BlinkHelper runs this, the current-time view takes the visibility in blinkVisible
     * and the flag flips, so successive runs alternate visible and invisible. Nothing happens
     * before currentTimeView has been looked up.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from task callbacks run on that thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by onServiceConnected or showPlaylist, whichever has both service and playlist first.
     */
    private int autoPlayTrackIndex = -1;

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(com.prineRo.R.string.Audio600274_activity_title);
    }
    
    /**
     * Delegates to the shared helper with the "material" style name.
     */
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }
    
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Class names of possible parent activities, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.prineRo.R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(com.prineRo.R.layout.audio_main);
    }

    /**
     * -1 means the swatch supplied no colour. A vibrant colour becomes the control bar's
     * background; lightVibrant is passed on unchanged to applyToolbarColors, which falls back to
     * the theme when it is -1.
     */
    protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
        if (vibrant != -1) {
            toolbarBackgroundColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(com.prineRo.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(lightVibrant);
    }
    
    /**
     * Works out controlColor, then dimmedColor, then tints the control bar. Example: with
     * lightVibrant -1 and a toolbar_theme attribute that resolves to 0, controlColor keeps its
     * current value and dimmedColor equals it.
     */
    private void applyToolbarColors(int lightVibrant) {
        if (lightVibrant == -1) {
            // No colour given: take it from the toolbar theme
            int theme = ThemeUtils.resolveResourceAttribute(this, com.prineRo.R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            controlColor = lightVibrant;
        }
        // Starts equal to controlColor so that, without a toolbar theme, the shuffle and repeat
        // indicators use the same tint as the other controls.
        dimmedColor = controlColor;
        int theme = ThemeUtils.resolveResourceAttribute(this, com.prineRo.R.attr.toolbar_theme);
        if (theme != 0) {
            dimmedColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme), controlColor);
        }

        // Play, pause, title, times, prev and next get controlColor; shuffle and repeat start
        // dimmed, and showShuffleMode and showRepeatMode later switch them per mode.
        ImageView image = (ImageView) findViewById(com.prineRo.R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.prineRo.R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(com.prineRo.R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(com.prineRo.R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        image = (ImageView) findViewById(com.prineRo.R.id.prev);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.prineRo.R.id.next);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.prineRo.R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.prineRo.R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(com.prineRo.R.id.time_total);
        if (text != null) {
            text.setTextColor(controlColor);
        }
    }

    /**
     * Builds the control bar and list, restores saved state, then gets a playlist in one of three
     * ways: a manager load for expandable arrays, a direct build from resource arrays, or adopting
     * the manager's playlist when it is already busy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.prineRo.R.string.Audio600274_activity_title);
        
        // The stub becomes the music_controls layout. setInflatedId(-1) lets the inflated view
        // keep the id set in that layout rather than taking a new one.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.prineRo.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.prineRo.R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Every control routes clicks to onClick; each lookup is null-checked, so a layout without
        // one of the buttons still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.prineRo.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.prineRo.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.prineRo.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.prineRo.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.prineRo.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.prineRo.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(com.prineRo.R.id.recycler);

        // Improve performance if item content does not change the size of the recyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Calculate themeColor
        if (themeColor == -1) {
            // Computed only while still -1, so a value already present is not recomputed.
            themeColor = AppLabels.getIndex(this);
        }
        
        // haveSavedState later decides whether expandability is recomputed when the manager is
        // busy. needTrackInfoRefresh becomes true when the info dialog was open or a fetch was in
        // progress.
        boolean haveSavedState = false;
        boolean needTrackInfoRefresh = false;
        if (savedInstanceState != null) {
            haveSavedState = true;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfoRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfoRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title view straight away, before the service
            // reports anything.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An extra that is missing gives -1, meaning no track should start automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // Starts no second load while the manager is already loading or expanding; the busy branch
        // below adopts what it has instead.
        if (!Audio600274_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable arrays are handed to the manager. The result arrives as PLAYLIST_LOADED,
            // or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. An age limit of 0 is
            // passed instead of 24 hours when track info is being shown or fetched.
            playlistExpandable = Playlist.isExpandable(this, com.prineRo.R.array.Audio600274_track_types, com.prineRo.R.array.Audio600274_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !needTrackInfoRefresh) {
                    maxAgeMillis = MAX_PLAYLIST_AGE_MILLISECS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable arrays are built synchronously into a playlist with a fixed key.
                // Shuffle and repeat modes come from saved preferences, and the class name is used
                // as the subgroup. The list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio600274/playlist_0";
                expander = expander.addTracks(this, com.prineRo.R.array.Audio600274_track_files, com.prineRo.R.array.Audio600274_track_titles,
                    com.prineRo.R.array.Audio600274_track_descriptions, com.prineRo.R.array.Audio600274_track_types);
                expander.sortOption = Playlist.SortOption.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.subgroupId = this.getClass().getName();
                playlist = expander.build();
                showPlaylist();
            }
        } else {
            // Without saved state the flags are worked out again. With saved state the restored
            // values stand, since the manager's result has not arrived yet.
            if (!haveSavedState) {
                playlistExpandable = Playlist.isExpandable(this, com.prineRo.R.array.Audio600274_track_types, com.prineRo.R.array.Audio600274_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio600274_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                showPlaylist();
            }
            // Shows the refresh spinner while an expansion runs; if the menu does not exist yet,
            // startRefreshSpinner parks the request until it does.
            if (Audio600274_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAds.load(this, (LinearLayout) findViewById(com.prineRo.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may retint later with swatch
        // colours.
        applyToolbarColors(-1);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connect, the service's playlist is reconciled with the activity's: it is adopted when
     * equal, replaced when empty, and left alone when another playlist is playing. Any pending
     * auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's LocalServiceBinder; serviceReference can yield null, which
            // the checks below allow for.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar and buttons first, then blinks the time if this playlist is
            // the one paused in the service.
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // The service keeps its own playlist when it holds a different one with tracks; ours
            // is given to it only when it has none or an empty one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Explicit index first, then track 0. Both requests are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are shown from saved preferences when present, otherwise from the
            // playlist or service.
            showShuffleMode(getShuffleMode());
            showRepeatMode(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects "audio_cache.dat" as the cache, calls mergeAndDelete with this
     * activity's own cache file name, then starts a fresh CacheUpdateTask against the current
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio600274_cache.dat");
            // A new task on every connection; onStop cancels the previous one, so at most one is
            // stored in cacheTask.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio600274.this;
            cacheTask.execute();
        }

        // Drops the pending info callback along with the binding flag.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingInfoCallback = null;
        }
    };

    // Preserve across orientation
    @SuppressWarnings("unused")
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the now-playing
     * display. Each receiver is registered only while its field is null, and onStop nulls them, so
     * each start and stop pair registers once.
     */
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService call while the first connection is still
        // outstanding. onStop unbinds and resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Action START with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running. onServiceConnected delivers it later.
            Intent serviceIntent = new Intent("com.prineRo.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All five service actions go to AudioServiceReceiver, which ignores them unless this
        // activity's playlist is the one the service holds.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prineRo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prineRo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prineRo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prineRo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService arrive here.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prineRo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prineRo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Load, save, expand and error results from Audio600274_PlaylistManager go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prineRo.Audio600274.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the bind completes, so the controls reflect whatever audioService references
        // now, or the idle state when it is null; onServiceConnected updates them again.
        updateNowPlaying();
    }
    
    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
     * expansion, SAVED reloads the file with the 24-hour limit, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio600274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }
    
    public void onResume() {
        super.onResume();
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    public void onPause() {
        super.onPause();

        // Stores the list scroll position and playback state in this activity's preferences so
        // restoreListPosition can return to it.
        saveListState();
        configChanging = false;
    }
    
    /**
     * Loads the content ads again when the superclass signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ContentAds.load(this, (LinearLayout) findViewById(com.prineRo.R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work, releases both services and the receivers, and drops cached views.
     */
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio600274_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the loop in doInBackground at its next isCancelled
        // check, and onPostExecute then skips the refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress holds the connection registered, so it is unbound as well as a
        // completed one.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheService is cleared too, so context-menu actions fall back to starting
        // AudioCacheService with intents until the next connection.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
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

        // These views are looked up again on the next update; clearing seekBar also ends the
        // positionUpdater loop at its next tick.
        titleView = null;
        seekBar = null;
        // Blinking starts again when the player connects after onStart.
        stopRefreshSpinner();
        // Blinking starts again when the player connects after onStart.
        stopBlinking();
    }

    /**
     * Cancels an info fetch still running, so its callback does not post dialog work to a
     * destroyed activity.
     */
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;

        // Don't need audio service any more
        audioService = null;

        super.onDestroy();
    }
    
    /**
     * Saves everything onCreate restores. The scroll offset is read live only while the info
     * dialog is showing; otherwise the last stored offset is written.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(com.prineRo.R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    /**
     * Makes an empty playlist shell with the fixed key and current modes the manager's current
     * playlist, then asks the manager to expand the resource arrays and save the result. It
     * finishes with PLAYLIST_EXPANDED, or with ERROR and ERROR_EXPANDING, both of which stop the
     * spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.prineRo.Audio600274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600274_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio600274/playlist_0";
        expander.sortOption = Playlist.SortOption.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.subgroupId = this.getClass().getName();
        // Unlike the non-expandable path in onCreate, no tracks are added here; the array resource
        // ids travel in the intent instead.
        Audio600274_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", com.prineRo.R.array.Audio600274_track_files);
        expandIntent.putExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", com.prineRo.R.array.Audio600274_track_titles);
        expandIntent.putExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.prineRo.R.array.Audio600274_track_descriptions);
        expandIntent.putExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.prineRo.R.array.Audio600274_track_types);
        expandIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }
    
    /**
     * Creates the adapter on first call and hands later playlists to it, restores the scroll
     * position, then runs any pending auto-play.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            // Create an adapter for the list view
            AudioListAdapter adapter;
            adapter = new AudioListAdapter(this, this, this, playlist, com.prineRo.R.layout.audio_list_row_audio600274);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the existing adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        
        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // track playing or paused from this list is not restarted. Without a service both requests
        // are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when playback was not started, so a later refresh
                // does not replay it.
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns early so pendingAutoPlay is not reset needlessly.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, then has the service play the item at that
     * position. Without a service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        // Get and play the audio item
        AudioItem audioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) ((AudioListAdapter) adapter).getItem(position);
        }
        // When there is no adapter or no item at the position, playback is skipped, but the index
        // set above stays changed.
        if (audioItem == null) {
            return;
        }
        // The service takes this playlist and a reset retry count and resume flag, then receives
        // its play action with the track index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prineRo.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Look up the title view again on the next update
            titleView = null;

            // When the service is not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the display; otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Shared preference file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prineRo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, stores it with a
     * synchronous commit, and shows the toast when one is given.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        showRepeatMode(repeat);
        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shows it and
     * stores it as PLAYLIST_MODE. Choosing SHUFFLE reshuffles the local playlist on every call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // With no local playlist, sync stays true and the service's list is shuffled anyway.
            boolean sync = true;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has this playlist's order
                if (playlist != null) {
                    sync = !servicePlaylist.hasSameTracks(this.playlist);
                }
                if (sync) {
                    servicePlaylist.shuffle();
                }
            }
        }
        showShuffleMode(shuffle);
        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * A saved value always wins. Because getSavedRepeatMode returns OFF when preferences exist but
     * hold nothing, the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: the saved value, otherwise the playlist, otherwise the service,
     * otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Saved repeat mode (OFF if unset), or null without preferences
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Get saved setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    // Saved shuffle mode (SEQUENTIAL if unset), or null without preferences
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Get saved setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index that saveListState stored in the activity's private preferences, or to
     * the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state and current index, with a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share action is always shown as an action or removed. The refresh action is kept only
     * when needRefreshAction is set, and a spinner request parked before the menu existed starts
     * now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.prineRo.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(com.prineRo.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(com.prineRo.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.prineRo.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.prineRo.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.prineRo.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the current modes. Example: ONE_TRACK checks
     * repeat_mode_single; OFF and any other value leave repeat_mode_off checked.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(com.prineRo.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleSubMenu.findItem(com.prineRo.R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleSubMenu.findItem(com.prineRo.R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(com.prineRo.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId = com.prineRo.R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.prineRo.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.prineRo.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries update the mode without setting handledItem,
     * and the repeat entries count as handled only when a playlist exists, so in those cases the
     * return value comes from the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;
        switch (item.getItemId()) {
            // Saves the scroll position before the list is replaced, then expands the playlist
            // again.
            case com.prineRo.R.id.refresh:
            {
                handledItem = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.prineRo.R.id.goto_current_track:
            {
                handledItem = true;
                Toast.makeText(this, com.prineRo.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case com.prineRo.R.id.stop:
            {
                handledItem = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case com.prineRo.R.id.shuffle_mode_off:
            {
                updateShuffleIcon(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.prineRo.R.id.shuffle_mode_on:
            {
                updateShuffleIcon(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.prineRo.R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    handledItem = true;
                    updateRepeatIcon(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case com.prineRo.R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    handledItem = true;
                    updateRepeatIcon(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case com.prineRo.R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    handledItem = true;
                    updateRepeatIcon(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // Builds the share text in this order: the service's now-playing text plus the item
            // URL when shareable, otherwise the playlist's current item, otherwise a message with
            // the app label.
            case com.prineRo.R.id.share:
            {
                String textToSend = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingString = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not shared, so the result
                    // can still be only the URL or empty.
                    if (nowPlayingString != null && nowPlayingString.length() > 0 && !nowPlayingString.equals(getString(com.prineRo.R.string.no_track))) {
                        textToSend = getString(com.prineRo.R.string.listening_to, nowPlayingString);
                    }
                    // Add audio item URL if available
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean hasUrl = false;
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        hasUrl = true;
                    }
                    if (hasUrl) {
                        if (textToSend.length() > 0) {
                            textToSend = textToSend + " ";
                        }
                        textToSend = textToSend + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToSend = buildShareText(playlist.getCurrentItem());
                }

                if (textToSend.length() == 0) {
                    textToSend = getString(com.prineRo.R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(sendIntent);

                handledItem = true;
                break;
            }
        }
        if (handledItem) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * False when the service or the playlist is missing, and otherwise true only if the service
     * holds a playlist that isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingCurrentPlaylist;
    }

    /**
     * Each entry's item id is the track position and its group id is the action: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes both.
     * Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.prineRo.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.prineRo.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that report a phone type.
                if (hasVoiceTelephony()) {
                    menu.add(1, position, 0, com.prineRo.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, com.prineRo.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, com.prineRo.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.prineRo.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the track position from the item id and the action from the group id; groups with no
     * case here fall through to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledItem = false;
        
        int position = item.getItemId();
        // An id of -1 carries no track position, so the item is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        // Sound settings need the system write-settings permission first. If it is missing, the
        // request detours through the settings screen and resumes in onActivityResult before the
        // storage check.
        switch (item.getGroupId()) {
            case 1: // Ringtone
                handledItem = true;
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                handledItem = true;
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                handledItem = true;
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the selected item's text, or the app-label message, through an ACTION_SEND
            // chooser; a missing playlist or item shows an error toast instead.
            case 4: // Share
                handledItem = true;
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String textToSend = buildShareText(audioItem);

                            if (textToSend.length() == 0) {
                                textToSend = getString(com.prineRo.R.string.listening_to, AppLabels.getLabel(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                        } else {
                            Toast.makeText(this, com.prineRo.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.prineRo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The fetch itself starts in onPrepareDialog for the progress dialog, which reads
            // pendingItem.
            case 6: // Track info
                handledItem = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PendingIntent that later plays this track, carrying the playlist id,
            // manager prefix and title, plus a second PendingIntent that reloads the saved
            // playlist. Both go to the cache service's download, or to a DOWNLOAD intent when the
            // cache service is not bound.
            case 11: // Download and play
            {
                handledItem = true;
                if (playlist != null) {
                    final AudioItem fAudioItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded.
                    if (fAudioItem != null && fAudioItem.isRemote() && !fAudioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = fAudioItem.title;
                        Intent autoPlayIntent = new Intent("com.prineRo.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.prineRo.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.prineRo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.prineRo.extra.PLAYLIST_MANAGER_PREFIX", Audio600274_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.prineRo.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio600274_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.prineRo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(fAudioItem.url, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.prineRo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prineRo.extra.FROM_URI", fAudioItem.url);
                                intent.putExtra("com.prineRo.extra.AUTOPLAY", true);
                                intent.putExtra("com.prineRo.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.prineRo.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without auto-play, using the bound cache service or an intent when
            // it is not bound.
            case 12: // Download
            {
                handledItem = true;
                if (playlist != null) {
                    final AudioItem fAudioItem = playlist.getItem(position);
                    if (fAudioItem != null && fAudioItem.isRemote() && !fAudioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(fAudioItem.url);
                        } else {
                            intent = new Intent("com.prineRo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prineRo.extra.FROM_URI", fAudioItem.url);
                            intent.putExtra("com.prineRo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel current download
            {
                handledItem = true;
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14: // Play track
            {
                handledItem = true;

                playTrack(position);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: // Play track
            {
                handledItem = true;

                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the position is the current track of the playlist the service
            // holds; otherwise nothing is sent.
            case 16: // Pause
            {
                handledItem = true;
                boolean isCurrentTrack = false;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            // Only applies to the current playlist
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stops only when the position is the current track of the service's playlist.
            case 17: // Stop
            {
                handledItem = true;
                boolean isCurrentTrack = false;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            // Only applies to the current playlist
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the track playing here, the service seeks to 0. In both branches a bound cache
            // service records size 0 for the item and the list is redrawn. Without a cache
            // service, a track that is not current is left unchanged.
            case 18: // Reset position
            {
                handledItem = true;

                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        if (playlist.isCurrentIndex(position)) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(position), 0);
                        }
                        // Update to reflect change in status
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemKey(position), 0);
                        // Update to reflect change in status
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19: // Delete file
            {
                handledItem = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            intent = new Intent("com.prineRo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
        }
        if (handledItem) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * actionId is 1 ringtone, 2 notification or 3 alarm; requestCode is the track position later
     * passed to setRingtone. Both are stored first so the asynchronous paths can finish the
     * action. With storage permission already granted, the sound is set immediately.
     */
    private void checkStoragePermissionAndSet(int actionId, int requestCode) {
        pendingPermissionRequest = actionId;
        pendingPermissionResult = requestCode;
        if (ContextCompat.
                checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user confirms;
            // Cancel, Back or an outside touch clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.prineRo.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Make a new permission request
                                        ActivityCompat.requestPermissions(Audio600274.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or outside touch
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
            } else {
                // Requests without a rationale, again using the action id as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
        } else {
            switch (actionId) {
                case 1: {
                    setRingtone(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The action has run, so the pending state is cleared.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }
    
    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant; the
     * cancel listener covers Back and outside touches.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * requestId is the action id from checkStoragePermissionAndSet, and pendingPermissionResult
     * still holds the track position. Pending state is cleared afterwards whatever the result,
     * including the path to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestId,
            String permissions[], int[] grantResults) {
        switch (requestId) {
            case 1: {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Stores the action and position, then asks for confirmation before opening the system screen
     * for this package's write-settings permission with request code 50; onActivityResult picks up
     * from there.
     */
    private void requestWriteSettingsPermission(int actionId, int requestCode) {
        pendingPermissionRequest = actionId;
        pendingPermissionResult = requestCode;
        showConfirmDialog(getString(com.prineRo.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prineRo"));
                                // The result comes back in onActivityResult as request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Back or outside touch
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * Called back from the info tasks. The work is posted to the handler, which closes the
     * progress dialog, fills the track-info fields and opens the info dialog.
     */
    void loadTrackInfo(final AudioItem audioItem, final ItemResult result) {
        pendingInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Use result if valid, otherwise just use title
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "A" with song title "B" gives "A", a blank line, then
                        // "B"; an empty song title leaves just "A".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines joined by the line separator: online if serverStatus is
                        // non-zero, else offline, then current and total listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ? com.prineRo.R.string.metadata_status_online : com.prineRo.R.string.metadata_status_offline) + lineSeparator +
                                getString(com.prineRo.R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + lineSeparator +
                                getString(com.prineRo.R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(com.prineRo.R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(com.prineRo.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every load, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(audioItem.url);
                }
            });
        }
    }
    
    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL is never new.
     */
    private boolean isNewTrackInfo(String resultUrl) {
        return (resultUrl != null && !resultUrl.equals(lastBadHtml));
    }
    
    /**
     * Dialog 2 is the track-info alert and dialog 3 the indeterminate progress dialog. The
     * activity caches each created dialog until removeDialog, so onPrepareDialog does the per-show
     * work.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
            {
                // Kept in the field so onPrepareDialog and onSaveInstanceState reach the dialog's
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(com.prineRo.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.prineRo.R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.prineRo.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item,
                // so loadTrackInfo will not open the info dialog for it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call: dialog 2 is refilled from the stored fields, and dialog 3
     * starts a new fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Each section's heading, line and text are shown only when its string is
                // non-empty and otherwise removed from the layout with GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(com.prineRo.R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(com.prineRo.R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(com.prineRo.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.prineRo.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.prineRo.R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(com.prineRo.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.prineRo.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.prineRo.R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(com.prineRo.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.prineRo.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.prineRo.R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(com.prineRo.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.prineRo.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.prineRo.R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(com.prineRo.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.prineRo.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.prineRo.R.id.description_text);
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
                            ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(com.prineRo.R.id.scrollview);
                            if (infoScrollView != null) {
                                final ScrollView scroller = infoScrollView;
                                // Posted rather than called at once, so the restored offset is
                                // applied after the view has taken in the new text.
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
            }
            case 3:
            {
                // Live streams get a metadata fetch unless their URL equals lastBadHtml, in which
                // case the stored info is shown directly. Asset items are read through a file
                // descriptor and other items by URL.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.url)) {
                            // Retrieve the shoutcast metadata
                            pendingItem = item;
                            TrackInfoTask shoutcastTask = new ItemCallbacks(new Audio600274_TrackInfoItemCallback(this, item));
                            pendingInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.url});
                        } else if (handler != null) {
                            handler.post(new Audio600274_ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;
                        if (item.isAsset()) {
                            // Prepend asset folder to the file name
                            TrackInfoTask asyncReader = new AssetTrackInfoTask(new Audio600274_TrackInfoDialogCallback(this, item));
                            pendingInfoTask = asyncReader;
                            try {
                                String urlString = item.url;
                                // Restored before the playlist arrives, the dialog takes the
                                // manager's playlist.
                                Playlist source = playlist != null ? playlist : Audio600274_PlaylistManager.getCurrentPlaylist();
                                String folder = source != null ? source.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    urlString = folder + "/" + urlString;
                                }
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then clears the pending task and item and posts the error
                                // runnable.
                                asyncReader.execute(new AssetFileDescriptor[] {getAssets().openFd(urlString)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio600274_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            TrackInfoTask asyncReader = new UrlTrackInfoTask(new Audio600274_TrackInfoDialogCallback(this, item));
                            pendingInfoTask = asyncReader;
                            asyncReader.execute(new String[] {item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Request 50 returns from the write-settings screen. With the permission granted and an action
     * pending, the storage check resumes; otherwise the pending action is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            } 
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Helper to determine if the device has a telephone radio.
     * 
     * @return true if the device has a telephone radio, or no telephony service is available
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // GSM, CDMA, SIP etc.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Checks in turn for mounted external storage, a valid item, an item that is not a live
     * stream, and telephony for ringtones, with a toast for each failure. It then hands the item,
     * the playlist folder and the sound type to SetRingtoneService.
     */
    private void setRingtone(int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.prineRo.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        
        if (playlist != null) {
            final Intent intent;
            final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                // Validate based on flags
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.prineRo.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                
                if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.prineRo.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.prineRo.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                 Toast.makeText(this, com.prineRo.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.prineRo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types used by callers throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.prineRo.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.prineRo.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.prineRo.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)",
     * followed by a space and the URL when shouldShareUrl is true. Without a title the URL alone
     * is used, and the result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String textToSend = "";
        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artistString != null && artistString.length() > 0) {
                    hasArtist = true;
                }
                if (albumString != null && albumString.length() > 0) {
                    hasAlbum = true;
                }
                if (yearString != null && yearString.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    titleString += " (";
                    if (hasArtist) {
                        titleString += artistString;
                        if (hasAlbum) {
                            titleString += ", " + albumString;
                        }
                        if (hasYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        titleString += albumString;
                        if (hasYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (hasYear) {
                        titleString += yearString;
                    }
                    titleString += ")";
                }
                textToSend = titleString;
                // Add audio item URL if available
                boolean hasUrl = false;
                if (item.shouldShareUrl()) {
                    hasUrl = true;
                }
                if (hasUrl) {
                    if (textToSend.length() > 0) {
                        textToSend = textToSend + " ";
                    }
                    textToSend = textToSend + item.url;
                }
            } else {
                // No title; use url if present
                String urlString = item.url;
                if (urlString != null && urlString.length() > 0) {
                    textToSend = item.url;
                }
            }
        }
        return getString(com.prineRo.R.string.listening_to, textToSend);
    }

    // Button press handlers
    public void onClick(View v) {
        if (v == null) {
            return;
        }    

        int viewId = v.getId();
        // Plays the playlist's current index, or 0 without a playlist, after giving the service
        // this playlist.
        if (viewId == com.prineRo.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.prineRo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == com.prineRo.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == com.prineRo.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == com.prineRo.R.id.prev) {
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.prineRo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == com.prineRo.R.id.next) {
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.prineRo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == com.prineRo.R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                updateShuffleIcon(Playlist.ShuffleMode.SHUFFLE, getString(com.prineRo.R.string.audio_shuffle_is_on));
            } else {
                updateShuffleIcon(Playlist.ShuffleMode.SEQUENTIAL, getString(com.prineRo.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == com.prineRo.R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    updateRepeatIcon(Playlist.RepeatMode.ONE_TRACK, getString(com.prineRo.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    updateRepeatIcon(Playlist.RepeatMode.ALL_TRACKS, getString(com.prineRo.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    updateRepeatIcon(Playlist.RepeatMode.OFF, getString(com.prineRo.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks the file at
     * the cache service's path for that item.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The PlaylistManagerReceiver callers assign the field before calling, so playlist and
        // newPlaylist are the same object there. A service playlist that matches is replaced
        // directly. One that does not match but isSameAs the new list first has its current track
        // located in the new list. Any other list in the service is left in place and the method
        // returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCache();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index is missing or points at a different item than
                    // the one it is playing, the index is looked up in the new list by item, then
                    // by URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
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
                // The new list takes the service's playback state before being handed over.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state on a
     * background thread. It returns a Boolean telling onPostExecute whether to redraw the list,
     * and checks isCancelled so onStop can end it early.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio600274 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean updatedCache = false;

            if (currentList != null && activity.cacheService != null) {
                // True on an unmetered network, and gates the start of QUEUED downloads below.
                boolean allowDelete = NetworkUtils.isNetworkUnmetered();

                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    if (currentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A locked record whose file is gone is unlocked. A DOWNLOADED
                                // record is locked when its file exists and reset to NONE when it
                                // does not.
                                if (cacheItem.cached) {
                                    boolean fileExists = activity.isCachedFilePresent(fromUri);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        
                                        updatedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = activity.isCachedFilePresent(fromUri);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        // File is missing, clear status
                                        activity.cacheService.setItemState(fromUri, CacheItem.Status.NONE);
                                    }

                                    updatedCache = true;
                                }

                                // A QUEUED remote, non-live item starts downloading when the
                                // network is unmetered. A record still marked PLAYING or STREAMING
                                // for an item that is not the current track becomes STOPPED.
                                CacheItem.Status cacheStatus = cacheItem.state;
                                if (allowDelete && cacheStatus == CacheItem.Status.QUEUED) {
                                    // Start downloading queued tracks
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!currentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.Status.STOPPED);

                                    updatedCache = true;
                                }
                            }
                            
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (currentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    updatedCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Track is paused
                                    activity.cacheService.setItemState(fromUri, CacheItem.Status.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check that the files of the playlist's tracks still exist
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = activity.isCachedFilePresent(fromUri);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(fromUri, false);

                                        updatedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = activity.isCachedFilePresent(fromUri);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        // File is missing: clear status
                                        activity.cacheService.setItemState(fromUri, CacheItem.Status.NONE);
                                    }
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService fsService = activity.cacheService;
            }
            
            return updatedCache;
        }
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updatedCache = (Boolean) result;
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }          
    }

    /**
     * Updates the control bar from service broadcasts, but only while this activity's playlist is
     * the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check that this playlist is the current one
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.prineRo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.prineRo.extra.STATE");
                @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.prineRo.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must carry an AudioService.State name; valueOf throws for a
                // missing or unknown value.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        {
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;
                    case Stopped:
                        // seekBar may have been cleared in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.prineRo.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(com.prineRo.R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                    case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;
                }
                
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prineRo.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, which leaves position updates to the next
                // updateNowPlaying.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prineRo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.prineRo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(com.prineRo.R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.prineRo.R.string.no_track))) {
                    text = "";
                }
                setStatusText(text);
            } else if ("com.prineRo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prineRo.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.prineRo.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setStatusText(errorString);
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
            if ("com.prineRo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prineRo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio600274_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service with the
                // previous playlist.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve current states
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio600274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio600274.this.syncServicePlaylist(playlist);
                    Audio600274.this.showPlaylist();
                    
                    Audio600274.this.showShuffleMode(getShuffleMode());
                    Audio600274.this.showRepeatMode(getRepeatMode());
                    
                    // Save the loaded playlist
                    Audio600274.this.savePlaylist();

                    // When the service had no playlist or the previous one, it now gets the loaded
                    // instance with a reset retry count.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the arrays are expanded from scratch.
                expandPlaylist();
            } else if ("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as for a loaded playlist, but without saving here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve current states
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio600274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio600274.this.syncServicePlaylist(playlist);
                    Audio600274.this.showPlaylist();

                    Audio600274.this.showShuffleMode(getShuffleMode());
                    Audio600274.this.showRepeatMode(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prineRo.Audio600274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.prineRo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears a parked request so a later onCreateOptionsMenu does not start the spinner.
     */
    private void stopRefreshSpinner() {    
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is enabled only while this playlist
     * is in the service; otherwise everything resets to idle and the title shows no_track.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(com.prineRo.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when it was never looked up, is unset, or
                    // shows no_track, so text from a broadcast is not replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.prineRo.R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second position loop; positionUpdater reschedules itself
                        // while the service keeps playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Immediately updates position in the service
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only for this playlist; the time label still
                    // follows the thumb when it is another playlist.
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or another playlist is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(com.prineRo.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * maxAgeMillis bounds how old the saved file may be.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.prineRo.Audio600274.PlaylistManager.action.LOAD", null, this, Audio600274_PlaylistManager.class);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * The manager saves its current playlist, so that is set to this activity's playlist before
     * the SAVE starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prineRo.Audio600274.PlaylistManager.action.SAVE", null, this, Audio600274_PlaylistManager.class);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio600274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePlay = false;
        boolean enablePause = false;

        if (isPlaying && isPlayingCurrentPlaylist()) {
            enablePause = true;
        } else {
            enablePlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.prineRo.R.id.play);
        }
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.prineRo.R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and switches to the active tint; SEQUENTIAL and any other
     * value reset the drawable and dim it.
     */
    private void showShuffleMode(Playlist.ShuffleMode shuffle) {
        ImageButton icon = (ImageButton) this.findViewById(com.prineRo.R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    icon.setImageDrawable(getResources().getDrawable(com.prineRo.R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(com.prineRo.R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            } 
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the active tint,
     * while OFF and any other value are dimmed.
     */
    private void showRepeatMode(Playlist.RepeatMode repeat) {
        ImageView icon = (ImageView) this.findViewById(com.prineRo.R.id.indicator_repeat);
        if (icon != null) {
            switch (repeat) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(com.prineRo.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(com.prineRo.R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(com.prineRo.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColorAttribute(this, com.prineRo.R.attr.colorPrimary));
                    icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(com.prineRo.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            } 
        }
    }
    
    /**
     * Runs on the main thread through seekBar.postDelayed and stops rescheduling once the service
     * is gone, seekBar is cleared (as in onStop) or playback stops.
     */
    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // A position of -1 is handed to the seek bar, which clamps it to its range, and
                // the label shows "0:00".
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };
    
    /**
     * One Toast instance is created lazily and reused, each call setting its text and showing it;
     * empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a layout without it leaves the text unset.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.prineRo.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.prineRo.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so later comparisons and saved state
     * still see it.
     */
    private void setStatusText(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.prineRo.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    // Blinks the current time while paused
    private void startBlinking() {
        // blinkTimer is assigned at construction, so the check only matters if the field is ever
        // cleared.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stops blinking and shows the current time
    private void stopBlinking() {
        // Stops only after currentTimeView has been looked up; before that the timer is not
        // stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
