package com.brivoro.AnimeRingtone;

/**
 * Load callback tied to one audio item; the loaded result is passed on together with that item.
 */
final class AudioplayerActivity$16 implements ItemLoader.LoadCallback {
    
    final AudioplayerActivity this$0;
    final AudioItem val$audioItem;
    
    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadedItem mainItem) {
        AudioplayerActivity.access$3300(this.this$0, val$audioItem, mainItem);
    }

    @Override
    public final void onStatus(String url, int responseCode) {
        // Only codes -3 and -1 record the URL in errorUrl. Any other code leaves it unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.errorUrl = url;
        }
    }
}
