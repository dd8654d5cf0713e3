/*
 * Builds a real folder under external storage, opens the browser activity on it through the "path"
 * extra, and checks what it lists, what a file click starts, and how it moves into a folder and
 * back. The listing loads in the background, so every check waits through Screens.until, which
 * turns the main looper until the condition holds. The second test makes Robolectric refuse
 * activity starts with no matching receiver, and checks that the browser keeps running and keeps
 * its list when a file has no viewer.
 */
package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.browser.CustomFileBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The folder browser lists a folder (folders first), goes into a folder and back, and opens a file. */
@RunWith(RobolectricTestRunner.class)
public class CustomFileBrowserTest {

    @Test
    public void listsFolderAndOpensFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Received");
        new File(dir, "Trip").mkdirs();
        File notes = new File(dir, "notes.txt");
        try (FileWriter w = new FileWriter(notes)) {
            w.write("hello");
        }
        // A dot-file sits beside the others so that the expected count of two (Trip and notes.txt)
        // shows hidden entries are not listed.
        new File(dir, ".hidden").createNewFile();

        final CustomFileBrowser activity = Robolectric.buildActivity(CustomFileBrowser.class,
                new Intent().putExtra("path", dir.getPath())).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.file_listview);
        // Waiting on both a non-null adapter and the exact count keeps the assertions from reading
        // a half-loaded list.
        Screens.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Trip", ((File) list.getAdapter().getItem(0)).getName());

        // Row 1 is notes.txt, since the folder Trip sorts to row 0; a file click starts a viewer
        // instead of navigating.
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());
        // The test expects a type derived from the .txt name, not the exact text/plain.
        assertEquals("text/*", view.getType());

        // Entering Trip reloads asynchronously, so the wait checks both the path label and the
        // empty list.
        shadowOf(list).performItemClick(0);
        final TextView path = (TextView) activity.findViewById(R.id.path);
        Screens.until(() -> path.getText().toString().endsWith("/Received/Trip") && list.getAdapter().getCount() == 0);
        // Back is sent straight to onKeyDown; going up a level is shown by the path and the two
        // rows returning.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.until(() -> path.getText().toString().endsWith("/Received") && list.getAdapter().getCount() == 2);
    }

    @Test
    public void fileNoAppCanShowLeavesTheListShown() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Received");
        dir.mkdirs();
        new File(dir, "page.html").createNewFile();

        final CustomFileBrowser activity = Robolectric.buildActivity(CustomFileBrowser.class,
                new Intent().putExtra("path", dir.getPath())).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.file_listview);
        Screens.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // With checkActivities on, startActivity fails when no installed activity matches, as on a
        // device with no viewer for this file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer installed
        shadowOf(list).performItemClick(0);
        // The failed start must be absorbed by the browser: it is not finishing and the same row
        // is still listed.
        assertFalse(activity.isFinishing());
        assertEquals("page.html", ((File) list.getAdapter().getItem(0)).getName());
    }
}
