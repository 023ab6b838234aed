package com.prineRo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that handles running individual asynchronous tasks
 * for loading and saving playlists (including expanding playlists).
 * <p>
 * Whenever the service has loaded or expanded a playlist, it keeps it as the
 * current playlist and broadcasts its ID to any local listeners.  A broadcast
 * receiver MUST register for the appropriate broadcasts prior to calling the
 * service in order to receive the broadcast.
 */
public class Audio602435_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this instance, which IntentService destroys whenever its
	 * queue empties.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio602435_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio602435_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio602435_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() { 
		// While saving, the loader holds the playlist being written, so it is left running rather
		// than cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	// CANCEL is handled here on the main thread, before queueing, so it can stop work
	    	// already running in onHandleIntent. The intent is still queued by super and then
	    	// falls through every branch there.
	    	if ("com.prineRo.Audio602435.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    		cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	    	}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.prineRo.Audio602435.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before validation, so even a rejected request moves the
				// stored status.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long uFreshnessMillis = intent.getLongExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, uFreshnessMillis);
				// A cancel flag on the loader or on any expander still held by this instance makes
				// the load report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					Audio602435_PlaylistManager.currentPlaylist = playlist;
					resultIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
					resultIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				} else {
					// set status code (done in loadPlaylist) and inform caller
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries the reason set in loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					resultIntent.putExtra("com.prineRo.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if ("com.prineRo.Audio602435.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio602435_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					// No base playlist has been loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String id = playlist.id;
				Playlist expandedPlaylist;
				// All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray
				// throws Resources.NotFoundException for it.
				int iFiles = intent.getIntExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", 0);
				int iTitles = intent.getIntExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", 0);
				int iDescriptions = intent.getIntExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int iTracks = intent.getIntExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
				// A missing file name passes this test, but savePlaylist then rejects null and
				// broadcasts ERROR_SAVING.
				boolean bSave = !"".equals(fileName) && intent.getBooleanExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] aFiles = resources.getStringArray(iFiles);
							String[] aTitles = resources.getStringArray(iTitles);
							String[] aDescriptions = resources.getStringArray(iDescriptions);
							String[] aTracks = resources.getStringArray(iTracks);
							
							// Carry the description and images of the base playlist
							// over to the expanded playlist.
							expander.description = playlist.description;
							expander.image = playlist.image;
							expander.icon = playlist.icon;
							expander.background = playlist.background;
							expandedPlaylist = expander.expand(aFiles, aTitles, aDescriptions, aTracks).toPlaylist();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				
				if (expander != null && expander.isCancelled()) {
					// Playlist expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Now notify them that playlist expansion is complete
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, as in LOAD. A later EXPAND will expand
						// this result rather than the original base playlist.
						Audio602435_PlaylistManager.currentPlaylist = expandedPlaylist;
						resultIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					if (bSave) {
						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_SAVED or
						// ERROR afterwards as a second broadcast.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);
				}
			} else if ("com.prineRo.Audio602435.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio602435_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
				// With no current playlist this ends in an ERROR_SAVING broadcast.
				savePlaylist(playlist, fileName);
			}
		}
	}
	
	private Playlist loadPlaylist(String fileName, long uFreshnessMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try { 
				// The time is taken before loading, so time spent reading the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long uActualAge = now - loader.timestamp;
					// A negative age (timestamp in the future) counts as stale. Example: with the
					// one-day default of 86400000, a file saved 90000000 ms ago is STALE and null
					// is returned.
					if (uFreshnessMillis <= 0 || ((uActualAge >= 0) && (uActualAge <= uFreshnessMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty name, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}
	
	/**
	 * Update the status field within the service, and persist the new status
	 * to SharedPreferences so it will still be readable after the service instance
	 * has stopped but prior to starting a new instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting lets static readers check progress from another component without binding to
		// the service.
		persistState("STATUS", status);
	}

	private void persistState(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.prineRo.Audio602435.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit() writes synchronously, so the status is on disk before the work that
				// follows.
				edit.commit();
			}
		}
	}
	
	/**
	 * Read the status persisted by the service from SharedPreferences,
	 * or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.prineRo.Audio602435.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name with no matching constant,
			// so renaming a PlaylistStatus constant breaks reading older stored values.
			ret = PlaylistStatus.valueOf(statusString);
		}
		return ret;
	}

	/**
	 * Read the persisted status, returning whether the service is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Read the persisted status, returning whether the service is loading
	 * or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Read the persisted status, returning whether the service is saving
	 * or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent("com.prineRo.Audio602435.PlaylistManager.action.LOAD", null, context, Audio602435_PlaylistManager.class);
		i.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
	    // 0 disables the freshness check, so a file of any age loads.
	    i.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
    /**
	 * Method to broadcast that a new playlist has been saved to local storage.
	 * @param fileName
	 */
	private void sendSavedBroadcast(String fileName) {
		// Now notify them that playlist has been successfully saved
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.prineRo.Audio602435.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(saveIntent);
	}

    /**
	 * Method to broadcast whatever the current status of the playlist manager
	 * is to any registered receivers.
	 * @param fileName optional file name to include
	 * @param playlistId optional playlist ID to include
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.prineRo.Audio602435.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.prineRo.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
		errorIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Prefix for the actions defined in this Intent service.
	 */
	public static String getActionPrefix() {
		// All action and broadcast strings in this class begin with this prefix.
		return "com.prineRo.Audio602435.PlaylistManager.";
	}


}
