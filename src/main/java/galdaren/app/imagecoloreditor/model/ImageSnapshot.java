package galdaren.app.imagecoloreditor.model;

import android.graphics.Bitmap;

/**
 * One history entry: the picture, the palette position (kept as the sample size), and the palette
 * colours and changed mask of that step.
 */
public class ImageSnapshot {

    private Bitmap bitmap;
    private int sampleSize;
    private int[] pixels;
    private boolean[] mask;

    public ImageSnapshot(Bitmap bitmap, int sampleSize) {
        this(bitmap, sampleSize, new int[0], new boolean[0]);
    }

    public ImageSnapshot(Bitmap bitmap, int sampleSize, int[] pixels, boolean[] mask) {
        this.bitmap = bitmap;
        this.sampleSize = sampleSize;
        this.pixels = pixels;
        this.mask = mask;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int[] getPixels() {
        return pixels;
    }

    public void setPixels(int[] pixels) {
        this.pixels = pixels;
    }

    public boolean[] getMask() {
        return mask;
    }

    public void setMask(boolean[] mask) {
        this.mask = mask;
    }
}
