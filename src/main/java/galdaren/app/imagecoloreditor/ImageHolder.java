/*
 * Process-wide static slots for one shared bitmap and URI.
 */
package galdaren.app.imagecoloreditor;

import android.graphics.Bitmap;
import android.net.Uri;

public class ImageHolder {

    public static Bitmap sharedBitmap;
    public static Uri sharedUri;
}
