/*
 * Runs the player screen at 640 by 360 dp with native graphics, so views and text measure as on a
 * device, and checks that the grid's column count follows the adaptive-columns preference. One
 * test toggles the preference directly; the other reaches it through the options menu and the
 * settings screen. Each start goes through AudioplayerActivityTest.start with this test's
 * ServiceHost.
 */
package com.brivoro.AnimeRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

/**
 * At this size the grid has 4 columns with adaptive columns on and 2 with them off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // No server: these tests only need the grid's layout, not any downloads.
        host = new ServiceHost(null);
    }

    private static int columns(RecyclerView grid) {
        // The span count of the grid's GridLayoutManager is its number of columns.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    private int startedGridColumns() {
        return columns(AudioplayerActivityTest.start(host));
    }

    @Test
    public void wideGridGetsMoreColumnsOnlyWithAdaptiveColumns() {
        RecyclerView grid = AudioplayerActivityTest.start(host);
        assertEquals(4, columns(grid));
        // The grid is detached and attached again, and must still have 4 columns afterwards.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, columns(grid));

        // Read at the next start, so a freshly started grid falls back to 2 columns.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(ScreenUtils.ADAPTIVE_COLUMNS, false).commit();
        assertEquals(2, startedGridColumns());
    }

    @Test
    public void menuOpensTheSettingsWhoseWrappingCheckboxTurnsAdaptiveColumnsOff() {
        AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        // The first menu item carries an explicit intent for SettingsActivity.
        Intent intent = menu.getItem(0).getIntent();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The preference fragment sits in the content view; its list's first row is the
        // adaptive-columns checkbox.
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(host.app.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        // The title must wrap onto more than one line at this width, which depends on the real
        // text measurement of the native graphics mode.
        assertTrue(title.getLineCount() > 1);

        assertTrue(ScreenUtils.useAdaptiveColumns(host.app));
        // Each click toggles the stored preference, so newly started grids show 2 columns, then 4
        // again.
        row.performClick();
        assertFalse(ScreenUtils.useAdaptiveColumns(host.app));
        assertEquals(2, startedGridColumns());
        row.performClick();
        assertEquals(4, startedGridColumns());
    }
}
