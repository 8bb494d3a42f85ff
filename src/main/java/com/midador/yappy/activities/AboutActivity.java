/*
 * Shows the about screen with no title bar and fills the version text from the installed package's
 * version name. If the package lookup fails, the stack trace is printed and the version view keeps
 * the text its layout gives it.
 */
package com.midador.yappy.activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.midador.endlessjabber.R;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = findViewById(R.id.aboutVersion);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("App version: " + pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
