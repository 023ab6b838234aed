/*
 * Keeps an ordered list of audio tracks with a current row and repeat and shuffle modes, and moves
 * through the list with next and previous. PlaylistExpander builds a Playlist from string-array
 * resources, fetching RSS podcast feeds over HTTP and putting their episodes in place of each feed
 * entry. PlaylistLoader writes a Playlist to a JSON file in app storage and reads it back. Both
 * helpers mark their progress in volatile flags, so another thread can poll them while the
 * blocking work runs. A static weak cache of track-list strings backs hasSameTracks.
 */
package com.prineRo;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's tracks. The id is the playlist's key, which is also the asset folder its ASSET tracks
 * live in, and the name is the class name of the screen that owns it. The current index is a row
 * of the list; with SHUFFLE, next and previous walk a shuffled order of the rows instead.
 */
public class Playlist {

    /**
     * OFF stops at either end of the list. ONE_TRACK replays a track that ended. ALL_TRACKS wraps
     * around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Under SHUFFLE, next and previous follow shuffledOrder instead of row order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only a track that ended is played again under ONE_TRACK; a MANUAL next moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * AUTOMATIC keeps the tracks in the order the arrays and feeds give them.
     */
    public enum SortOption { AUTOMATIC }

    /**
     * isSameAs compares this key, and build also copies it into folder.
     */
    public String id = "";
    public String name = "";
    public String folder = "";
    public String description = "";
    public String image = "";
    public String icon = "";
    public String background = "";
    public String creator = "";
    public String category = "";
    public String language = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Only PlaylistExpander.build and PlaylistLoader.load fill these rows; as nested classes they
     * can reach this private list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * These are row indexes in play order under SHUFFLE. playOrder rebuilds the list whenever its
     * length stops matching items.
     */
    private List<Integer> shuffledOrder = new ArrayList<>();
    /**
     * -1 means no current row. setCurrentIndex accepts only -1 or a valid row.
     */
    private int currentIndex = -1;

    /**
     * The track lists that hasSameTracks compares, remembered per playlist until resetCache.
     */
    private static final Map<Playlist, String> trackLists = new WeakHashMap<>();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range gives null, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key of the track's entry in the audio cache: its URL.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any other value is ignored and the previous index stays. load relies on this when a
        // saved index no longer fits the rows.
        if (isValidIndex(index) || index == -1)
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Returns the first row whose item isSameAs the given one, so duplicates report the
        // earliest row; -1 means no row matches.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url) {
        // The match uses String.equals on the url, so it is exact and case matters.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).url.equals(url))
                return i;
        return -1;
    }

    /**
     * The same playlist, perhaps another copy of it: the ids are equal.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean hasSameTracks(Playlist other) {
        // Both sides compare their cached type-and-URL strings, so titles and other fields are
        // ignored but row order counts.
        return other != null && trackList().equals(other.trackList());
    }

    /**
     * The same playlist with the same tracks in the same rows.
     */
    public boolean matches(Playlist other) {
        return isSameAs(other) && hasSameTracks(other);
    }

    private String trackList() {
        // The lock is needed because the map is static and shared by every thread, and WeakHashMap
        // does not synchronize itself.
        synchronized (trackLists) {
            String list = trackLists.get(this);
            if (list == null) {
                StringBuilder builder = new StringBuilder();
                // Each row becomes one line: its type's string form, a space, then its url.
                for (AudioItem item : items)
                    builder.append(item.type).append(' ').append(item.url).append('\n');
                list = builder.toString();
                // The string is built once per instance, so rows changed later go unseen until
                // resetCache.
                trackLists.put(this, list);
            }
            return list;
        }
    }

    public static void resetCache() {
        synchronized (trackLists) {
            // After this, every playlist rebuilds its string at its next comparison.
            trackLists.clear();
        }
    }

    /**
     * A new random order of the rows, starting with the current one so that it plays on.
     */
    public void shuffle() {
        // For example, with 4 rows and current row 2, rows 0, 1 and 3 are shuffled, say to [3, 0,
        // 1], and 2 is put in front to give [2, 3, 0, 1]. With no current row, all rows are
        // shuffled and none is put first.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                order.add(i);
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        shuffledOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A length mismatch covers both a playlist never shuffled, whose order is empty, and
            // one whose row count has changed.
            if (shuffledOrder.size() != items.size())
                shuffle();
            return shuffledOrder;
        }
        // Sequential order is built fresh on each call as 0 to n-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. Past the last track only
     * ALL_TRACKS starts again from the first; an ended track stays current under ONE_TRACK.
     */
    public boolean next(AdvanceReason reason) {
        // An empty playlist returns false and leaves the index untouched.
        if (items.isEmpty()) return false;
        // A track that ended under ONE_TRACK stays current and returns true, so the caller replays
        // it. A MANUAL next falls through and moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = playOrder();
        // With no current row, indexOf gives -1, so play starts at position 0 of the order.
        int position = order.indexOf(currentIndex) + 1;
        // Example: 3 rows in order, current row 2, so position is 3. Under OFF or ONE_TRACK this
        // returns false and row 2 stays current. Under ALL_TRACKS play goes to row 0.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        // The position maps to a row through the order. With [2, 3, 0, 1] and current row 3,
        // position 2 gives row 0.
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track that played before; before the first only ALL_TRACKS goes to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        // -2 means the current row is missing from the order, because indexOf gave -1. The first
        // entry is chosen then, rather than failing.
        if (position == -2) {
            position = 0;
        } else if (position < 0) {
            // At the first entry, OFF and ONE_TRACK return false and keep the index, while
            // ALL_TRACKS goes to the last entry.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Whether the arrays name a track that must be expanded (a podcast feed) before it can play.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        // The loop stops at the shorter array. An expandable type with an empty file entry does
        // not count. valueOf throws IllegalArgumentException for a name TrackType lacks.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable() && files[i].length() > 0)
                return true;
        return false;
    }

    /**
     * Builds a playlist from a screen's arrays: at once with addTracks and build, or in a playlist
     * manager with expand and toPlaylist, which fetches each podcast feed and puts its episodes in
     * the feed's place. A feed that cannot be fetched fails the whole expansion.
     */
    public static class PlaylistExpander {
        /**
         * build turns this into the playlist's id and its folder.
         */
        public String key = "";
        /**
         * build turns this into the playlist's name.
         */
        public String subgroupId = "";
        public SortOption sortOption = SortOption.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description = "";
        public String image = "";
        public String icon = "";
        public String background = "";
        public String creator = "";
        public String category = "";
        public String language = "";

        /**
         * Rows are kept in order; expand appends after any that addTracks added.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so a thread polling isPending, isRunning or isCancelled sees
         * what the thread running expand sets.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is not kept, and key and subgroupId stay empty.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            key = id;
            subgroupId = name;
        }

        /**
         * Adds the arrays' tracks as they are; a podcast feed is left unexpanded.
         */
        public PlaylistExpander addTracks(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArray);
            String[] titles = resources.getStringArray(titlesArray);
            String[] descriptions = resources.getStringArray(descriptionsArray);
            String[] types = resources.getStringArray(typesArray);
            // The titles, descriptions and types arrays must be at least as long as files, or the
            // loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each feed is read over the network while this call blocks, so it must run off the
            // main thread, where Android refuses network use.
            running = true;
            try {
                // Cancellation is checked before each entry.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (!type.isExpandable())
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    else
                        addEpisodes(files[i]);
                }
            } catch (IOException | XmlPullParserException e) {
                // An error after cancel leaves failed false; toPlaylist returns null for the
                // cancel anyway.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                running = false;
                // finished is set on every exit, including errors, so isPending stays false after
                // the first run.
                finished = true;
            }
            return this;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Takes effect between two reads of a feed and before the next track.
         */
        public void cancel() {
            cancelled = true;
        }

        public Playlist build() {
            // currentIndex stays -1. This ignores failed and cancelled, so toPlaylist is the
            // guarded route.
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            playlist.name = subgroupId;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.image = image;
            playlist.icon = icon;
            playlist.background = background;
            playlist.creator = creator;
            playlist.category = category;
            playlist.language = language;
            // The new playlist gets its own list holding the same AudioItem objects.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist toPlaylist() {
            return failed || cancelled ? null : build();
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 200 throws, and that fails the whole expansion.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + feedUrl);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns prefixed tags such as
                // itunes:image whole, which is what readFeed compares against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or its default.
                parser.setInput(feed.getInputStream(), null);
                readFeed(parser);
            } finally {
                // The connection is released even when reading or parsing throws.
                feed.disconnect();
            }
        }

        /**
         * An RSS 2.0 podcast: the channel's fields fill the ones still empty here, and each item
         * with an enclosure becomes a REMOTE_FILE episode.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = "";
            AudioItem episode = null;
            // The loop ends at the end of the document, or at the first event read after cancel.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // The closing item tag is handled before the start-tag filter. An episode is kept
                // only if an enclosure gave it a non-empty url.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (episode != null && episode.url.length() > 0)
                        items.add(episode);
                    episode = null;
                }
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    episode = new AudioItem("", "", "", AudioItem.TrackType.REMOTE_FILE);
                    // The album is the channel title seen so far, so items that come before the
                    // channel title keep an empty album.
                    episode.album = channelTitle;
                } else if ("enclosure".equals(tag) && episode != null) {
                    episode.url = valueOf(parser.getAttributeValue(null, "url"));
                } else if ("itunes:image".equals(tag)) {
                    if (image.length() == 0) image = valueOf(parser.getAttributeValue(null, "href"));
                } else if ("itunes:category".equals(tag)) {
                    if (category.length() == 0) category = valueOf(parser.getAttributeValue(null, "text"));
                } else if (episode != null) {
                    // nextText consumes the element's end tag, so the loop never sees it.
                    if ("title".equals(tag)) episode.title = parser.nextText();
                    else if ("description".equals(tag)) episode.description = parser.nextText();
                    else if ("itunes:author".equals(tag)) episode.artist = parser.nextText();
                    else if ("pubDate".equals(tag)) episode.year = yearOf(parser.nextText());
                } else if ("title".equals(tag) && channelTitle.length() == 0) {
                    channelTitle = parser.nextText();
                } else if ("description".equals(tag) && description.length() == 0) {
                    description = parser.nextText();
                } else if ("itunes:author".equals(tag) && creator.length() == 0) {
                    creator = parser.nextText();
                } else if ("category".equals(tag) && category.length() == 0) {
                    category = parser.nextText();
                } else if ("language".equals(tag) && language.length() == 0) {
                    language = parser.nextText();
                }
            }
        }

        private static String valueOf(String attribute) {
            // A missing attribute becomes an empty string.
            return attribute != null ? attribute : "";
        }

        private static String yearOf(String date) {
            // This takes the first standalone run of exactly four digits, so two-digit day and
            // time parts are skipped. No match gives an empty year.
            Matcher matcher = Pattern.compile("\\b(\\d{4})\\b").matcher(date);
            return matcher.find() ? matcher.group(1) : "";
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's files, stamped with the time it was
     * saved.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCEL }

        /**
         * Volatile, so a cancel from another thread reaches the track loop in load.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * At save this is set to milliseconds from System.currentTimeMillis; load reads it back
         * from the file.
         */
        public long timestamp;
        /**
         * This holds the playlist given to the constructor for save, or the result of a load that
         * finished without cancel. It is null otherwise.
         */
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            // True only before load or save has started.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public Playlist getPlaylist(Context context) {
            // The context is not used. The result is null when nothing was given or loaded.
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read as a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            running = true;
            try {
                // getFileStreamPath points into the app's private files folder. A missing file's
                // FileNotFoundException passes outside the catch, so failed stays false while
                // finished is still set.
                InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the same as save writes it.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // Every key is required. A missing key makes the getter throw JSONException, which
                // is reported as IOException with failed set.
                loaded.id = json.getString("id");
                loaded.name = json.getString("name");
                loaded.folder = json.getString("folder");
                loaded.description = json.getString("description");
                loaded.image = json.getString("image");
                loaded.icon = json.getString("icon");
                loaded.background = json.getString("background");
                loaded.creator = json.getString("creator");
                loaded.category = json.getString("category");
                loaded.language = json.getString("language");
                // valueOf throws IllegalArgumentException for an unknown name, and that also
                // becomes an IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                // Cancel is checked before each track, leaving a shorter list.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    loaded.items.add(item);
                }
                // A saved index outside the loaded rows is dropped, leaving -1. Examples are 5
                // with 3 rows, or any index past a list cut short by cancel.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // The timestamp is taken even when the load was cancelled.
                timestamp = json.getLong("timestamp");
                // A cancelled load keeps the earlier playlist.
                if (!isCancelled())
                    playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Unable to read playlist " + fileName, e);
            } finally {
                running = false;
                finished = true;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // A playlist is needed, from the constructor or an earlier load. The same keys that
            // load requires are written, with a fresh timestamp.
            running = true;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("image", playlist.image);
                json.put("icon", playlist.icon);
                json.put("background", playlist.background);
                json.put("creator", playlist.creator);
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // The private field is read directly; -1 for no current row is written as is, and
                // load accepts it.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                // FileOutputStream truncates an existing file, so the old contents are replaced.
                // An I/O error escapes as IOException without setting failed.
                OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Only JSON building errors set failed here.
                failed = true;
                throw new IOException("Unable to write playlist " + fileName, e);
            } finally {
                running = false;
                finished = true;
            }
        }
    }
}
