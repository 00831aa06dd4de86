/*
 * Pages through full-size photos given as file paths. One ImageView is built per page when the
 * pager asks for it and removed when the page leaves. Views are kept in a map by position between
 * instantiateItem and destroyItem. The object returned for each page is the view itself, which
 * isViewFromObject depends on.
 */
package com.velravik.ipcpad.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velravik.ipcpad.utils.MediaFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;
    private List<String> path;
    /**
     * Page views keyed by position, so destroyItem removes the exact view that instantiateItem
     * added, and lets it go.
     */
    private Map<Integer, View> views;
    private int position;

    public PhotoPagerAdapter(Context context) {
        views = new HashMap<Integer, View>();
        this.context = context;
        this.path = new ArrayList<String>();
        this.position = 0;
    }

    public PhotoPagerAdapter(Context context, List<String> path, int position) {
        views = new HashMap<Integer, View>();
        this.context = context;
        this.path = path;
        this.position = position;
    }

    /**
     * Only replaces the references. The pager picks up a new page count after
     * notifyDataSetChanged.
     */
    public void setData(List<String> path, int position) {
        this.path = path;
        this.position = position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is taken out of the map and the container in one step. System.gc only asks the
        // runtime to reclaim the page's bitmap and gives no guarantee.
        container.removeView(views.remove(position));
        System.gc();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);

        // The whole image is decoded from its path on each instantiation. No bitmap is kept here
        // between pages.
        Bitmap bmp = MediaFileUtil.getImage(path.get(position));
        imageView.setImageBitmap(bmp);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        views.put(position, imageView);
        container.addView(imageView);

        return imageView;
    }

    @Override
    public int getCount() {
        return path.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A view belongs to a page exactly when it is the object returned by instantiateItem.
        return view == object;
    }

}
