/*
 * Recolours one slice of a row-major pixel buffer. Only pixels whose ColorPoint is in the cluster
 * set are touched; each is written to the target bitmap with its hue shifted and its alpha kept,
 * and all other pixels keep what the bitmap already holds.
 */
package galdaren.app.imagecoloreditor.editor;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashSet;

/**
 * Task which paints the pixels of one chunk that belong to a cluster with their own color, its
 * hue turned by level degrees.
 */
public class LevelPixelTask extends PixelTask {

    private int level;

    public LevelPixelTask(int partIndex, int partSize, int level, int[] pixelBuffer, ProgressListener listener,
                          HashSet<ColorPoint> clusterSet, Bitmap targetBitmap, Bitmap grayBitmap) {
        super(partIndex, partSize, pixelBuffer, listener, clusterSet, targetBitmap, grayBitmap);
        this.level = level;
    }

    @Override
    protected Integer paintPart(Void... params) {
        // The slice is [partIndex*partSize, that plus partSize); for example, part 2 of size 1000
        // covers indices 2000 to 2999.
        int start = this.partIndex * this.partSize;
        int end = start + this.partSize;
        float[] hsv = new float[3];
        for (int i = start; i < end; i++) {
            if (clusterSet.contains(new ColorPoint(this.pixels[i]))) {
                // A recycled target ends the slice early, and the part index is still returned.
                if (targetBitmap.isRecycled()) return this.partIndex;
                Color.colorToHSV(this.pixels[i], hsv);
                // The second +360 and modulo fold negative sums back into 0..359: hue 10 with
                // level -30 gives -20, which becomes 340.
                hsv[0] = ((hsv[0] + level) % 360 + 360) % 360;
                // Index to coordinates: with width 100, index 250 lands at x 50, y 2.
                targetBitmap.setPixel(i % targetBitmap.getWidth(), i / targetBitmap.getWidth(),
                        Color.HSVToColor(Color.alpha(this.pixels[i]), hsv));
            }
        }
        return this.partIndex;
    }
}
