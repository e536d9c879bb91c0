/*
 * Runs the image colour editor screen: it loads a picture, groups its colours into a palette, and
 * lets the user recolour palette groups or paint over the picture with undo and redo. Loading
 * starts from a share intent or from ImageHolder.sharedUri and is handed to PixelEditor, whose
 * callbacks chain the work: onImageLoaded starts colour extraction, onExtracted starts clustering,
 * and onClustered builds one SlotState per cluster plus the arc menu buttons. Tapping or
 * long-pressing a slot starts a recolour, and onComplete then records the result in UndoHistory
 * together with the palette state. Brush strokes record their own history entries on finger lift,
 * and undo or redo swap the edited bitmap and call restoreState to rebuild the palette. The
 * clustering flag is shared by all these paths and keeps a second operation from starting while
 * one runs.
 */
package galdaren.app.imagecoloreditor.view;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.math3.ml.clustering.Clusterable;

import galdaren.app.imagecoloreditor.AnalyticsLogger;
import galdaren.app.imagecoloreditor.ImageHolder;
import galdaren.app.imagecoloreditor.R;
import galdaren.app.imagecoloreditor.arcmenulibrary.ArcMenu;
import galdaren.app.imagecoloreditor.arcmenulibrary.widget.FloatingActionButton;
import galdaren.app.imagecoloreditor.editor.EditorMetrics;
import galdaren.app.imagecoloreditor.editor.PixelEditor;
import galdaren.app.imagecoloreditor.editor.UndoHistory;
import galdaren.app.imagecoloreditor.editor.touch.TouchHandler;
import galdaren.app.imagecoloreditor.files.BitmapSaver;
import galdaren.app.imagecoloreditor.model.ImageSnapshot;
import galdaren.app.imagecoloreditor.model.MyImageView;
import galdaren.app.imagecoloreditor.model.SlotState;
import galdaren.app.imagecoloreditor.prefs.ProVersionStore;
import galdaren.app.imagecoloreditor.view.tutorial.TutorialListener;
import galdaren.app.imagecoloreditor.view.tutorial.TutorialManager;
import galdaren.app.imagecoloreditor.view.tutorial.TutorialStep;

/**
 * onComplete, onExtracted and onClustered do their view work inside runOnUiThread, while
 * onImageLoaded touches the views directly.
 */
public class ImageEditingActivity extends AppCompatActivity implements PixelEditor.EditorCallback, EditorToolbar.ModeListener, TutorialListener {

    /**
     * Request code for ColorModifierActivity results. The other request codes (90 for palette
     * size, 99 and 999 for brush sizes) are written as literals where the dialogs are started, and
     * onActivityResult tells results apart only by these values, so they must stay distinct.
     */
    private static final int CHANGE_COLOR_REQUEST = 88;
    //A bounch of views
    private MyImageView imageView;
    private BlurView blurView;
    private android.support.design.widget.FloatingActionButton paletteConfigButton;
    private ArcMenu arcMenu;
    private EditorToolbar controls;
    private LinearLayout loadingView;
    private ProgressBar operationProgress;
    private ProgressBar clusterProgress;

    //Color cluster processing
    private ArrayList<SlotState> paletteColors;
    /**
     * Receives every touch event that navTouchListener sees, after the menu state has been
     * updated.
     */
    TouchHandler touchHandler;
    private UndoHistory editHistory;
    /**
     * Owns the source and edited bitmaps; undo and redo replace its edited bitmap with a copy
     * taken from history.
     */
    private PixelEditor imageProcessor; //Handles every image operation
    /**
     * Set by startClustering and by a slot recolour that started without error; cleared by
     * onClustered and by onComplete. While it is true, slot taps and the palette size button do
     * nothing, and startClustering drops any new request.
     */
    private boolean clustering;

    /**
     * When true, the next setupArcMenu opens the arc menu by itself and clears the flag. It is set
     * at creation and again after each palette size change.
     */
    private boolean firstRun = false;
    private DisplayMetrics displayMetrics;
    /**
     * Number of clusters passed to clusterAsync. It starts at 7 and is replaced by the
     * KSelectorActivity result, which also falls back to 7 when the extra is missing.
     */
    private int paletteSize = 7;

    /**
     * Slot that was recoloured last. onComplete stores it as the snapshot's palette position, and
     * restoreState treats any value of 0 or more as a palette snapshot.
     */
    private int lastColorIndex;
    private boolean fromShareIntent;

    private TutorialManager tutorial;
    private boolean resumed;
    /**
     * Shown before the save screen for users without the pro version, but only when an ad has
     * finished loading.
     */
    InterstitialAd interstitialAd;
    /**
     * Holds the button at index 1 from the latest populateColorButtons pass, and the first
     * tutorial step points at it. With fewer than two slots, that pass does not assign it.
     */
    FloatingActionButton firstPaletteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. initViews must run before setupPaletteButton, which uses
        // paletteConfigButton, arcMenu and clusterProgress. The editor and editHistory must exist
        // before handleIncomingIntent, because a finished load reaches onImageLoaded, which pushes
        // the first history state.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editing);

        //Get screen metrics
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        //Start views
        initViews();

        //Firebase
        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "EDIT_start");

        //Ads
        initAds();

        //Process images
        imageProcessor = new PixelEditor(this, getApplicationContext());
        // False selects the colour brush used by PAINT mode; HEALER switches it to true in
        // onModeSelected.
        imageProcessor.setGrayscaleMode(false);

        //Undo Redo
        editHistory = new UndoHistory();

        //Top control buttons
        controls = new EditorToolbar(this, this);
        // Undo and redo stay disabled until editHistory reports entries; refreshUndoRedoState
        // enables them later.
        controls.setUndoEnabled(false); //Disable undo
        controls.setRedoEnabled(false); //and redo at start

        //Navigation touch handler
        touchHandler = new TouchHandler(getApplicationContext());

        // Must start false, or the startClustering call made from onExtracted would be skipped and
        // the palette would never appear.
        clustering = false;
        firstRun = true; //Opens the palette menu at start
        resumed = false;

        //Color swatches
        setupPaletteButton();

        fromShareIntent = false;
        //Get image and start processing
        handleIncomingIntent();
    }

    /***********************************************
     * Responsible for hiding important control options when the user needs to see
     * the image. This is called when the image is being manipulated/painted.
     */
    private void updateMenuState(boolean holding){
        // While a finger is down, an open arc menu stays visible but is dimmed to half opacity
        // together with the toolbar and palette button. A closed menu is hidden instead. On
        // release, a hidden menu comes back; otherwise full opacity is restored. Both touch
        // listeners call this for every non-UP event, so it runs repeatedly during a drag.
        if(holding) {
            if(arcMenu.getIsMenuClicked()) {
                arcMenu.setVisibility(View.VISIBLE);
                setToolbarVisible(false);
                controls.setToolbarAlpha(0.5f);
                arcMenu.setAlpha(0.5f);
                paletteConfigButton.setAlpha(0.5f);
            }
            else{
                arcMenu.setVisibility(View.INVISIBLE);
                setToolbarVisible(true);
            }
        }
        else{
            if(arcMenu.getVisibility() == View.INVISIBLE){
                arcMenu.setVisibility(View.VISIBLE);
                setToolbarVisible(false);
            }
            else{
                controls.setToolbarAlpha(1f);
                arcMenu.setAlpha(1f);
                paletteConfigButton.setAlpha(1f);
            }
        }
    }

    private void initViews(){
        // The loading view is shown here and hidden by onImageLoaded or onComplete.
        imageView = findViewById(R.id.editing_image);
        blurView = findViewById(R.id.blur);
        loadingView = findViewById(R.id.loading_view);
        clusterProgress = findViewById(R.id.cluster_progress) ;
        paletteConfigButton = findViewById(R.id.palette_config);
        arcMenu = findViewById(R.id.arcMenu);
        arcMenu.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_color_lens_black_24dp),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_black_24dp));
        operationProgress = findViewById(R.id.image_operation_progress);
        operationProgress.setIndeterminate(true);

        loadingView.setVisibility(View.VISIBLE);
        // Shared-element name for the menu button during activity transitions.
        arcMenu.getFabMenu().setTransitionName("fab_trans");

        // Navigation is the starting touch mode; choosing NAVIGATOR in the toolbar restores this
        // listener.
        imageView.setOnTouchListener(navTouchListener);

        ((ConstraintLayout) findViewById(R.id.container)).getLayoutTransition()
                .addTransitionListener(new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                    }

                    @Override
                    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                            // Reapplies the undo and redo enabled state each time a layout change
                            // animation in the container ends.
                            refreshUndoRedoState();
                    }
        });
    }

    private void setToolbarVisible(boolean visible){
        if(visible){
            controls.setToolbarVisibility(View.INVISIBLE);
        }
        else{
            controls.setToolbarVisibility(View.VISIBLE);
        }

        // Undo and redo are visible only for the pro version. The check runs on every call, so it
        // follows the current value of ProVersionStore.
        if(!ProVersionStore.isProVersion(getApplicationContext())) {
            controls.getUndoView().setVisibility(View.INVISIBLE);
            controls.getRedoView().setVisibility(View.INVISIBLE);
        }
        else{
            controls.getUndoView().setVisibility(View.VISIBLE);
            controls.getRedoView().setVisibility(View.VISIBLE);
        }
    }

    private void handleIncomingIntent(){

        // Only ACTION_SEND is treated as a share. Any other action, or a send with no MIME type,
        // loads the URI already held in ImageHolder.sharedUri. A send whose type does not start
        // with "image/" loads nothing.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ImageHolder.sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // The shared stream is copied to a local file first, and the editor loads from
                // that file.
                File picture = BitmapSaver.copyToFile(ImageHolder.sharedUri, getApplicationContext());
                fromShareIntent=true;
                imageProcessor.loadImageFromFile(picture, this, true);
            }
        } else {
            fromShareIntent = false;
            imageProcessor.loadImageFromUri(ImageHolder.sharedUri, this);
        }
    }

    /***********************************************
     * Sets the background of the far most palette menu the same as the
     * actual image.
     * @param image to blur
     */
    public void setBlurBackground(Bitmap image){
        // The same bitmap becomes the background of blur_container, and BlurView blurs that
        // container with RenderScript at radius 25. The blur is set up again after each undo or
        // redo so that it follows the bitmap on screen.
        BitmapDrawable background = new BitmapDrawable(getResources(), image);
        LinearLayout container = findViewById(R.id.blur_container);
        container.setBackground(background);
        blurView.setupWith(container)
                .windowBackground(background)
                .blurAlgorithm(new RenderScriptBlur(this))
                .blurRadius(25f);
    }

    /**
     * Dimensions 0 and 1 of the cluster centre are used as hue and saturation, and the value comes
     * from getClusterBrightness (0..255, scaled to 0..1 here). Color.HSVToColor expects hue in
     * [0,360) and the others in [0,1].
     * Example: hue 0, saturation 1, value 1 gives 0xFFFF0000.
     */
    public int getClusterColor(int index){
        // Palette slot i maps to cluster i, so index must be valid both for getClusters() and for
        // the getClusterBrightness() array.
        Clusterable center = imageProcessor.getClusters().get(index).getCenter();
        float [] hsv = new float[]{(float) center.getPoint()[0], (float) center.getPoint()[1], imageProcessor.getClusterBrightness()[index] / 255f};
        return Color.HSVToColor(hsv);
    }

    public void refreshPaletteColors(){
        // Rebuilds the palette from scratch with one SlotState per cluster, in cluster order. Any
        // recolour state held in the old slots is dropped. getClusterColor and every slot index
        // rely on this order.
        int size = imageProcessor.getClusters().size();
        paletteColors.clear();
        for(int index =0; index < size; index++){
            int color = getClusterColor(index);
            SlotState state = new SlotState(color);
            paletteColors.add(state);
        }
        setupArcMenu(arcMenu, null);
        // Runs after the buttons are rebuilt, so that the tutorial steps point at the new
        // firstPaletteButton.
        setupTutorial();
    }

    //Triggered when an image operation is finished
    @Override
    public void onComplete(){
        // Posted to the UI thread because it updates views and the palette list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Logs an analytics event when chunkSize(100) gives back a value other than the
                // 100 it was passed.
                int chunkSize = imageProcessor.chunkSize(100);
                if(chunkSize!=100){
                    AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(getApplicationContext()), "EDIT_startIMAGE_CHUNK_SIZE");
                }

                loadingView.setVisibility(View.INVISIBLE);
                // Shows the editor's current bitmap; this covers brush and recolour results alike.
                imageView.setImageBitmap(imageProcessor.getEditedBitmap());
                imageView.invalidate();
                // A history entry is pushed only while clustering is set, which a slot recolour
                // sets once it has started. The flag is cleared first so that the next tap is
                // accepted.
                if(clustering) {
                    clustering = false;
                    arcMenu.setAlpha(1f);
                    paletteConfigButton.setAlpha(1f);

                    // getColor() holds each slot's current colour value. This array and the
                    // changed mask are stored with the bitmap so restoreState can rebuild the
                    // palette.
                    int[] slotColors = new int[paletteColors.size()];
                    boolean[] colorMask = new boolean[paletteColors.size()];
                    for (int index = 0; index < paletteColors.size(); index++) {
                        slotColors[index] = paletteColors.get(index).getColor();
                        colorMask[index] = paletteColors.get(index).isChanged();
                    }

                    if (imageProcessor.getEditedBitmap() != null) {
                        // The copy keeps history independent of later edits to the live bitmap.
                        // For example, with three slots and slot 1 turned red, the entry holds
                        // colours [c0, red, c2], mask [false, true, false] and position 1.
                        editHistory.pushState(imageProcessor.getEditedBitmap().copy(Bitmap.Config.ARGB_8888, true), lastColorIndex, slotColors, colorMask);
                        refreshUndoRedoState();
                    }
                }
            }
        });
    }

    //Triggerred when every cluster is extracted
    @Override
    public void onExtracted(boolean done){
        // When done is false, nothing happens and clustering is not started. On success, the toast
        // is shown on the UI thread and clustering starts with the current paletteSize.
        if(done) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.clustering), Toast.LENGTH_SHORT).show();
                }
            });

            startClustering(paletteSize);
        }
    }

    //Triggered on image initial load
    @Override
    public void onImageLoaded(Bitmap image){
        // Shows the loaded image, starts colour extraction, which leads to onExtracted, then sets
        // the blurred background. The first history entry is a copy of the edited bitmap, so
        // painting never alters it.
        imageView.setImageBitmap(image);
        loadingView.setVisibility(View.INVISIBLE);
        imageProcessor.extractColorsAsync(1);
        setBlurBackground(imageProcessor.getEditedBitmap());
        editHistory.pushInitialState(imageProcessor.getEditedBitmap().copy(Bitmap.Config.ARGB_8888, true));
    }

    //Triggered when clustering is done
    @Override
    public void onClustered(boolean done) {
        // Cleared whether or not clustering succeeded. When it fails, the arc menu stays disabled
        // with its loading icon, because setProcessingState(true) runs only on success.
        clustering = false;
        if (done) {
            Log.d("IMAGE EDITOR", "Operation Finished: Clustering");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProcessingState(true);
                    refreshPaletteColors();
                }
            });
       }
    }

    /***********************************************
     * Sets up the main paletteConfigButton handlers for both starting palette size selection
     * and fragment transition.
     */
    private void setupPaletteButton(){
        // The palette list is created here, before any editor callback can fill it.
        paletteColors = new ArrayList<SlotState>();
        paletteConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while the tutorial is running or an operation is in progress.
                if((tutorial != null && tutorial.isRunning()) || clustering) return;
                //Start the color pallete selector
                Intent intent = new Intent(getApplicationContext(), KSelectorActivity.class);
                // Passes the current size so the selector starts from it; the result comes back
                // under request code 90.
                intent.putExtra("palette_size", paletteSize);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ImageEditingActivity.this,
                        paletteConfigButton, "dialog_trans");
                startActivityForResult(intent, 90, options.toBundle());
            }
        });
        // The arc menu starts disabled, with a loading icon and progress bar, until onClustered
        // succeeds.
        setProcessingState(false);
    }

    /***********************************************
     * Sets up the color pallete buttons of the arc menu.
     * @param arcMenu, the arc menu to add buttons to
     * @param colors, unused
     */
    private void setupArcMenu(ArcMenu arcMenu, int[] colors){

        arcMenu.setAnimations(300, 300, 3853, 3853, 3864, 3864);
        // Buttons are shown without text; populateColorButtons also passes an empty label for each
        // one.
        arcMenu.setShowLabels(false);

        populateColorButtons(arcMenu);
        // Each tap on the arc menu flips the palette size button between shown and hidden.
        arcMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePaletteSettings();
            }
        });

        // The flag is cleared before the delayed click, so later rebuilds do not open the menu
        // again. After 200 ms a click on the menu button is simulated, which opens the menu.
        if(firstRun){ //If first time opening the editor, open the palette menu
            firstRun = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageEditingActivity.this.arcMenu.getFabMenu().callOnClick();
                }
            }, 200);
        }
    }

    private void togglePaletteSettings(){
        // Only GONE counts as hidden; a button that is VISIBLE or INVISIBLE becomes GONE.
        if(paletteConfigButton.getVisibility() == View.GONE)
            paletteConfigButton.setVisibility(View.VISIBLE);
        else
            paletteConfigButton.setVisibility(View.GONE);
    }

    /***********************************************
     * Rebuilds the palette buttons from the current palette colors.
     * @param menu, the arc menu to fill
     */
    private void populateColorButtons(ArcMenu menu){
        // Clears the old buttons first, so each call builds exactly one button per slot.
        menu.removeAllItems();

        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = getWindowManager();
        // Real screen metrics, used to convert the button size from dp to pixels.
        windowManager.getDefaultDisplay().getMetrics(metrics);

        for(int index =0; index < paletteColors.size(); index++){

            // Buttons are 32 dp, or 28 dp once there are more than nine slots; for example, a
            // 10-colour palette uses 28 dp.
            int size=32;
            if(paletteColors.size()>9)
                size = 28;

            FloatingActionButton button = new FloatingActionButton(this);
            button.setSize(EditorMetrics.dpToPixels(size, metrics));
            button.setTransitionName("color_trans");
            button.setShadow(true);
            // The button shows the slot's current colour, not the cluster colour; recoloured slots
            // also get the color_icon marker.
            button.setBackgroundColor(paletteColors.get(index).getColor());
            if(paletteColors.get(index).isChanged()) {
                button.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.color_icon), false);
            }

            // Every button has the same size, so setting the child size on each pass leaves one
            // consistent value.
            menu.setChildSize(button.getIntrinsicHeight());

            if(index == 1)
                firstPaletteButton = button;

            // A final copy of the loop index, so that each listener keeps its own slot.
            final int fIndex = index;
            menu.addItem(button, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a recolour or clustering is running.
                    if(!clustering) {

                        arcMenu.setAlpha(0.5f);
                        paletteConfigButton.setAlpha(0.5f);

                        SlotState slot = paletteColors.get(fIndex);
                        // The previous colour and flag are kept so that cancelRecolour can put
                        // them back if the editor refuses the operation.
                        int oldColor = slot.getColor();
                        boolean wasChanged = slot.isChanged();

                        // A tap toggles the slot. An unchanged slot becomes changed and keeps its
                        // colour. A changed slot gets its cluster colour back and becomes
                        // unchanged. For example, tapping slot 2 twice calls applyClusterColor(2,
                        // true) and then applyClusterColor(2, false).
                        if (slot.isChanged()) {
                            slot.setColor(getClusterColor(fIndex));
                        }

                        slot.setChanged(slot.isChanged() ? false : true);
                        paletteColors.set(fIndex, slot);
                        // Read by onComplete to tag the history entry for this recolour.
                        lastColorIndex = fIndex;

                        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(ImageEditingActivity.this), "EDIT_coloring");

                        // Hidden again by onComplete, or by cancelRecolour on failure.
                        loadingView.setVisibility(View.VISIBLE);
                        try {
                            imageProcessor.applyClusterColor(fIndex, slot.isChanged());
                            // Set only after applyClusterColor returns. On an exception it stays
                            // false, so onComplete pushes no history entry for the failed attempt.
                            clustering = true;
                        } catch (PixelEditor.EditorException e) {
                            e.printStackTrace();
                            cancelRecolour(slot, oldColor, wasChanged);
                        }
                        // Rebuilt straight away so that the tapped button shows its new colour and
                        // marker.
                        menu.removeAllItems();
                        populateColorButtons(menu);
                    }
                }
            }, new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    // Long press opens the colour modifier with the slot's current colour, its
                    // cluster colour and its index. The chosen colour returns through
                    // onActivityResult under CHANGE_COLOR_REQUEST.
                    Intent intent = new Intent(getApplicationContext(), ColorModifierActivity.class);
                    intent.putExtra("color", paletteColors.get(fIndex).getColor());
                    intent.putExtra("original_color", getClusterColor(fIndex));
                    intent.putExtra("index", fIndex);

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ImageEditingActivity.this,
                            button, "color_trans");
                    startActivityForResult(intent, CHANGE_COLOR_REQUEST, options.toBundle());
                    // Consumed, so lifting the finger does not also tap the slot.
                    return true;
                }
            });
        }
    }

    /**
     * A recolour that could not start changed nothing: the slot and the screen go back as they
     * were.
     */
    private void cancelRecolour(SlotState slot, int color, boolean changed){
        slot.setColor(color);
        slot.setChanged(changed);
        loadingView.setVisibility(View.INVISIBLE);
        // Opacity returns to 1, as onComplete does after a recolour that succeeded.
        arcMenu.setAlpha(1f);
        paletteConfigButton.setAlpha(1f);
    }

    private void setProcessingState(boolean done){
        // With done false, the menu button is disabled, shows the loading icon and the cluster
        // progress bar is shown; with done true, all three are reversed.
        if(!done) {
            arcMenu.getFabMenu().setEnabled(false);
            arcMenu.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_color_lens_loading),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_black_24dp));
            clusterProgress.setVisibility(View.VISIBLE);
        }
        else{
            arcMenu.getFabMenu().setEnabled(true);
            arcMenu.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_color_lens_black_24dp),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_black_24dp));
            clusterProgress.setVisibility(View.GONE);
        }
    }

    //Triggered when coming back from a dialog or even a home button click
    @Override
    public void onResume(){
        super.onResume();
        resumed = false;

        // Rechecked on every resume, so a pro status change made in another screen shows when the
        // user returns.
        if(!ProVersionStore.isProVersion(getApplicationContext())) {
            controls.getUndoView().setVisibility(View.INVISIBLE);
            controls.getRedoView().setVisibility(View.INVISIBLE);
        }
        else{
            controls.getUndoView().setVisibility(View.VISIBLE);
            controls.getRedoView().setVisibility(View.VISIBLE);
        }
    }

    /***********************************************
     * Handles any color pallete or dialog output.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent output) {
        // Only RESULT_OK is handled; a cancelled dialog leaves everything as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 90) { //Palette size changed
                // Closes an open menu before its buttons are replaced by the new palette.
                if(arcMenu.isOpen()) {
                    arcMenu.getFabMenu().callOnClick();
                }
                editHistory.resetFlags();
                setProcessingState(false);
                paletteSize = output.getIntExtra("palette_size", 7);
                // Makes the menu open by itself once the new palette is ready.
                firstRun = true;

                Toast.makeText(getApplicationContext(), getResources().getText(R.string.re_clustering), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after a one-second delay. If an operation is still running then,
                        // startClustering drops the request.
                        startClustering(paletteSize);
                    }
                }, 1000);

            } else if (requestCode == 99) { //Brush magic wand brush size
                // Both brush dialogs return brush_size with a default of 120. Code 99 sets the
                // healer (gray) radius and code 999 sets the paint (colour) radius.
                int brushSize = output.getIntExtra("brush_size", 120);
                imageProcessor.setGrayRadius(brushSize);
            } else if (requestCode == 999) { //Brush paint brush size
                int brushSize = output.getIntExtra("brush_size", 120);
                imageProcessor.setColorRadius(brushSize);
            } else if (requestCode == CHANGE_COLOR_REQUEST) {

                int newColor = output.getIntExtra("newColor", 0);
                // Index and hue difference fall back to 0 when missing, so a result with no index
                // targets slot 0.
                int index = output.getIntExtra("index", 0);
                int hueDif = output.getIntExtra("hueDif", 0);
                Log.e("HUE DIF", ""+hueDif);
                int oldColor = paletteColors.get(index).getColor();
                boolean wasChanged = paletteColors.get(index).isChanged();
                // The slot takes the chosen colour and is marked changed before the editor applies
                // the hue difference. cancelRecolour undoes both if the editor throws.
                paletteColors.get(index).setColor(newColor);
                paletteColors.get(index).setChanged(true);
                lastColorIndex = index;
                arcMenu.setAlpha(0.5f);
                paletteConfigButton.setAlpha(0.5f);

                loadingView.setVisibility(View.VISIBLE);
                try {
                    imageProcessor.applyClusterWithLevel(index, hueDif);
                    clustering = true;
                } catch (PixelEditor.EditorException e) {
                    e.printStackTrace();
                    cancelRecolour(paletteColors.get(index), oldColor, wasChanged);
                }
                arcMenu.removeAllItems();
                populateColorButtons(arcMenu);
            }
        }
    }

    /***********************************************
     * Starts clustering for every pallete color.
     * @param k : number of clusters
     */
    private void startClustering(int k){
        // A request made while clustering is already set is dropped, not queued.
        if(!clustering) {
            clustering = true;
            imageProcessor.clusterAsync(k);
        }
    }

    /***********************************************
     * Handles every option from the top control bar.
     * @param action : top control button pressed
     */
    @Override
    public void onModeSelected(EditorToolbar.Mode action) {
        switch (action){
            // HEALER and PAINT share brushTouchListener and differ only in the editor's grayscale
            // mode.
            case HEALER:
                imageProcessor.setGrayscaleMode(true);
                imageView.setOnTouchListener(brushTouchListener);
                break;
            case PAINT:
                imageProcessor.setGrayscaleMode(false);
                imageView.setOnTouchListener(brushTouchListener);
                break;
            // Both size dialogs start from the editor's current radius; only the paint dialog gets
            // the "painter" extra.
            case PAINTSIZE: {
                Intent intent = new Intent(getApplicationContext(), BrushSizeActivity.class);
                intent.putExtra("brush_size", imageProcessor.getColorRadius());
                intent.putExtra("painter", true);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ImageEditingActivity.this,
                        controls.getPaintButton(), "dialog_brush_trans");
                startActivityForResult(intent, 999, options.toBundle());
            }
            break;
            case BRUSHSIZE: {
                Intent intent = new Intent(getApplicationContext(), BrushSizeActivity.class);
                intent.putExtra("brush_size", imageProcessor.getGrayRadius());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ImageEditingActivity.this,
                        controls.getHealButton(), "dialog_brush_trans");
                startActivityForResult(intent, 99, options.toBundle());
            }
            break;
            case NAVIGATOR:
                imageView.setOnTouchListener(navTouchListener);
                break;
            case COMPARE:
                // Compare shows the untouched source bitmap until UNCOMPARE puts the edited one
                // back.
                imageView.setImageBitmap(imageProcessor.getSourceBitmap());
                imageView.invalidate();
                break;
            case UNCOMPARE:
                imageView.setImageBitmap(imageProcessor.getEditedBitmap());
                imageView.invalidate();
                break;
            case SAVE:
                // Pro users go straight to saving; others may see the interstitial first.
                if(ProVersionStore.isProVersion(getApplicationContext()))
                    openSaveScreen();
                else
                    showSaveOrAd();
                break;
            case UNDO:{
                // Without pro, a toast is shown only if the button was still enabled, and then
                // undo is disabled so later presses stay silent.
                if(!ProVersionStore.isProVersion(getApplicationContext())){
                    if(controls.getUndoView().isEnabled()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.need_pro), Toast.LENGTH_LONG).show();
                    }
                    controls.setUndoEnabled(false);
                    break;
                }
                final ImageSnapshot snapshot = editHistory.undo();
                if (snapshot != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the palette first, so the buttons match the bitmap that is
                            // about to be shown.
                            restoreState(snapshot);
                            // A mutable copy becomes the live bitmap, so painting after an undo
                            // does not change the stored entry.
                            Bitmap mutable = snapshot.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                            if (mutable != null) {
                                setBlurBackground(mutable);
                                // The view lets go of the old bitmap before it is recycled,
                                // because drawing a recycled bitmap throws.
                                imageView.setImageBitmap(null);
                                imageProcessor.getEditedBitmap().recycle();
                                imageView.setImageBitmap(mutable);
                                imageProcessor.setEditedBitmap(mutable);
                                imageView.invalidate();
                                refreshUndoRedoState();
                            }
                        }
                    });
                }
            }
            break;
            case REDO: {
                // Follows the same swap as undo: palette first, then a copy of the stored bitmap
                // replaces the recycled live one.
                final ImageSnapshot snapshot = editHistory.redo();
                if (snapshot != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            restoreState(snapshot);
                            Bitmap mutable = snapshot.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                            if (mutable != null) {
                                setBlurBackground(mutable);
                                imageView.setImageBitmap(null);
                                imageProcessor.getEditedBitmap().recycle();
                                imageView.setImageBitmap(mutable);
                                imageProcessor.setEditedBitmap(mutable);

                                refreshUndoRedoState();

                            }
                        }
                    });
                }
            }
            break;
        }
    }

    /***********************************************
     * Restores to a fixed pallete from an undo/redo operation
     * @param snapshot : the palette colors
     */
    public void restoreState(ImageSnapshot snapshot){
        // Of the negative palette positions only UndoHistory.initialPosition resets every slot to
        // its cluster colour. Any other negative value leaves the palette as it is, such as the -1
        // stored for brush strokes.
        int colorPos = snapshot.getPalettePosition();
        // Logs the palette position of the snapshot being restored.
        Log.d("IMAGE EDITOR", "Undoing/Redoing pos = "+colorPos);
        if(colorPos < 0){
            if(colorPos == UndoHistory.initialPosition){ //This means, original or clustered picture
                int i=0;
                for(SlotState slot : paletteColors){
                    slot.setChanged(false);
                    slot.setColor(getClusterColor(i));
                    i++;
                }
            }
        }
        else {
            int[] colors = snapshot.getColors();
            boolean[] mask = snapshot.getMask();
            // For a palette snapshot, a slot takes the stored colour only when one exists at its
            // index and is not 0; otherwise it keeps its current colour. A slot past the end of
            // the mask is marked unchanged. For example, colours [c0, c1] and mask [false, true]
            // on three slots leave slot 2's colour as it is, marked unchanged.
            for (int i = 0; i < paletteColors.size(); i++) {

                if(i < colors.length && colors[i] != 0) {
                    paletteColors.get(i).setColor(colors[i]);
                }

                if(i < mask.length) {
                    paletteColors.get(i).setChanged(mask[i]);
                }
                else{
                    paletteColors.get(i).setChanged(false);
                }
            }
        }
        // Rebuilds the buttons so that their colours and markers match the restored slots.
        arcMenu.removeAllItems();
        populateColorButtons(arcMenu);
    }

    public void refreshUndoRedoState(){
        // Mirrors editHistory into the toolbar; this is called after every push, undo, redo and
        // layout transition.
        boolean canUndo = editHistory.canUndo();
        boolean canRedo = editHistory.canRedo();
        controls.setRedoEnabled(canRedo);
        controls.setUndoEnabled(canUndo);
    }

    //HANDLES ALL IMAGE TOUCH EVENT\\
    /***********************************************
     * Image Draw and Undo Redo handler
     */
    public View.OnTouchListener brushTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, final MotionEvent event) {
            // With either bitmap missing, the touch is consumed and nothing is painted.
            if(imageProcessor.getEditedBitmap() == null || imageProcessor.getSourceBitmap() == null) return true;

            // During the tutorial, touches are consumed and ignored.
            if (!(tutorial != null && tutorial.isRunning())) {
                // Every action other than UP paints, so a drag paints along its whole path.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    updateMenuState(true);
                    // Converts view coordinates to bitmap coordinates, since the image can be
                    // zoomed or moved.
                    final float[] mapped = EditorMetrics.mapTouchToImage(imageView, event);

                    if (!imageProcessor.paintAt((int) mapped[0], (int) mapped[1], imageView)) {
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.erro_notloaded), Toast.LENGTH_SHORT).show();
                    } else {
                        // The cursor is drawn at view coordinates, while the paint itself was
                        // applied at the mapped bitmap point.
                        imageView.setBrushCursor((int) event.getX(), (int) event.getY(), imageProcessor.getBrushRadius());
                        imageView.invalidate();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // One history entry per stroke, pushed on lift. Position -1 and empty arrays
                    // make restoreState leave the palette as it is.
                    editHistory.pushState(imageProcessor.getEditedBitmap().copy(Bitmap.Config.ARGB_8888, true), -1, new int[0], new boolean[0]);
                    refreshUndoRedoState();
                    updateMenuState(false);
                    // A radius of 0 clears the brush cursor.
                    imageView.setBrushCursor(0, 0, 0f);
                    imageView.invalidate();
                }
            }
            return true;
        }
    };


    //HANDLES ALL NAVIGATION EVENTS\\
    /***********************************************
     * Handles navigation touch events
     */
    public View.OnTouchListener navTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, final MotionEvent event) {
            // Updates menu visibility, then forwards every event to touchHandler. Returning true
            // keeps the rest of the gesture coming to this listener.
            if(event.getAction() != MotionEvent.ACTION_UP) {
                updateMenuState(true);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP){
                updateMenuState(false);
            }
            touchHandler.onTouch(view, event);
            return true;
        }
    };


    /*** Ads section ****/
    public void initAds(){
        // The interstitial is created once per activity, and the first ad is requested right away.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.add_unit_editor));
        interstitialAd.setAdListener(new AdListener() {
            // After the ad closes, the next ad is requested and the save screen opens, so saving
            // continues.
            @Override
            public void onAdClosed() {
                loadAd();
                openSaveScreen();
            }
        });
        loadAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("IMAGE EDITOR", "Cleaning stuff");

        try {
            // Recycles every history bitmap and the live bitmap. A RuntimeException here is
            // reported to Firebase Crash instead of being thrown during teardown.
            editHistory.recycleAll();
            if (imageProcessor.getEditedBitmap() != null)
                imageProcessor.getEditedBitmap().recycle();
        }
        catch (RuntimeException e){
            FirebaseCrash.report(e);
        }
        // Clears the editor's reference so the recycled bitmap is not used again.
        imageProcessor.setEditedBitmap(null);
    }

    private void loadAd() {
        // A fresh request is built for each load: once at start and again after each ad is closed.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed(){
        // While arcMenu.isOpen() holds, back clicks the menu button instead of asking to exit.
        if(arcMenu.isOpen()){
            arcMenu.getFabMenu().callOnClick();
        }
        else{
            // Exiting always goes through the confirmation dialog.
            confirmExit();
        }
    }

    /***********************************************
     * Shows an Exit dialog to the user before quitting the ImageEditor
     */
    public void confirmExit(){
        // "No" only dismisses the dialog. "Yes" recycles and clears ImageHolder.sharedBitmap
        // before leaving.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.exit_editor))
                .setMessage(getResources().getString(R.string.sure))
                .setNegativeButton(getResources().getText(R.string.no), null)
                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(ImageHolder.sharedBitmap != null){
                            ImageHolder.sharedBitmap.recycle();
                            ImageHolder.sharedBitmap = null;
                        }
                        // Calls the superclass's back handling directly, since this class's
                        // onBackPressed would show the dialog again.
                        ImageEditingActivity.super.onBackPressed();
                    }
                })
                .create().show();
    }

    public void showSaveOrAd(){
        // If no ad has loaded yet, the save screen opens at once; otherwise it opens from
        // onAdClosed.
        if(interstitialAd.isLoaded())
            interstitialAd.show();
        else
            openSaveScreen();
    }

    public void openSaveScreen(){
        // Hands SaveImageActivity the same bitmap object the editor is working on, through the
        // static ImageHolder field.
        ImageHolder.sharedBitmap = imageProcessor.getEditedBitmap();
        startActivity(new Intent(getApplicationContext(), SaveImageActivity.class));
    }

    private void setupTutorial(){
        // Six steps, each pointing at a view with an optional icon, where -1 means no icon. A new
        // manager replaces the old one after every re-clustering.
        Resources res = getResources();
        ArrayList<TutorialStep> steps = new ArrayList<TutorialStep>();
        steps.add(new TutorialStep(res.getString(R.string.tut_palette_title), res.getString(R.string.tut_palette_descr), firstPaletteButton, -1));
        steps.add(new TutorialStep(res.getString(R.string.tut_palette_set_title), res.getString(R.string.tut_palette_set_descr), paletteConfigButton, R.drawable.ic_settings_black_24dp));
        steps.add(new TutorialStep(res.getString(R.string.tut_wand_title), res.getString(R.string.tut_wand_descr), controls.getPaintButton(), R.drawable.ic_wand));
        steps.add(new TutorialStep(res.getString(R.string.tut_eraser_title), res.getString(R.string.tut_eraser_descr), controls.getHealButton(), R.drawable.ic_healing_black_24dp));
        steps.add(new TutorialStep(res.getString(R.string.tut_nav_title), res.getString(R.string.tut_nav_descr), controls.getNavModeButton(), -1));
        steps.add(new TutorialStep(res.getString(R.string.tut_comparator_title), res.getString(R.string.tut_comparator_descr), controls.getCompareView(), R.drawable.ic_compare_black_24dp));

        // This activity is the listener, so onTutorialFinished is called when the tutorial ends.
        tutorial = new TutorialManager(this, steps, this);
        showTutorial();
    }

    private void showTutorial() {
        // Waits one second, then starts only if the manager says the tutorial should show.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(tutorial != null && tutorial.shouldShow()) {
                    AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(ImageEditingActivity.this), "TUTORIAL_start");
                    tutorial.start();
                }
            }
        },1000);
    }

    @Override
    public void onTutorialFinished() {
        // Logs the end of the tutorial as an analytics event, matching TUTORIAL_start in
        // showTutorial.
        AnalyticsLogger.logEvent(FirebaseAnalytics.getInstance(this), "TUTORIAL_end");
    }
}
