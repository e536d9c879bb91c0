/*
 * Edits only the hue of a colour. Saturation and value come from the color extra and stay fixed
 * while the SeekBar sets hsv[0] and the swatch redraws. The hue difference is measured from
 * original_color, not from color, so the result is the whole turn from the original colour even
 * when color was already edited.
 */
package galdaren.app.imagecoloreditor.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.R;

/**
 * Turns a cluster's hue. Opened with color, original_color and index; done returns RESULT_OK with
 * newColor (the shown colour), index and hueDif (new hue minus original_color's hue, in degrees).
 */
public class ColorModifierActivity extends AppCompatActivity {

    private final float[] hsv = new float[3];
    private float originalHue;
    private View swatch;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_modifier);

        swatch = findViewById(R.id.swatch);
        seekBar = findViewById(R.id.seekBar);

        float[] original = new float[3];
        Color.colorToHSV(getIntent().getIntExtra("original_color", 0), original);
        originalHue = original[0];
        // A missing extra reads as 0, whose HSV is hue 0, saturation 0 and value 0.
        Color.colorToHSV(getIntent().getIntExtra("color", 0), hsv);

        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "TOOL_hue");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int hue, boolean fromUser) {
                // The modulo maps a progress of 360 to 0, keeping the hue within 0..359.
                hsv[0] = hue % 360;
                swatch.setBackgroundColor(Color.HSVToColor(hsv));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The bar holds whole degrees, so a hue of 120.4 starts the bar at 120.
        seekBar.setProgress(Math.round(hsv[0]));
        // The swatch is also drawn here, because setProgress skips the listener when the progress
        // does not change.
        swatch.setBackgroundColor(Color.HSVToColor(hsv));

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hueDif may be negative: an original hue of 30 with a new hue of 10 gives -20,
                // and with a new hue of 350 gives 320.
                Intent result = new Intent()
                        .putExtra("newColor", Color.HSVToColor(hsv))
                        .putExtra("index", getIntent().getIntExtra("index", 0))
                        .putExtra("hueDif", Math.round(hsv[0] - originalHue));
                setResult(RESULT_OK, result);
                finishAfterTransition();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finishAfterTransition();
            }
        });
    }
}
