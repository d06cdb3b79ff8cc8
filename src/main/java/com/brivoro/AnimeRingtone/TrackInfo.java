package com.brivoro.AnimeRingtone;

/**
 * The tags read from a track's file. A missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.genre = (genre != null) ? genre : "";
    }
}
