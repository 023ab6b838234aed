/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every phase change is committed to private
 * shared preferences so that other components can query it through readStatus. A LOAD reads a file
 * through a PlaylistLoader and, if it is fresh enough, hands it to AudioService and publishes it
 * as the current playlist. An EXPAND builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it; a SAVE writes the current playlist to a
 * file. Cancellation arrives on the main thread through onStartCommand, and the worker checks the
 * volatile flags and helper state after each long step.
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

public class Audio602432_PlaylistManager extends IntentService {
	/**
	 * This is static, so it is shared across service instances. It is written by
	 * setCurrentPlaylist and by both success broadcasts, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null; // latest loaded/expanded playlist
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent reassigns them on the worker thread. ps serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader ps = null;
	private volatile Playlist.PlaylistExpander pe = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class resets this flag, so any LOAD or EXPAND that this instance handles
	 * after a CANCEL reports a cancelled result.
	 */
	private volatile boolean cancelled = false;

	public Audio602432_PlaylistManager() {
		super("Audio602432_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if (PlaylistStatus.SAVING != status) {
			// This only sets the loader's cancel mode, and only when the status is not SAVING, so
			// the loader itself decides when to stop.
			if (null!=ps && (ps.isPending() || ps.isRunning())) ps.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (null!=pe && (pe.isRunning() || pe.isPending())) pe.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is intercepted here because onHandleIntent would only reach it after the queued
		// work ahead of it has finished. The intent still goes to super, and onHandleIntent then
		// ignores it.
		if (null!=intent && (Audio602432_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (null!=ps) ps.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (null!=pe) pe.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		final String action = intent.getAction();
		if ((Audio602432_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
			// The default limit is one day (86,400,000 ms). A value of 0, which createLoadIntent
			// sends, turns off the age check in loadPlaylist.
			final long maxAge = intent.getLongExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

			if (null==filename || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist pl = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a playlist that finished loading
			// during a cancel is neither published nor reported as loaded.
			if (cancelled || (null!=ps&&ps.isCancelled()) || (null!=pe&&pe.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (null != pl) broadcastPlaylistLoaded(filename, pl);
			else {
				// The broadcast carries the status left by loadPlaylist, such as NOT_FOUND, STALE
				// or ERROR_LOADING, so receivers can tell why nothing was loaded.
				final Intent i = new Intent();
				i.setAction(Audio602432_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.prineRo.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if ((Audio602432_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist pl = currentPlaylist;
			if (null == pl) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); // no playlist to expand
				return;
			}
			final String playlistId = pl.id; // local copy
			// Callers must supply all four resource ids; the default 0 names no resource.
			final int filesResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = intent.getBooleanExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// An empty filename turns saving off. A null filename leaves the flag as it is, and
			// savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename)) saveAfterExpanding = false;

			Playlist expandedPlaylist = null;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			}
			else if (null != pl) {
				final Resources res = getResources();
				if (null != res) {
					pe = new Playlist.PlaylistExpander(pl.id,pl.name);
					if (null != pe) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						pe.description = pl.description;
						pe.creator = pl.creator;
						pe.category = pl.category;
						pe.language = pl.language;
						// The id and name come from the constructor and the other four fields are
						// copied above, so the expanded playlist keeps the current playlist's
						// metadata.
						expandedPlaylist = pe.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}
			if (null!=pe && pe.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (null != expandedPlaylist) {
				updateStatus(PlaylistStatus.EXPANDED);

				// AudioService is told first, and the broadcast then replaces currentPlaylist with
				// the expanded result. The save runs last, so listeners see EXPANDED before
				// SAVING.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((Audio602432_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
			updateStatus(PlaylistStatus.SAVING);

			// This saves whatever currentPlaylist holds at this moment; if it is null,
			// savePlaylist reports ERROR_SAVING.
			final Playlist pl = currentPlaylist;
			final String filename = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");

			savePlaylist(pl, filename);
		}
		else if ((Audio602432_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
			// handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist pl = null;
		// A new loader is stored in the field for each load so that a cancel from the main thread
		// reaches the loader that is running.
		ps = new Playlist.PlaylistLoader();
		if (null != ps) {
			try {
				// now is taken before the load. For example, with a file timestamp 1000 ms older
				// than now and maxAge 500, age is 1000, which is greater than 500, so the status
				// becomes STALE and pl stays null.
				final long now = System.currentTimeMillis();
				ps.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then reports the cancellation.
				if (!ps.isCancelled() && !ps.hasFailed()) {
					final long age = now - ps.timestamp;
					// A negative age (a timestamp in the future) also counts as stale whenever
					// maxAge is positive.
					if (maxAge>0 && (age<0 || age>maxAge)) updateStatus(PlaylistStatus.STALE);
					else {
						pl = ps.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (ps.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(final Playlist pl, final String filename) {
		// err starts as true, so every path that does not finish the save, including a null
		// playlist or an empty filename, ends with ERROR_SAVING and an error broadcast.
		boolean err = true;
		if (null != pl && null != filename && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// Storing the saving loader in ps while the status is SAVING is what lets onDestroy
			// leave it running.
			ps = new Playlist.PlaylistLoader(pl);
			if (null == ps) return;
			try {
				ps.save(this, filename);
				err = false;
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) { e.printStackTrace(); }
		}
		if (err) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored preference always change together. The field feeds the broadcasts,
	 * and the preference feeds readStatus in other components.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences("com.prineRo.Audio602432.PlaylistManager", MODE_PRIVATE);
		if (null != sp) {
			final SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to the next step.
				editor.commit();
			}
		}
	}

	/**
	 * This returns UNKNOWN when nothing has been stored; otherwise the stored name is mapped back
	 * to the enum with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final String key = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.prineRo.Audio602432.PlaylistManager", MODE_PRIVATE);
		if (null!=sp && sp.contains(key)) {
			final String statusString = sp.getString(key, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	/**
	 * The stored status outlives the service, so these helpers report the last recorded phase, not
	 * whether a worker is actually running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	public static String getActionPrefix() {
		return "com.prineRo.Audio602432.PlaylistManager.";
	}

	/**
	 * Passing a max age of 0 makes this load skip the staleness check.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(Audio602432_PlaylistManager.getActionPrefix()+"action.LOAD", null, context, Audio602432_PlaylistManager.class);
		i.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist pl) {
		if (null == pl) return;
		final Intent i = new Intent();
		i.setAction(Audio602432_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast, so a receiver that calls getCurrentPlaylist
		// gets this playlist.
		currentPlaylist = pl;
		i.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastPlaylistExpanded(final Playlist pl) {
		if (null == pl) return;
		final Intent i = new Intent();
		i.setAction(Audio602432_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = pl;
		i.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(Audio602432_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audio602432_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is included so that receivers can tell which phase failed or was
		// cancelled.
		i.putExtra("com.prineRo.PlaylistManager.extra.STATUS", status.name());
		if (null!=filename) i.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", filename);
		if (null!=playlistId) i.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
