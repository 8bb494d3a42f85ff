// Stand-in for the UserVoice SDK's UserVoice entry point (the UserVoice service is not served
// here). init keeps nothing; launchUserVoice opens feedback the plainest way: a mail to the
// support address the app already uses for its log e-mail (AdvancedFragment).
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {
    private static final String FEEDBACK_ADDRESS = "support@mail.example";

    public static void init(Config config, Context context) {
    }

    public static void launchUserVoice(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
