package galdaren.app.imagecoloreditor.editor;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashSet;

/**
 * Task which paints the pixels of one chunk that belong to a cluster, either with their own
 * color or with the color of the gray copy
 */
public class PixelTask extends AsyncTask {

    private ProgressListener listener;
    protected int partIndex;
    protected int partSize;
    protected int pixels[];
    protected HashSet<ColorPoint> clusterSet;
    private Bitmap grayBitmap;
    protected Bitmap targetBitmap;
    private boolean originalMode;

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast holds only because callers pass a Void[] to executeOnExecutor.
        return paintPart((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object integer) {
        // onPostExecute runs on the main thread, so the listener is called there.
        reportProgress((Integer) integer);
    }

    /**
     * targetBitmap is the one written to; grayBitmap is only read from, in gray mode.
     */
    public PixelTask(int partIndex, int partSize, int[] pixelBuffer, ProgressListener listener,
                     HashSet<ColorPoint> clusterSet, Bitmap targetBitmap, Bitmap grayBitmap) {
        super();
        this.partIndex = partIndex;
        this.partSize = partSize;
        this.pixels = pixelBuffer;
        this.listener = listener;
        this.clusterSet = clusterSet;
        this.grayBitmap = grayBitmap;
        this.targetBitmap = targetBitmap;
        this.originalMode = true;
    }

    public void setOriginalMode(boolean mode) {
        this.originalMode = mode;
    }

    protected Integer paintPart(Void... params){
        // Handles buffer indices [partIndex * partSize, partIndex * partSize + partSize). The
        // buffer must be row-major with targetBitmap's width.
        int start = this.partIndex * this.partSize;
        int end = start + this.partSize;
        for (int i = start; i < end; i++){
            ColorPoint auxPalettePoint = new ColorPoint(this.pixels[i]);
            // Each pixel is converted to HSV, and membership follows ColorPoint equality: hue and
            // saturation.
            if (clusterSet.contains(auxPalettePoint)){
                int x = i % targetBitmap.getWidth();
                int y = i / targetBitmap.getWidth();

                //If one of the bitmaps was recycled, cancel the operation to avoid the app crashing
                if (targetBitmap.isRecycled() || (!originalMode && grayBitmap.isRecycled())) return this.partIndex;

                // originalMode true restores the pixel's own color from the buffer; false copies
                // the pixel from grayBitmap.
                if (!originalMode){
                    targetBitmap.setPixel(x, y, grayBitmap.getPixel(x, y));
                }
                else {
                    targetBitmap.setPixel(x, y, this.pixels[i]);
                }
            }
        }
        //Return the index, so the calling program knows it has finished
        return this.partIndex;
    }

    protected void reportProgress(Integer integer) {
        listener.onProgress(integer);
    }
}
