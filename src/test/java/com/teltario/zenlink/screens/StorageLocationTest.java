/*
 * Walks the settings flow for choosing a save folder, in the order the app needs it. Preferences,
 * permissions, FileTreeProvider and a bindable AzureService are set up before the main screen
 * starts. The storage location preference opens CustomStorageDialogFragment, where the test
 * browses to the folder and confirms. The main screen then starts the tutorial for a result, and
 * the tutorial's result makes it start the system folder picker; each result is fed back with
 * receiveResult to trigger the next step. The document tree granted by the picker ends up in three
 * preferences.
 */
package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TabHost;

import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.ShareLinkSettings;
import com.teltario.zenlink.azure.AzureService;
import com.teltario.zenlink.utils.CustomStorageDialogFragment;
import com.teltario.zenlink.utils.SafTutorialActivity;

import com.teltario.zenlink.utils.SafOperationUtility;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Settings > storage location, browse to a folder and confirm it. The folder lies outside
 * /storage/emulated, so the app treats it as an SD card: tutorial, document tree grant, then the
 * folder's document uri becomes save.location.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageLocationTest {

    /** The app keeps one SafOperationUtility per process; each test is a new app. */
    @Before
    @After
    public void forgetStorageUtility() {
        // Runs both before and after, so no test sees an instance built against another test's
        // application.
        SafOperationUtility.mSafInstance = null;
    }

    @Test
    public void sdCardFolderIsSavedThroughTheTreeGrant() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), "ZenLink");
        folder.mkdirs();
        SharedPreferences prefs = app.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        // save.location starts as the chosen folder's parent, not the folder itself.
        prefs.edit().putBoolean("setup_wizard", false).putBoolean("registered", true)
                .putString("azure_token", "account:storage-" + System.nanoTime())
                .putString("save.location", folder.getParent()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // Registered before the app resolves the tree uri the picker result will hand it.
        FileTreeProvider.register();
        Screens.bindable(AzureService.class, new Intent(app, AzureService.class).setPackage(app.getPackageName()));
        final ShareLinkActivity main = Robolectric.buildActivity(ShareLinkActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_settings");
        // Switching tabs adds the settings fragment asynchronously.
        Screens.until(() -> main.getFragmentManager().findFragmentByTag("tag_settings") != null);
        ShareLinkSettings settings = (ShareLinkSettings) main.getFragmentManager().findFragmentByTag("tag_settings");
        // The preference's click handler is called directly with the storage_location preference.
        settings.onPreferenceClick(settings.findPreference("storage_location"));

        // The storage browser: the storage root, then the folder inside it, then OK.
        Screens.until(() -> main.getFragmentManager().findFragmentByTag("customStorage") != null);
        final AlertDialog dialog = (AlertDialog) ((CustomStorageDialogFragment) main.getFragmentManager()
                .findFragmentByTag("customStorage")).getDialog();
        final ListView list = (ListView) dialog.findViewById(R.id.custom_storage_list);
        // At first the dialog lists a single entry, the storage root.
        Screens.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // After entering the root, its first row has to be the ZenLink folder; File equality
        // compares paths.
        Screens.until(() -> list.getAdapter().getCount() > 0 && folder.equals(list.getAdapter().getItem(0)));
        shadowOf(list).performItemClick(0);
        // OK is enabled only once a folder is chosen.
        Screens.until(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity for result is started once the looper has turned.
        Screens.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        // First time on an SD card: the tutorial, whose last page says done.
        ShadowActivity.IntentForResult tutorial = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SafTutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        SafTutorialActivity tour = Robolectric.buildActivity(SafTutorialActivity.class, tutorial.intent).setup().get();
        // The two taps on the skip image step through the tutorial's pages; the skip text on the
        // last page finishes it.
        tour.findViewById(R.id.saf_tutorial_skip_img).performClick();
        tour.findViewById(R.id.saf_tutorial_skip_img).performClick();
        tour.findViewById(R.id.saf_tutorial_skip_txt).performClick();
        assertTrue(tour.isFinishing());
        // Passing the tutorial's result code back makes the main screen start the folder picker
        // next.
        shadowOf(main).receiveResult(tutorial.intent, shadowOf(tour).getResultCode(), null);

        // The system's folder picker grants the storage's document tree.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The first two path components: for a path "/a/b/c/ZenLink", split gives "", "a", "b",
        // ..., so root is "/a/b".
        String root = "/" + folder.getPath().split("/")[1] + "/" + folder.getPath().split("/")[2];
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, root)));

        assertTrue(prefs.getBoolean("preferSDCard", false));
        assertEquals(folder.getPath(), prefs.getString("save.location.visiblepath", null));
        // save.location holds the folder's document uri under the granted tree, its id being the
        // folder's path, which FileTreeProvider accepts as a child because it begins with root.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(
                FileTreeProvider.AUTHORITY, root), folder.getPath()).toString(), prefs.getString("save.location", null));
    }
}
