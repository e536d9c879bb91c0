/*
 * Robolectric unit tests that pin down the editor's numeric and set rules through UndoHistory,
 * EditorMetrics, ColorPoint and PixelTask. Most tests use 1x1 bitmaps because only order and
 * positions are checked. The last test switches to native graphics so that recycling a bitmap
 * takes real effect.
 */
package galdaren.app.imagecoloreditor.editor;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashSet;

import galdaren.app.imagecoloreditor.model.ImageSnapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the editor rests on: history limits, cluster membership, recolour parts and brush and picture sizing. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void historyKeepsFiveStepsAndDropsTheOldest() {
        UndoHistory history = new UndoHistory();
        history.pushInitialState(bitmap());
        // One initial state plus six steps makes seven pushes, two more than the history keeps.
        // Each step's palette position equals its number.
        for (int step = 1; step <= 6; step++) history.pushState(bitmap(), step, new int[]{step}, new boolean[]{true});

        int undone = 0;
        // Each undo returns the step before the current one: from step 6 it yields 5, 4, 3 and 2,
        // matching 5 - undone.
        for (ImageSnapshot snapshot; (snapshot = history.undo()) != null; undone++) {
            assertEquals(5 - undone, snapshot.getPalettePosition());
        }
        assertEquals(4, undone); // steps 2..6 kept: the initial state and step 1 are gone
        assertFalse(history.canUndo());
        // Undoing back to the oldest kept step leaves the later steps available to redo.
        assertTrue(history.canRedo());
    }

    @Test
    public void pushAfterUndoDropsRedoAndResetFlagsClearsPalettes() {
        UndoHistory history = new UndoHistory();
        history.pushInitialState(bitmap());
        history.pushState(bitmap(), 1, new int[]{0xFFFF0000}, new boolean[]{true});
        history.pushState(bitmap(), 2, new int[]{0xFF00FF00}, new boolean[]{true});
        history.undo();
        // Pushing after an undo drops step 2, the only redo entry.
        history.pushState(bitmap(), 3, new int[]{0xFF0000FF}, new boolean[]{true});
        assertFalse(history.canRedo());
        assertNull(history.redo());

        // After resetFlags, the step 1 snapshot reads colour 0 and mask false while its palette
        // position stays 1, and the next undo reaches the initial state.
        history.resetFlags();
        ImageSnapshot snapshot = history.undo();
        assertEquals(1, snapshot.getPalettePosition());
        assertArrayEquals(new int[]{0}, snapshot.getColors());
        assertFalse(snapshot.getMask()[0]);
        assertEquals(UndoHistory.initialPosition, history.undo().getPalettePosition());
    }

    @Test
    public void brushRadiusScalesWithThePictureAndPicturesFitTheScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.xdpi = 320;
        metrics.heightPixels = 1920;
        // A 25 dp brush on a 360 dp wide screen: 25 px on screen, 50 px on a picture twice as wide.
        assertEquals(50f, EditorMetrics.computeScaledRadius(360, metrics, 1440, 25), 0.01f);
        // Half the picture width gives half the radius: 1440 gives 50 and 720 gives 25.
        assertEquals(25f, EditorMetrics.computeScaledRadius(360, metrics, 720, 25), 0.01f);

        // A 4000x3000 picture is scaled by 0.48 to 1920x1440, keeping 4:3.
        assertArrayEquals(new int[]{1920, 1440}, EditorMetrics.fitImageSize(4000, 3000, metrics));
        // Portrait pictures may reach 30 dp past the screen height.
        assertArrayEquals(new int[]{990, 1980}, EditorMetrics.fitImageSize(2000, 4000, metrics));
        // A picture already within the limits keeps its size and is not enlarged.
        assertArrayEquals(new int[]{800, 600}, EditorMetrics.fitImageSize(800, 600, metrics));
    }

    @Test
    public void aClusterHoldsEveryBrightnessOfItsHueAndSaturation() {
        HashSet<ColorPoint> cluster = new HashSet<>(Collections.singleton(new ColorPoint(0xFFC83232)));
        // Same hue (0) and saturation (0.75), half the value: an equal point, so a member.
        assertTrue(cluster.contains(new ColorPoint(0xFF641919)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGrayPartStopsWhenTheGrayCopyIsRecycled() {
        Bitmap target = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        Bitmap gray = bitmap();
        gray.recycle();
        // The part covers both pixels and both are cluster members, so only the recycled gray copy
        // can stop it.
        PixelTask task = new PixelTask(0, 2, new int[]{0xFFC83232, 0xFFC83232}, null,
                new HashSet<>(Collections.singleton(new ColorPoint(0xFFC83232))), target, gray);
        task.setOriginalMode(false);
        // paintPart still returns its part index, 0, after stopping early.
        assertEquals(0, (int) task.paintPart());
    }
}
