package com.mivorio.dev687069.app841757;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of an audio screen, the order they play in, the current track and the modes that
 * steer playback. PlaylistExpander builds one from the four track arrays of a screen (files,
 * titles, descriptions, types); PlaylistLoader saves it to and loads it from the app's files.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How playback moves on at a track's end. */
    public enum AdvanceMode { AUTOMATIC }

    /** What moves the current track: the user, or the end of the track that played. */
    public enum ChangeSource { MANUAL, AUTOMATIC }

    /**
     * The asset folder of each playlist id that was built with one: a playlist manager's expander
     * knows only the id and the name of the playlist it expands.
     */
    private static final Map<String, String> folders = new HashMap<String, String>();

    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String imageUrl;
    /** The asset folder of the asset tracks, such as "Audio408619/playlist_841757_687069_408619". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** The track indexes in play order. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Called before a screen compares its playlist with the service's. Playlists share no state
     * that could disagree, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    /** Whether the track arrays hold a podcast feed, which only the playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same tracks in the same list, whatever their play order; false for null. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (!hasSameTracks(other)) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] != other.order[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Puts the play order in a new random order. */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int index = order[i];
            order[i] = order[j];
            order[j] = index;
        }
    }

    /**
     * Moves to the next track in play order, from the last to the first; returns its index. At a
     * track's end (AUTOMATIC) the repeat mode rules: ONE_TRACK stays on the track, and OFF ends
     * after the last track, returning -1 and leaving the current track as it is.
     */
    public int next(ChangeSource source) {
        if (order.length == 0) {
            return -1;
        }
        int position = positionOf(currentIndex) + 1;
        if (source == ChangeSource.AUTOMATIC && position > 0) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return currentIndex;
            }
            if (repeatMode == RepeatMode.OFF && position == order.length) {
                return -1;
            }
        }
        currentIndex = order[position % order.length];
        return currentIndex;
    }

    /** Moves to the previous track in play order, from the first to the last; returns its index. */
    public int previous() {
        if (order.length == 0) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = order[position < 0 ? order.length - 1 : position];
        return currentIndex;
    }

    private int positionOf(int index) {
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. A screen sets its fields and adds its track arrays as they are; a
     * playlist manager expands the arrays on its worker thread, fetching each podcast feed's
     * episodes over HTTP, and can cancel that from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        /** The asset folder. */
        public String path;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String subtitle;
        public String description;
        public String imageUrl;

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this.name = null;
        }

        /** Expands the playlist of that id, in the asset folder it was built with. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            synchronized (folders) {
                path = folders.get(id);
            }
        }

        /** Adds the tracks of the four arrays as they are. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each podcast feed replaced by its episodes: each item's enclosure
         * address, title and description. A feed that can't be fetched or read fails the
         * expansion; build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveOn(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && isRunning(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                moveOn(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                moveOn(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
            } catch (XmlPullParserException e) {
                moveOn(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.folder = path;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (id != null && path != null) {
                synchronized (folders) {
                    folders.put(id, path);
                }
            }
            return playlist;
        }

        /** Stops the expansion, also while it waits for a feed. */
        public void cancel() {
            HttpURLConnection running;
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
                running = connection;
            }
            if (running != null) {
                running.disconnect();
            }
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public synchronized boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private synchronized boolean moveOn(PlaylistLoader.LoaderState from, PlaylistLoader.LoaderState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.RUNNING) {
                    return;
                }
                connection = feed;
            }
            try {
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = feed.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                boolean inItem = false;
                String url = null;
                String title = null;
                String description = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        inItem = true;
                        url = title = description = null;
                    } else if (event == XmlPullParser.START_TAG && inItem) {
                        if ("enclosure".equals(parser.getName())) {
                            url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(parser.getName())) {
                            title = parser.nextText();
                        } else if ("description".equals(parser.getName())) {
                            description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (url != null) {
                            items.add(new AudioItem(url, title, description, AudioItem.TrackType.REMOTE_FILE));
                        }
                    }
                }
            } finally {
                synchronized (this) {
                    connection = null;
                }
                feed.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was written, and loads it
     * back. A missing file is a FileNotFoundException.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            if (!moveOn(LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, count);
                    }
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                moveOn(LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                moveOn(LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            moveOn(LoaderState.RUNNING, LoaderState.DONE);
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.of(track.getString("type"))));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (!moveOn(LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.token()));
                }
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("subtitle", playlist.subtitle)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                moveOn(LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Playlist not saved: " + fileName, e);
            } catch (IOException e) {
                moveOn(LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            moveOn(LoaderState.RUNNING, LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** The managers set state to CANCELLED from another thread; a cancelled job stays so. */
        private synchronized boolean moveOn(LoaderState from, LoaderState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }
    }
}
