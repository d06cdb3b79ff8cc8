package com.brivoro.AnimeRingtone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import audioserver.AudioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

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
            RecyclerView grid = AudioplayerActivityTest.start(host);
            System.out.println(grid.getContext().getString(R.string.app_name) + ": " + grid.getChildCount() + " ringtones");
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }

            View decor = grid.getRootView();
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
