package com.brivoro.AnimeRingtone;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. The track fields are left untouched.
 */
final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
