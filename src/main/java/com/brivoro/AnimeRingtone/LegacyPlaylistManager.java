/*
 * Background service that loads, expands and saves a playlist, handling one request at a time on a
 * worker thread. It reports results through local broadcasts and through a status name kept in
 * private SharedPreferences, which the static query methods read back. The static currentPlaylist
 * is shared state: a successful load sets it, an expand reads it and replaces it with the result,
 * and a save writes it to a file. A cancel request is handled in onStartCommand on the main
 * thread, where it sets a flag and cancels the current loader and expander, and onDestroy cancels
 * any work that is still unfinished.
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

public class LegacyPlaylistManager extends IntentService {
    /**
     * Intent extra keys; the *_RES_ID extras carry string-array resource ids used by the expand
     * action.
     */
    private static final String EXTRA_FILENAME = "com.brivoro.AnimeRingtone.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivoro.AnimeRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivoro.AnimeRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brivoro.AnimeRingtone.PlaylistManager.extra.STATUS";
    /**
     * Actions handled in onHandleIntent; the cancel action takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent with CATEGORY_DEFAULT; the error and not-loaded broadcasts also
     * carry the status name.
     */
    private static final String BROADCAST_SAVED = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED = "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_ID = "com.brivoro.AnimeRingtone.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Shared across instances and with callers through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives every later request on this instance sees
     * it.
     */
    private volatile boolean cancelled;

    public LegacyPlaylistManager() {
        super("LegacyPlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable playlist loads; an intent
     * without this extra would default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, LegacyPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(STATUS) ?
                PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * The common prefix of the ACTION_ and BROADCAST_ strings.
     */
    public static String getActionPrefix() {
        return "com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone; otherwise a pending or running loader is marked
        // CANCELLED so loadPlaylist and onHandleIntent observe it.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This returns the playlist only when it was read and is fresh. Otherwise it returns null,
     * with the status set to NOT_FOUND, ERROR_LOADING or STALE, or left at LOADING if the read was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before opening so that a cancel arriving on the main
        // thread can mark it during the read.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before open, so the time spent opening is not counted in the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.open(this, filename);
                if (!(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())) {
                    // With a positive max age, playlists older than it (or dated in the future) are stale
                    long ageMillisecs = currentTimeMillis - this.playlistStore.timestamp;
                    // For example, with maxAgeMillisecs = 86400000, a playlist stamped 25 hours
                    // ago gives ageMillisecs = 90000000 and becomes STALE, while one stamped 2
                    // hours ago gives ageMillisecs = 7200000 and loads.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = this.playlistStore.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING without touching the loader; the error
        // broadcast carries the filename even when it is null or empty.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist to be written, and onDestroy leaves it uncancelled while
        // the status is SAVING.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED status is stored before the broadcast, so receivers that query the
                // status see SAVED.
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step; every status change in this class
     * passes through here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(STATUS, playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.brivoro.AnimeRingtone.Audioplayer_1612840842_5a970dd6f6.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the static status queries see the new value as
                // soon as setStatus returns.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the instance field, so callers need no
     * running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that did load is still
                // reported as CANCELLED_LOADING if a cancel arrived.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name explains the outcome, for example STALE or NOT_FOUND.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a successful load or a
                // setCurrentPlaylist call must come first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            // A missing extra gives resource id 0, which getStringArray rejects
                            // with Resources.NotFoundException.
                            files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                            titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                            descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                            trackTypes = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                            // Carries the source playlist's mode, options, flags and settings over
                            // to the expander.
                            this.playlistExpander.mode = playlist.mode;
                            this.playlistExpander.options = playlist.options;
                            this.playlistExpander.flags = playlist.flags;
                            this.playlistExpander.settings = playlist.settings;
                            expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }
                // When no expander exists the cancellation test is skipped and the outcome depends
                // only on whether a result exists.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast,
                        // and the shared playlist is replaced just before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before any SAVING, SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and handles a null shared playlist as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
        // loader and expander while a request may still be running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy; the cancel intent is still
            // passed to the superclass below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
