/*
 * Drives the player screen end to end under Robolectric against a stub AudioServer. Each test gets
 * a ServiceHost that resets the process's static state and points the app at the server, then
 * launches the activity and taps or long-presses grid rows. host.run carries out whatever services
 * those gestures start. The players list collects every MediaPlayer the app creates, so playback
 * can be checked. Tag lookups finish on a thread of their own, so those tests poll with waitFor
 * instead of idling once.
 */
package com.brivoro.AnimeRingtone;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import audioserver.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * One stub server per test, stopped in tearDown; its baseUrl is the prefix every expected URL
     * and cache path below is built from.
     */
    private AudioServer server;
    private ServiceHost host;
    /**
     * Filled by the create listener set in setUp, so it holds each MediaPlayer the app created
     * during this test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AudioServer(0);
        host = new ServiceHost(server);
        // Every data source reports a 400 ms duration and no preparation delay, so the shadow
        // player can prepare and play any cached file without per-file setup.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app as its launcher icon does; returns the grid once it has settled. */
    static RecyclerView start(ServiceHost host) {
        // setup() takes the activity through its start-up lifecycle, then host.run carries out the
        // services it started before the grid is read.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        // Lets the paused main looper run work posted up to 100 ms ahead, so the grid has children
        // by the time it is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.findViewById(R.id.grid);
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Reads only the attached children and casts each to TextView, so the list holds the
        // titles the grid has actually laid out.
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Main-thread work until the condition holds; the track info is read on a thread of its own. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s. Each round idles the main looper
        // so results posted back from the background thread are delivered. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String url(String file) {
        // For example "neko_bell.wav" becomes baseUrl + "tones/neko_bell.wav", the key
        // cacheService.getFilePath maps to a local file.
        return server.baseUrl() + "tones/" + file;
    }

    private static String[] dialogText() {
        // Expects the latest dialog to be an AlertDialog, whose title and message views are read
        // as [title, message].
        Dialog dialog = ShadowDialog.getLatestDialog();
        return new String[] {((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString(),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString()};
    }

    @Test
    public void firstStartBuildsThePlaylistAndTheNextStartLoadsIt() throws Exception {
        // The first start has no saved playlist, so the grid must show the titles from the
        // resource array, and the playlist file must be written with status SAVED.
        List<String> arrayTitles = List.of(host.app.getResources().getStringArray(R.array.ringtone_titles));
        assertEquals(arrayTitles, titles(start(host)));
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistService.readStatus(host.app));
        // Ends the first process by destroying the cache service after draining pending services.
        host.close();

        // The new host clears the static playlists, so the same titles can only come from the
        // saved file, which the second start loads and marks FRESH.
        host = new ServiceHost(server);
        assertEquals(arrayTitles, titles(start(host)));
        assertEquals(PlaylistStatus.FRESH, PlaylistService.readStatus(host.app));
    }

    @Test
    public void tapPlaysTheDownloadedRingtone() {
        // Row 1 is neko_bell.wav. The click downloads it into the cache and plays it, so exactly
        // one player must exist, playing from the cached path.
        start(host).getChildAt(1).performClick();
        host.run();
        String path = host.cacheService.getFilePath(url("neko_bell.wav"));
        assertTrue(new File(path).exists());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void tapThatGetsNoFileNamesItsUrl() {
        RecyclerView grid = start(host);
        // Changed after the grid has loaded, so the next tap builds its URL under "gone/", where
        // the server has no file; the toast must name that full URL.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(ItemLoader.AUDIO_SERVER_URL, server.baseUrl() + "gone/").commit();
        grid.getChildAt(0).performClick();
        host.run();
        assertEquals(host.app.getString(R.string.unable_to_load, server.baseUrl() + "gone/tones/sakura_chime.wav"), ShadowToast.getTextOfLatestToast());

        // With no active network, the second tap fails too. Its toast must still name the tapped
        // row's URL, and neither failed tap may create a player.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.getChildAt(1).performClick();
        host.run();
        assertEquals(host.app.getString(R.string.unable_to_load, server.baseUrl() + "gone/tones/neko_bell.wav"), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void longPressOnACachedRingtoneShowsItsTags() throws Exception {
        RecyclerView grid = start(host);
        // The tap caches sakura_chime.wav first; the tags are then registered for that cache path,
        // so the long press can read them from the cached file.
        grid.getChildAt(0).performClick();
        host.run();
        String path = host.cacheService.getFilePath(url("sakura_chime.wav"));
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Studio Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Anime Bells");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Chime");

        grid.getChildAt(0).performLongClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String[] text = dialogText();
        assertEquals("Sakura Chime", text[0]);
        // track_info takes artist, album, genre, an empty fourth value and the URL relative to the
        // server, here "tones/sakura_chime.wav".
        assertEquals(host.app.getString(R.string.track_info, "Studio Tones", "Anime Bells", "Chime", "", "tones/sakura_chime.wav"), text[1]);
    }

    @Test
    public void longPressWithoutReadableTagsShowsTitleAndUrlOrAMessage() throws Exception {
        RecyclerView grid = start(host);
        // Row 2 was never tapped, so nothing is cached for it; the dialog must still appear,
        // showing the title, empty tags and the relative URL.
        grid.getChildAt(2).performLongClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String[] text = dialogText();
        assertEquals("Mecha Alarm", text[0]);
        assertEquals(host.app.getString(R.string.track_info, "", "", "", "", "tones/mecha_alarm.wav"), text[1]);

        grid.getChildAt(3).performClick();
        host.run();
        // Row 3 is cached by the tap above, then its data source is made to throw when read, so
        // the long press must end in the unable_to_get_track_info toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.cacheService.getFilePath(url("ninja_beep.wav"))), new IllegalArgumentException());
        grid.getChildAt(3).performLongClick();
        waitFor(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
