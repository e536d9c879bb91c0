package galdaren.app.imagecoloreditor.editor;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galdaren.app.imagecoloreditor.model.ImageSnapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the editor's jobs rest on: history limits and brush and picture sizing. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void historyKeepsFiveStepsAndDropsTheOldest() {
        UndoHistory history = new UndoHistory();
        history.pushInitialState(bitmap());
        for (int step = 1; step <= 6; step++) history.pushState(bitmap(), step, new int[]{step}, new boolean[]{true});

        int undone = 0;
        for (ImageSnapshot snapshot; (snapshot = history.undo()) != null; undone++) {
            assertEquals(5 - undone, snapshot.getSampleSize());
        }
        assertEquals(4, undone); // steps 2..6 kept: the initial state and step 1 are gone
        assertFalse(history.canUndo());
        assertTrue(history.canRedo());
    }

    @Test
    public void pushAfterUndoDropsRedoAndResetFlagsClearsPalettes() {
        UndoHistory history = new UndoHistory();
        history.pushInitialState(bitmap());
        history.pushState(bitmap(), 1, new int[]{0xFFFF0000}, new boolean[]{true});
        history.pushState(bitmap(), 2, new int[]{0xFF00FF00}, new boolean[]{true});
        history.undo();
        history.pushState(bitmap(), 3, new int[]{0xFF0000FF}, new boolean[]{true});
        assertFalse(history.canRedo());
        assertNull(history.redo());

        history.resetFlags();
        ImageSnapshot snapshot = history.undo();
        assertEquals(1, snapshot.getSampleSize());
        assertArrayEquals(new int[]{0}, snapshot.getPixels());
        assertFalse(snapshot.getMask()[0]);
        assertEquals(UndoHistory.initialPosition, history.undo().getSampleSize());
    }

    @Test
    public void brushRadiusScalesWithThePictureAndPicturesFitTheScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.xdpi = 320;
        metrics.heightPixels = 1920;
        // A 25 dp brush on a 360 dp wide screen: 25 px on screen, 50 px on a picture twice as wide.
        assertEquals(50f, EditorMetrics.computeScaledRadius(360, metrics, 1440, 25), 0.01f);
        assertEquals(25f, EditorMetrics.computeScaledRadius(360, metrics, 720, 25), 0.01f);

        assertArrayEquals(new int[]{1920, 1440}, EditorMetrics.fitImageSize(4000, 3000, metrics));
        // Portrait pictures may reach 30 dp past the screen height.
        assertArrayEquals(new int[]{990, 1980}, EditorMetrics.fitImageSize(2000, 4000, metrics));
        assertArrayEquals(new int[]{800, 600}, EditorMetrics.fitImageSize(800, 600, metrics));
    }
}
