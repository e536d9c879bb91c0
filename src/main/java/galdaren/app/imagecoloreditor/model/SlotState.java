package galdaren.app.imagecoloreditor.model;

/**
 * One palette slot: its current colour and whether the cluster is shown changed (coloured).
 */
public class SlotState {

    private int index;
    private boolean changed;

    public SlotState(int color) {
        this.index = color;
        this.changed = false;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
