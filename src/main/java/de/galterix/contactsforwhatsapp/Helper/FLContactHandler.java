/*
 * Writes a new contact to the device address book in one ContentProvider batch: a name, a mobile
 * number and an optional photo. It also starts WhatsApp, either on a chat with a number or with a
 * text to share. Both WhatsApp calls first check that the WhatsApp package is installed, and
 * return false without starting anything when it is not. addContact returns false when the batch
 * fails.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

// The address book and WhatsApp; each call returns whether it worked
public class FLContactHandler {
    private final static String WHATSAPPPACKAGE = "com.whatsapp";
    
    /**
     * The raw contact insert must stay first. Every data row takes its RAW_CONTACT_ID from the
     * result at index 0 of the batch through withValueBackReference.
     */
    public static boolean addContact(Context context, Bitmap picture, String name, String phone) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // A null account type and name make a local raw contact that is not tied to any sync
        // account.
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        // Without a picture the batch has three operations; with one it gets a fourth, the photo
        // row.
        if (picture != null) {
            ByteArrayOutputStream pictureData = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 90; these bytes become the photo row's PHOTO value.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, pictureData);
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, pictureData.toByteArray())
                    .build());
        }
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    // Opens WhatsApp's chat with the number (a contact in the address book)
    public static boolean sendWAMessage(Context context, String phone) {
        if (!isWhatsAppInstalled(context)) {
            return false;
        }
        // The smsto URI carries the number, and setPackage makes sure only WhatsApp receives the
        // intent.
        Intent chatIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        chatIntent.setPackage(WHATSAPPPACKAGE);
        context.startActivity(chatIntent);
        return true;
    }
    
    // Hands the text to WhatsApp to send
    public static boolean shareWAContact(Context context, String text) {
        if (!isWhatsAppInstalled(context)) {
            return false;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setPackage(WHATSAPPPACKAGE);
        context.startActivity(shareIntent);
        return true;
    }
    
    private static boolean isWhatsAppInstalled(Context context) {
        try {
            // Flags 0, because only the package's existence matters. NameNotFoundException means
            // it is not installed.
            context.getPackageManager().getPackageInfo(WHATSAPPPACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
