/*
 * Holds one Wi-Fi row's name label and its signal and check icons.
 */
package com.velravik.ipcpad.holder;

import android.widget.ImageView;
import android.widget.TextView;

/** 设置WIFI列表子项布局ViewHolder */
public class SettingWifiListHolder {
    /**
     * Network name label.
     */
    public TextView tv_setting_wifi_item_name;
    /** 信号强度图标 */
    public ImageView iv_setting_wifi_item_signal;
    /** 选中标识图标 */
    public ImageView iv_setting_wifi_item_check;
}
