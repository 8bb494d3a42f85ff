package com.midador.endlessjabber.customComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.midador.endlessjabber.R;

/**
 * Draws one dot per adapter page. As the pager scrolls, the current dot shrinks and fades while
 * the next one grows and takes the selected colour. Pager events are passed on to PageListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener{
    private float mRadius;
    private final Paint mPaintFill;
    private ViewPager mViewPager;
    public ViewPager.OnPageChangeListener PageListener;
    private int mScrollState;
    private int mCurrentPage;
    private int mColor;
    private int mColorSelected;
    private Context myContext;
    private float mPageOffset;
    /**
     * A multiplier of 1 lets the selected dot reach up to twice the base radius.
     */
    private float mSelectedRadiusDifference = 1;

    public CirclePageIndicator(Context context)
    {
        super(context);
        mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        init(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        init(context);
    }

    @SuppressLint("NewApi")
    private void init(Context context)
    {
        myContext = context;
        mPaintFill.setStyle(Paint.Style.FILL);

        // set our default color
        mPaintFill.setColor(myContext.getResources().getColor(R.color.viewPagerLight));

        // set our colors for slide
        mColor = myContext.getResources().getColor(R.color.viewPagerLight);
        mColorSelected = myContext.getResources().getColor(R.color.viewPagerSelected);

        // calculate our size of our radius depending on the current device size
        WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int w;
        int h;

        // The radius is the smaller screen side divided by 80 using integer division, e.g. 1080 x
        // 1920 gives 13 px. API 13 and later use getSize(); older versions use the deprecated
        // getters.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            w = size.x;
            h = size.y;
        }
        else
        {
            w = display.getWidth();  // deprecated
            h = display.getHeight();  // deprecated
        }

        // determine whether to use width or height
        int min = (w >= h) ? h : w;

        // radius is a fraction of the smaller screen dimension
        mRadius = (min / 80);

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        mScrollState = state;//must set this value to know the scroll state

        invalidate();

        // renotify child if they wanted info
        if (PageListener != null)
            PageListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels)
    {
        //set current page and current page offset
        mCurrentPage = position;
        // Offset runs from 0 to 1 as the next page slides in. onDraw uses it to blend size and
        // colour.
        mPageOffset = offset;

        invalidate();

        // renotify child if they wanted info
        if (PageListener != null)
            PageListener.onPageScrolled(position, offset, offsetPixels);
    }

    @Override
    public void onPageSelected(int position)
    {
        //if not current page do not change posistion cause we are using float slide color
        if(mScrollState == ViewPager.SCROLL_STATE_IDLE)
        {
            // Only updates while idle, because during a drag onPageScrolled drives the position
            // and a jump here would break the blend.
            mCurrentPage = position;
            invalidate();
        }

        // renotify child if they wanted info
        if (PageListener != null)
            PageListener.onPageSelected(position);
    }

    /////////////////////
    // setChildListener - Allow others outside of this class to listen for these changes in positions
    /////////////////////
    public void setChildListener(ViewPager.OnPageChangeListener listener)
    {
        PageListener = listener;
    }

    /////////////////////
    // setViewPager - This is for binding to the viewpager so if info it changes, it updates
    /////////////////////
    public void setViewPager(ViewPager view)
    {
        // Rebinding the same pager does nothing. An adapter is required because drawing and
        // measuring read its count.
        if (mViewPager == view)
            return;

        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");

        mViewPager = view;
        // This replaces any listener already on the pager, so other code should register through
        // setChildListener.
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /////////////////////
    // setCurrentItem - set which item we're currently viewing
    /////////////////////
    public void setCurrentItem(int item)
    {
        // setViewPager must be called first.
        if (mViewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");

        //set current selected page of viewpager
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    /////////////////////
    // onDraw - do the drawing of the indicators along with the animation during a scroll.
    /////////////////////
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // if no viewpager, don't go any further
        if(mViewPager == null)
            return;

        // figure out how many items we have to display
        final int count = mViewPager.getAdapter().getCount();
        // No pages means nothing is drawn.
        if (count == 0) return;

        if (mCurrentPage >= count) {
            // If the adapter shrank below the current page, clamp to the last page. setCurrentItem
            // invalidates, so the next pass draws.
            setCurrentItem(count - 1);
            return;
        }

        // layout calculations
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();

        // Dots are 6 radii apart, centre to centre, and centred one selected radius below the top.
        // For example, radius 10, count 3, width 400 and no padding give startX = 200 - 60 = 140,
        // with dots at 140, 200 and 260.
        final float spacing = mRadius * 6;
        final float centerY = paddingTop + mRadius * (1 + mSelectedRadiusDifference);
        final float startX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0f - (count - 1) * spacing / 2.0f;

        // now actually do the drawing
        for(int i = 0; i < count; i++)
        {
            float dotRadius = mRadius;

            // Every dot starts at base colour and radius. At offset 0.5 the current and next dots
            // both have radius 1.5r and a midway colour.
            mPaintFill.setColor(mColor);

            if (i == mCurrentPage) {
                // if this is the current selected page
                dotRadius += (1 - mPageOffset) * (mRadius * mSelectedRadiusDifference);// adjust radius according to page offset

                // adjust color accordingly
                int red = (int) (Color.red(mColorSelected) * (1 - mPageOffset) + Color.red(mColor) * (mPageOffset));
                int grn = (int) (Color.green(mColorSelected) * (1 - mPageOffset) + Color.green(mColor) * (mPageOffset));
                int blu = (int) (Color.blue(mColorSelected) * (1 - mPageOffset) + Color.blue(mColor) * (mPageOffset));
                mPaintFill.setColor(Color.rgb(red, grn, blu));

            } else if (i == mCurrentPage + 1) {//if next page
                dotRadius += mPageOffset * (mSelectedRadiusDifference * mRadius);// adjust radius

                //adjust color accordingly
                int red = (int) (Color.red(mColorSelected) * mPageOffset + Color.red(mColor) * (1 - mPageOffset));
                int grn = (int) (Color.green(mColorSelected) * mPageOffset + Color.green(mColor) * (1 - mPageOffset));
                int blu = (int) (Color.blue(mColorSelected) * mPageOffset + Color.blue(mColor) * (1 - mPageOffset));
                mPaintFill.setColor(Color.rgb(red, grn, blu));

            }

            canvas.drawCircle(startX + i * spacing, centerY, dotRadius, mPaintFill);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureLong(int measureSpec)
    {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without a pager there is no count, so the spec size is used as is.
        if ((specMode == MeasureSpec.EXACTLY) || (mViewPager == null))
        {
            //We were told how big to be
            result = specSize;
        }
        else //desired width
        {
            //Calculate the width according the views count
            int count = mViewPager.getAdapter().getCount();
            // The spacing between the outer dots plus a selected dot's diameter, e.g. radius 10 and
            // 3 pages give 120 + 40 + 1 = 161 px plus horizontal padding.
            result = (int) (getPaddingLeft() + getPaddingRight() + (count - 1) * 6 * mRadius + 2 * mRadius * (1 + mSelectedRadiusDifference) + 1);

            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureShort(int measureSpec)
    {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // When not exact, the height is the selected dot's diameter plus vertical padding plus 1,
        // e.g. radius 13 gives 53 px.
        if (specMode == MeasureSpec.EXACTLY)
        {
            //We were told how big to be
            result = specSize;
        }
        else //desired height
        {
            //Measure the height
            result = (int)(2 * mRadius * (1 + mSelectedRadiusDifference) + getPaddingTop() + getPaddingBottom() + 1);

            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return result;
    }
}
