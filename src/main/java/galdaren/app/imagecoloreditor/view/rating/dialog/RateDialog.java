/*
 * Extends AlertDialog only to host a builder that wires the rating prompt's buttons. The rating
 * button opens the app's store page. When a rating bar reports a score below minRating and a
 * feedback address is set, it shows a follow-up dialog offering an email instead, and either way
 * it turns later prompts off through LaunchTracker. The negative button also turns them off, while
 * the neutral button only closes the dialog, so the prompt may return on a later qualifying
 * launch.
 */
package galdaren.app.imagecoloreditor.view.rating.dialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.RatingBar;

import java.util.List;

public class RateDialog extends AlertDialog {

    protected RateDialog() {
        super(null);
    }


    public static class RateDialogBuilder extends AlertDialog.Builder {

        /**
         * Kept separately from the base builder because the click handlers need it later for
         * intents and for the tracker.
         */
        private final Context context;
        private String packageName;
        private String feedbackEmail;
        private RatingBar ratingBar;
        private int minRating;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;

        public RateDialogBuilder(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Returns the base Builder type, so chained calls after it reach only AlertDialog.Builder
         * methods.
         */
        public Builder setRatingAction(String text) {
            setPositiveButton(text, new RatingClickListener());
            return this;
        }

        public void setNeutralAction(String text) {
            // The empty handler means the button just dismisses the dialog and leaves the stored
            // state unchanged.
            setNeutralButton(text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        }

        public void setNegativeAction(String negativeText) {
            setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Writes the show flag as false, so shouldShow fails on every later check.
                    new LaunchTracker(context).disableDialog();
                }
            });
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        private class RatingClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a rating bar the store page opens straight away.
                if (ratingBar != null) {
                    if (ratingBar.getRating() >= minRating) {
                        openStorePage(packageName);
                    } else if (feedbackEmail != null) {
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendFeedbackEmail();
                                    }
                                })
                                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {
                    openStorePage(packageName);
                }
                // Runs after every branch above, so any tap on the rating button ends all future
                // prompts.
                new LaunchTracker(context).disableDialog();
            }

            private void sendFeedbackEmail() {
                Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", feedbackEmail, null));
                emailIntent.setType("message/rfc822");
                // The address is passed in EXTRA_EMAIL, and the intent is wrapped in a chooser
                // with no title so the user picks the app that sends it.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
                Intent intent = Intent.createChooser(emailIntent, null);
                context.startActivity(intent);
            }

            private void openStorePage(String appPackageName) {
                openPlayStore(context, appPackageName);
            }

            public void openPlayStore(Context context, String packagename) {
                //google play url
                String url = "market://details?id=" + packagename;

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                boolean marketFound = false;

                //get all Market apps on device
                final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo otherApp : otherApps) {
                    // look for Market application
                    if (otherApp.activityInfo.applicationInfo.packageName
                            .equals("com.android.vending")) {

                        ActivityInfo otherAppActivity = otherApp.activityInfo;
                        ComponentName componentName = new ComponentName(
                                otherAppActivity.applicationInfo.packageName,
                                otherAppActivity.name
                        );
                        // make sure it does NOT open in the stack of your activity
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // task reparenting if needed
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // if the Google Play was already open in a search result
                        //  this make sure it still go to the app page you requested
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // this make sure only the Google Play app is allowed to
                        // intercept the intent
                        intent.setComponent(componentName);

                        // Starts the first match and stops looking.
                        context.startActivity(intent);
                        marketFound = true;
                        break;

                    }
                }

                // if GooglePlay not on phone, open a web browser
                if (!marketFound) {
                    // Falls back to the store's web page, opened by any app that handles https
                    // links.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + packagename));
                    context.startActivity(webIntent);
                }
            }
        }
    }
}
