/*
 * Backs a list view with a list of strings, one row per entry, and shows a check image only on the
 * row whose position equals the stored check position. Each row view is inflated once and tagged
 * with a holder that caches its text and image views. Recycled rows then reuse the holder and are
 * only refilled.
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
import com.velravik.ipcpad.holder.SnListHolder;

import java.util.ArrayList;
import java.util.List;

public class SnAdapter extends BaseAdapter {

	private List<String> sn;
	private LayoutInflater inflater;
	/**
	 * Defaults to 0, so the first row shows as checked until setCheck is called.
	 */
	private int checkPosition;

	public SnAdapter(Context context) {
		this.sn = new ArrayList<String>();
		this.inflater = LayoutInflater.from(context);

	}

	public SnAdapter(Context context, List<String> sn) {
		this.inflater = LayoutInflater.from(context);
		// Keeps the caller's list itself, so later changes the caller makes to it appear when the
		// rows are next drawn.
		this.sn = sn;

	}

	public void setSn(List<String> sn) {
		this.sn = sn;
	}

	public void setCheck(int position) {
		this.checkPosition = position;
	}

	public int getCheck() {
		return checkPosition;
	}

	@Override
	public int getCount() {
		return sn.size();
	}

	@Override
	public Object getItem(int position) {
		return sn.get(position);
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
			convertView.setTag(holder);
		}
		// Read back in both paths, so fresh and recycled rows are filled the same way.
		holder = (SnListHolder) convertView.getTag();
		holder.textView.setText(sn.get(position));

		if (position == checkPosition) {
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so text on unchecked rows stays
			// in line with the checked row.
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		return convertView;

	}

}
