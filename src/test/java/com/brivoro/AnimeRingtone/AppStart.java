package com.brivoro.AnimeRingtone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import audioserver.AudioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README): starts the app's launcher, AudioplayerActivity, under Robolectric as
 * the Android host, with the stub audio server running, prints the ringtone titles the grid shows
 * and writes a picture of the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AudioServer server = new AudioServer(0);
        try {
            ServiceHost host = new ServiceHost(server);
            AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            RecyclerView grid = activity.findViewById(R.id.grid);
            System.out.println(activity.getTitle() + ": " + grid.getChildCount() + " ringtones");
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/app-start.png");
        } finally {
            server.stop();
        }
    }
}
