/*
 * Binds system messages to rows showing send time, title and content. The list is held by
 * reference, so changes to it show after notifyDataSetChanged. Each row's holder is built from its
 * view and kept in the view's tag.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.SystemMessage;
import com.velravik.ipcpad.holder.MoreMessageSystemHolder;

import java.util.List;

/**
 * 系统消息列表adapter
 */
public class MoreMessageSystemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * This is the caller's own list, not a copy. getCount and getView read it directly on each
     * call.
     */
    private List<SystemMessage> systemMsgList;

    public MoreMessageSystemAdapter(Context context, List<SystemMessage> list) {
        inflater = LayoutInflater.from(context);
        this.systemMsgList = list;
    }

    @Override
    public int getCount() {
        return systemMsgList.size();
    }

    @Override
    public Object getItem(int position) {
        return systemMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoreMessageSystemHolder holder;
        // The holder is built once per inflated row and reused whenever the row is recycled.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_item_message_system, null);
            holder = new MoreMessageSystemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MoreMessageSystemHolder) convertView.getTag();
        }

        SystemMessage msg = systemMsgList.get(position);
        // Every field is set on every bind, so no text from a recycled row's earlier message
        // remains.
        holder.tvTime.setText(msg.sendTime);
        holder.tvTitle.setText(msg.title);
        holder.tvContant.setText(msg.content);

        return convertView;
    }

}
