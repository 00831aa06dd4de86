/*
 * Adapter over a list of Camera entities that shows each one's serial in a row. A row is inflated
 * once, tagged with an SnListHolder and reused when the list view passes it back. Item ids are
 * positions, so they change whenever the list does.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.holder.SnListHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras found by the LAN search on the add-device screen, one serial per row in list order.
 */
public class AddDeviceListAdapter extends BaseAdapter {

	private List<Camera> list;
	private LayoutInflater inflater;

	public AddDeviceListAdapter(Context context) {
		// Starts empty, so getCount is 0 before any setList.
		this.list = new ArrayList<Camera>();
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Stores the caller's list as is; notifyDataSetChanged is needed afterwards.
	 */
	public void setList(List<Camera> list) {
		// The list is not copied, so changes the caller makes later show after
		// notifyDataSetChanged. It must not be null, since getCount calls size on it.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SnListHolder holder = null;
		if (convertView == null) {
			holder = new SnListHolder();
			convertView = inflater.inflate(R.layout.view_sn_list_item, null);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_main_sn_item);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_main_sn_item_check);
			// No row is marked here; the chosen serial goes into the serial field.
			holder.imageView.setVisibility(View.INVISIBLE);
			convertView.setTag(holder);
		}
		// New and recycled rows both read their holder from the tag, so only the text is set for
		// each position.
		holder = (SnListHolder) convertView.getTag();
		holder.textView.setText(list.get(position).getSn());
		return convertView;
	}

}
