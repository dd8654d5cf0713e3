package com.uservoice.uservoicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.zenlink.FeedbackReceiver;
import com.teltario.zenlink.GlobalVariable;
import com.uservoice.uservoicesdk.activity.PortalActivity;
import com.uservoice.uservoicesdk.activity.SingleArticleActivity;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.ui.RoundedCornerTextView;
import com.uservoice.uservoicesdk.util.UriUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The help and feedback flows against stubs/help-server.js on 127.0.0.1:18003.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** FeedbackReceiver opens the portal; the FAQ tab lists two pages; an article opens and is marked read. */
    @Test
    public void browseFaq() {
        Activity portal = open(PortalActivity.class, openHelp());
        final ListView list = portal.findViewById(R.id.uv_portal_list);
        // The first page holds 20 entries.
        waitFor(() -> list.getCount() == 20);
        // Selecting the last entry scrolls to the end, and the list grows to 22 once the next page
        // arrives.
        list.setSelection(19);
        waitFor(() -> list.getCount() == 22);
        // The article is read from the adapter at the last visible position, the same row whose
        // view is clicked next.
        Article article = (Article) list.getItemAtPosition(list.getLastVisiblePosition());
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor(() -> article.getTitle().equals(text(portal, R.id.uv_article_title)));
        // The read mark is stored under "read_article_" plus the article id in the SDK's
        // preferences file.
        assertTrue(app.getSharedPreferences("asus.preference.uservoice_sdk_catalog_ZenUI-ShareLink", 0)
                .getBoolean("read_article_" + article.getId(), false));
    }

    /** Search from the portal: a trending keyword, a query without results, a recent query, a result. */
    @Test
    public void searchArticles() {
        Activity portal = open(PortalActivity.class, openHelp());
        shadowOf(portal).clickMenuItem(R.id.uv_action_search);
        View decor = portal.getWindow().getDecorView();
        // The keyword chips have no id to look them up by, so the whole decor view is searched for
        // one reading "Wi-Fi".
        waitFor(() -> find(decor, v -> v instanceof RoundedCornerTextView && "Wi-Fi".equals(textOf(v))) != null);
        find(decor, v -> v instanceof RoundedCornerTextView && "Wi-Fi".equals(textOf(v))).performClick();
        ListView results = portal.findViewById(R.id.uv_searchListView);
        waitFor(() -> results.getCount() == 1);

        SearchView searchView = (SearchView) find(decor, v -> v instanceof SearchView);
        // true submits the query, as the keyboard's search key would.
        searchView.setQuery("zzz", true);
        TextView empty = portal.findViewById(android.R.id.empty);
        waitFor(() -> empty.isShown());
        assertEquals("No articles found for \"zzz\"", empty.getText().toString());

        // Clearing the query without submitting brings back the recent-search list.
        searchView.setQuery("", false);
        ListView recent = portal.findViewById(R.id.recent_search_suggestions_list);
        idle();
        assertEquals("Wi-Fi", textOf(recent.getChildAt(1).findViewById(R.id.text)));
        recent.performItemClick(recent.getChildAt(1), 1, 2);
        // The laid-out child count is awaited too, since getChildAt(0) gives null until the row is
        // drawn.
        waitFor(() -> results.getCount() == 1 && results.getChildCount() == 1);
        results.performItemClick(results.getChildAt(0), 0, 0);
        waitFor(() -> "Help article 3: Wi-Fi hotspot mode".equals(text(portal, R.id.uv_article_title)));
    }

    /** An article's "helpful" answer reaches the knowledge base. */
    @Test
    public void rateArticle() throws Exception {
        openHelp();
        UserVoice.launchArticle(app, UserVoice.BackendId.EKM, "1005");
        Activity activity = open(SingleArticleActivity.class, next());
        waitFor(() -> text(activity, R.id.uv_article_title) != null);
        activity.findViewById(R.id.uv_helpful_button).performClick();
        waitFor(() -> "Thanks for your rating".equals(ShadowToast.getTextOfLatestToast()));
        // The server's rating log must hold a score of 1 for article 1005.
        assertTrue(get("/api/kb_rating").contains("{\"KB_NO\":\"1005\",\"Score\":1,"));
    }

    /** A help link opens its article, and the link inside that article opens the next one. */
    @Test
    public void openArticleByLink() {
        openHelp();
        UriUtils.handleUri(app, "asussupport://article/ekm/1001");
        Activity first = open(SingleArticleActivity.class, next());
        waitFor(() -> text(first, R.id.uv_article_title) != null);
        WebView web = first.findViewById(R.id.uv_webview);
        // (?s) lets . cross line breaks, and the greedy .* before href makes the match the last
        // href in the HTML; the whole page is replaced by that link.
        String link = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        // The WebViewClient is called directly, as a tap on the link would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Activity second = open(SingleArticleActivity.class, next());
        waitFor(() -> "Help article 2: receiving files".equals(text(second, R.id.uv_article_title)));
        // Opening the linked article marks 1002 as read.
        assertTrue(app.getSharedPreferences("asus.preference.uservoice_sdk_catalog_ZenUI-ShareLink", 0)
                .getBoolean("read_article_1002", false));
    }

    /**
     * Report a bug with a picture and the log zip; the ticket reaches the portal, but not
     * while the e-mail is empty.
     */
    @Test
    public void reportBug() throws Exception {
        // The app's set-up (Settings > report a bug); the log is what logcat would have written
        File log = new File(app.getApplicationInfo().dataDir, "ZenLog/log.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "12-17 10:00:00.000 I ZenLink: started".getBytes());
        ((GlobalVariable) app).initUserFeedback();
        UserVoice.launchBugReport(app);
        Activity portal = open(PortalActivity.class, next());
        // The form is used only once the client configuration has loaded.
        waitFor(() -> portal.findViewById(R.id.uf_sdk_clientconfig_loaded).isShown());
        assertEquals("Bug report", ((Spinner) portal.findViewById(R.id.uv_select_field)).getSelectedItem());

        File picture = new File(app.getCacheDir(), "screen.jpg");
        // A four-byte file; the attachment size checked at the end must be 4.
        Files.write(picture.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        // Robolectric's MimeTypeMap knows no extensions until they are added, so without this the
        // jpg would get no image type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(portal).clickMenuItem(R.id.uv_action_attact);
        Intent pick;
        // If no ACTION_GET_CONTENT intent was started, the queue runs dry, gives null and fails
        // with a NullPointerException on .intent.
        do { // the picker, after the activities started with no result asked
            pick = shadowOf(portal).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction()));
        // Hands the file URI back as the picker's result, as if the user had chosen it.
        shadowOf(portal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The nanoTime suffix makes the message unique, so the ticket from this run can be found
        // among the server's others.
        String message = "The app stops " + System.nanoTime();
        ((EditText) portal.findViewById(R.id.contact_text)).setText(message);
        portal.findViewById(R.id.submit_button).performClick();
        // With the e-mail empty, the first submit only shows this dialog; the single-match check
        // below proves it sent nothing.
        assertEquals("Please enter your e-mail address.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) portal.findViewById(R.id.email_address)).setText("tester@example.com");
        portal.findViewById(R.id.submit_button).performClick();
        // A successful submit finishes the portal.
        waitFor(portal::isFinishing);

        JSONObject ticket = null;
        JSONArray tickets = new JSONObject(get("/api/v1/tickets.json")).getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (message.equals(tickets.getJSONObject(i).getString("message"))) {
                assertEquals(null, ticket); // sent once only
                ticket = tickets.getJSONObject(i);
            }
        }
        // If no ticket matched, ticket is still null and this line fails with a
        // NullPointerException.
        assertEquals("tester@example.com", ticket.getString("email"));
        assertEquals("Bug report", ticket.getJSONObject("custom_field_values").getString("Feedback type"));
        JSONArray attachments = ticket.getJSONArray("attachments");
        assertEquals(2, attachments.length());
        // Any attachment not named screen.jpg must be named "attachment" and be text/plain.
        for (int i = 0; i < 2; i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            if ("screen.jpg".equals(attachment.getString("name"))) {
                assertEquals(4, attachment.getInt("size"));
            } else {
                assertEquals("attachment", attachment.getString("name"));
                assertEquals("text/plain", attachment.getString("content_type"));
            }
        }
    }

    /**
     * Depth-first, parent before children; returns the first match or null when none matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(View view) {
        // Gives null for a null view too, since null is not an instance of TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** The app's way into help: the FeedbackReceiver broadcast; returns the portal intent it starts. */
    private Intent openHelp() {
        // An explicit component targets FeedbackReceiver; next() then idles so the receiver runs
        // and its started intent can be taken.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, FeedbackReceiver.class)));
        return next();
    }

    private Intent next() {
        idle();
        // Takes the next started intent off the queue; null when none, which makes open fail at
        // getComponent.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early if the app started a different activity than the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return textOf(activity.findViewById(id));
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the requests run until cond holds (at most 10 s). */
    private static void waitFor(BooleanSupplier cond) {
        // At most 1000 rounds of 10 ms plus a looper drain, about 10 s; the condition is checked
        // once more by the assert.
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
        // "\\A" makes the whole body one token; an empty body makes next throw
        // NoSuchElementException, and an error status makes getInputStream throw.
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
