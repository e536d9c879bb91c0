/*
 * Tests the save screen under Robolectric with native graphics, handing it a 60x40 bitmap, red on
 * the left and blue on the right, through ImageHolder. Each test builds a fresh screen with start,
 * clicks through click or clickButton, which idle the paused main looper so dialogs, snackbars and
 * started activities appear, and reads started intents from the application. Saved files are
 * decoded and checked for size and colours within JPEG loss. The rating tests preset the launch
 * count in the rating preferences and save on new screens to see when the prompt appears and
 * whether its buttons stop it.
 */
package galdaren.app.imagecoloreditor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import galdaren.app.imagecoloreditor.ImageHolder;
import galdaren.app.imagecoloreditor.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImageActivityTest {

    /**
     * The preference file and key holding the rating prompt's launch count; the tests read and
     * preset that count here.
     */
    private static final String PREFS = "com.kila.apprater_dialog.lars.prefs";
    private static final String LAUNCHES = "com.kila.apprater_dialog.lars.launches";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        // A new process: drop the design library's static queue, which keeps earlier tests' snackbars.
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"),
                "snackbarManager", null);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 30 to 59 are blue, splitting the picture at x = 30; assertSavedPicture samples x
        // 10 and 50, well away from that edge.
        for (int x = 30; x < 60; x++) for (int y = 0; y < 40; y++) bitmap.setPixel(x, y, Color.BLUE);
        // Must be set before start builds the screen, which takes its picture from here.
        ImageHolder.sharedBitmap = bitmap;
    }

    @Test
    public void save_writesJpegOnce_andSnackbarViewsIt() {
        Activity activity = click(start(), R.id.save);
        assertEquals(app.getString(R.string.saved),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpg", view.getType());
        // The viewer intent's data is the saved file itself, checked for format, size and colours.
        File file = assertSavedPicture(view.getData());

        click(activity, R.id.save);
        // A second save adds no file: the folder holding the first save still has one entry.
        assertEquals(1, file.getParentFile().listFiles().length);
    }

    @Test
    public void viewAction_withoutViewer_showsToast() {
        Activity activity = click(start(), R.id.save);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which here ends in the no_view toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer resolves
        click(activity, R.id.snackbar_action);
        assertEquals(app.getString(R.string.no_view), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void share_savesFirst_andSendsTheFile() {
        click(start(), R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream is a saved file, which shows that sharing saves first.
        assertSavedPicture(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void back_afterSave_goesHome() {
        Activity activity = click(click(start(), R.id.save), R.id.back);
        assertGoneHome(activity);
    }

    @Test
    public void back_beforeSave_asksToDiscard() {
        Activity activity = click(start(), R.id.back);
        // Declining keeps the screen open and starts nothing; accepting afterwards goes Home.
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());

        click(activity, R.id.back);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertGoneHome(activity);
    }

    @Test
    public void ratingPrompt_showsAtCounts2And4_laterJustCloses() {
        // Launch counts going into the saves run 0, 1, 2, 3, 4: the prompt appears on the saves
        // entering with 2 and 4, and after the third save the stored count is 3.
        assertFalse(prefs().contains(LAUNCHES));
        assertNull(saveOnNewScreen());
        assertNull(saveOnNewScreen());
        AlertDialog prompt = saveOnNewScreen();
        assertNotNull(prompt);
        assertEquals(3, prefs().getLong(LAUNCHES, 0));
        // Neutral closes the prompt and starts nothing without stopping it, since the save
        // entering with 4 prompts again.
        clickButton(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prompt.isShowing());
        assertNull(nextStarted());

        assertNull(saveOnNewScreen());
        assertNotNull(saveOnNewScreen());
    }

    @Test
    public void rate_withStoreApp_opensMarket_andStopsPrompt() {
        // A store activity registered for VIEW on the market scheme, so the rate button finds an
        // app to open.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);

        clickButton(promptAt(2), DialogInterface.BUTTON_POSITIVE);
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        // The started intent names the store component directly.
        assertEquals(store, market.getComponent());
        // After rating, presetting the count to 4 no longer brings the prompt back.
        assertNull(promptAt(4));
    }

    @Test
    public void rate_withoutStoreApp_opensWebPage_andStopsPrompt() {
        clickButton(promptAt(2), DialogInterface.BUTTON_POSITIVE);
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Without a store app, rating opens the store's web page for the same package id instead.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), web.getDataString());
        assertNull(promptAt(4));
    }

    @Test
    public void never_startsNothing_andStopsPrompt() {
        // Never starts nothing and, like rating, keeps the prompt from showing at count 4.
        clickButton(promptAt(2), DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextStarted());
        assertNull(promptAt(4));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AlertDialog promptAt(long count) {
        // commit writes synchronously, so the new screen reads the preset count.
        prefs().edit().putLong(LAUNCHES, count).commit();
        return saveOnNewScreen();
    }

    /** Saves on a new screen; returns the rating prompt this opened, or null. */
    private AlertDialog saveOnNewScreen() {
        // The latest platform AlertDialog is compared by identity before and after, so an older
        // recorded prompt is not taken for a new one; the new one must also be showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(start(), R.id.save);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after != before && after.isShowing() ? after : null;
    }

    private static SaveImageActivity start() {
        return Robolectric.buildActivity(SaveImageActivity.class).setup().get();
    }

    private static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // With the choreographer paused, dialogs and snackbars only appear after idling, so every
        // click is followed by idle.
        idle();
        return activity;
    }

    private static void clickButton(Dialog dialog, int which) {
        assertTrue(dialog.isShowing());
        // Handles both the platform and the support AlertDialog; any other Dialog type throws
        // ClassCastException.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Frames (and so the window's traversal barrier) only run as the clock moves. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Intent nextStarted() {
        // Read from the application shadow, so starts from any activity are seen; null once
        // nothing more is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertGoneHome(Activity activity) {
        // Leaving the screen starts Home and finishes this one.
        assertEquals(new ComponentName(app, Home.class), nextStarted().getComponent());
        assertTrue(activity.isFinishing());
    }

    private static File assertSavedPicture(Uri uri) {
        assertEquals("file", uri.getScheme());
        File file = new File(uri.getPath());
        assertTrue(file.isFile() && file.getName().endsWith(".jpg"));
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertEquals(60, decoded.getWidth());
        assertEquals(40, decoded.getHeight());
        // Both samples lie 20 px from the colour edge at x 30, where JPEG blending could shift
        // colours.
        assertNear(Color.RED, decoded.getPixel(10, 20));
        assertNear(Color.BLUE, decoded.getPixel(50, 20));
        return file;
    }

    /** Within JPEG loss. */
    private static void assertNear(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // A summed difference under 40 passes: pure red decoded as (240, 10, 5) gives 15 + 10 + 5
        // = 30 and passes.
        assertTrue(String.format("#%08x", actual), d < 40);
    }
}
