/*
 * Binds rows of a text-transfer cursor into swipeable card views and routes taps on those cards to
 * a listener or to broadcasts inside the app. newView inflates a card once and caches its child
 * views in a CardViewHolder stored as the root view's tag. bindView then reads a row's columns,
 * picks a text type through Utils, and sets the card's icon, colours, action buttons and progress
 * or time display. It also writes the text, item, owner and type onto view tags, which onClick
 * reads back to decide what a tap does. A marker tag on each SwipeLayout links a delete tap to a
 * reload once the layout closes. A shared preference drives a first-use swipe hint.
 */
package com.teltario.zenlink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.utils.Utils;
import com.teltario.zenlink.views.CursorSwipeAdapter;
import com.teltario.zenlink.views.SwipeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A single instance is the click listener for every card's holder, action views and delete button,
 * so onClick tells them apart only by the tapped view's id and tags.
 */
public class CardStyleAdapter extends CursorSwipeAdapter implements View.OnClickListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private SharedPreferences mPrefs;

    private AdapterInterface mListener;

    /**
     * URLs whose page title is being fetched right now. Set.add returns false for a URL already
     * present, so rebinding the same row during a fetch starts no second WebView. onPageFinished
     * removes the entry again.
     */
    private final Set<String> mTitleLoads = new HashSet<String>();

    public CardStyleAdapter(Context context, Cursor c, boolean autoRequery, AdapterInterface buttonListener) {
        super(context, c, autoRequery);
        this.mContext = context;
        // Holds the first_tt_use flag that bindView reads and the swipe listener's onUpdate
        // rewrites.
        mPrefs = mContext.getApplicationContext().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        mInflater = LayoutInflater.from(mContext);
        this.mListener = buttonListener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same id that newView looks up to find each card's SwipeLayout.
        return R.id.swipe_layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.text_transfer_card_item, null);
        CardViewHolder viewHolder = new CardViewHolder();
        viewHolder.frontView = (FrameLayout) v.findViewById(R.id.front_layer_layout);
        viewHolder.cardHolder = (LinearLayout) v.findViewById(R.id.card_holder);
        // The card holder, all three action views and the delete button all report to this
        // adapter's onClick.
        viewHolder.cardHolder.setOnClickListener(this);
        viewHolder.icon = (ImageView) v.findViewById(R.id.icon_type);
        viewHolder.contentHolder = (LinearLayout) v.findViewById(R.id.content_holder);
        viewHolder.title = (TextView) v.findViewById(R.id.title);
        viewHolder.text = (TextView) v.findViewById(R.id.text);
        viewHolder.ownerIcon = (ImageView) v.findViewById(R.id.owner_icon);
        viewHolder.ownerBackground = (ImageView) v.findViewById(R.id.owner_background);
        viewHolder.time = (TextView) v.findViewById(R.id.time);
        viewHolder.progress = (ProgressBar) v.findViewById(R.id.progress);
        viewHolder.actionHolder = (RelativeLayout) v.findViewById(R.id.action_holder);
        viewHolder.mainActionView = (RelativeLayout) v.findViewById(R.id.main_action_view);
        viewHolder.mainActionView.setOnClickListener(this);
        viewHolder.mainAction = (ImageView) v.findViewById(R.id.main_action);
        viewHolder.secondActionView = (RelativeLayout) v.findViewById(R.id.second_action_view);
        viewHolder.secondActionView.setOnClickListener(this);
        viewHolder.secondAction = (ImageView) v.findViewById(R.id.second_action);
        viewHolder.thirdActionView = (RelativeLayout) v.findViewById(R.id.third_action_view);
        viewHolder.thirdActionView.setOnClickListener(this);
        viewHolder.thirdAction = (ImageView) v.findViewById(R.id.third_action);
        viewHolder.swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Dragging from the right edge reveals bottom_layer_layout, which holds the delete button.
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.bottom_layer_layout));
        viewHolder.swipeLayout.addSwipeListener(mSwipeListener);
        viewHolder.deleteButton = (ImageView) v.findViewById(R.id.delete);
        viewHolder.deleteButton.setOnClickListener(this);
        // The delete button keeps its own SwipeLayout under this key, so onClick can mark and
        // close it without searching the view tree.
        viewHolder.deleteButton.setTag(R.id.swipe_layout, viewHolder.swipeLayout);
        // bindView reads this holder back, so views are looked up only once per inflated card.
        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Cards are recycled, so every visual property a branch below changes has to be set again
        // on each bind.
        final CardViewHolder viewHolder = (CardViewHolder) view.getTag();
        int titleIndex = cursor.getColumnIndex("title");
        int textIndex = cursor.getColumnIndex("text");
        int createTimeIndex = cursor.getColumnIndex("create_time");
        int serverTimeIndex = cursor.getColumnIndex("done_time");
        int ownerIndex = cursor.getColumnIndex("owner");
        int stateIndex = cursor.getColumnIndex("status");
        int flagsIndex = cursor.getColumnIndex("tags");

        // A row missing the owner or create_time column leaves the card as it was last bound; only
        // the swipe hint at the end still runs.
        if (ownerIndex != -1 && createTimeIndex != -1) {
            /*parse time*/
            String createTime = cursor.getString(createTimeIndex);
            String time = null;
            if (serverTimeIndex != -1) {
                time = cursor.getString(serverTimeIndex);
            }
            // done_time is preferred when the column exists and is non-null; otherwise create_time
            // is used. Either one must hold epoch milliseconds as a decimal string, because
            // Long.parseLong throws NumberFormatException on null or non-numeric input.
            long utcms = Long.parseLong((time == null) ? createTime : time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            // The pattern yields 16 characters of the form yyyy/MM/dd HH:mm. substring(0,10) is
            // yyyy/MM/dd, substring(5,10) is MM/dd, and substring(11,16) is HH:mm.
            time = sdf.format(new Date(utcms));
            String mdate = time.substring(0, 10);
            String mmdate = time.substring(5, 10);
            String mtime = time.substring(11, 16);
            /*parse time end*/

            String text = "";
            String title = "";
            String flags = "";
            int owner = cursor.getInt(ownerIndex);

            /*set background*/
            viewHolder.ownerBackground.setBackgroundResource(
                    (owner == 1) ? R.drawable.card_owner_bg_self :
                            R.drawable.card_owner_bg_other);
            viewHolder.ownerIcon.setImageResource((owner == 1) ? R.drawable.ic_card_owner_self : R.drawable.ic_card_owner_other);
            // This owner tag is replaced by the TextTransferItem further down in the same bind.
            viewHolder.contentHolder.setTag(owner);

            /*show text content*/
            if (textIndex != -1) {
                text = cursor.getString(textIndex);
                viewHolder.text.setText(text);
                viewHolder.text.setTag(text);
                // The text is stored under the R.id.text key on every clickable view, which is how
                // onClick gets rowText for its broadcasts.
                viewHolder.icon.setTag(R.id.text, text);
                viewHolder.mainActionView.setTag(R.id.text, text);
                viewHolder.secondActionView.setTag(R.id.text, text);
                viewHolder.thirdActionView.setTag(R.id.text, text);
                viewHolder.deleteButton.setTag(R.id.text, text);
            }

            /*show title*/
            if (titleIndex != -1) {
                title = cursor.getString(titleIndex);
            }

            /*show time*/
            if (mdate.compareTo(Utils.getDate()) == 0) {
                viewHolder.time.setText(mtime);
            } else {
                viewHolder.time.setText(mmdate);
            }
            // The full formatted date and time stays on the tag even though only part of it is
            // displayed.
            viewHolder.time.setTag(time);

            if (flagsIndex != -1) {
                flags = cursor.getString(flagsIndex);
            }
            // The item carries the row's text, create time, owner and tags, and gains the title,
            // so it can be handed to listener callbacks later.
            TextTransferItem item = new TextTransferItem(text, createTime, owner, flags);
            item.title = title;
            int textType = Utils.getAlignedTextType(item);
            // A phone number on a device without telephony becomes 48. No case matches 48, so it
            // falls to default and renders as a plain text card with no dial action.
            if (textType == 16 && !Utils.checkDeviceTelephony(context))
                textType = 48;
            int resId = 0;
            switch (textType) {
                case 16://aligned tel
                    resId = R.drawable.ic_card_tel;
                    viewHolder.text.setTextColor(mContext.getResources().getColor(R.color.card_text_tel));
                    // TextView.setTextSize(float) is in scaled pixels, so 18 here and 14 below
                    // follow the user's font scale.
                    viewHolder.text.setTextSize(18);
                    viewHolder.text.setMaxLines(1);
                    viewHolder.title.setVisibility(View.GONE);
                    viewHolder.mainAction.setImageResource(
                            (owner == 1) ? R.drawable.card_dial_self :
                                    R.drawable.card_dial_other);
                    // The default branch hides this view, so both the tel and url branches must
                    // make it visible again on recycled cards.
                    viewHolder.mainActionView.setVisibility(View.VISIBLE);
                    viewHolder.secondAction.setImageResource(
                            (owner == 1) ? R.drawable.card_copy_self :
                                    R.drawable.card_copy_other);
                    viewHolder.thirdAction.setImageResource(
                            (owner == 1) ? R.drawable.card_share_self :
                                    R.drawable.card_share_other);
                    break;
                case 32://aligned url
                    resId = R.drawable.ic_card_url;
                    viewHolder.text.setTextColor(mContext.getResources().getColor(R.color.card_text_normal));
                    viewHolder.text.setTextSize(14);
                    // With a known title the title line is shown and the URL shrinks to one line.
                    // Otherwise the URL gets three lines and a title fetch may start.
                    if(title != null && title.compareTo("") != 0) {
                        viewHolder.title.setText(title);
                        viewHolder.title.setVisibility(View.VISIBLE);
                        viewHolder.text.setMaxLines(1);
                    } else {
                        viewHolder.title.setVisibility(View.GONE);
                        viewHolder.text.setMaxLines(3);
                        final String loadUrl = text;
                        // A fetch starts only when Utils reports a connection and the URL is not
                        // already in mTitleLoads.
                        if(Utils.hasActiveInternetConnection(mContext) && mTitleLoads.add(loadUrl)) {
                            // The WebView is never attached to a layout. It only loads the page so
                            // its title can be read, and the item rides along as its tag.
                            WebView webView = new WebView(mContext);
                            webView.setTag(item);
                            webView.loadUrl(text);
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // This is the page title and hides the outer row title. Only a
                                    // non-empty title is passed on, and only when a listener
                                    // exists.
                                    String title = view.getTitle();
                                    if(title != null && title.compareTo("") != 0) {
                                        if(mListener != null) {
                                            TextTransferItem item = (TextTransferItem) view.getTag();
                                            item.title = title;
                                            // The item is handed over as state 2, the state
                                            // bindView shows with the time and no progress bar.
                                            item.state = 2;
                                            mListener.updateTitle(item);
                                        }
                                    }
                                    // This cleanup runs whether or not a title was found, so the
                                    // URL can be fetched again on a later bind and the WebView is
                                    // released.
                                    mTitleLoads.remove(loadUrl);
                                    view.stopLoading();
                                    view.destroy();
                                }
                            });
                        }
                    }

                    viewHolder.mainAction.setImageResource(
                            (owner == 1) ? R.drawable.card_browse_self :
                                    R.drawable.card_browse_other);
                    viewHolder.mainActionView.setVisibility(View.VISIBLE);
                    viewHolder.secondAction.setImageResource(
                            (owner == 1) ? R.drawable.card_copy_self :
                                    R.drawable.card_copy_other);
                    viewHolder.thirdAction.setImageResource(
                            (owner == 1) ? R.drawable.card_share_self :
                                    R.drawable.card_share_other);
                    break;
                default:
                    // Any type other than 16 or 32, including the 48 fallback, ends up here.
                    resId = R.drawable.ic_card_text;
                    viewHolder.text.setTextColor(mContext.getResources().getColor(R.color.card_text_normal));
                    viewHolder.text.setTextSize(14);
                    viewHolder.text.setMaxLines(3);
                    viewHolder.title.setVisibility(View.GONE);
                    // Plain text has no primary action, so onClick never receives a 16 or 32 from
                    // this card's main action.
                    viewHolder.mainActionView.setVisibility(View.GONE);
                    viewHolder.secondAction.setImageResource(
                            (owner == 1) ? R.drawable.card_copy_self :
                                    R.drawable.card_copy_other);
                    viewHolder.thirdAction.setImageResource(
                            (owner == 1) ? R.drawable.card_share_self :
                                    R.drawable.card_share_other);
                    break;
            }
            // The status column picks the icon and the progress or time display. A value outside 0
            // to 3 leaves these as the recycled view had them.
            if (stateIndex != -1) {
                int state = cursor.getInt(stateIndex);
                item.state = state;
                switch (state) {
                    case 0:
                        viewHolder.icon.setImageResource(resId);
                        // State 0 shows the progress bar in place of the time.
                        viewHolder.progress.setVisibility(View.VISIBLE);
                        viewHolder.time.setVisibility(View.GONE);
                        break;
                    case 1:
                        viewHolder.icon.setImageResource(resId);
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.time.setVisibility(View.GONE);
                        break;
                    case 2:
                        viewHolder.icon.setImageResource(resId);
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.time.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        viewHolder.icon.setTag(R.id.icon_type, state);
                        // State 3 shows the send icon instead of the type icon, and a tap on the
                        // card then resends rather than opening details.
                        viewHolder.icon.setImageResource(R.drawable.ic_t_send);
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.time.setVisibility(View.GONE);
                        break;
                }
            }
            // The delete button and card holder use their default tag for the item, which onClick
            // casts back to TextTransferItem.
            viewHolder.contentHolder.setTag(item);
            viewHolder.deleteButton.setTag(item);
            viewHolder.cardHolder.setTag(item);
            viewHolder.icon.setTag(R.id.icon_type, textType);
            // Each action view stores the type under its own id because onClick reads
            // v.getTag(v.getId()). For the main action this gives 16 for dial or 32 for browse.
            viewHolder.mainActionView.setTag(R.id.main_action_view, textType);
            viewHolder.secondActionView.setTag(R.id.second_action_view, textType);
            // The owner goes under the owner_icon key and is read only by the copy broadcast in
            // onClick.
            viewHolder.secondActionView.setTag(R.id.owner_icon, owner);
            viewHolder.thirdActionView.setTag(R.id.third_action_view, textType);
        }
        /*
         * Let users know they can swipe texttransfer list item.
         */
        if (mPrefs.getBoolean("first_tt_use", false)) {
            viewHolder.swipeLayout.open(true);
        }
    }

    @Override
    public void onClick(View v) {
        // btnId comes from a tag stored under the tapped view's own id. Only the action views get
        // such a tag, so a tap on the delete button or card holder leaves btnId at 0 and sends no
        // broadcast.
        int btnId = 0;
        if (v.getTag(v.getId()) != null) {
            btnId = (int) v.getTag(v.getId());
        }
        // Holds the bound row text. Stays empty when the view has no text tag, and
        // the broadcast then carries an empty string.
        String rowText = "";
        if (v.getTag(R.id.text) != null) {
            rowText = (String) v.getTag(R.id.text);
        }
        switch (v.getId()) {
            // Setting the delete marker to 1 before closing is what makes onClose in
            // mSwipeListener call reload for this layout.
            case R.id.delete:
                if (mListener != null) {
                    ((SwipeLayout) v.getTag(R.id.swipe_layout)).setTag(R.id.delete, 1);
                    ((SwipeLayout) v.getTag(R.id.swipe_layout)).close(false);
                    mListener.deleteItem((TextTransferItem) v.getTag());
                }
                break;
            case R.id.card_holder:
                if (mListener != null) {
                    // A failed-send item (state 3) is resent instead of shown. This break leaves
                    // the switch with btnId still 0.
                    if(((TextTransferItem)v.getTag()).state == 3) {
                        mListener.resendItem((TextTransferItem)v.getTag());
                        break;
                    }
                    mListener.showDetail((TextTransferItem) v.getTag());
                }
                break;
            case R.id.second_action_view:
                // The second and third action views always copy and share, whatever type was
                // stored on them, so their stored tag is overridden here.
                btnId = 48;
                break;
            case R.id.third_action_view:
                btnId = 64;
                break;
        }
        // Each broadcast is limited to this app's package with setPackage, and it carries rowText
        // as its extra.
        switch (btnId) {
            case 16://aligned tel
                Intent dialIntent = new Intent("com.teltario.zenlink.dialnumber");
                dialIntent.putExtra("extra_phone_number", rowText);
                dialIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(dialIntent);
                break;
            case 32://aligned url
                Intent browseIntent = new Intent("com.teltario.zenlink.openbrowser");
                browseIntent.putExtra("extra_url", rowText);
                browseIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(browseIntent);
                break;
            case 48://copy
                Intent copyIntent = new Intent("com.teltario.zenlink.copytoclipboard");
                copyIntent.putExtra("extra_copy_content", rowText);
                copyIntent.setPackage(mContext.getPackageName());
                // The owner tag is unboxed here, so the copy action depends on bindView having
                // stored the owner on this view.
                copyIntent.putExtra("extra_text_item_owner", (int) v.getTag(R.id.owner_icon));
                mContext.sendBroadcast(copyIntent);
                break;
            case 64://share
                Intent shareIntent = new Intent("com.teltario.zenlink.sharevia");
                shareIntent.putExtra("extra_text_content", rowText);
                shareIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(shareIntent);
                break;
        }
    }

    /**
     * Shared by every card. It uses the delete marker tag on each SwipeLayout to tell a close
     * caused by deletion from one the user made.
     */
    private SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {

        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // Opening resets the marker, so a later manual close does not trigger a reload.
            layout.setTag(R.id.delete, 0);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {

        }

        @Override
        public void onClose(SwipeLayout layout) {
            // Only a close that follows a delete tap, with the marker at 1, asks the listener to
            // reload. The marker is then reset to 0.
            if (layout.getTag(R.id.delete) != null) {
                if (((int) layout.getTag(R.id.delete)) == 1 && mListener != null) {
                    mListener.reload();
                }
            }
            layout.setTag(R.id.delete, 0);

        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            int maxSwipeRange = mContext.getResources().getDimensionPixelOffset(R.dimen.zenlink_transfer_item_delete_width);
            // With a delete width of 200 px, minLeftOffset is -199, so the check passes once the
            // front layer has moved 200 px or more to the left, meaning fully open.
            int minLeftOffset = -maxSwipeRange + 1;
            /*Once the first-use hint is swiped fully open, close it and update the first-use flag.*/
            if (mPrefs.getBoolean("first_tt_use", true) && leftOffset < minLeftOffset) {
                layout.close();
                // The first-use flag takes the value of text_transfer_water_dance, which defaults
                // to false, so the hint stops unless that other flag is set.
                mPrefs.edit().putBoolean("first_tt_use",
                        mPrefs.getBoolean("text_transfer_water_dance", false)).commit();
            }
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }
    };

    /**
     * Caches one card's child views so bindView and onClick can reach them through the root view's
     * tag.
     */
    static class CardViewHolder {
        FrameLayout frontView;
        LinearLayout cardHolder;
        ImageView icon;
        LinearLayout contentHolder;
        TextView title;
        TextView text;
        ImageView ownerIcon;
        ImageView ownerBackground;
        TextView time;
        ProgressBar progress;
        RelativeLayout actionHolder;
        RelativeLayout mainActionView;
        ImageView mainAction;
        RelativeLayout secondActionView;
        ImageView secondAction;
        RelativeLayout thirdActionView;
        ImageView thirdAction;
        SwipeLayout swipeLayout;
        ImageView deleteButton;
    }

    /**
     * Callbacks the adapter makes into its owner. showDetail runs on a card tap unless the state
     * is 3, which calls resendItem instead. deleteItem runs on the delete button, reload runs
     * after the delete-triggered close, and updateTitle runs when a URL page title arrives.
     */
    public static interface AdapterInterface {
        void showDetail(TextTransferItem item);

        void reload();

        int deleteItem(TextTransferItem item);

        void updateTitle(TextTransferItem item);

        void resendItem(TextTransferItem item);
    }
}
