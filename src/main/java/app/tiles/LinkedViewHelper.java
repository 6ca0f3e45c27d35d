/*
 * Makes a ConstraintLayout helper pass its own visibility and elevation on to the sibling views
 * whose ids it references. init reads the layout attributes to decide which of the two properties
 * onAttachedToWindow forwards. setVisibility and setElevation forward both on every later change
 * through applyLayoutFeatures. Elevation reaches each linked view as translationZ added to the
 * view's current value, and only when it is positive. The class is abstract with a protected
 * constructor, so only a subclass can be placed in a layout.
 */
package app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintHelper;

public abstract class LinkedViewHelper extends ConstraintHelper {

    /**
     * Set by init when the attribute array reports index 6; then onAttachedToWindow copies this
     * helper's visibility to the linked views.
     */
    public boolean hideViews;
    /**
     * Set by init when the attribute array reports index 13; then onAttachedToWindow adds this
     * helper's elevation to the linked views' translationZ.
     */
    public boolean elevateViews;

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    AttributeIds.viewAttrs);
            int n = array.getIndexCount();
            for (int i = 0; i < n; i++) {
                // getIndex yields only attributes actually written in the layout, so a flag turns
                // on only when that attribute was set there.
                int atr = array.getIndex(i);
                // index 6 is android:visibility, index 13 is android:elevation
                if (atr == 6) {
                    hideViews = true;
                } else if (atr == 13) {
                    elevateViews = true;
                }
            }
            // Must come after the loop, because a recycled TypedArray can no longer be read.
            array.recycle();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (hideViews || elevateViews) {
            ViewParent parent = this.getParent();
            // Linked ids resolve only through a ConstraintLayout parent; under any other parent
            // nothing is forwarded.
            if ((parent != null) && (parent instanceof ConstraintLayout)) {
                ConstraintLayout constraintLayout = (ConstraintLayout) parent;
                int vis = this.getVisibility();
                float elevation = this.getElevation();
                // mIds and mCount are ConstraintHelper's referenced ids; an id with no matching
                // child gives null and is skipped.
                for (int i = 0; i < mCount; i++) {
                    int id = mIds[i];
                    View linkedView = constraintLayout.getViewById(id);
                    if (linkedView != null) {
                        if (hideViews) {
                            linkedView.setVisibility(vis);
                        }
                        // Zero or negative elevation leaves translationZ as is; otherwise it is
                        // added, e.g. translationZ 2 plus elevation 4 gives 6.
                        if (elevateViews && (elevation > 0)) {
                            linkedView.setTranslationZ(linkedView.getTranslationZ() + elevation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        // Runs after super so that getElevation inside applyLayoutFeatures already returns the new
        // value.
        applyLayoutFeatures();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        applyLayoutFeatures();
    }

    /**
     * Hands this helper's visibility and elevation on to the views it references, as
     * ConstraintHelper does from version 2 on (the served 1.1.3 lacks it).
     */
    public void applyLayoutFeatures() {
        // Unlike onAttachedToWindow, this forwards visibility and elevation whatever hideViews and
        // elevateViews hold.
        if (getParent() instanceof ConstraintLayout) {
            for (int i = 0; i < mCount; i++) {
                View linkedView = ((ConstraintLayout) getParent()).getViewById(mIds[i]);
                if (linkedView != null) {
                    linkedView.setVisibility(getVisibility());
                    if (getElevation() > 0) {
                        linkedView.setTranslationZ(linkedView.getTranslationZ() + getElevation());
                    }
                }
            }
        }
    }

    protected LinkedViewHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
