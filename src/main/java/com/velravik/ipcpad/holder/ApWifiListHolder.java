/*
 * Holds the name label and the signal and check icons of one row.
 */
package com.velravik.ipcpad.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**AP模式WIFI列表的ViewHolder*/
public class ApWifiListHolder {
    public TextView name;
    public ImageView signal;
    public ImageView check;
}
