// Stand-in for the outside arc menu library, written from the app's calls
// (ImageEditingActivity). Only the members the app uses are here.
package galdaren.app.imagecoloreditor.arcmenulibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import galdaren.app.imagecoloreditor.arcmenulibrary.widget.FloatingActionButton;

/**
 * A round menu button in the bottom-right corner that opens its items on a quarter arc,
 * from straight up to straight left, around the button's centre.
 */
public class ArcMenu extends ViewGroup {

    private final List<View> items = new ArrayList<View>();
    private final List<TextView> labels = new ArrayList<TextView>(); // null where an item has no label
    private FloatingActionButton fabMenu;
    private OnClickListener menuListener;
    private Drawable closedIcon;
    private Drawable openIcon;
    private boolean open;
    private boolean showLabels;
    private int childSize;
    private int openDuration = 300;
    private int closeDuration = 300;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        childSize = dp(40);
        fabMenu = new FloatingActionButton(context);
        fabMenu.setSize(dp(56));
        fabMenu.setBackgroundColor(0xFF00897B);
        fabMenu.setShadow(true);
        fabMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
                if (menuListener != null) {
                    menuListener.onClick(view);
                }
            }
        });
        addView(fabMenu);
    }

    /** The round menu button. */
    public FloatingActionButton getFabMenu() {
        return fabMenu;
    }

    /** Sets the menu button's icon while closed and while open. */
    public void setIcon(Drawable closedIcon, Drawable openIcon) {
        this.closedIcon = closedIcon;
        this.openIcon = openIcon;
        fabMenu.setIcon(open ? openIcon : closedIcon, false);
    }

    /** Sets the open and close durations in ms; every kind opens decelerating and closes accelerating. */
    public void setAnimations(int openDuration, int closeDuration, int openAnimKind, int closeAnimKind,
                  int itemOpenAnimKind, int itemCloseAnimKind) {
        this.openDuration = openDuration;
        this.closeDuration = closeDuration;
    }

    /** Whether items added from now on show their label. */
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /** Removes all items; the menu button stays. */
    public void removeAllItems() {
        for (int i = 0; i < items.size(); i++) {
            remove(items.get(i));
            remove(labels.get(i));
        }
        items.clear();
        labels.clear();
    }

    /** Adds one item with its label (shown only when labels are on and it is non-empty). */
    public void addItem(FloatingActionButton button, String label, OnClickListener click, OnLongClickListener longClick) {
        button.setOnClickListener(click);
        button.setOnLongClickListener(longClick);
        button.setVisibility(open ? VISIBLE : GONE);
        addView(button, indexOfChild(fabMenu));
        items.add(button);
        TextView text = null;
        if (showLabels && label != null && label.length() > 0) {
            text = new TextView(getContext());
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0x99000000);
            text.setPadding(dp(4), dp(2), dp(4), dp(2));
            text.setVisibility(button.getVisibility());
            addView(text, indexOfChild(fabMenu));
        }
        labels.add(text);
    }

    /** Size of the item buttons in px, used for the arc radius. */
    public void setChildSize(int px) {
        childSize = px;
        requestLayout();
    }

    /** True while the menu is open. */
    public boolean isOpen() {
        return open;
    }

    /** Same as {@link #isOpen()}. */
    public boolean getIsMenuClicked() {
        return open;
    }

    /** Stores l; it hears every click of the menu button, after the menu toggles. The ArcMenu itself stays unclickable. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        menuListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
        int reach = radius() + childSize / 2; // from the button centre to the far edge of the arc
        int width = getPaddingLeft() + getPaddingRight() + fabMenu.getMeasuredWidth() / 2 + reach;
        int height = getPaddingTop() + getPaddingBottom() + fabMenu.getMeasuredHeight() / 2 + reach;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        fabMenu.layout(right - fabMenu.getMeasuredWidth(), bottom - fabMenu.getMeasuredHeight(), right, bottom);
        int cx = right - fabMenu.getMeasuredWidth() / 2;
        int cy = bottom - fabMenu.getMeasuredHeight() / 2;
        for (int i = 0; i < items.size(); i++) {
            int[] offset = offset(i);
            View item = items.get(i);
            int left = cx + offset[0] - item.getMeasuredWidth() / 2;
            int top = cy + offset[1] - item.getMeasuredHeight() / 2;
            item.layout(left, top, left + item.getMeasuredWidth(), top + item.getMeasuredHeight());
            TextView label = labels.get(i);
            if (label != null) {
                int labelRight = left - dp(4);
                int labelTop = cy + offset[1] - label.getMeasuredHeight() / 2;
                label.layout(labelRight - label.getMeasuredWidth(), labelTop, labelRight, labelTop + label.getMeasuredHeight());
            }
        }
    }

    private void toggle() {
        open = !open;
        fabMenu.setIcon(open ? openIcon : closedIcon, false);
        for (int i = 0; i < items.size(); i++) {
            int[] offset = offset(i);
            move(items.get(i), offset);
            if (labels.get(i) != null) {
                move(labels.get(i), offset);
            }
        }
    }

    // Visibility changes at once; a view animation moves the view between the button centre and
    // its place. A GONE child is still drawn while its view animation runs, so closing stays visible.
    private void move(View view, int[] offset) {
        view.clearAnimation();
        view.setVisibility(open ? VISIBLE : GONE);
        Animation animation = open
                ? new TranslateAnimation(-offset[0], 0, -offset[1], 0)
                : new TranslateAnimation(0, -offset[0], 0, -offset[1]);
        animation.setDuration(open ? openDuration : closeDuration);
        animation.setInterpolator(open ? new DecelerateInterpolator() : new AccelerateInterpolator());
        view.startAnimation(animation);
    }

    private void remove(View view) {
        if (view != null) {
            view.clearAnimation();
            removeView(view);
        }
    }

    // The item's centre relative to the button centre: index 0 straight up, the last straight left.
    private int[] offset(int index) {
        int count = items.size();
        double angle = count == 1 ? Math.PI / 4 : index * (Math.PI / 2) / (count - 1);
        int radius = radius();
        return new int[] {(int) Math.round(-radius * Math.sin(angle)), (int) Math.round(-radius * Math.cos(angle))};
    }

    // Large enough to clear the menu button and to keep neighbouring items apart.
    private int radius() {
        double radius = Math.max(2.5 * childSize, fabMenu.getIntrinsicHeight() / 2.0 + childSize);
        int count = items.size();
        if (count > 1) {
            double step = (Math.PI / 2) / (count - 1);
            radius = Math.max(radius, 1.2 * childSize / (2 * Math.sin(step / 2)));
        }
        return (int) Math.ceil(radius);
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
