/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in shared preferences, so other components can read progress through the static
 * getStatus helpers. The static currentPlaylist is a shared slot: load and expand replace it,
 * while expand and save read it, so those two need a playlist loaded or set beforehand. CANCEL
 * intents are handled in onStartCommand on the main thread, where they set flags and cancel the
 * loader or expander that the worker checks after each step.
 */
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

public class Audio602430_PlaylistManager extends IntentService
{
	// ——————————————————————————————————————————————————————————————————————————————————————————————————————————————————————— //
	// Static                                                                                                                //
	// ——————————————————————————————————————————————————————————————————————————————————————————————————————————————————————— //

	// Intent action prefices.
	static final String PACKAGE_PREFIX = "com.prineRo.";
	/**
	 * Full actions are this prefix plus "action." or "broadcast." plus a name, e.g.
	 * INTENT_ACTION_PREFIX + A_LOAD gives "com.prineRo.Audio602430.PlaylistManager.action.LOAD".
	 */
	static final String ACTION_PREFIX = PACKAGE_PREFIX + "Audio602430.PlaylistManager.";
	static final String INTENT_ACTION_PREFIX = ACTION_PREFIX + "action.";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extras are keyed under PACKAGE_PREFIX + "PlaylistManager.extra.", not under ACTION_PREFIX,
	 * so senders and receivers must both build their keys from this constant.
	 */
	static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";

	// Intent actions (without prefix).
	static final String
		A_LOAD   =   "LOAD",
		A_EXPAND =   "EXPAND",
		A_SAVE   =   "SAVE",
		A_CANCEL =   "CANCEL";

	// Extras (without prefix).
	static final String X_FILENAME        =   "FILENAME";
	/**
	 * Read as a long; LOAD falls back to 86,400,000 ms (24 hours) when absent, and a value of 0 or
	 * less turns the staleness check off.
	 */
	static final String X_MAX_AGE_MILLISECS        =   "MAX_AGE_MILLISECS";
	static final String X_STATUS          =   "STATUS";
	/**
	 * The four *_RES_ID extras name string-array resources and are read with a default of 0, which
	 * names no resource, so EXPAND senders must supply all four.
	 */
	static final String X_FILES_RES_ID    =   "FILES_RES_ID";
	static final String X_TITLES_RES_ID   =   "TITLES_RES_ID";
	static final String X_DESCRIPTIONS_RES_ID =   "DESCRIPTIONS_RES_ID";
	static final String X_TRACK_TYPES_RES_ID  =   "TRACK_TYPES_RES_ID";
	static final String X_PLAYLIST_ID     =   "PLAYLIST_ID";
	/**
	 * Ignored when X_FILENAME is the empty string.
	 */
	static final String X_SAVE_AFTER_EXPANDING =   "SAVE_AFTER_EXPANDING";

	// Broadcast actions (without prefix).
	static final String B_PLAYLIST_LOADED =   "PLAYLIST_LOADED";
	/**
	 * Carries X_STATUS with the status name that explains why nothing was loaded.
	 */
	static final String B_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	static final String B_PLAYLIST_SAVED  =   "PLAYLIST_SAVED";
	static final String B_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	/**
	 * Always carries X_STATUS, plus the filename or playlist id when the failing step knew one.
	 */
	static final String B_ERROR           =   "ERROR";

	// Preferences.
	static final String PREFS_NAME = PACKAGE_PREFIX + "Audio602430.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus constant's name().
	 */
	static final String P_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by other classes, and it
	 * outlives a destroyed service while the process lives.
	 */
	private static Playlist currentPlaylist;

	// ——————————————————————————————————————————————————————————————————————————————————————————————————————————————————————— //
	// Variables                                                                                                             //
	// ——————————————————————————————————————————————————————————————————————————————————————————————————————————————————————— //

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Holds the loader of the latest load or save, since savePlaylist stores its saving loader
	 * here too.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// ——————————————————————————————————————————————————————————————————————————————————————————————————————————————————————— //
	// Methods                                                                                                               //
	// ——————————————————————————————————————————————————————————————————————————————————————————————————————————————————————— //

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio602430_PlaylistManager() {
		super("Audio602430_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// All broadcasts go through this LocalBroadcastManager, so they reach only receivers
		// inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field may hold a saving loader, so nothing is cancelled while the status is
		// SAVING; only a pending or running load is asked to cancel.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// Cancel the loading.
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy with the job it cancels.
		if(intent != null)
		{
			String action = intent.getAction();

			if((INTENT_ACTION_PREFIX + A_CANCEL).equals(action))
			{
				cancelRequested = true;

				if(loader != null)
				{
					// Cancel the loading.
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}

			    if(expander != null)
			    {
			    	expander.cancel();
				}

				// stopSelf() stops the service, and IntentService quits its looper in onDestroy,
				// so intents still queued are never handled.
				stopSelf();
			}
		}

	    // The super call still enqueues the intent, so CANCEL also reaches onHandleIntent, where
	    // it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if((INTENT_ACTION_PREFIX + A_LOAD).equals(action))
			{
				// Status goes to LOADING before the filename is checked, so a bad filename still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + X_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + X_MAX_AGE_MILLISECS, 86400000L);

				if(filename != null && ! "".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loadPlaylist returns, so a playlist finished during a cancel
					// is dropped and currentPlaylist keeps its old value.
					if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// A cancellation was requested.  Forget this load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError reads the status field, so setStatus must come first.
						broadcastError(filename, null);
						return;
					}

					if(playlist != null)
					{
						// The playlist was loaded successfully.
						if(playlist != null)
						{
							// Broadcast a successful load.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + B_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers that call getCurrentPlaylist
							// see the new playlist.
							Audio602430_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PREFIX + X_FILENAME, filename);
							broadcast.putExtra(EXTRA_PREFIX + X_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else
					{
						// Broadcast an unsuccessful load.

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX + B_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_PREFIX + X_STATUS, status.name() );
						broadcast.putExtra(EXTRA_PREFIX + X_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);

					}
				} else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if((INTENT_ACTION_PREFIX + A_EXPAND).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded.
				Playlist playlist = currentPlaylist;

				if(playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + X_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + X_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + X_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + X_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + X_FILENAME);
					boolean saveAfter = intent.getBooleanExtra(EXTRA_PREFIX + X_SAVE_AFTER_EXPANDING, false);
					
					// Only the empty string turns saving off; with a null filename and saveAfter
					// true, savePlaylist rejects it and reports ERROR_SAVING.
					if("".equals(filename))
					{
						saveAfter = false;
					}

					String[] filenames  = null;
					String[] titles  = null;
					String[] descriptions  = null;
					String[] trackTypeStrings = null;

					// Checked before the resource arrays are read, so a cancelled job does no
					// expansion work.
					if(cancelRequested)					
					{
						// A cancellation was requested.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else if(playlist != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel this
							// expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if(expander != null )
							{
								// Get the string arrays.
								filenames = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypeStrings = r.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the original's shuffle and
								// repeat settings.
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrings).toPlaylist();
							}
						}
					}

					// A cancel that lands during expand() discards its result.
					if(expander != null && expander.isCancelled())
					{
						// A cancellation was requested.  Forget this expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}

					if(expandedPlaylist != null)
					{
						// The playlist was expanded successfully.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before it replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// And broadcast its expansion.
						if(expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + B_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Later EXPAND and SAVE intents now act on the expanded playlist.
							Audio602430_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PREFIX + X_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs on this same worker thread before the next intent, so the
						// status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if(saveAfter)
						{
							// Save the expanded playlist.
							savePlaylist(expandedPlaylist, filename);
						}
					} else
					{
						// An error occurred when expanding the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else
				{
					// There was no playlist to expand.

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither a filename nor a playlist id is known here.
					broadcastError(null, null);
				}
			} else if((INTENT_ACTION_PREFIX + A_SAVE).equals(action))
			{
				// While the status is SAVING, onDestroy leaves the loader uncancelled.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + X_FILENAME) );
			} else if((INTENT_ACTION_PREFIX + A_CANCEL).equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh, setting FRESH; otherwise returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the load was cancelled
	 * without failing.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before load() so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if( (! loader.isCancelled()) && (! loader.hasFailed()) )
				{
					// The file has not been cancelled or loaded badly.
					long age = now - loader.timestamp;

					// A negative age means a timestamp in the future and counts as stale. Example:
					// a max of 86,400,000 and a file saved 90,000,000 ms ago give STALE and a null
					// result.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// The playlist has been loaded, but it's stale.
						setStatus(PlaylistStatus.STALE);
					} else
					{
						// The playlist is still fresh enough.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught before the
				// general IOException handler.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Only the successful path returns early after SAVED and a PLAYLIST_SAVED broadcast; a null
	 * playlist, a null or empty filename, or an IOException fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && ! "".equals(filename))
		{
			// Save the playlist to the file.
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing; storing it in the field is why onDestroy
			// checks for SAVING before cancelling.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	/**
	 * The field feeds the broadcasts' X_STATUS, and the preference is what other components read
	 * through getStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPreference(P_STATUS, status);
	}

	private void putStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the worker
				// moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
	 * name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs != null && prefs.contains(P_STATUS)
			? PlaylistStatus.valueOf(prefs.getString(P_STATUS, PlaylistStatus.UNKNOWN.name())) : defaultValue;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus actualValue = getStatus(contextWrapper);
		return (actualValue == PlaylistStatus.LOADING || actualValue == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus actualValue = getStatus(contextWrapper);
		return (actualValue == PlaylistStatus.SAVING || actualValue == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the max age to 0, so loads started this way skip the staleness check and accept a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_PREFIX + A_LOAD, null, context, Audio602430_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + X_FILENAME, filename);
		intent.putExtra(EXTRA_PREFIX + X_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + B_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + X_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Each error broadcast reports the current status field, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an error.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + B_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + X_STATUS, status.name());

		if(filename != null)
		{
			broadcast.putExtra(EXTRA_PREFIX + X_FILENAME, filename);
		}

		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PREFIX + X_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Callers can build action strings from this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
