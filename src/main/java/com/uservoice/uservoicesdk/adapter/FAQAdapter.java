/*
 * Lists articles as rows of a title and a short plain-text excerpt of each answer, and reports row
 * taps to an optional listener. setArticles replaces the whole list and refreshes the view.
 * getView converts the answer HTML to text, collapses whitespace, trims a leading space, then
 * shortens the text with checkMaxLength. checkMaxLength measures a character limit from an excerpt
 * and the screen width, then reuses that limit for every later row.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Article;

import java.util.ArrayList;
import java.util.List;

public class FAQAdapter extends BaseAdapter {

    private Context mContext;
    private List<Article> mArticleList;
    /**
     * Character limit for excerpts. -1 means no excerpt measured so far was too long. Once set, it
     * is not recalculated.
     */
    private int mTextMaxLength = -1;
    private OnPortalItemClick mListener;

    public interface OnPortalItemClick{
        public void OnArticleItemClick(Article article, int position);
    }

    public FAQAdapter(Context context) {
        mArticleList = new ArrayList<>();
        mContext = context;
    }

    /**
     * The articles are copied into the adapter's own list, so later changes to the argument do not
     * affect the rows.
     */
    public void setArticles(List<Article> articles) {
        mArticleList.clear();
        mArticleList.addAll(articles);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArticleList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArticleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View createView(View convertView, ViewGroup parent, int viewType) {
        if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uf_sdk_adapter_article, parent, false);
        }
        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View ret = createView(convertView, parent, getItemViewType(position));

        TextView title = ViewHolder.get(ret, R.id.articleTitle);
        TextView read = ViewHolder.get(ret, R.id.read_count);
        TextView contentDescription = ViewHolder.get(ret, R.id.content);
        // The click listener captures this position and reads the article at that index only when
        // tapped.
        final int idx = position;
        View layout = ViewHolder.get(ret, R.id.layout);

        title.setText(mArticleList.get(position).getTitle());
        read.setText(mContext.getString(R.string.uf_sdk_article_read_count,mArticleList.get(position).getUses()));
        // The read count text is filled in, but the view is always hidden.
        read.setVisibility(View.GONE);

        String content = "";

        String answerHTML = mArticleList.get(position).getAnswerHTML();
        if (answerHTML != null) {
            // Flatten the HTML answer into a single line of plain text
            content += Html.fromHtml(answerHTML).toString().replace("\n", " ");
            // Any run of whitespace becomes one space, so trimming a single leading character
            // below is enough.
            content = content.replaceAll("\\s+"," ");
        }
        if(content.startsWith(" ")){
            content = content.substring(1,content.length());
        }
        content = checkMaxLength(content, contentDescription.getTextSize(), contentDescription.getMaxLines());

        contentDescription.setText(content);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.OnArticleItemClick(mArticleList.get(idx),idx);
                }
            }
        });

        return ret;
    }

    public void setListener(OnPortalItemClick listener){
        mListener = listener;
    }

    private String checkMaxLength(String content, float textSize,int maxLines){
        if(mTextMaxLength == -1){
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            Rect textBound = new Rect();
            Paint textPaint = new Paint();
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(content,0,content.length(),textBound);

            // Number of screen widths the text would span on a single line
            int multiple = (int) Math.ceil(textBound.width()) / displayMetrics.widthPixels;

            // multiple counts whole screen widths the one-line text needs, using integer division.
            // Example: text 3300 px wide on a 1080 px screen gives 3. With maxLines 2, the limit
            // becomes 2 * length / 3, so a 300-character excerpt allows 200. When multiple is
            // below maxLines, the limit stays -1 and is measured again for the next row.
            if(multiple >= maxLines){

                mTextMaxLength = (maxLines * content.length()) / multiple;

            }
        }
        if(mTextMaxLength  != -1 && mTextMaxLength < content.length()){
            return content.substring(0, mTextMaxLength);
        }else{
            return content;
        }
    }

}
