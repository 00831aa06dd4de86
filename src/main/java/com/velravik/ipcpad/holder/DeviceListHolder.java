/*
 * Holds a row's status dot with its progress bar, a picture view, and the sn and name labels.
 */
package com.velravik.ipcpad.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**设备列表的ViewHolder*/
public class DeviceListHolder {
    public ImageView dot;
    public ProgressBar dotPb;
    public View pic;
    public TextView sn;
    public TextView name;
}
