/*
 * Exercises two widgets from utils against Robolectric's real file system and view stack.
 * CustomStorageLoader is called straight through loadInBackground, with no loader manager, first
 * at the root and then in a folder the test fills. MySpinner is placed in a real activity and
 * driven through setSelection, with the platform's spinner logic switched on for that test only.
 */
package com.teltario.zenlink.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The storage location browser's listing and the picker's one-row select menu. */
@RunWith(RobolectricTestRunner.class)
public class UtilsWidgetsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storageBrowserListsVolumesAtRootAndFoldersFirst() throws Exception {
        // Robolectric has no removable volume: the root shows the primary storage alone.
        assertEquals(Arrays.asList(Environment.getExternalStorageDirectory()),
                new CustomStorageLoader(ctx, "/").loadInBackground());

        // A plain folder, a dot-named folder and two files pin down both filtering and order.
        File dir = new File(Environment.getExternalStorageDirectory(), "pick");
        new File(dir, "b folder").mkdirs();
        new File(dir, ".hidden").mkdirs();
        new File(dir, "A.txt").createNewFile();
        new File(dir, "c.txt").createNewFile();
        List<File> entries = new CustomStorageLoader(ctx, dir.getPath()).loadInBackground();
        // Expected: the folder first, the dot-named folder left out, then the files A.txt and
        // c.txt.
        assertEquals(Arrays.asList(new File(dir, "b folder"), new File(dir, "A.txt"), new File(dir, "c.txt")), entries);
    }

    @Test
    public void spinnerReportsPickingTheRowAlreadyShown() {
        // Robolectric's own spinner shadow would report every setSelection; the platform does not.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The finally clears the property even when the assertion fails, so other tests keep
        // Robolectric's default spinner.
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MySpinner spinner = new MySpinner(activity, null);
            activity.setContentView(spinner);
            spinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, new String[]{"Select all"}));
            final int[] picks = {0};
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    picks[0]++;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The layout pass reports the initial selection, so the count is reset afterwards to
            // measure only the two explicit calls.
            shadowOf(Looper.getMainLooper()).idle();   // laid out: the first selection is reported
            picks[0] = 0;
            // Both calls pick row 0, the row already shown; a count of 2 means each one was
            // reported.
            spinner.setSelection(0);
            spinner.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, picks[0]);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}
