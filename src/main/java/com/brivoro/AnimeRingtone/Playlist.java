package com.brivoro.AnimeRingtone;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its metadata and its tracks. It is stored in the app's private files as the time it
 * was written followed by the serialized playlist.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    public String copyright;
    public String author;
    public String website;
    public String album;
    public String artist;
    public String coverImage;
    public int mode;
    public int options;
    public int flags;
    public String settings;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Copies the metadata of source, not its tracks. */
    Playlist(Playlist source) {
        this(source.id, source.title);
        description = source.description;
        copyright = source.copyright;
        author = source.author;
        website = source.website;
        album = source.album;
        artist = source.artist;
        coverImage = source.coverImage;
        mode = source.mode;
        options = source.options;
        flags = source.flags;
        settings = source.settings;
    }

    /**
     * Reads a stored playlist in two steps, open() for its timestamp and load() for the rest, or
     * writes one with save(). loadState may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoadState loadState = LoadState.PENDING;
        public long timestamp;

        private Playlist playlist;
        private ObjectInputStream input;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                input = new ObjectInputStream(context.openFileInput(filename));
                timestamp = input.readLong();
            } catch (IOException e) {
                close();
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** Reads the playlist of the file that open() opened. */
        public Playlist load(Context context) throws IOException {
            try {
                playlist = (Playlist) input.readObject();
                setState(LoadState.DONE);
            } catch (ClassNotFoundException | ClassCastException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } finally {
                close();
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try (ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                output.writeLong(System.currentTimeMillis());
                output.writeObject(playlist);
                setState(LoadState.DONE);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /** A cancel stays. */
        private void setState(LoadState state) {
            if (loadState != LoadState.CANCELLED) loadState = state;
        }

        private void close() throws IOException {
            if (input != null) input.close();
            input = null;
        }
    }

    /**
     * Builds a playlist with this metadata and one track per index of the four arrays. cancel()
     * may be called from another thread and stops the build.
     */
    public static class PlaylistExpander extends Playlist {
        private transient volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private transient Playlist playlist;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) state = PlaylistLoader.LoadState.RUNNING;
            playlist = new Playlist(this);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.LoadState.RUNNING) state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
