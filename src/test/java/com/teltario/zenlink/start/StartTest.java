/*
 * Runs the app's first start from the launcher under Robolectric: the tour, sign-in and the main
 * screen's tabs, then the tour's page buttons and its reopening from Settings. Each test creates
 * its own Host, which starts the launcher activity and follows the app's own startActivity calls,
 * and checks the outcome in the preferences file the app writes. setUp sets the gms.account system
 * property and grants the general permissions; tearDown closes the Host and clears the property.
 * The first test closes one Host and opens a second to play a fresh process over the same stored
 * preferences.
 */
package com.teltario.zenlink.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TabHost;

import com.teltario.zenlink.LoginActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.SetupWizardActivity;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.utils.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start and the tour, from the launcher as a user meets them (cloud replacement on 18001). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set inside each test rather than in setUp, because the first test replaces it midway.
     */
    private Host host;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The first test expects this account to end up stored as the user's email after sign-in.
        System.setProperty("gms.account", "start@example.com");
        shadowOf(app).grantPermissions(PermissionUtils.GENERAL_PERMISSIONS);
    }

    @After
    public void tearDown() {
        host.close();
        // Cleared so later tests in the same JVM do not see the account.
        System.clearProperty("gms.account");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ZenLinkPrefsFile", 0);
    }

    /** First start: tour, sign-in, the main screen's tabs; a later start goes straight there. */
    @Test
    public void firstStartGoesThroughTourAndSignInToTheTabs() {
        // Nothing has been written to the preferences, so the launch lands on the tour.
        host = new Host();
        Activity wizard = host.launch();
        assertTrue(wizard instanceof SetupWizardActivity);

        // On the first page the left button skips the tour; the app then starts the sign-in
        // screen, which settle follows.
        wizard.findViewById(R.id.setup_prev).performClick(); // Skip
        Activity login = host.settle();
        assertTrue(login instanceof LoginActivity);
        // The lookup defaults to true, so a missing key would fail: skipping must write false.
        assertFalse(prefs().getBoolean("setup_wizard", true));

        login.findViewById(R.id.login_sign_in_button).performClick();
        // Sign-in completes later than the click, so the looper is turned until the app queues its
        // next activity; only then can settle follow it.
        Host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Activity main = host.settle();
        assertTrue(main instanceof ShareLinkActivity);
        assertTrue(prefs().getBoolean("registered", false));
        assertEquals("start@example.com", prefs().getString("com.teltario.zenlink.user.google.email", null));
        // tabs() selects each tab in turn to read its tag, so this order is the widget's order.
        assertEquals(Arrays.asList("tag_file_transfer", "tag_text_transfer", "tag_chat", "tag_settings"), tabs(main));

        // Closing and creating a new Host plays a restart: the preferences persist, so the launch
        // goes straight to the main screen and nothing more is queued.
        host.close();
        host = new Host();
        assertTrue(host.launch() instanceof ShareLinkActivity);
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    /**
     * The tour's pages, Finish and Skip. The tour leaves setup_wizard false, so a registered
     * user who took it (after a reset of the preferences, or from Settings > tour_app) comes back
     * to the main screen, not to the tour again.
     */
    @Test
    public void tourPagesFinishAndSkipAlsoFromSettings() {
        // A registered user with setup_wizard true, so the launch opens the tour.
        Host.signIn(app, true);
        host = new Host();
        Activity wizard = host.launch();
        assertTrue(wizard instanceof SetupWizardActivity);
        ViewPager pager = wizard.findViewById(R.id.container);
        Button prev = wizard.findViewById(R.id.setup_prev);
        Button next = wizard.findViewById(R.id.setup_next);
        // Page 0 shows Skip on the left; from page 1 the left label is empty, and on the last
        // page, 3 of 0 to 3, Next turns into Finish.
        assertEquals("Skip", prev.getText().toString());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("", prev.getText().toString());
        next.performClick();
        next.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Finish", next.getText().toString());
        // The left button steps back from 3 to 2 and the right label is Next again; the next two
        // taps return to 3 and press Finish.
        prev.performClick();
        assertEquals("Next", next.getText().toString());
        next.performClick();
        next.performClick(); // Finish
        // Finish starts nothing, so once the tour is destroyed the stack is empty and settle
        // returns null.
        assertNull(host.settle());
        assertFalse(prefs().getBoolean("setup_wizard", true));

        // A second launch on the same Host plays the user opening the app again.
        Activity main = host.launch();
        assertTrue(main instanceof ShareLinkActivity);
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_settings");
        Host.idle();
        Host.click((PreferenceFragment) main.getFragmentManager().findFragmentByTag("tag_settings"), "tour_app");
        wizard = host.settle();
        assertTrue(wizard instanceof SetupWizardActivity);
        wizard.findViewById(R.id.setup_prev).performClick(); // Skip
        // Skipping a tour opened from Settings resumes the same main instance instead of starting
        // a new one.
        assertSame(main, host.settle());
        assertFalse(prefs().getBoolean("setup_wizard", true));
    }

    private static List<String> tabs(Activity main) {
        TabHost tabHost = main.findViewById(R.id.tabhost);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.setCurrentTab(i);
            tags.add(tabHost.getCurrentTabTag());
        }
        // Reading the tags changes the selection, so it is put back on the first tab before
        // returning.
        tabHost.setCurrentTab(0);
        return tags;
    }
}
