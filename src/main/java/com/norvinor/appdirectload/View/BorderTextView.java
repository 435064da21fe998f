/*
 * A TextView that draws a rounded 2-pixel outline in its border colour and, while enabled, fills
 * with that colour and shows white text when pressed. The colours live in fields built by the
 * constructors and rebuilt by setEnabled; onDraw applies them on every pass, so a change shows at
 * the next redraw. setEnabled switches between a blue and a grey scheme.
 */
package com.norvinor.appdirectload.View;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderTextView extends TextView {
    private RectF borderRect;
    private Paint borderPaint;
    private StateListDrawable stateDrawable;
    private int borderColor;

    private ColorStateList textColors;

    private Context context;

    private boolean enabled = true;

    /**
     * Used when inflated from XML: blue border, white text when pressed and blue otherwise.
     */
    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        borderColor = Color.parseColor("#4fc1e9");

        borderRect = new RectF();
        stateDrawable = new StateListDrawable();
        // The pressed fill applies only when the view is both pressed and enabled.
        pressedState = new int[]{
                android.R.attr.state_pressed,
                android.R.attr.state_enabled
        };
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2F);
        borderPaint.setAntiAlias(true);

        int colors[];
        int states[][];
        colors = new int[]{
                Color.WHITE,
                borderColor
        };
        // ColorStateList takes the first matching entry, so the pressed set must come before the
        // empty set, which matches every state.
        states = new int[][]{
                new int[]{
                        android.R.attr.state_pressed
                }, new int[]{}
        };
        textColors = new ColorStateList(states, colors);
    }

    /**
     * Used when created in code: the border is white, so the text is white whether pressed or not.
     */
    public BorderTextView(Context context) {
        super(context);
        this.context = context.getApplicationContext();
        borderColor = Color.WHITE;

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2F);
        borderPaint.setAntiAlias(true);
        borderRect = new RectF();
        stateDrawable = new StateListDrawable();

        pressedState = new int[]{
                android.R.attr.state_pressed,
                android.R.attr.state_enabled
        };

        int colors[];
        int states[][];
        colors = new int[]{
                Color.WHITE,
                borderColor
        };

        states = new int[][]{
                new int[]{
                        android.R.attr.state_pressed
                }, new int[]{}
        };

        textColors = new ColorStateList(states, colors);
    }


    public static GradientDrawable createColorDrawable(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        return shape;
    }

    /**
     * Enabled restores the blue scheme; disabled uses grey for border and text in every state.
     * Either way setBorderColor triggers the redraw.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        int color = 0;
        if (enabled) {
            color = Color.parseColor("#4fc1e9");
            borderColor = color;
            int colors[] = new int[]{
                    Color.WHITE,
                    color
            };
            int states[][] = new int[][]{
                    new int[]{
                            android.R.attr.state_pressed
                    }, new int[]{}
            };
            textColors = new ColorStateList(states, colors);
            setBorderColor(borderColor);
        } else {
            color = Color.parseColor("#d7d7d7");
            borderColor = color;
            int colors[] = new int[]{
                    color
            };
            int states[][] = new int[][]{
                    new int[]{}
            };
            textColors = new ColorStateList(states, colors);
            setBorderColor(borderColor);
        }

    }

    int[] pressedState;


    @Override
    protected void onDraw(Canvas canvas) {
        // With no text nothing is drawn at all, not even the TextView's own content.
        if (getText().toString().length() == 0) return;
        borderPaint.setColor(borderColor);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        // The outline is inset 4 pixels on each side; on a 100x40 view it runs from (4,4) to
        // (96,36).
        borderRect.set(4, 4, width-4, height-4);
        canvas.drawRoundRect(borderRect, 5, 5, borderPaint);
        GradientDrawable drawable = createColorDrawable(borderColor);
        drawable.setCornerRadius(5F);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (enabled) {
                // The pressed fill is added only while the background is null or not a
                // StateListDrawable. Once stateDrawable is set, later draws skip this, so the fill
                // keeps the colour of the first draw; a StateListDrawable background set elsewhere
                // is left alone.
                if (getBackground() != null) {
                    if (!getBackground().getClass().getSimpleName().equals("StateListDrawable")) {
                        stateDrawable.addState(pressedState, drawable);
                        setBackground(stateDrawable);
                    }
                } else {
                    stateDrawable.addState(pressedState, drawable);
                    setBackground(stateDrawable);
                }
            }
            // Text colours are reapplied on each draw, from API 16 up.
            setTextColor(textColors);
        }

        super.onDraw(canvas);
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Changes the outline colour used by onDraw; textColors stays as it was.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
        requestLayout();
    }
}
