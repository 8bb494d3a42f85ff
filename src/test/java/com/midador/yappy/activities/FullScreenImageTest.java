/*
 * Checks that tapping an MMS picture opens FullScreenImageActivity. The test seeds three picture
 * messages in Bob's conversation, opens it, and taps the first picture. It then builds the
 * recorded activity by hand and checks the 40-pixel bitmap, the hidden progress view, the sender's
 * name, the WebID extra, and one extra download from the server. Its helper nameOnTap repeats the
 * tap on any row view and returns the name the full screen shows.
 */
package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J32: tapping the picture of an MMS opens it full screen, downloaded by its WebID. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The property lets java.awt image code run in the test JVM without a display.
        System.setProperty("java.awt.headless", "true");
        server = TestHost.start();
    }

    @Test
    public void pictureOpensFullScreen() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        contact(phone, "7", "Bob", "15550001111");
        mms(phone, 5, "15550001111", "Look", 1_000_000L, 40, 30);
        mms(phone, 6, "15550001111", "More", 1_060_000L, 40, 30);
        // Only the third picture is flagged FromMe, so its full screen should name the user rather
        // than Bob.
        mms(phone, 7, "15550001111", "Mine", 1_120_000L, 40, 30).put("FromMe", true);
        MessengerActivity activity = open(null).get();
        ListView list = list(activity, Fragment_ConversationList.class);
        waitFor("the list", 10, () -> list.getAdapter().getCount() == 1);
        // On the phone layout the conversation opens only when its row is tapped.
        tapRow(list, 0);
        ListView messages = list(activity, Fragment_Conversation.class);
        // Child views are awaited as well as the count, because the next lines read the first
        // laid-out row.
        waitFor("the picture messages", 10, () -> messages.getAdapter().getCount() == 3 && messages.getChildCount() > 0);

        ImageView picture = messages.getChildAt(0).findViewById(R.id.image);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The item at the first visible position backs child 0, so this is the WebID of the
        // picture about to be tapped.
        String webId = ((com.midador.yappy.dto.Message) messages.getAdapter().getItem(messages.getFirstVisiblePosition())).getWebID();
        // Downloads of this picture are counted before the tap, so the later check can require
        // exactly one more, made by the full screen.
        int previews = received(server, "tablet/mms/" + webId + "/0").size();
        picture.performClick();
        // Robolectric only records the started activity, so the test builds it from the recorded
        // intent.
        Intent full = shadowOf(app()).getNextStartedActivity();
        FullScreenImageActivity screen = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();

        ImageView pic = screen.findViewById(R.id.pic);
        waitFor("the picture", 10, () -> pic.getDrawable() instanceof BitmapDrawable);
        // A width of 40 matches the size given to mms above, which shows the downloaded bitmap is
        // the one displayed.
        assertEquals(40, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals(webId, full.getStringExtra("WebID"));
        assertEquals(previews + 1, received(server, "tablet/mms/" + webId + "/0").size());

        // Bob's second picture names him; my picture, bound on the recycled row of his first, names me
        View bobsFirst = messages.getAdapter().getView(0, null, messages);
        assertEquals("Bob", nameOnTap(messages.getAdapter().getView(1, null, messages)));
        // The old row is passed as convertView, so the adapter must rebind it. A name left over
        // from Bob's first picture would fail this check.
        assertEquals("Me", nameOnTap(messages.getAdapter().getView(2, bobsFirst, messages)));
    }

    /**
     * Taps the picture in the given row and returns the name the resulting full screen shows. Each
     * call consumes one recorded started activity.
     */
    String nameOnTap(View row) {
        row.findViewById(R.id.image).performClick();
        Intent full = shadowOf(app()).getNextStartedActivity();
        FullScreenImageActivity screen = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        return ((TextView) screen.findViewById(R.id.name)).getText().toString();
    }
}
