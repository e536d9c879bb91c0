// Stand-in for the BlurView library (a renderer, not served here): a plain FrameLayout that
// draws its children unblurred; setupWith returns this view so the settings chain works.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }

    public BlurView windowBackground(Drawable background) {
        return this;
    }

    public BlurView blurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView blurRadius(float radius) {
        return this;
    }

    /**
     * Ignored here; the library uses it to turn blurring on or off.
     */
    public void setBlurEnabled(boolean enabled) {
    }
}
