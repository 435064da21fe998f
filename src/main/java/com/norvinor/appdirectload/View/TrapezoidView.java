/*
 * A RelativeLayout that paints a filled four-sided shape in one colour behind its children, blue
 * by default and changed through setColor.
 */
package com.norvinor.appdirectload.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TrapezoidView extends RelativeLayout {

    private Paint paint;
    private Path path;
    private int color;

    public TrapezoidView(Context context){
        super(context);
        if(paint == null){
            paint = new Paint();
        }
        if(path==null){
            path = new Path();
        }
        this.color = Color.parseColor("#4fc1e9");
        // Layouts skip onDraw by default; without this the shape is never painted.
        this.setWillNotDraw(false);
    }
    public TrapezoidView(Context context,AttributeSet attrs) {
        super(context, attrs);
        if(paint == null){
            paint = new Paint();
        }
        if(path==null){
            path = new Path();
        }
        this.color = Color.parseColor("#4fc1e9");
        this.setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        paint.setColor(color);
        paint.setAntiAlias(true);
        // The path is rebuilt from the measured size on each draw: for a 300x90 view the corners
        // are (0,0), (300,0), (300,30) and (0,90), so the right edge covers only the top third.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, height/3);
        path.lineTo(0, height);
        path.close();

        canvas.drawPath(path, paint);

    }

    public void setColor(int color){
        this.color = color;
        invalidate();
    }

}
