/*
 * Lets the user pick a brush size on a SeekBar. onCreate picks the title from the painter extra
 * and installs a listener that keeps the bar at 1 or more and refreshes the label. It then seeds
 * the bar from brush_size, defaulting to 25. Done returns the bar's progress; cancel returns no
 * data.
 */
package galdaren.app.imagecoloreditor.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.R;

/**
 * Picks a brush size. Opened with brush_size (and painter true for the colour brush); returns
 * RESULT_OK with brush_size, or RESULT_CANCELED.
 */
public class BrushSizeActivity extends AppCompatActivity {

    private SeekBar seekBar;
    private TextView label;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brush_size);

        seekBar = findViewById(R.id.seekBar);
        label = findViewById(R.id.content);
        // Without the painter extra, the gray brush title is used.
        title = getResources().getString(getIntent().getBooleanExtra("painter", false)
                ? R.string.paint_brush_size : R.string.gray_brush_size);

        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "TOOL_brush_size");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int size, boolean fromUser) {
                // A brush needs at least 1 dp.
                if (size < 1) seekBar.setProgress(1);
                else showSize(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is set first so the seeded value passes the clamp: an extra of 0 becomes 1.
        seekBar.setProgress(getIntent().getIntExtra("brush_size", 25));
        // setProgress does not notify the listener when the value is unchanged, so the label is
        // also written here.
        showSize(seekBar.getProgress());

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("brush_size", seekBar.getProgress()));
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

    private void showSize(int size) {
        label.setText(title + "  " + getResources().getString(R.string.brush_size, size));
    }
}
