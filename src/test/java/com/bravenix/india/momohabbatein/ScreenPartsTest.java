package com.bravenix.india.momohabbatein;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /** A screen that inflates its controls after super.onCreate, as the audio screens do. */
    public static class Screen extends AndromoActivity {
        final List<String> swatches = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int barColor, int fgColor) {
            View controls = findViewById(R.id.music_controls);
            swatches.add(controls.getClass().getSimpleName() + " " + barColor + " " + fgColor);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isParentReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }
    }

    @Test
    public void swatchArrivesOnceAfterTheScreenInflatedItsControls() {
        org.robolectric.android.controller.ActivityController<Screen> controller =
                Robolectric.buildActivity(Screen.class);
        controller.get().setTheme(R.style.AppTheme);
        Screen screen = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int primary = screen.getResources().getColor(R.color.primary);
        assertEquals(List.of("LinearLayout " + primary + " -1"), screen.swatches);
        assertFalse(screen.isParentReachable());
    }

    @Test
    public void timesAreMinutesAndSecondsAndHoursFromOneHourUp() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void aSecondStartDoesNotDoubleTheBlinkAndStopEndsIt() {
        int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        timer.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        timer.stop();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void rowsShowTrackAndStateAndReportTapsAndLongPressesByPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String remote = "http://127.0.0.1:8089/audio/b.wav";
        Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "List").setTrackData(
                new String[] {"a.wav", remote}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "remote"}).build();
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.State.Paused;
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setState(remote, CacheItem.State.DOWNLOADED);
        cache.setFlag(remote, true);
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, cache);
        List<Integer> clicks = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, clicks::add,
                (ContextMenu menu, int position) -> menus.add(position), playlist,
                R.layout.audio_list_row_audio544836));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        try {
            View first = list.getChildAt(0);
            View second = list.getChildAt(1);
            assertEquals("A", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
            assertEquals("first", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
            assertEquals("Paused", ((TextView) first.findViewById(R.id.row_state)).getText().toString());
            assertTrue(first.isActivated());
            assertEquals("Saved", ((TextView) second.findViewById(R.id.row_state)).getText().toString());
            second.performClick();
            second.performLongClick();
            assertEquals(List.of(1), clicks);
            assertEquals(List.of(1), menus);
        } finally {
            AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, null);
        }
    }
}
