/*
 * Mutable record for one history step, pairing a bitmap and a palette position with palette
 * colours and a changed mask. The arrays are kept by reference, not copied, so changing an array
 * after passing it in also changes the snapshot.
 */
package galdaren.app.imagecoloreditor.model;

import android.graphics.Bitmap;

/**
 * One history entry: the picture, the palette position, and the palette colours and changed mask
 * of that step.
 */
public class ImageSnapshot {

    private Bitmap bitmap;
    private int palettePosition;
    private int[] colors;
    private boolean[] mask;

    /**
     * Gives zero-length arrays, so getColors and getMask return empty arrays rather than null for
     * a snapshot made this way.
     */
    public ImageSnapshot(Bitmap bitmap, int palettePosition) {
        this(bitmap, palettePosition, new int[0], new boolean[0]);
    }

    public ImageSnapshot(Bitmap bitmap, int palettePosition, int[] colors, boolean[] mask) {
        this.bitmap = bitmap;
        this.palettePosition = palettePosition;
        this.colors = colors;
        this.mask = mask;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getPalettePosition() {
        return palettePosition;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public boolean[] getMask() {
        return mask;
    }

    public void setMask(boolean[] mask) {
        this.mask = mask;
    }
}
