package com.teltario.zenlink.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.utils.SafOperationUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system for the app under Robolectric: starts the app's activities as it asks for them
 * (the one below pauses and stops, finished ones are destroyed, CLEAR_TASK empties the stack), and
 * binds the app's AzureService, which the main and sign-in screens bind.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Activity resumed;
    private final ServiceController<AzureService> azure = Robolectric.buildService(AzureService.class).create();

    public Host() {
        SafOperationUtility.mSafInstance = null; // a new process: the singleton holds the last test's context
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AzureService.class), azure.get().onBind(null));
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public Activity launch() {
        return start(launcherIntent());
    }

    /** Starts the intent's activity over the stack, then follows what the app starts next. */
    public Activity start(Intent intent) {
        if (resumed != null) {
            controller(resumed).pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
        }
        try {
            stack.add(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        resumed = top();
        return settle();
    }

    /**
     * Lets the app run; starts the app's own activities it asks for, destroys finished ones and
     * resumes the one left on top. Other apps' intents stay for the caller to read.
     */
    public Activity settle() {
        for (int i = 0; i < 30; i++) {
            idle();
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return start(shadowOf(app).getNextStartedActivity());
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                if (c.get() == resumed) {
                    c.pause().stop();
                    resumed = null;
                }
                c.destroy();
                stack.remove(c);
            }
        }
        if (resumed == null && top() != null) {
            resumed = top();
            controller(resumed).restart().resume();
            return settle();
        }
        return top();
    }

    /** A user who signed in before: registered, with the cloud replacement's token. */
    public static void signIn(Context context, boolean tour) {
        context.getSharedPreferences("ZenLinkPrefsFile", 0).edit().putBoolean("registered", true)
                .putBoolean("setup_wizard", tour).putString("azure_token", "account:start@example.com").commit();
    }

    /** A tap on a preference's row. */
    public static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Turns the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new AssertionError(a);
    }

    /** Destroys what is left, so the next test starts clean. */
    public void close() {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == resumed) {
                c.pause().stop();
            }
            c.destroy();
        }
        azure.destroy();
    }
}
