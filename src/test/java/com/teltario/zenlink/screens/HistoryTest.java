/*
 * Seeds HistoryDB with received-file rows whose uris point at real empty files, then drives the
 * history and main screens. The first test taps a history row and checks the view intent carries
 * the stored uri and mime type. The second writes the main screen's preferences, makes
 * AzureService bindable, swipes one card off the main screen's transfer list, then follows the
 * history button into HistoryActivity, whose menu opens the save folder in CustomFileBrowser and
 * clears every row. SafOperationUtility's process-wide instance is dropped around each test.
 */
package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.teltario.zenlink.HistoryActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.browser.CustomFileBrowser;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.history.HistoryDB;

import com.teltario.zenlink.utils.SafOperationUtility;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** History rows open their file; cards swipe away; the history screen opens the save folder and clears all. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The app keeps one SafOperationUtility per process; each test is a new app. */
    @Before
    @After
    public void forgetStorageUtility() {
        // Runs both before and after, so no test sees an instance built against another test's
        // application.
        SafOperationUtility.mSafInstance = null;
    }

    /**
     * Creates an empty file in external storage's ZenLink folder and inserts one matching history
     * row, returning the file.
     */
    private static File received(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ZenLink");
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        HistoryDB db = new HistoryDB(RuntimeEnvironment.getApplication());
        // The stored "application/pdf" is the type the open intent is later expected to carry.
        db.insertData(name, Uri.fromFile(f).toString(), ContentType.TYPE_FILE.getValue(), "application/pdf",
                "share-" + name, 5, "RX", 1);
        // Closes this helper's handle only; the activities open their own.
        db.close();
        return f;
    }

    /**
     * Waits until the list has an adapter with exactly `count` rows, then returns it;
     * Screens.until fails the test on timeout.
     */
    private static ListView rows(Activity activity, int listId, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(listId);
        Screens.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void historyRowOpensItsFile() throws Exception {
        File report = received("report.pdf");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        shadowOf(rows(activity, R.id.list_history_file, 1)).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(report), open.getData());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void cardSwipesAwayThenHistoryScreenOpensSaveFolderAndClearsAll() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File first = received("a.pdf");
        received("b.pdf");
        // Preferences the main screen reads: setup finished, registered, a token made unique per
        // run with nanoTime, and save.location set to the folder holding the received files.
        app.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_wizard", false).putBoolean("registered", true)
                .putString("azure_token", "account:history-" + System.nanoTime())
                .putString("save.location", first.getParent()).commit();
        // Granted up front so the main screen's permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // Lets the main screen's bindService reach a created AzureService instance.
        Screens.bindable(AzureService.class, new Intent(app, AzureService.class).setPackage(app.getPackageName()));
        ShareLinkActivity main = Robolectric.buildActivity(ShareLinkActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        // The file tab's cards (plus the list's header and footer): drag one left, tap its delete.
        ListView cards = rows(main, R.id.history_transfer_list, 4);
        // Child 0 is the list header, so child 1 is the first card.
        View swipe = cards.getChildAt(1).findViewById(R.id.swipe);
        // Every event shares down time t; only the event times advance.
        long t = SystemClock.uptimeMillis();
        int y = swipe.getHeight() / 2;
        // The press starts 10 px inside the right edge, halfway down the card.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, swipe.getWidth() - 10, y, 0));
        // Ten moves, 10 ms apart, each 20 px further left: from width-30 down to width-210.
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, swipe.getWidth() - 10 - i * 20, y, 0));
        }
        // Release 200 px left of the press point, 120 ms after it, which should leave the delete
        // button showing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, swipe.getWidth() - 210, y, 0));
        assertEquals(View.VISIBLE, swipe.findViewById(R.id.button_delete).getVisibility());
        swipe.findViewById(R.id.button_delete).performClick();
        // From four to three rows: header, the remaining card, footer.
        rows(main, R.id.history_transfer_list, 3);

        // The intent the button starts is used to build HistoryActivity, as a real launch would.
        main.findViewById(R.id.historyBtn).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        final HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        // Only the file not removed by the swipe is still listed.
        rows(activity, R.id.list_history_file, 1);

        shadowOf(activity).clickMenuItem(R.id.action_open_settings_dir);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomFileBrowser.class.getName(), folder.getComponent().getClassName());
        // The browser is opened on the save.location folder set above.
        assertEquals(first.getParent(), folder.getStringExtra("path"));

        shadowOf(activity).clickMenuItem(R.id.action_clear_all_history);
        // Clearing runs in the background, so the empty-state text is awaited before checking for
        // zero rows.
        Screens.until(() -> activity.findViewById(R.id.text_no_history).getVisibility() == View.VISIBLE);
        rows(activity, R.id.list_history_file, 0);
    }
}
