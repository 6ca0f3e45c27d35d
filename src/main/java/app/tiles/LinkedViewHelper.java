package app.tiles;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.a_2;

public abstract class LinkedViewHelper extends a_2 {

    public boolean hideViews;
    public boolean elevateViews;

    @Override
    public void f(AttributeSet attrs) {
        super.f(attrs);
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    AttributeIds.viewAttrs);
            int n = array.getIndexCount();
            for (int i = 0; i < n; i++) {
                int atr = array.getIndex(i);
                // index 6 is android:visibility, index 13 is android:elevation
                if (atr == 6) {
                    hideViews = true;
                } else if (atr == 13) {
                    elevateViews = true;
                }
            }
            // The TypedArray must be recycled once read and not used afterwards.
            array.recycle();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Nothing is applied unless the parent is a ConstraintLayout. Ids the parent cannot
        // resolve (null) are skipped.
        if (hideViews || elevateViews) {
            ViewParent parent = this.getParent();
            if ((parent != null) && (parent instanceof ConstraintLayout)) {
                ConstraintLayout constraintLayout = (ConstraintLayout) parent;
                int vis = this.getVisibility();
                float elevation = this.getElevation();
                for (int i = 0; i < b; i++) {
                    int id = a[i];
                    View linkedView = constraintLayout.d(id);
                    if (linkedView != null) {
                        if (hideViews) {
                            linkedView.setVisibility(vis);
                        }
                        // Elevation is added to the linked view's current translationZ. Zero or
                        // negative elevation leaves it unchanged.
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
        d();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        d();
    }

    protected LinkedViewHelper() {
        super(null);
    }
}
