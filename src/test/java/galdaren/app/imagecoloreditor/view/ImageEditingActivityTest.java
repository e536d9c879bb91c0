/*
 * Drives the image-editing screen under Robolectric with native graphics, feeding it small
 * generated PNGs of coloured stripes on gray and checking what it shows. Each test goes through
 * start or an explicit intent, then waitForPalette, which pumps the paused main looper until the
 * palette is filled and the arc menu is open; palette taps, touches and dialog results are only
 * meaningful after that. Dialog screens are built from the intent the editor started, and their
 * result intent is handed back with receiveResult. Pixels are read from the displayed bitmap in
 * picture coordinates and compared with summed-channel tolerances, so small rounding from
 * recolouring does not fail a test.
 */
package galdaren.app.imagecoloreditor.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.support.v7.app.AlertDialog;
import galdaren.app.imagecoloreditor.prefs.ProVersionStore;
import galdaren.app.imagecoloreditor.view.tutorial.TutorialManager;
import galdaren.app.imagecoloreditor.view.tutorial.TutorialStep;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import galdaren.app.imagecoloreditor.ImageHolder;
import galdaren.app.imagecoloreditor.R;
import galdaren.app.imagecoloreditor.arcmenulibrary.ArcMenu;
import galdaren.app.imagecoloreditor.arcmenulibrary.widget.FloatingActionButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditingActivityTest {

    // Stripes of distinct hues (value below 255, so their swatches keep their brightness) on gray.
    static final int RED = 0xFFC83232, GREEN = 0xFF32A032, BLUE = 0xFF283CB4, GRAY_BG = 0xFFDCDCDC;

    @Before
    public void setUp() {
        // Progress bars animate endlessly; frames then run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Marks the tutorial as already seen so its prompts do not cover the screen;
        // tutorialRunsItsSixPromptsOnce clears the flag again for itself.
        tutorialSeen(true);
    }

    static void tutorialSeen(boolean seen) {
        // commit writes synchronously, so an activity built right after this already reads the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tutorial", seen).commit();
    }

    /** A 120x80 picture: background with one 20 px wide vertical stripe per colour. */
    static File picture(int... stripes) throws Exception {
        // Each stripe i fills x from 10 + 12i to 19 + 12i and y from 10 to 69, leaving a 2 px gray
        // gap before the next stripe; stripe 2, for example, covers x 34 to 43. Nine stripes fit,
        // the ninth ending at x 115; a tenth would reach x 120, past the width, where setPixel
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GRAY_BG);
        for (int i = 0; i < stripes.length; i++) {
            for (int x = 10 + i * 12; x < 20 + i * 12; x++) {
                for (int y = 10; y < 70; y++) bitmap.setPixel(x, y, stripes[i]);
            }
        }
        // The name starts with picture, so the check for leftover shared copies in
        // openedFromAnotherAppsShareLoadsACopyAndDeletesIt never counts these files.
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded picture holds exactly these colours; the quality
            // argument is ignored for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stripe i's centre in picture coordinates. */
    static int stripeX(int i) {
        // The middle of stripe i's columns: stripe 0 spans x 10 to 19, so its centre is 15; stripe
        // 3 gives 51.
        return 15 + i * 12;
    }

    static ImageEditingActivity start(File picture) {
        // The URI must be in place before buildActivity().setup(), which runs the activity's
        // creation and resumption at once.
        ImageHolder.sharedUri = Uri.fromFile(picture);
        return waitForPalette(Robolectric.buildActivity(ImageEditingActivity.class).setup().get());
    }

    static ImageEditingActivity waitForPalette(final ImageEditingActivity activity) {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Requires both a non-empty palette and an open arc menu, so every test starts
                // from the same state before tapping buttons or pressing back.
                return !palette(activity).isEmpty() && menu(activity).isOpen();
            }
        });
        return activity;
    }

    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time, while each pass moves the paused shadow clock
        // by only 20 ms; a condition that never holds fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor runs main-looper tasks and frames due within the next 20 ms of shadow time;
            // the 5 ms real sleep gives anything not driven by that looper real time to progress
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the test fails instead of looping on.
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a recolour to finish: the loading view hides once every part has reported. */
    static void waitForRecolour(final Activity activity) {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.findViewById(R.id.loading_view).getVisibility() == View.INVISIBLE;
            }
        });
    }

    static ArcMenu menu(Activity activity) {
        return activity.findViewById(R.id.arcMenu);
    }

    static List<FloatingActionButton> palette(Activity activity) {
        List<FloatingActionButton> buttons = new ArrayList<>();
        ArcMenu menu = menu(activity);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The arc menu holds its own toggle button, getFabMenu(), among its children; every
            // other child is taken as a palette entry in child order and cast, so a child of
            // another type would throw ClassCastException.
            if (menu.getChildAt(i) != menu.getFabMenu()) buttons.add((FloatingActionButton) menu.getChildAt(i));
        }
        return buttons;
    }

    /** The palette button whose fill is nearest to the colour. */
    static FloatingActionButton button(Activity activity, int color) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lays out rebuilt buttons
        FloatingActionButton best = null;
        for (FloatingActionButton button : palette(activity)) {
            // Strict less-than keeps the first button on a tie; an empty palette leaves best null.
            // Example: for RED the red swatch scores near 0, while GRAY_BG scores 20 + 170 + 170 =
            // 360.
            if (best == null || distance(fill(button), color) < distance(fill(best), color)) best = button;
        }
        return best;
    }

    /** The button drawn, read between its edge and the changed slot's centred icon. */
    static int fill(View button) {
        // The view is drawn into an offscreen bitmap of its own size, so it must already be laid
        // out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // Sampled at the horizontal centre, 15% down: for a 56 px button that is pixel (28, 8),
        // inside the fill but above an icon drawn in the middle.
        return bitmap.getPixel(button.getWidth() / 2, (int) (button.getHeight() * 0.15));
    }

    static int distance(int a, int b) {
        // Sum of absolute channel differences with alpha ignored, ranging 0 to 765; RED (200, 50,
        // 50) against GREEN (50, 160, 50) gives 150 + 110 + 0 = 260.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    static Bitmap shown(Activity activity) {
        // The cast assumes the editing view's drawable is a BitmapDrawable; the test reads that
        // bitmap in picture coordinates.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.editing_image)).getDrawable()).getBitmap();
    }

    static boolean isGray(int color) {
        // Only adjacent channel pairs are compared, so red and blue may differ by up to 4: (100,
        // 102, 104) counts as gray, (100, 103, 100) does not.
        return Math.abs(Color.red(color) - Color.green(color)) <= 2 && Math.abs(Color.green(color) - Color.blue(color)) <= 2;
    }

    static void assertColor(int expected, int actual) {
        // A summed difference of at most 6 passes: (200, 52, 48) matches RED with 4, (200, 54, 46)
        // fails with 8.
        assertTrue(String.format("expected %08x, got %08x", expected, actual), distance(expected, actual) <= 6);
    }

    /** Touches the image view at a picture pixel, mapped through the view's image matrix. */
    static void touch(Activity activity, int action, float x, float y) {
        ImageView view = activity.findViewById(R.id.editing_image);
        float[] point = {x, y};
        // mapPoints turns picture pixels into view pixels under the current pan and zoom, so the
        // same picture coordinates keep hitting the same stripe after the view moves.
        view.getImageMatrix().mapPoints(point);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, point[0], point[1], 0);
        // Sent through dispatchTouchEvent, so the view's own touch handling sees it as it would a
        // real touch.
        view.dispatchTouchEvent(event);
    }

    @Test
    public void opensPictureGrayAndClustersItsColours() throws Exception {
        ImageEditingActivity activity = start(picture(RED, GREEN, BLUE));

        Bitmap shown = shown(activity);
        // The full 120 px width shows the picture is displayed at its own size; the stripes start
        // gray, with their colours held only in the palette.
        assertEquals(120, shown.getWidth());
        assertTrue(isGray(shown.getPixel(stripeX(0), 40)));
        assertTrue(isGray(shown.getPixel(stripeX(2), 40)));
        // Four colours for a palette of 7: clustering falls back to as many clusters as colours.
        assertEquals(4, palette(activity).size());
        // Each colour must have a button whose sampled fill lies within tolerance of it, which
        // checks the cluster colours and not just their count.
        assertColor(RED, fill(button(activity, RED)));
        assertColor(GREEN, fill(button(activity, GREEN)));
        assertColor(BLUE, fill(button(activity, BLUE)));
        assertColor(GRAY_BG, fill(button(activity, GRAY_BG)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.palette_config).getVisibility());
    }
    @Test
    public void openedFromAnotherAppsShareLoadsACopyAndDeletesIt() throws Exception {
        File picture = picture(RED, GREEN);
        // The picture arrives as an ACTION_SEND stream extra, as another app's share would deliver
        // it, rather than through ImageHolder.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        ImageEditingActivity activity = waitForPalette(Robolectric.buildActivity(ImageEditingActivity.class, send).setup().get());

        assertEquals(120, shown(activity).getWidth());
        // Two stripes plus the background make three colours, fewer than the palette size, so
        // there is one button per colour.
        assertEquals(3, palette(activity).size());
        // Any file starting with shared left in the cache would be an undeleted copy, so none may
        // remain.
        File[] copies = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("shared"));
        assertEquals(0, copies.length);
    }

    @Test
    public void paletteTapColoursThatClusterAndASecondTapGraysItAgain() throws Exception {
        ImageEditingActivity activity = start(picture(RED, GREEN, BLUE));

        // A tap colours only the tapped cluster: the red stripe turns red while green and blue
        // stay gray.
        button(activity, RED).performClick();
        waitForRecolour(activity);
        assertColor(RED, shown(activity).getPixel(stripeX(0), 40));
        assertTrue(isGray(shown(activity).getPixel(stripeX(1), 40)));
        assertTrue(isGray(shown(activity).getPixel(stripeX(2), 40)));

        // The button is looked up again by its fill, since the palette may be rebuilt after a
        // recolour; a second tap on the same cluster returns it to gray.
        button(activity, RED).performClick();
        waitForRecolour(activity);
        assertTrue(isGray(shown(activity).getPixel(stripeX(0), 40)));
    }

    @Test
    public void hueShiftFromColorModifierRecoloursTheCluster() throws Exception {
        ImageEditingActivity activity = start(picture(RED, BLUE));

        // A finger held on the button: the long press opens the dialog and its lift taps nothing.
        View red = button(activity, RED);
        long t = SystemClock.uptimeMillis();
        red.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing past the long-press timeout lets the view's pending long-press check fire
        // while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        red.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The wait covers any recolour the lift might start; the red stripe still being gray
        // afterwards shows the lift did not count as a tap.
        waitForRecolour(activity);
        assertTrue(isGray(shown(activity).getPixel(stripeX(0), 40)));
        // The long press must have started the colour modifier for a result; that intent is
        // replayed into a separately built dialog activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ColorModifierActivity dialog = Robolectric.buildActivity(ColorModifierActivity.class, request).setup().get();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(120);
        dialog.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // receiveResult delivers the dialog's result intent to the editor as if the dialog had
        // finished.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        waitForRecolour(activity);
        // Red (hue 0) turned by 120 degrees is green of the same saturation and value.
        assertColor(0xFF32C832, shown(activity).getPixel(stripeX(0), 40));
        // The blue stripe stays gray, so the shift applies only to the red cluster.
        assertTrue(isGray(shown(activity).getPixel(stripeX(1), 40)));
    }

    @Test
    public void newPaletteSizeFromKSelectorReclusters() throws Exception {
        // Seven stripes plus the background make eight colours, one more than the default palette
        // of seven, so at least two share a cluster.
        ImageEditingActivity activity = start(picture(RED, 0xFFC88232, 0xFFC8C832, GREEN, 0xFF32A0A0, BLUE, 0xFF9632B4));
        assertEquals(7, palette(activity).size());

        activity.findViewById(R.id.palette_config).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 90 is the request code used by the palette settings button.
        assertEquals(90, request.requestCode);
        KSelectorActivity dialog = Robolectric.buildActivity(KSelectorActivity.class, request.intent).setup().get();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(3); // free: clamps to 6
        dialog.findViewById(R.id.done).performClick();

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        // The new palette is polled for until six buttons show and the menu has opened again.
        waitUntil(() -> palette(activity).size() == 6 && menu(activity).isOpen());
    }

    @Test
    public void paintRevealsColourHealGraysItAndBrushSizeChangesTheRadius() throws Exception {
        // Five adjacent red stripes cover x 10 to 67 with 2 px gray gaps, so a stroke at stripe 2
        // (x 39) lands well inside red.
        ImageEditingActivity activity = start(picture(RED, RED, RED, RED, RED));
        int y = 40;
        activity.findViewById(R.id.paintButton).performClick();
        touch(activity, MotionEvent.ACTION_DOWN, stripeX(2), y);
        ImageView view = activity.findViewById(R.id.editing_image);
        // The cursor is checked on a drawing of the whole view in view pixels, so the touch point
        // is mapped through the image matrix once more.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        float[] at = {stripeX(2), y};
        view.getImageMatrix().mapPoints(at);
        assertColor(0xFFFFFFFF, drawn.getPixel((int) at[0], (int) at[1] - 12)); // the cursor circle, 12 px
        touch(activity, MotionEvent.ACTION_UP, stripeX(2), y);
        assertColor(RED, shown(activity).getPixel(stripeX(2), y));
        // The point 10 picture px below lies inside the stripe yet stays gray, so the default
        // brush reaches less than 10 px in picture coordinates.
        assertTrue(isGray(shown(activity).getPixel(stripeX(2), y + 10)));

        activity.findViewById(R.id.heal_button).performClick();
        touch(activity, MotionEvent.ACTION_DOWN, stripeX(2), y);
        touch(activity, MotionEvent.ACTION_UP, stripeX(2), y);
        assertTrue(isGray(shown(activity).getPixel(stripeX(2), y)));

        // A long click opens the brush-size dialog for a result, with the painter extra set.
        activity.findViewById(R.id.paintButton).performLongClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("painter", false));
        BrushSizeActivity dialog = Robolectric.buildActivity(BrushSizeActivity.class, request).setup().get();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(100);
        dialog.findViewById(R.id.done).performClick();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

        // Only ACTION_DOWN is sent, so painting already happens on the touch down; at progress 100
        // the brush now reaches the point 10 px below.
        touch(activity, MotionEvent.ACTION_DOWN, stripeX(2), y);
        assertColor(RED, shown(activity).getPixel(stripeX(2), y + 10));
    }

    @Test
    public void panAndZoomMoveThePictureAndBrushesFollow() throws Exception {
        ImageEditingActivity activity = start(picture(RED, RED, RED, RED, RED));
        ImageView view = activity.findViewById(R.id.editing_image);
        // Picture point (15, 20) is mapped to view coordinates before and after the drag to
        // measure the pan.
        float[] before = {stripeX(0), 20};
        view.getImageMatrix().mapPoints(before);

        long t = SystemClock.uptimeMillis();
        // A one-finger drag from (100, 100) to (130, 90) in view pixels must move the picture by
        // +30 in x and -10 in y, within half a pixel.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130, 90, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 130, 90, 0));
        float[] after = {stripeX(0), 20};
        view.getImageMatrix().mapPoints(after);
        assertEquals(before[0] + 30, after[0], 0.5f);
        assertEquals(before[1] - 10, after[1], 0.5f);

        // The x scale before the pinch; spreading the fingers from 40 to 80 px must double it.
        float scale = scaleOf(view);
        pinch(view, 40, 80);
        assertEquals(scale * 2, scaleOf(view), 0.01f);

        activity.findViewById(R.id.paintButton).performClick();
        // Painting after pan and zoom still hits stripe 3 only, so brushes use the updated matrix;
        // stripe 1, 24 picture px to the left, stays gray.
        touch(activity, MotionEvent.ACTION_DOWN, stripeX(3), 30);
        assertColor(RED, shown(activity).getPixel(stripeX(3), 30));
        assertTrue(isGray(shown(activity).getPixel(stripeX(1), 30)));
    }

    static float scaleOf(ImageView view) {
        // getValues fills the 3x3 matrix row by row, so index 0 is the x scale when there is no
        // rotation or skew.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[0];
    }

    /** Two fingers on the view's centre line move apart from `from` to `to` px. */
    static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // The fingers sit symmetrically about the view's centre, so their midpoint, the pinch
        // focus, stays fixed.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // PointerProperties start with id 0, so the second finger needs id 1 to be a distinct
        // pointer.
        props[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        for (float d : new float[]{from, to}) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - d / 2; coords[0].y = cy; coords[1].x = cx + d / 2; coords[1].y = cy;
            // The first pass (d == from) puts the second finger down with pointer index 1 encoded
            // in the action bits; the second pass moves both fingers to plus or minus to/2. For 40
            // to 80 the fingers go from cx plus or minus 20 to cx plus or minus 40. If from equals
            // to, both passes send pointer-down and no move.
            int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // After the coordinates come meta state and button state of 0, x and y precision of 1,
            // then zero device, edge flags, source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void compareShowsTheColourOriginalWhileHeld() throws Exception {
        ImageEditingActivity activity = start(picture(RED));
        View compare = activity.findViewById(R.id.compare);
        long t = SystemClock.uptimeMillis();

        // The original colours show only while the finger is down and the gray edit returns on
        // ACTION_UP.
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertColor(RED, shown(activity).getPixel(stripeX(0), 40));
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(isGray(shown(activity).getPixel(stripeX(0), 40)));
    }

    @Test
    public void undoAndRedoRestorePictureAndPaletteForPro() throws Exception {
        // The pro flag is stored before the activity is built so the editor sees pro from the
        // start.
        ProVersionStore.setProVersion(RuntimeEnvironment.getApplication(), true);
        ImageEditingActivity activity = start(picture(RED, BLUE));
        button(activity, RED).performClick();
        waitForRecolour(activity);

        // Undo restores both the picture and the palette button's look; redo then brings the red
        // back.
        activity.findViewById(R.id.undo).performClick();
        assertTrue(isGray(shown(activity).getPixel(stripeX(0), 40)));
        assertColor(RED, fill(button(activity, RED))); // no colour icon: the slot is unchanged again

        activity.findViewById(R.id.redo).performClick();
        assertColor(RED, shown(activity).getPixel(stripeX(0), 40));
    }

    @Test
    public void undoNeedsProForFreeUsers() throws Exception {
        ImageEditingActivity activity = start(picture(RED, BLUE));
        // Undo starts invisible for free users; after a recolour its click shows the need_pro
        // toast, leaves the picture red and leaves the button disabled.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.undo).getVisibility());
        button(activity, RED).performClick();
        waitForRecolour(activity);

        activity.findViewById(R.id.undo).performClick();
        assertEquals(activity.getString(R.string.need_pro), ShadowToast.getTextOfLatestToast());
        assertColor(RED, shown(activity).getPixel(stripeX(0), 40));
        assertTrue(!activity.findViewById(R.id.undo).isEnabled());
    }

    @Test
    public void saveOpensTheSaveScreenWithTheEditedPicture() throws Exception {
        ImageEditingActivity activity = start(picture(RED));
        activity.findViewById(R.id.save).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveImageActivity.class.getName(), started.getComponent().getClassName());
        // Identity, not equality: the save screen receives through ImageHolder the very bitmap
        // object the editor displays.
        assertTrue(ImageHolder.sharedBitmap == shown(activity));
    }

    @Test
    public void tutorialRunsItsSixPromptsOnce() throws Exception {
        // Clearing the flag makes this start run the tutorial; the flag must read true again once
        // it ends.
        tutorialSeen(false);
        ImageEditingActivity activity = start(picture(RED, BLUE));
        int prompts = 0;
        // Each prompt is dismissed by a touch at (1, 1); passing the previous prompt keeps one
        // still on screen from being counted twice, and the loop ends once 2 s pass with no new
        // prompt.
        for (View prompt = null; (prompt = waitForPrompt(activity, prompt)) != null; prompts++) {
            long t = SystemClock.uptimeMillis();
            prompt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertEquals(6, prompts);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tutorial", false));

        // A second screen started after the flag is set shows no prompt at all.
        ImageEditingActivity again = start(picture(RED, BLUE));
        assertTrue(waitForPrompt(again, null) == null);
    }

    @Test
    public void aOneStepTutorialEndsWhenItsPromptIsDismissed() throws Exception {
        ImageEditingActivity activity = start(picture(RED));
        final boolean[] finished = {false};
        ArrayList<TutorialStep> steps = new ArrayList<>();
        // A single step aimed at the save button; the finish callback sets an array element, which
        // the lambda may change because only the array reference is captured.
        steps.add(new TutorialStep("Save", "Saves the picture", activity.findViewById(R.id.save), -1));
        new TutorialManager(() -> finished[0] = true, steps, activity).start();

        View prompt = waitForPrompt(activity, null);
        long t = SystemClock.uptimeMillis();
        prompt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // After the dismissal no other prompt appears within 2 s, and the finish callback has run.
        assertTrue(waitForPrompt(activity, prompt) == null);
        assertTrue(finished[0]);
    }

    /** The next shown tap-target prompt other than the last one, or null when none shows within 2 s. */
    static View waitForPrompt(Activity activity, View last) {
        // 100 passes of 20 ms give the 2 s of shadow time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View prompt = findPrompt(activity.getWindow().getDecorView());
            // A prompt identical to last is skipped, so a caller waiting for the next prompt does
            // not get back the one it just dismissed while it is still shown.
            if (prompt != null && prompt != last) return prompt;
        }
        return null;
    }

    static View findPrompt(View view) {
        // A prompt is recognised by its class being in the prompt library's package and by being
        // shown; the search runs depth-first from the decor view and returns the first match.
        if (view.getClass().getName().startsWith("uk.co.samuelwall") && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findPrompt(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backClosesTheOpenPaletteThenAsksBeforeLeaving() throws Exception {
        ImageEditingActivity activity = start(picture(RED));
        shadowOf(activity).setIsTaskRoot(false); // opened from Home
        assertTrue(menu(activity).isOpen());

        // The first back press only closes the open palette and keeps the screen.
        activity.onBackPressed();
        assertTrue(!menu(activity).isOpen());
        assertTrue(!activity.isFinishing());

        // A non-null bitmap is put in ImageHolder so that clearing it on confirm can be observed.
        ImageHolder.sharedBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's follow-up work and the finishing run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(null, ImageHolder.sharedBitmap);
        assertTrue(activity.isFinishing());
    }
}
