/*
 * Persists rating-prompt state in one private SharedPreferences file: the time of the first
 * launch, a launch counter and a flag that turns prompts off for good. shouldShow combines an
 * elapsed-time test, a launch-count test and that flag. Besides the first-launch record made on
 * construction, incrementLaunches and disableDialog are the only writers.
 */
package galdaren.app.imagecoloreditor.view.rating.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class LaunchTracker {

    private final Context context;

    LaunchTracker(Context context) {
        this.context = context;
        // Runs on every construction but writes only when no timestamp is stored, so the time is
        // fixed by the first tracker ever created.
        recordFirstLaunch();
    }

    private void recordFirstLaunch() {
        final SharedPreferences prefs = context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs",
                Context.MODE_PRIVATE);

        Long firstLaunch = prefs.getLong("com.kila.apprater_dialog.lars.days", -1L);
        if (firstLaunch == -1L) {
            prefs.edit().putLong("com.kila.apprater_dialog.lars.days", System.currentTimeMillis()).apply();
        }
    }

    boolean shouldShow(int minDays, TimeUnit timeUnit, long timeSpan, int minNumberOfAppLaunches, int launchInterval) {
        boolean showDialog = false;
        // A TimeUnit selects the span-based test, and without one the day count is used. The &&
        // chain stops at the first failing test, so later preferences are not read.
        if (timeUnit != null) {
            showDialog = hasTimeElapsed(timeUnit, timeSpan)
                    && hasLaunchesReached(minNumberOfAppLaunches, launchInterval)
                    && isShowEnabled();
        } else {
            showDialog = hasDaysElapsed(minDays)
                    && hasLaunchesReached(minNumberOfAppLaunches, launchInterval)
                    && isShowEnabled();
        }
        return showDialog;
    }

    @Deprecated
    private boolean hasDaysElapsed(int days) {
        final SharedPreferences prefs = context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs",
                Context.MODE_PRIVATE);

        Long firstLaunch = prefs.getLong("com.kila.apprater_dialog.lars.days", -1L);
        if (firstLaunch != -1L) {
            // Days are turned into milliseconds with a long factor, e.g. 3 days means 259,200,000
            // ms after the first launch.
            return System.currentTimeMillis() >= firstLaunch +
                    (days * 24L * 60 * 60 * 1000);
        } else {
            return false;
        }
    }

    private boolean hasTimeElapsed(TimeUnit unit, long timeSpan) {
        final SharedPreferences prefs = context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs",
                Context.MODE_PRIVATE);

        Long firstLaunch = prefs.getLong("com.kila.apprater_dialog.lars.days", -1L);
        if (firstLaunch != -1L) {
            // TimeUnit does the conversion, e.g. 3 DAYS gives 259,200,000 ms; a missing timestamp
            // yields false.
            return System.currentTimeMillis() >= firstLaunch +
                    TimeUnit.MILLISECONDS.convert(timeSpan, unit);
        } else {
            return false;
        }
    }

    private boolean hasLaunchesReached(int minNumberOfAppLaunches, int launchInterval) {
        final SharedPreferences prefs = context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs",
                Context.MODE_PRIVATE);
        long launches = prefs.getLong("com.kila.apprater_dialog.lars.launches", 0L);
        // With minimum 5 and interval 2, counts 5, 7 and 9 pass while 6 and 8 fail; counts below
        // the minimum always fail.
        if (launches >= minNumberOfAppLaunches) {
            return (launches -  minNumberOfAppLaunches) % launchInterval == 0;
        }else {
            return false;
        }
     }

    private boolean isShowEnabled() {
        final SharedPreferences prefs = context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs",
                Context.MODE_PRIVATE);
        // Defaults to true, so prompts stay enabled until disableDialog writes false.
        return prefs.getBoolean("com.kila.apprater_dialog.lars.show", true);
    }

    void incrementLaunches() {
        final SharedPreferences prefs = context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs",
                Context.MODE_PRIVATE);
        long launches = prefs.getLong("com.kila.apprater_dialog.lars.launches", 0L);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read in this process already sees the new count.
        context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs", Context.MODE_PRIVATE).edit()
                .putLong("com.kila.apprater_dialog.lars.launches", launches + 1).apply();
    }

    void disableDialog() {
        context.getSharedPreferences("com.kila.apprater_dialog.lars.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("com.kila.apprater_dialog.lars.show", false).apply();
    }
}
