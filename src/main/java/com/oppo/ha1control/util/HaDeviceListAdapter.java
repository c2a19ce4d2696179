/*
 * Adapts a Set of Bluetooth devices to a list, showing each device's name and address in a
 * device_name row. A Set has no index, so getView walks an iterator from the start to reach the
 * requested position. The row order is therefore the set's iteration order, and the cost grows
 * with the position.
 */
package com.oppo.ha1control.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oppo.ha1control.R;

import java.util.Iterator;
import java.util.Set;

public class HaDeviceListAdapter extends BaseAdapter {

	/**
	 * Held by reference, so later changes to the caller's set change getCount and the rows.
	 */
	private Set<BluetoothDevice> bluetoothDevice = null;
	private Context mContext = null;

	public HaDeviceListAdapter(Set<BluetoothDevice> bluetoothDevice,
			Context mContext) {
		this.bluetoothDevice = bluetoothDevice;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return this.bluetoothDevice.size();
	}

	/**
	 * Returns the position itself, not the device. A caller that needs the device must walk the
	 * set as getView does.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ListItemView listItemView = new ListItemView();

		// For a position inside the set, a new row is inflated and its TextViews are cached in a
		// ListItemView tag. A passed-in view is reused only when the position lies at or beyond
		// the set's size.
		if ((v != null) && (position >= bluetoothDevice.size())) {
			listItemView = (ListItemView) v.getTag();
		} else {
			v = LayoutInflater.from(mContext).inflate(R.layout.device_name,
					null);
			listItemView.name = (TextView) v.findViewById(R.id.device_name);
			listItemView.address = (TextView) v
					.findViewById(R.id.device_address);
			v.setTag(listItemView);
		}
		// skip to the device at the given position
		Iterator<BluetoothDevice> it = bluetoothDevice.iterator();
		// Example: position 2 advances the iterator twice, and the following next call returns the
		// third device.
		for (; position > 0; position--) {
			it.next();
		}
		BluetoothDevice tmpDevice = it.next();
		listItemView.name.setText(tmpDevice.getName());
		listItemView.address.setText(tmpDevice.getAddress());

		return v;
	}

	public final class ListItemView { // 自定义控件集合
		public TextView name = null;
		public TextView address = null;
	}
}
