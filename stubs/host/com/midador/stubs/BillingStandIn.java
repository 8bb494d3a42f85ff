/*
 * Stand-in for Google Play's billing service (in-app billing v3, the AIDL the app binds with
 * com.android.vending.billing.InAppBillingService.BIND, real interface from the anjlab library).
 * It answers as Play does for a user who has bought nothing: no purchases, and a buy intent that
 * is never completed. Only a test's own call gives it a purchase: givePurchase (already owned), or
 * completePurchase (the user completes the purchase screen of the last buy intent; it returns the
 * result Play hands the app). install() makes the service resolvable and bindable under Robolectric.
 */
package com.midador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final ComponentName SERVICE = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    static final int OK = 0, ITEM_NOT_OWNED = 8;

    /** One owned item: its type ("subs" or "inapp"), product id, Play's purchase data and signature. */
    private static class Purchase {
        final String type, productId, data, signature;

        Purchase(String type, String productId, String data, String signature) {
            this.type = type;
            this.productId = productId;
            this.data = data;
            this.signature = signature;
        }
    }

    private final List<Purchase> purchases = new ArrayList<>();
    /** The item of the last buy intent handed out (package, product id, type, payload), or null. */
    private String[] pendingBuy;

    /** Puts Play's billing service on the device: it resolves for the bind intent and binds to a new stand-in. */
    public static BillingStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(BIND));
        BillingStandIn billing = new BillingStandIn();
        Intent bind = new Intent(BIND).setPackage(SERVICE.getPackageName()).setComponent(SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, billing);
        return billing;
    }

    /** The user has bought this item: purchaseData is Play's purchase JSON for it. */
    public synchronized void givePurchase(String type, String productId, String purchaseData, String signature) {
        purchases.add(new Purchase(type, productId, purchaseData, signature));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    /** Play's catalogue is not held here: no item has details. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    /**
     * The user completes the purchase screen of the last buy intent: the item becomes owned, and
     * this returns the data Play hands back to the app with RESULT_OK.
     */
    public synchronized Intent completePurchase() throws JSONException {
        String[] buy = pendingBuy;
        pendingBuy = null;
        long now = System.currentTimeMillis();
        String data = new JSONObject().put("orderId", "GPA." + now).put("packageName", buy[0]).put("productId", buy[1])
                .put("purchaseTime", now).put("purchaseState", 0).put("developerPayload", buy[3])
                .put("purchaseToken", java.util.UUID.randomUUID().toString()).put("autoRenewing", buy[2].equals("subs")).toString();
        givePurchase(buy[2], buy[1], data, "");
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** A purchase screen that completes a purchase only through completePurchase. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        pendingBuy = new String[] {packageName, sku, type, developerPayload};
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage(SERVICE.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    /** The owned items of this type, all on one page. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Purchase p : purchases) {
            if (p.type.equals(type)) {
                items.add(p.productId);
                data.add(p.data);
                signatures.add(p.signature);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Purchase p : purchases) {
            try {
                if (purchaseToken.equals(new JSONObject(p.data).optString("purchaseToken"))) {
                    purchases.remove(p);
                    return OK;
                }
            } catch (JSONException e) {
                // not a purchase of this token
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }
}
