/*
 * Launches the list screen under Robolectric with native graphics and waits until at least one row
 * shows. It prints each visible row's title, followed by its status in brackets. It then draws the
 * window's decor view into an ARGB_8888 bitmap of the view's own size and writes it as a PNG to
 * target/start.png. Native mode is what lets draw() produce real pixels. The path is relative to
 * the working directory, so FileOutputStream fails unless a target folder exists there. PNG is
 * lossless, so the quality value of 100 has no effect.
 */
package com.pelvedex.unofficial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/** The start: launches the list screen on its host with the feed stand-in, prints its rows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Podcast32911 activity = Robolectric.buildActivity(Podcast32911.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue("the list shows the feed", host.await(() -> list.getChildCount() > 0, 20000));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.item_title)).getText() + "  ["
                    + ((TextView) row.findViewById(R.id.item_status)).getText() + "]");
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
