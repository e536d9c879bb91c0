/*
 * Draws the picture as a normal ImageView and then a ring on top of it. setBrushCursor only stores
 * the ring's centre and radius, and they take effect the next time the view is drawn.
 */
package galdaren.app.imagecoloreditor.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The editing image view: draws the brush cursor circle over the picture while its radius is
 * above 0.
 */
public class MyImageView extends ImageView {

    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cursorX;
    private int cursorY;
    /**
     * Stays 0 until setBrushCursor is called, so a new view shows no ring.
     */
    private float cursorRadius;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3f);
        cursorPaint.setColor(0xFFFFFFFF);
        // A white stroke with a black shadow keeps the ring visible over both light and dark
        // pixels.
        cursorPaint.setShadowLayer(2f, 0f, 0f, 0xFF000000);
    }

    /**
     * View coordinates of the touch and the brush radius in screen pixels; a radius of 0 hides it.
     */
    public void setBrushCursor(int x, int y, float radius) {
        this.cursorX = x;
        this.cursorY = y;
        this.cursorRadius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cursorRadius > 0) {
            canvas.drawCircle(cursorX, cursorY, cursorRadius, cursorPaint);
        }
    }
}
