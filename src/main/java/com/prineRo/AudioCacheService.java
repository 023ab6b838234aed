/*
 * Keeps one in-memory audio cache map as the current one, downloads audio files into it through
 * the FileDownloader service, and saves or loads cache maps by passing filenames to the
 * AudioCacheSaver and AudioCacheLoader services. Those services answer with local broadcasts. Four
 * inner receivers, registered in onCreate, catch them and update the current map, the set of
 * pending downloads and the active-download count, then send AudioCache broadcasts of their own.
 * Maps reach the saver through the static cacheMaps registry, keyed by filename. The service stays
 * in the foreground while tracked downloads run; when the last one ends it saves if anything
 * changed and leaves the foreground.
 */
package com.prineRo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi accessors at the end of the class delegate to currentCache. Once onDestroy has
 * nulled that field, each of them returns "", false or an empty item instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * All four receivers are null until onCreate registers them and are set back to null in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice on the
     * same LocalBroadcastManager.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * An empty name means no cache file is selected. download() sends this value as
     * AUDIO_CACHE_FILENAME, and the downloader echoes it back so the receiver can tell whether a
     * result belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * When set, this listener gets every status change after the local STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheApi.StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs whose download this service started, or saw reported as DOWNLOADING. The field goes
     * back to null once the last entry is removed, so null and empty both mean nothing is pending,
     * and isPendingDownload handles the null case.
     */
    private Set<String> pendingDownloads;
    /**
     * Goes up once per startDownloadForeground call and down once per tracked download that ends.
     * It is clamped at 0 when the last one finishes, so extra ends cannot drive it below zero.
     */
    private int activeDownloads;

    /**
     * Every call uses the same notification id, so repeated calls replace one notification rather
     * than stacking several. Only the counter records how many downloads are running.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is created once and then reused. PROGRESS updates change its content text and
     * progress on this shared instance, so a later notification starts from whatever text the last
     * download left. On O and later the "audio_cache" channel it names must already exist, which
     * onCreate makes sure of.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Writes the current map under currentFilename only if a change came after the last completed
     * save. Before any file is selected, startSaver rejects the empty name, so nothing happens.
     */
    private void saveIfModified() {
        if (isModified()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Always saves currentCache, whatever filename is given. Saving under another name therefore
     * writes the current map's contents to that file.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Rejects an empty filename, a null map, or a filename whose save is still running
     * (savingFilename is cleared by the saver receiver). The intent carries only the filename, so
     * the map is registered in cacheMaps under that name first. Starting a save for a second
     * filename replaces savingFilename, so the saver receiver then ignores the first file's
     * result.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cache);
        intent.putExtra("com.prineRo.extra.FILENAME", filename);
        savingFilename = filename;
        // This is the start time of the save. SAVED copies it into lastSaveTime, so a change made
        // while the save runs still counts as a modification afterwards.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Allows one load per filename at a time. The load is started as a plain service, not a
     * foreground one.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.prineRo.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // The load is already running, so pendingFilename is cleared to stop the saver receiver
        // from starting the same load again.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * Static, so it is shared by every instance of this service in the process. It is created
     * lazily as a ConcurrentHashMap, which lets the saver and loader services read and write it
     * alongside this service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null cache removes the entry for that filename, so callers can also use this to unregister
     * a map. An empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the first put, and for a name with no registered map.
     * switchCache treats null as "load it from storage".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * The filename must not be null, since length() is called on it at once. Files flagged in
     * preferences as not found, and the current file, are skipped. Otherwise the loader runs with
     * MERGE_AND_DELETE, and the loader receiver then folds the loaded map into the current one and
     * deletes the file.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename)
                || filename.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.prineRo.extra.FILENAME", filename);
        intent.putExtra("com.prineRo.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Registers the current map under its name again before saving, so the saver finds the same
     * object that holds the latest changes.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * If no map is registered for the filename, a new empty map with capacity 1024 becomes current
     * and is registered, and a load starts to fill it. If a map is registered, it gets this
     * service's listeners and, when mergeCurrent is set and it is a different object, absorbs the
     * entries of the map that was current. Both paths set currentFilename last.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(1024, deleteListener);
            currentCache.statusListener = cacheStatusListener;
            putCacheMap(filename, currentCache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (mergeCurrent && currentCache != null)
                if (cache != currentCache)
                    cache.merge(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * The filename must not be null. Selecting the current file does nothing. If a named file is
     * current, it is saved first and the switch does not merge. If the current map has no file yet
     * (the name is still ""), its entries are merged into the selected file's map, so items added
     * before any selection carry over. If currentCache is null (after onDestroy), the switch is a
     * plain one.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) return;

        if (currentCache != null)
            if (filename.equals(currentFilename))
                return;
            else if (currentFilename != null && currentFilename.length() > 0)
                saveCurrent();
            else {
                switchCache(filename, true);
                return;
            }

        switchCache(filename, false);
    }

    /**
     * Each holds the filename of the load or save in progress, or "" when none is running. Both
     * stay null until onCreate sets them to "". The equals checks against them are null-safe
     * because the receiver's argument is the one tested.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Any non-empty value is loaded once the running save ends, whether it succeeded, was
     * cancelled or failed. startLoader clears it when it loads that same name directly.
     */
    private String pendingFilename = "";

    /**
     * Millisecond wall-clock times read from System.currentTimeMillis().
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Both are millisecond times. lastChangeTime moves on every status change and on load,
     * lastSaveTime only on SAVED, to the time that save started. Both start at 0, so a fresh
     * service is not modified.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A set, so reporting the same URI twice tracks it only once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * download() returns true early for these URIs, so a second request for a download already in
     * progress starts nothing and does not raise activeDownloads.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Set on every map this service makes current. A successful delete is sent out as DELETED; a
     * failed one as an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Capacity 1024, the same value as getDefaultCapacity. Its status listener is attached in
     * onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);

    /**
     * Every status change, from any map that has this listener, stamps lastChangeTime and so makes
     * isModified() true. The status goes out by enum name, together with the filename the map
     * reports.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.prineRo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prineRo.extra.STATUS", status.name());
            intent.putExtra("com.prineRo.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Creates the notification channel before anything can go foreground. It replaces a null or
     * EMPTY current map with a real one so listeners can be attached. It then registers the four
     * receivers on the local broadcast manager and resets the in-flight load and save names to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from O onward. The low importance, no badge, no lights
        // and no vibration keep the progress notification quiet, and VISIBILITY_SECRET hides it on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is a shared sentinel; listeners must not be attached to it, so a new map takes its
        // place.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(1024, deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prineRo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prineRo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prineRo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prineRo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prineRo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prineRo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prineRo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prineRo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prineRo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prineRo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prineRo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prineRo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prineRo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prineRo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prineRo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * getAction() is called straight away, so both the intent and its action must be non-null.
     * START_NOT_STICKY stops the system from recreating the service with a null intent after
     * killing it. START and SET_ITEM are accepted but do nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.prineRo.AudioCache.action.START")) {
        }
        else if (action.equals("com.prineRo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, startSaver
            // rejects the request and nothing is saved.
            if ((filename == null || filename.length() <= 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save is skipped when no change has come after the last
            // completed save.
            boolean modifiedOnly = intent.getBooleanExtra("com.prineRo.extra.ONLY_IF_CHANGED", false);
            if (!modifiedOnly || isModified())
                saveCache(filename);
        }
        else if (action.equals("com.prineRo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
            // Same fallback as for saving: an empty name with no current file makes startLoader
            // return without doing anything.
            if ((filename == null || filename.length() <= 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        }
        else if (action.equals("com.prineRo.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.prineRo.AudioCache.action.DOWNLOAD")) {
            // These extras map one-to-one onto the arguments of download(). AUTOPLAY_INTENT may be
            // absent, in which case it is null.
            String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prineRo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prineRo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prineRo.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.prineRo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
            // The boolean result of deleteCache is dropped; outcomes reach listeners only as
            // DELETED or ERROR broadcasts.
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Every branch first checks that the broadcast belongs to this service: either the download
     * was tagged with the current filename, or the current map already holds the URI. Broadcasts
     * for URIs unknown to the current map are dropped, except for DOWNLOADED results sent on to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.prineRo.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing. For example, a download started under "a" that
            // finishes after the user selected "b" has isCurrent false and is handled here only if
            // "b"'s map contains the URI.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.prineRo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrent || currentCache.contains(fromUri))) return;
                String toPath = intent.getStringExtra("com.prineRo.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // The URI is added even if this service did not start the download, so its later
                // DOWNLOADED, CANCELLED or ERROR result is handled as a tracked download.
                addPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.prineRo.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.prineRo.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.prineRo.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.prineRo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.prineRo.extra.TO_PATH");
                    // The flag is set before the status so that, when the status listener
                    // broadcasts and stamps the change, the item already shows as downloaded.
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.prineRo.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prineRo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException; it is
                                // caught, and autoplay is skipped silently.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Computed before the URI is removed from the set, since isPendingDownload
                    // returns false once it is gone.
                    boolean caused = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // For example, with two downloads running the count goes 2 to 1 and the
                    // notification stays. When the second one ends it reaches 0: the map is saved
                    // if changed and stopForeground(true) removes the notification.
                    if (caused) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // A download made for another cache file is recorded in that file by AudioCacheUpdater
                if (!isCurrent) {
                    // The tag, the URI and the path must all be non-empty before the updater is
                    // asked to write the result into that other cache file.
                    String toPath = intent.getStringExtra("com.prineRo.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.prineRo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.prineRo.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.prineRo.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.prineRo.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // Only updates the shared notification; the cache map and the counters stay the same.
            if ("com.prineRo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrent || currentCache.contains(fromUri))) return;
                long totalBytes = intent.getLongExtra("com.prineRo.extra.TOTAL_BYTES", 0);
                long progressBytes = intent.getLongExtra("com.prineRo.extra.PROGRESS_BYTES", 0);
                String toPath = intent.getStringExtra("com.prineRo.extra.TO_PATH");
                // Shows just the last path segment. "/data/audio/x.mp3" gives "x.mp3". If there is
                // no '/', a backslash is tried instead, and with neither separator the whole path
                // is shown.
                String shortPath = "";
                if (toPath != null) {
                    int shortPathIndex = toPath.lastIndexOf('/');
                    if (shortPathIndex < 0)
                        shortPathIndex = toPath.lastIndexOf('\\');
                    if (shortPathIndex >= 0)
                        shortPath = toPath.substring(shortPathIndex + 1);
                    else
                        shortPath = toPath;
                }
                // The casts to int keep only the low 32 bits, so counts of 2^31 bytes or more do
                // not map onto the progress range. A missing extra reads as 0.
                Notification notification = getNotificationBuilder().setContentText(shortPath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Posting with the foreground id replaces the notification from
                // startDownloadForeground instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.prineRo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrent || currentCache.contains(fromUri))) return;

                // No CANCELLED broadcast is sent here. Listeners learn of the cancellation only
                // through the status broadcast that setStatus triggers.
                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                // Same bookkeeping as DOWNLOADED: untrack the URI, lower the count, and at zero
                // save if modified and leave the foreground.
                if (isCurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            if ("com.prineRo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrent || currentCache.contains(fromUri))) return;

                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.prineRo.extra.ERROR_MESSAGE");
                // With a message, the message is broadcast with the URI as FILE; otherwise a
                // generic error goes out with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.prineRo.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.prineRo.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.prineRo.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();
                // The bookkeeping runs after the error has been reported, so the final save and
                // stopForeground happen even for failed downloads.
                if (isCurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A loader result is a merge-and-delete when the MERGE_AND_DELETE extra is set, and a normal
     * load otherwise; each path is handled differently below.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prineRo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prineRo.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0) {
                            // Nothing happens for the current file or when no map is registered
                            // under the name; deleted then stays false and no LOADED broadcast is
                            // sent.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = cacheStatusListener;
                                    // The loaded map absorbs the entries of the old current map
                                    // and takes its place. It is then registered under
                                    // currentFilename, so the next save writes the combined
                                    // contents to the current file.
                                    if (cache != currentCache && currentCache != null)
                                        cache.merge(currentCache);
                                    currentCache = cache;
                                    putCacheMap(currentFilename, currentCache);
                                    File file = getFileStreamPath(filename);
                                    String filePath = file.getAbsolutePath();
                                    // The delete runs in the background and its result is ignored.
                                    // The file is marked not found and unregistered whatever the
                                    // outcome, so mergeAndDelete will not pick it up again.
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.AsyncDeleteCallback() {
                                            @Override
                                            public final void onResult(boolean ok) {
                                            }
                                        }).execute(filePath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(filename);
                                    deleted = true;
                                }
                            }
                        }

                        if (deleted) {
                            // Marks the merged map as modified, so the next saveIfModified writes
                            // it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Picks up the map now registered under this filename and, if it is a
                        // different object, merges into it whatever the placeholder map gathered
                        // while the load ran.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.prineRo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.prineRo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prineRo.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is only flagged in preferences, so later
                // mergeAndDelete calls skip it; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) return;

                broadcastError();
                loadingFilename = "";
            }
            else if ("com.prineRo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prineRo.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete failures are dropped without any broadcast or flag, so the same
                // file can be tried again later.
                if (mergeAndDelete) return;

                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Results for a filename other than savingFilename are ignored. All three outcomes clear
     * savingFilename and start any pending load, but only SAVED moves lastSaveTime, so after a
     * cancel or an error the map still counts as modified.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prineRo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                // lastSaveTime is stamped only here, with the save's start, which makes isModified()
                // false until the next change; a change made while the save ran keeps it true.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.prineRo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.prineRo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.prineRo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.prineRo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so that save's result never reaches
     * this instance. Resetting savingFilename lets startSaver go ahead even if an earlier save was
     * still running. Detaching the listeners stops the map, which may still sit in the static
     * registry, from calling back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder object wrapping this service.
        return new LocalServiceBinder<>(this);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.FROM_URI", fromUri);
        intent.putExtra("com.prineRo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when download() finds the file already on disk, so listeners get the existing path
     * without a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.FROM_URI", fromUri);
        intent.putExtra("com.prineRo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.FROM_URI", fromUri);
        intent.putExtra("com.prineRo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra marks an error that is not tied to any file or URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra holds the source URI when called from the delete paths.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prineRo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prineRo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prineRo.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain request: it does not overwrite an existing file and does not autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, when its file is already cached on disk,
     * or when a new download was started. Returns false for a null or empty URI, when there is no
     * current map, or when there is no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) return true;
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return false;

        // A cached entry whose file no longer exists falls through and is downloaded again.
        // Without overwrite, an existing file only resets the status to READY.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            if (new File(toPath).exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Checked after the cache lookup, so files already on disk are still served when offline.
        if (!NetworkUtils.isConnected()) return false;
        // The service goes foreground, and the count goes up, before the downloader starts, so the
        // count matches the one decrement that each tracked end performs.
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The mkdirs result is not checked; a directory that already exists is fine.
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        String toPath = currentCache.createFileName(fromUri);
        // The generated name is stored first, so getPath in the TO_PATH extra returns the full
        // destination for this URI.
        currentCache.setFileName(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.prineRo.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.prineRo.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.prineRo.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.prineRo.extra.AUTOPLAY", autoplay);
        // The downloader echoes this tag back in its broadcasts; the receiver compares it with
        // currentFilename to set isCurrent.
        downloadIntent.putExtra("com.prineRo.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.prineRo.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.prineRo.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.prineRo.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.prineRo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; for any other status the call does
     * nothing. The outcome arrives later as a downloader CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;

        CacheItem.Status status = currentCache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING) {
            Intent downloadIntent = new Intent("com.prineRo.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.prineRo.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.prineRo.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.prineRo.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(downloadIntent);
        }
    }

    /**
     * Returns false with no current map, an empty URI, no network, or a URI that is not cached. A
     * true result means the delete was handled or started, not that it succeeded: the outcome
     * comes later as DELETED or ERROR from the callback. An empty path returns true with nothing
     * done.
     */
    public final boolean deleteCache(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isConnected()
                || !currentCache.isCached(fromUri)) return false;

        final String toPath = currentCache.getPath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            // A file that is already gone only has its flag and status reset. No DELETED broadcast
            // is sent for it.
            if (!new File(toPath).exists()) {
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                return true;
            }
            new FileDeleteTask(new FileDeleteTask.AsyncDeleteCallback() {
                @Override
                public final void onResult(boolean ok) {
                    if (ok) {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }).execute(toPath);
        }

        return true;
    }

    public final String getCacheDirectory() {
        if (currentCache == null) return "";
        return currentCache.getDirectory();
    }

    public final CacheItem getCacheItem(String key) {
        // Without a map this returns CacheItem.empty() rather than null, so callers can read the
        // result without a null check.
        if (currentCache == null) return CacheItem.empty();
        return currentCache.getItem(key);
    }

    public final boolean containsItem(String key) {
        if (currentCache == null) return false;
        return currentCache.contains(key);
    }

    public final boolean isFileCached(String key) {
        if (currentCache == null) return false;
        return currentCache.isCached(key);
    }

    public final void setItemFlag(String fromUri, boolean newValue) {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, newValue);
    }

    public final void setItemSize(String fromUri, int newSize) {
        if (currentCache != null)
            currentCache.setSize(fromUri, newSize);
    }

    public final void setItemState(String fromUri, CacheItem.Status newState) {
        if (currentCache != null)
            currentCache.setStatus(fromUri, newState);
    }

    public final void setItemSizeAndState(String fromUri, int newSize, CacheItem.Status newState) {
        if (currentCache != null)
            currentCache.setSizeAndStatus(fromUri, newSize, newState);
    }

    public final String getItemPath(String fromUri) {
        if (currentCache == null) return "";
        return currentCache.getPath(fromUri);
    }

    public final String getItemFileName(String fromUri) {
        if (currentCache == null) return "";
        return currentCache.getFileName(fromUri);
    }

    /**
     * Flags are stored in the private "AudioCacheService" preferences file under "notfound_" plus
     * the filename, and apply() writes them in the background. Nothing in this class removes them,
     * so a flagged file stays skipped by mergeAndDelete across restarts.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Unflagged and empty names read as false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return false;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return false;
        return preferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Matches the capacity this class uses for every new AudioCacheMap.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles results for downloads that the updater recorded in a cache file other than the
     * current one. The three actions read the URI from KEY and the path from PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prineRo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra("com.prineRo.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.prineRo.extra.AUTOPLAY", false);
                // Autoplay is fired here because the DOWNLOADED branch that forwarded the download
                // skipped it: that branch runs its autoplay only for the current map.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.prineRo.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the URI was tracked. Only tracked URIs
                // lower the count and can trigger the final save and the exit from the foreground.
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(fromUri, toPath);

            }
            else if ("com.prineRo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.KEY");
                // Untracked URIs are ignored. Cancellations and errors from the updater produce no
                // broadcast of their own; they only release the download's share of the foreground
                // count.
                if (fromUri == null || fromUri.length() <= 0 || !isPendingDownload(fromUri)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfModified();
                    stopForeground(true);
                }
            }
            else if ("com.prineRo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prineRo.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPendingDownload(fromUri)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfModified();
                    stopForeground(true);
                }
            }
        }
    }
}
