/*
 * Adapter over a list of cloud storage services for one camera. Each row is inflated once and
 * given a SettingCloudListHolder as its tag. On every getView the row is bound again through
 * bindData, with the service at its position and the same camera. The list is kept as passed, so
 * changes to it show after notifyDataSetChanged.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.CloudStoreService;
import com.velravik.ipcpad.holder.SettingCloudListHolder;

import java.util.List;

/**
 * The cloud storage services offered to a camera, one row per service in list order. Each row is
 * tagged with its SettingCloudListHolder, which SettingCloudFragment reads back on a click.
 */
public class SettingCloudListAdapter extends BaseAdapter {

    private List<CloudStoreService> serviceList;
    private Camera camera;
    private LayoutInflater inflater;

    public SettingCloudListAdapter(Context context, List<CloudStoreService> serviceList, Camera camera) {
        this.inflater = LayoutInflater.from(context);
        this.serviceList = serviceList;
        this.camera = camera;
    }

    @Override
    public int getCount() {
        return serviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return serviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, so the row keeps the layout
            // parameters from its XML. The list view attaches it.
            convertView = inflater.inflate(R.layout.view_setting_cloud_item, parent, false);
            convertView.setTag(new SettingCloudListHolder(convertView));
        }
        SettingCloudListHolder holder = (SettingCloudListHolder) convertView.getTag();
        // Recycled rows are bound again every time, so bindData must set every field that differs
        // between services.
        holder.bindData(serviceList.get(position), camera);
        return convertView;
    }
}
