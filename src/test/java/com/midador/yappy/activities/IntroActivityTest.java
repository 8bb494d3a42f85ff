/*
 * Checks the intro wizard and two of its custom views. A new user opening IntroActivity stays on
 * the first slide, with no redirect and no finish. The slide indicator is checked by recording its
 * drawCircle calls on a stub Canvas, both at its laid-out size and after being wrapped around its
 * content. ScrollViewWithMaxHeight is measured with no max-height attribute to show it takes its
 * content's height.
 */
package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.midador.endlessjabber.customComponents.CirclePageIndicator;
import com.midador.endlessjabber.customComponents.ScrollViewWithMaxHeight;
import com.midador.stubs.Screen;
import com.midador.yappy.intro.IntroActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test builds its own activity or view from scratch, so the tests share no state.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void aNewUserStaysInTheWizardOnTheFirstSlide() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Idling the main looper runs work the activity posted during setup, such as a redirect
        // that would otherwise be missed.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // No started activity and no finishing means the wizard did not pass a new user on to
        // another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.midador.endlessjabber.R.id.fragment_container)
                instanceof IntroActivityFragment);
        assertTrue(Screen.texts(activity).contains(activity.getString(com.midador.endlessjabber.R.string.intro_slide1Text)));
    }

    /** Draws the indicator and returns its dots as {x, y, radius}, checking that each lies inside it. */
    static List<float[]> dots(View indicator) {
        List<float[]> dots = new ArrayList<>();
        // The anonymous Canvas overrides only drawCircle, so the indicator's other drawing is
        // dropped and just the dots are collected.
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                dots.add(new float[] {x, y, radius});
            }
        });
        for (float[] d : dots) {
            // A dot fits horizontally when its leftmost point (x minus radius) is at least 0 and
            // its rightmost (x plus radius) is at most the width.
            assertTrue(d[0] - d[2] >= 0 && d[0] + d[2] <= indicator.getWidth());
            assertTrue(d[1] - d[2] >= 0 && d[1] + d[2] <= indicator.getHeight());
        }
        return dots;
    }

    @Test
    public void theSlideDotsAreCentredAndFitTheirView() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CirclePageIndicator indicator = activity.findViewById(com.midador.endlessjabber.R.id.indicator);

        List<float[]> dots = dots(indicator);
        // Four dots are expected, one drawn per intro slide page.
        assertEquals(4, dots.size());
        // Dots centred in the view are mirror images about its middle. For a width of 100, the
        // first and last x values could be 20 and 80, which sum to 100. The delta of 0.01 allows
        // for float rounding.
        assertEquals(indicator.getWidth(), dots.get(0)[0] + dots.get(3)[0], 0.01);

        // Wrapped round its content, as with wrap_content.
        indicator.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Layout applies the measured size, so the width and height that dots checks against are
        // the wrapped ones.
        indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
        assertEquals(4, dots(indicator).size());
    }

    @Test
    public void aScrollViewWithoutMaxHeightTakesItsContentsHeight() {
        // The empty attribute set gives the view no max height, which is the case under test.
        ScrollViewWithMaxHeight scroll = new ScrollViewWithMaxHeight(app(), Robolectric.buildAttributeSet().build());
        View content = new View(app());
        content.setMinimumHeight(100);
        scroll.addView(content);
        scroll.setLayoutParams(new android.view.ViewGroup.LayoutParams(200, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        // With an AT_MOST limit of 500, the view must shrink to its 100-pixel content rather than
        // fill the limit.
        scroll.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(100, scroll.getMeasuredHeight());
        // Inside another scrolling container.
        scroll.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An UNSPECIFIED spec of 0 must still give 100, not 0.
        assertEquals(100, scroll.getMeasuredHeight());
    }
}
