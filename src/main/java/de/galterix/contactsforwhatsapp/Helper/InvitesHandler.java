/*
 * Removes uids from the two uid sets kept in the app's shared preferences, one for received
 * requests and one for responses. Both public methods go through deleteFrom.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// The stored uids of received requests and of responses to my requests; other screens fill them
public class InvitesHandler {
    public final static String KEYREQUESTS = "requests";
    public final static String KEYRESPONSES = "responses";
    private final SharedPreferences preferences;
    
    public InvitesHandler(Context context) {
        preferences = AppHelper.getPreferences(context);
    }
    
    public void deleteFromRequests(String[] uids) {
        deleteFrom(KEYREQUESTS, uids);
    }
    
    public void deleteFromResponses(String[] uids) {
        deleteFrom(KEYRESPONSES, uids);
    }
    
    private void deleteFrom(String key, String[] uids) {
        // The set from getStringSet must not be changed in place, so it is copied first. A missing
        // key starts from an empty set.
        Set<String> storedUids = new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
        // Uids that are not in the set are ignored. If every uid goes, an empty set is stored; the
        // key is not removed.
        storedUids.removeAll(Arrays.asList(uids));
        // apply writes to disk in the background, but the in-memory preferences show the change at
        // once.
        preferences.edit().putStringSet(key, storedUids).apply();
    }
}
