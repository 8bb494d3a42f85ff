package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;
import com.midador.stubs.SyncRoutes;
import com.midador.yappy.dto.Message;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J37-J41: the Yap toggle and invite, linguistics, a new message, sharing into the app, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MessengerExtrasTest {
    /**
     * Times are in milliseconds: MINUTE is 60,000, and START is the base time the seeded messages
     * count from.
     */
    static final long START = 1_000_000_000L, MINUTE = 60_000L;
    static final String BOB = "15550001111", CAROL = "15550002222";
    StandInServer server;
    StandInServer.Device phone;
    MessengerActivity activity;
    /**
     * openMessenger sets the activity and list fields, and the other helpers read them.
     */
    ListView list;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        phone = register(server, "15551230000");
        // Only Bob gets a contact, so Carol's row and conversation go by her number.
        contact(phone, "7", "Bob", BOB);
    }

    /** Opens the messenger once the phone's messages are on the server. */
    void openMessenger(int conversations) throws Exception {
        activity = open(null).get();
        list = list(activity, Fragment_ConversationList.class);
        // The expected count is the number of seeded conversations, so a test passes 0 when it
        // seeds none.
        waitFor("the list", 10, () -> list.getAdapter().getCount() == conversations);
    }

    /** Opens the list's row of this name and waits for its messages from the server. */
    ListView openConversation(String name) throws Exception {
        // GetMessages requests are counted before the tap, so the wait below needs a new request
        // rather than one from an earlier opening.
        int asked = received(server, "tablet/GetMessages").size();
        tapRow(list, rows(list).indexOf(name));
        ListView messages = list(activity, Fragment_Conversation.class);
        // Both a new request and a non-empty adapter are needed, because the pane can still show
        // an earlier conversation's messages.
        waitFor("the messages", 10, () -> received(server, "tablet/GetMessages").size() > asked && messages.getAdapter().getCount() > 0);
        idle();
        return messages;
    }

    static List<String> texts(ListView messages) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getCount(); i++) out.add(((Message) messages.getAdapter().getItem(i)).getText());
        return out;
    }

    static boolean fromServer(ListView messages, String text) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            Message m = (Message) messages.getAdapter().getItem(i);
            // A server copy is one with a real MessageID (not -1) that is not still queued.
            if (m.getMessageID() != -1 && !m.getIsQueue() && text.equals(m.getText())) return true;
        }
        return false;
    }

    /**
     * Clicks the given button on the latest dialog and then idles, so the dialog's result has run
     * when this returns.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void yapToggleFollowsTheContactAndTheInviteGoesOnce() throws Exception {
        // Bob also gets a device of his own on the server with an email set, and his toggle starts
        // checked.
        otherPhone(server, BOB, "Pixel").email = "bob@example.com";
        sms(phone, 1, false, BOB, "Hi", START, true);
        sms(phone, 2, false, CAROL, "Yo", START + MINUTE, true);
        openMessenger(2);
        openConversation("Bob");
        CheckBox yap = activity.findViewById(R.id.btnYapMode);
        assertTrue(yap.isChecked());
        // With the saved Yap default turned off, reopening Bob's conversation shows the toggle
        // unchecked.
        PreferenceStorage.SaveYapMessageDefault(app(), false);
        activity.onBackPressed();
        openConversation("Bob");
        assertFalse(yap.isChecked());

        activity.onBackPressed();
        openConversation(CAROL);
        assertFalse(yap.isChecked());
        yap.performClick();
        // The click does not check the box for Carol. It opens a dialog instead, whose positive
        // button sends the invite.
        assertFalse(yap.isChecked());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The empty local queue is also awaited, so the sent invite is no longer held as queued.
        waitFor("the invite", 10, () -> received(server, "tablet/SendMessage").size() == 1
                && new YappyDatabaseHelper(app()).GetQueuedMessages().isEmpty());
        JsonNode invite = received(server, "tablet/SendMessage").get(0);
        assertEquals(CAROL, invite.path("Contact").asText());
        assertTrue(invite.path("Message").asText().contains("play.google.com"));
        // The invite goes out as an ordinary message, not a Yap message.
        assertFalse(invite.path("YapMessage").asBoolean());

        activity.onBackPressed();
        ListView messages = openConversation(CAROL);
        waitFor("the server's invite", 10, () -> fromServer(messages, invite.path("Message").asText()));
        // Only two texts are expected, so the queued invite was replaced by the server's copy and
        // not shown twice.
        assertEquals(Arrays.asList("Yo", invite.path("Message").asText()), texts(messages));
    }

    @Test
    public void linguisticsComeFromTheServerOnceAndShowInTheDialog() throws Exception {
        sms(phone, 1, false, BOB, "Hi there Ann", START, true);
        sms(phone, 2, true, BOB, "Hello", START + 2 * MINUTE, true);
        sms(phone, 3, false, BOB, "How are you", START + 3 * MINUTE, true);
        // Bob sends "Hi there Ann" at 0 and "How are you" at +3 min. You send "Hello" at +2 and
        // "Fine thanks" at +8. The expected figures below follow from these times and texts.
        sms(phone, 4, true, BOB, "Fine thanks", START + 8 * MINUTE, true);
        openMessenger(1);
        openConversation("Bob");
        View button = activity.findViewById(R.id.btnLinguistics);
        waitFor("the linguistics", 10, () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        String stats = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(stats, stats.contains("Bob : 2 messages\nYou: 2 messages"));
        // Words per message are averaged: Bob's (3+3)/2 is 3, and yours, (1+2)/2 = 1.5, shows as
        // 1.
        assertTrue(stats, stats.contains("Bob: 3 words\nYou: 1 words"));
        // Reply times are averaged: Bob replies 1 minute after Hello, while yours take 2 and 5
        // minutes, for an average of 3 min 30 sec.
        assertTrue(stats, stats.contains("Bob: 1 min, 0 sec\nYou: 3 min, 30 sec"));
        // The figures are saved in the local database, with 2 sent messages for Bob.
        assertEquals(2, new YappyDatabaseHelper(app()).GetLinguistics(BOB).SentCount);

        int asked = received(server, "tablet/GetLinguistics").size();
        activity.onBackPressed();
        openConversation("Bob");
        waitFor("the kept linguistics", 10, () -> button.getVisibility() == View.VISIBLE);
        // No new GetLinguistics request on reopening shows the saved figures are reused instead of
        // being fetched again.
        assertEquals(asked, received(server, "tablet/GetLinguistics").size());
    }

    @Test
    public void newMessageGoesToTheTypedNumberOnly() throws Exception {
        sms(phone, 1, false, BOB, "Hi", START, true);
        openMessenger(1);
        openConversation("Bob");
        activity.onBackPressed();

        // The button is found from the root view because it sits outside the list fragment.
        list.getRootView().findViewById(R.id.fab).performClick();
        idle();
        // The send form is looked up through its own root view, so its fields are found wherever
        // it is shown.
        View form = activity.findViewById(R.id.SendTo).getRootView();
        ((EditText) form.findViewById(R.id.SendTo)).setText(CAROL);
        ((EditText) form.findViewById(R.id.msgBox)).setText("Hello Carol");
        form.findViewById(R.id.btnSend).performClick();
        idle();
        waitFor("the send", 10, () -> received(server, "tablet/SendMessage").size() == 1);
        JsonNode sent = received(server, "tablet/SendMessage").get(0);
        assertEquals(CAROL, sent.path("Contact").asText());
        assertEquals("Hello Carol", sent.path("Message").asText());
        // After sending, the pager stays on page 0, the list, rather than opening a conversation.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Bob's conversation still holds only "Hi", so the new message did not go to the
        // conversation open before.
        assertEquals(Arrays.asList("Hi"), texts(openConversation("Bob")));
    }

    @Test
    public void sharedTextAndPictureAreQueuedToEachChosenConversation() throws Exception {
        // ImageIO below writes the test picture through java.awt, which needs headless mode with
        // no display.
        System.setProperty("java.awt.headless", "true");
        sms(phone, 1, false, BOB, "Hi", START, true);
        sms(phone, 2, false, CAROL, "Yo", START + MINUTE, true);
        openMessenger(2);
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"), "Bob", CAROL);
        waitFor("both sends", 10, () -> received(server, "tablet/SendMessage").size() == 2);
        // Sets are compared because the two sends can reach the server in either order.
        assertEquals(new HashSet<>(Arrays.asList(BOB, CAROL)), new HashSet<>(contacts(received(server, "tablet/SendMessage"))));

        ListView messages = openConversation("Bob");
        File picture = new File(app().getCacheDir(), "shared.png");
        // A blank 40 by 30 PNG in the cache directory serves as the shared file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)), "Bob");
        // The queued picture shows as an MMS with its upload progress until the server's copy replaces it.
        Message shown = (Message) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
        assertTrue(shown.getIsQueue() && shown.getIsMMS());
        // A non-negative upload percent means the queued picture is showing its upload progress.
        assertTrue(shown.getUploadPercent() >= 0);
        waitFor("the picture", 20, () -> !received(server, "tablet/SendMessageWithAttachment").isEmpty());
        JsonNode sent = received(server, "tablet/SendMessageWithAttachment").get(0);
        assertEquals(BOB, sent.path("Contact").asText());
        // The attachment goes up as image/jpeg even though the shared file is a PNG.
        assertEquals("image/jpeg", sent.path("AttachmentType").asText());
    }

    /** Shares into the app and sends to the rows of these names. */
    void share(Intent intent, String... names) {
        // ShareActivity is built from the share intent as the system would start it, and its list
        // names the conversations.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ListView to = share.findViewById(android.R.id.list);
        // Rows are checked by their shown name, which for Carol is her number.
        for (String name : names) to.setItemChecked(rows(to).indexOf(name), true);
        share.findViewById(R.id.btnSend).performClick();
        // Once it has sent, the share screen finishes itself.
        assertTrue(share.isFinishing());
    }

    @Test
    public void drawerOpensItsScreensAndTheTrialOnlyOpensThePurchase() throws Exception {
        openMessenger(0);
        // Activities started while the messenger opened are drained, so each read below sees only
        // the drawer tap's activity.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        ListView items = activity.findViewById(R.id.action_list);
        // A null entry marks the row that opens an email intent instead of an app screen.
        String[] screens = {MessageFromPCActivity.class.getName(), SetupActivity.class.getName(), null, AboutActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            tapRow(items, i);
            // The idle lets work posted by the drawer tap run before the started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (screens[i] != null) assertEquals(screens[i], opened.getComponent().getClassName());
            else assertEquals("mailto:support@mail.example", opened.getDataString());
        }

        View banner = activity.findViewById(R.id.proUpgrade);
        // The banner shows while the account is not pro.
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra("showPurchase", false));
        // Answering the dialog only opens the purchase screen and leaves the pro setting off.
        assertFalse(PreferenceStorage.GetIsPro(app()));

        SyncRoutes.state(phone).pro = true;
        // Pro is set both on the server's state and in local preferences before the drawer is
        // reopened.
        PreferenceStorage.SaveIsPro(app(), true);
        activity.OpenDrawer(0);
        // Reopening the drawer rereads pro status and hides the banner.
        assertEquals(View.GONE, banner.getVisibility());

        // The drawer's Yap row turns Yap mode on (the hub connects) and off again.
        activity.findViewById(R.id.yapMode).performClick();
        waitFor("the hub connection", 20, () -> server.hub.connected(phone));
        activity.findViewById(R.id.yapMode).performClick();
        // A second click on the same row turns Yap mode off, and the hub drops the phone's
        // connection.
        waitFor("the hub's disconnection", 20, () -> !server.hub.connected(phone));
    }
}
