/*
 * Lists recorded video files by name and recording time, with the time followed by an apostrophe.
 * The list is either given at construction or replaced later with setData. The first constructor
 * starts with an empty list. Row views are reused through a holder kept in each view's tag.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.RecordFileItem;
import com.velravik.ipcpad.holder.CameraPathListHolder;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference. setData swaps it without notifying, so the caller
     * refreshes the view with notifyDataSetChanged.
     */
    private List<RecordFileItem> recordItemList;
    private LayoutInflater inflater;

    public RecordAdapter(Context context) {
        recordItemList = new ArrayList<RecordFileItem>();
        inflater = LayoutInflater.from(context);
    }

    public RecordAdapter(Context context, List<RecordFileItem> itemList) {
        inflater = LayoutInflater.from(context);
        recordItemList = itemList;
    }

    //设置集合
    public void setData(List<RecordFileItem> itemList) {
        recordItemList = itemList;
    }

    @Override
    public int getCount() {
        return recordItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and has its holder built. Recycled rows already carry one in
        // their tag.
        if (convertView == null) {
            CameraPathListHolder holder = new CameraPathListHolder();

            convertView = inflater.inflate(R.layout.view_record_list_item, null);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_main_record_name_item);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_main_record_time_item);

            convertView.setTag(holder);
        }

        CameraPathListHolder holder = (CameraPathListHolder) convertView.getTag();
        RecordFileItem fileItem = recordItemList.get(position);

        holder.nameTextView.setText(fileItem.getFileName());
        // The time is shown with an apostrophe appended. For example, a recording time of 12 shows
        // as "12'".
        holder.timeTextView.setText(fileItem.getRecordTime() + "'");

        return convertView;
    }

}
