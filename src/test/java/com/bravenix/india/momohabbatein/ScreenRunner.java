/*
 * Starts one audio screen by name the way a launcher would and applies a list of taps given on the
 * command line. It then prints the title, menu, list rows and player controls, and saves a PNG of
 * the whole window. The run test skips itself unless the screen property is set, starts the media
 * server first, stops it in a finally block, and leaves launching and tapping to ScreenHarness.
 * print, describe and text only read views, after the window has been measured and laid out.
 */
package com.bravenix.india.momohabbatein;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: starts one screen from its launcher entry as Android does, prints
 * what it shows and writes a PNG of it to target/screens/. Runs only when -Dscreen is given, e.g.
 * mvn -q -o test -Dtest=ScreenRunner -Dscreen=Audio544836 [-Dpress=row:0,pause,indicator_shuffle]
 * ScreenHarness plays the system's part, with the media server stand-in on port 8089.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen");
        // Without -Dscreen the assumption fails and JUnit reports the test as skipped, so ordinary
        // test runs pass over it.
        Assume.assumeTrue(screen != null && !screen.isEmpty());
        MediaServer server = ScreenHarness.startServer();
        try {
            ScreenHarness harness = new ScreenHarness();
            Activity activity = harness.launch(screen);
            // A missing press property splits into one empty string, which both checks below
            // ignore; each entry is either row:N, which taps row N, or the name of a view id.
            for (String press : System.getProperty("press", "").split(",")) {
                press = press.trim();
                if (press.startsWith("row:")) {
                    harness.tapRow(Integer.parseInt(press.substring(4)));
                } else if (!press.isEmpty()) {
                    // The name is looked up as an id in the app package, so pause becomes
                    // R.id.pause; getIdentifier returns 0 for an unknown name.
                    harness.tap(activity.getResources().getIdentifier(press, "id", activity.getPackageName()));
                }
                if (!press.isEmpty()) {
                    System.out.println("Pressed: " + press);
                }
            }
            System.out.println("Launcher entry: " + activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).loadLabel(activity.getPackageManager()));
            // The menu is prepared again, as it is when the user opens it.
            activity.invalidateOptionsMenu();
            // Running the queued main-thread work lets the menu preparation and the effects of the
            // taps reach the views before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            DisplayMetrics screenSize = activity.getResources().getDisplayMetrics();
            // The decor view is measured and laid out at the display size by hand; without this,
            // getWidth and getHeight would be zero and createBitmap would reject the size.
            decor.measure(View.MeasureSpec.makeMeasureSpec(screenSize.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screenSize.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, screenSize.widthPixels, screenSize.heightPixels);
            print(activity);
            File png = new File("target/screens/" + screen + ".png");
            // Creates target/screens when it is missing so the stream below can open.
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the encoder ignores the quality argument 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // The server stops even when launching, tapping or drawing throws.
            server.stop();
        }
    }

    private void print(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Uses the activity title on screens that have no toolbar.
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        if (toolbar != null) {
            System.out.println("Menu: " + describe(toolbar.getMenu()));
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows off screen are not
        // printed; the adapter position gives each printed row its real index.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + list.getChildAdapterPosition(row) + (row.isActivated() ? " (current)" : "")
                    + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + " | " + text(row, R.id.row_state));
        }
        if (activity.findViewById(R.id.play) == null) {
            return;
        }
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
        // "(hidden by blink)" appears when the elapsed time is caught in the invisible half of its
        // blink; the Play or Pause word follows whichever of those two buttons is visible.
        System.out.println("Controls: track \"" + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "\", time " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + (activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "" : " (hidden by blink)")
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total)
                + ", seek " + seek.getProgress() + "/" + seek.getMax()
                + ", shows " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play"));
    }

    /**
     * Joins the titles of visible items with commas. An item with an action view gets "
     * (spinner)", and an item with a submenu gets ": " plus the title of each checked sub-item, so
     * a mode menu is followed by its chosen mode.
     */
    private static String describe(Menu menu) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            b.append(b.length() > 0 ? ", " : "").append(item.getTitle());
            if (item.getActionView() != null) {
                b.append(" (spinner)");
            }
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem sub = item.getSubMenu().getItem(j);
                    if (sub.isChecked()) {
                        b.append(": ").append(sub.getTitle());
                    }
                }
            }
        }
        return b.toString();
    }

    private static String text(View parent, int id) {
        View v = parent.findViewById(id);
        // A missing view (null fails instanceof) and a view that is not text both give an empty
        // string, so the printed line is always built.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
