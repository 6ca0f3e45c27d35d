/*
 * Custom view that draws a single Path using an anti-aliased, round-jointed, 8-pixel stroke in the
 * border color. onDraw only replays the current path, so code that adds segments to path must also
 * invalidate the view for them to appear.
 */
package com.pelmelix.jallenex.maps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelmelix.signaltracker.R;

/**
 * A very simple view that draws a freehand path on the screen. It keeps no history.
 */
public class FreeDrawView extends View {

    public Path path = new Path();
    public Paint paint = new Paint();

    public float lastX;
    public float lastY;

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.border_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(8f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }
}
