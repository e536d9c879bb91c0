/*
 * Logs VIEW_premium and waits for one of two buttons. Each button sets a result code with no data
 * and finishes with the exit transition, so the caller can tell the choices apart only by result
 * code.
 */
package galdaren.app.imagecoloreditor.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.R;

/**
 * Shows what the pro version gives. Buy returns RESULT_OK, so Home starts the purchase; back
 * returns RESULT_CANCELED.
 */
public class PremiumDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_detail);

        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "VIEW_premium");

        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the result code is set and no purchase happens here. HomeTest shows that
                // this result alone leaves the pro flag false.
                setResult(RESULT_OK);
                finishAfterTransition();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finishAfterTransition();
            }
        });
    }
}
