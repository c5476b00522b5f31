package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class AppHelper {
    public final static String PREFERENCES = "contactsforwhatsapp";
    public final static String KEYUSERID = "userID";
    private final static String KEYAPPOPEN = "isAppOpen";
    
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    
    // The signed-in user's id, stored by the sign-up; null when there is none
    public static String getUserID(Context context) {
        return getPreferences(context).getString(KEYUSERID, null);
    }
    
    // The device's country code, such as "de"
    public static String getCountryCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry().toLowerCase(Locale.ROOT);
    }
    
    // Whether the app has been unlocked by a purchase
    public static boolean isAppOpen(Context context) {
        return getPreferences(context).getBoolean(KEYAPPOPEN, false);
    }
    
    public static void setIsAppOpen(Context context, boolean isAppOpen) {
        getPreferences(context).edit().putBoolean(KEYAPPOPEN, isAppOpen).apply();
    }
}
