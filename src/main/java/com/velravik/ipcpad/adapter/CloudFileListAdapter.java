/*
 * Shows cloud files in a grid, each with a thumbnail, a play icon, a name and a size in MB.
 * Thumbnails are looked up in three tiers. First comes a map of soft references keyed by the file,
 * then the disk cache through MediaFileUtil. Last is a background download from the URL that
 * picUrlMap holds for the file's name, which is saved to disk and then shown. Rows are tagged with
 * the file's URL and name so the posted UI task can find views still showing that file. The play
 * icon is visible only while a real thumbnail is shown.
 */
package com.velravik.ipcpad.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.CloudFile;
import com.velravik.ipcpad.holder.CloudFileListHolder;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.NetUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云存储文件列表adapter
 */
public class CloudFileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private GridView gridView;
    private App app;
    private List<CloudFile> fileList;
    /**
     * Maps each file name to the download URL of its thumbnail.
     */
    private Map<String, String> picUrlMap;
    /**
     * Soft references let the system reclaim bitmaps under memory pressure. A cleared reference
     * sends the lookup back to the disk cache. Keys are CloudFile objects, so hits depend on how
     * CloudFile compares for equality.
     */
    private Map<CloudFile, SoftReference<Bitmap>> imageCache;

    public CloudFileListAdapter(GridView gridView, List<CloudFile> fileList, Map<String, String> picUrlMap) {
        this.app = App.getInstance();
        this.gridView = gridView;
        inflater = LayoutInflater.from(app);
        this.fileList = fileList;
        this.picUrlMap = picUrlMap;
        imageCache = new HashMap<CloudFile, SoftReference<Bitmap>>();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CloudFileListHolder holder;
        if (view == null) {
            holder = new CloudFileListHolder();
            view = inflater.inflate(R.layout.view_cloud_file_item, null);
            holder.pic = (ImageView) view.findViewById(R.id.iv_cloud_file_item_pic);
            holder.play = (ImageView) view.findViewById(R.id.iv_cloud_file_item_pic_play);
            holder.name = (TextView) view.findViewById(R.id.tv_cloud_file_item_name);
            holder.size = (TextView) view.findViewById(R.id.tv_cloud_file_item_size);
            view.setTag(holder);
        } else {
            holder = (CloudFileListHolder) view.getTag();
        }

        final CloudFile file = fileList.get(position);
        holder.name.setText(file.getName());
        holder.size.setText(file.getSizeMB() + "MB");
        // findViewWithTag matches by equals. With the play icon tagged by name and the picture
        // tagged by URL, the download task finds this row only while it still shows this file.
        holder.play.setTag(file.getName());
        holder.pic.setTag(file.getUrl());

        Bitmap bitmap = null;
        // First tier is memory. A missing entry or a cleared reference both leave bitmap null.
        SoftReference<Bitmap> softBitmap = imageCache.get(file);
        if (softBitmap != null) {
            bitmap = softBitmap.get();
        }
        if (bitmap == null) {
            // Second tier is disk. A hit is copied into the memory map, so later binds skip the
            // disk read.
            bitmap = MediaFileUtil.getImageCache(file.getCacheFileName());

            if (bitmap != null) {
                softBitmap = new SoftReference<Bitmap>(bitmap);
                imageCache.put(file, softBitmap);

                holder.pic.setImageBitmap(bitmap);
                holder.play.setVisibility(View.VISIBLE);
            } else {
                // The placeholder is shown and the play icon hidden until a downloaded thumbnail
                // arrives.
                holder.play.setVisibility(View.INVISIBLE);
                holder.pic.setImageResource(R.drawable.cloud_file_default_pic);

                // A download starts on every bind that misses both caches, so a row rebound before
                // its download ends can start another.
                app.runOnThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = picUrlMap.get(file.getName());
                        final Bitmap bitmap = NetUtil.downloadBitmap(url);
                        // The image is saved to disk before it is shown. A later bind then finds
                        // it there even if the row has been recycled meanwhile.
                        MediaFileUtil.saveImageCache(file.getCacheFileName(), bitmap);

                        // The views are looked up, and the memory cache filled, on the UI thread,
                        // where the grid rebinds its rows.
                        gridView.post(new Runnable() {
                            public void run() {
                                ImageView pic = (ImageView) gridView.findViewWithTag(file.getUrl());
                                ImageView play = (ImageView) gridView.findViewWithTag(file.getName());
                                // If the row was rebound to another file or the download gave no
                                // bitmap, nothing on screen changes. A saved image is picked up
                                // from disk on the next bind.
                                if (pic != null && bitmap != null && play != null) {
                                    SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
                                    imageCache.put(file, softBitmap);
                                    play.setVisibility(View.VISIBLE);
                                    pic.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // Memory hit: the bitmap is shown straight away with the play icon.
            holder.pic.setImageBitmap(bitmap);
            holder.play.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
