/*
 * Runs playlist work on a background worker thread: each incoming intent either loads a playlist
 * from a named file, expands the current playlist from string-array resources, or saves it to a
 * file. Each outcome is reported twice, as a status name persisted in private shared preferences
 * that the static is-checks read back, and as a local broadcast carrying the filename, playlist id
 * or status. A static current playlist is shared between calls, so an expand or save acts on
 * whatever an earlier load or expand left there. Cancel intents take effect in onStartCommand,
 * ahead of the queue, by flagging the running loader or expander.
 */
package com.brivoro.AnimeRingtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    
    /**
     * Every action and broadcast name below is this prefix plus a suffix, so receivers must match
     * on the full concatenated string.
     */
    public static String getActionPrefix() {
        return "com.brivoro.AnimeRingtone.Audioplayer_1612835269_6494c4b5bb.PlaylistManager.";
    }
    
    /**
     * Name of the private preferences file holding the last status; readStatus and writeStatus
     * must use the same name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.brivoro.AnimeRingtone.Audioplayer_1612835269_6494c4b5bb.PlaylistManager";
    
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.brivoro.AnimeRingtone.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivoro.AnimeRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivoro.AnimeRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brivoro.AnimeRingtone.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Static so it outlives each service instance and stays readable through getCurrentPlaylist;
     * replaced on a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread and may cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Set by a cancel intent and never reset in this instance, so later load or expand intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // Actions
    
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // Status Accessors
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    // Playlist Accessors
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the state left by the last run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public PlaylistManager() {
        // The name passed to the superclass names its worker thread.
        super("PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Marks an unfinished loader as cancelled unless a save is running; during a save the
        // loader field holds the saving loader, which is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus right after this sees the new value.
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        // A null intent carries no action and is ignored.
        if (intent == null) return;
        
        String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age defaults to one day; intents from createLoadIntent
            // always carry 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails before any file access and reports ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a cancel can arrive on the main thread while
            // loadPlaylist runs; a cancelled load reports CANCELLED_LOADING even if a playlist
            // came back.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Publishes the loaded playlist as the current one, which later expand and
                    // save intents act on.
                    currentPlaylist = playlist;
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                return;
            }
            
            // A null playlist means loadPlaylist set a status such as STALE, NOT_FOUND or
            // ERROR_LOADING; receivers tell these apart by the status extra.
            Intent responseIntent = new Intent();
            responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(EXTRA_STATUS, status.name());
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(responseIntent);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            
            // Expansion works on the playlist left by an earlier load; with none, control falls
            // through to ERROR_EXPANDING below with a null playlist id.
            Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent, and that id is passed
                // unchanged to getStringArray.
                int nameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a filename that is not empty; a null
                // filename passes this test and then ends in savePlaylist with ERROR_SAVING.
                boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expanded;
                // A cancel received before this intent was handled stops it before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expanded = expandPlaylist(playlist, nameResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // Only the expander's own flag is checked here, since a cancel during expansion
                // reaches it through expander.cancel.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and the save all get the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    
                    if (isSaveAfterExpanding) {
                        // A save after expanding replaces the EXPANDED status with SAVING and then
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
                return;
            }
            
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static current playlist is; if there is none, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        // Stored in the field before use so onStartCommand and onDestroy can cancel this loader
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            
            try {
                // Time is taken before open, so the age is measured against the moment the load
                // began.
                long currentTime = System.currentTimeMillis();
                
                loader.open(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistTime = loader.timestamp;
                    long age = currentTime - playlistTime;
        
                    // Example: with the one-day default and a file stamped 30 hours ago, age is
                    // 108,000,000 ms, above 86,400,000, so status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    
                    playlist = loader.load(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private Playlist expandPlaylist(Playlist playlist, int nameResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // The result stays null when resources or the playlist are null, which the caller reports
        // as ERROR_EXPANDING.
        Playlist result = null;
        Resources resources = getResources();
        if (resources != null && playlist != null) {
            // Stored in the field so a cancel can reach it; the id, title and the metadata copied
            // below are given to the expander from the source playlist.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            
            if (expander != null) {
                String[] files = resources.getStringArray(nameResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                expander.description = playlist.description;
                expander.album = playlist.album;
                expander.artist = playlist.artist;
                expander.coverImage = playlist.coverImage;
                
                result = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
            }
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before status changes to SAVING, so bad input reports ERROR_SAVING straight
        // away.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the loader field, so onDestroy sees this saving loader and, with status SAVING,
        // does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    // Broadcasting
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent responseIntent = new Intent();
            responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Also sets the current playlist, so later save intents write the expanded playlist.
            currentPlaylist = playlist;
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(responseIntent);
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread rather than in the queue, because queued intents run
            // one at a time and a cancel queued behind a long load would only run after it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any unfinished loader or
                // expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
