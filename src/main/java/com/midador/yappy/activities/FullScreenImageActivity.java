/*
 * Shows one picture full screen with its sender's name, avatar and a caption, all taken from the
 * launching intent's extras. The picture loads from a local path when one is given, otherwise from
 * a web id. Without extras, only the empty layout is shown.
 */
package com.midador.yappy.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.endlessjabber.R;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.dto.Account;
import com.midador.yappy.utilities.AvatarLoaderTask;
import com.midador.yappy.utilities.LocalMMSLoaderTask;
import com.midador.yappy.utilities.MMSLoaderTask;

public class FullScreenImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image);

		Bundle b = getIntent().getExtras();

		if (b != null) {
			if (b.containsKey("Text"))
				((TextView) findViewById(R.id.time))
						.setText(b.getString("Text"));

			TextView name = findViewById(R.id.name);
			// The name defaults to "Me".
			if (b.containsKey("Name"))
				name.setText(b.getString("Name"));
			else
				name.setText("Me");

			ImageView avatar = findViewById(R.id.avatar);
			// Without an Avatar extra, the selected account's avatar is loaded instead, and none
			// is loaded when no account is selected.
			if (b.containsKey("Avatar"))
				new AvatarLoaderTask(avatar, true).execute(b.getString("Avatar"));
			else {
				Account selected = AccountAdapter.getInstance()
						.GetSelectedAccount();
				if (selected != null)
					new AvatarLoaderTask(avatar, false).execute(
							selected.getUniqueIdentifier(),
							selected.getAvatarURL(), "62");
			}
			// LocalPath wins when both it and WebID are present.
			if (b.containsKey("LocalPath")) {
				ImageView iv = findViewById(R.id.pic);
				Integer rotation = null;
				// The rotation arrives as a string; a value that is not a number makes parseInt
				// throw NumberFormatException.
				if (b.containsKey("DefaultRotation"))
					rotation = Integer.parseInt(b.getString("DefaultRotation"));
				
				new LocalMMSLoaderTask(iv, b.getString("LocalPath"), null,
						false, true, findViewById(R.id.progress), 
                            null, rotation)
						.execute();
			} else if (b.containsKey("WebID")) {
				ImageView iv = findViewById(R.id.pic);
				new MMSLoaderTask(iv, 0, null, false, true,
						findViewById(R.id.progress), null)
						.execute(b.getString("WebID"));
			}
		}
	}

}
