/*
 * Builds and conditionally shows a rating prompt. AppRaterBuilder collects timing and text
 * settings; showIfNeeded hands the timing values to a LaunchTracker, which keeps the persisted
 * first-launch time, launch count and opt-out flag, and a RateDialog is shown only when its checks
 * pass. Every call counts one launch, whether or not the dialog appears.
 */
package galdaren.app.imagecoloreditor.view.rating.dialog;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class AppRater {

    private static final String TAG = AppRater.class.getCanonicalName();

    public static class AppRaterBuilder {

        protected final Context context;
        protected final String packageName;
        protected TimeUnit timeUnit;
        protected long timeSpan;
        protected int minLaunches;
        /**
         * Read only when no TimeUnit is set, in which case shouldShow measures whole days from the
         * first launch instead of timeSpan.
         */
        protected int minDays;
        /**
         * Once minLaunches is reached, shows repeat every launchInterval launches; 1 means every
         * qualifying launch.
         */
        protected int launchInterval = 1;
        protected String title;
        protected String message;
        protected String positiveText;
        protected String neutralText;
        protected String negativeText;
        protected boolean cancelable;

        public AppRaterBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * With these defaults the dialog needs 3 days since the first recorded launch and a stored
         * count of at least 5, then appears every second launch: counts 5, 7, 9 and so on. The
         * text fields become non-null, so buildDialog passes each of them on.
         */
        public AppRaterBuilder setDefaults() {
            setInterval(TimeUnit.DAYS, 3);
            setMinLaunches(5);

            setTitle("");
            setMessage("");
            setPositiveText("");
            setNeutralText("");
            setNegativeText("");
            setLaunchInterval(2);
            setCancelable(true);
            return this;
        }

        public AppRaterBuilder setInterval(TimeUnit timeUnit, long timeSpan) {
            this.timeUnit = timeUnit;
            this.timeSpan = timeSpan;
            return this;
        }

        public AppRaterBuilder setMinLaunches(int minLaunches) {
            this.minLaunches = minLaunches;
            return this;
        }

        public AppRaterBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public AppRaterBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AppRaterBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public AppRaterBuilder setNeutralText(String neutralText) {
            this.neutralText = neutralText;
            return this;
        }

        public AppRaterBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public AppRaterBuilder setLaunchInterval(int launchInterval) {
            this.launchInterval = launchInterval;
            return this;
        }

        public AppRaterBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Creating the tracker records the first launch time if none is stored. The check reads
         * the launch count before this call adds one, so shouldShow sees the number of earlier
         * calls.
         */
        public boolean showIfNeeded() {
            boolean shown;
            LaunchTracker lt = new LaunchTracker(context);
            if (lt.shouldShow(minDays, timeUnit, timeSpan, minLaunches, launchInterval)) {
                showDialog();
                lt.incrementLaunches();
                shown = true;
            } else {
                lt.incrementLaunches();
                shown = false;
            }
            return shown;
        }

        protected void showDialog() {
            RateDialog.RateDialogBuilder builder = buildDialog();
            builder.create();
            builder.show();
        }

        /**
         * Null text fields are skipped, leaving the AlertDialog builder's own state for those
         * parts. The positive text becomes the rating action, whose handler opens the store page.
         */
        protected RateDialog.RateDialogBuilder buildDialog() {
            RateDialog.RateDialogBuilder builder = new RateDialog.RateDialogBuilder(context);
            builder.setPackageName(packageName);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (positiveText != null) {
                builder.setRatingAction(positiveText);
            }
            if (neutralText != null) {
                builder.setNeutralAction(neutralText);
            }
            if (negativeText != null) {
                builder.setNegativeAction(negativeText);
            }
            builder.setCancelable(cancelable);
            return builder;
        }
    }
}
