/*
 * Binds local photo file paths to rows that show a thumbnail from MediaFileUtil.getImageThumb and
 * a short label cut from the file name. setPath replaces the list, and the rows update after
 * notifyDataSetChanged. Row views are reused through a holder kept in each view's tag.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.holder.PhotoPathListHolder;
import com.velravik.ipcpad.utils.MediaFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePicAdapter extends BaseAdapter {
    /**
     * Starts as an empty list with the first constructor. The second keeps the caller's list
     * itself, so later changes to that list show after a refresh.
     */
    private List<String> path;
    private LayoutInflater inflater;

    public ImagePicAdapter(Context context) {
        path = new ArrayList<String>();
        inflater = LayoutInflater.from(context);
    }

    public ImagePicAdapter(Context context, List<String> path) {
        inflater = LayoutInflater.from(context);
        this.path = path;
    }

    //设置路径
    public void setPath(List<String> path) {
        // Only swaps the reference. getCount must not meet a null list, since it calls size on it
        // directly.
        this.path = path;
    }

    @Override
    public int getCount() {
        return path.size();
    }

    @Override
    public Object getItem(int position) {
        return path.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and has its holder built. Recycled rows already carry one.
        if (convertView == null) {
            PhotoPathListHolder holder = new PhotoPathListHolder();

            convertView = inflater.inflate(R.layout.view_photo_pic_item, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_main_photo_pic_item);
            holder.textView = (TextView) convertView.findViewById(R.id.tv_main_photo_pic_item);

            convertView.setTag(holder);
        }

        PhotoPathListHolder holder = (PhotoPathListHolder) convertView.getTag();
        String name = path.get(position);
        Bitmap bitmap = MediaFileUtil.getImageThumb(name);
        if (bitmap != null) {
            holder.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else {
            // The background is cleared when no thumbnail exists, so a recycled row does not keep
            // the previous photo.
            holder.imageView.setBackgroundDrawable(null);
        }
        // The label is the text between the first "_" and the last "." of the file's own name,
        // e.g. ".../snap_12.png" shows "12". A "." must follow that "_".
        name = name.substring(name.lastIndexOf(File.separator) + 1);
        name = name.substring(name.indexOf("_") + 1, name.lastIndexOf("."));
        holder.textView.setText(name);

        return convertView;
    }


}
