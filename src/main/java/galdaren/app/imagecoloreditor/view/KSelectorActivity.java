/*
 * Screen for choosing the palette size. It reads the current size from the palette_size extra (7
 * when absent), lets the user change it with a seek bar and returns the choice in the same extra.
 * The allowed values depend on ProVersionStore: pro users get 2 to 999, while free users are
 * snapped to 6 or 7. The second button acts as cancel for pro users and as a buy button for free
 * users. A purchase through this activity's own billing processor sets the stored flag, after
 * which the seek bar and buttons are reapplied under pro rules.
 */
package galdaren.app.imagecoloreditor.view;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.R;
import galdaren.app.imagecoloreditor.prefs.ProVersionStore;

public class KSelectorActivity extends AppCompatActivity {

    private BillingProcessor billing;
    private SeekBar seekBar;
    private TextView label;
    private Button doneButton;
    private Button cancelButton;
    /**
     * The size returned by the done button; seekListener keeps it in step with the seek bar.
     */
    private int selectedSize;
    /**
     * The size received from the caller; the done button compares against it to choose RESULT_OK
     * or RESULT_CANCELED.
     */
    private int initialSize;
    private String title;
    private String productId = "paletts_pro_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kselector);

        initialSize = getIntent().getIntExtra("palette_size", 7);

        seekBar = findViewById(R.id.seekBar);
        label = findViewById(R.id.content);
        doneButton = findViewById(R.id.done);
        cancelButton = findViewById(R.id.cancel);
        // The label's layout text is captured once, so each update appends the number to the plain
        // title rather than to text that already has a number.
        title = label.getText().toString();
        label.setText(title + "  " + initialSize);

        setupBilling();

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        AnalyticsLogger.logEvent(analytics, "TOOL_palette");

        // Starts equal to the initial size, so pressing done without any change returns
        // RESULT_CANCELED.
        selectedSize = initialSize;

        ScrollView parent = findViewById(R.id.parent);
        // Lets the help text's appearance animate the scroll view's size change.
        parent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        findViewById(R.id.help_k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            }
        });

        doneButton.setOnClickListener(doneListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // When this changes the progress, seekListener runs and can rewrite selectedSize. For
        // example, a free user who arrives with 10 is snapped to 7, and done then returns
        // RESULT_OK with 7.
        seekBar.setProgress(initialSize);
        // The second button's listener is set in updateButtons, not here.
        updateButtons();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int k, boolean fromUser) {

            if (ProVersionStore.isProVersion(getApplicationContext())) {

                if (k < 2) {
                    seekBar.setProgress(2);
                } else if (k > 999) {
                    seekBar.setProgress(999);
                } else {
                    label.setText(title + "  " + k);
                    selectedSize = k;
                }

            } else {
                // free version only allows sizes 6 and 7
                if (k < 7) {
                    seekBar.setProgress(6);
                    label.setText(title + "  " + 6);
                    selectedSize = 6;
                } else {
                    seekBar.setProgress(7);
                    label.setText(title + "  " + 7);
                    selectedSize = 7;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reuses the launching intent, so any other extras the caller sent come back with the
            // result.
            Intent intent = getIntent();
            intent.putExtra("palette_size", selectedSize);

            // An unchanged size returns RESULT_CANCELED without the intent.
            if (selectedSize != initialSize) {
                setResult(RESULT_OK, intent);
                AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(getApplicationContext()),
                        "EDIT_palette_size");
            } else setResult(RESULT_CANCELED);

            finishAfterTransition();
        }
    };

    View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap before billing has initialized does nothing.
            if (billing.isInitialized()) {
                billing.purchase(KSelectorActivity.this, productId);
                AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(getApplicationContext()), "VIEW_price_in_edit");
            }
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finishAfterTransition();
        }
    };

    /**
     * Pro users get a white-tinted cancel button and the premium view is hidden. Free users get a
     * buy button tinted with the primary color and white text. It runs at start and again after a
     * purchase.
     */
    public void updateButtons() {

        if (ProVersionStore.isProVersion(getApplicationContext())) {
            cancelButton.setOnClickListener(cancelListener);
            cancelButton.setText(getResources().getText(R.string.cancel));
            cancelButton.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
            cancelButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            findViewById(R.id.premium).setVisibility(View.GONE);

        } else {
            cancelButton.setText(getResources().getText(R.string.get_pro));
            cancelButton.setOnClickListener(buyListener);
            cancelButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            cancelButton.setTextColor(0xFFFFFFFF);
        }
    }

    private void setupBilling() {

        billing = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // The field is reached through KSelectorActivity.this because the callback's
                // productId parameter hides it.
                if (productId.equals(KSelectorActivity.this.productId)) {

                    ProVersionStore.setProVersion(getApplicationContext(), true);
                    AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(getApplicationContext()), "BUY_PALETTE");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Resetting the progress to the initial size re-runs seekListener
                            // under pro rules when the progress changes, so the label and
                            // selectedSize follow the wider range.
                            seekBar.setOnSeekBarChangeListener(seekListener);
                            seekBar.setProgress(initialSize);
                            updateButtons();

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
                Log.d("BILL", "Initialized");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives the billing processor the purchase flow's result first; other results go to super.
        if (!billing.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
