/*
 * Last step of an edit: shows the edited bitmap taken from ImageHolder.sharedBitmap and offers
 * save, share and back. Save and share both write the bitmap through BitmapSaver only when the
 * saved flag is still false, and both use the Uri it returned. Back goes straight home after a
 * save and asks first otherwise. Going home clears the thumbnail and finishes the task's
 * activities with finishAffinity.
 */
package galdaren.app.imagecoloreditor.view;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.TimeUnit;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.ImageHolder;
import galdaren.app.imagecoloreditor.R;
import galdaren.app.imagecoloreditor.files.BitmapSaver;
import galdaren.app.imagecoloreditor.view.rating.dialog.AppRater;

public class SaveImageActivity extends AppCompatActivity {

    /**
     * Null until the first save; the viewer and share intents both read it.
     */
    private Uri savedUri;
    private Bitmap bitmap;
    private CardView saveCard;
    private ImageView thumbnail;
    /**
     * Guards against writing the same bitmap more than once across the save and share buttons.
     */
    private boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_image);

        // Read once here, so the previous screen has to set ImageHolder.sharedBitmap before
        // starting this activity.
        bitmap = ImageHolder.sharedBitmap;
        saved = false;

        thumbnail = findViewById(R.id.thumbnail);
        saveCard = findViewById(R.id.save);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AnalyticsLogger.logEvent(firebaseAnalytics, "EDIT_end");

        ConstraintLayout rootView = findViewById(R.id.root);
        // Lets the root layout animate size changes of its children.
        rootView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        thumbnail.setImageBitmap(bitmap);


        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String message = getResources().getString(R.string.saved);
                String complete = getResources().getString(R.string.saved_action);


                // Only the first tap writes the file; later taps show the snackbar again for the
                // file already saved.
                if (!saved) saveImage();

                // The snackbar stays until dismissed, and its action opens the saved file in an
                // image viewer; if no viewer exists, the exception is reported and a toast is
                // shown.
                Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(complete, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(savedUri, "image/jpg");

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    FirebaseCrash.report(e);
                                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_view),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();

                // Any exception from the rating dialog is caught and printed so it cannot break
                // the save flow.
                try {
                    requestRating();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saved) goHome();
                else showExitDialog();
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(SaveImageActivity.this), "EDIT_share");

                // Saving first ensures savedUri is set before it is put into the share intent.
                if (!saved) saveImage();

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, savedUri);

                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            }
        });
    }

    /**
     * Passes AppRater a zero-day interval and a minimum of 2 launches along with the dialog texts;
     * its showIfNeeded decides whether the dialog actually appears.
     */
    private void requestRating() {
        Resources resources = getResources();

        new AppRater.AppRaterBuilder(this, getApplicationContext().getPackageName())
                .setDefaults()
                .setInterval(TimeUnit.DAYS, 0)
                .setMinLaunches(2)
                .setTitle(resources.getText(R.string.rating_title).toString())
                .setMessage(resources.getText(R.string.rating_text).toString())
                .setPositiveText(resources.getString(R.string.rating_rate))
                .setNeutralText(resources.getString(R.string.rating_later))
                .setNegativeText(resources.getString(R.string.rating_never))
                .showIfNeeded();
    }

    /**
     * The flag is set first, then the save is logged and the Uri returned by BitmapSaver is
     * stored.
     */
    private void saveImage() {

        saved = true;
        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "EDIT_saved");
        savedUri = BitmapSaver.save(bitmap, getApplicationContext());
    }

    /**
     * Pressing No only closes the dialog; Exit goes home without saving.
     */
    public void showExitDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.back_home_title))
                .setMessage(getResources().getString(R.string.didnt_save))
                .setNegativeButton(getResources().getText(R.string.no), null)
                .setPositiveButton(getResources().getText(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goHome();
                            }
                        })
                .create();

        alertDialog.show();
    }

    /**
     * Clears the thumbnail's bitmap, starts Home, and calls finishAffinity, which closes this
     * activity and those below it with the same affinity, so Back does not lead into the editor.
     */
    public void goHome() {

        thumbnail.setImageBitmap(null);
        startActivity(new Intent(getApplicationContext(), Home.class));
        finishAffinity();
    }
}
