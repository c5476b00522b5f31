/*
 * Binds to the Play Store's billing service when constructed, keeps the binder once it arrives,
 * and uses it to fetch buy intents and to consume owned items. Each result goes to a delegate
 * under the caller's tag. The binder arrives later through the service connection, so
 * isBillingActive tells when the other calls can run, and unbindBillingService ends the
 * connection. Buy intents are reported on the calling thread. Consume results are reported on the
 * main thread, after the work has run on AsyncTask's serial executor.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Google Play's in-app billing (API 3) for the items of type inapp
public class BillingHandler {
    /**
     * Each callback carries the tag given to the constructor, so one delegate can tell several
     * handlers apart.
     */
    public interface BillingHandlerDelegate {
        void didReceiveAsyncRequestInformation(String tag, JSONObject data);
        void didReceiveAsyncOrderInformation(String tag, PendingIntent data);
        void didReceiveAsyncConsumeInformation(String tag);
    }
    
    private final static int APIVERSION = 3;
    private final static String ITEMTYPE = "inapp";
    private final Context context;
    private final String tag;
    private final BillingHandlerDelegate delegate;
    /**
     * Holds the result of bindService; unbindBillingService unbinds only when this bind succeeded.
     */
    private final boolean isBound;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or an unbind. The
     * connection callbacks write it and every call reads it.
     */
    private IInAppBillingService billingService;
    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    
    public BillingHandler(Context context, String tag, BillingHandlerDelegate delegate) {
        this.context = context;
        this.tag = tag;
        this.delegate = delegate;
        // The action and the package limit the bind to the Play Store's billing service, and
        // BIND_AUTO_CREATE starts that service if needed. The connection completes later, so
        // billingService is still null when the constructor returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        isBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    public boolean isBillingActive() {
        return billingService != null;
    }
    
    // Hands the buy intent of the item to the delegate, null when the store gives none
    public void buyObjectWithID(String sku) {
        try {
            // Needs a connected service (see isBillingActive). The developer payload is empty and
            // the item type is always inapp.
            Bundle buyIntentBundle = billingService.getBuyIntent(APIVERSION, context.getPackageName(), sku, ITEMTYPE, "");
            delegate.didReceiveAsyncOrderInformation(tag, (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    // Consumes every owned item, then tells the delegate when an item was consumed
    public void consumeAllOrders() {
        // Created here so the result reaches the delegate on the main thread while the binder
        // calls run in the background.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean consumedItem = false;
                try {
                    // A null continuation token asks for the first page of owned items only. Any
                    // response code other than 0 means nothing is consumed.
                    Bundle ownedItems = billingService.getPurchases(APIVERSION, context.getPackageName(), ITEMTYPE, null);
                    ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (ownedItems.getInt("RESPONSE_CODE") == 0 && purchases != null) {
                        for (String purchaseData : purchases) {
                            // A JSONException here stops the loop. Items consumed before it have
                            // already set consumedItem, so the delegate is still told.
                            String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
                            if (billingService.consumePurchase(APIVERSION, context.getPackageName(), purchaseToken) == 0) {
                                consumedItem = true;
                            }
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    e.printStackTrace();
                }
                // With no owned items, or no consume that returned 0, the delegate hears nothing.
                if (consumedItem) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.didReceiveAsyncConsumeInformation(tag);
                        }
                    });
                }
            }
        });
    }
    
    public void unbindBillingService() {
        if (isBound) {
            context.unbindService(serviceConnection);
        }
        // Cleared here because onServiceDisconnected is not called when the app unbinds by itself.
        billingService = null;
    }
}
