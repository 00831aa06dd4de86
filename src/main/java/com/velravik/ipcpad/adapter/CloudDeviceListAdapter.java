/*
 * Lists cameras with a cached snapshot, name, serial, cloud storage used, and a check mark on one
 * selected row. Storage used is fetched per row on a background thread through App.runOnThread.
 * Each result is kept as a formatted label in sizes, indexed by position. The label reaches the
 * screen by finding the row's TextView through its tag, which is the camera's storage token, and
 * posting the text to that view. sizes is sized from the camera list at construction, so positions
 * must stay within that original count.
 */
package com.velravik.ipcpad.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.holder.CloudDeviceListHolder;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.NetUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 云存储设备列表adapter
 */
public class CloudDeviceListAdapter extends BaseAdapter {
    private ListView listView;
    private LayoutInflater inflater;
    private App app;
    private List<Camera> cameraList;
    /**
     * Holds one formatted label per position. Null means the size has not been fetched yet, or the
     * last fetch stored nothing, and the next bind starts a fetch.
     */
    private String[] sizes;
    /**
     * Defaults to 0, so the first row shows as checked until setCheckView picks another.
     */
    private int checkPosition;

    public CloudDeviceListAdapter(ListView listView, List<Camera> cameraList) {
        app = App.getInstance();
        inflater = LayoutInflater.from(app);
        this.listView = listView;
        this.cameraList = cameraList;
        this.sizes = new String[cameraList.size()];
    }

    /**
     * Only stores the position. The check mark moves on the next getView pass, after
     * notifyDataSetChanged.
     */
    public void setCheckView(int checkPosition) {
        this.checkPosition = checkPosition;
    }

    public int getCheckView() {
        return checkPosition;
    }

    @Override
    public int getCount() {
        return cameraList.size();
    }

    @Override
    public Object getItem(int position) {
        return cameraList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            CloudDeviceListHolder holder = new CloudDeviceListHolder();
            view = inflater.inflate(R.layout.view_cloud_device_item, null);
            holder.pic = (ImageView) view.findViewById(R.id.iv_cloud_device_item_pic);
            holder.name = (TextView) view.findViewById(R.id.tv_cloud_device_item_name);
            holder.sn = (TextView) view.findViewById(R.id.tv_cloud_device_item_sn);
            holder.size = (TextView) view.findViewById(R.id.tv_cloud_device_item_size);
            holder.check = (ImageView) view.findViewById(R.id.iv_cloud_device_item_check);
            view.setTag(holder);
        }

        final Camera camera = cameraList.get(position);
        // The holder is read from the tag for both new and recycled rows, since new rows had it
        // set just above.
        CloudDeviceListHolder holder = (CloudDeviceListHolder) view.getTag();
        holder.name.setText(camera.getName());
        holder.sn.setText(camera.getSn());

        // The snapshot comes from the local image cache, keyed by serial. The default picture is
        // shown when none is cached.
        Bitmap bitmap = MediaFileUtil.getImageCache(camera.getSn());
        if (bitmap != null) {
            holder.pic.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else {
            holder.pic.setBackgroundResource(R.drawable.camera_default_pic);
        }

        // The storage token tag lets the background task find this exact TextView later. Once the
        // row is rebound to another camera its tag changes, so the lookup misses and no stale text
        // lands there.
        holder.size.setTag(camera.getStorageToken());
        String size = sizes[position];
        if (size != null) {
            holder.size.setText(size);
        } else {
            // The text is blanked while the fetch runs, so a recycled row does not keep showing
            // the previous camera's size.
            holder.size.setText("");

            // A new fetch starts on every bind of a position with no stored label. Scrolling back
            // before a fetch completes can therefore start another one.
            app.runOnThread(new Runnable() {

                @Override
                public void run() {
                    Camera camera = cameraList.get(position);
                    long value = NetUtil.getCloudSpace(camera.getStorageToken(), Constant.CLOUD_ROOT_DIR);
                    final TextView tv = (TextView) listView.findViewWithTag(camera.getStorageToken());

                    // If the value is negative, or the row is no longer on screen, nothing is
                    // stored. The next bind of that position fetches again.
                    if (tv != null && value >= 0) {
                        String usedLabel = app.getString(R.string.cloud_storage_size_used);
                        // Bytes are converted to megabytes with two decimals. For example, 5242880
                        // bytes gives "5.00", and the label ends in "5.00MB".
                        String size = new DecimalFormat("#0.00").format(value / 1024.0 / 1024.0);
                        sizes[position] = usedLabel + size + "MB";

                        // A TextView may only be changed on the UI thread, so the new text is
                        // posted to it from the worker thread.
                        tv.post(new Runnable() {
                            @Override
                            public void run() {
                                tv.setText(sizes[position]);
                            }
                        });
                    }
                }
            });
        }

        // Only the row at checkPosition shows the mark. Every other row hides it explicitly, so
        // recycled rows lose a stale mark.
        if (checkPosition == position) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
