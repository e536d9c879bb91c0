/*
 * Keeps up to five image snapshots in a fixed-length list for undo and redo. currentIndex points
 * at the state on screen, and size counts the filled slots. pushState first drops any redo states
 * after the current one, then appends; when all slots are full it shifts every entry left,
 * dropping the oldest. undo and redo move currentIndex and return the snapshot there, or null past
 * either end. pushInitialState stores a snapshot marked with initialPosition and empty colours and
 * mask.
 */
package galdaren.app.imagecoloreditor.editor;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

import galdaren.app.imagecoloreditor.model.ImageSnapshot;

/**
 * Holds a limited history of image snapshots to allow undo and redo.
 */
public class UndoHistory {
    /**
     * Sentinel stored as the palette position of the first snapshot, marking it as the initial state.
     */
    public static int initialPosition = -900;

    private ArrayList<ImageSnapshot> states;
    private int currentIndex;
    /**
     * The list is pre-filled with capacity nulls, so pushState can set slots by index.
     */
    private int capacity = 5;
    private int size;

    public UndoHistory(){
        this.states = new ArrayList<>(capacity);
        for (int i = 0; i < capacity; i+=1){
            this.states.add(i, null);
        }
        // -1 means nothing has been pushed yet.
        this.currentIndex = -1;
        this.size = 0;
    }

    public void recycleAll(){
        for (ImageSnapshot state: this.states){
            if (state != null) {
                // After this, every stored snapshot holds a null bitmap.
                state.getBitmap().recycle();
                state.setBitmap(null);
            }
        }
    }

    public boolean canUndo(){
        // Index 0 is the oldest kept state, so it can never be undone.
        return this.currentIndex > 0;
    }

    public boolean canRedo(){
        return this.currentIndex < (size - 1);
    }

    public void pushInitialState(Bitmap initialBitmap){
        this.pushState(initialBitmap, UndoHistory.initialPosition,new int[0], new boolean[0]);
    }

    /**
     * Clears every stored mask in place and replaces its colours with zeros of the same length as
     * the mask.
     */
    public void resetFlags(){
        boolean[] auxFlags;
        int[] auxColors;
        for (ImageSnapshot state: this.states) {
            if (state != null){
                auxFlags = state.getMask();
                auxColors = new int[auxFlags.length];
                for (int i = 0; i < auxFlags.length; i++) {
                    auxFlags[i] = false;
                    auxColors[i] = 0;
                }
                state.setMask(auxFlags);
                state.setColors(auxColors);
            }
        }
    }

    private void truncateAfterCurrent(){
        // Every slot after the current one is emptied, so a new push removes the redo path.
        this.size = this.currentIndex + 1;
        for (int i = this.currentIndex + 1; i < capacity; i += 1){
            this.states.set(i, null);
        }
    }

    public void pushState(Bitmap newState, int palettePosition, int[] colors, boolean[] mask){
        ImageSnapshot snapshot = new ImageSnapshot(newState, palettePosition);
        snapshot.setColors(colors);
        snapshot.setMask(mask);
        Log.d("OPERATION", "ADDING STATE, position " + palettePosition + ", color: " + colors + ", on: " + mask);

        // Runs only when redo states exist, since the -1 check skips an empty history.
        if (this.currentIndex < (this.size - 1) && (currentIndex != -1)){
            truncateAfterCurrent();
        }
        if (this.size <= capacity - 1){
            states.set(this.size, snapshot);
            this.currentIndex = this.size;
            this.size++;
        }
        else{
            // Full case. Example: with A, B, C, D, E stored and currentIndex 4, pushing F leaves
            // B, C, D, E, F, and currentIndex stays 4.
            for (int i = 0; i < capacity - 1; i += 1){
                states.set(i, states.get(i + 1));
            }
            states.set(this.size - 1, snapshot);
        }
    }

    public ImageSnapshot undo(){
        ImageSnapshot imageSnapshot;
        // Below 0 the index is clamped back to 0 and null is returned, so callers must handle
        // null.
        this.currentIndex--;
        if (this.currentIndex < 0){
            this.currentIndex = 0;
            imageSnapshot = null;
        }
        else {
            //We have to create a duplicate snapshot of this state. If not,
            // if we return a reference to this bitmap, when the original bitmap gets recycled it
            // will crash the app.
            imageSnapshot = new ImageSnapshot(this.states.get(this.currentIndex).getBitmap(),
                    this.states.get(this.currentIndex).getPalettePosition(),
                    this.states.get(this.currentIndex).getColors(),
                    this.states.get(this.currentIndex).getMask());
            Log.d("OPERATION", "RECOVERING STATE, position " + imageSnapshot.getPalettePosition()
                    + ", color: " + imageSnapshot.getColors() + ", on: " + imageSnapshot.getMask());
        }
        return imageSnapshot;
    }

    public ImageSnapshot redo(){
        ImageSnapshot imageSnapshot;
        // At the end, the index is clamped to size - 1 and null is returned. Otherwise the stored
        // snapshot itself is returned, not a new wrapper as in undo.
        this.currentIndex++;
        if (currentIndex >= size){
            currentIndex = size - 1;
            imageSnapshot = null;
        }
        else {
            imageSnapshot = this.states.get(currentIndex);
        }
        return imageSnapshot;
    }
}
