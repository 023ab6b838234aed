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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.prineRo.Playlist.AdvanceReason;
import com.prineRo.Playlist.SortOption;
import com.prineRo.Playlist.PlaylistExpander;
import com.prineRo.Playlist.RepeatMode;
import com.prineRo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as the click, item-click and context-menu listener. The buttons call
 * onClick, and refreshAudioListAdapter gives `this` three times to AudioListAdapter, so row taps
 * reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio602430 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
   private static boolean defaultFlag = true;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * A static field shared by every instance. isParentReachable asks it about this activity with
    * the "material" key.
    */
   private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Holds the last text given to setStatusText, even when no title view exists. It is saved in
    * the instance state. refreshPlayerUi and the service receiver compare it with the no_track
    * string to decide whether the title line may be overwritten.
    */
   private String statusText;
   /**
    * -1 means not looked up yet. onCreate fills it from AppLabels, and it selects the app label
    * used in the fallback share text when nothing about the track can be shared.
    */
   int themeIndex = -1;
   /**
    * Used for play, pause, previous and next, the title, both time labels and active shuffle or
    * repeat indicators. This initial value holds until applyColors runs from onCreate or from a
    * toolbar swatch.
    */
   private int selectedColor = -536870913;
   private int toolbarColor;
   /**
    * Used for inactive shuffle and repeat indicators. applyColors sets it to a dimmed form of
    * selectedColor whenever the toolbar theme resolves.
    */
   private int unselectedColor = -536870913;
   /**
    * serviceBound is true only between onServiceConnected and a disconnect or onStop.
    * bindRequested covers the time between bindService and onStop. Together they stop onStart from
    * binding twice and let onStop unbind a bind that has not connected yet.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags are all true here. They gate which context menu entries appear and whether the
    * share item is shown as an action or removed.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareActionEnabled = true;
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private AudioCacheApi pendingLoad;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private PlaylistCacheTask cacheTask;
   private View trackInfoView;
   private TextView titleView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private MenuItem refreshItem;
   /**
    * Remembers which sound a permission flow is for (1 ringtone, 2 notification, 3 alarm) and
    * which playlist index it targets. -1 in either field means no request is pending, and every
    * outcome of the flow resets both. The type also serves as the permission request code, so
    * onRequestPermissionsResult can recover it.
    */
   private int pendingRequestType = -1;
   private int pendingRequestValue = -1;
   /**
    * True only for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
    * item, and it survives recreation through the saved state.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog (id 2) should be on screen. OK or cancel clears it. It is
    * saved so onCreate can request the playlist with a zero maximum age.
    */
   boolean showingTrackInfo;
   /**
    * Set when the activity retains a non-configuration instance and cleared again in onPause.
    */
   private boolean configChanging;
   /**
    * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it,
    * onPrepareDialog reapplies it, and loadTrackInfo resets it to 0 for fresh info.
    */
   int trackInfoScrollY;
   /**
    * These strings fill the sections of the track-info dialog. A null or empty value hides that
    * section's heading, divider and text.
    */
   String trackTitle;
   String trackShoutcast;
   String trackArtist;
   String trackAlbum;
   String trackYear;
   String trackDescription;
   /**
    * The item whose info is being looked up. It is set before showDialog(3) and cleared when the
    * lookup finishes, fails or is cancelled. It is saved in the instance state so a recreated
    * activity can start the lookup again.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and nulled by loadTrackInfo.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewTrack compares a live stream's URL with this value. An equal URL skips the network
    * lookup, and the dialog shows only the item's own title and description.
    */
   volatile String lastBadHtml;
   /**
    * True when the track list comes from Audio602430_PlaylistManager through load and expand
    * requests, rather than being built directly from resources.
    */
   private boolean playlistExpandable;
   /**
    * When true and no explicit track is requested, track 0 is started by onServiceConnected or
    * refreshAudioListAdapter, whichever finds both the playlist and the service first. Each path
    * clears it after acting.
    */
   private boolean pendingAutoPlay;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
    * onServiceConnected or refreshAudioListAdapter consumes it and resets it to -1, so a later
    * reconnect does not restart the track.
    */
   private int autoPlayTrack = -1;

   /**
    * Once connected, this takes the service from the binder, refreshes the player UI and restarts
    * the blink if our list is paused. It then reconciles which playlist instance both sides use,
    * and finally handles a pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The service comes from the binder's serviceReference. Later steps check audioService
         // for null before using it.
         Audio602430.this.audioService = (AudioService)((LocalServiceBinder) iBinder).serviceReference.get();
         Audio602430.this.serviceBound = true;
         Audio602430.this.refreshPlayerUi();
         // A paused playback of this list resumes blinking after rebinding, because onStop stopped
         // the blink.
         if(Audio602430.this.audioService != null) {
            if(Audio602430.this.isPlayingThisPlaylist()) {
               if(Audio602430.this.audioService.getState() == AudioService.State.Paused) {
                  if(Audio602430.this.blinkTimer != null) {
                     Audio602430.this.blinkTimer.start();
                  }
               }
            }
         }

         // If the service holds a non-empty list that isSameAs ours, ours is replaced by the
         // service's instance, so the current index and state match what is playing. If the
         // service has no list or an empty one, ours is handed over. A different non-empty list in
         // the service is left untouched.
         if(Audio602430.this.playlist != null && Audio602430.this.audioService != null) {
            Playlist servicePlaylist = Audio602430.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio602430.this.playlist.isSameAs(servicePlaylist)) {
                  Audio602430.this.playlist = servicePlaylist;
                  Audio602430.this.audioService.retryCount = 0;
                  Audio602430.this.audioService.setResumePending(false);
                  AudioListAdapter adapter = (AudioListAdapter)Audio602430.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio602430.this.audioService.setPlaylist(Audio602430.this.playlist);
               Audio602430.this.audioService.retryCount = 0;
               Audio602430.this.audioService.setResumePending(false);
            }

            // An explicit track from the intent wins over pendingAutoPlay. Both are cleared after
            // playing, so only one track starts.
            if(Audio602430.this.autoPlayTrack >= 0) {
               Audio602430.this.playTrack(Audio602430.this.autoPlayTrack);
               Audio602430.this.autoPlayTrack = -1;
               Audio602430.this.pendingAutoPlay = false;
            } else if(Audio602430.this.pendingAutoPlay) {
               Audio602430.this.playTrack(0);
               Audio602430.this.pendingAutoPlay = false;
            }
         }

         // The indicators are redrawn now that a playlist and service may exist. The effective
         // modes still come from preferences first.
         Audio602430.this.updateShuffleIndicator(Audio602430.this.getEffectiveShuffleMode());
         Audio602430.this.updateRepeatIndicator(Audio602430.this.getEffectiveRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared. audioService keeps its reference until onDestroy.
         Audio602430.this.serviceBound = false;
      }
   };
   private boolean cacheBound;
   /**
    * Once connected, this selects the shared "audio_cache.dat" cache, calls mergeAndDelete with
    * this activity's own cache file name, and then starts PlaylistCacheTask. The task therefore
    * reads entries from the selected cache.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         Audio602430.this.cacheService = (AudioCacheService)((LocalServiceBinder) iBinder).serviceReference.get();
         Audio602430.this.cacheBound = true;
         Audio602430.this.cacheService.selectCache("audio_cache.dat");
         Audio602430.this.cacheService.mergeAndDelete("Audio602430_cache.dat");
         // The task is an inner instance whose activity field must be set before execute, because
         // doInBackground reads every value through it. onStop cancels the task.
         Audio602430.this.cacheTask = Audio602430.this.new PlaylistCacheTask();
         Audio602430.this.cacheTask.activity = Audio602430.this;
         Audio602430.this.cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Dropping pendingLoad here means nothing refers to a cache request once the service is
         // gone.
         Audio602430.this.cacheBound = false;
         Audio602430.this.pendingLoad = null;
      }
   };
   /**
    * Records a request to show the refresh progress that was made before the menu item existed.
    * onCreateOptionsMenu applies it, and it survives recreation through the saved state.
    */
   private boolean startProgressWhenReady;
   /**
    * Flips on every blink tick, so the time label alternates between shown and hidden.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so posted runnables such as dialog changes from
    * lookup completion run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Each tick switches the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE
    * keeps the label's space, so the controls do not shift. It is started when playback pauses,
    * and stopTimeBlink stops it and leaves the label visible.
    */
   private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
      @Override
      public final void run() {
         if(Audio602430.this.currentTimeView != null) {
            // The label's visibility is applied before blinkVisible is toggled, so the next tick
            // applies the opposite state.
            if(Audio602430.this.blinkVisible) {
               Audio602430.this.currentTimeView.setVisibility(0);
            } else {
               Audio602430.this.currentTimeView.setVisibility(4);
            }

            Audio602430.this.blinkVisible = !Audio602430.this.blinkVisible;
         }
      }
   });
   /**
    * Polls the service once a second while it plays, moving the seek bar and the current-time
    * label. It reposts itself through seekBar, so it stops when playback stops or when the service
    * or seek bar is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio602430.this.audioService != null) {
            if(Audio602430.this.seekBar != null) {
               int position = Audio602430.this.audioService.getCurrentPosition();
               // A position of -1 means the service has none, and the label shows 0:00.
               if(position != -1) {
                  Audio602430.this.seekBar.setProgress(position);
                  Audio602430.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio602430.this.seekBar.setProgress(position);
                  Audio602430.this.setCurrentTimeText("0:00");
               }

               // Rescheduling only while playing keeps a paused or stopped player from polling.
               // Play events restart it through refreshPlayerUi.
               if(Audio602430.this.audioService.isPlaying()) {
                  Audio602430.this.seekBar.postDelayed(Audio602430.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };
   /**
    * Rotation of the default display when onCreate ran, or -1 if none was available.
    */
   private int displayRotation = -1;

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio602430_activity_title);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Wires the controls, restores saved fields, and then picks one of three playlist sources. If
    * the manager is already loading or expanding, its current playlist is taken. An expandable
    * list is requested through a load. Otherwise the list is built from resource arrays at once.
    * Colors are applied last, after the views exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio602430_activity_title);
      // The controls come from a stub, so the buttons are looked up only after inflation.
      ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated view keeps the id from its own layout. A null result
         // hides the stub.
         musicControlsStub.setInflatedId(View.NO_ID);
         View inflated = musicControlsStub.inflate();
         if(inflated == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // play and pause are cached in fields because updatePlayPauseButtons toggles them on every
      // state change. The other buttons only need a listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size. The
      // many notifyDataSetChanged calls then avoid a full relayout of the parent.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The label index is looked up only once per instance.
      if(this.themeIndex == -1) {
         this.themeIndex = AppLabels.getIndex(this);
      }

      boolean hasTrackInfo = false;
      // hasTrackInfo is true when the track-info dialog was showing, or its lookup was still
      // running, at save time.
      if(savedInstanceState != null) {
         // These keys must match the ones onSaveInstanceState writes, including "LastBad7Html" and
         // "GettingTrackInfo".
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         hasTrackInfo = this.showingTrackInfo;
         if(this.pendingItem != null) {
            hasTrackInfo = true;
         }

         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The title view is written now so the restored status shows before the service connects.
         if(this.statusText != null) {
            this.setStatusText(this.statusText);
         }

         // Restored together so a refresh spinner requested before recreation is shown once the
         // menu is built.
         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // -1 when the extra is absent, so nothing auto-plays.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Cleared so only an explicit AutoPlayTrack starts playback from this creation.
      this.pendingAutoPlay = false;
      // If the manager is idle, this activity decides how to get the list. Otherwise it joins the
      // work already running.
      if(!Audio602430_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio602430_track_types, R.array.Audio602430_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            // Passes 0 instead of 86400000 ms (24 hours) as the maximum age when a track-info
            // dialog was up or pending at save time.
            if(this.showingTrackInfo || hasTrackInfo) {
               maxAge = 0L;
            } else {
               maxAge = 86400000L;
            }

            this.requestPlaylistLoad(maxAge);
         } else {
            // For a fixed list, the playlist is built synchronously from the four resource arrays
            // under the key "Audio602430/playlist_1", using the effective modes and this class
            // name as the subgroup.
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.key = "Audio602430/playlist_1";
            expander = expander.addTracks(this, R.array.Audio602430_track_files, R.array.Audio602430_track_titles, R.array.Audio602430_track_descriptions, R.array.Audio602430_track_types);
            expander.sortOption = SortOption.AUTOMATIC;
            expander.shuffleMode = this.getEffectiveShuffleMode();
            expander.repeatMode = this.getEffectiveRepeatMode();
            expander.subgroupId = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshAudioListAdapter();
         }
      } else {
         // With saved state, the restored expandable flags stand. A fresh start recomputes them
         // from the resource arrays.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio602430_track_types, R.array.Audio602430_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // This may be null until the manager broadcasts a result, and the receiver fills the list
         // then.
         this.playlist = Audio602430_PlaylistManager.getCurrentPlaylist();
         if(this.playlist != null) {
            this.refreshAudioListAdapter();
         }

         // Shows the spinner again for an expansion that is already running.
         if(Audio602430_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
      // screen.
      this.setVolumeControlStream(3);
      ContentAds.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

      // The display can be null, in which case displayRotation stays -1.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // Colors are first derived from the theme, and onToolbarSwatchReady may replace them later.
      this.applyColors(-1);
   }

   /**
    * A color of -1 means the selected color is derived from the toolbar theme; any other value is
    * used as given. If the theme id resolves to 0, selectedColor keeps its previous value. The
    * unselected color starts equal to the selected one and is replaced only when the theme
    * resolves.
    */
   private void applyColors(int color) {
      // When the theme resolves, the selected color is the toolbar theme's accent. Passing an
      // explicit swatch color bypasses that lookup.
      if(color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.selectedColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme));
         }
      } else {
         this.selectedColor = color;
      }

      // Example: with a resolved toolbar theme and selectedColor X, unselectedColor becomes
      // ThemeUtils.getDimmedColor of X in that theme. Without a theme, both stay X.
      this.unselectedColor = this.selectedColor;
      int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.unselectedColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.selectedColor);
      }

      // play, pause, previous, next, the title and both time labels always take the selected
      // color.
      ImageView image = (ImageView)this.findViewById(R.id.play);
      if(image != null) {
         image.setColorFilter(this.selectedColor, Mode.SRC_IN);
      }

      image = (ImageView)this.findViewById(R.id.pause);
      if(image != null) {
         image.setColorFilter(this.selectedColor, Mode.SRC_IN);
      }

      TextView text = (TextView)this.findViewById(R.id.track_title);
      if(text != null) {
         text.setTextColor(this.selectedColor);
      }

      TextView timeText = (TextView)this.findViewById(R.id.time_current);
      if(timeText != null) {
         timeText.setTextColor(this.selectedColor);
      }

      image = (ImageView)this.findViewById(R.id.prev);
      if(image != null) {
         image.setColorFilter(this.selectedColor, Mode.SRC_IN);
      }

      image = (ImageView)this.findViewById(R.id.next);
      if(image != null) {
         image.setColorFilter(this.selectedColor, Mode.SRC_IN);
      }

      // The indicators are reset to the unselected color here. updateShuffleIndicator and
      // updateRepeatIndicator apply the mode-dependent color afterwards.
      image = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(image != null) {
         image.setColorFilter(this.unselectedColor, Mode.SRC_IN);
      }

      image = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(image != null) {
         image.setColorFilter(this.unselectedColor, Mode.SRC_IN);
      }

      text = (TextView)this.findViewById(R.id.time_total);
      if(text != null) {
         text.setTextColor(this.selectedColor);
      }

   }

   /**
    * A mainColor of -1 leaves the controls' background alone. accentColor goes to applyColors,
    * where -1 again means derive from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int mainColor, int accentColor) {
      if(mainColor != -1) {
         this.toolbarColor = mainColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColors(accentColor);
   }

   /**
    * Lowercases "Audio", so the key is "audio_event".
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Binds to AudioService and registers the three local receivers. bindRequested prevents a
    * second bind while the first connection is still pending.
    */
   @Override
   public void onStart() {
      super.onStart();
      // Re-read on every start, so a change made elsewhere in preferences applies on return.
      this.playerType = PodcastPreferences.getPlayerType(this);

      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // The START action carries player type 0. BIND_AUTO_CREATE creates the service if it is
         // not running, so binding alone is enough to get a connection.
         Intent serviceIntent = new Intent("com.prineRo.audio.action.START", (Uri)null, this, AudioService.class);
         serviceIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound takes bindService's result, so a failed bind leaves it false and the next
      // onStart tries again.
      if(!this.cacheBound) {
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Each receiver is created and registered only while its field is null. onStop unregisters
      // it and nulls the field, so each start/stop pair registers exactly once.
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.prineRo.broadcast.STATE_CHANGED");
         filter.addAction("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.prineRo.broadcast.POSITION_CHANGED");
         filter.addAction("com.prineRo.broadcast.TRACK_CHANGED");
         filter.addAction("com.prineRo.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.prineRo.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.prineRo.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.prineRo.Audio602430.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Before the connection callback arrives, this shows whatever state the current audioService
      // field allows.
      this.refreshPlayerUi();
   }

   /**
    * Runs only for expandable lists. An EXPANDED manager status starts a new expansion. A SAVED
    * status requests a load with a 24-hour (86400000 ms) maximum age. Any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         ContentAds.refresh();
         PlaylistStatus status = Audio602430_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(86400000L);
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

   /**
    * The list position and playback state are committed synchronously before the activity may be
    * stopped or killed.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.configChanging = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      ContentAds.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves an expandable playlist, cancels the cache pass, unbinds both services and unregisters
    * all three receivers. It then drops cached views so the next start looks them up again.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable) {
         // No save is sent while the manager is already saving or expanding, so its requests do
         // not overlap.
         if(!Audio602430_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
         }
      }

      // cancel(true) interrupts the background pass. The loop also checks isCancelled between
      // rows.
      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // Unbinds once a bind was requested, connected or not. bindRequested is cleared so the next
      // onStart binds again.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      // cacheService is nulled here, unlike audioService, so cache actions fall back to
      // startService intents while unbound.
      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheService = null;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // A null titleView makes refreshPlayerUi treat the title as fresh and re-read the service's
      // now-playing text.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
      // Blinking starts again when the player connects after onStart.
      this.stopTimeBlink();
   }

   /**
    * Cancels any running info lookup and drops the pending item and service reference before the
    * superclass tears down.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Marks a configuration change before delegating to the superclass.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes every track-info and refresh field that onCreate restores, under the same keys.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written only when present, so a restored null means no lookup was in progress.
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read live from the dialog only while it shows. Otherwise the last
      // stored offset is kept.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Publishes a playlist built without tracks, under the same key, sort, modes and subgroup, as
    * the manager's current playlist. It then starts an EXPAND request carrying the four resource
    * array ids and the file name, with saving after expansion. The result arrives as a
    * PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.prineRo.Audio602430.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio602430_PlaylistManager.class);
      PlaylistExpander expander = new PlaylistExpander(this);
      expander.key = "Audio602430/playlist_1";
      expander.sortOption = SortOption.AUTOMATIC;
      expander.shuffleMode = this.getEffectiveShuffleMode();
      expander.repeatMode = this.getEffectiveRepeatMode();
      expander.subgroupId = this.getClass().getName();
      Audio602430_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602430_track_files);
      intent.putExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602430_track_titles);
      intent.putExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602430_track_descriptions);
      intent.putExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602430_track_types);
      intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", "Audio602430_playlist.json");
      intent.putExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
      this.showRefreshAction();
   }

   /**
    * On the first call, this creates the adapter with the activity as all three listeners, and
    * later calls only swap the playlist. It then scrolls to the saved row. Last, it honours a
    * pending auto-play once both the playlist and the service exist.
    */
   private void refreshAudioListAdapter() {
      if(this.recyclerView == null) {
         return;
      }

      // The adapter is created once and reused, so the row layout and listeners are set only here.
      if(this.recyclerView.getAdapter() == null) {
         AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio602430);
         this.recyclerView.setAdapter(adapter);
      } else {
         AudioListAdapter audioAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
         if(audioAdapter != null) {
            audioAdapter.setPlaylist(this.playlist);
         }
      }

      // The scroll position is restored on every refresh, including after a load or expansion
      // broadcast.
      this.restoreListPosition();
      // Auto-play waits until both exist. The other path, onServiceConnected, handles it if the
      // service arrives later.
      if(this.playlist == null || this.audioService == null) {
         return;
      }

      boolean sameList;
      if(this.autoPlayTrack >= 0) {
         sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
         // && binds tighter than ||, so this plays when the service is stopped, or when it is
         // paused on a different list. Example: service paused on the same list, so nothing
         // starts, yet autoPlayTrack is still reset below.
         if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
            this.playTrack(this.autoPlayTrack);
         }

         this.autoPlayTrack = -1;
      } else {
         // With no pending request this returns early and leaves the flag as it is.
         if(!this.pendingAutoPlay) {
            return;
         }

         sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
         if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
            this.playTrack(0);
         }
      }

      this.pendingAutoPlay = false;
   }

   /**
    * Plays the tapped row.
    */
   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as -1 for a row no longer bound, are ignored.
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventKey();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Positions our playlist first, so the service receives it already at the requested index.
    * Nothing is sent unless the adapter returns an item for that position and a service reference
    * exists. The index is still set on the playlist in that case.
    */
   private void playTrack(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      // recyclerView is assumed non-null here, as onCreate looked it up.
      AudioListAdapter audioAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(audioAdapter != null) {
         item = (AudioItem)audioAdapter.getItem(position);
      } else {
         item = null;
      }

      if(item != null) {
         if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumePending(false);
            // startService keeps the service playing beyond this binding. TRACK_INDEX tells it
            // which row to start.
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.prineRo.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Nulling titleView lets refreshPlayerUi replace the title with the new now-playing
            // text.
            this.titleView = null;
            // If the connection was lost, this binds again with the play intent.
            // onServiceConnected then refreshes the UI instead of this call.
            if(!this.serviceBound) {
               this.bindRequested = true;
               this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
               this.refreshPlayerUi();
            }
         }
      }
   }

   /**
    * A named preferences file that holds only the shuffle and repeat modes. The list position
    * lives in getPreferences instead.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.prineRo.AudioActivity", 0);
   }

   /**
    * Applies the mode to the service, the playlist and the indicator, then stores it with a
    * synchronous commit. A null or empty message shows no toast.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Sets the mode on our playlist and on the service's, shuffling when SHUFFLE is chosen. It then
    * redraws the indicator, stores the mode under "PLAYLIST_MODE" with a synchronous commit, and
    * shows the message if one is given.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      Editor editor;
      // The service's list is shuffled again only when hasSameTracks reports that it differs from
      // ours, or when we have no list. Otherwise the shuffle already applied to ours stands.
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE) {
            boolean reshuffle;
            if(this.playlist != null) {
               reshuffle = !servicePlaylist.hasSameTracks(this.playlist);
            } else {
               reshuffle = true;
            }

            if(reshuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      // The indicator is updated even when neither playlist exists, so the button reflects the
      // stored choice.
      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Menu paths pass null and stay silent. The shuffle button passes a message, which appears
      // as a toast.
      if(message != null) {
         if(message.length() > 0) {
            this.showToast(message);
         }
      }

   }

   /**
    * The saved mode wins. The playlist, then the service, then OFF apply only when
    * getSavedRepeatMode returns null. Since the saved lookup defaults to the name OFF, a missing
    * key yields OFF and not the playlist's own mode.
    */
   private RepeatMode getEffectiveRepeatMode() {
      RepeatMode repeatMode = this.getSavedRepeatMode();
      RepeatMode fallback;
      // Example: preferences unavailable and playlist null, service set to ONE_TRACK, so the
      // result is ONE_TRACK. With no service either, the result is OFF.
      if(repeatMode == null) {
         if(this.playlist != null) {
            fallback = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            fallback = this.audioService.getRepeatMode();
         } else {
            fallback = RepeatMode.OFF;
         }

         repeatMode = fallback;
      }

      return repeatMode;
   }

   private ShuffleMode getEffectiveShuffleMode() {
      ShuffleMode shuffleMode = this.getSavedShuffleMode();
      ShuffleMode fallback;
      if(shuffleMode == null) {
         if(this.playlist != null) {
            fallback = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            fallback = this.audioService.getShuffleMode();
         } else {
            fallback = ShuffleMode.SEQUENTIAL;
         }

         shuffleMode = fallback;
      }

      return shuffleMode;
   }

   /**
    * Stored values must be RepeatMode constant names, because valueOf throws
    * IllegalArgumentException for any other string. A missing key reads as OFF.
    */
   private RepeatMode getSavedRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      RepeatMode repeatMode;
      if(prefs != null) {
         repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      } else {
         repeatMode = null;
      }

      return repeatMode;
   }

   /**
    * Mirrors the repeat lookup: a missing key reads as SEQUENTIAL, and any stored value must be a
    * ShuffleMode constant name.
    */
   private ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      ShuffleMode shuffleMode;
      if(prefs != null) {
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      } else {
         shuffleMode = null;
      }

      return shuffleMode;
   }

   /**
    * Reads "listIndex" from this activity's private preferences and scrolls there. A missing value
    * scrolls to the top (0).
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row so restoreListPosition can return to it. The playlist's
    * state name and current index are written beside it. commit writes synchronously because this
    * runs from onPause.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         // This returns -1 when no row is fully visible, such as an empty list, and that is stored
         // as 0.
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.state.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * The refresh item is kept only for expandable lists, and a progress request made before the
    * menu existed is applied here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When shown, the share item is always placed on the toolbar with the share icon. Otherwise
      // it is removed from the menu.
      if(this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefreshAction is set. Keeping a reference lets
      // showRefreshAction and hideRefreshAction expand and collapse it.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs each time the menu opens, so the checked shuffle and repeat entries follow the current
    * effective modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
            int checkedId;
            // Any mode other than SEQUENTIAL checks the "on" entry.
            if(shuffleMode == ShuffleMode.SEQUENTIAL) {
               checkedId = R.id.shuffle_mode_off;
            } else {
               checkedId = R.id.shuffle_mode_on;
            }

            item = subMenu.findItem(checkedId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            RepeatMode repeatMode = this.getEffectiveRepeatMode();
            byte repeatIndex;
            // Maps the mode to an index, then to a menu id. Example: ONE_TRACK gives 1 and checks
            // repeat_mode_single. An unknown mode falls back to 0, which is off.
            switch(repeatMode) {
            case ONE_TRACK:
               repeatIndex = 1;
               break;
            case ALL_TRACKS:
               repeatIndex = 2;
               break;
            default:
               repeatIndex = 0;
            }

            int checkedId;
            if(repeatIndex == 0) {
               checkedId = R.id.repeat_mode_off;
            } else if(repeatIndex == 1) {
               checkedId = R.id.repeat_mode_single;
            } else if(repeatIndex == 2) {
               checkedId = R.id.repeat_mode_all;
            } else {
               checkedId = R.id.repeat_mode_off;
            }

            item = subMenu.findItem(checkedId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Each case reports whether it handled the item. Anything unhandled goes to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      // Always shows the no_current_track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, 1).show();
         handled = true;
         break;
      // The scroll position is saved before a new expansion replaces the list, so
      // refreshAudioListAdapter can restore it.
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getEventKey();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // The repeat entries act only with a playlist. Otherwise handled stays false and the
      // superclass gets the item.
      case R.id.repeat_mode_all:
         handled = false;
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         handled = false;
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         handled = false;
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
            handled = true;
         }
         break;
      // With a prepared service, the text is the listening_to string around the now-playing text,
      // unless that text is empty or equals no_track. The item URL is then appended when
      // shouldShareUrl allows. Without a prepared service, the playlist's current item goes
      // through buildShareText.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlayingText = this.audioService.getNowPlayingText();
            if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.shouldShareUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildShareText(this.playlist.getCurrentItem());
         }

         String shareText = text;
         // Example: nothing to share, so the text becomes listening_to with the app label chosen
         // by themeIndex.
         if(text.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.themeIndex)});
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String)null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(ShuffleMode.SHUFFLE, (String)null);
         handled = false;
         break;
      // Sends the stop action only when a service reference exists, but the item counts as handled
      // either way.
      case R.id.stop:
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         handled = true;
         break;
      default:
         handled = false;
      }

      // Items with handled false fall through to the superclass.
      return handled?true:super.onOptionsItemSelected(item);
   }

   /**
    * Compares playlist identity with isSameAs, not playback state. Many UI updates check it so
    * that a list started by another screen does not drive this one.
    */
   private boolean isPlayingThisPlaylist() {
      boolean playing;
      if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Adds one entry per enabled action, each with the row position as its item id and the action
    * as its group. onContextItemSelected recovers the track from the id and the action from the
    * group. An invalid index adds nothing.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null) {
         // A null item still gets the sound and share entries under a generic header, but no
         // track-info entry.
         if(this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, as checked by
            // hasCellularPhone.
            if(this.ringtoneEnabled && this.hasCellularPhone()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
         }
      }

   }

   /**
    * The item id carries the row index, and the group id picks the action. An id of -1 has no row
    * and goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Track info stores the item and shows progress dialog 3. onPrepareDialog then starts the
      // lookup.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               this.pendingItem = audioItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      Intent intent = null;
      // Groups 1 to 3 first check the system write-settings permission. If it is granted, they go
      // on to the storage permission; otherwise the user is sent to grant write settings.
      switch(groupId) {
      case 1:
         if(this.ringtoneEnabled) {
            if(this.canWriteSettings()) {
               this.requestRingtonePermission(1, itemId);
               break;
            }

            this.requestWriteSettings(1, itemId);
         }
         break;
      case 2:
         if(this.notificationEnabled) {
            if(this.canWriteSettings()) {
               this.requestRingtonePermission(2, itemId);
               break;
            }

            this.requestWriteSettings(2, itemId);
         }
         break;
      case 3:
         if(this.alarmEnabled) {
            if(this.canWriteSettings()) {
               this.requestRingtonePermission(3, itemId);
               break;
            }

            this.requestWriteSettings(3, itemId);
         }
         break;
      // Shares a single row. When buildShareText gives empty text, the app label is used instead.
      case 4:
         if(this.shareEnabled) {
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if(audioItem != null) {
                  String shareText = this.buildShareText(audioItem);
                  if(shareText.length() == 0) {
                     shareText = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.themeIndex)});
                  }

                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }

            if(intent != null) {
               this.startActivity(intent);
            }
         }
         break;
      // Download then play. Only remote items that are not live streams qualify. The play intent
      // is wrapped in a PendingIntent that the cache starts after the download finishes. It
      // carries the playlist id, the manager's action prefix, an optional title and a second
      // PendingIntent that reloads the playlist file.
      case 11: {
         if(this.playlist == null) {
            break;
         }

         AudioItem audioItem = this.playlist.getItem(itemId);
         if(audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
            break;
         }

         // Each PendingIntent gets its own request code from RequestCodes.next, so the load and
         // play intents are not merged into one PendingIntent by the system.
         int requestCode = RequestCodes.next();
         String title = audioItem.title;
         intent = new Intent("com.prineRo.audio.action.PLAY", (Uri)null, this, AudioService.class);
         intent.putExtra("com.prineRo.extra.TRACK_INDEX", itemId);
         intent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
         if(this.playlist != null) {
            intent.putExtra("com.prineRo.extra.PLAYLIST_ID", this.playlist.id);
         }

         intent.putExtra("com.prineRo.extra.PLAYLIST_MANAGER_PREFIX", Audio602430_PlaylistManager.getActionPrefix());
         if(title != null && !title.isEmpty()) {
            intent.putExtra("com.prineRo.extra.TITLE", title);
         }

         Intent loadIntent = Audio602430_PlaylistManager.createLoadIntent(this, "Audio602430_playlist.json");
         intent.putExtra("com.prineRo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
         // flags 0 returns an existing or new PendingIntent. A null result is reported with a
         // toast and nothing is downloaded.
         PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
         if(pendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            break;
         }

         // With the cache service bound, the download is requested directly. Otherwise a DOWNLOAD
         // intent with AUTOPLAY true starts the service, carrying the same play PendingIntent.
         if(this.cacheService != null) {
            this.cacheService.download(audioItem.url, false, true, pendingIntent);
         } else {
            Intent downloadIntent = new Intent("com.prineRo.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
            downloadIntent.putExtra("com.prineRo.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.prineRo.extra.AUTOPLAY_INTENT", pendingIntent);
            this.startService(downloadIntent);
         }

         getEventKey();
         this.getActivityTitleForAnalytics();
         break;
      }
      // Downloads without auto-play, under the same remote and non-live rules as the previous
      // group.
      case 12: {
         if(this.playlist == null) {
            break;
         }

         AudioItem audioItem = this.playlist.getItem(itemId);
         if(audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
            break;
         }

         if(this.cacheService != null) {
            this.cacheService.requestDownload(audioItem.url);
         } else {
            intent = new Intent("com.prineRo.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.prineRo.extra.AUTOPLAY", false);
            this.startService(intent);
         }
         break;
      }
      // Cancelling needs a bound cache service and does nothing without one.
      case 13:
         if(this.playlist != null && this.cacheService != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               this.cacheService.cancelDownload(audioItem.url);
            }
         }
         break;
      case 14:
         this.playTrack(itemId);
         getEventKey();
         this.getActivityTitleForAnalytics();
         break;
      case 15:
         this.playTrack(itemId);
         getEventKey();
         this.getActivityTitleForAnalytics();
         break;
      // Pausing acts only when our list is the service's and the row is its current track, so
      // other rows leave playback alone.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.retryCount = 0;
            this.audioService.setResumePending(false);
            intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.retryCount = 0;
            this.audioService.setResumePending(false);
            intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }
         break;
      // Rewinds the current track to 0 and zeroes its stored size in the cache. For any other row,
      // only the size is zeroed, which needs a bound cache service. Rows are redrawn only if
      // something changed.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.retryCount = 0;
               this.audioService.setResumePending(false);
               this.audioService.seekTo(0);
               if(this.cacheService != null) {
                  this.cacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
               }

               changed = true;
            } else if(this.cacheService != null) {
               this.cacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the cached copy directly when bound, or through a DELETE intent otherwise.
      case 19:
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               if(this.cacheService != null) {
                  this.cacheService.deleteCache(audioItem.url);
               } else {
                  intent = new Intent("com.prineRo.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.prineRo.extra.FROM_URI", audioItem.url);
                  this.startService(intent);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      // Every listed group reports the item as handled, even when its checks led to no action.
      return true;
   }

   /**
    * Remembers the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
    * sound. Menu types 1, 2 and 3 become sound types 1, 2 and 4 for setSoundFromPlaylist.
    */
   private void requestRingtonePermission(int type, int index) {
      this.pendingRequestType = type;
      this.pendingRequestValue = index;
      // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
      // missing.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // If the system says a rationale is due, a dialog explains first. The request is made
         // only after the positive button.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // -2 is the negative button and -1 the positive one. Only the positive button
                  // keeps the pending fields, so the result callback can use them.
                  switch(which) {
                  case -2:
                     Audio602430.this.pendingRequestType = -1;
                     Audio602430.this.pendingRequestValue = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Audio602430.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio602430.this.pendingRequestType);
                     return;
                  default:
                     Audio602430.this.pendingRequestType = -1;
                     Audio602430.this.pendingRequestValue = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio602430.this.pendingRequestType = -1;
                  Audio602430.this.pendingRequestValue = -1;
               }
            });
            return;
         }

         // The type is the request code, so onRequestPermissionsResult knows which sound was asked
         // for.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }

      // The permission is already held: 1 maps to ringtone (1), 2 to notification (2) and 3 to
      // alarm (4). The pending fields are then cleared.
      switch(type) {
      case 1:
         this.setSoundFromPlaylist(index, 1);
         break;
      case 2:
         this.setSoundFromPlaylist(index, 2);
         break;
      case 3:
         this.setSoundFromPlaylist(index, 4);
      }

      this.pendingRequestType = -1;
      this.pendingRequestValue = -1;
   }

   /**
    * Both buttons share one listener, which tells them apart by the `which` value.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener okayListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okayListener).setNegativeButton(android.R.string.cancel, okayListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The request codes 1 to 3 are the sound types that requestRingtonePermission passed.
    * grantResults can be empty when the request was interrupted, and nothing is set then. The
    * pending fields are cleared after any code, including ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setSoundFromPlaylist(this.pendingRequestValue, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setSoundFromPlaylist(this.pendingRequestValue, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setSoundFromPlaylist(this.pendingRequestValue, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestType = -1;
      this.pendingRequestValue = -1;
   }

   /**
    * Stores the pending request and asks the user to grant write settings. The positive button
    * opens the system screen for package "com.prineRo" with request code 50, and onActivityResult
    * continues from there.
    */
   private void requestWriteSettings(int type, int index) {
      this.pendingRequestType = type;
      this.pendingRequestValue = index;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio602430.this.pendingRequestType = -1;
               Audio602430.this.pendingRequestValue = -1;
               break;
            case -1:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.prineRo"));
               Audio602430.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio602430.this.pendingRequestType = -1;
               Audio602430.this.pendingRequestValue = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio602430.this.pendingRequestType = -1;
            Audio602430.this.pendingRequestValue = -1;
         }
      });
   }

   /**
    * Before Android M (API 23), write settings is granted at install, so this reports true.
    */
   private boolean canWriteSettings() {
      int sdkInt = Build.VERSION.SDK_INT;
      boolean canWrite = true;
      if(sdkInt >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Runs when a lookup has a result, and directly with ItemResult.empty() for a live stream whose
    * URL matches lastBadHtml. The task and item are cleared at once, and the dialog work is posted
    * to the handler so it runs on the UI thread.
    */
   void loadTrackInfo(final AudioItem item, final ItemResult result) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio602430.this.removeDialog(3);
               // Example: item "Radio", song "Tune", server status 1, so the title is "Radio", two
               // line separators, then "Tune", and the stream section opens with the online
               // string. A null or empty result gives only the item title and an empty stream
               // section, which hides it.
               if(result != null && result != ItemResult.empty()) {
                  String eol = System.getProperty("line.separator");
                  if(result.getSongTitle().length() > 0) {
                     Audio602430.this.trackTitle = item.title + eol + eol + result.getSongTitle();
                  } else {
                     Audio602430.this.trackTitle = item.title;
                  }

                  StringBuilder shoutcastInfo = new StringBuilder();
                  String status;
                  // Any non-zero serverStatus counts as online.
                  if(result.serverStatus != 0) {
                     status = Audio602430.this.getString(R.string.metadata_status_online);
                  } else {
                     status = Audio602430.this.getString(R.string.metadata_status_offline);
                  }

                  shoutcastInfo.append(status).append(eol).append(Audio602430.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners)})).append(eol).append(Audio602430.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(eol).append(Audio602430.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(eol).append(Audio602430.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
                  Audio602430.this.trackShoutcast = shoutcastInfo.toString();
               } else {
                  Audio602430.this.trackTitle = item.title;
                  Audio602430.this.trackShoutcast = "";
               }

               // Artist, album and year are blanked here, so those dialog sections stay hidden.
               // The description comes from the item.
               Audio602430.this.trackArtist = "";
               Audio602430.this.trackAlbum = "";
               Audio602430.this.trackYear = "";
               Audio602430.this.trackDescription = item.description;
               Audio602430.this.trackInfoScrollY = 0;
               Audio602430.this.showingTrackInfo = true;
               Audio602430.this.showDialog(2);
               Audio602430.this.isNewTrack(item.url);
            }
         });
      }

   }

   /**
    * True for a non-null URL that differs from lastBadHtml. A null URL gives false.
    */
   private boolean isNewTrack(String url) {
      boolean isNew;
      if(url != null && !url.equals(this.lastBadHtml)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

    /**
     * Managed dialogs: 2 is track info and 3 is the lookup progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio602430.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio602430.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, but only when one is running.
                // removeDialog discards the cached dialog, so the next showDialog(3) builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio602430.this.trackInfoTask != null) {
                            Audio602430.this.trackInfoTask.cancel(true);
                            Audio602430.this.trackInfoTask = null;
                            Audio602430.this.pendingItem = null;
                            Audio602430.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation. For 2 it fills
     * the sections; for 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View text = this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    TextView textView = (TextView) text;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = this.trackInfoView.findViewById(R.id.artist_text);
                // An empty section hides its heading, divider and text together.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved offset is reapplied only when the description section is
                        // shown. Posting delays the scroll until the text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio602430.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams with a new URL are looked up over the network through ItemCallbacks.
            // Live streams whose URL matches lastBadHtml get empty info at once. Assets are read
            // through their file descriptor, and any other item through its URL.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrack(item.url)) {
                        this.pendingItem = item;
                        ItemLookup.ItemCallback shoutcastListener = new Audio602430_TrackInfoItemCallback(this, item);
                        ItemCallbacks shoutcastTask = new ItemCallbacks(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    loadTrackInfo(item, ItemResult.empty());
                    return;
                }
                this.pendingItem = item;
                DialogCallback infoListener = new Audio602430_TrackInfoDialogCallback(this, item);
                // An asset is opened from the APK through getAssets().openFd.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.url;
                        // Restored before the playlist arrives, the dialog takes the manager's
                        // playlist.
                        Playlist source = this.playlist != null ? this.playlist : Audio602430_PlaylistManager.getCurrentPlaylist();
                        String folder = source != null ? source.folder : null;
                        // Example: folder "music" and URL "a.mp3" open "music/a.mp3". A null or
                        // empty folder opens the URL as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and a runnable is
                        // posted to show the info dialog for the item without a lookup.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio602430_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                UrlTrackInfoTask remoteInfoTask = new UrlTrackInfoTask(infoListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, such as a restore after the lookup ended, both dialogs are
            // removed. Posting lets showDialog finish before the dialogs go away.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio602430.this.removeDialog(3);
                        Audio602430.this.showingTrackInfo = false;
                        Audio602430.this.removeDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; the
     * permission is checked again instead. If it is granted, the remembered request continues to
     * the storage check. If not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestValue != -1) {
                    requestRingtonePermission(this.pendingRequestType, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * having a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * type is 1, 2 or 4, as getRingtoneTypeLabel accepts. The checks run in order: storage
     * mounted, playlist present, valid index and item, not a live stream, and a phone radio for
     * ringtones. Only then does SetRingtoneService get the item, its folder and the type.
     */
    private void setSoundFromPlaylist(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream cannot be set as a sound, and the toast names the requested
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(type)}), 1).show();
                        return;
                    } else if (!hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.prineRo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(type)}), 1).show();
    }

    /**
     * Accepts 1, 2 and 4 only. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)", listing only non-empty parts, and appends the URL when
     * shouldShareUrl allows. Example: title "Song", artist "A", no album, year "1999", so the text
     * is "Song (A, 1999)". With no title the URL alone is used. The result is always wrapped in
     * the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = text != null && text.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + text;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                text = title;
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * play, pause and stop go to the service as actions. previous and next go to the service when
     * it plays our list, and otherwise only move our playlist's index. The shuffle button toggles,
     * and the repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
     * toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands the service our playlist at its current index, or index 0 without a
                // playlist, and resets its retry count.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.prineRo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, moving our own index and redrawing
                // the rows only changes the highlighted track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request, so a later menu build shows no spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop nulls it. Without a service,
     * or when the service holds another list, everything resets to idle. Otherwise the bar takes
     * the track's duration, position and listener, and the buttons follow the service's playing
     * state.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The idle state is a disabled bar at 0, the play button shown, 0:00 in both labels,
            // the no_track status and no blink. The rows are redrawn so no row stays highlighted.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The now-playing text replaces the title only when the title view was just
                // re-looked-up or the status is null or no_track. Other text on the title line
                // stays in place.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setStatusText(this.audioService.getNowPlayingText());
                }
                // A position or duration of -1 shows 0:00.
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second poller, which stops by itself when playback ends.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek, and only when the
            // service plays our list. The label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                    if (isUser && Audio602430.this.audioService != null) {
                        if (Audio602430.this.isPlayingThisPlaylist()) {
                            Audio602430.this.audioService.seekTo(progress);
                        }
                        Audio602430.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Starts a LOAD request for "Audio602430_playlist.json" with the given maximum age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and
     * the latter starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.prineRo.Audio602430.PlaylistManager.action.LOAD", null, this, Audio602430_PlaylistManager.class);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", "Audio602430_playlist.json");
        intent.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.prineRo.Audio602430.PlaylistManager.action.SAVE", null, this, Audio602430_PlaylistManager.class);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", "Audio602430_playlist.json");
        // The intent carries only the file name, so the list to save is published through
        // setCurrentPlaylist first.
        Audio602430_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * holds our list. 8 is GONE and 0 is VISIBLE, so the hidden button takes no space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and use the unselected color. SHUFFLE keeps
     * the current icon and uses the selected color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.unselectedColor, Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(this.selectedColor, Mode.SRC_IN);
                    return;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.unselectedColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the unselected color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the selected color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.unselectedColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.selectedColor, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(this.selectedColor, Mode.SRC_IN);
                    return;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.unselectedColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

   /**
    * Null or empty text shows nothing. The Toast is created once with duration 0 (short) and its
    * text set on each call.
    */
   private void showToast(String text) {
      if(text != null) {
         if(text.length() > 0) {
            if(this.toast == null) {
               this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
               this.toast.setText(text);
               this.toast.show();
            }
         }
      }
   }

   /**
    * The label is looked up once and cached. A missing view makes the call do nothing.
    */
   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * The text is stored even when the title view is missing, so it can be saved and restored with
    * the instance state.
    */
   private void setStatusText(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Runs only when the time label exists. The label is forced visible, so stopping in the middle
    * of a blink never leaves it hidden.
    */
   private void stopTimeBlink() {
      if(this.blinkTimer != null) {
         if(this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
         }
      }
   }

   /**
    * True only with a bound cache service and a non-empty path, when the file that getItemPath
    * maps the URL to exists on disk.
    */
   private boolean cacheFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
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
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.prineRo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.prineRo.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service holds our playlist. State changes update the
    * buttons, the seek bar and the blink, and redraw the rows. Position, now-playing text and
    * error broadcasts update the bar and the title line.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio602430.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.prineRo.broadcast.STATE_CHANGED".equals(action)) {
            String playerState = intent.getStringExtra("com.prineRo.extra.STATE");
            intent.getIntExtra("com.prineRo.extra.PLAYER_TYPE", 0);
            // The STATE extra must name an AudioService.State constant, because valueOf throws for
            // any other string.
            switch(AudioService.State.valueOf(playerState)) {
            // Preparing already shows the pause button and resets the bar and label to 0.
            case Preparing:
               if(Audio602430.this.audioService != null) {
                  Audio602430.this.setStatusText(Audio602430.this.audioService.getNowPlayingText());
               }

               Audio602430.this.updatePlayPauseButtons(true);
               Audio602430.this.stopTimeBlink();
               if(Audio602430.this.seekBar != null) {
                  Audio602430.this.seekBar.setProgress(0);
               }

               Audio602430.this.setCurrentTimeText("0:00");
               break;
            // The bar is looked up again if onStop cleared it. The title is blanked unless it
            // already shows no_track.
            case Stopped:
               if(Audio602430.this.seekBar == null) {
                  Audio602430.this.seekBar = (SeekBar)Audio602430.this.findViewById(R.id.seekbar);
               }

               if(Audio602430.this.seekBar != null) {
                  Audio602430.this.seekBar.setProgress(0);
               }

               Audio602430.this.setCurrentTimeText("0:00");
               Audio602430.this.updatePlayPauseButtons(false);
               Audio602430.this.stopTimeBlink();
               if(Audio602430.this.statusText != null) {
                  if(!Audio602430.this.statusText.equals(Audio602430.this.getString(R.string.no_track))) {
                     Audio602430.this.setStatusText("");
                  }
               }
               break;
            case Playing:
               Audio602430.this.refreshPlayerUi();
               Audio602430.this.updatePlayPauseButtons(true);
               Audio602430.this.stopTimeBlink();
               break;
            // Paused keeps the position and starts the blink. The poller stops by itself because
            // the service is no longer playing.
            case Paused:
               Audio602430.this.updatePlayPauseButtons(false);
               if(Audio602430.this.blinkTimer != null) {
                  Audio602430.this.blinkTimer.start();
               }
               break;
            default:
               break;
            }

            // Every state change redraws the rows, so the highlighted track follows playback.
            RecyclerView.Adapter adapter = Audio602430.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.prineRo.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio602430.this.seekBar != null) {
               int position = intent.getIntExtra("com.prineRo.extra.SEEK_POSITION", 0);
               Audio602430.this.seekBar.setProgress(position);
               Audio602430.this.setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if("com.prineRo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text becomes no_track. Non-empty text that arrives while the service is
            // stopped and the title is not no_track is replaced by an empty title.
            String nowPlayingText = intent.getStringExtra("com.prineRo.extra.NOW_PLAYING_TEXT");
            if(nowPlayingText != null && nowPlayingText.length() != 0) {
               if(Audio602430.this.audioService != null && Audio602430.this.audioService.getState() == AudioService.State.Stopped && Audio602430.this.statusText != null && !Audio602430.this.statusText.equals(Audio602430.this.getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = Audio602430.this.getString(R.string.no_track);
            }

            Audio602430.this.setStatusText(nowPlayingText);
         } else if(!"com.prineRo.broadcast.TRACK_CHANGED".equals(action) && "com.prineRo.broadcast.ERROR".equals(action)) {
            // An error broadcast without a message leaves the title unchanged.
            String errorMsg = intent.getStringExtra("com.prineRo.extra.ERROR_MESSAGE");
            if(errorMsg != null) {
               Audio602430.this.setStatusText(errorMsg);
            }
         }

      }
   }

   /**
    * Reacts to the manager's results. A loaded or expanded list replaces ours, is reconciled with
    * the service and drives the list and indicators. A list that fails to load triggers an
    * expansion. An expansion error hides the spinner, and other errors and saves are ignored.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            Playlist loaded;
            boolean handToService;
            String action = intent.getAction();
            // handToService decides whether the service gets the loaded list, and it is computed
            // against the playlist held before the swap below. It is false when no service is
            // bound, or when the service already holds a different list, so a list the service is
            // busy with is not replaced. A service with no playlist counts as true.
            if ("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                handToService = true;
                if (Audio602430.this.audioService == null || Audio602430.this.audioService.getPlaylist() != null && !Audio602430.this.audioService.getPlaylist().isSameAs(Audio602430.this.playlist)) {
                    handToService = false;
                }
                // The effective modes are read before the swap and applied to the new list, so a
                // reload keeps the user's shuffle and repeat choice.
                RepeatMode repeatMode = Audio602430.this.getEffectiveRepeatMode();
                ShuffleMode shuffleMode = Audio602430.this.getEffectiveShuffleMode();
                loaded = Audio602430_PlaylistManager.getCurrentPlaylist();
                // If the manager has no current playlist, the broadcast changes nothing.
                if (loaded != null) {
                    Audio602430.this.playlist = loaded;
                    Audio602430.this.playlist.repeatMode = repeatMode;
                    Audio602430.this.playlist.shuffleMode = shuffleMode;
                    Audio602430.this.adoptPlaylist(Audio602430.this.playlist);
                    Audio602430.this.refreshAudioListAdapter();
                    Audio602430.this.updateShuffleIndicator(Audio602430.this.getEffectiveShuffleMode());
                    Audio602430.this.updateRepeatIndicator(Audio602430.this.getEffectiveRepeatMode());
                    // A freshly loaded list is saved again right away. The expanded branch leaves
                    // saving to the manager's SAVE_AFTER_EXPANDING request.
                    Audio602430.this.savePlaylist();
                    if (handToService) {
                        Audio602430.this.audioService.setPlaylist(Audio602430.this.playlist);
                        Audio602430.this.audioService.retryCount = 0;
                    }
                    Audio602430.this.refreshPlayerUi();
                    if (Audio602430.this.audioService != null) {
                        if (Audio602430.this.isPlayingThisPlaylist()) {
                            if (Audio602430.this.audioService.getState() == AudioService.State.Paused) {
                                if (Audio602430.this.blinkTimer != null) {
                                    Audio602430.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from the resource arrays.
                Audio602430.this.expandPlaylist();
            } else if ("com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                handToService = true;
                if (Audio602430.this.audioService == null || Audio602430.this.audioService.getPlaylist() != null && !Audio602430.this.audioService.getPlaylist().isSameAs(Audio602430.this.playlist)) {
                    handToService = false;
                }
                RepeatMode repeatMode = Audio602430.this.getEffectiveRepeatMode();
                ShuffleMode shuffleMode = Audio602430.this.getEffectiveShuffleMode();
                loaded = Audio602430_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio602430.this.playlist = loaded;
                    Audio602430.this.playlist.repeatMode = repeatMode;
                    Audio602430.this.playlist.shuffleMode = shuffleMode;
                    Audio602430.this.adoptPlaylist(Audio602430.this.playlist);
                    Audio602430.this.refreshAudioListAdapter();
                    Audio602430.this.updateShuffleIndicator(Audio602430.this.getEffectiveShuffleMode());
                    Audio602430.this.updateRepeatIndicator(Audio602430.this.getEffectiveRepeatMode());
                    if (handToService) {
                        Audio602430.this.audioService.setPlaylist(Audio602430.this.playlist);
                        Audio602430.this.audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                Audio602430.this.hideRefreshAction();
            } else if (!"com.prineRo.Audio602430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prineRo.Audio602430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a STATUS extra are ignored. A present value must name a
                // PlaylistStatus constant for valueOf.
                String statusName = intent.getStringExtra("com.prineRo.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                status = PlaylistStatus.valueOf(statusName);
                // Only ERROR_EXPANDING changes the UI. Load and save errors are ignored.
                switch (status) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        Audio602430.this.hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

   /**
    * Needs both a service and a playlist. A service without a list just receives ours. If the
    * service's list is isSameAs ours but does not match it, our current index is aligned with the
    * service's current item. If the lists differ, the method returns and the service keeps its
    * own. Each remaining case copies the service state into ours and hands ours to the service.
    */
   private void adoptPlaylist(Playlist playlist) {
      if(this.audioService != null && playlist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            // Playlist.resetCache runs before matches and isSameAs compare the two lists.
            Playlist.resetCache();
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(playlist)) {
                  return;
               }

               // The service's index is kept when its item equals the service's current item.
               // Otherwise the item is searched in the new list, by identity first and then by
               // URL. Example: index -1 and the current item's URL found at row 5, so our index
               // becomes 5.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem audioItem = this.audioService.getCurrentItem();
                  if(audioItem != null) {
                     index = playlist.indexOf(audioItem);
                     if(index == -1) {
                        index = playlist.indexOfUrl(audioItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            // Copying the state makes the new list report Playing or Paused like the one it
            // replaces.
            playlist.state = this.audioService.getState();
         }

         this.audioService.setPlaylist(playlist);
         this.audioService.retryCount = 0;
      }

   }

   /**
    * Reconciles cache entries with the files on disk and with the player, off the UI thread.
    * doInBackground returns whether any entry changed. onPostExecute redraws the rows only for a
    * pass that was not cancelled and found a change.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio602430 activity;

      @Override
      protected final void onPostExecute(Object result) {
         // The result is the Boolean returned by doInBackground.
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object ... params) {
         // Runs only with a playlist and a bound cache service. Otherwise it reports no change.
         Playlist playlist = this.activity.playlist;
         boolean setChanged = false;
         if(playlist != null && this.activity.cacheService != null) {
            // QUEUED downloads are requested only when NetworkUtils.isNetworkUnmetered returns
            // true.
            boolean isNetworkAvailable = NetworkUtils.isNetworkUnmetered();
            if(this.activity.audioService != null) {
               boolean sameAsServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays another list, isCurrentItem compares with
               // AudioItem.empty(). sameAsServicePlaylist also guards every use of isCurrentItem
               // below.
               AudioItem currentItem = sameAsServicePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int size = this.activity.playlist.size();
               setChanged = false;

               // isCancelled is checked before each row, so cancel(true) from onStop ends the pass
               // between rows.
               for(int i = 0; i < size && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String filePath = item.url;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     // Rows without a cache entry skip the file and queue checks, but the current
                     // row is still marked below.
                     if(this.activity.cacheService.containsItem(filePath)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(filePath);
                        // A kept item keeps its flag only while its cache file is present.
                        // Otherwise the flag is cleared.
                        if(cacheItem.cached) {
                           if(!this.activity.cacheFileExists(filePath)) {
                              this.activity.cacheService.setItemFlag(filePath, false);
                              setChanged = true;
                           }
                        } else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
                           if(this.activity.cacheFileExists(filePath)) {
                              this.activity.cacheService.setItemFlag(filePath, true);
                           } else {
                              this.activity.cacheService.setItemState(filePath, CacheItem.Status.NONE);
                           }

                           setChanged = true;
                        }

                        CacheItem.Status state = cacheItem.state;
                        // A queued remote item that is not a live stream is requested again here.
                        if(isNetworkAvailable && state == CacheItem.Status.QUEUED) {
                           if(item.isRemote() && !item.type.isLiveStream()) {
                              this.activity.cacheService.requestDownload(item.url);
                           }
                        } else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!sameAsServicePlaylist || !isCurrentItem)) {
                           this.activity.cacheService.setItemState(filePath, CacheItem.Status.STOPPED);
                           setChanged = true;
                        }
                     }

                     // The current row becomes STREAMING or PLAYING while the service plays,
                     // depending on isStreaming, and PAUSED while paused. Any other service state
                     // leaves the row unchanged.
                     if(sameAsServicePlaylist && isCurrentItem) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemState(filePath, CacheItem.Status.STREAMING);
                           } else {
                              this.activity.cacheService.setItemState(filePath, CacheItem.Status.PLAYING);
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           this.activity.cacheService.setItemState(filePath, CacheItem.Status.PAUSED);
                        }

                        setChanged = true;
                     }
                  }
               }
            } else {
               // With no service, only the cached flag and DOWNLOADED entries are checked.
               // Playback states and queued downloads are left as they are.
               int size = this.activity.playlist.size();
               setChanged = false;

               for(int i = 0; i < size && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String filePath = item.url;
                     if(this.activity.cacheService.containsItem(filePath)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(filePath);
                        // A flagged entry whose file still exists needs no change. If its file is
                        // gone, the flag is cleared.
                        if(cacheItem.cached) {
                           if(this.activity.cacheFileExists(filePath)) {
                              continue;
                           }

                           this.activity.cacheService.setItemFlag(filePath, false);
                        } else {
                           // Only DOWNLOADED entries are checked here, and both outcomes count as
                           // a change.
                           if(cacheItem.state != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }

                           if(this.activity.cacheFileExists(filePath)) {
                              this.activity.cacheService.setItemFlag(filePath, true);
                           } else {
                              this.activity.cacheService.setItemState(filePath, CacheItem.Status.NONE);
                           }
                        }

                        setChanged = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService possibleService = this.activity.cacheService;
         }

         return setChanged;
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
