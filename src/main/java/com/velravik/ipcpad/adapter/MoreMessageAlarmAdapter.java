/*
 * Binds alarm messages to rows showing the send time, title, the daId field, a type label in
 * parentheses and the content. The message list is held by reference, so changes to it show after
 * notifyDataSetChanged. Each row's holder is built from its view and kept in the view's tag.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.AlarmMessage;
import com.velravik.ipcpad.holder.MoreMessageAlarmHolder;

import java.util.List;

/**
 * 报警消息列表adapter
 */
public class MoreMessageAlarmAdapter extends BaseAdapter {
    /**
     * Kept only so getView can pass it to AlarmMessage.getType.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<AlarmMessage> alarmMsgList;

    public MoreMessageAlarmAdapter(Context context, List<AlarmMessage> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.alarmMsgList = list;
    }

    @Override
    public int getCount() {
        return alarmMsgList.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoreMessageAlarmHolder holder;
        // The holder is built once per inflated row and reused whenever the row is recycled.
        if (null == convertView) {

            convertView = inflater.inflate(R.layout.list_item_message_alarm, null);
            holder = new MoreMessageAlarmHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MoreMessageAlarmHolder) convertView.getTag();
        }

        AlarmMessage msg = alarmMsgList.get(position);

        holder.tvTime.setText(msg.sendTime);
        holder.tvTitle.setText(msg.title);
        holder.tvId.setText(msg.daId);
        // The type text comes from the message using the context and is wrapped in parentheses.
        // For example, a type of "motion" shows "(motion)".
        holder.tvType.setText("(" + msg.getType(context) + ")");
        holder.tvContant.setText(msg.content);

        return convertView;
    }

}
