package com.brivoro.AnimeRingtone;

/**
 * Track-info callback bound to one AudioItem. It fills the activity's info fields, then shows
 * dialog 2 in place of dialog 3.
 */
final class Audioplayer_1612835269_6494c4b5bb$17 implements TrackInfoCallback {
  final AudioItem val$item;
  
  final Audioplayer_1612835269_6494c4b5bb this$0;
  
  Audioplayer_1612835269_6494c4b5bb$17(Audioplayer_1612835269_6494c4b5bb activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    Audioplayer_1612835269_6494c4b5bb.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // Without info, the fields are blanked so that values from a previously shown track are not
    // displayed.
    if (info != null) {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoYear = info.year;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    } 
    // The comment is always cleared, even when info is present.
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    Audioplayer_1612835269_6494c4b5bb.access$5100(this.this$0);
    this.this$0.trackInfoAvailable = true;
    Audioplayer_1612835269_6494c4b5bb.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
