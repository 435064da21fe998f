/*
 * Checks how the custom views draw by running them on Robolectric canvases. It reads back the
 * colours of painted round rects and paths, and the shapes' bounds. BorderTextView is taken from
 * MainActivity's layout, where it starts disabled. TrapezoidView is checked both in that layout
 * and as a fresh instance measured at two sizes.
 */
package com.norvinor.appdirectload.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aiwu.com.gamegarden.tw.R;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.view.View.MeasureSpec;

import com.norvinor.appdirectload.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Blue is used for the enabled state and the trapezoid, grey for the disabled state.
     */
    private static final int BLUE = Color.parseColor("#4fc1e9");
    private static final int GREY = Color.parseColor("#d7d7d7");

    /**
     * The activity inflates the real layout, so the views carry their XML attributes.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void borderTextViewDrawsBlueWhenEnabledGreyWhenDisabledAndNothingForEmptyText() {
        // The install button is disabled until the permission is answered, so the first draw shows
        // the disabled look.
        BorderTextView button = activity.findViewById(R.id.textReInstall);
        Canvas canvas = new Canvas();
        button.draw(canvas);
        assertEquals(GREY, button.getBorderColor());
        assertEquals(GREY, button.getCurrentTextColor());
        assertNull(button.getBackground());

        // Enabling switches to a blue rounded border and a state-list background. The text is blue
        // normally and white when pressed.
        button.setEnabled(true);
        button.draw(canvas);
        assertEquals(BLUE, shadowOf(canvas).getLastDrawnRoundRect().paint.getColor());
        assertTrue(button.getBackground() instanceof StateListDrawable);
        assertEquals(BLUE, button.getTextColors().getDefaultColor());
        assertEquals(Color.WHITE, button.getTextColors().getColorForState(new int[] {android.R.attr.state_pressed}, 0));

        // With empty text no round rect is drawn at all.
        button.setText("");
        Canvas empty = new Canvas();
        button.draw(empty);
        assertEquals(0, shadowOf(empty).getRoundRectPaintHistoryCount());
    }

    @Test
    public void trapezoidViewPaintsItsBlueShapeBehindItsChildren() {
        Canvas canvas = new Canvas();
        // Drawing the whole content view shows that the first path painted is the header's blue
        // shape.
        activity.findViewById(android.R.id.content).draw(canvas);
        assertEquals(BLUE, shadowOf(canvas).getDrawnPathPaint(0).getColor());

        // Redrawn after a size change, the shape fits the new size only.
        TrapezoidView header = new TrapezoidView(activity, null);
        Canvas redrawn = new Canvas();
        // Both passes draw onto the same canvas, so path 0 is the 300-wide shape and path 1 the
        // 100-wide one.
        for (int width : new int[] {300, 100}) {
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY));
            header.draw(redrawn);
        }
        RectF bounds = new RectF();
        shadowOf(redrawn).getDrawnPath(1).computeBounds(bounds, true);
        // Width 100 by height 30, as in the second measure.
        assertEquals(new RectF(0, 0, 100, 30), bounds);
    }
}
