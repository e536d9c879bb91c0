/*
 * Mutable state of one palette slot: a colour plus a changed flag. Every new slot starts with the
 * flag false, and both values change only through the setters.
 */
package galdaren.app.imagecoloreditor.model;

/**
 * One palette slot: its current colour and whether the cluster is shown changed (coloured).
 */
public class SlotState {

    private int color;
    private boolean changed;

    public SlotState(int color) {
        this.color = color;
        this.changed = false;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
