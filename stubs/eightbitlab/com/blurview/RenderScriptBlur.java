// Stand-in for the BlurView library (a renderer, not served here): the blur algorithm handle.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    /**
     * No RenderScript context is created, unlike the library.
     */
    public RenderScriptBlur(Context context) {
    }
}
