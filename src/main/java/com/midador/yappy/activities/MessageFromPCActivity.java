/*
 * Shows a fixed help screen from its layout, with the title bar removed before the content view is
 * set.
 */
package com.midador.yappy.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.midador.endlessjabber.R;

/**
 * Explains how to use Yappy from a computer's browser.
 */
public class MessageFromPCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_from_pc);
    }
}
