/*
 * Shows the transfer records supplied by the host activity in a list and keeps them current. On
 * each resume it registers with EventBus and posts an update message. The handler, created on the
 * main thread in onCreate, asks the listener for records and starts a thread; that thread posts
 * one add message per record and then a finish message, so adapter changes and the final
 * notifyDataSetChanged run on the handler's thread. While resumed, EventBus events add missing
 * records, apply cancel, completion, error or progress to stored items, and trigger reloads.
 * Tapping a completed record opens its file.
 */
package com.teltario.zenlink.records;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltario.zenlink.GlobalVariable;
import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.CancelEvt;
import com.teltario.zenlink.datastructure.ReceivingSessionEvt;
import com.teltario.zenlink.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordFragment extends Fragment implements AdapterView.OnItemClickListener{
    private RecordAdapter mAdapter; // view adapter
    private ListView mRecords; // routine list view
    private HashMap<String, String> FlurryParams;
    private OnRecordFragmentListener mListener; // interact with items
    private Boolean mCancelAll= false;

    public interface OnRecordFragmentListener {//get record list from the host activity
        public ArrayList<ShareItem> getRecords();
    }

    /**
     * Runs off the main thread only to post messages. It copies the given list when constructed,
     * so later changes to the host's list do not affect iteration. The finish message is still
     * sent if iteration stops on a ConcurrentModificationException. The update handler constructs
     * it only with a non-null list.
     */
    public static class AddItemToAdapter implements Runnable {
        RecordAdapter mAdapter;
        Handler mHandler;
        ArrayList<ShareItem> mItemArray;

        public AddItemToAdapter(ArrayList<ShareItem> inhashmap, RecordAdapter adapter,Handler aHandler) {
            this.mAdapter = adapter;
            this.mHandler = aHandler;
            if (inhashmap != null)
                this.mItemArray = new ArrayList<ShareItem>(inhashmap);
        }

        @Override
        public void run() {
            Iterator<ShareItem> iterator = mItemArray.iterator();

            try {
                while (iterator.hasNext()) {
                    ShareItem sr = iterator.next();
                    Message msg = Message.obtain();
                    msg.what = IncomingHandler.MSG_ADDITEM;
                    msg.obj = sr;
                    mHandler.sendMessage(msg);
                }
            } catch (ConcurrentModificationException cme) {
                cme.printStackTrace();
            }
            mHandler.sendEmptyMessage(IncomingHandler.MSG_FINISH_ADAPTER_CONTENT_UPDATE);
        }
    }

    private IncomingHandler mHandler;
    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Messages that arrive
     * after it is gone or destroyed are dropped.
     */
    private static class IncomingHandler extends Handler {
        static final int MSG_UPDATE_ADAPTER_CONTENT = 1;
        static final int MSG_ADDITEM = 2;
        static final int MSG_FINISH_ADAPTER_CONTENT_UPDATE = 3;

        private WeakReference<RecordFragment> mHost;

        public IncomingHandler(RecordFragment aHost) {
            this.mHost = new WeakReference<RecordFragment>(aHost);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checking mHandler as well catches a fragment that still exists but has passed
            // onDestroy, which nulls that field; a worker thread may still hold the handler and
            // keep posting.
            if (mHost == null || mHost.get() == null || mHost.get().mHandler == null)
                return;
            switch (msg.what) {
                case MSG_UPDATE_ADAPTER_CONTENT: {
                    // Messages after onDestroy are dropped above; this only covers an adapter not yet set.
                    if(mHost.get().mAdapter == null) {
                        mHost.get().mAdapter = new RecordAdapter(mHost.get().getActivity());
                    }
                    // With no listener or no records, no worker starts, so no finish message
                    // follows and the adapter is not notified.
                    ArrayList<ShareItem> mList = null;
                    if(mHost.get().mListener != null)
                        mList = mHost.get().mListener.getRecords();
                    if(mList != null){
                        Runnable r = new AddItemToAdapter(mList,mHost.get().mAdapter,mHost.get().mHandler);
                        Thread t = new Thread(r);
                        t.start();
                    }
                    break;
                }
                case MSG_ADDITEM: {
                    // The row appears only once the finish message or another refresh calls
                    // notifyDataSetChanged.
                    mHost.get().mAdapter.addItem((ShareItem) msg.obj);
                    break;
                }
                case MSG_FINISH_ADAPTER_CONTENT_UPDATE:{
                    mHost.get().mAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record, container, false);
        // Retaining the instance keeps mAdapter and mHandler across configuration changes.
        // onCreate does not run again for a retained fragment, so its handler is reused and
        // onViewCreated attaches the existing adapter to the new list view.
        setRetainInstance(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mAdapter == null){
            mAdapter =  new RecordAdapter(getActivity());
        }
        mRecords = (ListView) view.findViewById(R.id.list);
        mRecords.setAdapter(mAdapter);
        mRecords.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new IncomingHandler(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registering here and unregistering in onPause limits events to the resumed period, after
        // mAdapter and mHandler are set. The update message then reloads the host's records;
        // records already present are replaced, not duplicated.
        EventBus.getDefault().register(this);

        Message msg = Message.obtain();
        msg.what = IncomingHandler.MSG_UPDATE_ADAPTER_CONTENT;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onPause(){
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnRecordFragmentListener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener =(OnRecordFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRecordFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // With mHandler null, IncomingHandler drops messages still queued or posted later by a
        // worker.
        mHandler = null;
        mAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Context mContext = getActivity().getApplicationContext();
        // Guards against a missing adapter or a position at or beyond its count before reading the
        // item.
        if (null == mContext || parent.getAdapter() == null || parent.getAdapter().getCount() <= position) {
            Log.e("RecordFragment", "mContext, adapter, must not be null, and adapter cound should never be less than pos!");
            return;
        }
        Object aObject = parent.getAdapter().getItem(position);
        if(aObject instanceof ShareItem) {
            //Flurry Agent Log-ReceiveActivity Btn
            FlurryParams = new HashMap<String, String>();
            FlurryParams.put("id", "Open file from receive page");
            ((GlobalVariable) getActivity().getApplicationContext()).logFlurryEvent("ReceiveActivity - Click btn", FlurryParams);

            ShareItem aItem = (ShareItem) aObject;
            // Only COMPLETED records open a file; a tap on a record in any other state just logs
            // the analytics event.
            if (null != aItem && ShareItem.ShareItemState.COMPLETED == aItem.getState()) {
                Utils.openFile(getActivity(), aItem.getSLType(), aItem.getUriString(), aItem.getMIMEType());
            }
        }else{
            Log.e("RecordFragment", "Transmission of this file is not completed yet !");
        }
    }

    /**
     * Cancel events carry only an ID. A record not in the adapter is ignored; a known one is
     * marked CANCELED and reports its own stored error code through onError.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CancelEvt aEvt) {
        ShareItem record = mAdapter.getItem(aEvt.UniqueID);
        if (null != record) {
            record.setState(ShareItem.ShareItemState.CANCELED);
            record.onError(false, record.getErrorCode());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareItem aItem) {
        ShareItem record = mAdapter.getItem(aItem.getUniqueId());

        if(null == record){//may happened to be removed, or came after the records were read
            mAdapter.addItem(aItem); //add item if it's not in adapter
            mAdapter.notifyDataSetChanged();
            record = aItem;
        }
        // State changes go to the stored record, the instance the rows observe, using values from
        // the event item; if the record was just added, both are the same object.
        switch (aItem.getState()) {
            case CANCELED: {
                Log.d("ShareItemEvt", aItem.getUniqueId() + " " + aItem.getName() + " event: CANCELED");
                record.onError(false, aItem.getErrorCode());
                break;
            }
            case COMPLETED: {
                Log.d("ShareItemEvt", aItem.getUniqueId() + " " + aItem.getName() + " event: COMPLETED");
                record.onComplete(aItem.getUriString(), false);
                break;
            }
            case ERRORS: {
                Log.d("ShareItemEvt", aItem.getUniqueId() + " " + aItem.getName() + " event: ERRORS");
                record.onError(false, aItem.getErrorCode());
                break;
            }
            case PROCESSING: {
                Log.d("ShareItemEvt", aItem.getUniqueId() + " " + aItem.getName() + " event: PROCESSING");
                record.onProgress(aItem.getTotalLength(), aItem.getCompletedLength());
                break;
            }
            default:
                break;
        }
    }

    // Refresh adapter content when a receiving session event arrives
    @Subscribe
    public void onEvent(ReceivingSessionEvt sessionEvt){
        // Without a thread mode this subscriber runs on the posting thread, so instead of touching
        // the adapter it posts the update message to the handler's thread.
        Log.d("RecordFragment", "on send / receive something");
        Message msg = Message.obtain();
        msg.what = IncomingHandler.MSG_UPDATE_ADAPTER_CONTENT;
        mHandler.sendMessage(msg);
    }
}
