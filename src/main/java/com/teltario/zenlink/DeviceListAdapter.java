/*
 * Array adapter that renders Registration entries as spinner rows, each with an icon chosen by
 * deviceType and the deviceName. The drop-down view also marks the entry whose deviceUniqueId
 * matches the device_selected preference. Both views reuse convertView when offered, or inflate
 * the given layout; the Context must be an Activity because it is cast to one for its inflater.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.zenlink.azure.Registration;

public class DeviceListAdapter extends ArrayAdapter<Registration>{
	private Context mContext;
	private int mLayoutResId;
	/**
	 * Read for every drop-down row, so a change to device_selected shows the next time the list is
	 * drawn.
	 */
	private SharedPreferences mPrefs;

	public DeviceListAdapter(final Context context, final int layoutResourceId) {
		super(context, layoutResourceId);

		mContext = context;
		mLayoutResId = layoutResourceId;
		mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile",
				Context.MODE_PRIVATE);
	}
	
	public DeviceListAdapter(final Context context, final int layoutResourceId, final int textViewResourceId) {
		super(context, layoutResourceId, textViewResourceId);

		mContext = context;
        mLayoutResId = layoutResourceId;
		mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile",
				Context.MODE_PRIVATE);
	}
	
	@Override
	public View getView(final int position,final  View convertView, final ViewGroup parent)
	{
		View row = convertView;
		Registration reg = getItem(position);
		
		if(row == null)
		{
			LayoutInflater inflater =((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResId, parent, false);
		}
		// The Registration is stored as the row's tag, so code holding the view can read the entry
		// back.
		row.setTag(reg);
		
		ImageView iv = (ImageView)row.findViewById(R.id.spinner_item_icon);
		// Android, Windows or Chrome, and the "all" entry each get an icon; any other type leaves
		// the image view untouched.
		switch (reg.deviceType) {
		case "Android":
			iv.setImageResource(R.drawable.ic_device);
			break;
		case "Windows":
		case "Chrome":
			iv.setImageResource(R.drawable.ic_computer);
			break;
		case "all":
			iv.setImageResource(R.drawable.ic_allcomputers);
			break;
		}

		TextView name = (TextView)row.findViewById(R.id.spinner_item_name);
		name.setText(reg.deviceName);
		
		return row;
	}

	@Override
	public View getDropDownView(final int position,final  View convertView, final ViewGroup parent) {
		View row = convertView;
		Registration reg = getItem(position);
		
		if(row == null)
		{
			LayoutInflater inflater =((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResId, parent, false);
		}
		row.setTag(reg);
		
		ImageView iv = (ImageView)row.findViewById(R.id.spinner_item_icon);
		// Same icon choice as getView; a change to one switch needs the same change in the other.
		switch (reg.deviceType) {
		case "Android":
			iv.setImageResource(R.drawable.ic_device);
			break;
		case "Windows":
		case "Chrome":
			iv.setImageResource(R.drawable.ic_computer);
			break;
		case "all":
			iv.setImageResource(R.drawable.ic_allcomputers);
			break;
		}

		TextView name = (TextView)row.findViewById(R.id.spinner_item_name);
		name.setText(reg.deviceName);

		// Mark the currently selected device
		String selectedId = mPrefs.getString("device_selected", "all");
		if (reg.deviceUniqueId.equals(selectedId)){
			ImageView ivv = (ImageView) row.findViewById(R.id.spinner_item_selector);
			ivv.setImageResource(R.drawable.ic_device_selected);
		} else {
			((ImageView) row.findViewById(R.id.spinner_item_selector)).setImageDrawable(null);
		}
		
		return row;
	}
}
