/*
 * Home screen that shows a cycling slideshow of sample images behind a blurred app bar. From here
 * the user can pick an image to edit, open the premium detail screen, open the about screen or
 * watch a demo video. Picking an image follows this path: the edit button or main panel asks for
 * storage permissions, then the gallery opens, then onActivityResult receives the pick and
 * openEditor passes its Uri to the editor through ImageHolder.sharedUri. Pro status comes from the
 * billing processor, either when it initializes or after a purchase, and is written to
 * ProVersionStore. showProState then turns the premium card into a pro badge. onPause stops the
 * blur and the slideshow, and onResume calls setupBlur again and restarts both after short delays.
 */
package galdaren.app.imagecoloreditor.view;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.List;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.ImageHolder;
import galdaren.app.imagecoloreditor.R;
import galdaren.app.imagecoloreditor.prefs.ProVersionStore;

public class Home extends AppCompatActivity {

    private ImageView imageView;
    private BillingProcessor billingProcessor;
    private BlurView blurView;
    /**
     * Drawable resources handed to ImageCycler for the slideshow, listed in the order they are
     * passed.
     */
    private int[] sampleImages = new int[]{
            R.drawable.slider_flower_4,
            R.drawable.slider_baloon_3,
            R.drawable.slider_flower2,
            R.drawable.slider_lake,
            R.drawable.slider_buterfly};

    ImageCycler slideshow;
    private FirebaseAnalytics analytics;
    private FloatingActionButton editFab;
    /**
     * Request code that onActivityResult uses to recognise the gallery pick; it has to differ from
     * 23862, which marks the premium detail screen's result.
     */
    private int galleryRequestCode = 3;
    /**
     * Holds the last no-gallery toast so a repeated failure cancels the old toast before showing a
     * new one, instead of queueing several.
     */
    private Toast toast = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the views inflated from the
        // layout get its attributes.
        setTheme(R.style.EditorTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        blurView = findViewById(R.id.app_bar);
        imageView = findViewById(R.id.imageView);
        editFab = findViewById(R.id.edit_fab);
        analytics = FirebaseAnalytics.getInstance(this);

        // Must come after blurView is looked up, because setupBlur calls methods on blurView.
        setupBlur();

        ProVersionStore.isProVersion(getApplicationContext());

        // The slideshow is only built here; onResume starts it after one second.
        slideshow = new ImageCycler(imageView, sampleImages);

        // Billing callbacks arrive after construction. onBillingInitialized runs checkPurchase,
        // which copies the owned state into ProVersionStore, so the stored flag can be switched
        // off as well as on.
        billingProcessor = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Purchases of any other product id are ignored.
                if (productId.equals("paletts_pro_version")) {

                    ProVersionStore.setProVersion(getApplicationContext(), true);
                    FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(Home.this);
                    AnalyticsLogger.logEvent(tracker, "BUY_HOME");

                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.thank_support),
                            Toast.LENGTH_SHORT).show();

                    // runOnUiThread makes the card update run on the main thread, whichever thread
                    // delivered the purchase callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProState();
                        }
                    });
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int i, Throwable throwable) {

            }

            @Override
            public void onBillingInitialized() {
                checkPurchase();
            }
        });

        setupClickListeners();
        showUpdateLog();
    }

    /**
     * The flag is written before the dialog is shown, so the dialog appears on one launch only,
     * even if the user leaves without pressing Ok.
     */
    public void showUpdateLog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean log = sharedPreferences.getBoolean("shown_update_log", false);

        if (!log) {
            sharedPreferences.edit().putBoolean("shown_update_log", true).apply();

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_update_title))
                    .setMessage(getResources().getString(R.string.alert_update_msg))
                    .setPositiveButton("Ok", null)
                    .create();

            alertDialog.show();
        }
    }

    /**
     * Uses ACTION_PICK on the external image store; the chosen image comes back in
     * onActivityResult under galleryRequestCode. If no app can handle the pick, the exception goes
     * to crash reporting and a long toast is shown instead.
     */
    private void openGallery() {

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(pickIntent, galleryRequestCode);
        } catch (ActivityNotFoundException e) {

            FirebaseCrash.report(e);

            if (toast != null) toast.cancel();

            toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_gallery),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Asks for read and write storage permissions together. The gallery opens only when both are
     * granted; if any is denied, nothing happens. When a rationale is due, the request simply
     * continues without showing an explanation.
     */
    private void requestPermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            openGallery();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Handles two request codes, then always offers the result to the billing processor; super is
     * called only when billing does not claim it. For example, premium detail returning RESULT_OK
     * under 23862 starts the pro purchase, and a gallery result under galleryRequestCode opens the
     * editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Purchase request
        if (requestCode == 23862) {
            if (resultCode == RESULT_OK) { //user chose to buy

                FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(Home.this);
                AnalyticsLogger.logEvent(tracker, "VIEW_price");

                // The purchase starts here because this activity owns the billing processor; a
                // successful purchase comes back through onProductPurchased.
                billingProcessor.purchase(this, "paletts_pro_version");
            }
        }

        //Gallery Picker
        else if (requestCode == galleryRequestCode && resultCode == RESULT_OK) {

            // A pick that returns no intent or no Uri shows an error toast instead of opening the
            // editor.
            if (data != null && data.getData() != null) {

                Uri mediaPath = data.getData();
                openEditor(mediaPath);

            } else {
                Toast.makeText(getApplicationContext(), "Image Loading Error",
                        Toast.LENGTH_SHORT).show();
            }
        }

        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * The Uri travels through the static ImageHolder.sharedUri rather than an intent extra, so it
     * has to be set before startActivity and the editor reads it from there.
     */
    public void openEditor(Uri uri) {

        ImageHolder.sharedUri = uri;
        android.util.Log.d("PICKER", "RETURNED");

        Intent intent = new Intent(getApplicationContext(), ImageEditingActivity.class);
        startActivity(intent);
    }

    /**
     * The edit button and the main panel both start the permission-then-gallery flow. The premium
     * card gets the detail listener only for free users; for pro users showProState installs a
     * thank-you listener instead.
     */
    private void setupClickListeners() {
        findViewById(R.id.edit_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestPermissions();
            }
        });

        if (ProVersionStore.isProVersion(getApplicationContext())) {

            showProState();
        } else {
            findViewById(R.id.premium_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openPremiumDetail();
                }
            });
        }

        findViewById(R.id.about_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is hidden first and the about screen opens 200 ms later, giving the
                // hide animation time to play before the transition; onResume shows the button
                // again 150 ms after returning.
                editFab.hide();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openAbout();
                    }
                }, 200);
            }
        });

        findViewById(R.id.main_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions();
            }
        });

        findViewById(R.id.video_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideo("aThPGoaG5xY");
            }
        });
    }

    /**
     * Blurs what the root layout draws behind blurView, using RenderScript with radius 5. It is
     * called from onCreate and again on every onResume.
     */
    public void setupBlur() {

        ConstraintLayout rootView = findViewById(R.id.root);

        blurView.setupWith(rootView)
                .blurAlgorithm(new RenderScriptBlur(this))
                .blurRadius(5f);
    }

    /**
     * Stores whatever the billing processor reports, so a false result clears the stored pro flag.
     * The card is changed only when the result is true and is not reverted when it is false.
     */
    private void checkPurchase() {
        boolean pro = billingProcessor.isPurchased("paletts_pro_version");
        ProVersionStore.setProVersion(getApplicationContext(), pro);

        if (pro) {
            showProState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blur and slideshow are paused while the screen is not in front; onResume brings them
        // back.
        blurView.setBlurEnabled(false);
        slideshow.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        setupBlur();

        // Checked on every resume so that a purchase made on another screen, such as the palette
        // size picker, shows here on return.
        if (ProVersionStore.isProVersion(getApplicationContext())) {
            showProState();
        }

        // The FAB reappears 150 ms after resume, and the slideshow starts after 1000 ms if the
        // screen is still resumed. onPause stops the slideshow again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        editFab.show();
                    }
                });
            }
        }, 150);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when the screen was left within the second; the next resume starts it.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) slideshow.start();
            }
        }, 1000);

    }

    /**
     * Replaces the premium card's click listener with a thank-you toast and swaps its icon and
     * text to the pro version. Calling it again just applies the same state once more.
     */
    private void showProState() {

        CardView card = findViewById(R.id.premium_card);
        TextView content = findViewById(R.id.textView3);
        ImageView icon = findViewById(R.id.premium_icon);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.thank_support),
                        Toast.LENGTH_SHORT).show();
            }
        });

        icon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.certificate));
        content.setText(getResources().getString(R.string.pro_version));

    }

    /**
     * Opens premium detail with a shared-element transition from the premium card. It is started
     * for result with 23862, and onActivityResult treats RESULT_OK under that code as the user's
     * decision to buy.
     */
    private void openPremiumDetail() {
        Intent intent = new Intent(getApplicationContext(), PremiumDetailActivity.class);

        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
                .makeSceneTransitionAnimation(Home.this, findViewById(R.id.premium_card), "premium_dialog_trans");

        Bundle bundle = optionsCompat.toBundle();

        startActivityForResult(intent, 23862, bundle);
    }

    private void openAbout() {

        Intent intent = new Intent(getApplicationContext(), AboutActivity.class);

        // The main panel is the shared element for the transition into the about screen.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
                .makeSceneTransitionAnimation(Home.this, findViewById(R.id.main_panel), "about_transition");

        Bundle bundle = optionsCompat.toBundle();
        startActivity(intent, bundle);
    }

    /**
     * Logs the view, then opens a video web address built from the given id with ACTION_VIEW.
     */
    public void openVideo(String VidId) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(Home.this);
        AnalyticsLogger.logEvent(tracker, "VIEW_video_demo");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + VidId)));
    }
}
