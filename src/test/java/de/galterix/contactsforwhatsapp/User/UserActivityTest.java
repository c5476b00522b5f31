/*
 * Checks UserActivity's profile view and its three modes: default, received request and response.
 * Each test runs against a REST server started on a local port, with user "7" signed in. Tests
 * open the screen through ShowUser's helpers and tap menu items and dialog buttons by their text.
 * They then check toasts, dialogs, stored uid sets, address-book batches, started intents and
 * whether the screen finished. Billing and the WhatsApp package are added only in the tests that
 * need them.
 */
package de.galterix.contactsforwhatsapp.User;

import static de.galterix.contactsforwhatsapp.User.ShowUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.R;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BillingStandIn;
import standin.RestServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /**
     * JSON quoted with single quotes, where 'null' strings mark absent values. wmid 'null' keeps
     * Add on the request path. The phone has no leading '+', yet the address book and the chat
     * receive it with one.
     */
    private static final String USER = "{uid:'12',name:'Anna',teaser:'Hi',interest:'Chess',city:'Bad Ems',wmid:'null',phone:'4915112345678'}";
    private RestServerStandIn server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // The empty list means nothing is charged; compare chargeForRequests.
        server = new RestServerStandIn(RestServerStandIn.DEFAULT_PORT, List.of());
        // Stored before each test so that requests are sent as user "7".
        signIn("7");
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(AppHelper.PREFERENCES, 0);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next test can bind the same port.
        server.stop();
    }

    private void chargeForRequests() throws Exception {
        // Stopped first because the new server takes the same port. Listing "requests" makes Add
        // ask for payment before requesting, as paysToUnlockRequests shows.
        server.stop();
        server = new RestServerStandIn(RestServerStandIn.DEFAULT_PORT, List.of("requests"));
    }

    private static String text(int stringId) {
        return RuntimeEnvironment.getApplication().getString(stringId);
    }

    private static void assertToast(int stringId) {
        assertEquals(text(stringId), ShadowToast.getTextOfLatestToast());
        // Reset so a later assertToast cannot pass on an old toast.
        ShadowToast.reset();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when the latest dialog has already been dismissed.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void showsProfileWithItsMenu() throws Exception {
        // A null view state is the default mode: Add and Share visible, Accept hidden.
        UserActivity activity = open(USER, null);
        assertEquals("Anna", activity.getTitle());
        assertEquals("placeholder", shown(activity, R.id.userImageView));
        assertEquals("Hi", shown(activity, R.id.userTeaserTextView));
        assertEquals("Chess", shown(activity, R.id.userFavoriteLayout));
        assertEquals("Bad Ems", shown(activity, R.id.userCityLayout));
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.user_add).isVisible() && menu.findItem(R.id.user_share).isVisible());
        assertFalse(menu.findItem(R.id.user_accept).isVisible());
        // The up button closes the screen.
        tap(activity, "Home");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hidesNullValuesAndShowsAcceptForRequests() throws Exception {
        // A 'null' teaser shows the null-teaser text, while a null interest and city hide their
        // rows.
        UserActivity activity = open("{uid:'12',name:'Anna',teaser:'null',interest:'null',city:'null',wmid:'null'}", UserActivity.VIEWSTATEREQUEST);
        assertEquals(text(R.string.teaser_null_teaser), shown(activity, R.id.userTeaserTextView));
        assertEquals("(hidden)", shown(activity, R.id.userFavoriteLayout));
        assertEquals("(hidden)", shown(activity, R.id.userCityLayout));
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.user_accept).isVisible());
        assertFalse(menu.findItem(R.id.user_add).isVisible());
    }

    @Test
    public void requestsContact() throws Exception {
        UserActivity activity = open(USER, null);
        // Add opens the request dialog and Proceed sends the request. Afterwards the server
        // reports FALSE for the invite from 7 to 12.
        tap(activity, "Add", "Proceed");
        assertEquals(Boolean.FALSE, server.inviteConfirmed("7", "12"));
        assertToast(R.string.search_contact_added);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestFailsWithoutSignedInUserOrServer() throws Exception {
        // Removes the stored id, so the first request fails without a signed-in user.
        signIn(null);
        UserActivity activity = open(USER, null);
        tap(activity, "Add", "Proceed");
        assertToast(R.string.search_error_adding_contact);
        signIn("7");
        // With the server gone, the POST fails, the answer is empty and the same error toast
        // appears. In both cases the screen stays open.
        server.stop();
        tap(activity, "Add", "Proceed");
        assertToast(R.string.search_error_adding_contact);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensPageOfWmidUser() throws Exception {
        UserActivity activity = open("{uid:'12',name:'Anna',teaser:'Hi',interest:'null',city:'null',wmid:'42'}", null);
        // With a wmid set, Add starts a web page at once, without a dialog.
        tap(activity, "Add");
        assertEquals("http://numbers.example/#/115052", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void paysToUnlockRequests() throws Exception {
        chargeForRequests();
        BillingStandIn billing = registerBilling(RuntimeEnvironment.getApplication());
        UserActivity activity = open(USER, null);
        // The payment dialog names the user.
        tap(activity, "Add");
        assertTrue(dialogMessage().contains("Anna"));
        tap(activity, "Pay");
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.vending.billing.PURCHASE", purchaseScreen.getAction());
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}");
        // Purchase data without a matching recorded purchase must not unlock the app.
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK, purchase);
        settle();
        assertFalse("nothing bought, nothing unlocked", AppHelper.isAppOpen(activity));
        // A recorded openapp purchase unlocks the app. Afterwards the owned list is empty, which
        // the test checks on the billing binder directly.
        purchase.putExtra("INAPP_PURCHASE_DATA", billing.recordPurchase("openapp"));
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK, purchase);
        settle();
        assertTrue(AppHelper.isAppOpen(activity));
        assertEquals(List.of(), billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
        tap(activity, "Add");
        // Once the app is unlocked, Add shows the ordinary add dialog.
        assertEquals(text(R.string.search_add_dialog_select_add_whatsapp) + "?", dialogMessage());
        activity.onDestroy();
        // Destroying the screen unbinds exactly one service connection, the billing one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void payNeedsBillingConnection() throws Exception {
        chargeForRequests();
        // No billing service is registered here, so Pay shows only the connection error.
        UserActivity activity = open(USER, null);
        tap(activity, "Add", "Pay");
        assertToast(R.string.beam_connection_error);
    }

    @Test
    public void answersReceivedRequest() throws Exception {
        // Puts an invite from 12 to 7 on the server and stores both 12 and 13 as received
        // requests.
        server.invite("12", "7");
        preferences.edit().putStringSet(InvitesHandler.KEYREQUESTS, Set.of("12", "13")).commit();
        UserActivity activity = open(USER, UserActivity.VIEWSTATEREQUEST);
        // The Accept menu item opens a dialog, whose Accept button confirms the invite.
        tap(activity, "Accept", "Accept");
        assertEquals(Boolean.TRUE, server.inviteConfirmed("12", "7"));
        // Only the answered uid leaves the stored set; 13 stays.
        assertEquals(Set.of("13"), preferences.getStringSet(InvitesHandler.KEYREQUESTS, null));
        assertToast(R.string.requests_message_success);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmFailsWithoutInviteAndDenyDropsRequest() throws Exception {
        preferences.edit().putStringSet(InvitesHandler.KEYREQUESTS, Set.of("12")).commit();
        UserActivity activity = open(USER, UserActivity.VIEWSTATEREQUEST);
        // The server has no invite from 12, so confirming fails and the request stays stored.
        tap(activity, "Accept", "Accept");
        assertToast(R.string.search_error_adding_contact);
        assertEquals(Set.of("12"), preferences.getStringSet(InvitesHandler.KEYREQUESTS, null));
        // Deny drops the request locally and closes the screen.
        tap(activity, "Accept", "Deny");
        assertEquals(Set.of(), preferences.getStringSet(InvitesHandler.KEYREQUESTS, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addsRespondingUserAndOpensWhatsApp() throws Exception {
        installWhatsApp();
        UserActivity activity = open(USER, UserActivity.VIEWSTATERESPONSE);
        tap(activity, "Accept", "Accept");
        String batch = shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        // The contact batch holds the name and the number with a '+' prefix.
        assertTrue(batch, batch.contains("Anna") && batch.contains("+4915112345678"));
        // The chat does not start right away; it starts only once the clock has moved on, here by
        // 6 s.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:+4915112345678", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
    }

    @Test
    public void responseErrorsAndDeny() throws Exception {
        UserActivity activity = open(USER, UserActivity.VIEWSTATERESPONSE);
        tap(activity, "Accept", "Accept");
        // Without WhatsApp installed, the delayed step shows the no-WhatsApp toast instead of
        // opening a chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertToast(R.string.search_no_whatsapp);
        // A second user with phone '12345' and no teaser, interest or city; accepting this user
        // shows the adding error.
        activity = open("{uid:'13',name:'Ben',phone:'12345'}", UserActivity.VIEWSTATERESPONSE);
        tap(activity, "Accept", "Accept");
        assertToast(R.string.search_error_adding_contact);
        // 13 is stored as a response only now, so Deny is what removes it. The set ends empty and
        // the screen closes.
        preferences.edit().putStringSet(InvitesHandler.KEYRESPONSES, Set.of("13")).commit();
        tap(activity, "Accept", "Deny");
        assertEquals(Set.of(), preferences.getStringSet(InvitesHandler.KEYRESPONSES, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void sharesUserOnWhatsApp() throws Exception {
        UserActivity activity = open(USER, null);
        tap(activity, "Share");
        // Share without WhatsApp shows only a toast. After installing, the next tap starts the
        // share intent.
        assertToast(R.string.search_no_whatsapp);
        installWhatsApp();
        tap(activity, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // The space in the city is encoded as '+' in the link's query.
        assertEquals(text(R.string.share_user_prefix) + " Anna " + text(R.string.share_user_middle) + " Bad Ems?\n\nhttp://share-de.example/contacts/?name=Anna&city=Bad+Ems", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
