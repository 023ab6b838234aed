/*
 * Loads, expands and saves the shared current playlist on an IntentService worker thread, one
 * intent at a time, and reports each outcome through in-app local broadcasts. LOAD, EXPAND and
 * SAVE run in onHandleIntent. CANCEL is caught in onStartCommand on the main thread so it can flag
 * the running loader or expander at once. The current playlist sits in a static field shared with
 * callers and with the AudioService callbacks. Every status change is also written to private
 * SharedPreferences, where the static readers query it. EXPAND needs a playlist already set by
 * LOAD or setCurrentPlaylist.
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

public class Audio600274_PlaylistManager
        extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance; successful LOAD and EXPAND replace it and SAVE
     * writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and never cleared in this instance, so later intents handled by the same
     * instance also see it.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the status; setStatus keeps it and the persisted value in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;

    public static String getActionPrefix()
    {
        return "com.prineRo.Audio600274.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio600274_PlaylistManager()
    {
        super("Audio600274_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to run on destroy; otherwise a pending or running load is
        // told to stop through its cancelMode.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.playlistLoader != null) &&
                ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
            this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is queued, so CANCEL reaches a load or expansion that is still
        // being handled instead of waiting behind it. The intent is still queued through super,
        // and onHandleIntent ignores it.
        if ((intent != null) && ("com.prineRo.Audio600274.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelRequested = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.prineRo.Audio600274.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
            // turns the age check off.
            long maxAge = intent.getLongExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // A cancel seen on any path, whether the flag, the loader or the expander, wins over
            // the load result.
            if ((this.cancelRequested) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The status sent here is whatever loadPlaylist left: stale, not found or error.
            if (loadedPlaylist == null)
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.prineRo.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
                this.localBroadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.localBroadcaster.sendBroadcast(loadedIntent);
        }
        else
        {
            if ("com.prineRo.Audio600274.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // change it partway through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a name other than the empty string; a missing name
                // passes here, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName))
                        && (intent.getBooleanExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this intent stops it before any resource is read.
                if (this.cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // The category is not given to the expander's constructor, so it is
                            // copied across here.
                            expander.category = sourcePlaylist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // A cancel during expand discards the result, even when one was produced.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is notified with the expanded playlist before it replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.localBroadcaster.sendBroadcast(expandedIntent);
                    // When saving, the status moves on to SAVING and then SAVED or ERROR_SAVING,
                    // after EXPANDED has been broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.prineRo.Audio600274.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.prineRo.Audio600274.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Runs the load through a new loader kept in playlistLoader, so a CANCEL can reach it. It
     * returns the playlist only when it is fresh enough, and the outcome is left in status for the
     * caller to broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist;
        if (this.playlistLoader == null)
        {
            playlist = null;
        }
        else
        {
            playlist = null;
            // FileNotFoundException must be caught before IOException, its superclass; it maps to
            // NOT_FOUND instead of ERROR_LOADING.
            try
            {
                long startTime = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                // A cancelled load returns null and leaves the status unchanged; a failed one ends
                // in ERROR_LOADING.
                if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed())) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Age runs from the loader's timestamp to when loading began. Example: maxAge
                // 86400000 and a file saved two hours earlier gives 7200000, so FRESH. A future
                // timestamp gives a negative age and STALE, and maxAge 0 or less accepts any age.
                long age = startTime - this.playlistLoader.timestamp;
                if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
                {
                    playlist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it as
                    // current.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING with an
     * error broadcast; success ends in SAVED with a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader while status is SAVING, so onDestroy will not cancel this
            // save.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try
            {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        // commit writes synchronously, so another component reading the status sees it once
        // setStatus returns.
        SharedPreferences preferences = getSharedPreferences("com.prineRo.Audio600274.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN if none was stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant of the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.prineRo.Audio600274.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, not the in-memory field, so any component holding a
     * ContextWrapper can use them without the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.prineRo.Audio600274.PlaylistManager.action.LOAD", null, context, Audio600274_PlaylistManager.class);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
        intent.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which stage failed or was
        // cancelled; the file name and playlist id are added only when non-null.
        intent.putExtra("com.prineRo.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }
}
