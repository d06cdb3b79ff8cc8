package com.brivoro.AnimeRingtone;

/**
 * A track whose file is on this device, at path.
 */
public class LoadedItem {
    public final String path;

    public LoadedItem(String path) {
        this.path = path;
    }
}
