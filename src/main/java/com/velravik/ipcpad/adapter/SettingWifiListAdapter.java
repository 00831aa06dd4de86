/*
 * Lists Wi-Fi networks that come through the JNI layer as WifiAp entries. Each row shows the name,
 * a signal icon in four steps from the quality value, and a check mark on the network whose name
 * matches the configured one. setList and setNowWifi only swap references, so rows change after
 * notifyDataSetChanged. Row views are reused through a holder kept in each view's tag.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.holder.SettingWifiListHolder;

import java.util.ArrayList;
import java.util.List;

import spider.szc.JNI;

public class SettingWifiListAdapter extends BaseAdapter {
    /**
     * Starts empty with the first constructor. Otherwise it is the caller's list, held by
     * reference.
     */
    private List<JNI.WifiAp> list;
    private LayoutInflater inflater;
    /**
     * Null until setNowWifi is called. While null, no row is checked.
     */
    private JNI.WifiCfg nowConfig;

    public SettingWifiListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        list = new ArrayList<JNI.WifiAp>();
    }

    public SettingWifiListAdapter(Context context, List<JNI.WifiAp> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    //设置列表
    public void setList(List<JNI.WifiAp> list) {
        this.list = list;
    }

    //设置已配置wifi
    public void setNowWifi(JNI.WifiCfg nowConfig) {
        this.nowConfig = nowConfig;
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
        SettingWifiListHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_wifi_list_item, null);
            holder = new SettingWifiListHolder();
            holder.tv_setting_wifi_item_name = (TextView) convertView.findViewById(R.id.tv_setting_wifi_item_name);
            holder.iv_setting_wifi_item_check = (ImageView) convertView.findViewById(R.id.iv_setting_wifi_item_check);
            holder.iv_setting_wifi_item_signal = (ImageView) convertView.findViewById(R.id.iv_setting_wifi_item_signal);
            convertView.setTag(holder);
        } else {
            holder = (SettingWifiListHolder) convertView.getTag();
        }

        JNI.WifiAp wifi = list.get(position);
        // A null entry is skipped, and its row keeps whatever the last bind of that view set.
        if (wifi != null) {
            if (!TextUtils.isEmpty(wifi.essid)) {
                holder.tv_setting_wifi_item_name.setText(wifi.essid);
            } else {
                holder.tv_setting_wifi_item_name.setText(R.string.noname);
            }

            // Quality thresholds: up to 20 shows wifi0, 21 to 50 shows wifi1, 51 to 80 shows
            // wifi2, and anything higher shows wifi3. For example, a quality of 65 gives wifi2.
            int quality = wifi.quality;
            if (quality <= 20) {
                holder.iv_setting_wifi_item_signal.setBackgroundResource(R.drawable.wifi0);
            } else if (quality <= 50) {
                holder.iv_setting_wifi_item_signal.setBackgroundResource(R.drawable.wifi1);
            } else if (quality <= 80) {
                holder.iv_setting_wifi_item_signal.setBackgroundResource(R.drawable.wifi2);
            } else {
                holder.iv_setting_wifi_item_signal.setBackgroundResource(R.drawable.wifi3);
            }

            // Matching uses the network name only, compared exactly and case-sensitively; a network
            // without a name never matches.
            if (nowConfig != null && wifi.essid != null && wifi.essid.equals(nowConfig.essid)) {
                holder.iv_setting_wifi_item_check.setVisibility(View.VISIBLE);
            } else {
                // The mark is hidden explicitly so a recycled row that was checked before is
                // cleared.
                holder.iv_setting_wifi_item_check.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

}
