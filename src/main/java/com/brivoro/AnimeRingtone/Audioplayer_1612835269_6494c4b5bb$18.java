package com.brivoro.AnimeRingtone;

/**
 * Path used when no track info is available. It shows dialog 2 with only the item's title and
 * URL; the other fields are blank.
 */
final class Audioplayer_1612835269_6494c4b5bb$18 implements Runnable {
  final AudioItem val$item;
  
  final AudioplayerActivity this$0;
  
  Audioplayer_1612835269_6494c4b5bb$18(AudioplayerActivity activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed first, as in the callback path, before dialog 2 is shown.
    this.this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this.this$0);
    AudioplayerActivity.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.url;
    AudioplayerActivity.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
