package com.midador.endlessjabber.customComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

import com.midador.endlessjabber.R;

/**
 * Fix to restrict the maximum height of the {@link android.widget.ScrollView}.
 * <p/>
 * Just specify the max height in your xml layout .
 * <p/>
 * eg: <br/>
 * <p/>
 * <pre>
 *  {@code
 *      <com.midador.endlessjabber.customComponents.ScrollViewWithMaxHeight
 *          android:id="@+id/scroll"
 *          xmlns:app="http://schemas.android.com/apk/res-auto"
 *          android:layout_width="wrap_content"
 *          android:layout_height="wrap_content"
 *          android:fillViewport="true"
 *          app:maxHeight="320" >
 *
 *          <LinearLayout
 *              android:layout_width="wrap_content"
 *              android:layout_height="wrap_content"
 *              android:orientation="vertical" >
 *              <!-- your additional views (EditText, Buttons, ...)  -->
 *          </LinearLayout>
 *      </com.midador.endlessjabber.customComponents.ScrollViewWithMaxHeight>
 *  }
 * </pre>
 * <p/>
 * Note : you can change the max height at runtime by calling {@link #setMaxHeight(int)}
 *
 */
public class ScrollViewWithMaxHeight extends ScrollView
{
    private int maxHeight;
    /**
     * -1 means no cap. Stored caps are pixels after dip conversion.
     */
    public static int WITHOUT_MAX_HEIGHT_VALUE = -1;

    public ScrollViewWithMaxHeight(Context context)
    {
        super(context);
        maxHeight = WITHOUT_MAX_HEIGHT_VALUE;
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ScrollViewWithMaxHeight,
                0, 0);
        try {
            // The attribute is read as a whole dip number and converted to pixels by setMaxHeight.
            // Without it the view keeps no cap.
            int maxheight = ta.getInt(R.styleable.ScrollViewWithMaxHeight_maxHeight, WITHOUT_MAX_HEIGHT_VALUE);
            if (maxheight != WITHOUT_MAX_HEIGHT_VALUE)
                setMaxHeight(maxheight);

        } finally {
            ta.recycle();
        }
    }

    public ScrollViewWithMaxHeight(
            Context context,
            AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        maxHeight = WITHOUT_MAX_HEIGHT_VALUE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try {
            int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
            // An unspecified spec has no size: without a cap the finally block measures with it as
            // it is, and a cap becomes the size.
            boolean unspecified = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED;
            if (unspecified && maxHeight == WITHOUT_MAX_HEIGHT_VALUE)
                return;
            // The cap only lowers the spec size. The spec is always rebuilt as AT_MOST, so content
            // can still end up shorter.
            if ((maxHeight != WITHOUT_MAX_HEIGHT_VALUE) && (unspecified || hSize > maxHeight))
            {
                hSize = maxHeight;
            }
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    hSize,
                    View.MeasureSpec.AT_MOST);
            // The layout params height is also forced to the capped size.
            getLayoutParams().height = hSize;
        }
        catch ( Exception e) {
            // The finally block still runs super.onMeasure after this return, so measurement
            // always happens, using the original spec if the failure came before it was rebuilt.
            return;
        }
        finally
        {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * @param h the max height dip value
     */
    public void setMaxHeight(int h)
    {
        // Converts dip to pixels, e.g. 320 at density 2.0 becomes 640 px.
        maxHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                h,
                getResources().getDisplayMetrics());
    }
}
