package com.brivoro.AnimeRingtone;

/**
 * Receives the tags of a track, or null when its file has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
