/*
 * Wires the editor's tool buttons to a single ModeListener and keeps their look in step with the
 * current tool. The constructor looks up each view in the given activity's layout and then
 * attaches handlers, so the activity's layout must already be set when it runs. The three floating
 * buttons form an exclusive choice held in mode and are recoloured on each change. Undo, redo and
 * save forward one-shot events, and the compare view reports press and release while dimming the
 * toolbar. setToolbarVisibility and setToolbarAlpha let the host hide or fade the whole bar.
 */
package galdaren.app.imagecoloreditor.view;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galdaren.app.imagecoloreditor.R;

public class EditorToolbar {

    /**
     * Used only for the short buzz that confirms a long press on the heal or paint button.
     */
    private Vibrator vibrator;

    /**
     * Events passed to ModeListener: NAVIGATOR, HEALER and PAINT are tool selections; SAVE, UNDO
     * and REDO are one-shot actions; COMPARE and UNCOMPARE bracket a press on the compare view;
     * BRUSHSIZE and PAINTSIZE follow a long press.
     */
    public enum Mode{
        NAVIGATOR,
        HEALER,
        SAVE,
        REDO,
        UNDO,
        COMPARE,
        UNCOMPARE,
        BRUSHSIZE, PAINT, PAINTSIZE
    }

    //0=nav, 1=heal, 2=paint
    private int mode = 0;
    private ModeListener listener;
    private FloatingActionButton navModeButton;
    private FloatingActionButton healButton;
    private FloatingActionButton paintButton;
    private TextView saveView;
    private ImageView redoView;
    private ImageView undoView;
    private ImageView compareView;
    private Activity activity;
    private LinearLayout toolbar;
    /**
     * False only while the compare view is held; setToolbarVisibility then leaves that view's
     * visibility alone, so the view under the finger is not hidden mid-press.
     */
    private boolean showCompare;

    public EditorToolbar(Activity activity, ModeListener listener){

        vibrator= (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        this.activity=activity;
        this.navModeButton=this.activity.findViewById(R.id.nav_mode);
        this.healButton=this.activity.findViewById(R.id.heal_button);
        this.paintButton=this.activity.findViewById(R.id.paintButton);
        this.compareView=this.activity.findViewById(R.id.compare);
        this.saveView=this.activity.findViewById(R.id.save);
        this.undoView=this.activity.findViewById(R.id.undo);
        this.redoView=this.activity.findViewById(R.id.redo);

        this.toolbar=activity.findViewById(R.id.toolbar1);

        this.showCompare=true;
        this.listener=listener;

        // The handlers use every view field, so they are attached only after all lookups are done.
        this.setupListeners();
    }

    /**
     * Half alpha marks the disabled state, and the view also stops taking clicks until it is
     * enabled again.
     */
    public void setUndoEnabled(boolean enabled){
        if(enabled){
            undoView.setAlpha(1f);
            undoView.setEnabled(true);
        }else{
            undoView.setAlpha(0.5f);
            undoView.setEnabled(false);
        }
    }

    /**
     * Only the alpha is changed here: 1 when enabled, 0.5 when not.
     */
    public void setRedoEnabled(boolean enabled){
        if(enabled){
            redoView.setAlpha(1f);
        }else{
            redoView.setAlpha(0.5f);
        }
    }

    public void setupListeners(){
        navModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when another tool is active, so tapping the current tool neither
                // recolours nor reports again. Each tool handler gives the accent colour to its
                // own button and the unselected colour to the other two.
                if(mode==2 || mode==1){
                    mode=0;
                    paintButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.unselected));
                    navModeButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAccent));
                    healButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.unselected));

                    listener.onModeSelected(Mode.NAVIGATOR);
                }
            }
        });

        healButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the navigator handler: from mode 0 or 2 it switches to 1.
                if (mode== 0 || mode ==2 ){
                    mode = 1;

                    paintButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.unselected));
                    navModeButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.unselected));
                    healButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAccent));

                    listener.onModeSelected(Mode.HEALER);
                }
            }
        });

        paintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode== 0 || mode ==1 ){
                    mode = 2;
                    healButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.unselected));
                    navModeButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.unselected));
                    paintButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAccent));

                    listener.onModeSelected(Mode.PAINT);
                }
            }
        });

        // A long press first selects the heal tool through its click handler, which does nothing
        // if heal is already active, then asks for the brush-size control. Returning false leaves
        // the long press unconsumed, so a click may follow on release; mode already matches by
        // then, so that click is ignored.
        healButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                vibrator.vibrate(25);
                healButton.callOnClick();
                listener.onModeSelected(Mode.BRUSHSIZE);
                return false;
            }
        });

        // Same sequence for painting: select the paint tool, then report PAINTSIZE.
        paintButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                vibrator.vibrate(25);
                paintButton.callOnClick();
                listener.onModeSelected(Mode.PAINTSIZE);
                return false;
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onModeSelected(Mode.SAVE);
            }
        });

        redoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onModeSelected(Mode.REDO);
            }
        });

        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onModeSelected(Mode.UNDO);
            }
        });

        // Compare lasts only while the finger is down. Every event other than ACTION_UP or
        // ACTION_CANCEL, including each move, reports COMPARE again and dims the toolbar. Only
        // ACTION_UP or ACTION_CANCEL reports UNCOMPARE and restores it.
        compareView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    listener.onModeSelected(Mode.UNCOMPARE);
                    // fully transparent white
                    compareView.setBackgroundColor(0x00FFFFFF);
                    showCompare = true;
                    compareView.invalidate();
                    // Full alpha also restores the visible toolbar background.
                    setToolbarAlpha(1);
                } else {
                    // Set before each COMPARE report, so a visibility change the listener makes
                    // during the press skips the compare view.
                    showCompare = false;
                    compareView.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.pressed_state));

                    listener.onModeSelected(Mode.COMPARE);

                    compareView.invalidate();
                    // Any alpha below 1, here 0.5, switches the toolbar to its see-through
                    // background colour.
                    setToolbarAlpha(0.5f);
                }
                // Returning true consumes every event, which keeps the move and up events of the
                // same gesture coming to this listener.
                return true;
            }
        });

    }

    /**
     * Alpha and background colour change together: any value below 1, e.g. 0.5 while comparing,
     * picks the toolbar_invisible colour, and 1 picks toolbar_visible.
     */
    public void setToolbarAlpha(float alpha){
        toolbar.setAlpha(alpha);
        if(alpha <1){
            toolbar.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.toolbar_invisible));
        }else{
            toolbar.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.toolbar_visible));
        }
    }

    /**
     * Applies one visibility constant to each control and to the bar itself; the compare view is
     * skipped while it is being held.
     */
    public void setToolbarVisibility(int visibility){
        healButton.setVisibility(visibility);
        navModeButton.setVisibility(visibility);
        paintButton.setVisibility(visibility);
        saveView.setVisibility(visibility);
        redoView.setVisibility(visibility);
        undoView.setVisibility(visibility);
        if(showCompare){
            compareView.setVisibility(visibility);
        }

        toolbar.setVisibility(visibility);
    }

    /**
     * The getters hand out the live views, so tints changed through them do not update mode.
     */
    public FloatingActionButton getNavModeButton() {
        return navModeButton;
    }

    public FloatingActionButton getHealButton() {
        return healButton;
    }

    public ImageView getUndoView() {
        return undoView;
    }

    public ImageView getRedoView() {
        return redoView;
    }

    public ImageView getCompareView() {
        return compareView;
    }

    public FloatingActionButton getPaintButton() {
        return paintButton;
    }

    /**
     * One callback for every event; the Mode value tells the host which control fired.
     */
    public interface ModeListener{
        public void onModeSelected(Mode mode);

    }
}
