/*
 * Robolectric tests that drive Home through clicks and fed-back results, then check the intents,
 * dialogs, toasts and stored pro flag it produces. Every test starts Home with setup and then
 * moves the paused looper 1100 ms so startup work settles. The billing purchased set and
 * ImageHolder.sharedUri are static, so tearDown clears both; otherwise one test's purchase or
 * picked picture would reach the next. Child activities are never navigated to; their results are
 * delivered with receiveResult.
 */
package galdaren.app.imagecoloreditor.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;

import galdaren.app.imagecoloreditor.ImageHolder;
import galdaren.app.imagecoloreditor.R;
import galdaren.app.imagecoloreditor.prefs.ProVersionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // Granted before Home starts, so every test runs with both storage permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Reached by reflection as a static field. markPurchased adds to it, as in
        // purchasedUserSeesProStateAndThanks.
        Set<String> purchased = ReflectionHelpers.getStaticField(BillingProcessor.class, "purchased");
        purchased.clear();
        ImageHolder.sharedUri = null;
    }

    private Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // This is long enough for the first slide and the update dialog to be in place, as the
        // first test checks.
        idle(1100);
        return home;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String str(int id) {
        return app.getString(id);
    }

    @Test
    public void startSetsThemeShowsFirstSlideAndUpdateLogOnlyOnce() {
        Home home = startHome();

        assertEquals(R.style.EditorTheme, home.getThemeResId());
        ImageView slide = home.findViewById(R.id.imageView);
        assertEquals(R.drawable.slider_flower_4, shadowOf(slide.getDrawable()).getCreatedFromResId());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(str(R.string.alert_update_title), title.getText().toString());

        // A second Home in the same application shows no new dialog, so the update log appears
        // only once across starts.
        startHome();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void editFabAndMainPanelPickPictureAndOpenEditor() {
        Home home = startHome();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult pick = null;

        // The FAB and the main panel must both start the same pick request, code 3, for the media
        // store's external images. The last request is kept so its result can be fed back.
        for (int id : new int[]{R.id.edit_fab, R.id.main_panel}) {
            home.findViewById(id).performClick();
            // A short idle lets click work posted to the looper run before the started intent is
            // read.
            idle(10);
            pick = shadow.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
            assertEquals(3, pick.requestCode);
        }

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // An OK result carrying a content Uri makes Home keep that Uri in ImageHolder.sharedUri
        // and start the editor.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ImageEditingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picture, ImageHolder.sharedUri);
    }

    @Test
    public void pickPictureFailuresShowToasts() {
        Home home = startHome();
        home.findViewById(R.id.edit_fab).performClick();
        idle(10);
        Intent pick = shadowOf(home).getNextStartedActivity();

        // An OK result without data gives an error toast, starts nothing and leaves sharedUri
        // null.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("Image Loading Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(ImageHolder.sharedUri);

        // With activity checking on, starting an intent that no installed activity resolves
        // throws, and Home turns that into the no_gallery toast.
        shadowOf(app).checkActivities(true);
        home.findViewById(R.id.edit_fab).performClick();
        idle(10);
        assertEquals(str(R.string.no_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumCardOpensDetailAndBuyLeavesUserFree() {
        Home home = startHome();
        home.findViewById(R.id.premium_card).performClick();

        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(23862, started.requestCode);
        assertEquals(PremiumDetailActivity.class.getName(), started.intent.getComponent().getClassName());

        // The detail activity is built from the exact intent Home started.
        PremiumDetailActivity detail = Robolectric.buildActivity(PremiumDetailActivity.class, started.intent)
                .setup().get();
        detail.findViewById(R.id.buy).performClick();
        // 500 ms lets finishAfterTransition complete.
        idle(500);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Feeding OK back with no purchase recorded in billing leaves the flag false and the card
        // showing its free text.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle(100);
        assertFalse(ProVersionStore.isProVersion(app));
        assertEquals(str(R.string.premium_card),
                ((TextView) home.findViewById(R.id.textView3)).getText().toString());
    }

    @Test
    public void purchasedUserSeesProStateAndThanks() {
        // Marked before Home starts, so billing already knows the purchase during Home's startup.
        BillingProcessor.markPurchased("paletts_pro_version");
        Home home = startHome();

        assertTrue(ProVersionStore.isProVersion(app));
        ImageView icon = home.findViewById(R.id.premium_icon);
        assertEquals(R.drawable.certificate, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(str(R.string.pro_version),
                ((TextView) home.findViewById(R.id.textView3)).getText().toString());

        // A pro user tapping the card gets the thanks toast and no new activity.
        home.findViewById(R.id.premium_card).performClick();
        assertEquals(str(R.string.thank_support), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void storedProFlagIsClearedWhenBillingSaysUnpaid() {
        ProVersionStore.setProVersion(app, true);
        // Starting Home with a stored true but no purchase in billing writes false back, so
        // billing decides the flag.
        startHome();
        assertFalse(ProVersionStore.isProVersion(app));
    }

    @Test
    public void aboutCardHidesFabThenOpensAboutAfter200ms() {
        Home home = startHome();
        FloatingActionButton fab = home.findViewById(R.id.edit_fab);
        assertTrue(fab.isShown());

        home.findViewById(R.id.about_card).performClick();
        // Right after the click the FAB is hiding and nothing has started; the about screen
        // follows 200 ms later.
        assertTrue(fab.isOrWillBeHidden());
        assertNull(shadowOf(home).getNextStartedActivity());

        idle(200);
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        idle(500);
        // By then the FAB's hide animation has finished and the FAB is no longer visible.
        assertNotEquals(android.view.View.VISIBLE, fab.getVisibility());

        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about text formats the package's versionName through the version string resource.
        assertEquals("Version 1.0",
                ((TextView) aboutActivity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void videoCardOpensDemoVideo() {
        Home home = startHome();
        home.findViewById(R.id.video_card).performClick();

        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The card passes a web video link to whatever app handles ACTION_VIEW.
        assertTrue(video.getDataString().startsWith("https://youtu.be/"));
    }
}
