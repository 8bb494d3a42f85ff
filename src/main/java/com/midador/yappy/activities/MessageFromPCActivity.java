package com.midador.yappy.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.midador.endlessjabber.R;

/**
 * Explains how to use Yappy from a computer's browser and opens the web client.
 */
public class MessageFromPCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_from_pc);

        Button openWeb = (Button) findViewById(R.id.btnOpenWeb);
        openWeb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger-app.example/web"));
                startActivity(browserIntent);
            }
        });
    }
}
