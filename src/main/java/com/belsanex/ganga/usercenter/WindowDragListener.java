/*
 * Slides the floating window horizontally. Each frame of a ValueAnimator that must produce Integer
 * values sets the window's x, applies the params through FloatWindow.updateLayoutParams, and then
 * recomputes the view's stored position from the resulting bounds.
 */
package com.belsanex.ganga.usercenter;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.WindowManager;

final class WindowDragListener
        implements ValueAnimator.AnimatorUpdateListener
{
    WindowDragListener(final FloatWindow floatWindow)
    {
        owner = floatWindow;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation)
    {
        final int x = ((Integer) animation.getAnimatedValue()).intValue();
        // view is a static field, so every listener moves the same single view; owner is only
        // passed to the update call.
        final WindowManager.LayoutParams wmParams = (WindowManager.LayoutParams)FloatWindow.view.getLayoutParams();
        wmParams.x = x;
        FloatWindow.updateLayoutParams( owner, wmParams );
        // keep the view's stored position at the centre of its new window bounds
        final Rect screenRect = FloatWindow.rectOf(wmParams);
        FloatWindow.view.position.x = screenRect.centerX();
        FloatWindow.view.position.y = screenRect.centerY();
    }

    private  FloatWindow owner;
}
