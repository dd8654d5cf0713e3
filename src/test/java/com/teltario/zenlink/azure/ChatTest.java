/*
 * Runs the chat end to end against the test cloud. A signed-in user opens the chat and sends
 * texts, and a simulated PC on the same account receives them and answers. The test then
 * long-presses the PC's row and checks that its text reaches the clipboard.
 */
package com.teltario.zenlink.azure;

import static com.teltario.zenlink.azure.Cloud.app;
import static com.teltario.zenlink.azure.Cloud.prefs;
import static com.teltario.zenlink.azure.Cloud.textStates;
import static com.teltario.zenlink.azure.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.teltario.zenlink.ChatFragment;
import com.teltario.zenlink.R;
import com.teltario.zenlink.ShareLinkActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat sends texts to all devices, shows the PC's answer, and copies a long-pressed row. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public final TestRule mainScreen = Cloud.mainScreen();

    @Test
    public void chatSendsShowsAndCopies() throws Exception {
        String account = Cloud.newAccount();
        Cloud.signedIn(account);
        Cloud.Pc pc = new Cloud.Pc(account, "PC");
        // Sets the preferences before the activity is built, so the activity starts on the chat
        // tab.
        prefs().edit().putInt("text_transfer_theme", 0).putString("initial_fragment", "tag_chat").commit();
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class).setup().get();
        ChatFragment chat = (ChatFragment) activity.getFragmentManager().findFragmentByTag("tag_chat");
        View send = chat.getView().findViewById(R.id.send_button);
        EditText edit = chat.getView().findViewById(R.id.edit_text_transfer);
        // The login checks that follow are made only after the send button is enabled.
        waitFor(send::isEnabled);
        assertEquals(View.GONE, chat.getView().findViewById(R.id.login_prompt).getVisibility());
        assertEquals(View.GONE, chat.getView().findViewById(R.id.login_request_layout).getVisibility());

        // The empty text comes first. For the list to reach 5 rows, it must add no row: the 3
        // texts are the two sent ones plus the PC's answer.
        for (String text : new String[]{"", "hi from chat", "and again"}) {
            edit.setText(text);
            send.performClick();
        }
        // Waiting for the last text at the PC means the texts before it were also sent.
        pc.awaitPush(p -> "and again".equals(p.optString("text")));
        waitFor(() -> Integer.valueOf(2).equals(textStates().get("hi from chat"))
                && Integer.valueOf(2).equals(textStates().get("and again")));
        pc.send(new JSONObject().put("messageType", 1).put("tags", "all").put("text", "answer from pc")
                .put("createTime", String.valueOf(System.currentTimeMillis())));
        ListView list = chat.getView().findViewById(R.id.text_transfer_list_view);
        // Waits for the PC's answer to be shown after the two sent texts.
        waitFor(() -> list.getAdapter().getCount() == 5); // header, 3 texts, footer
        assertEquals(3, textStates().size());

        // the newest row (the PC's answer): long press, then Copy
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Without a measure and layout pass the ListView has no child views, so getChildAt would
        // return null.
        list.layout(0, 0, 480, 800);
        // Child 0 is the header, so child 1 and position 1 are the first text row.
        View row = list.getChildAt(1);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getItemIdAtPosition(1));
        shadowOf(activity).clickMenuItem(R.id.action_copy_clip);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip()
                && "answer from pc".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }
}
