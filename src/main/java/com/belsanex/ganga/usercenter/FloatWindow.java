/*
 * Puts a square button in its own application window over the activity and lets the user drag it.
 * On release it moves the button toward whichever side edge its centre is nearer. The constructor
 * builds the view and the window parameters. show() adds the window and records its starting
 * centre in FloatView.position. onTouch then does the rest: DOWN stores where the finger sits
 * inside the button, MOVE repositions the window through updateLayoutParams, and UP starts an
 * animator from the current x to the chosen edge, whose updates go to WindowDragListener.
 */
package com.belsanex.ganga.usercenter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cis.supercat.R;

/**
 * A small button floating over the game. The user drags it; let go, it slides horizontally to the
 * nearer side of the screen.
 */
public final class FloatWindow
        implements View.OnTouchListener
{
    public FloatWindow(final Activity activity)
    {
        windowManager = activity.getWindowManager();
        // Read once here and never updated, so the left/right decision in onTouch always uses the
        // width at construction time.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // 48 dp converted to pixels. For example, density 2.0 gives a 96 by 96 px window.
        final int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        view = new FloatView(activity);
        view.setImageResource(R.drawable.float_button);
        view.setOnTouchListener(this);
        // NOT_FOCUSABLE leaves key input with the game's window. NOT_TOUCH_MODAL lets touches
        // outside the button reach the windows behind it.
        wmParams = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With LEFT | TOP gravity, x and y are offsets from the screen's top-left corner, so
        // rectOf yields screen coordinates.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    public final void show()
    {
        windowManager.addView(view, wmParams);
        // x and y are still 0 here, so the recorded centre is half the size on each axis. For
        // example, 24,24 for a 48 px button.
        final Rect screenRect = rectOf(wmParams);
        view.position.set(screenRect.centerX(), screenRect.centerY());
    }

    /**
     * DOWN, MOVE and UP must arrive in that order: MOVE and UP rely on the touchX/touchY offset
     * stored by DOWN.
     */
    @Override
    public final boolean onTouch(final View v, final MotionEvent event)
    {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Offset of the finger from the window's corner. For example, raw 110 with x 100
                // gives 10, so a later raw 500 puts x at 490 and the button keeps its grip point.
                touchX = event.getRawX() - params.x;
                touchY = event.getRawY() - params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                params.x = (int) (event.getRawX() - touchX);
                params.y = (int) (event.getRawY() - touchY);
                updateLayoutParams(this, params);
                break;
            case MotionEvent.ACTION_UP:
                // Compares the button's centre with mid-screen. With width 1080 and a 96 px
                // button, centre 600 goes to 984 (flush right), and centre 300 goes to 0.
                final int target = rectOf(params).centerX() < screenWidth / 2 ? 0 : screenWidth - params.width;
                final ValueAnimator animator = ValueAnimator.ofInt(params.x, target);
                animator.addUpdateListener(new WindowDragListener(this));
                animator.start();
                break;
            default:
                break;
        }
        // Returning true consumes DOWN, which is what makes the view receive the MOVE and UP of
        // the same gesture.
        return true;
    }

    static void updateLayoutParams(final FloatWindow floatWindow, final WindowManager.LayoutParams wmParams)
    {
        // Pushes the changed x and y to the window manager. Changing the params object alone does
        // not move the window.
        floatWindow.windowManager.updateViewLayout(view, wmParams);
    }

    /**
     * The window's bounds on screen.
     */
    static Rect rectOf(final WindowManager.LayoutParams wmParams)
    {
        return new Rect(wmParams.x, wmParams.y, wmParams.x + wmParams.width, wmParams.y + wmParams.height);
    }

    /**
     * Static, so each new FloatWindow replaces the button held here. updateLayoutParams and the
     * tests reach the button through this field.
     */
    static FloatView view;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams wmParams;
    private final int screenWidth;
    private float touchX;
    private float touchY;
}
