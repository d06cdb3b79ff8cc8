/*
 * Runs the ringtone player screen from three asynchronous sources: PlaylistService broadcasts
 * decide whether the shared playlist is shown or first expanded from resources, the bound
 * AudioCacheService supplies cached file paths, and a worker thread reads tags for the info
 * dialog. The service connection and showPlaylist both call useCacheFile, because either the
 * service or the playlist may be ready first, and the cache file can only be chosen once both are.
 * A tap goes through ItemLoader and PlayWhenLoaded to AudioService. A long press fills the track
 * fields through one of the Show runnables on the UI thread, and onCreateDialog then builds dialog
 * 2 from those fields.
 */
package com.brivoro.AnimeRingtone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the ringtone playlist in a grid. The playlist is loaded from its file, or
 * built from the string arrays and saved on the first start. A tap plays a ringtone, fetched
 * through the audio cache; a long press shows its track info (dialog 3 while reading, then
 * dialog 2).
 */
public class AudioplayerActivity extends AppCompatActivity {
    /**
     * Id given to a newly expanded playlist; useCacheFile appends ".cache" to a playlist id, so
     * this one is tracked in "ringtones.cache".
     */
    static final String PLAYLIST_ID = "ringtones";
    static final String PLAYLIST_FILENAME = "ringtones.playlist";

    /**
     * Set by PlayWhenLoaded.onStatus just before onLoaded(null), so playLoaded can name the URL
     * that failed.
     */
    String errorUrl;
    /**
     * These fields are written on the UI thread by ShowTrackInfo or ShowUncachedTrackInfo. Until
     * one of them has run, trackInfoLoaded stays false and onCreateDialog builds no dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoLoaded;

    private String trackInfoText;
    /**
     * Written on the UI thread and compared on the worker thread; volatile makes the worker's
     * check see a newer request, or the null set by endTrackInfoRequest.
     */
    private volatile Thread trackInfoRequest;
    private AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on AudioCacheService returning a ServiceBinder from its bind; the
            // warning is suppressed because of the generic type argument.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // If the playlist arrived before the service bound, the call from showPlaylist found
            // no service and did nothing, so the cache file is chosen here instead.
            useCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, play and showTrackInfo return without doing anything.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts an expansion; LOADED and EXPANDED both show the shared playlist,
            // so after an expansion the grid is filled by the EXPANDED broadcast.
            if (PlaylistService.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);

        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PlaylistService.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistService.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistService.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started below, so the result broadcast
        // cannot arrive while nothing is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding and loading run side by side; whichever finishes last leads to useCacheFile with
        // both parts ready.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistService.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // A worker still reading tags then finds trackInfoRequest changed and posts nothing to the
        // finished activity.
        endTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings).setIntent(new Intent(this, SettingsActivity.class));
        return true;
    }

    /** No playlist file (or a stale one): the base playlist is expanded from the arrays and saved. */
    private void expandPlaylist() {
        PlaylistService.setSharedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));

        Intent intent = new Intent(PlaylistService.getActionPrefix() + "action.EXPAND",
            null, this, PlaylistService.class);
        intent.putExtra(PlaylistService.EXTRA_FILES_RES_ID, R.array.ringtone_files);
        intent.putExtra(PlaylistService.EXTRA_TITLES_RES_ID, R.array.ringtone_titles);
        intent.putExtra(PlaylistService.EXTRA_DESCRIPTIONS_RES_ID, R.array.ringtone_descriptions);
        intent.putExtra(PlaylistService.EXTRA_TRACK_TYPES_RES_ID, R.array.ringtone_types);
        intent.putExtra(PlaylistService.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Because the expanded playlist is saved, a later start finds the file and takes the
        // LOADED path instead.
        intent.putExtra(PlaylistService.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        // The list is replaced rather than appended to, so a repeated LOADED or EXPANDED broadcast
        // does not duplicate rows.
        tracks.clear();
        tracks.addAll(PlaylistService.getSharedPlaylist().tracks);
        adapter.notifyDataSetChanged();
        useCacheFile();
    }

    /** The playlist's downloads are tracked in a cache file of its own. */
    private void useCacheFile() {
        Playlist playlist = PlaylistService.getSharedPlaylist();
        if (cacheService != null && playlist != null) cacheService.setCurrentFilename(playlist.id + ".cache");
    }

    private void play(AudioItem item) {
        // A new ItemLoader is made for each tap; a cached file is played at once, otherwise the
        // callback waits for the download.
        if (cacheService != null) new ItemLoader(this, cacheService).load(item, new PlayWhenLoaded(this));
    }

    /** A loaded item is played; without one, errorUrl is named. */
    private void playLoaded(LoadedItem loaded) {
        if (loaded == null) {
            // ItemLoader calls onStatus with -1 or -3 right before onLoaded(null), so errorUrl
            // holds this tap's URL here.
            Toast.makeText(this, getString(R.string.unable_to_load, errorUrl), Toast.LENGTH_LONG).show();
            return;
        }
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class).putExtra(AudioService.EXTRA_PATH, loaded.path));
    }

    /** Reads the tags of the cached file off the main thread. A newer request replaces this one. */
    private void showTrackInfo(final AudioItem item) {
        if (cacheService == null) return;

        String url = ItemLoader.getUrl(this, item);
        // The path is taken on the UI thread; the worker still checks that the file exists,
        // because the cache flag can outlive a deleted file.
        final String path = cacheService.hasFile(url) ? cacheService.getFilePath(url) : null;
        // Progress dialog 3 is shown at once; the result runnable removes it.
        showDialog(3);
        // The field is set before start, so the thread's identity check fails only if a later
        // request or onDestroy replaced it. Example: long press A, then B while A is still
        // reading; A's thread sees B's thread in the field and posts nothing, and only B's info is
        // shown.
        trackInfoRequest = new Thread() {
            @Override
            public void run() {
                Runnable result;
                if (path == null || !new File(path).exists()) {
                    result = new ShowUncachedTrackInfo(AudioplayerActivity.this, item);
                } else {
                    try {
                        final TrackInfo trackInfo = readTrackInfo(path);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                new ShowTrackInfo(AudioplayerActivity.this, item).onTrackInfo(trackInfo);
                            }
                        };
                    } catch (IOException | RuntimeException e) {
                        result = new ShowTrackInfoError(AudioplayerActivity.this);
                    }
                }
                // A request that was replaced, or whose activity ended, shows nothing.
                if (trackInfoRequest == this) runOnUiThread(result);
            }
        };
        trackInfoRequest.start();
    }

    /** Null when the file has none of the tags. */
    private static TrackInfo readTrackInfo(String path) throws IOException {
        // release in the finally block frees the native retriever whether extraction succeeds or
        // throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A single present tag is enough: a file with only a genre gives a TrackInfo whose
            // artist and album are null.
            return (artist == null && album == null && genre == null) ? null : new TrackInfo(artist, album, genre);
        } finally {
            retriever.release();
        }
    }

    private void endTrackInfoRequest() {
        // Only the reference is cleared; the thread is not interrupted and keeps reading, but its
        // result is dropped.
        trackInfoRequest = null;
    }

    private void buildTrackInfoText() {
        // The placeholders take artist, album, genre, comment and URL in that order; the title is
        // shown as the dialog title instead.
        trackInfoText = getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    /** So that the next showDialog(2) builds it with the new text. */
    private void dropTrackInfoDialog() {
        // removeDialog discards the managed dialog; without it, showDialog(2) would reuse the
        // instance built with the previous track's text.
        removeDialog(2);
    }

    /** Load callback of a tap: the loaded item is played. */
    static final class PlayWhenLoaded implements ItemLoader.LoadCallback {
        final AudioplayerActivity activity;

        PlayWhenLoaded(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onLoaded(LoadedItem loadedItem) {
            this.activity.playLoaded(loadedItem);
        }

        @Override
        public final void onStatus(String url, int responseCode) {
            // Only -1 (download failed) and -3 (download could not start) record the URL; any
            // other code leaves errorUrl as it was.
            if (responseCode == -3 || responseCode == -1) {
                this.activity.errorUrl = url;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowTrackInfo(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Steps in order: the progress dialog goes, the request is cleared, the fields and
            // text are set, the old dialog is dropped, and only then does showDialog(2) build a
            // new one.
            this.activity.removeDialog(3);
            this.activity.endTrackInfoRequest();

            this.activity.trackTitle = item.title;
            // With no track info, the fields are set to empty strings rather than null, so that
            // values from a previously shown track are not displayed.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            this.activity.trackComment = "";
            this.activity.trackUrl = item.url;
            this.activity.buildTrackInfoText();

            // Must be set before showDialog(2), because onCreateDialog checks this flag.
            this.activity.trackInfoLoaded = true;
            this.activity.dropTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback for a track that is not cached: it fills the same track fields as ShowTrackInfo.
     * Only title and URL are taken from the item; every other field is set empty.
     */
    static final class ShowUncachedTrackInfo implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowUncachedTrackInfo(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.endTrackInfoRequest();
            this.activity.dropTrackInfoDialog();

            this.activity.trackTitle = item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackUrl = item.url;
            this.activity.buildTrackInfoText();
            this.activity.trackInfoLoaded = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a toast instead of the info dialog. The track fields
     * are left untouched.
     */
    static final class ShowTrackInfoError implements Runnable {
        final AudioplayerActivity activity;

        ShowTrackInfoError(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog and id 2 the info dialog; any other id, or id 2 before any
        // info has loaded, falls through to the superclass.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2 && trackInfoLoaded) {
            return new AlertDialog.Builder(this)
                .setTitle(trackTitle)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches the item view
            // itself.
            return new TrackHolder(getLayoutInflater().inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            // The count follows tracks, which only showPlaylist changes, always followed by
            // notifyDataSetChanged.
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap plays the track at this holder's current adapter position; a long press on it
            // opens its info.
            play(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(tracks.get(getAdapterPosition()));
            return true;
        }
    }
}
