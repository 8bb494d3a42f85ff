package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.stubs.MessengerRoutes;
import com.midador.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A set-up device with the messenger on, its data on the stand-in server, and the messenger screen. */
public class MessengerHost {
    static final String EMAIL = "ann@example.com";
    static final ObjectMapper JSON = new ObjectMapper();

    /** Registers this device as the app does and sets it up as the wizard would; returns its server record. */
    public static StandInServer.Device register(StandInServer server, String phone) {
        PreferenceStorage.SaveEmail(app(), EMAIL);
        new FirebaseInstanceIDService().onTokenRefresh();
        PreferenceStorage.SavePhoneVerified(app(), true);
        PreferenceStorage.SaveEnableMessenger(app(), true);
        // The phone's contacts were synced just now, so a sync run leaves the server's as they are.
        PreferenceStorage.SaveContactSyncDate(app(), System.currentTimeMillis());
        StandInServer.Device device = server.devices.get(PreferenceStorage.GetToken(app()));
        device.phone = phone;
        device.verified = phone != null;
        return device;
    }

    /** Another phone of the same user, registered before this device. */
    public static StandInServer.Device otherPhone(StandInServer server, String phone, String model) {
        StandInServer.Device d = new StandInServer.Device();
        d.token = UUID.randomUUID().toString();
        d.apiToken = UUID.randomUUID().toString();
        d.email = EMAIL;
        d.phone = phone;
        d.model = model;
        d.verified = true;
        server.devices.put(d.token, d);
        return d;
    }

    /** An SMS as the phone uploads it (a DeviceMessage), put in the server's copy of its messages. */
    public static ObjectNode sms(StandInServer.Device device, int id, boolean fromMe, String address, String text, long time, boolean read) {
        ObjectNode m = JSON.createObjectNode().put("MessageId", id).put("FromMe", fromMe).put("Address", address)
                .put("Message", text).put("Time", time).put("IsRead", read).put("IsFailed", false)
                .put("IsGroupMessage", false).put("IsMMS", false);
        device.messages.add(m);
        return m;
    }

    /** A picture message as the phone uploads it: an MMS with a PNG part of this size. */
    public static ObjectNode mms(StandInServer.Device device, int id, String address, String text, long time, int width, int height) throws java.io.IOException {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        ObjectNode m = sms(device, id, false, address, text, time, true).put("IsMMS", true);
        m.putArray("MmsAttachments").addObject().put("FileName", "image000000.png").put("FileType", "image/png")
                .put("FileData", java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        return m;
    }

    /** A contact as the phone uploads it (a ContactInfo). */
    public static void contact(StandInServer.Device device, String id, String name, String phone) {
        ObjectNode c = JSON.createObjectNode().put("ContactID", id).put("Name", name);
        c.putArray("Phones").addObject().put("Phone", phone).put("Type", 2);
        device.contacts.put(id, c);
    }

    public static String accountId(StandInServer.Device device) {
        return MessengerRoutes.uniqueId(device);
    }

    /** Starts the messenger with its permissions granted, and waits for its first account sync. */
    public static ActivityController<MessengerActivity> open(Intent intent) throws InterruptedException {
        shadowOf(app()).grantPermissions(SetupWizardTest.PERMISSIONS);
        ActivityController<MessengerActivity> controller = Robolectric.buildActivity(MessengerActivity.class, intent).setup();
        waitFor("the first account sync", 20, () -> PreferenceStorage.GetLastAccountSyncDate(app()) != -1
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return controller;
    }

    /** The list of the shown fragment of this class (the conversation list or the conversation). */
    public static ListView list(MessengerActivity activity, Class<?> fragment) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f) && f.getView() != null) return (ListView) f.getView().findViewById(android.R.id.list);
        }
        return null;
    }

    /** The names the list shows, top to bottom, as its rows draw them. */
    public static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The title the open conversation shows. */
    public static String conversationTitle(MessengerActivity activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Conversation && f.getView() != null) {
                return ((TextView) f.getView().findViewById(R.id.action_bar_title)).getText().toString();
            }
        }
        return null;
    }

    /** The Contact of each body. */
    public static List<String> contacts(List<com.fasterxml.jackson.databind.JsonNode> bodies) {
        List<String> out = new ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode b : bodies) out.add(b.path("Contact").asText());
        return out;
    }

    /** Taps the list's row at this position. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The bodies the app sent to this path, oldest first. */
    public static List<com.fasterxml.jackson.databind.JsonNode> received(StandInServer server, String path) {
        return server.received(path);
    }

    /** Pulls the view down with a finger from its top, as a user refreshes a list. */
    public static void pull(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = 10;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 80 * i, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x, y + 800, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but does not draw, so the draw pass that ends it
        // (View.onAnimationEnd, where SwipeRefreshLayout calls its listener) is done here.
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(group.getChildAt(i), "onAnimationEnd");
            }
        }
        idle();
    }

    /** Runs the main looper until the messenger's queued refreshes (which wait on it) are over, so none outlives the test. */
    public static void settleMessenger() throws InterruptedException {
        java.util.concurrent.Future<?> done = ReflectionHelpers.<java.util.concurrent.ExecutorService>getStaticField(
                com.midador.yappy.messenger.MessengerFacade.class, "executor").submit(() -> { });
        waitFor("the messenger's refreshes", 20, done::isDone);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
