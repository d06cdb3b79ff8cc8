/*
 * Runs PlaylistService and its two counterparts, PlaylistManager and LegacyPlaylistManager,
 * through intents as Android would, using ServiceHost. It checks the local broadcasts each sends,
 * the playlist each shares statically, the saved file and the status read back. setUp records all
 * five broadcast names under all three action prefixes. send shortens each broadcast to its last
 * action segment plus any status extra, so a test compares short strings such as
 * "PLAYLIST_NOT_LOADED NOT_FOUND". The shared playlists start as null, because ServiceHost clears
 * them.
 */
package com.brivoro.AnimeRingtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceTest {
    /**
     * Both the "action." and "broadcast." names of PlaylistService are built on this prefix.
     */
    private static final String PREFIX = PlaylistService.getActionPrefix();
    /**
     * Written to and read from the app's files directory, as getFileStreamPath checks.
     */
    private static final String FILE = "test.playlist";

    private ServiceHost host;
    /**
     * Filled by the receiver registered in setUp; send clears it before each batch, so it holds
     * only that batch's broadcasts.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // No server, so the audio server preference is left as it is; nothing here downloads.
        host = new ServiceHost(null);
        List<String> actions = new ArrayList<>();
        // 3 prefixes times 5 names gives 15 recorded actions, so a broadcast from any of the three
        // services lands in the same list.
        for (String prefix : new String[] {PREFIX, PlaylistManager.getActionPrefix(), LegacyPlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(prefix + "broadcast." + name);
            }
        }
        broadcasts = host.record(actions.toArray(new String[0]));
    }

    private static Playlist basePlaylist() {
        // No tracks are added here: expanding fills them from the resource arrays. The
        // description, artist and mode are set so the tests can check that a save and load keep
        // them (description "All the tones", artist "Various", mode 2).
        Playlist playlist = new Playlist("ringtones", "Ringtones");
        playlist.description = "All the tones";
        playlist.artist = "Various";
        playlist.mode = 2;
        return playlist;
    }

    /** The EXPAND intent as the player screen sends it, to any of the three services. */
    private Intent expandIntent(String prefix, Class<?> service, String filename) {
        // Four resource arrays give each track its file, title, description and type. With
        // EXTRA_SAVE_AFTER_EXPANDING true, a successful expand is followed by PLAYLIST_SAVED.
        return new Intent(prefix + "action.EXPAND", null, host.app, service)
            .putExtra(PlaylistService.EXTRA_FILES_RES_ID, R.array.ringtone_files)
            .putExtra(PlaylistService.EXTRA_TITLES_RES_ID, R.array.ringtone_titles)
            .putExtra(PlaylistService.EXTRA_DESCRIPTIONS_RES_ID, R.array.ringtone_descriptions)
            .putExtra(PlaylistService.EXTRA_TRACK_TYPES_RES_ID, R.array.ringtone_types)
            .putExtra(PlaylistService.EXTRA_FILENAME, filename)
            .putExtra(PlaylistService.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent intent(String action, String filename) {
        // Only the file name is added; CANCEL passes null for it.
        return new Intent(PREFIX + "action." + action, null, host.app, PlaylistService.class)
            .putExtra(PlaylistService.EXTRA_FILENAME, filename);
    }

    /** Runs intents through the service as Android runs it, and returns the broadcasts' last words. */
    private List<String> send(Intent... intents) {
        broadcasts.clear();
        // Starts every intent first, then run drains the queue and any services those intents
        // start in turn.
        for (Intent intent : intents) host.start(intent);
        host.run();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(PlaylistService.EXTRA_STATUS);
            // For example, action PREFIX + "broadcast.ERROR" with status "ERROR_SAVING" becomes
            // "ERROR ERROR_SAVING"; with no status extra it is just "ERROR".
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private static String[] titles(Playlist playlist) {
        // Titles in track order, to compare with the ringtone_titles array.
        String[] titles = new String[playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = playlist.tracks.get(i).title;
        return titles;
    }

    @Test
    public void expandSavesAFileThatALaterLoadReads() {
        PlaylistService.setSharedPlaylist(basePlaylist());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent(PREFIX, PlaylistService.class, FILE)));
        String[] arrayTitles = host.app.getResources().getStringArray(R.array.ringtone_titles);
        assertArrayEquals(arrayTitles, titles(PlaylistService.getSharedPlaylist()));
        // Expanding must also hand the same playlist object to AudioService.
        assertSame(PlaylistService.getSharedPlaylist(), AudioService.playlist);

        // Cleared so the playlist checked next can only have come from FILE.
        PlaylistService.setSharedPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(PlaylistService.createLoadIntent(host.app, FILE)));
        Playlist loaded = PlaylistService.getSharedPlaylist();
        assertArrayEquals(arrayTitles, titles(loaded));
        AudioItem first = loaded.tracks.get(0);
        // The first track's URL, description and type come from the first entries of the resource
        // arrays, and survive the round trip through the file.
        assertEquals("tones/sakura_chime.wav", first.url);
        assertEquals("A soft high chime", first.description);
        assertEquals("ringtone", first.type);
        assertEquals("All the tones", loaded.description);
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistService.readStatus(host.app));
    }

    @Test
    public void loadWithoutAFileReportsNotFound() {
        // Nothing saved FILE in this test, so the load reports NOT_FOUND, leaves the shared
        // playlist null and stores NOT_FOUND as the status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(PlaylistService.createLoadIntent(host.app, FILE)));
        assertNull(PlaylistService.getSharedPlaylist());
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistService.readStatus(host.app));
    }

    @Test
    public void saveWritesTheSharedPlaylistAndFailsWithoutOne() {
        // With no shared playlist, the save fails with ERROR_SAVING and writes no file.
        assertEquals(List.of("ERROR ERROR_SAVING"), send(intent("SAVE", FILE)));
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        PlaylistService.setSharedPlaylist(basePlaylist());
        assertEquals(List.of("PLAYLIST_SAVED"), send(intent("SAVE", FILE)));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistService.readStatus(host.app));
    }

    @Test
    public void loadRefusesAnEmptyNameAndAStaleFile() throws Exception {
        // An empty file name fails with ERROR_LOADING.
        assertEquals(List.of("ERROR ERROR_LOADING"), send(intent("LOAD", "")));

        PlaylistService.setSharedPlaylist(basePlaylist());
        send(intent("SAVE", FILE));
        Thread.sleep(20);
        // The file is at least 20 ms old after the sleep, and 20 is more than the 10 ms maximum
        // age, so the load reports STALE.
        Intent load = intent("LOAD", FILE).putExtra(PlaylistService.EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(load));
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expandIntent(PREFIX, PlaylistService.class, FILE)));
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() {
        PlaylistService.setSharedPlaylist(basePlaylist());
        send(intent("SAVE", FILE));

        // One directly built instance receives both calls. CANCEL goes through onStartCommand,
        // then LOAD runs through onHandleIntent on the test thread, and that load must end with a
        // single CANCELLED_LOADING broadcast.
        PlaylistService service = Robolectric.buildService(PlaylistService.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        broadcasts.clear();
        service.onHandleIntent(intent("LOAD", FILE));
        host.run();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(0).getStringExtra(PlaylistService.EXTRA_STATUS));
    }

    @Test
    public void statusQueriesReportEachStoredStep() {
        final List<String> steps = new ArrayList<>();
        // Each preference change records the stored status together with the three derived
        // queries, in the order the changes happen.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                steps.add(PlaylistService.readStatus(host.app) + " "
                    + PlaylistService.isExpanding(host.app) + " "
                    + PlaylistService.isLoadingOrExpanding(host.app) + " "
                    + PlaylistService.isSavingOrExpanding(host.app));
            }
        };
        // Listens on the preferences file under this exact name, where each status write produces
        // one recorded step.
        host.app.getSharedPreferences("com.brivoro.AnimeRingtone.Audioplayer_1612833858_d834506740.PlaylistManager", 0)
            .registerOnSharedPreferenceChangeListener(listener);

        PlaylistService service = Robolectric.buildService(PlaylistService.class).create().get();
        PlaylistService.setSharedPlaylist(basePlaylist());
        // Called directly, so expand and load run synchronously on this thread and the steps
        // arrive in order.
        service.onHandleIntent(expandIntent(PREFIX, PlaylistService.class, FILE));
        service.onHandleIntent(PlaylistService.createLoadIntent(host.app, FILE));
        // Expand goes EXPANDING, EXPANDED, SAVING, SAVED; load goes LOADING, FRESH. isExpanding is
        // true only in EXPANDING, isLoadingOrExpanding in EXPANDING and LOADING,
        // isSavingOrExpanding in EXPANDING and SAVING.
        assertEquals(List.of("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true", "SAVED false false false",
            "LOADING false true false", "FRESH false false false"), steps);
    }

    @Test
    public void theOtherTwoCopiesExpandSaveAndLoad() throws Exception {
        // The same expand-then-load round trip for PlaylistManager, with its own prefix, service
        // class and file name; the loaded copy must keep the artist and hold six tracks.
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent(PlaylistManager.getActionPrefix(), PlaylistManager.class, "a.playlist")));
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(PlaylistManager.createLoadIntent(host.app, "a.playlist")));
        assertEquals("Various", PlaylistManager.getCurrentPlaylist().artist);
        assertEquals(6, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));

        // The same round trip for LegacyPlaylistManager, checking the mode instead. Its status is
        // read with getStatus instead of readStatus.
        LegacyPlaylistManager.setCurrentPlaylist(basePlaylist());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent(LegacyPlaylistManager.getActionPrefix(), LegacyPlaylistManager.class, "b.playlist")));
        assertSame(LegacyPlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        LegacyPlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(LegacyPlaylistManager.createLoadIntent(host.app, "b.playlist")));
        assertEquals(2, LegacyPlaylistManager.getCurrentPlaylist().mode);
        assertEquals(6, LegacyPlaylistManager.getCurrentPlaylist().tracks.size());
        assertTrue(LegacyPlaylistManager.getStatus(host.app) == PlaylistStatus.FRESH);
    }
}
