package com.brirolia.meliavideoshot;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of an audio screen, in play order, with the selected track and the play modes.
 *
 * The screens describe their tracks in four string arrays (*_track_files, _titles, _descriptions
 * and _types). Each entry of the types array is one of:
 * <ul>
 * <li>"asset": a file bundled in the app's assets, under the playlist's folder;</li>
 * <li>"file": a remote file (http or https), which can be cached;</li>
 * <li>"stream": a live stream;</li>
 * <li>"m3u" or "pls": a link to a playlist file on the web. Building the list downloads it and
 * adds its entries in its place (see {@link Builder#addTracks}).</li>
 * </ul>
 * Case does not matter, and any other type counts as "file".
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Whether the builder downloads m3u and pls links and adds their entries. */
    public enum ExpansionMode {
        AUTOMATIC,
        /** Links are added as single live streams, unread. */
        NONE
    }

    /** Why the list moves on to another track; see {@link #advance}. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The track played to its end. */
        TRACK_ENDED
    }

    public String id;
    public String name;
    /** The assets folder that "asset" tracks are opened from; "" for the top of the assets. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The state of the player for this list, as last seen; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /* Details about the list, kept with it and carried over when it is expanded again. */
    public String description = "";
    public boolean hidden;
    public String category = "";
    public String trackLookupPattern = "";
    public String title = "";
    public String author = "";
    public String version = "";
    public String coverImage = "";
    public int sortOrder;
    public String extra = "";

    private final List<AudioItem> items;
    /** The selected track; -1 when there is none. */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Playlists share no state and cache nothing, so there is nothing to bring up to date before
     * the screens compare them; this does nothing.
     */
    public static void sync() {
    }

    /**
     * Whether any track in the given arrays is a playlist link that must be downloaded and read,
     * which makes building the list slow work for a background service.
     */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArr);
        String[] files = resources.getStringArray(filesArr);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isLinkType(types[i]) && !"".equals(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isLinkType(String type) {
        String t = type.trim().toLowerCase(Locale.ROOT);
        return t.equals("m3u") || t.equals("pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Whether the track at the index exists and has something to play. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && !"".equals(items.get(index).uri);
    }

    /** The track at the index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at the index, or null when the index is not valid. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects the track at the index; an index that is not valid selects none (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The index of the item itself, else of a track with its uri and source; -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with the uri; -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other list is the same list (the same id), maybe in another version. */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        return other == this || (id != null && id.equals(other.id));
    }

    /** Whether both lists hold the same tracks in the same order. */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the other list is still in step with this one: the same list with the same tracks
     * in the same order and the same track selected, so an index into one points at the same track
     * in the other.
     */
    public boolean matches(Playlist other) {
        return isSameAs(other) && hasSameOrderAs(other) && currentIndex == other.currentIndex;
    }

    /** Puts the tracks in a random order; the selected track stays selected. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Selects the track before the selected one. From the first track (or none) it goes to the
     * last track when the whole list repeats, else it stays on the first track.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /**
     * Selects the track to play next. A track that ended plays again when ONE_TRACK repeats.
     * Otherwise the next track is selected; past the last track the list starts over when
     * ALL_TRACKS repeats, a MANUAL step stays on the last track, and a track that ended leaves no
     * track selected (-1): the list is over.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                next = 0;
            } else {
                next = (reason == AdvanceReason.MANUAL) ? items.size() - 1 : -1;
            }
        }
        currentIndex = next;
    }

    /**
     * Makes a playlist from track arrays. A builder runs on one worker thread; cancel() may be
     * called from any other thread.
     */
    public static class Builder {
        /** Becomes the list's name: the key the screens know their list by. */
        public String key;
        /** Becomes the list's id: the screens set their class name. */
        public String playlistId;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description = "";
        public boolean hidden;
        public String category = "";
        public String trackLookupPattern = "";
        public String title = "";
        public String author = "";
        public String version = "";
        public String coverImage = "";
        public int sortOrder;
        public String extra = "";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private boolean failed;
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean addingTracks;
        /** The download under way, so that cancel() can break it off. */
        private volatile HttpURLConnection connection;

        /** A builder with no id or name yet; the screens set them through playlistId and key. */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.playlistId = id;
            this.key = name;
        }

        /** Adds the tracks of the four string arrays with these resource ids. */
        public Builder withResources(Context context, int files, int titles, int descs, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descs), resources.getStringArray(types));
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index
         * (a missing title or description is ""; a missing type is "file").
         *
         * An m3u or pls link is downloaded over HTTP and its entries are added in its place, each
         * with the title the list gives it (else the link's title) and the link's description. An
         * entry is a live stream when the list marks it with a negative length (the lists' way of
         * saying "endless", e.g. "#EXTINF:-1," or "Length1=-1"), else a remote file. A link that
         * cannot be read makes build() return null. This blocks: call it off the main thread.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            running = true;
            addingTracks = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = (i < titles.length) ? titles[i] : "";
                    String desc = (i < descs.length) ? descs[i] : "";
                    String type = (i < types.length) ? types[i].trim().toLowerCase(Locale.ROOT) : "file";
                    if (isLinkType(type) && expansionMode == ExpansionMode.AUTOMATIC) {
                        try {
                            String text = download(files[i]);
                            if (!cancelled) {
                                addEntries(files[i], text, type.equals("pls"), title, desc);
                            }
                        } catch (IOException e) {
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, desc, sourceOf(type)));
                    }
                }
            } finally {
                addingTracks = false;
            }
            return this;
        }

        private static AudioItem.Source sourceOf(String type) {
            if (type.equals("asset")) {
                return AudioItem.Source.ASSET;
            }
            if (type.equals("stream") || isLinkType(type)) {
                return AudioItem.Source.STREAM;
            }
            return AudioItem.Source.FILE;
        }

        private String download(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** Adds the entries of an m3u or pls text; relative entries are read against the link. */
        private void addEntries(String link, String text, boolean pls, String linkTitle, String desc) throws IOException {
            URL base = new URL(link);
            if (pls) {
                // FileN, TitleN and LengthN lines, in the order of N
                Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (String line : text.split("\r?\n")) {
                    int eq = line.indexOf('=');
                    String key = (eq < 0) ? "" : line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    String digits = (field == 0) ? key.substring(4) : (field == 1) ? key.substring(5) : (field == 2) ? key.substring(6) : "";
                    if (field < 0 || digits.isEmpty() || !digits.matches("\\d+")) {
                        continue;
                    }
                    Integer number = Integer.valueOf(digits);
                    String[] entry = entries.get(number);
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(number, entry);
                    }
                    entry[field] = line.substring(eq + 1).trim();
                }
                for (String[] entry : entries.values()) {
                    if (entry[0] != null && !entry[0].isEmpty()) {
                        addEntry(base, entry[0], entry[1], entry[2] != null && entry[2].startsWith("-"), linkTitle, desc);
                    }
                }
            } else {
                // uri lines, each maybe after an "#EXTINF:<seconds>,<title>" line
                String entryTitle = null;
                boolean live = false;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        live = info.trim().startsWith("-");
                        entryTitle = (comma < 0) ? null : info.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        addEntry(base, line, entryTitle, live, linkTitle, desc);
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        private void addEntry(URL base, String uri, String entryTitle, boolean live, String linkTitle, String desc) throws IOException {
            String title = (entryTitle != null && !entryTitle.isEmpty()) ? entryTitle : linkTitle;
            items.add(new AudioItem(new URL(base, uri).toString(), title, desc,
                    live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
        }

        /**
         * The list of the tracks added so far, with this builder's id, name, modes and details.
         * Null when the builder was cancelled or a playlist link could not be read.
         */
        public Playlist build() {
            try {
                if (cancelled || failed) {
                    return null;
                }
                Playlist playlist = new Playlist(playlistId, key, new ArrayList<AudioItem>(items));
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.hidden = hidden;
                playlist.category = category;
                playlist.trackLookupPattern = trackLookupPattern;
                playlist.title = title;
                playlist.author = author;
                playlist.version = version;
                playlist.coverImage = coverImage;
                playlist.sortOrder = sortOrder;
                playlist.extra = extra;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // a new shuffled list starts from its (random) first track
                    playlist.shuffle();
                    playlist.setCurrentIndex(0);
                }
                return playlist;
            } finally {
                running = false;
            }
        }

        /** Stops addTracks as soon as it can, breaking off a download under way. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether the builder is in use: from the first addTracks until build() returns. */
        public boolean isRunning() {
            return running;
        }

        /** Whether addTracks is running (and may be downloading). */
        public boolean isAddingTracks() {
            return addingTracks;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     * It runs on one worker thread; another thread may set state to CANCELLED at any time, and a
     * load then stops at its next step, while a save stops only before it starts writing.
     */
    public static class PlaylistIo {
        public enum IoState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistIo, IoState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistIo.class, IoState.class, "state");

        public volatile IoState state = IoState.IDLE;
        /** When the loaded or saved playlist was saved, in ms since 1970. */
        public long timestamp;

        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        /** For loading. */
        public PlaylistIo() {
        }

        /** For saving the playlist. */
        public PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Moves on from the step under way, unless the work was cancelled meanwhile. */
        private boolean step(IoState from, IoState to) {
            return STATE.compareAndSet(this, from, to);
        }

        /**
         * Reads the file saved under this name in the app's files and its save time. Then read()
         * gives the playlist, unless the load was cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (!step(IoState.IDLE, IoState.LOADING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && state != IoState.CANCELLED) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == IoState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(json);
                timestamp = json.getLong("savedAt");
                step(IoState.LOADING, IoState.LOADED);
            } catch (IOException e) {
                step(IoState.LOADING, IoState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                step(IoState.LOADING, IoState.FAILED);
                throw new IOException(filename + " is not a saved playlist", e);
            }
        }

        /** The loaded playlist; null when nothing was loaded. */
        public Playlist read(Context context) {
            return (state == IoState.LOADED) ? playlist : null;
        }

        /** Saves the playlist under this name in the app's files, with the time now. */
        public void write(Context context, String filename) throws IOException {
            if (!step(IoState.IDLE, IoState.SAVING)) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                if (state == IoState.CANCELLED) {
                    return;
                }
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
                step(IoState.SAVING, IoState.SAVED);
            } catch (IOException e) {
                step(IoState.SAVING, IoState.FAILED);
                throw e;
            } catch (JSONException e) {
                step(IoState.SAVING, IoState.FAILED);
                throw new IOException("cannot write the playlist " + playlist.id, e);
            }
        }

        public boolean isLoading() {
            return state == IoState.LOADING;
        }

        public boolean isSaving() {
            return state == IoState.SAVING;
        }

        public boolean isFailed() {
            return state == IoState.FAILED;
        }

        public boolean isCancelled() {
            return state == IoState.CANCELLED;
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("source", item.source.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("savedAt", savedAt)
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("folder", p.folder)
                    .put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("playerState", p.playerState.name())
                    .put("currentIndex", p.currentIndex)
                    .put("description", p.description)
                    .put("hidden", p.hidden)
                    .put("category", p.category)
                    .put("trackLookupPattern", p.trackLookupPattern)
                    .put("title", p.title)
                    .put("author", p.author)
                    .put("version", p.version)
                    .put("coverImage", p.coverImage)
                    .put("sortOrder", p.sortOrder)
                    .put("extra", p.extra)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                        AudioItem.Source.valueOf(t.getString("source")));
                item.album = t.optString("album");
                item.artist = t.optString("artist");
                item.year = t.optString("year");
                items.add(item);
            }
            Playlist p = new Playlist(o.has("id") ? o.getString("id") : null, o.has("name") ? o.getString("name") : null, items);
            p.folder = o.optString("folder");
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
            p.setCurrentIndex(o.getInt("currentIndex"));
            p.description = o.optString("description");
            p.hidden = o.optBoolean("hidden");
            p.category = o.optString("category");
            p.trackLookupPattern = o.optString("trackLookupPattern");
            p.title = o.optString("title");
            p.author = o.optString("author");
            p.version = o.optString("version");
            p.coverImage = o.optString("coverImage");
            p.sortOrder = o.optInt("sortOrder");
            p.extra = o.optString("extra");
            return p;
        }
    }
}
