/*
 * Checks three small pieces of the audio screens under Robolectric: when a screen's toolbar colour
 * callback runs compared with inflating its controls, how elapsed times are formatted, and how the
 * blink timer starts and stops. The nested Screen subclass supplies the hooks the base activity
 * asks for and records every swatch call. The first test can then see both how often the callback
 * fires and which view sat under the controls id at that moment.
 */
package com.bravenix.india.momohabbatein;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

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
        /**
         * Gets one entry per onToolbarSwatchReady call, holding the controls view's class name and
         * the two colours, so a repeated call shows up as an extra entry.
         */
        final List<String> swatches = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub assigns no new id, so the inflated root keeps the id from its
            // own layout; the swatch lookup then finds that root rather than the stub.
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
        // The theme is set before setup() so that onCreate already inflates under the app's theme.
        controller.get().setTheme(R.style.AppTheme);
        Screen screen = controller.setup().get();
        // Idling runs posted work, so a swatch delivered late is still counted.
        shadowOf(Looper.getMainLooper()).idle();
        int primary = screen.getResources().getColor(R.color.primary);
        // Expects exactly one entry, made after the controls were inflated (LinearLayout, not
        // ViewStub), with the primary colour as bar and -1, which is 0xFFFFFFFF or opaque white,
        // as foreground.
        assertEquals(List.of("LinearLayout " + primary + " -1"), screen.swatches);
        assertFalse(screen.isParentReachable());
    }

    @Test
    public void timesAreMinutesAndSecondsAndHoursFromOneHourUp() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms is 65.999 s, cut down to 65 s, giving 1:05; 3723000 ms is 3723 s, which is one
        // hour, two minutes and three seconds.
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
        // A second start must not add another schedule, which would raise this count; after stop,
        // another second passes without a tick.
        assertEquals(2, ticks[0]);
        timer.stop();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

}
