/*
 * Shows the user's cloud recordings: a list of added cameras beside a grid of the selected
 * camera's MP4 files, or a not-opened panel when there is no cloud service. Each start checks the
 * account in the background, loads the cameras' cloud info and selects the first camera. Picking a
 * camera fetches its files with its storage token and pairs each MP4 with a JPG thumbnail. Tapping
 * a file opens the player with it. The camera and file lists are shared fields, written by
 * background tasks and read on the UI thread after those tasks finish.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.CloudFilePlayActivity;
import com.velravik.ipcpad.activity.CloudServiceApplyActivity;
import com.velravik.ipcpad.adapter.CloudDeviceListAdapter;
import com.velravik.ipcpad.adapter.CloudFileListAdapter;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.CloudFile;
import com.velravik.ipcpad.holder.CloudDeviceListHolder;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static String TAG = CloudFragment.class.getSimpleName();

    private Activity context = null;
    private App app = null;
    private ConnectManager manager = null;
    private List<Camera> cameraList = null;//已添加设备列表
    private List<CloudFile> mp4FileList = null;//云端文件列表
    /**
     * Maps a full MP4 file name to the URL of its thumbnail JPG; an MP4 with no matching JPG has
     * no entry. It is rebuilt together with the file list for each camera.
     */
    private Map<String, String> picUrlMap = null;

    /**
     * Inflated once in onCreate and returned unchanged by every onCreateView call, so the same
     * view object and its listeners are reused.
     */
    private View view;
    private View layout_cloud_not_open = null;
    private View layout_cloud_data = null;
    private ListView lv_cloud_device = null;
    private GridView gv_cloud_file = null;
    private CloudDeviceListAdapter deviceListAdapter = null;
    private CloudFileListAdapter fileListAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = App.getInstance();
        context = getActivity();
        manager = ConnectManager.getInstance();
        // The layout is inflated here, before any onCreateView call, so the view fields are ready
        // for the later lifecycle steps.
        initView();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        // Inflated with no parent; the fragment's container attaches it when onCreateView returns
        // it.
        view = LayoutInflater.from(context).inflate(R.layout.fragment_cloud, null);

        layout_cloud_not_open = view.findViewById(R.id.layout_cloud_not_open);
        layout_cloud_data = view.findViewById(R.id.layout_cloud_data);
        lv_cloud_device = (ListView) view.findViewById(R.id.lv_cloud_device);
        gv_cloud_file = (GridView) view.findViewById(R.id.gv_cloud_file);
        view.findViewById(R.id.bt_cloud_title_setting).setOnClickListener(this);
        // Both lists use this fragment as their item listener, and onItemClick tells them apart by
        // the parent view.
        lv_cloud_device.setOnItemClickListener(this);
        gv_cloud_file.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment reloads the cloud state from the
        // server.
        if (App.getInstance().isLocalLogin()) {
            //离线登录，没有云服务
            layout_cloud_not_open.setVisibility(View.VISIBLE);
            layout_cloud_data.setVisibility(View.INVISIBLE);
        } else {
            new ProgressAsynTask<Void, Void, Boolean>(context, "Loading...") {

                @Override
                protected Boolean doInBackground(Void... params) {
                    String loginName = app.getLoginName();
                    Boolean result = false;
                    // Any other return value leaves result false, which shows the not-opened panel
                    // and leaves cameraList as it was.
                    int ret = NetUtil.isOpenCloudStore(loginName);
                    if (ret == 0) {// 已开通云存储服务
                        // cameraList is replaced here on the background thread and read only in
                        // onPostExecute, after this step ends.
                        cameraList = manager.getAllCamera();
                        // The device info request decides which panel is shown, even when the
                        // account has the service.
                        result = NetUtil.getDeviceCloudInfo(loginName, cameraList);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        deviceListAdapter = new CloudDeviceListAdapter(lv_cloud_device, cameraList);
                        lv_cloud_device.setAdapter(deviceListAdapter);
                        // With cameras present, the first one's files load at once; with none, the
                        // grid is left as it was.
                        if (cameraList.size() > 0) {
                            showCloudFile(0);
                        }
                        layout_cloud_data.setVisibility(View.VISIBLE);
                        layout_cloud_not_open.setVisibility(View.INVISIBLE);
                    } else {
                        layout_cloud_not_open.setVisibility(View.VISIBLE);
                        layout_cloud_data.setVisibility(View.INVISIBLE);
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == lv_cloud_device) {
            // getChildCount counts only the rows on screen, so this clears the check mark of each
            // visible row before the tapped row is marked.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                CloudDeviceListHolder holder = (CloudDeviceListHolder) v.getTag();
                holder.check.setVisibility(View.INVISIBLE);
            }
            deviceListAdapter.setCheckView(position);
            CloudDeviceListHolder holder = (CloudDeviceListHolder) view.getTag();
            holder.check.setVisibility(View.VISIBLE);
            showCloudFile(position);
        } else {
            // Grid positions index mp4FileList, which the grid adapter was built from, so the
            // tapped file goes to the player as the file extra.
            Intent intent = new Intent(context, CloudFilePlayActivity.class);
            intent.putExtra("file", mp4FileList.get(position));
            startActivity(intent);
        }
        System.gc();
    }

    private void showCloudFile(final int position) {
        new ProgressAsynTask<Void, Void, Void>(context, "Loading...") {

            @Override
            protected Void doInBackground(Void... params) {
                // The position comes from the first row or a tapped row of the list built from
                // cameraList, so it is in range of that list.
                Camera camera = cameraList.get(position);
                String token = camera.getStorageToken();
                // A new list and map on each call replace the previous camera's ones, and
                // onPostExecute builds a fresh adapter over them.
                mp4FileList = new ArrayList<CloudFile>();
                picUrlMap = new HashMap<String, String>();
                List<CloudFile> list = NetUtil.getCloudFileList(token);
                for (CloudFile file : list) {
                    // The stem drops the last four characters, a dot and a three-letter extension:
                    // for cam1_0915.mp4 it is cam1_0915, which a file named cam1_0915.jpg
                    // contains, so that JPG's URL becomes the thumbnail.
                    String name = file.getName().substring(0, file.getName().length() - 4);
                    // Only MP4 files reach the grid; JPGs serve only as thumbnails, and every
                    // other file type is dropped.
                    if (file.getName().toLowerCase().endsWith(".mp4")) {
                        mp4FileList.add(file);
                        // The whole list is scanned again for each MP4, and the first JPG whose
                        // name contains the stem wins, so matching goes by containment rather than
                        // equality.
                        for (CloudFile f : list) {
                            if (f.getName().contains(name) && f.getName().toLowerCase().endsWith(".jpg")) {
                                picUrlMap.put(file.getName(), f.getUrl());
                                break;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                fileListAdapter = new CloudFileListAdapter(gv_cloud_file, mp4FileList, picUrlMap);
                gv_cloud_file.setAdapter(fileListAdapter);
                super.onPostExecute(result);
            }

        }.execute();
    }

    @Override
    public void onClick(View v) {
        // The title's setting button opens the cloud storage apply screen.
        if (v.getId() == R.id.bt_cloud_title_setting) {
            startActivity(new Intent(context, CloudServiceApplyActivity.class));
        }
    }

}
