/*
 * Lets the user write a text, pick a target device and send it through the host activity. The
 * host, reached via mCallback, supplies the cached device list, runs device queries and performs
 * the send. The public updateDeviceList and updateNetworkStatus refresh the spinner and the menu's
 * send button. That button has three states: "update" (enabled) when offline, "disabled" while the
 * list is missing, and "send" once devices are listed. The chosen device id is stored under
 * "device_selected" and turned into a tag string that goes out with each send. Text size is
 * measured in bytes, with a limit of 3000.
 */
package com.teltario.zenlink;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.zenlink.azure.Registration;
import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.utils.Utils;

import java.util.List;

/**
 * Tracks the typed text for the byte counter and the spinner selection for the send target.
 */
public class NewTextFragment extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    private static final String TAG = "NewTextFragment";

    private Context mContext;
    private ShareLinkActivity mActivity;
    private View mContentView;
    private EditText mContentText;
    private TextView mTextCount;
    private InputMethodManager mIMM;
    private Spinner mDeviceList;
    private DeviceListAdapter mAdapter;
    /**
     * Either "all" or a tag string built in onItemSelected; it is copied into the item's tags on
     * send.
     */
    private String mSelectedTarget;
    private SharedPreferences mPrefs;
    private GoogleAnalyticsBase mAnalyticsBase;

    /**
     * Null until onCreateOptionsMenu runs, which is why every update method checks it before use.
     */
    private MenuItem mSendButton;

    // Container Activity must implement this interface
    OnUpdateMainUIActionListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUpdateMainUIActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);

        setHasOptionsMenu(true);
        mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this container
        mContentView = inflater.inflate(R.layout.fragment_new_text, container, false);

        initContentView();
        return mContentView;
    }

    private void initContentView() {

        mAdapter = new DeviceListAdapter(
                mContext,
                R.layout.spinner_item,
                R.id.device_name
        );
        mAdapter.setDropDownViewResource(R.layout.spinner_item);

        mDeviceList = (Spinner) mContentView.findViewById(R.id.device_list);
        mDeviceList.setAdapter(mAdapter);
        mDeviceList.setOnItemSelectedListener(this);

        mContentText = (EditText) mContentView.findViewById(R.id.content_text);
        mContentText.addTextChangedListener(this);
        // Consumes both the down and the up event of the Back key but pops the back stack only on
        // ACTION_UP, so one press leaves the fragment once.
        mContentText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean result = false;
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        getFragmentManager().popBackStack();
                    }
                    result = true;
                }
                return result;
            }
        });

        mTextCount = (TextView) mContentView.findViewById(R.id.text_count);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCallback.displayActionBar(true);

        mActivity = (ShareLinkActivity) getActivity();
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.new_text);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }
        mIMM = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard when the page appears; onPause and a successful send hide it again
        // through the host.
        mIMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

        mCallback.displayTab(false);
        // The default target before any spinner selection; onItemSelected later overwrites it.
        mSelectedTarget = "all";
        // The counter shows the byte length of the text in the platform's default charset (UTF-8
        // on Android), not the character count.
        mTextCount.setText(mContext.getResources().getString(R.string.share_text_character_limit,mContentText.getEditableText().toString().getBytes().length));
    }

    @Override
    public void onStart() {
        Log.w(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume");
        super.onResume();
        // Restores the saved device selection. With no saved id, the "all" entry is selected.
        for(int i = 0; i < mAdapter.getCount(); i++){
            String deviceSelectedId = mAdapter.getItem(i).deviceUniqueId;
            if(deviceSelectedId.equals(mPrefs.getString("device_selected", "all"))){
                mDeviceList.setSelection(mAdapter.getPosition(mAdapter.getItem(i)));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.w(TAG, "onCreateOptionMenu");
        inflater.inflate(R.menu.new_text_menu, menu);
        mSendButton = menu.findItem(R.id.send_button);
        // Offline, the send item is relabelled "update" and stays enabled, so a tap takes the
        // offline branch of onOptionsItemSelected.
        if (Utils.hasActiveInternetConnection(mContext)) {
            getDeviceList();
        } else {
            mSendButton.setTitle(R.string.update);
            mSendButton.setEnabled(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.send_button:
                // Runs before any checks, so a tap still counts toward the daily event even when
                // nothing is sent.
                sendDAUEventBySend(mContext);
                final String text = mContentText.getText().toString().trim();
                // Measured in bytes of the trimmed text: for example 1500 two-byte UTF-8
                // characters is exactly 3000 and may be sent, while one more byte shows the toast.
                if(text.getBytes().length > 3000){
                    Toast.makeText(mContext,R.string.toast_overlimit_share, Toast.LENGTH_SHORT).show();
                }else if (Utils.hasActiveInternetConnection(mContext) && text.compareTo("") != 0) {
                    // Send the text
                    TextTransferItem ttItem = new TextTransferItem(text, 1);
                    ttItem.tags = mSelectedTarget;
                    mCallback.sendTextTransferRequest(ttItem, false);
                    mCallback.hideSoftInput();
                    // Leaves the page right after handing the item to the host; the result of the
                    // send is not awaited here.
                    getFragmentManager().popBackStack();
                } else {
                    // Trimmed-empty text while online falls through here and does nothing;
                    // offline, the button is disabled and the device list is queried again after
                    // 1500 ms.
                    if (!Utils.hasActiveInternetConnection(mContext)) {
                        item.setTitle(R.string.disabled_send_button);
                        item.setEnabled(false);
                        mContentText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.queryDeviceList();
                            }
                        }, 1500);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        mCallback.hideSoftInput();
    }

    @Override
    public void onStop(){
        super.onStop();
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
    public void sendDAUEventBySend(Context context){
        SharedPreferences settings = context.getSharedPreferences(
                "ZenLinkPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Sends the event only on the first send of each date string: a matching stored date
        // returns early, and a new date is stored before the event goes out.
        String dateToday = GoogleAnalyticsBase.getDate();
        String usedDate = settings.getString("dau_text_transfer_send_new_text", "");
        Log.w(TAG, "Last used date is " + usedDate + ", today is " + dateToday);
        if (dateToday.equals(usedDate)) {
            return;
        }
        // The first used today, save as last used date and send GA
        editor.putString("dau_text_transfer_send_new_text", dateToday);
        editor.commit();
        mAnalyticsBase.sendEvents(context, "NewTextFragment", "Text transfer - send new text", "Daily Active User", null, null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts the untrimmed text, while the send check uses the trimmed text, so surrounding
        // spaces can turn the counter red even though the send still passes.
        if (s.toString().getBytes().length > 3000 ){
            mTextCount.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
        }else{
            mTextCount.setTextColor(mContext.getResources().getColor(R.color.share_text_color));
        }
        mTextCount.setText(mContext.getResources().getString(R.string.share_text_character_limit,s.toString().getBytes().length));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    private void getDeviceList() {
        // Try to get the device list
        List<Registration> devices = mCallback.getDeviceList();
        if (devices != null) {
            updateDeviceList(devices);
        } else {
            if (mSendButton != null) {
                mSendButton.setTitle(R.string.disabled_send_button);
            }
            mCallback.queryDeviceList();
        }
    }

    public void updateDeviceList(List<Registration> deviceList) {
        // The adapter is rebuilt from scratch, so entries from an earlier list never survive.
        mAdapter.clear();
        if (deviceList != null) {
            if (mSendButton != null) {
                mSendButton.setEnabled(true);
                mSendButton.setTitle(R.string.send_button);
            }
            // The "all" entry always comes first; then devices are added only when
            // Utils.checkAvailableDevice accepts them for this device's own uuid.
            mAdapter.add(new Registration(mContext, "all"));
            String uuid = mPrefs.getString("device_uuid", null);
            for (Registration r : deviceList) {
                if (Utils.checkAvailableDevice(uuid, r)) {
                    mAdapter.add(r);
                }
            }
            // Applies the saved selection to the new entries; a saved id that is no longer listed
            // leaves the spinner at its current position.
            for(int i = 0; i < mAdapter.getCount(); i++){
                String mDeviceSelectedId = mAdapter.getItem(i).deviceUniqueId;
                if(mDeviceSelectedId.equals(mPrefs.getString("device_selected", "all"))){
                    mDeviceList.setSelection(mAdapter.getPosition(mAdapter.getItem(i)));
                }
            }
        } else {

            // No list but a connection: sending is disabled and only the "all" entry is offered.
            // No list and no connection: the button turns into an enabled "update".
            if (Utils.hasActiveInternetConnection(mContext)) {
                if (mSendButton != null) {
                    mSendButton.setEnabled(false);
                    mSendButton.setTitle(R.string.disabled_send_button);
                }
                mAdapter.add(new Registration(mContext, "all"));
            } else {
                if (mSendButton != null) {
                    mSendButton.setEnabled(true);
                    mSendButton.setTitle(R.string.update);
                }
            }
        }
    }

    public void updateNetworkStatus(boolean isConnected) {
        if (isConnected) {
            if (mSendButton != null) {
                // Disabled while getDeviceList runs; updateDeviceList turns it back to "send" when
                // a list is available.
                mSendButton.setEnabled(false);
                mSendButton.setTitle(R.string.disabled_send_button);
            }
            getDeviceList();
        } else {
            if (mSendButton != null) {
                mSendButton.setEnabled(true);
                mSendButton.setTitle(R.string.update);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Registration r = mAdapter.getItem(position);
        mSelectedTarget = r.deviceUniqueId;
        // The raw device id is stored before the tag is built, so the restore loops compare
        // against plain ids.
        mPrefs.edit().putString("device_selected", r.deviceUniqueId).commit();

        if (mSelectedTarget.compareTo("all") != 0) {
            // A single device is addressed together with this device's own uuid: picking id "abc"
            // when the own uuid is "me" gives "DeviceUniqueId:abc||DeviceUniqueId:me".
            mSelectedTarget = "DeviceUniqueId:" + mSelectedTarget + "||DeviceUniqueId:" + mPrefs.getString("device_uuid", null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}
