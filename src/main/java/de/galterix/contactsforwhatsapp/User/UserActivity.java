/*
 * Shows one user profile, passed as a JSON string in the launching intent, and offers actions that
 * depend on the view state: sending a contact invite, answering an incoming request, adding an
 * accepted contact and opening a messenger chat, or sharing the profile. onCreate parses the
 * intent and fills the views. Every onPostResume asks the server through RESTInterface whether
 * invites must be paid for, and dataReceived routes each server reply by its tag. Payment runs
 * through BillingHandler: the order PendingIntent is started with request code 1, onActivityResult
 * triggers consumption, and the consume callback records the purchase in AppHelper.
 */
package de.galterix.contactsforwhatsapp.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.BillingHandler;
import de.galterix.contactsforwhatsapp.Helper.FLContactHandler;
import de.galterix.contactsforwhatsapp.Helper.Images.ListImageHandler;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity implements RESTInterface.RESTInterfaceDelegate, BillingHandler.BillingHandlerDelegate {
    /**
     * View-state values read from the "viewState" extra and compared case-insensitively. The
     * default state shows the add action; the request and response states show the accept action,
     * which onOptionsItemSelected routes to acceptUserRequest or handleResponseClick.
     */
    public final static String VIEWSTATEDEFAULT = "default";
    public final static String VIEWSTATEREQUEST = "request";
    public final static String VIEWSTATERESPONSE = "response";
    /**
     * Parsed profile from the "userObject" extra. It stays null when the extra is missing or
     * cannot be parsed; the views then keep their layout defaults and the add action reports the
     * click as unhandled.
     */
    private JSONObject userObject;
    private String viewState;
    private TextView teaserTextView;
    private RelativeLayout favoriteLayout;
    private TextView favoriteTextView;
    private RelativeLayout cityLayout;
    private TextView cityTextView;
    /**
     * Activity reference for the inner listeners and the runnable, where a plain this would refer
     * to the anonymous class.
     */
    private UserActivity thisContext;
    private ImageView userImageView;
    private ProgressDialog progressDialog;
    private InvitesHandler invitesHandler;
    private BillingHandler billingHandler;
    /**
     * Created only in addUserAndOpenWhatsApp, so it stays null until a contact has been added,
     * which is why onDestroy checks it.
     */
    private Handler curTimer;
    /**
     * Phone number with a leading plus sign, written just before curRunnable is posted and read
     * when it runs.
     */
    private String phoneNumberToAdd;
    private Runnable curRunnable;
    /**
     * Set by the "signupCheck" reply in dataReceived. It is false until the first reply arrives,
     * so an add tapped before then skips the payment dialog.
     */
    private Boolean shouldPayMoneyForInvite;
    /**
     * Set from the profile's "wmid" field only when that field is present and not the literal
     * "null". When set, the add action opens a web page instead of sending an invite.
     */
    private String wmid = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        thisContext = this;
        
        // Set Title
        setTitle("");
        
        // Create the instance of BillingHandler
        billingHandler = new BillingHandler(this, "openapp", this);
        shouldPayMoneyForInvite = false;
        
        // Handle View Items
        userImageView = findViewById(R.id.userImageView);
        teaserTextView = findViewById(R.id.userTeaserTextView);
        teaserTextView.setText("");
        favoriteLayout = findViewById(R.id.userFavoriteLayout);
        favoriteTextView = findViewById(R.id.userFavoriteTextView);
        cityLayout = findViewById(R.id.userCityLayout);
        cityTextView = findViewById(R.id.userCityTextView);
        
        invitesHandler = new InvitesHandler(this);
        
        // Runnable that opens WhatsApp once the new contact had time to synchronize
        curRunnable = new Runnable() {
            @Override
            public void run() {
                // Hide Progressdialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                
                // Trigger WA Message Send
                if (phoneNumberToAdd != null && phoneNumberToAdd.length() > 0) {
                    // A false result from FLContactHandler.sendWAMessage is reported as the
                    // messenger not being available.
                    if (!FLContactHandler.sendWAMessage(thisContext, phoneNumberToAdd)) {
                        Toast.makeText(thisContext, getString(R.string.search_no_whatsapp), Toast.LENGTH_LONG).show();
                    }
                }
                
                // End the handler
                curTimer.removeCallbacks(curRunnable);
            }
        };
        
        // Now get the open intent and inflate the data
        Intent openIntent = getIntent();
        if (openIntent != null) {
            // A missing extra leaves userObject null, and malformed JSON is only logged, which
            // also leaves it null.
            String userObjectString = openIntent.getStringExtra("userObject");
            if (userObjectString != null) {
                // Create user object from string
                try {
                    userObject = new JSONObject(userObjectString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Get the view state
            viewState = openIntent.getStringExtra("viewState");
            // A missing viewState falls back to default. When the intent itself is null, viewState
            // stays null, and onCreateOptionsMenu treats that as default too.
            if (viewState == null) {
                viewState = VIEWSTATEDEFAULT;
            }
        }
        
        // Now set the user information
        setUserObjectInView();
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        // Runs on every resume, including the return from the purchase screen, so the payment flag
        // follows the latest server answer. The reply arrives in dataReceived with tag
        // "signupCheck".
        String curPostData = "type=requests";
        RESTInterface newRequest = new RESTInterface(this, this, "signupCheck");
        newRequest.execute("signupCheck.php", curPostData);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy the BillingServiceConnection
        if(this.billingHandler != null) {
            // Releases the billing connection that the BillingHandler constructor set up.
            this.billingHandler.unbindBillingService();
        }
        // Stop the pending WhatsApp step
        if (curTimer != null) {
            // Drops the pending chat step so that it cannot run after the activity is gone.
            curTimer.removeCallbacks(curRunnable);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user, menu);
        
        // Customize the menu for the request state
        MenuItem acceptItem = menu.findItem(R.id.user_accept);
        MenuItem addItem = menu.findItem(R.id.user_add);
        // Acts only when both items exist. The default state hides accept and leaves add; the
        // request and response states hide add and leave accept.
        if (acceptItem != null && addItem != null) {
            if (viewState == null || viewState.equalsIgnoreCase(VIEWSTATEDEFAULT)) {
                acceptItem.setVisible(false);
            } else {
                addItem.setVisible(false);
            }
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean processedEvent = false;
        int id = item.getItemId();
        if (id == R.id.user_accept) {
            // The request state sends a confirmation to the server, and the response state adds
            // the contact on the device. Any other state does nothing but still reports the click
            // as handled.
            if (viewState.equalsIgnoreCase(VIEWSTATEREQUEST)) {
                acceptUserRequest();
            } else if (viewState.equalsIgnoreCase(VIEWSTATERESPONSE)) {
                handleResponseClick(userObject);
            }
            processedEvent = true;
        } else if (id == R.id.user_add) {
            // Without a profile there is nothing to invite, so the click goes back as unhandled.
            if (userObject == null) {
                processedEvent = false;
            } else {
                // Payment is asked for only when the server has flagged it and AppHelper has no
                // recorded open-app purchase. Once didReceiveAsyncConsumeInformation sets that
                // record, this branch is skipped and the invite or web-page path runs instead.
                if (shouldPayMoneyForInvite && !AppHelper.isAppOpen(this)) {
                    String curUserName = "";
                    // Get the User name
                    try {
                        curUserName = userObject.getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // Build the payment message
                    String curMessage = getString(R.string.user_pay_message).replace("USERNAME", curUserName);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(curMessage)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.user_pay_pay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The order is requested only while the billing service is connected.
                            // Its PendingIntent comes back through
                            // didReceiveAsyncOrderInformation.
                            if (billingHandler.isBillingActive()) {
                                billingHandler.buyObjectWithID("openapp");
                            } else {
                                Toast.makeText(thisContext, getString(R.string.beam_connection_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.user_pay_cancel), null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    processedEvent = true;
                } else {
                    if (wmid != null) {
                        // Forward to WMID application
                        String calculatedUserID = String.valueOf(Integer.valueOf(wmid) + 115010);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://numbers.example/#/" + calculatedUserID)));
                        processedEvent = true;
                    } else {
                        // Create Dialog for WhatsApp Request
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The dialog can't be dismissed by tapping outside it; only proceed calls
                        // sendUserRequest, and abort just closes the dialog.
                        builder.setMessage(getString(R.string.search_add_dialog_select_add_whatsapp)+"?")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.search_dialog_proceed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendUserRequest();
                            }
                        })
                        .setNegativeButton(getString(R.string.search_dialog_abort), null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        processedEvent = true;
                    }
                }
            }
        } else if (id == R.id.user_share) {
            sendUserShare();
            processedEvent = true;
        } else if (id == android.R.id.home) {
            finish();
            processedEvent = true;
        } else {
            processedEvent = super.onOptionsItemSelected(item);
        }
        return processedEvent;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed to startIntentSenderForResult in
        // didReceiveAsyncOrderInformation. The purchase is acted on only when the result is OK and
        // the purchase data parses as JSON. In that case consumeAllOrders is called, and its
        // consume callback sets the app-open flag.
        if (requestCode == 1) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(purchaseData);
                }
                catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.beam_connection_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                if (jo != null) {
                    billingHandler.consumeAllOrders();
                }
            }
        }
    }
    
    /**
     * Fills the views from userObject and does nothing when it is null. All keys are read in one
     * try block, so a missing key stops the reads there and leaves that value and every later one
     * null. For example, a missing "city" also leaves the wmid unread.
     */
    private void setUserObjectInView() {
        if (userObject != null) {
            // Define empty data
            String userID = null;
            String userName = null;
            String userTeaser = null;
            String userInterests = null;
            String userCity = null;
            String userWMID = null;
            
            // Get the data
            try {
                userID = userObject.getString("uid");
                userName = userObject.getString("name");
                userTeaser = userObject.getString("teaser");
                userInterests = userObject.getString("interest");
                userCity = userObject.getString("city");
                userWMID = userObject.getString("wmid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shows the picture only if ListImageHandler already caches it under the id-based
            // address; otherwise it shows the empty-profile drawable. Without an id, the image
            // view is left as the layout defines it.
            if (userID != null) {
                String userImageURL = "http://images.example/userimages/"+userID+".jpg";
                Bitmap curUserImage = ListImageHandler.INSTANCE.getBitmapFromCache(userImageURL);
                if (curUserImage != null) {
                    userImageView.setImageBitmap(curUserImage);
                } else {
                    userImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_profile));
                }
            }
            if (userName != null) {
                setTitle(userName);
            }
            
            String teaserToShow = getString(R.string.teaser_null_teaser);
            // A Java null and the literal string "null" in any case both count as missing, and
            // either one gets the fallback teaser text.
            if (userTeaser != null && !userTeaser.equalsIgnoreCase("null")) {
                teaserToShow = userTeaser;
            }
            teaserTextView.setText(teaserToShow);
            
            String interestToShow = "";
            // A missing interest hides the whole row, while the text view is still set to an empty
            // string.
            if (userInterests != null && !userInterests.equalsIgnoreCase("null")) {
                interestToShow = userInterests;
            } else {
                // There is no interest - so remove the item
                favoriteLayout.setVisibility(View.GONE);
            }
            favoriteTextView.setText(interestToShow);
            
            String cityToShow = "";
            // Same rule as the interest: a missing or "null" city hides its row.
            if (userCity != null && !userCity.equalsIgnoreCase("null")) {
                cityToShow = userCity;
            } else {
                // There is no city - so remove the item
                cityLayout.setVisibility(View.GONE);
            }
            cityTextView.setText(cityToShow);
            
            // A missing wmid leaves the field null, so the add action falls back to the invite
            // dialog.
            if (userWMID != null && !userWMID.equalsIgnoreCase("null")) {
                wmid = userWMID;
            }
        }
    }
    
    /**
     * Sends an invite from the current user to the profile's uid. It is reached only through the
     * add branch, which has already checked that userObject is not null. The reply comes to
     * dataReceived under tag "setUserInvite", which also dismisses the progress dialog shown here.
     */
    private void sendUserRequest() {
        String curUserID = AppHelper.getUserID(this);
        // Get the user reference
        String curRecipientID = null;
        try {
            curRecipientID = userObject.getString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (curUserID != null && curRecipientID != null) {
            // Progressbar
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.search_contact_requested));
            progressDialog.setCancelable(false);
            progressDialog.show();
            
            // Encode
            try {
                // Only the recipient id is URL-encoded; the own id from AppHelper goes in as
                // returned. The fields are joined with a comma, for example
                // "userid=12,recipient=34".
                curRecipientID = URLEncoder.encode(curRecipientID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            // Now send the data
            String curPostData = "userid="+curUserID+",recipient="+curRecipientID;
            RESTInterface newRequest = new RESTInterface(this, this, "setUserInvite");
            newRequest.execute("setInviteRequest.php", curPostData);
        } else {
            Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Builds a share text with a profile link and hands it to FLContactHandler.shareWAContact.
     * Nothing happens when the uid, name, city or country code is missing. A country code of "de"
     * in any case picks the second link prefix, and every other code uses the first.
     */
    private void sendUserShare() {
        // Create the share link
        // Get the user data
        String curUserID = null;
        String curUserName = null;
        String curUserCity = null;
        String curCountry = AppHelper.getCountryCode(this);
        try {
            curUserID = userObject.getString("uid");
            curUserName = userObject.getString("name");
            curUserCity = userObject.getString("city");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (curUserID != null && curUserName != null && curUserCity != null && curCountry != null) {
            // Define the URL prefix
            String shareLink = "http://share.example/"; // english
            if (curCountry.equalsIgnoreCase("de")) {
                shareLink = "http://share-de.example/";
            }
            // Unencoded copies keep the readable message text, while the encoded values go only
            // into the query string. For example, the city "Bad Homburg" becomes "Bad+Homburg" in
            // the link but stays as typed in the sentence.
            String cleanUserName = curUserName;
            String cleanUserCity = curUserCity;
            // Encode
            try {
                // Encode Name
                curUserName = URLEncoder.encode(curUserName, "UTF-8");
                // Encode City
                curUserCity = URLEncoder.encode(curUserCity, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Now assemble the link
            shareLink = shareLink + "contacts/?name=" + curUserName + "&city=" + curUserCity;
            // Build the share message
            String messagePrefix = getString(R.string.share_user_prefix) + " " + cleanUserName + " " + getString(R.string.share_user_middle) + " " + cleanUserCity + "?"; 
            // The final text is the sentence, a blank line, and then the link.
            shareLink = messagePrefix + "\n\n" + shareLink;
            if (!FLContactHandler.shareWAContact(this, shareLink)) {
                Toast.makeText(this, getString(R.string.search_no_whatsapp), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One callback for every RESTInterface request this activity starts, told apart by tag. It
     * dismisses any progress dialog first, including on "signupCheck" replies, for which no dialog
     * is shown.
     */
    @Override
    public void dataReceived(String tag, String data) {
        // Progressdialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (tag.equalsIgnoreCase("setUserInvite")) {
            // Only "OK" in any case counts as success. The activity then closes, returning the
            // user to the previous screen.
            if (data.equalsIgnoreCase("OK")) {
                // Notify the user
                Toast.makeText(this, getString(R.string.search_contact_added), Toast.LENGTH_LONG).show();
                // Finish
                finish();
            } else {
                Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        } else if (tag.equalsIgnoreCase("setUserConfirm")) {
            // On success the uid is removed from the stored requests through InvitesHandler before
            // the activity closes. If the uid can't be read, the activity stays open and shows no
            // message.
            if (data.equalsIgnoreCase("OK")) {
                String curUID = null;
                if (userObject != null) {
                    try {
                        curUID = userObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (curUID != null) {
                        invitesHandler.deleteFromRequests(new String[]{curUID});
                        Toast.makeText(thisContext, getString(R.string.requests_message_success), Toast.LENGTH_LONG).show();
                        // Finish
                        finish();
                    }
                }
            } else {
                Toast.makeText(thisContext, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        } else if (tag.equalsIgnoreCase("signupCheck")) {
            // Any other reply, including null, clears the flag, so payment is asked for only on an
            // explicit "1".
            if (data != null && data.equalsIgnoreCase("1")) {
                // Set the variable
                shouldPayMoneyForInvite = true;
            } else {
                shouldPayMoneyForInvite = false;
            }
        }
    }
    
    /**
     * Used in the response state and only for a non-null object. Accept adds the contact and opens
     * the chat. Deny removes the uid from the stored responses and closes the activity without a
     * server call. The deny path reads userObject, which is the object the only caller passes in.
     */
    private void handleResponseClick(final JSONObject pressedObject) {
        if (pressedObject != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.requests_message_adding))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.requests_accept_adding), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    addUserAndOpenWhatsApp(pressedObject);
                }
            })
            .setNegativeButton(getString(R.string.requests_deny_adding), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String curUID = null;
                    if (userObject != null) {
                        try {
                            curUID = userObject.getString("uid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (curUID != null) {
                            invitesHandler.deleteFromResponses(new String[]{curUID});
                        }
                        // Finish
                        finish();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    
    /**
     * Reads uid, name and phone; a missing key stops the later reads. The contact is added only
     * when there is a name and a phone longer than five characters. A plus sign is then prefixed,
     * so "4915112345" is stored as "+4915112345". The picture comes from the image cache when
     * there is one, or null otherwise.
     */
    private void addUserAndOpenWhatsApp(JSONObject pressedObject) {
        // Get the data
        String userID = null;
        String userName = null;
        String userPhone = null;
        Bitmap userImage = null;
        try {
            userID = pressedObject.getString("uid");
            userName = pressedObject.getString("name");
            userPhone = pressedObject.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (userID != null && userID.length() > 0) {
            userImage = ListImageHandler.INSTANCE.getBitmapFromCache("http://images.example/userimages/"+userID+".jpg");
        }
        // Now add the contact
        if (userName != null && userPhone != null && userPhone.length() > 5) {
            userPhone = "+"+userPhone;
            if (FLContactHandler.addContact(this, userImage, userName, userPhone)) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.search_dialog_message));
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                // Handed to curRunnable through this field. After the 6000 ms delay the runnable
                // dismisses the progress dialog and opens the chat for this number.
                phoneNumberToAdd = userPhone;
                
                // Wait six seconds for the contact to be synchronized
                curTimer = new Handler();
                curTimer.postDelayed(curRunnable, 6000);
            } else {
                Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Confirmation dialog for the request state. Confirming posts "setUserConfirm" in the same
     * userid/recipient format as sendUserRequest, and dataReceived then handles the reply. Denying
     * removes the uid from the stored requests on the device and closes the activity without
     * contacting the server.
     */
    private void acceptUserRequest() {
        // Inform the user about the confirm
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.requests_message))
        .setCancelable(true)
        .setPositiveButton(getString(R.string.requests_accept_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String curUserID = AppHelper.getUserID(thisContext);
                // Get the user reference
                String curRecipientID = null;
                if (userObject != null) {
                    try {
                        curRecipientID = userObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (curUserID != null && curRecipientID != null) {
                        // Progressbar
                        progressDialog = new ProgressDialog(thisContext);
                        progressDialog.setMessage(getString(R.string.requests_message_sending));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        
                        // Encode
                        try {
                            curRecipientID = URLEncoder.encode(curRecipientID, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        
                        // Now send the data
                        String curPostData = "userid="+curUserID+",recipient="+curRecipientID;
                        RESTInterface newRequest = new RESTInterface(thisContext, thisContext, "setUserConfirm");
                        newRequest.execute("setConfirmRequest.php", curPostData);
                    } else {
                        Toast.makeText(thisContext, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
                    }
                }
            }
        })
        .setNegativeButton(getString(R.string.requests_deny_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String curUID = null;
                if (userObject != null) {
                    try {
                        curUID = userObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (curUID != null) {
                        invitesHandler.deleteFromRequests(new String[]{curUID});
                    }
                    // Finish
                    finish();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Request information from BillingHandler is ignored here; only the order and consume
     * callbacks drive the purchase.
     */
    @Override
    public void didReceiveAsyncRequestInformation(String tag, JSONObject data) {}
    
    @Override
    public void didReceiveAsyncOrderInformation(String tag, PendingIntent data) {
        // Starts the purchase screen with request code 1 and no extra intent flags; the result
        // comes back in onActivityResult.
        if (tag.equalsIgnoreCase("openapp") && data != null) {
            try {
                startIntentSenderForResult(data.getIntentSender(), 1, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didReceiveAsyncConsumeInformation(String tag) {
        if (tag.equalsIgnoreCase("openapp")) {
            // Records the consumed open-app purchase in AppHelper. The add action checks this
            // record before showing the payment dialog.
            AppHelper.setIsAppOpen(this, true);
        }
    }
}
