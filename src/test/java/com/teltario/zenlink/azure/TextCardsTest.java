/*
 * Checks that a received text card shows on the text-transfer screen, copies its text to the
 * clipboard, opens a detail fragment with the same text, and is deleted from its delete button. A
 * simulated PC on a new signed-in account sends two cards, and the test waits until each one
 * appears in Cloud's text states. It reads the list through the fragment's cursor adapter. Rows
 * are built with getView, so clicks reach the app's own listeners. The steps run in order, because
 * the detail fragment is opened from the list and the delete happens after returning to it.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.app;
import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.textStates;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A text card opens its detail, copies its text, and is deleted from under its swipe. */
@RunWith(RobolectricTestRunner.class)
public class TextCardsTest {
    @Rule
    public final TestRule mainScreen = Cloud.mainScreen();

    @Test
    public void cardShowsDetailCopiesAndDeletes() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        // The preference is written before the activity is built, so the activity starts on the
        // text-transfer fragment and that fragment is found by this tag below.
        prefs().edit().putString("initial_fragment", "tag_text_transfer").commit();
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class).setup().get();
        // Each card is waited for before the next is sent, so "newest card" gets the later
        // createTime and appears at position 0.
        for (String text : new String[]{"older card", "newest card"}) {
            pc.send(new JSONObject().put("messageType", 1).put("tags", "all").put("text", text)
                    .put("createTime", String.valueOf(System.currentTimeMillis())));
            waitFor(() -> textStates().containsKey(text));
        }
        Fragment texts = activity.getFragmentManager().findFragmentByTag("tag_text_transfer");
        ListView list = texts.getView().findViewById(R.id.listview_text_transfer);
        // The ListView wraps the adapter in a HeaderViewListAdapter, so the cursor adapter is
        // unwrapped to count and build card rows.
        CursorAdapter cards = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> cards.getCount() == 2);

        View card = cards.getView(0, null, list);
        assertEquals("newest card", ((TextView) card.findViewById(R.id.text)).getText().toString());
        // The second action view copies the text; the clipboard is polled because the copy may
        // finish only after the main looper runs.
        card.findViewById(R.id.second_action_view).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip()
                && "newest card".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));

        card.findViewById(R.id.card_holder).performClick();
        // The detail fragment must be both added and resumed before its view is read; otherwise
        // getView could still be null.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tag_text_transfer_detail") != null
                && activity.getFragmentManager().findFragmentByTag("tag_text_transfer_detail").isResumed());
        TextView detail = activity.getFragmentManager().findFragmentByTag("tag_text_transfer_detail")
                .getView().findViewById(R.id.text_view);
        assertEquals("newest card", detail.getText().toString());
        // Popping the back stack returns to the list, and waiting for texts to resume makes its
        // view current again before it is read.
        activity.getFragmentManager().popBackStack();
        waitFor(() -> texts.isResumed());

        // The list and adapter are fetched again from the fragment's current view rather than
        // reused from before the detail was opened.
        ListView shown = texts.getView().findViewById(R.id.listview_text_transfer);
        CursorAdapter again = (CursorAdapter) ((HeaderViewListAdapter) shown.getAdapter()).getWrappedAdapter();
        // Position 1 is "older card", because the newest card sorts first.
        again.getView(1, null, shown).findViewById(R.id.delete).performClick();
        waitFor(() -> !textStates().containsKey("older card"));
        // Only the deleted card leaves the text states; "newest card" stays, so one entry remains.
        assertEquals(1, textStates().size());
    }
}
