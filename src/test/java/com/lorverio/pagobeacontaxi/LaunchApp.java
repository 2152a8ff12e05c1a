/*
 * Starts the shared collector and SNTP services, then resolves the package's MAIN/LAUNCHER
 * activity from the manifest and builds it under Robolectric as a launcher would. After each step,
 * settle idles the main looper for a few seconds so background answers land, and print dumps the
 * visible texts, buttons, open dialog and any new toast. If the first screen asked for a result,
 * the account picker is answered from the email property or cancelled. If that screen then started
 * another activity in this package, that activity is built from its intent and printed too.
 */
package com.lorverio.pagobeacontaxi;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import collector.CollectorService;
import ntp.SntpResponder;

/**
 * The start command (README), not part of the test run: starts the stand-ins, then the app the
 * way its launcher icon does (the manifest's MAIN/LAUNCHER activity), under Robolectric, and
 * prints what each screen shows. The Google account picker is answered with -Demail=...; without
 * it the person backs out of the picker.
 *
 *   mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Demail=ana.garcia@example.com]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        CollectorService.startShared();
        SntpResponder.startShared();
        // on a device the manifest's Firebase init provider runs at process start; Robolectric does not create providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolved through the package manager rather than a fixed class, so the run follows
        // whatever the manifest marks as launcher; the first match is used when there are several.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            throw new AssertionError("The manifest declares no MAIN/LAUNCHER activity");
        }
        // asSubclass throws ClassCastException if the resolved name is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        main.setClassName(app, launcher.getName());
        // The launcher intent is passed so the activity's getIntent sees ACTION_MAIN with the
        // launcher category.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        settle(3000);

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // A null here means the first screen asked for no result, and the picker step is skipped.
        if (picker != null) {
            // A missing or blank property means cancel; spaces are trimmed, so a value made only
            // of spaces also cancels.
            String email = System.getProperty("email", "").trim();
            print(activity);
            if (email.isEmpty()) {
                System.out.println("Google account picker: backed out (start with -Demail=<account> to pick one)");
                shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            } else {
                System.out.println("Google account picker: " + email);
                // The account comes back under AccountManager.KEY_ACCOUNT_NAME in the result
                // intent.
                shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
            }
            settle(3000);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only one onward activity is followed, and only when its component is in this package; an
        // intent without a component or for another package is not built.
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            // The current screen is printed before the switch, so its final state, finished or
            // not, appears in the output.
            print(activity);
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(5000);
        }
        print(activity);
    }

    /**
     * Counts the toasts already printed, so each toast is reported once across all print calls.
     */
    private static int toastsShown;

    /** Lets the app's background work (HTTP, SNTP, tasks) finish and its answers reach the screen. */
    private static void settle(long millis) throws InterruptedException {
        // A wall-clock loop that idles every 50 ms lets results posted from other threads reach
        // the screen; the idle after the loop catches anything posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50L);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println();
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printViews(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog whose context unwraps to this activity is printed, so a dialog left from
        // an earlier screen does not appear under the new one.
        if (dialog != null && dialog.isShowing() && unwrap(dialog) == activity) {
            System.out.println("  --- dialog");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  --- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Activity unwrap(Dialog dialog) {
        android.content.Context c = dialog.getContext();
        // Walks the ContextWrapper chain, for example a theme wrapper around the activity, until
        // it reaches the Activity; returns null when the chain ends without one.
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static void printViews(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group skips its
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Buttons are bracketed to tell them apart from labels; children keep the same
                // indent, so the output is flat.
                System.out.println(indent + (view instanceof Button ? "[" + text + "]" : text.toString()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
