/*
 * Robolectric entry point that runs the app like a launcher. It finds the launcher activity by
 * intent, drives it through setup and advances the paused main looper. It then draws the decor
 * view twice into one bitmap, saves that as a PNG, and prints every visible text, then any
 * dialog's texts. It checks nothing, so it fails only when a step throws.
 */
package galdaren.app.imagecoloreditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity in the Robolectric host
 * through its real lifecycle, writes a screenshot to target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With the choreographer paused, frame callbacks wait for the looper clock, which idleFor
        // then moves forward.
        ShadowChoreographer.setPaused(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // If no launcher activity resolves, info is null and the test fails here.
        Class<? extends Activity> home = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
        // Frames run as the clock moves, so the endless slideshow cannot hold the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view; a width or height of 0 would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        drawAtClock(root, shot); // the slideshow's first frame starts its fade-in
        // The second draw lands 2400 ms after setup and paints over the first, so the saved frame
        // shows the fade-in 1300 ms further on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        drawAtClock(root, shot);
        // The path is relative to the working directory, and target/ must already exist or
        // FileOutputStream throws.
        File file = new File("target/start-" + home.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.activityInfo.name + "; screenshot " + file.getAbsolutePath());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /** No window surface draws here, so the view tree's drawing time is set to the clock first. */
    private static void drawAtClock(View root, Bitmap shot) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        // mAttachInfo and mDrawingTime are framework fields reached by reflection, so this depends
        // on those field names.
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(shot));
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so nothing inside a
        // hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
