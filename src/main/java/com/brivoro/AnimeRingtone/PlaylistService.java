/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an optional
 * age limit, expanding the shared playlist from four string-array resources, and saving a playlist
 * to a file. Each step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so the static readStatus and is-checks can report progress to other
 * components, and then announces the outcome through LocalBroadcastManager. Loaded and expanded
 * playlists are kept in the static sharedPlaylist, which expansion and saving read back. Cancel
 * requests are handled in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks once its blocking calls return.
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

public class PlaylistService extends IntentService {
    /**
     * Serves as the SharedPreferences file name for the persisted status; the action and broadcast
     * names below begin with this value plus a dot.
     */
    private static final String PREFS_NAME  = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager";
    /**
     * The single key under which the status enum's name() is stored in that preferences file.
     */
    private static final String S_STATUS    = "STATUS";

    private static final String ACTION_LOAD                      = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                    = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                      = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                    = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED        = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR                  = "com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
     * with getActionPrefix().
     */
    public static final String EXTRA_FILENAME            = "com.brivoro.AnimeRingtone.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID         = "com.brivoro.AnimeRingtone.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS              = "com.brivoro.AnimeRingtone.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID        = "com.brivoro.AnimeRingtone.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.brivoro.AnimeRingtone.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.brivoro.AnimeRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.brivoro.AnimeRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.brivoro.AnimeRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so they may only run after
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and
     * broadcastPlaylistNotLoaded put its name into the intent, and onDestroy reads it to decide
     * whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds whichever loader ran last, either for loading or for saving, so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Static, so it outlives a single service instance within the process; it is set by load and
     * expand broadcasts or setSharedPlaylist, and read by expand and save.
     */
    private static Playlist sharedPlaylist = null;
    
    public PlaylistService() {
        // IntentService uses this name for its worker thread.
        super("PlaylistService");
    }

    //*****************************************************************//
    // Intents
    //*****************************************************************//

    /// Create an intent to load the given playlist file, without any age limit.
    static Intent createLoadIntent(Context context, String filename)   {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistService.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age test in loadPlaylist off, because that test only applies
        // when the limit is greater than zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //*****************************************************************//
    // Internal helpers
    //*****************************************************************//

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field, not a local, so a cancel arriving on the main thread can reach this
        // loader while open() or load() is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)    {
            try {
                // Taken before open() so the age is measured from the start of the request rather
                // than after reading the file.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // If the loader was cancelled, this returns null and leaves the status as it was.
                // A failure without a throw is ERROR_LOADING.
                if ((loader.isCancelled() == false) && (loader.hasFailed() == false)) {
                    // timestamp comes from the file header read by open(); for example now
                    // 1,000,000 and timestamp 400,000 give an age of 600,000 ms.
                    long ageMillisecs = now - loader.timestamp;

                    // With a one-day limit of 86,400,000 ms, an age of 600,000 passes; an age
                    // above the limit, or a negative age from a timestamp in the future, marks the
                    // file STALE and skips load().
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before broadcastPlaylistLoaded stores the playlist
                        // in sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    // This branch only fires when hasFailed() is true; for a cancelled loader the
                    // status stays LOADING until onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, so a missing file is reported
                // as NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static and reads only the preferences file, so any Activity or Service can query progress
     * without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        SharedPreferences prefs = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(S_STATUS)) {
                // storeStatus writes value.name(), which valueOf reads back; the UNKNOWN default
                // only matters when contains() has already returned true.
                status = PlaylistStatus.valueOf(prefs.getString(S_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The prefix of this service's actions and broadcasts: PREFS_NAME with a trailing "." added.
     * This is not the exact name that readStatus() and storeStatus() open.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets callers provide the source playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        // A null playlist, a null filename or an empty filename skips the save entirely and falls
        // through to the ERROR_SAVING report below.
        if ((playlist != null) && (filename != null) && ("".equals(filename) == false))  {
            // While SAVING, onDestroy() does not cancel the loader
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy acts on this save loader
            // rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // ok is set only after save() returns without throwing; any IOException leaves
                    // it false.
                    ok = true;

                    setStatus(PlaylistStatus.SAVED);

                    // Sent after the status is SAVED so a receiver calling readStatus sees the
                    // finished state.
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }

        if (ok == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // filename may be null here, in which case the broadcast simply carries no filename
            // extra.
            broadcastError(filename, null);
        }
    }

    //*****************************************************************//
    // Status and broadcasting status
    //*****************************************************************//

    private void setStatus(PlaylistStatus s) {
        // Updates memory and preferences together; callers set the status before broadcasting
        // because the broadcast helpers copy the current status into the intent.
        status = s;
        storeStatus(S_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the failure status set just before, such as ERROR_SAVING or CANCELLED_EXPANDING,
        // so one action serves all errors.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    //*****************************************************************//
    // SharedPreferences get/set
    //*****************************************************************//

    private void storeStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so the new status is on disk before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;

        // Reads the persisted value, so it reflects the last status written by any service
        // instance, even one that has since stopped.
        isExpanding = (readStatus(context) == PlaylistStatus.EXPANDING);

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        isLoadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        isSavingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // setStatus will store in prefs, but we need a broadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        boolean dontCancel = false;

        // Saving is left to run to completion so a partially written file is not left behind by a
        // stop.
        if (status == PlaylistStatus.SAVING) {
            dontCancel = true;
        }

        // Cancel any current activities before destroying
        if ((dontCancel == false) && (loader != null)) {
            if ((loader.isPending()) || (loader.isRunning())) {
                // Sets the state directly instead of calling a cancel method; the worker sees it
                // through isCancelled() after the blocking call returns.
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled even while saving, unlike the loader.
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            //*****************************************************************//
            // ACTION_LOAD
            //*****************************************************************//

            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is validated, so readers see LOADING from the moment
                // the request starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Status is set first so the error broadcast reports ERROR_LOADING.
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any source overrides the result, so a playlist that did
                    // load is discarded and CANCELLED_LOADING is reported instead.
                    if ((cancelled == true) || (loader != null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }

            //*****************************************************************//
            // ACTION_EXPAND
            //*****************************************************************//

            else if (ACTION_EXPAND.equals(action)) {
                // We must create the new expanded playlist and asign it to
                // sharedPlaylist

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the playlist left by an earlier load, expand or
                // setSharedPlaylist; without one it ends in ERROR_EXPANDING.
                Playlist srcPlaylist = PlaylistService.getSharedPlaylist();
                if (srcPlaylist != null) {
                    // Kept in a local so the cancel and error broadcasts below can name the source
                    // playlist.
                    String srcPlaylistId = srcPlaylist.id;

                    // Each resource ID falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because only the empty string is excluded;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Catches a cancel that arrived while this intent waited in the queue, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                        if (srcPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before expand() runs so onStartCommand and
                                // onDestroy can cancel it.
                                expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);

                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copies the source playlist's metadata so the expanded
                                    // playlist keeps it alongside the new tracks.
                                    expander.description = srcPlaylist.description;
                                    expander.copyright = srcPlaylist.copyright;
                                    expander.author = srcPlaylist.author;
                                    expander.website = srcPlaylist.website;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand() wins even when a
                    // playlist was produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                    else if (playlist != null) {
                        // Order matters: status first, then AudioService, then the broadcast that
                        // stores sharedPlaylist, then the optional save, which uses the local
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                }
                else {
                    // With no source playlist there is no ID to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //*****************************************************************//
            // ACTION_SAVE
            //*****************************************************************//

            else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Set here and again inside savePlaylist when the arguments are valid; invalid
                // arguments move straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(PlaylistService.getSharedPlaylist(), filename);
            }

            //*****************************************************************//
            // ACTION_CANCEL
            //*****************************************************************//

            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sendBroadcast so receivers that call getSharedPlaylist get this
            // playlist.
            sharedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }


    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Unlike the loaded broadcast, this one carries the status so receivers can tell why
        // nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the source playlist, so a later expand or save works on the expanded one.
            sharedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread while intents queue for the worker, so
            // cancelling here takes effect during the current job instead of after it.
            if (ACTION_CANCEL.equals(action)) {
                // We do "cheap" cancels by setting things right here, so they will not have
                // to wait for onDestroy()
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which triggers onDestroy and its own cancellation pass.
                stopSelf();
            }
        }

        // The cancel intent is still handed to IntentService and queued; onHandleIntent matches it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
