/*
 * Drives UserActivity under Robolectric from system properties and prints what the screen shows.
 * Its static helpers, imported by UserActivityTest, cover registering billing, signing in,
 * installing WhatsApp, opening the screen, waiting for background work, building the menu,
 * tapping, and reading views. show puts billing, the user id and WhatsApp in place before open, so
 * they exist when the screen is created. It then prints the views and the visible menu items, and
 * runs each tap with a report after it. settle is the single point where background tasks and
 * main-thread posts are drained.
 */
package de.galterix.contactsforwhatsapp.User;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.R;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BillingStandIn;

// The start: Robolectric, as the Android host, opens UserActivity with -Duser (userObject), -DviewState
// and -Duserid (stored as sign-up would), the billing stand-in registered, and prints the screen;
// -Dtaps=Add,Proceed taps dialog buttons or menu items by their text; -Dwhatsapp=true installs WhatsApp.
@RunWith(RobolectricTestRunner.class)
public class ShowUser {
    @Test
    public void show() throws Exception {
        // Must come before open, so that a bind made while the screen is created finds the billing
        // service.
        registerBilling(RuntimeEnvironment.getApplication());
        // A missing -Duserid passes null, which removes the stored id, as for a user who never
        // signed up.
        signIn(System.getProperty("userid"));
        if (Boolean.getBoolean("whatsapp")) {
            installWhatsApp();
        }
        // A missing -DviewState passes null, which is the default profile view with Add and Share
        // in the menu.
        UserActivity activity = open(System.getProperty("user"), System.getProperty("viewState"));
        System.out.println("Title: " + activity.getTitle() + "\nPicture: " + shown(activity, R.id.userImageView));
        System.out.println("Teaser: " + shown(activity, R.id.userTeaserTextView));
        System.out.println("Interest: " + shown(activity, R.id.userFavoriteLayout) + "\nCity: " + shown(activity, R.id.userCityLayout));
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
        // With no -Dtaps, the default "" splits into one empty name, which the isEmpty check
        // skips.
        String taps = System.getProperty("taps", "");
        for (String name : taps.split(",")) {
            if (!name.isEmpty()) {
                tap(activity, name);
                report(activity, "After " + name);
            }
        }
        if (!taps.isEmpty()) {
            // Advances the paused main-looper clock, so delayed posts run before the final report.
            // One example is the WhatsApp chat after accepting a response.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            report(activity, "6 s later");
        }
    }

    static BillingStandIn registerBilling(Application application) {
        BillingStandIn billing = new BillingStandIn(application);
        // Uses the same action and package as BillingHandler's bind, so Robolectric hands this
        // binder to the connection. Stub.asInterface then finds it as a local interface.
        Intent bindIntent = new Intent(BillingStandIn.BIND_ACTION).setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName("com.android.vending", "Billing"), billing);
        return billing;
    }

    static void signIn(String userID) {
        // commit writes synchronously, so the screen opened next reads this id. putString with
        // null removes the key.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppHelper.PREFERENCES, 0).edit().putString(AppHelper.KEYUSERID, userID).commit();
    }

    static void installWhatsApp() {
        // Only the package name is set, which is all that getPackageInfo needs to find the
        // package.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
    }

    static UserActivity open(String user, String viewState) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("userObject", user).putExtra("viewState", viewState);
        // setup runs create, start and resume and makes the activity visible. settle then finishes
        // the work started during those steps.
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    // Waits for the AsyncTasks started so far, then runs what they handed to the main thread.
    static void settle() throws Exception {
        // The serial executor runs tasks one at a time in order, so this marker completes only
        // after every task queued before it. get throws a TimeoutException after 10 s if one of
        // them hangs. Tasks on other executors are not awaited.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        // idle runs the main-thread posts that are due now, such as onPostExecute and the consume
        // callback, but not delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu menu(UserActivity activity) {
        // Builds a fresh menu each time, so item visibility reflects the screen's current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    // Taps, one after another, the showing dialog's button or else the menu item with that text ("Home": Home).
    static void tap(UserActivity activity, String... names) throws Exception {
        for (String name : names) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View button = null;
            // Checks the positive button, then the negative one. If both carry the name, the
            // negative button wins.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog != null && dialog.isShowing() && dialog.getButton(which) != null && dialog.getButton(which).getText().equals(name)) {
                    button = dialog.getButton(which);
                }
            }
            // "Home" starts out as the up button; a visible menu item titled "Home" would replace
            // it.
            MenuItem item = name.equals("Home") ? new RoboMenuItem(android.R.id.home) : null;
            Menu menu = menu(activity);
            for (int i = 0; i < menu.size(); i++) {
                item = menu.getItem(i).isVisible() && menu.getItem(i).getTitle().equals(name) ? menu.getItem(i) : item;
            }
            // A showing dialog's button takes precedence over a menu item with the same text. For
            // example, "Add","Proceed" picks the Add menu item, settles so its dialog shows, then
            // clicks Proceed.
            if (button != null) {
                button.performClick();
            } else {
                activity.onOptionsItemSelected(item);
            }
            // Settling after each tap lets the next name see the dialog or state that the previous
            // tap produced.
            settle();
        }
    }

    // What a view shows: its text, its first child's text, the picture's kind, or "(hidden)".
    static String shown(UserActivity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view.getVisibility() != View.VISIBLE) {
            return "(hidden)";
        } else if (view instanceof ImageView) {
            // Compares pixels with a fresh decode of empty_profile; any other bitmap counts as a
            // cached picture.
            boolean placeholder = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty_profile));
            return placeholder ? "placeholder" : "cached picture";
        }
        // For the favorite and city layouts the value is read from the first child, which must be
        // a TextView.
        return ((TextView) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view)).getText().toString();
    }

    private static void report(UserActivity activity, String heading) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The toast is reset after reading, so each report shows only toasts since the previous
        // report, or null.
        String toast = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        System.out.println("-- " + heading + "\nDialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : null) + "\nToast: " + toast);
        // Drains the started-activity queue, so each started intent is printed once.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("Started: " + started.getAction() + " " + started.getData() + " " + started.getPackage() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The operation count is cumulative for the contacts authority over the whole run.
        System.out.println("Address book: " + shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size() + " operations\nScreen closed: " + activity.isFinishing());
    }
}
