/*
 * Maps one knowledge-base JSON object onto an Article, and reads a language-code array from a
 * response. extractArticleFields walks every ArticleFields constant, reads the JSON key matched to
 * it in the switch and calls one setter, so a new constant needs a matching case.
 * extractSupportedLanguages returns an array that may be empty but is never null.
 */
package com.uservoice.uservoicesdk.ekm;

import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.Topic;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knowledge Base field extractor
 */
public class KBFields {
    private static final String TAG = KBFields.class.getSimpleName();

    /**
     * Declaration order sets the order in which fields are read, and each constant maps to one
     * JSON key in the switch below.
     */
    public enum ArticleFields {
        ASUS_KB_NO,
        APP_CATALOG,
        NAME,
        START_DATE,
        UPDATE_TIME,
        CONTENT,
        LANGUAGE,
        PRIORITY01,
        PRIORITY02,
        PRIORITY03,
    }

    /**
     * Fills target, or a new Article when target is null, and returns it. targetObject must not be
     * null, since only JSON and parse errors are caught; the formatters are made per call because
     * SimpleDateFormat is not thread-safe.
     */
    public static Article extractArticleFields(JSONObject targetObject, Article target) {
        // Start date without fractional seconds
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Update time with fractional seconds
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");

        if (target == null)
            target = new Article();

        for (ArticleFields field : ArticleFields.values()) {
            // The try sits inside the loop, so a missing key or bad date skips only that field and
            // leaves any value already in target untouched.
            try {
                switch (field) {
                    case ASUS_KB_NO:
                        String id = targetObject.getString("UAsusKbNo");
                        target.setId(id);
                        break;
                    case APP_CATALOG:
                        String catalog = targetObject.getString("FAppCatalog");
                        Topic topic = new Topic();
                        topic.setName(catalog);
                        target.setTopic(topic);
                        break;
                    case NAME:
                        String title = targetObject.getString("FName");
                        target.setTitle(title);
                        break;
                    case START_DATE:
                        String createTime = targetObject.getString("FStartDate");
                        // parse reads only a leading match, so start text that carries a fraction
                        // still parses and the fraction is dropped.
                        Date date = sdf1.parse(createTime);
                        java.sql.Date sDate = new java.sql.Date(date.getTime());
                        target.setCreatedAt(sDate);
                        break;
                    case UPDATE_TIME:
                        String updateTime = targetObject.getString("FUpdateTime");
                        // sdf2 needs a dot and a fraction after the seconds; text without them
                        // throws ParseException, and updatedAt is left unset.
                        Date date2 = sdf2.parse(updateTime);
                        java.sql.Date sDate2 = new java.sql.Date(date2.getTime());
                        target.setUpdatedAt(sDate2);
                        break;
                    case CONTENT:
                        String content = targetObject.getString("FContent");
                        // The same content string is stored as both the HTML and the plain answer,
                        // with no tags stripped.
                        target.setAnswerHTML(content);
                        target.setAnswer(content);
                        break;
                    case LANGUAGE:
                        String language = targetObject.getString("FLanguage");
                        target.setLanguageCode(language);
                        break;
                    case PRIORITY01:
                        // getInt also accepts a numeric string, while a non-numeric value throws
                        // and skips only this priority.
                        int p01 = targetObject.getInt("FPriority01");
                        target.setCatalogPriority(p01);
                        break;
                    case PRIORITY02:
                        int p02 = targetObject.getInt("FPriority02");
                        target.setNewsPriority(p02);
                        break;
                    case PRIORITY03:
                        int p03 = targetObject.getInt("FPriority03");
                        target.setTopFAQPriority(p03);
                        break;
                }

            } catch (JSONException | ParseException e) {
                // Missing or malformed fields are skipped
            }
        }
        return target;
    }

    public static String[] extractSupportedLanguages(JSONObject targetObject) {
        String[] output = new String[0];
        try {
            // A missing LanguageCode key goes to the catch and returns the empty array, the same
            // result as an empty JSON array.
            JSONArray objects = targetObject.getJSONArray("LanguageCode");
            int nums = objects.length();
            if (nums > 0) {
                String[] codes = new String[nums];
                for (int i = 0; i < nums; i++) {
                    codes[i] = objects.getString(i);
                }
                output = codes;
            } else {
                LogUtils.d(TAG, "Empty language codes!");
            }
        } catch (JSONException e) {
            LogUtils.w(TAG, e.toString());
        }
        return output;
    }
}
