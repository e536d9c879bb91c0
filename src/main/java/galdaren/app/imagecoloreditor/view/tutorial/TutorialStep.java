/*
 * Holds the texts, target view and icon resource id for one tutorial prompt.
 */
package galdaren.app.imagecoloreditor.view.tutorial;

import android.view.View;

public class TutorialStep {

    private String primaryText, secondaryText;
    private View target;

    private int iconTint; //unused
    /**
     * Negative values make the manager build its prompt without an icon.
     */
    private int iconResId;

    /**
     * Text and target are stored as given; the manager passes them straight to the prompt builder.
     */
    public TutorialStep(String primaryText, String secondaryText, View target, int iconResId) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.target = target;
        iconTint = 0xffffffff;
        this.iconResId = iconResId;
    }
    public int getIconResId() {
        return iconResId;
    }
    public String getPrimaryText() {
        return primaryText;
    }
    public String getSecondaryText() {
        return secondaryText;
    }
    public View getTarget() {
        return target;
    }
}
