/*
 * Holds the icon, sn, size and name labels and check icon of one device row.
 */
package com.velravik.ipcpad.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**云存储控制页面设备列表的ViewHolder*/
public class CloudDeviceListHolder {
    public ImageView pic;
    public TextView sn;
    public TextView size;
    public TextView name;
    public ImageView check;
}
