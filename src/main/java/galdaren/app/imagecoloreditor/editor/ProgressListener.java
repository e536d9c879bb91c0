package galdaren.app.imagecoloreditor.editor;

/**
 * Interface that receives task callbacks (one per thread)
 */
public interface ProgressListener {
    /**
     * The value is whatever the task reports; PixelTask passes its own part index.
     */
    void onProgress(int value);
}
