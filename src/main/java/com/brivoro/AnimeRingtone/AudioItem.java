package com.brivoro.AnimeRingtone;

import java.io.Serializable;

/**
 * One track of a playlist. The url is relative to the audio server's base URL (see ItemLoader).
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
