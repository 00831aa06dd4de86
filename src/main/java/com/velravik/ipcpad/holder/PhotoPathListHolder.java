/*
 * Holds the image and text label of one path row.
 */
package com.velravik.ipcpad.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**图片视频列表路径的Holder*/
public class PhotoPathListHolder {
    public ImageView imageView;
    public TextView textView;
}
