/*
 * Robolectric tests of LaunchTracker's shouldShow answer. Each test seeds the launch count in
 * shared preferences, then changes the state by adding launches, moving the stored first-launch
 * time back, or disabling the dialog, and checks the answer after each change.
 */
package galdaren.app.imagecoloreditor.view.rating.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LaunchTrackerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private LaunchTracker trackerAt(long launches) {
        // commit() writes synchronously, so the count is stored before the tracker is built;
        // apply() would write later.
        prefs().edit().putLong("com.kila.apprater_dialog.lars.launches", launches).commit();
        return new LaunchTracker(app);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.kila.apprater_dialog.lars.prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void timeInterval_holdsThePromptUntilElapsed() {
        LaunchTracker tracker = trackerAt(5);
        assertFalse(tracker.shouldShow(0, TimeUnit.DAYS, 1, 2, 1));
        // The app reads the real clock: move the recorded first launch a day back instead.
        long firstLaunch = prefs().getLong("com.kila.apprater_dialog.lars.days", -1);
        // -1 is only the default for a missing key, so this shows that a first-launch time was
        // stored by the calls above.
        assertTrue(firstLaunch > 0);
        prefs().edit().putLong("com.kila.apprater_dialog.lars.days", firstLaunch - TimeUnit.DAYS.toMillis(1)).commit();
        assertTrue(tracker.shouldShow(0, TimeUnit.DAYS, 1, 2, 1));
    }

    @Test
    public void launches_passAtMinimumAndEveryIntervalAfter() {
        LaunchTracker tracker = trackerAt(0);
        // With 3 and 2 as the last two arguments, the answer is first true at count 3, then at 5
        // and 7, and false between them.
        boolean[] expected = {false, false, false, true, false, true, false, true};
        for (int count = 0; count < expected.length; count++) {
            assertEquals("count " + count, expected[count], tracker.shouldShow(0, TimeUnit.DAYS, 0, 3, 2));
            tracker.incrementLaunches();
        }
    }

    @Test
    public void nullUnitUsesMinDays_andNeverFlagStopsAll() {
        LaunchTracker tracker = trackerAt(3);
        assertTrue(tracker.shouldShow(0, null, 0, 3, 1));
        assertFalse(tracker.shouldShow(1, null, 0, 3, 1));
        // 30 × 86,400,000 = 2,592,000,000, above Integer.MAX_VALUE of 2,147,483,647.
        assertFalse(tracker.shouldShow(30, null, 0, 3, 1)); // 30 days in ms is past an int
        tracker.disableDialog();
        assertFalse(tracker.shouldShow(0, null, 0, 3, 1));
        // A new tracker on the same preferences still answers false, so the disable call was
        // persisted.
        assertFalse(new LaunchTracker(app).shouldShow(0, TimeUnit.DAYS, 0, 3, 1));
    }
}
