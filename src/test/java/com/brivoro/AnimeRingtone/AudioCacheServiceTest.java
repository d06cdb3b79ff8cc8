/*
 * Robolectric tests that drive the audio cache service through its intents against a local stub
 * audio server. Each test gets a host around the service that records the cache broadcasts.
 * Actions go in through onStartCommand(), and host.run() then carries out the queued work. The
 * tests check the broadcast sequence, the files on disk and the cache's entries. Some tests close
 * the host and build a new one as a fresh process, to see what a stored cache file brings back.
 * The last test uses AudioCacheMap on its own.
 */
package com.brivoro.AnimeRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import audioserver.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every recorded broadcast action; heard() strips it to get the short name.
     */
    private static final String BROADCAST = "com.brivoro.AnimeRingtone.AudioCache.broadcast.";
    private static final String EXTRA = "com.brivoro.AnimeRingtone.extra.";

    private AudioServer server;
    private ServiceHost host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer(0);
        // Built from server.baseUrl(), so it follows whatever address the stub server got.
        url = server.baseUrl() + "tones/neko_bell.wav";
        startProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Also called in the middle of a test to stand for a new process; cache and broadcasts then
     * refer to the new host.
     */
    private void startProcess() throws Exception {
        host = new ServiceHost(server);
        cache = host.cacheService;
        broadcasts = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
            BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
    }

    private void send(String action, String extra, String value) {
        // host.run() carries out what this start queued, so the broadcasts are recorded by the
        // time the test reads them.
        cache.onStartCommand(new Intent("com.brivoro.AnimeRingtone.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
        host.run();
    }

    /** The broadcasts since the last call, each as its last word and, for a status, the status. */
    private List<String> heard() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(BROADCAST.length());
            // A status change is listed by its status; a STATUS_CHANGE carrying QUEUED appears as
            // "QUEUED".
            names.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : name);
        }
        // Clearing makes each call report only what arrived since the previous one.
        broadcasts.clear();
        return names;
    }

    @Test
    public void downloadStoresTheFileAndASecondOneFindsItCached() {
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.brivoro.AnimeRingtone.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The notification is read at each progress broadcast, while the download runs; the last
        // one read is checked below.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), heard());
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        // 44 + 6400 = 6444 bytes: a 44-byte WAV header plus the tone's data.
        assertEquals(44 + 3200 * 2, file.length());   // the stub server's 400 ms tone
        assertEquals(file.getParent(), cache.getCacheDirectory());
        assertEquals(file.getName(), cache.getFileName(url));
        assertTrue(cache.hasFile(url) && cache.isTracked(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        // At the last progress broadcast, the progress equals the full file length.
        Notification progress = shown.get(shown.size() - 1);
        assertEquals("audio_cache", progress.getChannelId());
        assertEquals(file.getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The second download of the same URI finds the file already cached.
        send("DOWNLOAD", "FROM_URI", url);
        // Read before heard() clears the list; index 1 is the second broadcast, which carries the
        // path of the existing file.
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), heard());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void entriesMadeBeforeTheFirstCacheFileAreKept() {
        // Downloads before any cache filename is set; setting one afterwards must not drop the
        // entry.
        send("DOWNLOAD", "FROM_URI", url);
        cache.setCurrentFilename("ringtones.cache");
        host.run();
        assertTrue(cache.hasFile(url));
    }

    @Test
    public void deleteRemovesTheFile() {
        send("DOWNLOAD", "FROM_URI", url);
        File file = new File(cache.getFilePath(url));
        // Discards the download's broadcasts so the next check sees only the delete's.
        heard();

        send("DELETE", "FROM_URI", url);
        assertEquals(List.of("READY", "DELETED"), heard());
        assertFalse(file.exists());
        assertFalse(cache.hasFile(url));
    }

    @Test
    public void savedCacheComesBackInTheNextProcess() throws Exception {
        cache.setCurrentFilename("ringtones.cache");
        send("DOWNLOAD", "FROM_URI", url);
        // With an empty FILENAME, the test expects the save to go to the current file,
        // ringtones.cache, as checked below.
        send("SAVE_CACHE", "FILENAME", "");
        assertTrue(heard().contains("SAVED"));
        assertTrue(host.app.getFileStreamPath("ringtones.cache").exists());
        host.close();

        startProcess();
        // The new host has no entry for the URI until the stored file is read.
        assertFalse(cache.hasFile(url));
        cache.setCurrentFilename("ringtones.cache");
        host.run();
        assertEquals(List.of("LOADED"), heard());
        assertTrue(cache.hasFile(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void queueLoadMergesAStoredFileThenDeletesIt() throws Exception {
        cache.setCurrentFilename("old.cache");
        send("DOWNLOAD", "FROM_URI", url);
        host.close();

        startProcess();
        cache.setCurrentFilename("new.cache");
        host.run();
        // Drops the broadcasts from switching to new.cache.
        heard();
        cache.queueLoad("old.cache");
        host.run();
        assertEquals(List.of("LOADED"), heard());
        assertTrue(cache.hasFile(url));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());

        // old.cache is gone by now, so the test expects nothing to be queued.
        cache.queueLoad("old.cache");
        assertNull(host.next());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        // The download is queued while a.cache is current, and the switch to b.cache comes before
        // it runs.
        cache.setCurrentFilename("a.cache");
        host.run();
        cache.download(url);
        cache.setCurrentFilename("b.cache");
        host.run();
        assertTrue(heard().contains("DOWNLOADED"));
        assertFalse(cache.isTracked(url));
        // Reads the stored a.cache file directly to find where the download was recorded.
        assertTrue(AudioCacheLoader.read(host.app, "a.cache").hasFile(url));
    }

    @Test
    public void failedDownloadsAreErrors() {
        String missing = server.baseUrl() + "tones/missing.wav";
        send("DOWNLOAD", "FROM_URI", missing);
        // Index 2 is the third broadcast, read before heard() clears the list.
        assertEquals("HTTP 404: " + missing, broadcasts.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(missing, broadcasts.get(2).getStringExtra(EXTRA + "FILE"));
        assertEquals(List.of("QUEUED", "ERROR", "ERROR"), heard());
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);

        // The server's base URL itself also ends in errors and leaves no file.
        send("DOWNLOAD", "FROM_URI", server.baseUrl());
        assertEquals(List.of("QUEUED", "ERROR", "ERROR"), heard());
        assertFalse(new File(cache.getFilePath(server.baseUrl())).exists());

        // With no active network, the download is refused, nothing is queued and the service
        // leaves the foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url));
        assertNull(host.next());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadCancelsTheQueuedDownload() {
        cache.download(url);
        // Takes the download intent off the queue without running it, so the cancel is handled
        // first; the held intent is started afterwards.
        Intent download = host.next();
        cache.cancelDownload(url);
        host.run();
        host.start(download);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        cache.setCurrentFilename("ringtones.cache");
        send("DOWNLOAD", "FROM_URI", url);
        Intent onlyIfChanged = new Intent("com.brivoro.AnimeRingtone.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        cache.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(host.next());

        // The pause puts the status change at a later clock time than the save before it.
        Thread.sleep(5);
        cache.setItemStatus(url, CacheItem.Status.READY);
        cache.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), host.next().getComponent().getClassName());
    }

    @Test
    public void pastItsSizeTheMapDropsTheEldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + success);
            }
        });
        File first = File.createTempFile("first", ".wav");
        map.setFilePath("a", first.getPath());
        map.setFlag("b", true);
        map.setFlag("c", true);
        assertEquals(List.of("a true"), deleted);
        assertFalse(first.exists());
        assertFalse(map.isTracked("a"));
        assertTrue(map.isTracked("b") && map.isTracked("c"));
    }
}
