package com.brivoro.AnimeRingtone;

/**
 * Path used when no track info is available. It shows dialog 2 with only the item's title and
 * path; the other fields are blank.
 */
final class Audioplayer_1612835269_6494c4b5bb$18 implements Runnable {
  final AudioItem val$item;
  
  final Audioplayer_1612835269_6494c4b5bb this$0;
  
  Audioplayer_1612835269_6494c4b5bb$18(Audioplayer_1612835269_6494c4b5bb activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed first, as in the callback path, before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1612835269_6494c4b5bb.access$5300(this.this$0);
    Audioplayer_1612835269_6494c4b5bb.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    Audioplayer_1612835269_6494c4b5bb.access$5100(this.this$0);
    this.this$0.trackInfoAvailable = true;
    this.this$0.showDialog(2);
  }
}
