/*
 * Builds and sets up the activity, then pumps the host so pending work has run. It then forces a
 * measure and layout at the window's current size, which makes the list create its visible row
 * views before they are read and drawn. Nothing is asserted; the output goes to standard out and
 * to the PNG file.
 */
package com.galtenia.songs.fatnahits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (not a test): runs the launcher activity with the host helper, prints the rows
 * of the song list and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio535668 activity = Robolectric.buildActivity(Audio535668.class).setup().get();
        // Pumping before layout lets work posted during setup reach the list, as launch does in
        // the test base.
        host.pump();
        View root = activity.getWindow().getDecorView();
        // EXACTLY at the decor view's own size keeps the window's dimensions while forcing the
        // list to lay out its visible rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        ListView list = activity.findViewById(R.id.song_list);
        // getChildCount counts only rows laid out within the window, not every song in the
        // adapter.
        System.out.println("Song list (" + list.getChildCount() + " rows shown):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode, set on the class, is what makes draw render real pixels into this
        // bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 has no effect; the target directory must
            // already exist, or opening the stream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
