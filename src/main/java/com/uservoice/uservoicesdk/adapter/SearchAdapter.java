/*
 * Backs a list of article search results, showing each article's title and a short excerpt of its
 * answer. Every case-insensitive occurrence of the search string is colored. refreshArticles
 * replaces the result list and the highlight string together and triggers a redraw, and getView
 * reads both for each row.
 */
package com.uservoice.uservoicesdk.adapter;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.util.LogUtils;

public class SearchAdapter extends BaseAdapter {
    private static final String TAG = SearchAdapter.class.getSimpleName();


    /**
     * Never null: the constructor, refreshArticles (for a null argument) and clear each assign a
     * new list, so getCount can always read it.
     */
    private ListArticles mArticles;
    /**
     * Colors matches in both title and excerpt; null or empty turns coloring off. clear leaves
     * this value unchanged.
     */
    private String mHighLightString;

    public SearchAdapter() {
        mArticles = new ListArticles();
    }

    public void refreshArticles(ListArticles listArticles, String highLightString){
        mHighLightString = highLightString;
        if(listArticles != null){
            mArticles = listArticles;
        }else{
            mArticles = new ListArticles();
        }
        notifyDataSetChanged();
    }

    public ListArticles getListArticles() {
        return mArticles;
    }

    public void clear(){
        mArticles = new ListArticles();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArticles.getArticles().size();
    }

    @Override
    public Object getItem(int position) {
        return mArticles.getArticles().get(position);
    }

    @Override
    public long getItemId(int position) {
        long itemId;
        try {
            // Ids are strings; a non-numeric id, or any other failure, falls back to the position.
            // For example, "12" gives 12, and "abc" at position 3 gives 3.
            itemId = Integer.parseInt(mArticles.getArticles().get(position).getId());
        } catch (Exception e) {
            itemId = position;
        }
        return itemId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getArticleView(position, view, parent);
    }


    public View getArticleView(final int position, View view, ViewGroup parent){
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_instant_answer_item, parent, false);
        }
        TextView titleText = ViewHolder.get(view, R.id.uv_title);
        TextView contentText = ViewHolder.get(view, R.id.uv_article_content);
        ImageView iconImageView = ViewHolder.get(view, R.id.uv_icon);
        // Set on every bind because a recycled row carries over whatever state it was last given.
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setImageResource(R.drawable.zenfone_care_search_result);
        Article article = (Article) getItem(position);
        String title = article.getTitle();

        if (mHighLightString != null && !mHighLightString.isEmpty() && title != null) {
            String searchString = mHighLightString.toLowerCase();
            String titleString = title.toLowerCase();
            SpannableString spannabel = new SpannableString(title);
            int searchIndex = titleString.indexOf(searchString);
            // Both strings are lowercased, so matching ignores case, while spans go on the
            // original title, so its casing is kept. Each search restarts one character after the
            // last match start, so overlaps are colored too: "aa" in "aaa" colors 0–2 and 1–3.
            while ( searchIndex >= 0) {
                spannabel.setSpan(new ForegroundColorSpan(Color.parseColor("#07b0f1")), searchIndex, searchIndex + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //匹配再匹配出来的位置上再次搜索
                searchIndex = titleString.indexOf(searchString, searchIndex + 1);
            }
            titleText.setText(spannabel);
        } else {
            titleText.setText(title);
        }

        try {
            // a recycled view may have been hidden for an earlier article
            contentText.setVisibility(View.VISIBLE);
            article.getAnswer();
            // fromHtml strips the markup. Tabs and line breaks become spaces, then any object
            // replacement character (what fromHtml puts in place of images) with whitespace on
            // both sides is removed along with that whitespace.
            String plainText = Html.fromHtml(article.getAnswer()).toString();

            plainText = plainText.replaceAll("[\\t\\n\\r]", " ");
            plainText = plainText.replaceAll("\\s+\ufffc\\s+","");

            StringBuilder sb = new StringBuilder(plainText);

            int subStringStart = 0;
            int seachIndex = 0;
            if(mHighLightString != null){
                // This lookup is case-sensitive and gives -1 when there is no match, which leaves
                // the excerpt starting at 0.
                seachIndex = sb.indexOf(mHighLightString);
            }

            // start the excerpt shortly before the first match
            if(seachIndex > 16){
                subStringStart = seachIndex - 10;
            }
            boolean appendMore = false;
            int subStringEnd;
            if(sb.length() > subStringStart + 72){
                subStringEnd = subStringStart + 72;
                appendMore = true;
            }else{
                subStringEnd  = sb.length();
            }

            sb = new StringBuilder(sb.substring(subStringStart, subStringEnd));
            if(appendMore){
                sb.append("...");
            }

            if (mHighLightString != null && !mHighLightString.isEmpty()) {
                SpannableString spannabel = new SpannableString(sb);
                String searchString = mHighLightString.toLowerCase();
                String titleString = sb.toString().toLowerCase();
                int searchIndex = titleString.indexOf(searchString);
                // Same overlapping, case-insensitive highlighting as the title, run over the
                // excerpt including any appended "...".
                while (searchIndex >= 0) {
                    spannabel.setSpan(new ForegroundColorSpan(Color.parseColor("#07b0f1")), searchIndex, searchIndex + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    searchIndex = titleString.indexOf(searchString, searchIndex + 1);

                }
                contentText.setText(spannabel);
            } else {
                contentText.setText(sb.toString());
            }

        } catch (Exception e) {
            // Any exception while building the excerpt hides the content line and logs it; the
            // title stays visible.
            LogUtils.w(TAG, "Cannot extract content.", e);
            contentText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


}
