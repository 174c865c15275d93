package com.prinevik.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.prinevik.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in, points the feedback API setting at it,
 * launches MainActivity under Robolectric, waits for the home feed and its thumbnails, saves
 * target/screenshot.png and prints the visible text. Not named *Test, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHarness.launch().get().getSharedPreferences("prinevik_prefs", 0).edit()
                .putString(MainActivity.KEY_FEEDBACK_API_URL, "https://feedback.stand-in/api/feedback")
                .putString(MainActivity.KEY_FEEDBACK_APP_KEY, StandInServer.FEEDBACK_KEY).commit();
        MainActivity activity = AppHarness.launch().get();
        View root = activity.getWindow().getDecorView();
        AppHarness.waitFor("home feed", () -> !activity.getHomeItems().isEmpty());
        // ThumbnailLoader tags each ImageView with the URL it loads.
        String firstThumb = "https://i.ytimg.com/vi/" + activity.getHomeItems().get(0).url.split("v=")[1] + "/hqdefault.jpg";
        AppHarness.waitFor("thumbnails", () -> {
            ImageView thumb = (ImageView) root.findViewWithTag(firstThumb);
            return thumb != null && thumb.getDrawable() != null;
        });
        AppHarness.settle(500);

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Visible text:");
        for (String text : AppHarness.visibleTexts(root)) System.out.println("  " + text);
    }
}
