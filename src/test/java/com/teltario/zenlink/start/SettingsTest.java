/*
 * Drives the settings tab of a signed-in user through the real app under Robolectric, with Host
 * launching the main screen and following the activities the app starts. Before each test the
 * setup grants permissions, marks the notification listener enabled and writes a signed-in state,
 * so the launch lands on the main screen rather than the tour or sign-in. Each test taps
 * preference rows with Host.click and checks the result in the preferences file, the settings
 * content provider, queued intents or the fragment manager. The two helpers open a child activity,
 * read it, leave it and assert that settle returns to the same main instance.
 */
package com.teltario.zenlink.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.zenlink.EULAActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.provider.ShareLinkProvider;
import com.teltario.zenlink.utils.PermissionUtils;
import com.teltario.zenlink.utils.Utils;
import com.uservoice.uservoicesdk.activity.PortalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The settings tab of a signed-in user (cloud replacement on 18001, help replacement on 18003). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Owns every activity the test starts; it is closed in tearDown so the next test inherits none
     * of them.
     */
    private Host host;
    /**
     * The main screen from the launch; the helpers compare against this instance to prove that
     * going back resumed it rather than starting a new one.
     */
    private Activity main;
    private FragmentManager fm;
    private PreferenceFragment settings;

    @Before
    public void openSettingsTab() {
        // These grants and preference writes come before Host is created and launch runs, so the
        // app sees them from its first start.
        shadowOf(app).grantPermissions(PermissionUtils.GENERAL_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionUtils.NOTIFICATION_PERMISSIONS);
        // Lists this app's listener component, in package/class form, as an enabled notification
        // listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.teltario.zenlink/com.teltario.zenlink.NotificationListener");
        // Passing false writes setup_wizard false next to registered and a token, the state that
        // StartTest shows sends a launch straight to the main screen.
        Host.signIn(app, false);
        host = new Host();
        main = host.launch();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_settings");
        // One idle runs what the tab switch posted, so the lookup by tag below finds the attached
        // settings fragment.
        Host.idle();
        fm = main.getFragmentManager();
        settings = (PreferenceFragment) fm.findFragmentByTag("tag_settings");
    }

    @After
    public void tearDown() {
        // Pauses and stops the resumed activity, destroys all of them and destroys the bound
        // service.
        host.close();
    }

    /** Device name, auto actions, notification sync and Wi-Fi only, storage, version, rate us, help. */
    @Test
    public void settingsEntries() {
        assertEquals("1.0", settings.findPreference("version").getSummary());
        // With no stored device_name the summary falls back to Utils.getCurrentDeviceName, which
        // UtilsTest shows is Build.MODEL.
        assertEquals(Utils.getCurrentDeviceName(app), settings.findPreference("device_name").getSummary());
        // The tap opens a child fragment under its own tag over the tab.
        Host.click(settings, "device_name");
        assertTrue(fm.findFragmentByTag("tag_device_name").isResumed());
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // the toolbar's up arrow
        Host.idle();
        // Up pops the device name fragment, so its tag no longer resolves.
        assertEquals(null, fm.findFragmentByTag("tag_device_name"));
        assertTrue(main.findViewById(android.R.id.tabs).isShown()); // the tab row is back

        Host.click(settings, "auto_copy");
        // The lookup defaults to false, so this passes only if the single tap stored true.
        assertTrue(app.getSharedPreferences("ZenLinkPrefsFile", 0).getBoolean("auto_copy", false));

        Host.click(settings, "notification_sync");
        Host.click(settings, "wifi_only");
        // These two switches are read back from the settings content provider, not the preferences
        // file: the first row holds both, and 1 means on.
        try (Cursor c = app.getContentResolver().query(ShareLinkProvider.SETTINGS_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("notification_sync")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("wifi_only")));
        }

        // Dismissing the storage dialog without a choice leaves the tab as it was.
        Host.click(settings, "storage_location");
        ((DialogFragment) fm.findFragmentByTag("customStorage")).dismiss();

        Host.click(settings, "rate_us");
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("TAG_RECOMMEND")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The rate intent stays in the shadow queue because Host.settle only starts explicit
        // intents for the app's own package, so it is read here.
        assertEquals("market://details?id=com.teltario.zenlink",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(app.getSharedPreferences("ZenLinkPrefsFile", 0).getBoolean("com.teltario.zenlink.rated", false));

        // Both help rows open the help SDK's portal; the intent type tells which entry opened it.
        Host.click(settings, "report_bug");
        assertEquals("contacts_us", openedHelp());
        Host.click(settings, "feedback_and_help");
        assertEquals("portal", openedHelp());
    }

    /** Legal information: each document entry shows its own text; privacy and terms open their pages. */
    @Test
    public void legalInformation() {
        Host.click(settings, "legal_information");
        PreferenceFragment legal = (PreferenceFragment) fm.findFragmentByTag("tag_legal_information");
        // document() strips the title, so the body can be compared directly with the string
        // resource.
        assertEquals(app.getString(R.string.open_source_licenses_content), document(legal, "open_source_licenses"));
        assertEquals(app.getString(R.string.eula_content), document(legal, "end-user_license_agreement"));

        // Privacy and terms are external pages: their VIEW intents stay in the queue, since settle
        // never starts them, and are read in order.
        Host.click(legal, "privacy_policy");
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.url_my_asus_privacy_policy), privacy.getDataString());
        Host.click(legal, "term_of_use_notice");
        assertEquals(app.getString(R.string.url_my_asus_term_of_use_notice),
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Opens the entry's EULAActivity, returns the text after its title, and goes back. */
    private String document(PreferenceFragment legal, String key) {
        Host.click(legal, key);
        // settle starts the EULAActivity that the click queued and returns it as top.
        Activity eula = host.settle();
        assertTrue(eula instanceof EULAActivity);
        String text = ((TextView) eula.findViewById(R.id.clauseContent)).getText().toString();
        // Back only finishes the activity; the next settle destroys it and restarts main, so main
        // must come back as top.
        eula.onBackPressed();
        assertEquals(main, host.settle());
        // The text is the title, a blank line, then the body: indexOf finds the first "\n\n" and
        // +2 skips it. With no blank line indexOf gives -1, and -1 + 2 = 1 drops only the first
        // character.
        return text.substring(text.indexOf("\n\n") + 2);
    }

    /** The help SDK's portal opens; returns its type and goes back. */
    private String openedHelp() {
        Activity portal = host.settle();
        assertTrue(portal instanceof PortalActivity);
        // finish alone only marks the portal finishing; settle then destroys it and restarts main.
        portal.finish();
        assertEquals(main, host.settle());
        // The type is read from the intent still held by the portal object after it was destroyed.
        return portal.getIntent().getType();
    }
}
