package com.belsanex.ganga.usercenter;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

/**
 * The floating button. position is the centre of its window on screen.
 */
final class FloatView
        extends ImageView
{
    FloatView(final Context context)
    {
        super(context);
    }

    final Point position = new Point();
}
