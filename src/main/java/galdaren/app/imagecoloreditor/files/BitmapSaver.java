/*
 * Moves picture bytes between memory, public storage and the cache. save encodes a bitmap as a
 * JPEG in a per-app Pictures folder and has the media scanner index it. copyToFile streams a
 * content Uri into a fresh cache file. Both methods report an IOException to Firebase Crash and
 * return null, so callers must handle null.
 */
package galdaren.app.imagecoloreditor.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import galdaren.app.imagecoloreditor.R;

/**
 * Writes edited pictures to the device and copies shared pictures into the app's cache.
 */
public class BitmapSaver {

    /**
     * Saves the bitmap as a JPEG under Pictures/<app name>, with a name no earlier save has, tells
     * the media scanner, and returns the file's Uri (null when writing failed).
     */
    public static Uri save(Bitmap bitmap, Context context) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        folder.mkdirs();
        String stamp = "IMG_" + System.currentTimeMillis();
        File file = new File(folder, stamp + ".jpg");
        // Names are tried in order until one is free: if IMG_<ms>.jpg exists, IMG_<ms>_1.jpg is
        // tried, then _2, and so on.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, stamp + "_" + i + ".jpg");
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            FirebaseCrash.report(e);
            return null;
        }
        // Scanning runs in the background with no callback, so the Uri is returned before the
        // gallery lists the file.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return Uri.fromFile(file);
    }

    /**
     * Copies the stream the Uri names into a new file in the cache (null when reading failed).
     */
    public static File copyToFile(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File file = File.createTempFile("shared", ".img", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB blocks until read returns -1. The inner try closes the output
                // before the file is returned.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return file;
        } catch (IOException e) {
            FirebaseCrash.report(e);
            return null;
        }
    }
}
