/*
 * Host helper for the start and the tests: lists what a screen shows, its visible texts and
 * controls, one line each.
 */
package com.midador.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

public class Screen {
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("Screen of " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : "") + "\n");
        walk(activity.getWindow().getDecorView(), "  ", sb);
        return sb.toString();
    }

    /** Every visible text on the screen, joined with newlines. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static void walk(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() != View.NO_ID && v.getResources() != null ? name(v) : "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof CompoundButton ? "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] "
                    : (v.isClickable() ? "(button) " : "");
            if (t.getText().length() > 0 || v.isClickable()) {
                sb.append(indent).append(kind).append(t.getText()).append(id).append('\n');
            }
        } else if (v.isClickable() && !(v instanceof ViewGroup)) {
            sb.append(indent).append("(").append(v.getClass().getSimpleName()).append(")").append(id).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), indent, sb);
        }
    }

    private static String name(View v) {
        try {
            return "  #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
