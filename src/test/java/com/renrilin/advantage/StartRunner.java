/*
 * Runs as a test only to host the app: it asserts nothing, and each pass of its loop pairs 20 ms
 * of real sleep, which lets background answers arrive, with 100 ms of the paused main looper's
 * clock.
 */
package com.renrilin.advantage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, and no more: builds ActivityMain as a launcher does, lets its
 * looper run (run.seconds, default 20) while the hub stand-in answers, prints each screen tag
 * shown and saves a screenshot to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartRunner {

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String shown = null;
        // run.seconds counts 100 ms looper steps: the default 20 gives 200 passes, about 20 s of
        // app time and 4 s of real sleep.
        int steps = Integer.getInteger("run.seconds", 20) * 10;
        for (int i = 0; i < steps; i++) {
            String tag = AppConfig.currentFragmentTag.get();
            // Prints only on a change, so a screen held over many passes is listed once; a null
            // tag before the first screen is skipped.
            if (tag != null && !tag.equals(shown)) {
                shown = tag;
                System.out.println("screen: " + tag);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB bitmap of its laid-out size and written as PNG at
        // quality 100; the target directory must already exist, as nothing here creates it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
