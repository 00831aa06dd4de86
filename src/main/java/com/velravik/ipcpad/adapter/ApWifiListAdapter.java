/*
 * Binds a list of Wi-Fi scan results to rows that show each network's name and a signal icon in
 * four steps. setDataSource swaps in the scan list and the current connection info. Row views are
 * reused through a holder kept in each view's tag.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.holder.ApWifiListHolder;

import java.util.List;

/**
 * ap配置wifi列表adapter
 */
public class ApWifiListAdapter extends BaseAdapter {
    /**
     * Stays null until setDataSource is called. getCount treats null as an empty list, so the
     * adapter can be attached before any scan arrives.
     */
    private List<ScanResult> wifiList;
    private LayoutInflater inflater;
    private WifiInfo wifiInfo;

    public ApWifiListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据源
     */
    public void setDataSource(List<ScanResult> wifiList, WifiInfo wifiInfo) {
        // Only the references are replaced. The view shows the new data after notifyDataSetChanged
        // is called on this adapter.
        this.wifiList = wifiList;
        this.wifiInfo = wifiInfo;
    }

    @Override
    public int getCount() {
        return wifiList == null ? 0 : wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApWifiListHolder holder;
        // Only a new row is inflated and has its child views looked up. A recycled row gets back
        // the holder stored in its tag just below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_wifi_list_item, null);
            holder = new ApWifiListHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_setting_wifi_item_name);
            holder.check = (ImageView) convertView.findViewById(R.id.iv_setting_wifi_item_check);
            holder.signal = (ImageView) convertView.findViewById(R.id.iv_setting_wifi_item_signal);
            convertView.setTag(holder);
        } else {
            holder = (ApWifiListHolder) convertView.getTag();
        }

        ScanResult wifi = wifiList.get(position);

        // A null or empty SSID shows the noname string, so the row is never left blank.
        if (!TextUtils.isEmpty(wifi.SSID)) {
            holder.name.setText(wifi.SSID);
        } else {
            holder.name.setText(R.string.noname);
        }

        // The raw signal level is reduced to a step from 0 to 3. The weakest readings give 0 and
        // the strongest give 3.
        int quality = WifiManager.calculateSignalLevel(wifi.level, 4);
        if (quality == 0) {
            holder.signal.setBackgroundResource(R.drawable.wifi0);
        } else if (quality == 1) {
            holder.signal.setBackgroundResource(R.drawable.wifi1);
        } else if (quality == 2) {
            holder.signal.setBackgroundResource(R.drawable.wifi2);
        } else {
            holder.signal.setBackgroundResource(R.drawable.wifi3);
        }

        return convertView;
    }
}
