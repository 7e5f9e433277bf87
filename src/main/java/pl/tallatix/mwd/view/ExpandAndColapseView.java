/*
 * A LinearLayout that plays a vertical grow animation when shown and is removed at once when
 * hidden. The isVisable flag is kept in step with every visibility change.
 */
package pl.tallatix.mwd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

/**
 * LinearLayout that unfolds downwards when shown and is gone when hidden.
 */
public class ExpandAndColapseView extends LinearLayout {

    /**
     * True while the view is VISIBLE.
     */
    public boolean isVisable;

    public ExpandAndColapseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts the flag from the visibility the layout attributes set.
        isVisable = getVisibility() == VISIBLE;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        isVisable = visibility == VISIBLE;
    }

    public void startShowAnimation() {
        setVisibility(VISIBLE);
        // Y scales from 0 to 1 about the default pivot at the top-left corner, so the content
        // unfolds downwards over 300 ms.
        ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0f, 1f);
        animation.setDuration(300);
        startAnimation(animation);
    }

    public void startHideAnimation() {
        // Stops a show animation that is still running, so it does not keep drawing after the view
        // is set GONE.
        clearAnimation();
        setVisibility(GONE);
    }
}
