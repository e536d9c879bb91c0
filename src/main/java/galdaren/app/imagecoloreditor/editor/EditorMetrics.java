package galdaren.app.imagecoloreditor.editor;

import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class EditorMetrics {
    /**
     * Converts DP to pixels, used to plot and resize elements on screen
     *
     * @param dp   - value in density independent pixels
     * @param metrics - density metrics of the screen
     * @return int - dp in pixels according to application density
     */
    public static int dpToPixels(float dp, DisplayMetrics metrics) {
        // Uses the physical horizontal dpi rather than density, over DENSITY_DEFAULT (160). With
        // xdpi 320, 10 dp gives 20 px, rounded.
        return Math.round(metrics.xdpi / (DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

    /**
     * Converts DP to pixels, used to plot and resize elements on screen
     *
     * @return float - dp in pixels according to application density
     */
    public static float dpToPixelsFloat(float dp, DisplayMetrics metrics) {
        return metrics.xdpi / (DisplayMetrics.DENSITY_DEFAULT) * dp;
    }

    public static float[] mapTouchToImage(ImageView imageView, MotionEvent motionEvent) {
        // Uses the pointer that triggered this event, so a secondary finger's down or up maps that
        // finger.
        int pointerIndex = motionEvent.getActionIndex();

        //Map touch event to scaled image
        float[] touchPoint = new float[] { motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex) };
        // Starts as identity. If the image matrix cannot be inverted, invert leaves it unchanged,
        // and touches come back in view coordinates plus scroll.
        Matrix invertedMatrix = new Matrix();
        // Invert the matrix to be able to map the touch coordinates to actual image coordinates
        imageView.getImageMatrix().invert(invertedMatrix);
        // Invert the Imageview scale and offset
        invertedMatrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
        // Map touch points into image coordinates
        invertedMatrix.mapPoints(touchPoint);

        return touchPoint;
    }

    /**
     * brushDiameter is in dp. Half of it becomes screen px, then is scaled by
     * bitmap width / screen width. Example: xdpi 320, 360 dp screen (720 px), diameter 25 gives
     * 12.5 dp = 25 px. On a 1440-wide bitmap that is 25 * 1440 / 720 = 50 px.
     */
    public static float computeScaledRadius(float screenWidthDp, DisplayMetrics displayMetrics,
                                            int bitmapWidth, float brushDiameter) {
        float screenWidthPx = EditorMetrics.dpToPixels(screenWidthDp, displayMetrics);
        //Update brush
        Log.d("BRUSH", "Absolute value: " + brushDiameter);
        float screenRadiusPx = EditorMetrics.dpToPixels(brushDiameter / 2, displayMetrics);
        //The scaling rate of the pixel radius is bounded by the relation scale = imagewidth/screenwidth
        return screenRadiusPx * bitmapWidth / screenWidthPx;
    }

    /**
     * Adjusts the image size so it fits the screen.
     * Uses only the screen height as the limit, to avoid the image being larger than the screen height
     *
     * @param width Image original Width
     * @param height Image original Height
     * @param metrics DisplayMetrics from screen
     */
    public static int[] fitImageSize(int width, int height, DisplayMetrics metrics) {
        // Returns {width, height}. Images already within the limit come back unchanged; nothing is
        // ever upscaled.
        int[] dimens = new int[2];
        Log.d("METRIC", "Old Values: " + width + " X " + height);

        dimens[0] = width;
        dimens[1] = height;

        // Square images take the portrait branch. Landscape example: 4000x3000 with heightPixels
        // 1920 gives ratio 1.333 and becomes 1920x1440.
        if (width > height) {
            //If the image is landscape, the width will be the limit
            float ratio = (float) width / (float) height;
            if (width > metrics.heightPixels) {
                // Maximum Width on screen
                dimens[0] = metrics.heightPixels;
                dimens[1] = (int) (dimens[0] / ratio);
            }
        }
        else {
            //If the image is portrait, the height will be the limit
            float ratio = (float) height / (float) width;
            //Compute the maximum useable screen height with dp
            int maxHeightPixels = metrics.heightPixels + EditorMetrics.dpToPixels(30, metrics);
            if (height > maxHeightPixels) {
                // Maximum height on screen
                dimens[1] = maxHeightPixels;
                dimens[0] = (int) (dimens[1] / ratio);
            }
        }

        Log.d("METRIC", "New Values: " + dimens[0] + " X " + dimens[1]);
        return dimens;
    }
}
