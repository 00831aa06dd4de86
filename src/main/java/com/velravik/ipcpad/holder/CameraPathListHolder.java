/*
 * Holds the name and time labels of one list row.
 */
package com.velravik.ipcpad.holder;

import android.widget.TextView;

/**图片视频路径的Holder*/
public class CameraPathListHolder {
    public TextView nameTextView;
    public TextView timeTextView;
}
