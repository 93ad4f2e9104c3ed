/*
 * Checks the floating button's drag-and-release behaviour on a fully started AppActivity, through
 * the static FloatWindow.view. Touches are dispatched straight to the view. The main looper is
 * then advanced so the release animation completes, and the resulting window params and
 * FloatView.position are compared with the expected edge and centre.
 */
package com.belsanex.ganga.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.cis.supercat.AppActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest
{
    /**
     * Builds a single-pointer event at x, y; getRawX/getRawY, which FloatWindow reads, report the
     * same values.
     */
    private static void touch(final int action, final float x, final float y)
    {
        final long now = SystemClock.uptimeMillis();
        FloatWindow.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Puts a finger down 10 px inside the button, moves it to x, y and lets go.
     */
    private static WindowManager.LayoutParams dragAndRelease(final float x, final float y)
    {
        // Read before the drag, so the DOWN lands 10 px right of and below the window's corner.
        final WindowManager.LayoutParams start = (WindowManager.LayoutParams) FloatWindow.view.getLayoutParams();
        touch(MotionEvent.ACTION_DOWN, start.x + 10, start.y + 10);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Two seconds of looper time lets the release animator run to its end before the params
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (WindowManager.LayoutParams) FloatWindow.view.getLayoutParams();
    }

    @Test
    public void releasedTheButtonSlidesToTheNearerSide()
    {
        final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(FloatWindow.view.isAttachedToWindow());

        // Finger offset is 10, so y becomes 300 - 10 = 290. The centre lies right of mid-screen,
        // so x ends flush with the right edge.
        WindowManager.LayoutParams params = dragAndRelease(screenWidth * 3 / 4, 300);
        assertEquals(screenWidth - params.width, params.x);
        assertEquals(290, params.y);
        final Rect bounds = FloatWindow.rectOf(params);
        // After the slide, the recorded position must equal the window's current centre, not its
        // starting one.
        assertEquals(bounds.centerX(), FloatWindow.view.position.x);
        assertEquals(bounds.centerY(), FloatWindow.view.position.y);

        // Dropped a quarter of the way across, the button goes to the left edge, x = 0.
        params = dragAndRelease(screenWidth / 4, 300);
        assertEquals(0, params.x);
        assertEquals(FloatWindow.rectOf(params).centerX(), FloatWindow.view.position.x);
    }
}
