/*
 * Checks the device manager and device renaming on the main screen against what the server holds.
 * The test signs in, registers a PC and a laptop under the same account, and opens
 * ShareLinkActivity on settings. It opens the device list, deletes the laptop's row and confirms,
 * then returns to settings and renames this phone through the device-name screen and the keyboard
 * action key. After each step it waits on the server's device list, read through one of the PCs,
 * until the change shows.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;
import com.teltario.zenlink.ShareLinkSettings;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device list shows the account's other devices, deletes one, and this device is renamed. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * This test starts ShareLinkActivity, so the storage helper's kept activity must be cleared
     * when it ends.
     */
    @Rule
    public final TestRule mainScreen = Cloud.mainScreen();

    @Test
    public void listDeleteAndRename() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        Cloud.Pc laptop = new Cloud.Pc(account, "Laptop");
        // Written before the activity is built, so its first screen is the settings fragment that
        // the back-stack pop later returns to under "tag_settings".
        prefs().edit().putString("initial_fragment", "tag_settings").commit();
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class).setup()
                .windowFocusChanged(true).get(); // key events reach only a focused window

        activity.manageDevices();
        // The fragment is added asynchronously, so the wait requires both that it exists and that
        // it is resumed before its view is read.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("device_manager") != null
                && activity.getFragmentManager().findFragmentByTag("device_manager").isResumed());
        ListView list = activity.getFragmentManager().findFragmentByTag("device_manager").getView()
                .findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2); // the PC and the laptop, not this device

        // The test does not rely on the server's order, so the laptop's row is found by name: 0 if
        // the first item is the laptop, otherwise 1.
        int row = "Laptop".equals(((Registration) list.getAdapter().getItem(0)).deviceName) ? 0 : 1;
        // getView builds the row for that position; clicking its delete icon brings up a
        // confirmation dialog, and the positive button confirms it.
        list.getAdapter().getView(row, null, list).findViewById(R.id.delete_icon).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The account held three devices (phone, PC, laptop); two means the delete reached the
        // server, and by then the list must show one row.
        waitFor(() -> pc.devices().length() == 2);
        assertEquals(1, list.getAdapter().getCount());

        // The fragment must be resumed before its preference click is simulated, so the test waits
        // after popping back.
        activity.getFragmentManager().popBackStack();
        ShareLinkSettings settings = (ShareLinkSettings) activity.getFragmentManager().findFragmentByTag("tag_settings");
        waitFor(settings::isResumed);
        settings.onPreferenceClick(settings.findPreference("device_name"));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tag_device_name") != null
                && activity.getFragmentManager().findFragmentByTag("tag_device_name").isResumed());
        Fragment rename = activity.getFragmentManager().findFragmentByTag("tag_device_name");
        EditText name = rename.getView().findViewById(R.id.device_name);
        name.setText("My Phone");
        name.requestFocus(); // a tap on the field
        // The action id is taken from the field's own imeOptions masked with IME_MASK_ACTION, so
        // the editor sees the same action its keyboard key would send.
        name.onEditorAction(name.getImeOptions() & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        String uuid = prefs().getString("device_uuid", null);
        // Finds this phone's entry by the uuid it registered with; it keeps polling while the
        // entry is missing or still has its old name.
        waitFor(() -> {
            JSONArray devices = pc.devices();
            for (int i = 0; i < devices.length(); i++) {
                if (uuid.equals(devices.getJSONObject(i).getString("deviceUniqueId"))) {
                    return "My Phone".equals(devices.getJSONObject(i).getString("deviceName"));
                }
            }
            return false;
        });
    }
}
