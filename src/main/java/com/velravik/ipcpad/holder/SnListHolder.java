/*
 * Holds the icon and text label of one sn row.
 */
package com.velravik.ipcpad.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**SN列表的Holder*/
public class SnListHolder {
    public ImageView imageView;
    public TextView textView;
}
