/*
 * Lists the cameras that ConnectManager.getAllCamera returns, one row each with its sn and a
 * connected or disconnected icon. onCreateView finds the ListView, hooks this fragment as its
 * click listener and loads the list into DeviceAdapter, in that order. Tapping a connected camera
 * moves the row arrow to it, records its sn in selectedSn and in the App transfer data under "sn",
 * and puts a new VideoRemoteFileFragment in the file container. Tapping a disconnected camera only
 * shows a toast. selectedSn is shared by the click handler and Holder.bindData, so recycled rows
 * keep the arrow on the chosen camera.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;

import java.util.List;

/**
 * 远程录像设备列表
 */
public class VideoRemoteFragment extends Fragment implements AdapterView.OnItemClickListener{
    //findView控件
    private ListView lv_record_remote_device;
    //initData变量
    private Activity context;
    private ConnectManager connectManager;
    /**
     * Adapter rows and click positions index straight into this list, so its order is the row
     * order.
     */
    private List<Camera> list;
    private DeviceAdapter adapter;
    // the camera whose records are shown, marked by the arrow of its row
    private String selectedSn;
    
    /**
     * findView must run first because setListener and initData both use the ListView it sets. The
     * layout is inflated with no parent, and the fragment system attaches the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_remote, null);
        findView(view);
        setListener();
        initData();
        return view;
    }
    
    /**
     * selectedSn is not cleared here, so a rebuilt list shows the arrow on the same camera again.
     */
    @Override
    public void onDestroyView() {
        lv_record_remote_device = null;
        connectManager = null;
        list = null;
        adapter = null;
        context = null;
        super.onDestroyView();
    }
    
    /**
     * 查找页面控件
     */
    private void findView(View view) {
        lv_record_remote_device = (ListView) view.findViewById(R.id.lv_record_remote_device);
    }
    
    /**
     * 为控件添加监听器
     */
    private void setListener() {
        lv_record_remote_device.setOnItemClickListener(this);
    }
    
    /**
     * 为控件设置数据
     */
    private void initData() {
        // context has to be set before the adapter is built, since DeviceAdapter's constructor
        // takes its inflater from it.
        context = getActivity();
        connectManager = ConnectManager.getInstance();
        list = connectManager.getAllCamera();
        adapter = new DeviceAdapter();
        lv_record_remote_device.setAdapter(adapter);
    }
    
    /**
     * 设备点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the index the adapter used for this row, so it picks the camera shown there.
        Camera camera = list.get(position);
        //判断设备是否已连接
        if (camera.isConnected()) {
            //动态隐藏item右边的箭头
            int count = parent.getChildCount();
            // getChildCount counts only the rows now on screen. Rows scrolled off are set right by
            // bindData through selectedSn when they are shown again.
            for (int i = 0; i < count; i++) {
                View childView = parent.getChildAt(i);
                Holder holder = (Holder) childView.getTag();
                holder.iv_record_remote_list_arrow.setVisibility(View.INVISIBLE);
            }
            //显示当前item右边的箭头
            Holder holder = (Holder) view.getTag();
            holder.iv_record_remote_list_arrow.setVisibility(View.VISIBLE);
            // Recording the sn keeps the arrow on this camera when its row view is recycled or
            // bound again.
            selectedSn = camera.getSn();
            //将当前设备sn存入公共数据空间
            App.getInstance().setTransferData("sn", camera.getSn());
            //将内容fragment替换为设备录像文件列表
            FragmentManager manager = getFragmentManager();
            // The sn is stored before this transaction. Each tap on a connected camera replaces
            // whatever fragment is in the container with a new file fragment, and commit applies
            // the change asynchronously.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.layout_video_remote_file_container, new VideoRemoteFileFragment());
            transaction.commit();
        } else {
            // A disconnected camera changes neither the arrows, selectedSn nor the file pane.
            Toast.makeText(context, R.string.device_list_connected_to_operate, Toast.LENGTH_LONG).show();
        }
    }
    
    /**设备适配器*/
    private class DeviceAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        
        private DeviceAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries its Holder in its tag, so only a new row is
            // inflated and given a Holder.
            View view = convertView;
            Holder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_video_remote_device, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            Camera camera = list.get(position);
            holder.bindData(camera);
            return view;
        }
    }
    
    private class Holder{
        private TextView tv_record_remote_list_sn;
        private ImageView iv_record_remote_list_icon;
        private ImageView iv_record_remote_list_arrow;
        
        public Holder(View view) {
            tv_record_remote_list_sn = (TextView) view.findViewById(R.id.tv_record_remote_list_sn);
            iv_record_remote_list_icon = (ImageView) view.findViewById(R.id.iv_record_remote_list_icon);
            iv_record_remote_list_arrow = (ImageView) view.findViewById(R.id.iv_record_remote_list_arrow);
        }

        public void bindData(Camera camera) {
            // The arrow shows on the row of the camera chosen last in onItemClick.
            tv_record_remote_list_sn.setText(camera.getSn());
            // The arrow is set either way because a recycled row may still show the arrow of the
            // camera it held before. Before any tap selectedSn is null, so equals gives false.
            iv_record_remote_list_arrow.setVisibility(camera.getSn().equals(selectedSn) ? View.VISIBLE : View.INVISIBLE);
            //判断设备是否已连接
            if (camera.isConnected()) {
                // The icon reflects the connection state at bind time and changes only when the
                // row is bound again, for example on scroll.
                iv_record_remote_list_icon.setBackgroundResource(R.drawable.camera_ok);
            } else {
                iv_record_remote_list_icon.setBackgroundResource(R.drawable.camera_fail);
            }
        }
    }
}
