// Billing stand-in: a local Binder in place of Google Play's billing service. It answers unpaid:
// nothing is owned, and its buy intent opens the store's purchase screen, which never pays here.
// Only a test's own call to recordPurchase makes an item owned, as a completed purchase would.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private final Context context;
    private final Map<String, String> ownedPurchases = new LinkedHashMap<>(); // purchase token -> purchase data

    public BillingStandIn(Context context) {
        this.context = context;
    }

    // For tests: records a purchase of the item and returns its purchase data.
    public synchronized String recordPurchase(String sku) throws JSONException {
        String token = UUID.randomUUID().toString();
        String purchaseData = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
        ownedPurchases.put(token, purchaseData);
        return purchaseData;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedPurchases.values()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedPurchases.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }
}
