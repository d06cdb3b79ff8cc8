package com.brivoro.AnimeRingtone;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a message instead of the info dialog.
 */
final class Audioplayer_1612835269_6494c4b5bb$19 implements Runnable {
  final AudioplayerActivity this$0;
  
  Audioplayer_1612835269_6494c4b5bb$19(AudioplayerActivity activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
