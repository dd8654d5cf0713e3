package com.uservoice.uservoicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.FeedbackReceiver;
import com.uservoice.uservoicesdk.activity.PortalActivity;
import com.uservoice.uservoicesdk.bean.Article;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The help and feedback jobs (J24-J28) against stubs/help-server.js on 127.0.0.1:18003.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** J24: FeedbackReceiver opens the portal; the FAQ tab lists two pages; an article opens and is marked read. */
    @Test
    public void browseFaq() {
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, FeedbackReceiver.class)));
        Activity portal = start(PortalActivity.class);
        final ListView list = portal.findViewById(R.id.uv_portal_list);
        waitFor(() -> list.getCount() == 20);
        list.setSelection(19);
        waitFor(() -> list.getCount() == 22);
        Article article = (Article) list.getItemAtPosition(list.getLastVisiblePosition());
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor(() -> article.getTitle().equals(text(portal, R.id.uv_article_title)));
        assertTrue(app.getSharedPreferences("asus.preference.uservoice_sdk_catalog_ZenUI-ShareLink", 0)
                .getBoolean("read_article_" + article.getId(), false));
    }

    private <T extends Activity> T start(Class<T> cls) {
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the requests run until cond holds (at most 10 s). */
    private static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    static String get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:18003" + path).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
