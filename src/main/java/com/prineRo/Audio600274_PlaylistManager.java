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
 * Runs LOAD, EXPAND and SAVE one at a time on a single worker thread. The status of each step is
 * mirrored to shared preferences so other components can poll it through readStatus.
 */
public class Audio600274_PlaylistManager
        extends IntentService
{
    /**
     * These fields are volatile because they are written on the worker thread and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The playlist is static, so it outlives each service instance. EXPAND and SAVE operate on
     * whatever it holds at the time they run.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;

    public static String getActionPrefix()
    {
        return "com.prineRo.Audio600274.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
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
        // A save in progress is left to finish. Loads and expansions are cancelled.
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
    public int onStartCommand(Intent paramIntent, int flags, int startId)
    {
        // Cancel is handled here on the main thread, because a queued intent would only run after
        // the current job ends. The flag is never reset, so later intents handled by this instance
        // are reported as cancelled.
        if ((paramIntent != null) && ("com.prineRo.Audio600274.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
        return super.onStartCommand(paramIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent == null) {
            return;
        }
        String action = paramIntent.getAction();
        if ("com.prineRo.Audio600274.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = paramIntent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
            // The default age limit is 86400000 ms, or 24 hours. A value of 0 or less disables the
            // age check.
            long maxAge = paramIntent.getLongExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // Load blocks until it returns, so cancellation is checked afterwards. A cancelled
            // result is discarded even if it loaded.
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
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.prineRo.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", fileName);
                this.localBroadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The playlist is stored before broadcasting, so receivers reading getCurrentPlaylist
            // see the new playlist.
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
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Each id must name a string-array resource, because all four are read whenever
                // expansion runs.
                int filesResId = paramIntent.getIntExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = paramIntent.getIntExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = paramIntent.getIntExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = paramIntent.getIntExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = paramIntent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME");
                // A null name passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName))
                        && (paramIntent.getBooleanExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                if (this.cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                    Resources localResources = getResources();
                    if (localResources != null)
                    {
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander != null)
                        {
                            String[] files = localResources.getStringArray(filesResId);
                            String[] titles = localResources.getStringArray(titlesResId);
                            String[] descriptions = localResources.getStringArray(descriptionsResId);
                            String[] trackTypes = localResources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.category = sourcePlaylist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // Expansion also blocks, so its cancellation is checked only after it returns.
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
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.localBroadcaster.sendBroadcast(expandedIntent);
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
                savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.prineRo.PlaylistManager.extra.FILENAME"));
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
     * Returns a playlist only when it is fresh. Age is the start time minus the stored timestamp.
     * Example: a timestamp 2 h old gives an age of 7200000, which is within the 24 h default. A
     * negative age counts as stale.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist localPlaylist;
        if (this.playlistLoader == null)
        {
            localPlaylist = null;
        }
        else
        {
            localPlaylist = null;
            try
            {
                long startTime = System.currentTimeMillis();
                this.playlistLoader.load(this, paramString);
                // A cancelled load returns null and leaves the status unchanged; a failed one ends
                // in ERROR_LOADING.
                if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed())) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = startTime - this.playlistLoader.timestamp;
                if ((paramLong <= 0L) || ((age >= 0L) && (age <= paramLong)))
                {
                    localPlaylist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                localPlaylist = null;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, ends in ERROR_SAVING plus an error broadcast, the
     * same as an IOException.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets onDestroy and cancel reach the loader that is saving.
            this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.playlistLoader == null) {
                return;
            }
            try
            {
                this.playlistLoader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(paramString);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    /**
     * Every change is written to preferences, so other components see it while the job is still
     * running.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        persistStatus("STATUS", paramPlaylistStatus);
    }

    private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.prineRo.Audio600274.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step runs.
                localEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
    {
        Object localObject = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.prineRo.Audio600274.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            localObject = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (PlaylistStatus)localObject;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes the load accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.prineRo.Audio600274.PlaylistManager.action.LOAD", null, paramContext, Audio600274_PlaylistManager.class);
        localIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    private void broadcastSaved(String paramString)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", paramString);
        this.localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Status is always included. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.prineRo.Audio600274.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.prineRo.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        this.localBroadcaster.sendBroadcast(localIntent);
    }
}
