// Stand-in for the outside arc menu library's button, written from the app's calls
// (ImageEditingActivity). Only the members the app uses are here.
package galdaren.app.imagecoloreditor.arcmenulibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round coloured button with an optional drop shadow and an optional centred icon.
 */
public class FloatingActionButton extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int diameter;
    private boolean shadow;
    private Drawable icon;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        diameter = dp(56);
        fillPaint.setColor(0xFF00897B);
        shadowPaint.setColor(0x40000000);
        setClickable(true);
    }

    /** Sets the diameter of the circle, in px. */
    public void setSize(int px) {
        diameter = px;
        requestLayout();
        invalidate();
    }

    /** Draws a soft shadow below the circle when true, and reserves room for it. */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        requestLayout();
        invalidate();
    }

    /** Sets the fill colour of the circle; the view gets no rectangular background. */
    @Override
    public void setBackgroundColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /** Puts icon (null for none) in the centre at half the diameter; tintWhite draws it white. */
    public void setIcon(Drawable icon, boolean tintWhite) {
        if (icon != null && tintWhite) {
            icon = icon.mutate();
            icon.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
        this.icon = icon;
        invalidate();
    }

    /** The full height the button needs: the diameter plus room for the shadow. */
    public int getIntrinsicHeight() {
        return diameter + 2 * shadowRoom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getIntrinsicHeight();
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = diameter / 2f;
        float room = shadowRoom();
        if (shadow) {
            canvas.drawCircle(cx, cy + room / 2f, radius + room / 2f, shadowPaint);
        }
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (icon != null) {
            int half = diameter / 4;
            icon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            icon.draw(canvas);
        }
    }

    private int shadowRoom() {
        return shadow ? dp(3) : 0;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
