/*
 * Feeds a list view with one suggestion, an optional admin response row, then the suggestion's
 * comments. Row 0 is always the suggestion, row 1 is the response when mSuggestion has one, and
 * later rows index into mCommentData after skipping those header rows. getCount, getItem and
 * getItemViewType all keep this layout. Comments arrive as a whole list in the constructor, as
 * pages through addListComments, or one at a time at the top through addNewComment. Each row type
 * inflates its own layout, and three view types are declared so recycled views match their rows.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.ListComments;
import com.uservoice.uservoicesdk.bean.Response;
import com.uservoice.uservoicesdk.bean.Status;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.util.CollectionUtils;
import com.uservoice.uservoicesdk.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends BaseAdapter {

    private Suggestion mSuggestion;
    /**
     * Flat list of comments the rows display; it is rebuilt from mListComments whenever a page is
     * added.
     */
    private List<Comment> mCommentData;
    /**
     * Every page received so far, kept so that pages arriving out of order can be re-sorted by
     * page number.
     */
    private List<ListComments> mListComments;

    private Context mContext;

    public CommentAdapter(Context context, Suggestion suggestion) {
        this.mSuggestion = suggestion;
        mListComments = new ArrayList<ListComments>();
        mCommentData = new ArrayList<Comment>();
        mContext = context;
    }

    /**
     * The given list is stored without copying, so addNewComment inserts into the caller's list
     * until addListComments replaces it.
     */
    public CommentAdapter(Context context,Suggestion suggestion, List<Comment> commentdata) {
        this.mSuggestion = suggestion;
        mListComments = new ArrayList<ListComments>();
        this.mCommentData = commentdata;
        mContext = context;
    }

    /**
     * Rebuilding from all stored pages drops any comment added through addNewComment that is not
     * also in a page.
     */
    public void addListComments(ListComments listcomment){
        mListComments.add(listcomment);
        mCommentData = getComments();
        notifyDataSetChanged();
    }

    public List<Comment> getListComments(){
        return mCommentData;
    }

    public void addNewComment(Suggestion suggestion, Comment comment){
        this.mSuggestion = suggestion;
        // Index 0 is the first comment row below the suggestion and response. The suggestion
        // object is replaced too, so its counts and response come from the new one.
        mCommentData.add(0,comment);
        notifyDataSetChanged();
    }

    public Suggestion getSuggestion(){
        return mSuggestion;
    }

    @Override
    public int getCount() {
        // One suggestion row, one response row if present, then the comments. For example, a
        // response and 3 comments give 5 rows.
        return 1 + (mSuggestion.getResponse() == null ? 0 : 1) + mCommentData.size();
    }

    @Override
    public Object getItem(int position) {
        boolean needShowResopnse = mSuggestion.getResponse() == null ? false : true;
        switch(position) {
            case 0:
                return mSuggestion;
            default:
                // Comment rows are shifted past the header rows. With a response, position 2 maps
                // to comment 0; without one, position 1 does.
                return mCommentData.get(position - 1 - (needShowResopnse ? 1 : 0));
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = null;
        // The type from getItemViewType picks the builder. Each builder inflates only when
        // convertView is null, relying on the list to recycle views of the same type.
        switch (getItemViewType(position)) {
            case 0:
                ret = getSuggestionView(position, convertView, parent);
                break;
            case 1:
                ret = getCommentView(position, convertView, parent);
                break;
            case 2:
                ret = getResponseView(position, convertView, parent);
                break;
        }
        return ret;
    }

    private View getSuggestionView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_adapter_suggestion_detail, parent, false);
        }

        Suggestion suggestion = mSuggestion;

        // setup text
        TextView text = ViewHolder.get(convertView, R.id.uv_suggestion_text);
        text.setText(suggestion.getText());

        // setup username
        TextView name = ViewHolder.get(convertView, R.id.uv_suggestion_name);
        if (suggestion.getCreater() != null) {
            name.setText(suggestion.getCreater().getName());
        }

        // setup date
        TextView date = ViewHolder.get(convertView, R.id.uv_suggestion_time);
        // Dates use the default locale's date format.
        date.setText(DateFormat.getDateInstance().format(suggestion.getCreatedAt()));

        // setup comment count
        TextView uv_comment_count = ViewHolder.get(convertView, R.id.uv_comment_count);
        uv_comment_count.setText(Utils.getQuantityString(uv_comment_count, R.plurals.uv_comments, suggestion.getCommentsCount()));

        // setup title
        TextView suggestionTitle = ViewHolder.get(convertView, R.id.uv_suggestion_title);
        suggestionTitle.setText(suggestion.getTitle());

        TextView subscribersCountTextView = ViewHolder.get(convertView, R.id.uv_subscriber_count);
        // The subscriber count chooses the plural form and also fills the format's placeholder.
        subscribersCountTextView.setText(String.format(
                subscribersCountTextView.getContext().getResources().getQuantityString(R.plurals.uf_sdk_number_of_subscribers_format, suggestion.getSubscriberCount()),
                suggestion.getSubscriberCount()
        ));

        TextView mStatusTextView = ViewHolder.get(convertView, R.id.uv_suggestion_status);
        View mStatusArea = ViewHolder.get(convertView, R.id.uv_suggestion_status_area);
        View mStatusIcon = ViewHolder.get(convertView, R.id.uv_suggestion_status_color);

        // Without a status the whole status area is hidden. With one, the translated status name
        // is upper-cased in the default locale.
        if(suggestion.getStatus() == null){
            mStatusTextView.setVisibility(View.GONE);
            mStatusIcon.setVisibility(View.GONE);


            mStatusArea.setVisibility(View.GONE);
        }else{
            mStatusArea.setVisibility(View.VISIBLE);
            String hexColor = suggestion.getStatus().getHexColor();
            mStatusTextView.setVisibility(View.VISIBLE);
            mStatusTextView.setText(Suggestion.getTranslationStatus(mContext,suggestion.getStatus().getName()).toUpperCase(Locale.getDefault()));

            mStatusIcon.setVisibility(View.VISIBLE);
            // A missing or malformed hex colour leaves the current colours.
            if (!TextUtils.isEmpty(hexColor)) {
                try {
                    int color = Color.parseColor(hexColor);
                    mStatusTextView.setTextColor(color);
                    mStatusIcon.setBackgroundColor(color);
                } catch (IllegalArgumentException ex) {
                }
            }
        }
        return convertView;
    }

    private View getResponseView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_adapter_suggestion_response, parent, false);
        }

        Response response = mSuggestion.getResponse();

        TextView tv_Status = ViewHolder.get(convertView, R.id.uv_response_status);
        TextView nameTextView = ViewHolder.get(convertView, R.id.uv_name);
        TextView dateTextView = ViewHolder.get(convertView, R.id.uv_date);
        TextView textTextView = ViewHolder.get(convertView, R.id.uv_text);
        ImageView avatarImageView = ViewHolder.get(convertView, R.id.uv_avatar);
        nameTextView.setText(response.getCreater().getName());
        dateTextView.setText(DateFormat.getDateInstance().format(response.getCreatedAt()));
        textTextView.setText(response.getText());

        Status status = mSuggestion.getStatus();
        if(status != null){

            // The header names the status only when it has a non-empty name; otherwise the
            // layout's text stays.
            if(!TextUtils.isEmpty(status.getName())){
                tv_Status.setText(String.format(parent.getContext().getString(R.string.uv_admin_response_format),
                        Suggestion.getTranslationStatus(mContext,status.getName()).toUpperCase(Locale.getDefault())));
            }

            // Color.parseColor throws IllegalArgumentException for a malformed colour string, and
            // the catch lets the text keep its current colour.
            try{
                tv_Status.setTextColor(Color.parseColor(status.getHexColor()));
            }catch(IllegalArgumentException ex){
            }
        }

        String avatar = response.getCreater().getAvatarUrl();
        if (!TextUtils.isEmpty(avatar) && avatar.startsWith("http")) {
        }
        return convertView;
    }

    private View getCommentView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_adapter_comment, parent, false);
        }

        // getItem applies the header offset, so the comment returned matches this row.
        Comment comment = (Comment) getItem(position);

        TextView nameTextView = ViewHolder.get(convertView, R.id.uv_name);
        TextView dateTextView = ViewHolder.get(convertView, R.id.uv_date);
        TextView textTextView = ViewHolder.get(convertView, R.id.uv_text);
        ImageView avatarImageView = ViewHolder.get(convertView, R.id.uv_avatar);
        nameTextView.setText(comment.getCreater().getName());
        dateTextView.setText(DateFormat.getDateInstance().format(comment.getCreatedAt()));
        textTextView.setText(comment.getText());

        String avatar = comment.getCreater().getAvatarUrl();
        if (!TextUtils.isEmpty(avatar) && avatar.startsWith("http")) {
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 is the response only when one exists. Otherwise it falls through to the
        // comment type like every later position.
        switch(position) {
            case 0:
                return 0;
            case 1:
                if (mSuggestion.getResponse() != null) {
                    return 2;
                }
            default:
                return 1;
        }
    }

    /**
     * Sorts the stored pages by ascending page number and concatenates their comments. For
     * example, pages received as 2 then 1 yield page 1's comments first. The result is passed
     * through CollectionUtils.removeDuplicateWithOrder.
     */
    private List<Comment> getComments(){
        Collections.sort(mListComments, new Comparator<ListComments>() {

            @Override
            public int compare(ListComments lhs, ListComments rhs) {
                if(lhs.getPageInfo().getPage() > rhs.getPageInfo().getPage()){
                    return 1;
                }else if(lhs.getPageInfo().getPage() < rhs.getPageInfo().getPage()){
                    return -1;
                }
                return 0;
            }
        });
        List<Comment> data = new ArrayList<>();
        for(ListComments c : mListComments){
            data.addAll(c.getComments());
        }

        return CollectionUtils.removeDuplicateWithOrder(data);
    }
}
