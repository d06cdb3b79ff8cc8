package com.brivoro.AnimeRingtone;

/**
 * Load callback bound to one AudioItem. It passes the result to the activity together with the
 * item it was created for.
 */
final class Audioplayer_1612835269_6494c4b5bb$16 implements ItemLoader.LoadCallback {
  final AudioItem val$item;
  final AudioplayerActivity this$0;
  
  Audioplayer_1612835269_6494c4b5bb$16(AudioplayerActivity activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(LoadedItem loadedItem) {
    AudioplayerActivity.access$3300(this.this$0, this.val$item, loadedItem);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 are kept as errorUrl. Other status codes are ignored.
    if (code == -3 || code == -1)
      this.this$0.errorUrl = message; 
  }
}
