/*
 * Static helpers that an activity calls to size its header logo text, register the feedback
 * service and report a screen view to analytics. SetupActivity_Logo_UserVoice_Analytics runs all
 * three in that order.
 */
package com.midador.endlessjabber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.midador.endlessjabber.library.Helpers;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class LayoutUtils {
    public static void SetupActivity_Logo_UserVoice_Analytics(Activity ctx, TextView logo, String name) {
        SetupHeaderLogo(ctx, logo);
        ConfigureUserVoice(ctx);
        ConfigureAnalytics(ctx, name);
    }

    @SuppressLint("NewApi")
    public static void SetupHeaderLogo(final Activity ctx, final TextView tv) {
        // The header text is limited to 70% of the screen width, for example 756 px on a 1080 px
        // screen.
        int screenWidth = Helpers.GetScreenWidth(ctx);

        Helpers.correctWidth(tv, (int) (screenWidth * 0.7));

        if (Build.VERSION.SDK_INT >= 11) {
            final Drawable original =
                    ctx.getResources().getDrawable(R.drawable.ic_launcher);

            // Scales the launcher icon to the text view's measured height while keeping its aspect
            // ratio. A 96x96 icon next to a 48 px tall view gets scale 48/96 = 0.5 and draws at
            // 48x48.
            final ScaleDrawable scaledLeft = new ScaleDrawable(original, Gravity.CENTER, 1f, 1f) {
                @Override
                public int getIntrinsicHeight() {
                    return tv.getMeasuredHeight();
                }

                @Override
                public int getIntrinsicWidth() {
                    int height = getIntrinsicHeight();
                    float scale = height / (float) original.getIntrinsicHeight();

                    return (int) (scale * super.getIntrinsicWidth());
                }
            };
            // 10000 is the full level; a ScaleDrawable at level 0 draws nothing.
            scaledLeft.setLevel(10000);

            tv.setCompoundDrawablesWithIntrinsicBounds(scaledLeft, null, null, null);
            // The measured height is 0 before the first layout, so the drawable is set again after
            // each layout to pick up the real height.
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    tv.setCompoundDrawablesWithIntrinsicBounds(scaledLeft, null, null, null);
                }
            });
        }
    }

    public static void ConfigureUserVoice(Activity ctx) {
        Config config = new Config("feedback.example");
        config.setForumId(235729);
        UserVoice.init(config, ctx);
    }

    public static void ConfigureAnalytics(Activity ctx, String className) {
        // Requires the activity's Application to be EJApp. The screen name sent is whatever the
        // caller passes.
        Tracker t = ((EJApp) ctx.getApplication()).getTracker(EJApp.TrackerName.APP_TRACKER);
        t.setScreenName(className);
        t.send(new HitBuilders.AppViewBuilder().build());

        // Sends queued hits now instead of waiting for the next periodic dispatch.
        GoogleAnalytics.getInstance(ctx.getBaseContext()).dispatchLocalHits();
    }
}
