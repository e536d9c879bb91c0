/*
 * Keeps the editor's image as three bitmaps and lets the user restore colour by touch or by colour
 * group. Loading fits the picture to the screen and keeps a full-colour source, a desaturated
 * working copy and a frozen gray copy. extractColors gathers the distinct colours of a possibly
 * downscaled source as HSV points. runClustering groups these with k-means++, and prepareClusters
 * orders the groups by hue and averages their brightness. paintAt and the cluster methods write
 * into editedBitmap; the cluster methods split the pixel array among one AsyncTask per core, and
 * onProgress counts the finished tasks so onComplete fires once. An image must be loaded before
 * extraction, and extraction must run before clustering.
 */
package galdaren.app.imagecoloreditor.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

/**
 * This class holds the data of the current working image of the editor, and provides methods to
 * allow the modification of the image using 1 or many colors. To allow this, it provides filters
 * that work either in parallel or in the main thread with user input.
 */
public class PixelEditor implements ProgressListener {
    /**
     * threadCount is set on each cluster-apply call, and finishedThreads counts completions
     * against it in onProgress.
     */
    private int threadCount;
    private int finishedThreads;

    /**
     * Holds one point per distinct ARGB int from the last extraction. ColorPoint equality looks
     * only at hue and saturation, so two entries here can still be equal as ColorPoints.
     */
    private ArrayList<ColorPoint> pixelColors =  new ArrayList<>();
    private DisplayMetrics metrics;
    private KMeansPlusPlusClusterer<ColorPoint> clusterer;

    private ArrayList<CentroidCluster<ColorPoint>> clusters;
    /**
     * Holds one set per cluster, in the hue order from prepareClusters, so index i matches
     * clusterBrightness[i] and the clusterIndex given to the apply methods. Tasks test membership
     * with ColorPoint.equals, so a pixel matches when its hue and saturation equal those of any
     * point in the set.
     */
    public HashSet<ColorPoint>[] clusterPixels;
    /**
     * Mean HSV value (0..255) of each cluster's points, excluding the values 0 and 255.
     */
    private float[] clusterBrightness;
    private float screenWidthDp;

    private int backgroundColor = 0xff000000;

    /**
     * sourceBitmap is the full-color image fitted to the screen. editedBitmap is a mutable
     * copy, desaturated and then painted on. grayBitmap is a frozen gray copy taken right after
     * desaturation.
     */
    private Bitmap sourceBitmap;

    private Bitmap editedBitmap;
    private Bitmap grayBitmap;

    /**
     * Brush diameters in dp for colour and gray mode; both start at 25.
     */
    private int colorRadius;
    private int grayRadius;

    private Context context;

    private EditorCallback callback;
    private boolean grayscaleMode;

    public float[] getClusterBrightness() {
        return this.clusterBrightness;
    }

    /**
     * onExtracted and onClustered are called on a freshly started background thread. onComplete is
     * called from onProgress.
     */
    public interface EditorCallback {
        void onImageLoaded(Bitmap image);
        void onClustered(boolean state);
        void onExtracted(boolean state);

        void onComplete();
    }

    /**
     * As a non-static inner class, this exception can only be created through a PixelEditor
     * instance.
     */
    public class EditorException extends Exception{
        public EditorException(String message){
            super(message);
        }
    }
    
    public PixelEditor(EditorCallback callback, Context context){
        this.callback = callback;
        // computeScreenWidthDp also sets metrics, so it must run before any use of metrics.
        // Example: 1080 px at density 3 gives 360 dp.
        this.screenWidthDp = computeScreenWidthDp(context);
        this.grayRadius = 25;
        this.colorRadius = 25;
        this.context = context;
    }

    private float computeScreenWidthDp(Context context){
        this.metrics = context.getResources().getDisplayMetrics();
        return this.metrics.widthPixels / this.metrics.density;
    }

    public Bitmap getSourceBitmap(){
        return this.sourceBitmap;
    }

    public void setEditedBitmap(Bitmap newBitmap){
        this.editedBitmap = newBitmap;
    }

    public int getGrayRadius() {
        return this.grayRadius;
    }

    public void setGrayRadius(int grayRadius) {
        this.grayRadius = grayRadius;
    }

    public int getColorRadius(){
        return this.colorRadius;
    }

    public void setColorRadius(int colorRadius){
        this.colorRadius = colorRadius;
    }


    public Bitmap getEditedBitmap() {
        return this.editedBitmap;
    }

    /**
     * Runs on its own thread and reports the outcome through onExtracted. Only EditorException (no
     * image) and IllegalArgumentException (bad scale, or a scaled size of zero) are turned into
     * false.
     */
    public void extractColorsAsync(final int scale){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    extractColors(scale);
                    callback.onExtracted(true);
                } catch (EditorException | IllegalArgumentException e){
                    FirebaseCrash.report(e);
                    callback.onExtracted(false);
                }
            }
        }).start();
    }

    /**
     * Draws editedBitmap onto itself through a zero-saturation filter, so it must be mutable.
     * grayBitmap is copied afterwards, so it holds the gray result. Returns the same object.
     */
    public Bitmap desaturateOriginal() throws EditorException {
        if (this.editedBitmap == null){
            throw new EditorException("No image to be processed");
        }

        // Zero saturation turns each pixel into a luminance-weighted gray and keeps its alpha.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        //Desaturate original bitmap
        Canvas canvas = new Canvas(editedBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        //Desaturate original image
        canvas.drawBitmap(editedBitmap, 0, 0, paint);
        //Generate Gray bitmap
        grayBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, false);

        return editedBitmap;
    }

    public int chunkSize(int partSize){return partSize;}

    public void setGrayscaleMode(boolean state){
        this.grayscaleMode = state;
    }

    public void createClusterer(int numberOfClusters){
        this.clusterer = new KMeansPlusPlusClusterer<>(numberOfClusters);
    }

    /**
     * The null check tests sourceBitmap whatever bitmap is passed in. The array is row-major, so
     * index = y * width + x.
     */
    private int[] readPixels(Bitmap bitmap) throws EditorException {
        if (this.sourceBitmap == null){
            throw new EditorException("No image to be processed");
        }
        int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public void extractColors(int scale) throws EditorException{
        if (scale <= 0) throw new IllegalArgumentException("Scale factor must be > 0");
        if (this.sourceBitmap == null) throw new EditorException("No image to be processed");
        // Integer division sets the scaled size. For example, 1000x750 at scale 4 becomes 250x187.
        // A scale larger than either side gives a zero dimension, and createScaledBitmap rejects
        // that with IllegalArgumentException.
        Bitmap bitmap;
        //If the scale is 1, we just use the original bitmap
        if (scale == 1) bitmap = this.sourceBitmap;
        else {
            //If the scale is different, create a scaled temporal bitmap to read colors
            bitmap = Bitmap.createScaledBitmap(this.sourceBitmap,
                    this.sourceBitmap.getWidth() / scale,
                    this.sourceBitmap.getHeight() / scale, false);
        }
        // Read pixels from the scaled bitmap
        int pixels[] = this.readPixels(bitmap);

        // Transforms the color pixels in an arraylist of color points
        this.pixelColors.clear();
        // Deduplicates by raw ARGB int, so 1000 pixels of one colour yield a single point. As a
        // result, clustering weights every distinct colour equally, however many pixels share it.
        HashSet<Integer> auxColorSet = new HashSet<Integer>();
        for (final int intColor: pixels){
            if(!auxColorSet.contains(intColor)) {
                ColorPoint auxColorPoint = new ColorPoint(intColor);
                this.pixelColors.add(auxColorPoint);
                auxColorSet.add(intColor);
            }
        }
        // recycle the scaled bitmap only if it wasn't the original
        if (scale != 1) bitmap.recycle();
    }

    /**
     * Only EditorException is caught here, so any other failure inside clustering ends the thread
     * without calling onClustered.
     */
    public void clusterAsync(final int numberOfClusters){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runClustering(numberOfClusters);
                    callback.onClustered(true);
                } catch (EditorException e){
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    callback.onClustered(false);
                }
            }
        }).start();
    }

    private void runClustering(int numberOfClusters) throws EditorException {

        // Fails when extractColors has not run or found no pixels.
        if (this.pixelColors.isEmpty()){
            throw new EditorException("No Data to cluster");
        }

        // A new clusterer is created on every run, so the cluster count can change between runs.
        this.createClusterer(numberOfClusters);

        try{
            // The commons-math k-means++ clusterer throws NumberIsTooSmallException when there are
            // fewer points than clusters. The retry takes the exception's argument, the point
            // count, as the cluster count; for example, 3 distinct colours with 8 requested gives
            // 3 clusters.
            this.clusters = new ArrayList<>(this.clusterer.cluster(this.pixelColors));
        }
        catch (NumberIsTooSmallException groupException) {
            // If the given image doesn't have enough different color values to make the maximum
            // number of clusters
            int maxClusters = groupException.getArgument().intValue();
            Log.e("MIN", "" + maxClusters);
            // create the clusterer
            this.createClusterer(maxClusters);
            //cluster with the maximum possible clusters
            clusters = new ArrayList<>(this.clusterer.cluster(this.pixelColors));
        }
        // Sorts clusters in place, so getClusters returns the same hue order as clusterPixels and
        // clusterBrightness.
        this.prepareClusters(clusters);
    }

    /**
     * The mask must be built from editedBitmap before sourceBitmap is drawn over it. The mask
     * then restores the previous content everywhere except the cleared circle, so only the circle
     * shows color.
     */
    private void revealColorCircle(int x, int y, float radius){
        // The mask is a snapshot of editedBitmap with a transparent hole at (x, y).
        Bitmap auxBitmap = PixelEditor.createCircleMask(x, y, radius, editedBitmap);

        Log.d("RADIUS", "r = " + radius);

        Canvas canvas = new Canvas(editedBitmap);
        // The full-colour source is drawn first. The mask drawn on top puts back the old content
        // everywhere except the hole, where colour shows through.
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        canvas.drawBitmap(auxBitmap, 0, 0, null);
        // The mask is a temporary copy, so it is recycled right after use.
        auxBitmap.recycle();
    }

    /**
     * Returns a copy of editedBitmap with a transparent circle at (x, y). The caller owns the
     * copy and recycles it.
     */
    private static Bitmap createCircleMask(int x, int y, float radius, Bitmap editedBitmap){
        // The mask has the size of editedBitmap, so positions and radius are in bitmap pixels.
        Bitmap auxBitmap = Bitmap.createBitmap(editedBitmap.getWidth(),
                editedBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(auxBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLEAR writes fully transparent pixels, and anti-aliasing softens the circle's edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The current content is copied with a plain paint before the circle is cleared, so it
        // stays opaque outside the circle.
        canvas.drawBitmap(editedBitmap, 0, 0, new Paint());
        canvas.drawCircle(x, y, radius, paint);
        return  auxBitmap;
    }

    /**
     * Works like revealColorCircle but draws the gray copy beneath, so the circle returns to gray.
     */
    public void applyGrayBrush(int x, int y, float radius){
        Bitmap auxBitmap = PixelEditor.createCircleMask(x, y, radius, editedBitmap);
        Canvas canvas = new Canvas(editedBitmap);
        canvas.drawBitmap(grayBitmap, 0, 0, null);
        canvas.drawBitmap(auxBitmap, 0, 0, null);
        auxBitmap.recycle();
    }

    /**
     * Halving is integer division, so a 25 dp diameter becomes 12 dp. At xdpi 320 that is 320 /
     * 160 * 12 = 24 screen pixels.
     */
    public float getBrushRadius(){
        return !this.grayscaleMode ? EditorMetrics.dpToPixelsFloat(colorRadius / 2, metrics):
                EditorMetrics.dpToPixelsFloat(grayRadius / 2, metrics);
    }

    /**
     * x and y are bitmap coordinates. The method returns false until a load has produced all three
     * bitmaps, and invalidate makes the view redraw the changed bitmap.
     */
    public boolean paintAt(int x, int y, ImageView imageView){
        if (this.editedBitmap == null || this.sourceBitmap == null || this.grayBitmap == null){
            return false;
        }
        else {

            if (!this.grayscaleMode){
                // The dp diameter is turned into a radius in bitmap pixels, so the brush keeps its
                // on-screen size however large the bitmap is.
                float pixelRadius = EditorMetrics.computeScaledRadius(this.screenWidthDp,
                        this.metrics, this.editedBitmap.getWidth(), this.colorRadius);
                Log.d("BRUSH", "PIXEL RADIUS: " + pixelRadius);
                this.revealColorCircle(x, y, pixelRadius);
            }
            else {
                float pixelRadius = EditorMetrics.computeScaledRadius(this.screenWidthDp,
                        this.metrics, this.editedBitmap.getWidth(), this.grayRadius);
                this.applyGrayBrush(x, y, pixelRadius);
            }
            imageView.invalidate();
            return true;
        }
    }

    private void prepareClusters(ArrayList<CentroidCluster<ColorPoint>> clusterList) {
        // Raw generic array creation, because Java cannot create an array of HashSet<ColorPoint>
        // directly.
        this.clusterPixels = new HashSet[clusterList.size()];

        // Orders clusters by the whole-degree part of the centre's first coordinate, the mean hue,
        // in ascending order. Collections.sort is stable, so clusters with equal hue keep their
        // order.
        Collections.sort(clusterList, new Comparator<CentroidCluster<ColorPoint>>() {
            @Override
            public int compare(CentroidCluster<ColorPoint> o1, CentroidCluster<ColorPoint> o2) {
                return compareClusters(o1, o2);
            }
            public int compareClusters(CentroidCluster<ColorPoint> c1, CentroidCluster<ColorPoint> c2) {
                int a = (int) c1.getCenter().getPoint()[0];
                int b = (int) c2.getCenter().getPoint()[0];
                return a > b ? 1 : a < b ? -1 : 0;
            }
        });

        this.clusterBrightness = new float[clusterList.size()];

        // The two counters always move together, so each brightness entry lines up with its pixel
        // set.
        int clusterIndex = 0;
        int brightnessIndex = 0;

        for (CentroidCluster<ColorPoint> auxCentroidCluster: clusterList){
            this.clusterPixels[clusterIndex] = new HashSet<ColorPoint>();
            float nonBorderPixels = 0.0f;
            float sumBrightness = 0.0f;
            for (ColorPoint auxColorPoint: auxCentroidCluster.getPoints()){
                this.clusterPixels[clusterIndex].add(auxColorPoint);
                // Sums the brightness of the points whose value is neither 0 nor 255, to compute
                // the average brightness of this cluster colors.
                float auxBrightness = auxColorPoint.toFloats()[2];
                // Example: points with values 0, 100, 200 and 255 give (100 + 200) / 2 = 150.
                if (auxBrightness != 0.0f && auxBrightness != 255.0f){
                    sumBrightness += auxBrightness;
                    nonBorderPixels++;
                }
            }
            clusterIndex++;
            // Check nonBorderPixels, to solve (0/0) operations.
            if (nonBorderPixels == 0.0f){
                nonBorderPixels = 1.0f;
            }
            this.clusterBrightness[brightnessIndex] = sumBrightness / nonBorderPixels;
            brightnessIndex++;
        }
    }

    public ArrayList<CentroidCluster<ColorPoint>> getClusters(){
        return this.clusters;
    }

    /**
     * Every task shares one buffer read from the full-colour source and paints a contiguous slice
     * of it. Integer division sets the slice length; for example, 100000 pixels on 8 cores gives
     * slices of 12500. The slices cover indices 0 to threadCount * partSize - 1.
     */
    public void applyClusterColor(int clusterIndex, boolean originalMode) throws EditorException{
        // One task per core, all sharing one pixel buffer and writing into editedBitmap.
        threadCount = Runtime.getRuntime().availableProcessors();
        int pixels[] = readPixels(this.sourceBitmap);
        int partSize = pixels.length / threadCount;

        // Needs a finished clustering. clusterIndex is a position in the hue-sorted order.
        HashSet<ColorPoint> clusterSet = this.clusterPixels[clusterIndex];
        for (int threadIndex = 0; threadIndex < threadCount; threadIndex++){
            PixelTask task = new PixelTask(threadIndex, chunkSize(partSize), pixels, this, clusterSet,
                    this.editedBitmap, this.grayBitmap);
            // True paints the source colours back, and false paints gray from grayBitmap.
            task.setOriginalMode(originalMode);
            // THREAD_POOL_EXECUTOR lets the tasks run in parallel, each writing to its own pixels
            // of editedBitmap.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Uses the same slicing and shared buffer as applyClusterColor, but passes level to each
     * LevelPixelTask.
     */
    public void applyClusterWithLevel(int clusterIndex, int level) throws EditorException {
        threadCount = Runtime.getRuntime().availableProcessors();
        int pixels[] = readPixels(this.sourceBitmap);
        int partSize = pixels.length / threadCount;

        HashSet<ColorPoint> clusterSet = this.clusterPixels[clusterIndex];
        for (int threadIndex = 0; threadIndex < threadCount; threadIndex++){
            LevelPixelTask task = new LevelPixelTask(threadIndex, chunkSize(partSize), level, pixels,
                    this, clusterSet, this.editedBitmap, this.grayBitmap);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void loadImageFromUri(Uri imageUri, Activity activity){
        Glide.with(activity.getApplicationContext())
                .load(imageUri)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Fit first, then keep a mutable copy, because desaturateOriginal draws
                        // into editedBitmap.
                        int[] dims = EditorMetrics.fitImageSize(resource.getWidth(), resource.getHeight(), metrics);
                        // The picture is fitted to the screen first. Passing false scales it
                        // without filtering.
                        sourceBitmap = Bitmap.createScaledBitmap(resource, dims[0], dims[1], false);
                        // desaturateOriginal draws into editedBitmap, so the working copy has to
                        // be mutable.
                        editedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        try {
                            // desaturateOriginal returns the same object, so this assignment
                            // leaves the reference unchanged.
                            editedBitmap  = desaturateOriginal();
                        } catch (PixelEditor.EditorException e) {
                            e.printStackTrace();
                        }
                        // The callback receives the gray working bitmap, not the colour source.
                        callback.onImageLoaded(editedBitmap);
                    }
                });
    }

    public void loadImageFromFile(final File imageFile, Activity activity, final boolean deleteAfterLoad){
        Glide.with(activity.getApplicationContext())
                .load(imageFile)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        int[] dims = EditorMetrics.fitImageSize(resource.getWidth(), resource.getHeight(), metrics);
                        sourceBitmap = Bitmap.createScaledBitmap(resource, dims[0], dims[1], false);
                        editedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        try {
                            editedBitmap  = desaturateOriginal();
                        } catch (PixelEditor.EditorException e) {
                            e.printStackTrace();
                        }
                        // The file is deleted only after both bitmaps are built, and the result of
                        // delete is ignored.
                        if (deleteAfterLoad) imageFile.delete();
                        callback.onImageLoaded(editedBitmap);
                    }
                });
    }

    /**
     * AsyncTask runs onPostExecute on the main thread, so calls from tasks started on the main
     * thread never overlap. Example: with 4 cores the fourth call fires onComplete and resets the
     * counter to 0 for the next run.
     */
    @Override
    public void onProgress(int taskIndex) {
        finishedThreads++;
        if (finishedThreads == threadCount){
            callback.onComplete();
            finishedThreads = 0;
        }
    }
}
