/*
 * Looks up the time, id, type, title and content text views of one alarm message row once and
 * keeps them in public fields.
 */
package com.velravik.ipcpad.holder;

import android.view.View;
import android.widget.TextView;

import com.velravik.ipcpad.R;

/** 更多消息告警消息列表子项ViewHolder */
public class MoreMessageAlarmHolder {
    public TextView tvTime;
    public TextView tvId;
    public TextView tvType;
    public TextView tvTitle;
    public TextView tvContant;
    
    /**
     * The view must come from the layout holding these ids. findViewById returns null for any id
     * it lacks, which leaves that field null.
     */
    public MoreMessageAlarmHolder(View view) {
        tvTime = (TextView) view.findViewById(R.id.tv_list_item_message_alarm_time);
        tvId = (TextView) view.findViewById(R.id.tv_list_item_message_alarm_id);
        tvType = (TextView) view.findViewById(R.id.tv_list_item_message_alarm_type);
        tvTitle = (TextView) view.findViewById(R.id.tv_list_item_message_alarm_title);
        tvContant = (TextView) view.findViewById(R.id.tv_list_item_message_alarm_contant);
    }
}
