package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.teltario.zenlink.HistoryActivity;
import com.teltario.zenlink.R;
import com.teltario.zenlink.browser.CustomFileBrowser;
import com.teltario.zenlink.datastructure.ConstantValue.ContentType;
import com.teltario.zenlink.history.HistoryDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** J9 and J11: history rows open their file; the history screen opens the save folder and clears all. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static File received(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ZenLink");
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        HistoryDB db = new HistoryDB(RuntimeEnvironment.getApplication());
        db.insertData(name, Uri.fromFile(f).toString(), ContentType.TYPE_FILE.getValue(), "application/pdf",
                "share-" + name, 5, "RX", 1);
        db.close();
        return f;
    }

    private static HistoryActivity launch(final int rows) throws Exception {
        final HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.list_history_file);
        Screens.until(() -> list.getAdapter().getCount() == rows);
        return activity;
    }

    @Test
    public void historyRowOpensItsFile() throws Exception {
        File report = received("report.pdf");
        HistoryActivity activity = launch(1);

        shadowOf((ListView) activity.findViewById(R.id.list_history_file)).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(report), open.getData());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void historyScreenOpensSaveFolderAndClearsAll() throws Exception {
        File first = received("a.pdf");
        received("b.pdf");
        RuntimeEnvironment.getApplication().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("save.location", first.getParent()).commit();
        final HistoryActivity activity = launch(2);

        shadowOf(activity).clickMenuItem(R.id.action_open_settings_dir);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomFileBrowser.class.getName(), folder.getComponent().getClassName());
        assertEquals(first.getParent(), folder.getStringExtra("path"));

        shadowOf(activity).clickMenuItem(R.id.action_clear_all_history);
        Screens.until(() -> activity.findViewById(R.id.text_no_history).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_history_file)).getAdapter().getCount());
    }
}
