package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.PhoneHost;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.library.SMSServiceRestarter;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.stubs.StandInServer;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.dto.Message;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J33-J36: a conversation with Bob is open; a send is queued, posted by MessengerSendSynchronizer
 * and becomes the server's message and the phone's pickup; the message menu and the delete button.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerWriteTest {
    /**
     * Bob has a contact entry and Carol's number has none, so Carol's row shows the bare number.
     */
    static final String BOB = "15550001111", CAROL = "15550002222";
    StandInServer server;
    StandInServer.Device phone;
    MessengerActivity activity;
    ListView messages;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        phone = register(server, "15551230000");
        contact(phone, "7", "Bob", BOB);
        // Bob's message is one minute old and Carol's two, so Bob's conversation is row 0 and
        // Carol's is row 1.
        sms(phone, 1, false, BOB, "Hi Ann", System.currentTimeMillis() - 60_000, true);
        sms(phone, 2, false, CAROL, "Carol here", System.currentTimeMillis() - 120_000, true);
        activity = open(null).get();
        openRow(0);
        messages = list(activity, Fragment_Conversation.class);
        // The pane loads after the tap, so its single message, Hi Ann, is polled for.
        waitFor("the conversation", 10, () -> messages.getAdapter().getCount() == 1);
    }

    /** Opens the conversation at this row of the list. */
    void openRow(int row) throws Exception {
        ListView list = list(activity, Fragment_ConversationList.class);
        // Both conversations must be listed before the tap, because tapRow asks the adapter for
        // the view at that position.
        waitFor("the list", 10, () -> list.getAdapter().getCount() == 2);
        tapRow(list, row);
    }

    Message message(int i) {
        // Reads from the adapter, not from the views, so index i is the ith message whether or not
        // it is scrolled into view.
        return (Message) messages.getAdapter().getItem(i);
    }

    /** Waits until the conversation shows this many messages, none queued (the sent ones are the server's copies). */
    void sent(int count) throws Exception {
        waitFor("the sent messages", 20, () -> {
            // A queued row means a send is still in flight, so the count only counts once none is
            // left; a count reached while a queued copy still shows does not pass.
            for (int i = 0; i < messages.getAdapter().getCount(); i++) if (message(i).getIsQueue()) return false;
            return messages.getAdapter().getCount() == count;
        });
    }

    /** Long-presses the message's row and picks the item of this title (if any); returns the items offered. */
    List<String> menu(int row, String pick) {
        idle();
        // getChildAt takes an index among the attached views, so the adapter row is shifted by the
        // first visible position; the idle above lets the list lay out those children first.
        messages.getChildAt(row - messages.getFirstVisiblePosition()).performLongClick();
        // The long press is expected to show an AlertDialog whose list holds MenuItem entries;
        // every title is collected before any pick is made.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        // The pick goes by title, so its index follows the order in which the menu offers the
        // items.
        if (pick != null) shadowOf(dialog).clickOnItem(titles.indexOf(pick));
        idle();
        return titles;
    }

    @Test
    public void sendsTextAndThumbsUp() throws Exception {
        ((EditText) activity.findViewById(R.id.msgBox)).setText("See you at 8");
        activity.findViewById(R.id.btnSend).performClick();
        // Just after the tap, the new message is row 1, after Hi Ann, and is still marked queued.
        assertTrue(message(1).getIsQueue());
        activity.findViewById(R.id.btnThumbsUp).performClick();
        // Hi Ann plus the two sends gives three rows once both queued copies are replaced.
        sent(3);
        List<JsonNode> posts = received(server, "tablet/SendMessage");
        assertEquals(Arrays.asList(BOB, BOB), contacts(posts));
        assertEquals(accountId(phone), posts.get(0).path("DeviceID").asText());
        assertEquals("See you at 8", posts.get(0).path("Message").asText());
        // The thumbs-up button posts a fixed emoji, written here as a UTF-16 surrogate pair.
        assertEquals("\uD83D\uDC4D", posts.get(1).path("Message").asText());
        // Compared as sets, because the two server copies may come back in either order.
        assertEquals(new java.util.HashSet<>(Arrays.asList("See you at 8", "\uD83D\uDC4D")), new java.util.HashSet<>(Arrays.asList(message(1).getText(), message(2).getText())));
        // Each send leaves one pickup for the phone, so two sends give two pickups.
        assertEquals(2, phone.pickups.size());
        // A fresh helper reads the store; an empty queue shows that no send is left to retry.
        assertTrue(new YappyDatabaseHelper(app()).GetQueuedMessages().isEmpty());
    }

    /** A send that fails its five tries is failed in the store, also when another conversation is open, and leaves the queue. */
    @Test
    public void aFailedSendIsMarkedFailedAndResentFromTheMenu() throws Exception {
        // Points the app at port 1 on the loopback address, where the posts are expected to fail,
        // until finally restores the setting.
        System.setProperty(StandInServer.SETTING, "http://127.0.0.1:1/");
        try {
            ((EditText) activity.findViewById(R.id.msgBox)).setText("Are you there?");
            activity.findViewById(R.id.btnSend).performClick();
            activity.onBackPressed();
            // Leaving for Carol's conversation checks that the failure is stored even while
            // another conversation is open.
            openRow(1);
            // The queue is empty once the sender stored the failure; it ends with a refresh of the open conversation.
            waitFor("the failure", 30, () -> new YappyDatabaseHelper(app()).GetQueuedMessages().isEmpty() && !MessengerFacade.IsMessageRefreshing
                    && ReflectionHelpers.<AsyncTask<?, ?, ?>>getStaticField(Synchronizer.class, "messengerSendSynchronizer").getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            System.setProperty(StandInServer.SETTING, server.url());
        }
        activity.onBackPressed();
        openRow(0);
        // Back in Bob's conversation, the failed send is row 1, after Hi Ann.
        waitFor("the failed message", 10, () -> messages.getAdapter().getCount() == 2);
        // The store gives the failed row state 2; after the resend the same row reads 0.
        assertEquals(2, message(1).getState());
        idle();
        // idle lets the list draw its rows so that child 1 exists; its time label carries the
        // failure.
        assertTrue(((TextView) messages.getChildAt(1).findViewById(R.id.messageTime)).getText().toString().startsWith("failed"));
        // The failed message offers Resend as a third item, which a received message's menu lacks;
        // picking it posts the text again.
        assertEquals(Arrays.asList("Copy text", "Delete message", "Resend"), menu(1, "Resend"));
        sent(2);
        assertEquals("Are you there?", received(server, "tablet/SendMessage").get(0).path("Message").asText());
        assertEquals(0, message(1).getState());
    }

    /** A send while offline waits in the queue, and goes with the first sync run once the connection is back. */
    @Test
    public void aSendWhileOfflineWaitsForTheConnection() throws Exception {
        ServiceManager.checkSynchronizationServices(app(), false); // as the launcher leaves them
        PhoneHost.settle(); // the run that it starts reads the network too
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the app see the
        // device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(); // the loss reaches the app before the tap
        ((EditText) activity.findViewById(R.id.msgBox)).setText("Later");
        activity.findViewById(R.id.btnSend).performClick();
        // The sender runs while there is no connection, so it finishes without posting and the
        // message stays queued.
        waitFor("the sender", 20, () -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getStaticField(Synchronizer.class, "messengerSendSynchronizer").getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, received(server, "tablet/SendMessage").size());
        assertEquals(1, new YappyDatabaseHelper(app()).GetQueuedMessages().size());

        // The saved mobile network is restored and announced, but the queued message goes only
        // when the SMSServiceRestarter alarm starts a sync run.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SyncHost.fireAlarm(SMSServiceRestarter.class);
        sent(2);
        assertEquals("Later", received(server, "tablet/SendMessage").get(0).path("Message").asText());
    }

    @Test
    public void sendsGalleryAndCameraPhotosWithProgress() throws Exception {
        List<Float> progress = new ArrayList<>();
        // Each change of the adapter records the upload percent of every queued MMS, so partial
        // values between 0 and 1 are caught as the upload runs.
        messages.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                    if (message(i).getIsQueue() && message(i).getIsMMS()) progress.add(message(i).getUploadPercent());
                }
            }
        });
        Uri picked = Uri.parse("content://media/external/images/media/5");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The picked URI serves a 400 by 300 JPEG from memory, so the gallery result has real
        // image bytes to upload.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        activity.findViewById(R.id.btnGallery).performClick();
        // The gallery button is expected to start a pick for a result; that same intent is
        // answered below as if the user chose the image.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        sent(2);
        // One value strictly between 0 and 1 shows progress during the upload, and a maximum of
        // exactly 1 shows it ended complete.
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 1));
        assertEquals(1f, Collections.max(progress), 0);

        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        // The camera button needs both the permission and the camera feature before it shows the
        // in-app camera view.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity.findViewById(R.id.btnCamera).performClick();
        idle();
        // Tapping the camera view takes the photo, which becomes the third message.
        activity.findViewById(R.id.cameraView).performClick();
        sent(3);
        List<JsonNode> posts = received(server, "tablet/SendMessageWithAttachment");
        // The gallery photo is named after the last segment of the picked URI; the camera photo's
        // name starts with Yappy_.
        assertEquals("5", posts.get(0).path("AttachmentName").asText());
        assertTrue(posts.get(1).path("AttachmentName").asText().startsWith("Yappy_"));
        for (JsonNode p : posts) assertEquals("image/jpeg", p.path("AttachmentType").asText());
        // Once replaced by the server's copy, the gallery photo carries a web ID.
        assertNotNull(message(1).getWebID());
        assertEquals(1, message(2).getNumAttachments());

        // A pictures folder that takes no file (as with the storage gone): the next photo is not stored, so
        // nothing is sent (nor written over the last photo's file).
        java.nio.file.Path storage = java.nio.file.Files.createTempDirectory("storage");
        // The Pictures folder is a link to /proc, where no file can be created, so storing the
        // next photo fails.
        java.nio.file.Files.createSymbolicLink(storage.resolve(android.os.Environment.DIRECTORY_PICTURES), java.nio.file.Paths.get("/proc"));
        // Points Robolectric's external files directory at the temporary folder, so the app's
        // pictures path goes through that link.
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowEnvironment.class, "EXTERNAL_FILES_DIR", storage);
        activity.findViewById(R.id.btnCamera).performClick();
        idle();
        activity.findViewById(R.id.cameraView).performClick();
        // The camera view hiding shows that the capture ended, even though nothing was stored.
        waitFor("the camera's end", 10, () -> activity.findViewById(R.id.cameraScrollView).getVisibility() == android.view.View.GONE);
        // The pause gives any stray send time to add a row before the count is checked.
        Thread.sleep(1000);
        idle();
        // Still three rows: the photo that could not be stored produced no message.
        assertEquals(3, messages.getAdapter().getCount());
    }

    @Test
    public void menuCopiesAndDeletesAMessage() throws Exception {
        // A received text offers only Copy text and Delete message, so there is no Resend.
        assertEquals(Arrays.asList("Copy text", "Delete message"), menu(0, "Copy text"));
        assertEquals("Hi Ann", app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        menu(0, "Delete message");
        // The row leaves the list at once; the server's copy goes later, hence the wait below.
        assertEquals(0, messages.getAdapter().getCount());
        // Once Bob's upload is deleted on the server, only Carol's is left among the phone's
        // messages.
        waitFor("the server's deletion", 10, () -> contactsOf(phone.messages).equals(Collections.singletonList(CAROL)));
        // The deletion names the message by the id it was given in set-up, which is 1.
        assertEquals(1, received(server, "tablet/DeleteMessage").get(0).path("MessageID").asInt());
    }

    @Test
    public void deletesTheConversationHereAndOnTheServer() throws Exception {
        activity.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the confirmation's handler and the list refresh run before the rows are read.
        idle();
        // Only Carol's conversation remains, shown as the bare number because it has no contact.
        assertEquals(Collections.singletonList(CAROL), rows(list(activity, Fragment_ConversationList.class)));
        waitFor("the server's deletion", 10, () -> contactsOf(phone.messages).equals(Collections.singletonList(CAROL)));
        assertEquals(Collections.singletonList(BOB), contacts(received(server, "tablet/DeleteConversation")));
    }

    /**
     * Returns each upload's Address, the field in which sms stores the number, in upload order.
     */
    static List<String> contactsOf(List<JsonNode> uploads) {
        List<String> out = new ArrayList<>();
        for (JsonNode m : uploads) out.add(m.path("Address").asText());
        return out;
    }
}
