/*
 * Shows the stored text transfers as a chat list with a compose bar, and switches the screen
 * between first-login, login-request, offline and normal states. The host activity must implement
 * OnUpdateMainUIActionListener, which carries sends, resends, device-list queries and selection
 * changes. Actions on a selected item leave as broadcasts limited to this package. A loader with
 * id 0 reads every row in the background and is restarted on resume, after a delete and whenever a
 * texttransferupdate broadcast arrives. A long press selects an item and shows the action-bar
 * items that fit its text type, and unselect clears that selection and hides them again.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.history.ShareLinkAbstractCursorLoader;
import com.teltario.zenlink.utils.Utils;
import com.google.android.gms.common.SignInButton;

import java.util.List;

/**
 * Acts as its own listener for clicks, long clicks, list item clicks and loader callbacks, so each
 * handler branches on the view id or parent id to tell its sources apart.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "ChatFragment";

    private TextTransferDB mTextTransferDB;
    /**
     * Row id of the long-pressed item, or -1 after unselect; being static, it is shared by every
     * instance of this fragment.
     */
    public static long sSelectedId;
    /**
     * Item behind the current long-press selection; the action-bar handlers read its text, and
     * unselect sets it back to null.
     */
    private TextTransferItem mSelectedItem;

    private LinearLayout mEditBarView;
    private LinearLayout mOfflineView;
    private LinearLayout mLoginRequestView;

    private TextView mLoginText;
    private TextView mEmptyView;

    private ListView mTextTransferredListView;
    /**
     * Row tinted by the last long press, kept so the tint can be cleared on the next selection or
     * in unselect.
     */
    private View mLastSelectedView;
    private EditText mEditTextTransfer;
    private Button mSendButton;
    private SignInButton mSignInButton;
    /**
     * Modal popup anchored to the edit field that lists target devices; a pick is handled in
     * onItemClick, in the branch for parents other than the chat list.
     */
    private ListPopupWindow mListPopup;
    /**
     * Rebuilt on each updateLoginStatusUI call outside the first-login branch and filled by
     * updateDeviceList, which depends on it being set first.
     */
    private DeviceListAdapter mDLAdapter;
    private CursorAdapter mAdapter;

    private RelativeLayout mFirstLoginView;

    /**
     * Set in onCreateOptionsMenu; resetActionBar and onItemLongClick toggle their visibility, so
     * both depend on the options menu having been created.
     */
    private MenuItem mDial;
    private MenuItem mBrowse;
    private MenuItem mSMS;
    private MenuItem mShare;
    private MenuItem mCopy;
    private MenuItem mDelete;

    /**
     * Both the delete and the resend dialog store themselves here and clear the field when one of
     * their buttons is pressed.
     */
    private AlertDialog mConfirmDialog;

    private SharedPreferences mPrefs;
    /**
     * Cached copy of the first_login preference, read in onActivityCreated and written back as
     * false once an authenticated, registered state is seen.
     */
    private boolean mFirstLogin;

    private OnUpdateMainUIActionListener mCallback;

    /**
     * Set in onActivityCreated; onResume and the receiver read isAuthenticated from it, so the
     * host must also be a ShareLinkActivity or the cast throws.
     */
    private ShareLinkActivity mActivity;
    private Context mContext;
    private View mContentView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // Fails at attach time with a clear message, rather than at the first callback, when the
        // host does not implement the listener.
        try {
            mCallback = (OnUpdateMainUIActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUpdateMainActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also reopened in onStart when null, because onStop closes the database and clears this
        // field.
        mTextTransferDB = new TextTransferDB(mContext);

        // The preferences hold first_login, registered and device_uuid, which the login UI, the
        // device filter and the per-device tags all read.
        mPrefs = mContext.getApplicationContext().getSharedPreferences("ZenLinkPrefsFile",
                Context.MODE_PRIVATE);

        // Without this the fragment's onCreateOptionsMenu is not called, and the action items used
        // for a selection would never be set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mContentView = inflater.inflate(R.layout.fragment_chat, container, false);
        initContentView();

        return mContentView;
    }

    private void initContentView() {
        // For first login
        mFirstLoginView = (RelativeLayout) mContentView.findViewById(R.id.login_prompt);

        mOfflineView = (LinearLayout) mContentView.findViewById(R.id.network_status_layout);
        mOfflineView.setOnClickListener(this);

        mSignInButton = (SignInButton) mContentView.findViewById(R.id.sign_in_button);
        mSignInButton.setStyle(1, 1);
        mSignInButton.setOnClickListener(this);

        // For empty case
        mEmptyView = (TextView) mContentView.findViewById(android.R.id.empty);

        mTextTransferredListView = (ListView) mContentView.findViewById(R.id.text_transfer_list_view);
        // The header and footer shift adapter positions by one; the list click handlers read the
        // item from the row's view tags instead of from the position.
        mTextTransferredListView.addHeaderView(new View(mContext)); // dummy header
        mTextTransferredListView.addFooterView(new View(mContext)); // dummy footer
        // The ListView shows this view in place of itself whenever the adapter has no rows.
        mTextTransferredListView.setEmptyView(mEmptyView);
        mTextTransferredListView.setOnItemClickListener(this);

        mLoginRequestView = (LinearLayout) mContentView.findViewById(R.id.login_request_layout);
        mLoginText = (TextView) mContentView.findViewById(R.id.login_prompt_text);
        mLoginText.setOnClickListener(this);

        mEditBarView = (LinearLayout) mContentView.findViewById(R.id.edit_bar_layout);
        mEditTextTransfer = (EditText) mContentView.findViewById(R.id.edit_text_transfer);
        mSendButton = (Button) mContentView.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(this);
        mSendButton.setOnLongClickListener(this);

        // A pick in this popup reaches onItemClick with a parent whose id differs from the chat
        // list's, which sends it to the device branch.
        mListPopup = new ListPopupWindow(mContext);
        mListPopup.setAnchorView(mEditTextTransfer);
        mListPopup.setModal(true);
        mListPopup.setOnItemClickListener(this);

        // Starts with no cursor; rows arrive when onLoadFinished swaps in the loader's cursor.
        mAdapter = new ChatStyleAdapter(mContext, null, true);
        mTextTransferredListView.setAdapter(mAdapter);
        mTextTransferredListView.setOnItemLongClickListener(this);

        // The bar is visible from the start, but its field and button stay disabled until
        // updateDeviceList enables them.
        mEditBarView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            Log.d(TAG, "onActivityCreated authenticated: " + getArguments().getBoolean("authenticated", false));
        }

        // Assigned here rather than in onAttach; onResume runs after this, so its use of mActivity
        // finds the field set.
        mActivity = (ShareLinkActivity) getActivity();
        mCallback.displayActionBar(false);
        mCallback.displayTab(true);

        // Defaults to true, so with no stored value the first-login prompt is the state shown.
        mFirstLogin = mPrefs.getBoolean("first_login", true);

        // initLoader reuses an existing loader with id 0 if there is one; reload restarts the same
        // id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // After onStop has closed and cleared the database, it is reopened here so the restart in
        // onResume builds a loader on the new instance.
        if (mTextTransferDB == null) {
            mTextTransferDB = new TextTransferDB(mContext);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume authenticated = " + mActivity.isAuthenticated());

        // The receiver is not registered while paused, so the login state is read again here in
        // case it changed in between.
        updateLoginStatusUI(mActivity.isAuthenticated());
        mLoginText.setEnabled(true);
        mSignInButton.setEnabled(true);

        // Picks up transfers stored while the fragment was paused and lets the loader use the
        // current database instance.
        reload();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.teltario.zenlink.texttransferupdate");
        intentFilter.addAction("com.teltario.zenlink.loginstatusupdate");

        // Registered in onResume and unregistered in onPause, so updates arrive only while the
        // fragment is resumed; the two calls must stay paired.
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap only disables the offline bar; updateNetworkStatusUI enables it again on the
            // next status report.
            case R.id.network_status_layout:
                Log.w(TAG, "reconnect");
                mOfflineView.setEnabled(false);
                break;

            case R.id.send_button:
                String transferWord = mEditTextTransfer.getText().toString();
                // An empty field is ignored, but text made only of spaces is still sent.
                if (!transferWord.equals("")) {
                    TextTransferItem ttItem = new TextTransferItem(transferWord, 1);
                    // The tag all addresses every device, the same value the popup uses for its
                    // all entry.
                    ttItem.tags = "all";
                    // Reset EditText
                    mEditTextTransfer.setText("");
                    mCallback.sendTextTransferRequest(ttItem, false);
                    // Sending also drops any long-press selection and hides the selection actions.
                    unselect();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The device popup opens only when there is text and at least one device entry; returning
        // false leaves the press unconsumed.
        if (!"".equals(mEditTextTransfer.getText().toString())
                && !mDLAdapter.isEmpty()) {
            mListPopup.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // References to the items are kept so the selection code can toggle their visibility
        // later.
        inflater.inflate(R.menu.activity_main_actions, menu);
        mDial = menu.findItem(R.id.action_dial);
        mBrowse = menu.findItem(R.id.action_browse);
        mSMS = menu.findItem(R.id.action_sms);
        mShare = menu.findItem(R.id.action_share_via);
        mCopy = menu.findItem(R.id.action_copy_clip);
        mDelete = menu.findItem(R.id.action_delete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_dial:
                // setPackage limits delivery to receivers in this app; like the other actions, the
                // selection is cleared afterwards and the host is told nothing is selected.
                Intent dailIntent = new Intent("com.teltario.zenlink.dialnumber");
                dailIntent.setPackage(mContext.getPackageName());
                dailIntent.putExtra("extra_phone_number", mSelectedItem.text);
                mContext.sendBroadcast(dailIntent);
                unselect();
                mCallback.onTextTransferItemSelected(false);
                break;

            case R.id.action_browse:
                Intent browserIntent = new Intent("com.teltario.zenlink.openbrowser");
                browserIntent.setPackage(mContext.getPackageName());
                browserIntent.putExtra("extra_url", mSelectedItem.text);
                mContext.sendBroadcast(browserIntent);
                unselect();
                mCallback.onTextTransferItemSelected(false);
                break;

            case R.id.action_sms:
                Intent smsIntent = new Intent("com.teltario.zenlink.opensms");
                smsIntent.setPackage(mContext.getPackageName());
                smsIntent.putExtra("extra_sms_content", mSelectedItem.text);
                // For type 16 the broadcast also carries extra_is_address set to true; for any
                // other type that extra is left out.
                int type = Utils.getAlignedTextType(mSelectedItem);
                if (type == 16) {
                    smsIntent.putExtra("extra_is_address", true);
                }
                mContext.sendBroadcast(smsIntent);
                unselect();
                mCallback.onTextTransferItemSelected(false);
                break;

            case R.id.action_share_via:
                Intent shareIntent = new Intent("com.teltario.zenlink.sharevia");
                shareIntent.setPackage(mContext.getPackageName());
                shareIntent.putExtra("extra_text_content", mSelectedItem.text);
                mContext.sendBroadcast(shareIntent);
                unselect();
                mCallback.onTextTransferItemSelected(false);
                break;

            case R.id.action_copy_clip:
                Intent copyIntent = new Intent("com.teltario.zenlink.copytoclipboard");
                copyIntent.setPackage(mContext.getPackageName());
                copyIntent.putExtra("extra_copy_content", mSelectedItem.text);
                mContext.sendBroadcast(copyIntent);
                unselect();
                mCallback.onTextTransferItemSelected(false);
                break;

            case R.id.action_delete:
                // Deletion runs only after the user confirms in this dialog.
                mConfirmDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.delete_confirm_title)
                        .setMessage(R.string.delete_confirm_content)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mConfirmDialog = null;
                                        // simply delete from database
                                        if (mTextTransferDB != null) {
                                            // The database is null between onStop and onStart, in
                                            // which case the delete is skipped but the selection
                                            // is still cleared.
                                            mTextTransferDB.deleteData(mSelectedItem);
                                        }

                                        unselect();
                                        mCallback.onTextTransferItemSelected(false);
                                        // Restarting the loader removes the deleted row from the
                                        // list.
                                        reload();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mConfirmDialog.dismiss();
                                        mConfirmDialog = null;
                                    }
                                })
                        .create();
                mConfirmDialog.show();
                break;

            default:
                // Items not handled here go to the superclass; every handled case falls through to
                // return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (parent.getId() == R.id.text_transfer_list_view) {
            // Each row holds a sent holder and a received holder; whichever one is shown carries
            // the item in its tag.
            View ttSent = view.findViewById(R.id.chat_latest_item_holder_self);
            View ttReceived = view.findViewById(R.id.chat_latest_item_holder);
            final TextTransferItem ttItem;
            if (ttSent != null && ttSent.isShown()) {
                ttItem = (TextTransferItem) view.findViewById(R.id.chat_latest_item_holder_self).getTag();
            } else if (ttReceived != null && ttReceived.isShown()) {
                ttItem = (TextTransferItem) view.findViewById(R.id.chat_latest_item_holder).getTag();
            } else {
                // With neither holder shown there is no item to act on, so the click is dropped.
                Log.w(TAG, "click: WTF 2 Shens?");
                return;
            }

            // State 3: sending failed, offer to resend
            if (ttItem.state == 3) {
                mConfirmDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.texttransfer_retry)
                        .setPositiveButton(R.string.texttransfer_resend,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mConfirmDialog = null;
                                        mCallback.onResendRequest(ttItem);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mConfirmDialog.dismiss();
                                        mConfirmDialog = null;
                                    }
                                })
                        .create();
                mConfirmDialog.show();
            } else {
                // For any other state, only type 32 acts: the text is parsed as a URI and opened
                // with ACTION_VIEW in a new task.
                int type = Utils.getAlignedTextType(ttItem);
                if (type == 32) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ttItem.text));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        } else {
            // This branch handles a device chosen in the popup.
            String transferWord = mEditTextTransfer.getText().toString();
            // The popup closes even when the field is empty and nothing is sent.
            mListPopup.dismiss();// dismiss for all cases
            if (!"".equals(transferWord)) {
                mEditTextTransfer.setText("");// reset edit text

                // Position 0 is the all entry, since updateDeviceList adds it before any device.
                Registration r = mDLAdapter.getItem(position);
                String deviceUUID = r.deviceUniqueId;

                TextTransferItem ttItem = new TextTransferItem(transferWord, 1);
                // For a picked id A and an own id B, the tags become
                // DeviceUniqueId:A||DeviceUniqueId:B; an unset device_uuid is concatenated as the
                // text null.
                if (deviceUUID.compareTo("all") == 0) {
                    // send to all devices
                    ttItem.tags = deviceUUID;
                } else {
                    // send to both partners
                    ttItem.tags = "DeviceUniqueId:" +
                            deviceUUID + "||" +
                            "DeviceUniqueId:" +
                            mPrefs.getString("device_uuid", null);
                }

                mCallback.sendTextTransferRequest(ttItem, false);
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The tint of the previous selection is cleared before the new row is marked.
        if (mLastSelectedView != null)
            mLastSelectedView.setBackgroundColor(Color.TRANSPARENT);

        // The host is told a selection is active before the menu items are shown.
        mCallback.onTextTransferItemSelected(true);
        if (view.findViewById(R.id.chat_latest_item_holder_self).isShown()) {
            mSelectedItem = (TextTransferItem) view.findViewById(R.id.chat_latest_item_holder_self).getTag();
        } else if (view.findViewById(R.id.chat_latest_item_holder).isShown()) {
            mSelectedItem = (TextTransferItem) view.findViewById(R.id.chat_latest_item_holder).getTag();
        } else {
            mSelectedItem = null;
            Log.w(TAG, "longClick: WTF 2 Shens?");
        }
        // The ListView's row id for the press; unselect puts -1 back.
        sSelectedId = id;

        // mark selectedView
        view.setBackgroundColor(mContext.getResources().getColor(R.color.pressed));
        mLastSelectedView = view;

        // All actions are hidden first, so only those turned on by the switch below stay visible.
        int type = Utils.getAlignedTextType(mSelectedItem);
        resetActionBar();

        // The cases fall through: type 16 shows dial, SMS, share, copy and delete; 32 shows
        // browse, SMS, share, copy and delete; 48 shows SMS, share, copy and delete; 0 shows
        // share, copy and delete; any other type shows nothing.
        switch (type) {
            case 16:
                mDial.setVisible(true);
            case 32:
                if (type == 16) {
                    mDial.setVisible(true);
                    mSMS.setVisible(true);
                } else {
                    mBrowse.setVisible(true);
                    mSMS.setVisible(true);
                }
            case 48:
                if (type == 48) {
                    mSMS.setVisible(true);
                }
            case 0:
                mShare.setVisible(true);
                mCopy.setVisible(true);
                mDelete.setVisible(true);
                break;
            default:
                break;
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Hides all six selection actions, which depends on onCreateOptionsMenu having run.
     */
    public void resetActionBar() {
        mDial.setVisible(false);
        mBrowse.setVisible(false);
        mSMS.setVisible(false);
        mShare.setVisible(false);
        mCopy.setVisible(false);
        mDelete.setVisible(false);
    }

    /**
     * Selection fields are cleared only when a row was tinted, but the actions are hidden in every
     * case.
     */
    public void unselect() {
        if (mLastSelectedView != null) {
            mLastSelectedView.setBackgroundColor(Color.TRANSPARENT);
            sSelectedId = -1;
            mLastSelectedView = null;
            mSelectedItem = null;
        }
        resetActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Balances the registration in onResume.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the field lets onStart reopen the database and makes the delete handler skip
        // while it is closed.
        if (mTextTransferDB != null) {
            mTextTransferDB.close();
            mTextTransferDB = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * texttransferupdate reloads the list, and loginstatusupdate rebuilds the login UI from the
     * activity's current authentication state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.teltario.zenlink.texttransferupdate":
                    reload();
                    break;

                case "com.teltario.zenlink.loginstatusupdate":
                    updateLoginStatusUI(mActivity.isAuthenticated());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Input is disabled first, and only updateDeviceList enables it again. The normal view needs
     * both authentication and the registered preference; otherwise the first-login prompt shows
     * while first_login holds, and the login request shows after that.
     */
    public void updateLoginStatusUI(boolean authenticated) {
        Log.w(TAG, "updateLoginStatusUI: " + authenticated + ", isFirstLogin: " + mFirstLogin);

        mEditTextTransfer.setEnabled(false);
        mSendButton.setEnabled(false);

        if (authenticated && mPrefs.getBoolean("registered", false)) {
            if (mFirstLogin) {
                // commit writes synchronously, so the stored flag is false before the cached one
                // is changed.
                mPrefs.edit().putBoolean("first_login", false).commit();
                mFirstLogin = false;
            }

            mFirstLoginView.setVisibility(View.GONE);
            mTextTransferredListView.setVisibility(View.VISIBLE);
            // bringToFront orders overlapping children, so the list is drawn above the prompts.
            mTextTransferredListView.bringToFront();

            mLoginRequestView.setVisibility(View.GONE);

            // Init deviceListAdapter
            mDLAdapter = new DeviceListAdapter(mContext, R.layout.list_popup_item);
            mListPopup.setAdapter(mDLAdapter);

            mSendButton.setText(R.string.send_button_text);

            // A list the host already holds is used right away; otherwise the host is asked to
            // query it.
            List<Registration> devices = mCallback.getDeviceList();
            if(devices != null) {
                updateDeviceList(devices);
            } else {
                mCallback.queryDeviceList();
            }
        } else if (mFirstLogin) {
            mFirstLoginView.setVisibility(View.VISIBLE);
            mTextTransferredListView.setVisibility(View.GONE);
            mLoginRequestView.setVisibility(View.GONE);
        } else {
            mTextTransferredListView.setVisibility(View.VISIBLE);
            // Not logged in or not registered
            mLoginRequestView.setVisibility(View.VISIBLE);
            mLoginRequestView.bringToFront();

            mDLAdapter = new DeviceListAdapter(mContext, R.layout.list_popup_item);
            mListPopup.setAdapter(mDLAdapter);
        }
    }

    /**
     * Rebuilds the popup entries. A non-null list enables input and adds the all entry first, then
     * each device that passes Utils.checkAvailableDevice with this device's id. An empty list
     * leaves only the all entry, and null leaves input disabled.
     */
    public void updateDeviceList(List<Registration> registrations) {
        Log.w(TAG, "registrations are : \n");

        mDLAdapter.clear();

        if(registrations != null) {
            mEditTextTransfer.setEnabled(true);
            mSendButton.setEnabled(true);

            mSendButton.setText(R.string.send_button_normal_text);

            mDLAdapter.add(new Registration(mContext, "all"));
            for (Registration r : registrations) {
                Log.w(TAG, "device: \"" + r.deviceName +
                        "\", type: \"" + r.deviceType +
                        "\", id: \"" + r.deviceUniqueId + "\"");
                // This device's id is passed to the filter together with each registration.
                String myUUID = mPrefs.getString("device_uuid", null);
                if (Utils.checkAvailableDevice(myUUID, r)) {
                    mDLAdapter.add(r);
                }
            }
        } else {
            mEditTextTransfer.setEnabled(false);
            mSendButton.setEnabled(false);

            mSendButton.setText(R.string.send_button_normal_text);
        }
    }

    public void updateNetworkStatusUI(boolean isOnline) {
        Log.w(TAG, "updateNetworkStatusUI: " + isOnline);
        // Re-enables the offline bar that a tap in onClick disabled.
        mOfflineView.setEnabled(true);

        // Offline hides the list entirely; online brings it back in front, but behind the login
        // request when that is shown.
        if (isOnline) {
            mOfflineView.setVisibility(View.GONE);
            mTextTransferredListView.setVisibility(View.VISIBLE);
            mTextTransferredListView.bringToFront();
            if (mLoginRequestView.getVisibility() == View.VISIBLE) {
                mLoginRequestView.bringToFront();
            }
            // The first-login prompt is raised last, so it stays above the list and the login
            // request.
            if (mFirstLoginView.getVisibility() == View.VISIBLE) {
                mFirstLoginView.bringToFront();
            }
        } else {
            mOfflineView.setVisibility(View.VISIBLE);
            mOfflineView.bringToFront();
            mTextTransferredListView.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the loader to reload the text transfer list.
     */
    public void reload() {
        // restartLoader discards the current loader, and onCreateLoader builds a new one on
        // whatever database instance is current.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader keeps the database reference current at creation; reload builds a new loader
        // after the database is reopened.
        return new TextTransferCursorLoader(mContext, mTextTransferDB);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rows make the list visible; with zero rows its visibility is left as it was.
        if (cursor != null && (cursor.getCount() != 0))
            mTextTransferredListView.setVisibility(View.VISIBLE);

        if (cursor != null && mAdapter != null) {
            // swapCursor does not close the cursor it replaces, and a null cursor is never swapped
            // in.
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Drops the adapter's reference to the cursor once the loader resets it.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * A custom Loader that queries the TextTransferDB in a background thread.
     */
    private static final class TextTransferCursorLoader extends ShareLinkAbstractCursorLoader {
        /**
         * Database the loader queries, fixed when the loader is created.
         */
        private TextTransferDB mHelper;

        /**
         * Instantiates a new text transfer loader.
         */
        public TextTransferCursorLoader(Context context, TextTransferDB ttDB) {
            super(context);
            mHelper = ttDB;
        }

        @Override
        public Cursor loadInBackground() {
            // A null result passes through, and onLoadFinished then leaves the adapter unchanged.
            Cursor cursor = mHelper.getAll();
            if (cursor != null) {
                // Fill the cursor window while still in the background
                cursor.getCount();
            }
            return cursor;
        }
    }

}
