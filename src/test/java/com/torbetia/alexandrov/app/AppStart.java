package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.DataServer;

/**
 * The start command of the README, not a test: it starts the data server, lets Robolectric create
 * the real AppApplication, launches the manifest's launcher activity, runs the loopers, background
 * tasks and started services, follows every activity the app starts, and prints each screen's class
 * and visible texts, drawing it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // The port can be set with -Ddata.server.port and defaults to 8089.
        DataServer.start(Integer.getInteger("data.server.port", 8089));
        try {
            AppRunner runner = new AppRunner();
            // The folder must exist before any PNG is written into it.
            new File("target/screens").mkdirs();
            Activity activity = runner.launch();
            // Stops after ten screens, or earlier when the app starts no further activity.
            for (int screen = 1; activity != null && screen <= 10; ++screen) {
                print(activity, screen);
                activity = runner.next();
            }
        } finally {
            // The server stops even when a screen throws.
            DataServer.stop();
        }
    }

    private static void print(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("SCREEN " + screen + ": " + activity.getClass().getName() + texts);
        // Each side is at least 1, since createBitmap rejects a zero size for a view that has not
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, screen 2 of class X is written to target/screens/2-X.png.
        try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden views and their children are skipped, so only what is on screen gets printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text is printed on its own line, prefixed with "| ".
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
