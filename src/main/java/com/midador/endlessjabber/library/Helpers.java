/*
 * Holds two view helpers. One shrinks a TextView's font until its text fits a pixel width; the
 * other reads the default display's width in pixels on both old and new platform levels.
 */
package com.midador.endlessjabber.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

public class Helpers {
	public static void correctWidth(TextView textView, int maxTextWidth) {
			Paint textPaint = new Paint();
			Rect bounds = new Rect();

			textPaint.setTypeface(textView.getTypeface());
	    float textSize = textView.getTextSize();
	    textPaint.setTextSize(textSize);
	    String text = textView.getText().toString();
	    textPaint.getTextBounds(text, 0, text.length(), bounds);

	    // Measures with a detached Paint and lowers the size by one pixel per pass. Text measuring
	    // 300 px at size 40 with a limit of 250 keeps shrinking until its bounds are 250 or
	    // narrower.
	    while (bounds.width() > maxTextWidth) {
	        textSize--;
	        textPaint.setTextSize(textSize);
	        textPaint.getTextBounds(text, 0, text.length(), bounds);
	    }

	    // getTextSize returns pixels, so the result is applied in pixel units rather than scaled
	    // again.
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	@SuppressLint("NewApi")
  public static int GetScreenWidth(Context context) {
		Point size = new Point();
		WindowManager w = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		// getSize exists only from this level on, which is why NewApi is suppressed. Earlier
		// levels fall back to the deprecated getWidth.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			w.getDefaultDisplay().getSize(size);
		    return size.x;
		}else{
		    @SuppressWarnings("deprecation")
        Display d = w.getDefaultDisplay(); 
		    @SuppressWarnings("deprecation")
        int width = d.getWidth(); 
		    return width;
		}
	}
}
