/*
 * Keeps one matrix for an ImageView and rewrites it from touch events. The first event switches
 * the view to MATRIX scaling. One finger adds its movement as a translation, and two fingers scale
 * a snapshot taken when the second finger landed, about their midpoint. The matrix is pushed to
 * the view after every event.
 */
package galdaren.app.imagecoloreditor.editor.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pans the picture with one finger and pinch-zooms it with two, by changing the ImageView's image
 * matrix. EditorMetrics.mapTouchToImage maps brush touches through the same matrix.
 */
public class TouchHandler {

    private final Matrix matrix = new Matrix();
    private float lastX;
    private float lastY;
    /**
     * Finger spread when the pinch began. A value of 0 means no pinch is running, and it keeps
     * scaling off until a new second finger lands.
     */
    private float startDistance;
    /**
     * Matrix as it was when the pinch began. Each move scales this copy, so the zoom does not
     * compound from frame to frame.
     */
    private final Matrix startMatrix = new Matrix();

    public TouchHandler(Context context) {
    }

    public boolean onTouch(View view, MotionEvent event) {
        ImageView imageView = (ImageView) view;
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Start from the fitted picture, so the first touch does not move it.
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                startMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Panning goes on with the finger that stays.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                startDistance = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && startDistance > 0) {
                    // Fingers that started 200 px apart and are now 300 px apart give 1.5, which
                    // is applied to the saved matrix.
                    float scale = distance(event) / startDistance;
                    matrix.set(startMatrix);
                    matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                } else if (event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        imageView.setImageMatrix(matrix);
        // Returning true claims the gesture, so the later move and up events reach this handler.
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
