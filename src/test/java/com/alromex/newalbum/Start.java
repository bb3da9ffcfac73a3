/*
 * Launches the app under Robolectric and prints what the resumed screen shows: the toolbar title,
 * each row laid out in the recycler, and the playback controls text. It then renders the window to
 * target/start.png. Native graphics mode makes drawing produce real pixels, and the qualifiers fix
 * the screen size and density the layout is measured for.
 */
package com.alromex.newalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app under the Robolectric host as Android would, prints what the
 * resumed screen shows and writes a PNG of its window to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = new Host().launch().get();
        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only the children currently laid out are visited, which means the rows that fit on
        // screen, not every track.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description));
        }
        System.out.println("Controls: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        View window = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view after layout, so the PNG holds the whole window at
        // its pixel size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the FileOutputStream throws if the
        // target directory does not exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }

    static String text(Object parent, int id) {
        // Accepts an Activity or a View as the place to search, and the id must name a TextView or
        // the cast fails.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return String.valueOf(((TextView) view).getText());
    }
}
