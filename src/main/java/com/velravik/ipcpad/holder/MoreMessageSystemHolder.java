/*
 * Looks up the time, title and content text views of one system message row once and keeps them in
 * public fields.
 */
package com.velravik.ipcpad.holder;

import android.view.View;
import android.widget.TextView;

import com.velravik.ipcpad.R;

/** 更多消息系统消息列表子项ViewHolder */
public class MoreMessageSystemHolder {
    public TextView tvTime;
    public TextView tvTitle;
    public TextView tvContant;
    
    /**
     * Each field is null if the given view lacks its id.
     */
    public MoreMessageSystemHolder(View view) {
        tvTime = (TextView) view.findViewById(R.id.tv_list_item_message_system_time);
        tvTitle = (TextView) view.findViewById(R.id.tv_list_item_message_system_title);
        tvContant = (TextView) view.findViewById(R.id.tv_list_item_message_system_contant);
    }
}
