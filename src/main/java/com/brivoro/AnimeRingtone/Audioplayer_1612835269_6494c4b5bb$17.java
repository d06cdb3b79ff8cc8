package com.brivoro.AnimeRingtone;

/**
 * Track-info callback bound to one AudioItem. It fills the activity's info fields, then shows
 * dialog 2 in place of dialog 3.
 */
final class Audioplayer_1612835269_6494c4b5bb$17 implements TrackInfoCallback {
  final AudioItem val$item;
  
  final AudioplayerActivity this$0;
  
  Audioplayer_1612835269_6494c4b5bb$17(AudioplayerActivity activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Without info, the fields are blanked so that values from a previously shown track are not
    // displayed.
    if (info != null) {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackGenre = info.genre;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    } 
    // The comment is always cleared, even when info is present.
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.url;
    AudioplayerActivity.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    AudioplayerActivity.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
