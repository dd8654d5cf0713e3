/*
 * Turns each row of a chat cursor into a list item that holds two bubble layouts, one for rows
 * whose owner is 1 and one for every other owner. newView inflates both layouts once and stores a
 * holder for each as a view tag. bindView reads the holders back, fills the layout that matches
 * the owner and hides the other one. It also formats the time, sizes and shortens long text,
 * underlines link-type text and sets status icons. A row is highlighted when its _id equals
 * ChatFragment.sSelectedId.
 */
package com.teltario.zenlink;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.utils.Utils;
import com.google.common.base.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatStyleAdapter extends CursorAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Views of the bubble used for rows whose owner is not 1.
     */
    static class ChatTargetViewHolder {
        ImageView icon;
        TextView text;
        TextView space;
        TextView time;
        LinearLayout itemHolder;
    }

    /**
     * Views of the bubble used for rows with owner 1. The progress bar is shown only while the
     * row's status is 0.
     */
    static class ChatSelfViewHolder {
        ImageView icon;
        TextView text;
        TextView time;
        TextView space;
        LinearLayout itemHolder;
        ProgressBar progress;
    }

    /**
     * The context is kept so bindView can look up the screen width through Utils.
     */
    public ChatStyleAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The item is inflated with a null parent, so the layout params set on the XML root are
        // not applied.
        View single = mInflater.inflate(R.layout.single_chat_latest, null);
        ChatTargetViewHolder holder = new ChatTargetViewHolder();
        holder.itemHolder = (LinearLayout)single.findViewById(R.id.chat_latest_item_holder);
        holder.icon = (ImageView)single.findViewById(R.id.chat_icon);
        holder.text = (TextView)single.findViewById(R.id.chat_text);
        holder.time = (TextView)single.findViewById(R.id.chat_time);
        holder.space = (TextView)single.findViewById(R.id.chat_text_space);
        // Each holder is tagged under its own layout id so both can live on the same view.
        // bindView reads them back with the same keys.
        single.setTag(R.id.chat_latest_item_holder, holder);

        ChatSelfViewHolder viewHolder = new ChatSelfViewHolder();
        viewHolder.itemHolder = (LinearLayout)single.findViewById(R.id.chat_latest_item_holder_self);
        viewHolder.space = (TextView)single.findViewById(R.id.chat_text_space_self);
        viewHolder.time = (TextView)single.findViewById(R.id.chat_time_self);
        viewHolder.progress = (ProgressBar)single.findViewById(R.id.receive_progress);
        viewHolder.text = (TextView)single.findViewById(R.id.chat_text_self);
        viewHolder.icon = (ImageView)single.findViewById(R.id.chat_icon_self);

        single.setTag(R.id.chat_latest_item_holder_self, viewHolder);
        return single;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int width;
        int textWidth;
        int textIdx, timeIdx, doneIdx, ownerIdx, typeIdx, statusIdx, deviceTypeIdx, idIdx;
        String text, time, timeForDb;
        String doneTime = null;

        // These casts expect a view built by newView, which sets both tags.
        ChatTargetViewHolder holder = (ChatTargetViewHolder)view.getTag(R.id.chat_latest_item_holder);
        ChatSelfViewHolder viewHolder = (ChatSelfViewHolder)view.getTag(R.id.chat_latest_item_holder_self);

        // getColumnIndex returns -1 for a missing column, and each index is checked before it is
        // read.
        textIdx = cursor.getColumnIndex("text");
        timeIdx = cursor.getColumnIndex("create_time");
        doneIdx = cursor.getColumnIndex("done_time");
        ownerIdx = cursor.getColumnIndex("owner");
        deviceTypeIdx = cursor.getColumnIndex("device_type");
        statusIdx = cursor.getColumnIndex("status");
        typeIdx = cursor.getColumnIndex("tags");
        idIdx = cursor.getColumnIndex("_id");

        // The background is set in both branches because list views are recycled. Without the
        // transparent branch, a reused view would keep an old highlight.
        if (-1 != idIdx) {
            int id = cursor.getInt(idIdx);
            if (id != ChatFragment.sSelectedId) {
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                view.setBackgroundColor(
                        context.getResources().getColor(R.color.highlight_selection));
            }

        }

        // Returning here leaves a recycled view showing the content it was last bound with.
        if (-1 == ownerIdx || -1 == timeIdx || -1 == deviceTypeIdx) return;

        timeForDb = cursor.getString(timeIdx);
        if (-1 != doneIdx) doneTime = cursor.getString(doneIdx);
        // done_time replaces create_time when that column exists and is non-null.
        time = (null == doneTime ? timeForDb : doneTime);

        // The stored value is epoch milliseconds as a string. Text that is not a number makes
        // parseLong throw NumberFormatException.
        long longTime = Long.parseLong(time);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        time = formatter.format(new Date(longTime));
        // These fixed offsets depend on the pattern above: characters 0 to 10 are yyyy/MM/dd, 5 to
        // 10 are MM/dd and 11 to 16 are HH:mm.
        String date = time.substring(0, 10);
        String datesub = time.substring(5, 10);
        String daysub = time.substring(11, 16);

        text = "";
        String tags = "";
        // Texts measured wider than three screen widths get shortened below
        int setWidth = Utils.getScreenSize(context, true) * 3;

        // An owner of 1 selects the self layout below, and any other value selects the target
        // layout.
        int owner = cursor.getInt(ownerIdx);
        if (-1 != textIdx) text = cursor.getString(textIdx);
        if (-1 != typeIdx) tags = cursor.getString(typeIdx);

        // The item always carries create_time, even when the displayed time came from done_time.
        TextTransferItem item = new TextTransferItem(text, timeForDb, owner, tags);
        String device = cursor.getString(deviceTypeIdx);
        if (1 == owner) {
            // The full text is stored as a tag, so it stays on the view even after the shown text
            // is shortened below.
            viewHolder.text.setTag(text);
            // Type 32 text is shown underlined in the link color. htmlEncode escapes the text, so
            // any markup inside it is not rendered.
            if (32 == Utils.getAlignedTextType(item)) {
                viewHolder.text.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(text) + "</u>"));
                viewHolder.text.setTextColor(context.getResources().getColor(R.color.chat_text_link));
            } else {
                viewHolder.text.setText(text);
                viewHolder.text.setTextColor(context.getResources().getColor(R.color.chat_text_item));
            }

            // A time from the day given by Utils.getDate shows as HH:mm, and any other day shows
            // as MM/dd.
            if (date.compareTo(Utils.getDate()) == 0) {
                viewHolder.time.setText(daysub);
            } else {
                viewHolder.time.setText(datesub);
            }
            viewHolder.time.setTag(time);

            // measure the actual width of the text
            viewHolder.text.measure(0, 0);
            textWidth = viewHolder.text.getMeasuredWidth();
            viewHolder.itemHolder.measure(0,0);

            // Text narrower than 70% of the screen wraps its content. Wider text gets width 0 with
            // weight 70, so it shares the row by weight and breaks onto more lines.
            if ((double)textWidth < (double)Utils.getScreenSize(mContext, true) * 0.7) {
                viewHolder.text.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // 2 rows
                viewHolder.text.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                70));
            }

            // Text measured wider than setWidth is cut to its first 30 characters followed by "
            // ...". Link-type text keeps its underline.
            if (textWidth > setWidth) {
                if (32 == Utils.getAlignedTextType(item)) {
                    viewHolder.text.setText(
                            Html.fromHtml("<u>" + TextUtils.htmlEncode(text.substring(0, 30)) + " ...</u>"));
                } else
                    viewHolder.text.setText(text.substring(0, 30) + " ...");
            }

            // Status 0 shows the progress bar and hides the time, 1 hides both, and 2 shows the
            // time. Status 3 swaps the icon for the send icon and centers it. Any other value
            // keeps the previous icon and visibilities but still applies params with no gravity
            // set.
            if (-1 != statusIdx) {
                LinearLayout.LayoutParams param;
                param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                item.state = cursor.getInt(statusIdx);
                switch (item.state) {
                    case 0:
                        viewHolder.icon.setImageResource(R.drawable.bg_chat_selector_self);
                        param.gravity = Gravity.BOTTOM;
                        viewHolder.progress.setVisibility(View.VISIBLE);
                        viewHolder.time.setVisibility(View.GONE);
                        break;
                    case 1:
                        viewHolder.icon.setImageResource(R.drawable.bg_chat_selector_self);
                        param.gravity = Gravity.BOTTOM;
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.time.setVisibility(View.GONE);
                        break;
                    case 2:
                        viewHolder.icon.setImageResource(R.drawable.bg_chat_selector_self);
                        param.gravity = Gravity.BOTTOM;
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.time.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        viewHolder.icon.setImageResource(R.drawable.ic_t_send);
                        param.gravity = Gravity.CENTER;
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.time.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                viewHolder.icon.setLayoutParams(param);
            }
            // The item is tagged on the bubble so it travels with the view.
            viewHolder.itemHolder.setTag(item);
            viewHolder.itemHolder.setVisibility(View.VISIBLE);
            // Both layouts sit in the same recycled view, so the unused one must be hidden each
            // time.
            holder.itemHolder.setVisibility(View.GONE);
        } else {
            String android = "Android";
            // Objects.equal returns false for a null device instead of throwing. Only the exact
            // string "Android" gets the self-style icon.
            if (Objects.equal(device, android)) {
                holder.icon.setImageResource(R.drawable.bg_chat_selector_self);
            } else {
                holder.icon.setImageResource(R.drawable.bg_chat_selector);
            }

            holder.text.setTag(text);
            if (32 == Utils.getAlignedTextType(item)) {
                holder.text.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(text) + "</u>"));
                holder.text.setTextColor(context.getResources().getColor(R.color.chat_text_link));
            } else {
                holder.text.setText(text);
                holder.text.setTextColor(context.getResources().getColor(R.color.chat_text_item));
            }

            if (date.compareTo(Utils.getDate()) == 0) {
                holder.time.setText(daysub);
            } else {
                holder.time.setText(datesub);
            }
            holder.time.setTag(time);

            // measure the actual width of the text
            holder.text.measure(0, 0);
            textWidth = holder.text.getMeasuredWidth();
            holder.itemHolder.measure(0,0);
            // The other side's width limit comes from the holder's own unspecified width, not from
            // the screen.
            width = holder.itemHolder.getMeasuredWidth();

            // The other side switches to the weighted two-row layout at 80% of that width,
            // compared with 70% of the screen for owner 1.
            if ((double)textWidth < (double)width * 0.8) {
                holder.text.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // 2 rows
                holder.text.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                70));
            }
            if (textWidth > setWidth) {
                if (32 == Utils.getAlignedTextType(item)) {
                    holder.text.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(text.substring(0, 30)) + " ...</u>"));
                } else holder.text.setText(text.substring(0, 30) + " ...");
            }

            holder.itemHolder.setTag(item);
            holder.itemHolder.setVisibility(View.VISIBLE);
            // This hides the self layout, mirroring the owner 1 branch.
            viewHolder.itemHolder.setVisibility(View.GONE);
        }
    }
}
