/*
 * Seeds the media provider with one image, one video and one audio row, writes two text files and
 * installs a fake app, then opens PickerActivity and picks one item on each of its five tabs: 0
 * apps, 1 audio, 2 image folders, 3 video folders, 4 files. A counter label follows the picks; the
 * action bar's spinner then selects the rest of the open folder. Send starts SendActivity and
 * leaves the picks in GlobalVariable.mMultipleTypeItemList, which the test reads back. tab() and
 * clickNamed() are public helpers that find a tab's list and tap a row by its label.
 */
package com.teltario.zenlink.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.multicustompicker.PickerActivity;
import com.teltario.zenlink.send.SendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One pick on each tab (app, audio, image folder, video folder, file), select all, then Send hands them to SendActivity. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /**
     * Creates an empty file at a path under external storage, making its parent folders first.
     */
    private static File file(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    /** Shows picker tab `tab`; its list or grid once it shows `count` rows. */
    public static AbsListView tab(PickerActivity activity, int tab, int listId, int count) throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the page shown by setCurrentItem.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        final AbsListView list = (AbsListView) page.getView().findViewById(listId);
        // Waits for laid-out children as well as adapter rows, because callers reach rows through
        // getChildAt.
        Screens.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
        return list;
    }

    /**
     * Scans the laid-out rows, reading each label from either of two text view ids used by
     * different row layouts, and clicks the first whose text equals name; an AssertionError
     * reports a name not found.
     */
    public static void clickNamed(AbsListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.filename_textView);
            if (label == null) {
                label = (TextView) list.getChildAt(i).findViewById(R.id.text_filename);
            }
            if (name.equals(label.getText().toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void picksOneOfEachKindAndSends() throws Exception {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // Has to be registered before rows are added through the resolver.
        MediaFixtureProvider.register();
        MediaFixtureProvider.add(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/Camera/beach.jpg"), "image/jpeg", "Camera");
        MediaFixtureProvider.add(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file("Movies/Trip/trip.mp4"), "video/mp4", "Trip");
        MediaFixtureProvider.add(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file("Music/song.mp3"), "audio/mpeg", "Music");
        file("Documents/plan.txt");
        file("Documents/notes.txt");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        // Points the package at a real file, so the picked app's uri ends in game.apk.
        game.applicationInfo.sourceDir = file("apps/game.apk").getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(game);

        final PickerActivity activity = Robolectric.buildActivity(PickerActivity.class,
                new Intent().putExtra("extra_file_transfer_method", 1)).setup().get();
        // Two rows are expected on the app tab; the one labelled Game is picked.
        clickNamed(tab(activity, 0, R.id.listview, 2), "Game");
        shadowOf(tab(activity, 1, R.id.listview, 1)).performItemClick(0);
        // The image tab's grid shows one bucket, Camera; its checkbox picks the whole folder.
        tab(activity, 2, R.id.gridview, 1).getChildAt(0).findViewById(R.id.checkbox).performClick();
        // The video tab's grid likewise picks the Trip folder.
        tab(activity, 3, R.id.gv_image, 1).getChildAt(0).findViewById(R.id.checkbox).performClick();
        AbsListView files = tab(activity, 4, R.id.list, 1);
        shadowOf(files).performItemClick(0); // internal storage
        Screens.until(() -> files.getChildCount() > 1);
        clickNamed(files, "Documents");
        // Documents holds plan.txt and notes.txt, hence two rows.
        Screens.until(() -> files.getChildCount() == 2);
        clickNamed(files, "plan.txt");
        final TextView counter = (TextView) activity.findViewById(R.id.tv_item_count);
        // Five picks: Game, the song, Camera, Trip and plan.txt.
        Screens.until(() -> counter.getText().toString().startsWith("5 "));

        // The action bar's select menu picks the rest of the folder.
        Screens.until(() -> activity.getSupportActionBar().getCustomView() != null);
        final Spinner select = (Spinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
        Screens.until(() -> select.getSelectedView() != null);
        // Cleared right after, so it affects only this one selection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the spinner hands over its row
        select.setSelection(0);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Selecting all in Documents adds notes.txt only; plan.txt is not counted twice, giving
        // six.
        Screens.until(() -> counter.getText().toString().startsWith("6 "));

        activity.findViewById(R.id.send).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("zenlink.action.send.multiple.type", send.getAction());
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        List<String> picked = new ArrayList<>();
        for (MultipleTypeItem item : app.mMultipleTypeItemList) {
            // Each pick is recorded as its type and last path segment; the audio item's uri ends
            // in its row id, which is 1 as the only audio row.
            picked.add(item.getContentType() + " " + new File(item.getUri().getPath()).getName());
        }
        // Sorted so the comparison does not depend on pick order.
        Collections.sort(picked);
        assertEquals("[TYPE_APK game.apk, TYPE_AUDIO 1, TYPE_FILE notes.txt, TYPE_FILE plan.txt, TYPE_FOLDER Camera, TYPE_FOLDER Trip]", picked.toString());
    }
}
