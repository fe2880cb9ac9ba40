/*
 * Launches the app through the package manager's launch intent and follows the shelf's hand-over
 * to the tutorial when the shelf finishes itself on first start. It then lays the resulting screen
 * out at 480 x 800, prints every visible non-empty text in tree order, and saves a drawing of the
 * screen as a PNG. Host.server() runs first, so the launch starts from reset model state with the
 * book server up. collectTexts walks the laid-out view tree depth first.
 */
package com.dalvivo.myapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import testhost.Host;

/**
 * Starts the app as a launcher would: the manifest's launcher activity with the stand-in book
 * server running. It prints the first screen's texts and writes its picture to
 * target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTheFirstScreen() throws Exception {
        // Host.server() drops static model state left by earlier tests and starts the book server,
        // so it must come before anything reads them.
        Host.server();
        // The launch intent comes from the manifest's launcher entry, so the test follows
        // whichever activity the manifest marks rather than a class chosen here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Host.launch(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        assertTrue(activity instanceof com.dalvivo.myapp.activity.bookshelf.BookShelfActivity);
        // On the first start the shelf hands over to the tutorial: that is the first screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next screen is launched only when the shelf both finished and started something;
        // otherwise the shelf itself stays the first screen.
        if (activity.isFinishing() && next != null) {
            activity = Host.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives every view its size and position, so the text
        // walk and the drawing below both see the screen at 480 x 800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("First screen (" + activity.getClass().getSimpleName() + "):" + texts);
        // The bitmap matches the layout size, so the whole decor view fits it.
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Appends each visible TextView's non-empty text on its own indented line, depth first in
     * child order. A view that is not VISIBLE skips its whole subtree. Buttons and EditTexts are
     * TextView subclasses, so their texts are included too.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
