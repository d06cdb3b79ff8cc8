package com.brivoro.AnimeRingtone;

/**
 * Title and URL always come from the audio item, never from trackInfo. Dialog 3 is removed before
 * dialog 2 is shown.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
    
    final AudioplayerActivity this$0;
    final AudioItem val$audioItem;
    
    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        
        this.this$0.trackTitle = val$audioItem.title;
        // With no track info, the fields are set to empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackUrl = val$audioItem.url;
        AudioplayerActivity.access$5100(this.this$0);
        
        // Set before dialog 2 is shown.
        this.this$0.trackInfoLoaded = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
