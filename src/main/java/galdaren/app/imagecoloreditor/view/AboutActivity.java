/*
 * Builds the about screen, logs VIEW_about to analytics, and formats the package's versionName
 * into the version string resource.
 */
package galdaren.app.imagecoloreditor.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.R;

/**
 * The app's name, its version and a short about text.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "VIEW_about");

        // If the package lookup throws NameNotFoundException, only the stack trace is printed, and
        // the version view keeps the text its layout gave it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getResources().getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
