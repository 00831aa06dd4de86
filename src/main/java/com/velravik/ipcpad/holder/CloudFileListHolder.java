/*
 * Holds the name and size labels and the picture and play icons of one file row.
 */
package com.velravik.ipcpad.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**云存储远程录像文件列表子项ViewHolder*/
public class CloudFileListHolder{
    public TextView name;
    public TextView size;
    public ImageView pic;
    public ImageView play;
}
