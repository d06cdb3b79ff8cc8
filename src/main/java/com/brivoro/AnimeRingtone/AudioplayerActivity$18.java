package com.brivoro.AnimeRingtone;

/**
 * Fallback that fills the same track fields as AudioplayerActivity$17. Only title and URL are
 * taken from the item; every other field is set empty.
 */
final class AudioplayerActivity$18 implements Runnable {
    
    final AudioplayerActivity this$0;
    final AudioItem val$audioItem;
    
    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        AudioplayerActivity.access$5500(this.this$0);
        
        this.this$0.trackTitle = val$audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = val$audioItem.url;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
