/*
 * Shows a read-only page of a camera's basic device facts, for the camera named by the "sn" extra
 * of the host activity's intent. onCreate finds the camera through the ConnectManager singleton
 * and builds the layout ahead of time. onCreateView then starts a background task with a progress
 * message. The task fetches the base info once and caches it in baseInfo. On success it fills the
 * text views on the UI thread; otherwise it shows a failure toast.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingDeviceInfoFragment extends Fragment {

	private Activity context;
	private View view;
	private LayoutInflater inflater;
	private ConnectManager manager;
	private Camera camera;
	/**
	 * Stays null until a fetch succeeds, so each new view retries the fetch until one does; after
	 * that the cached value is shown again without asking the manager.
	 */
	private JNI.BaseInfo baseInfo;

	private TextView tv_setting_device_info_sn;
	private TextView tv_setting_device_info_mac;
	private TextView tv_setting_device_info_name;
	private TextView tv_setting_device_info_version;
	private TextView tv_setting_device_info_type;
	private TextView tv_setting_device_info_mainuser;
	private TextView tv_setting_device_info_channel;
	private TextView tv_setting_device_info_allsize;
	private TextView tv_setting_device_info_freesize;
	private TextView tv_setting_device_info_velravik_id;
	private TextView tv_setting_device_info_velravik_version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is built here rather than in onCreateView, so there is one view and one set
		// of text views per fragment instance, and every onCreateView returns that same view.
		this.context = getActivity();
		this.inflater = context.getLayoutInflater();
		this.manager = ConnectManager.getInstance();
		// The serial number in the activity's intent selects the camera; getDeviceInfo later reads
		// camera.getSn().
		this.camera = manager.getCamera(context.getIntent().getStringExtra("sn"));
		findView();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs on every view creation, but the manager is only called while no info is cached.
		getDeviceInfo();
		return view;
	}

	private void findView() {
		// Inflated with no parent because the fragment system attaches the view returned from
		// onCreateView itself.
		this.view = inflater.inflate(R.layout.fragment_setting_device_info, null);
		this.tv_setting_device_info_sn = (TextView) view.findViewById(R.id.tv_setting_device_info_sn);
		this.tv_setting_device_info_mac = (TextView) view.findViewById(R.id.tv_setting_device_info_mac);
		this.tv_setting_device_info_name = (TextView) view.findViewById(R.id.tv_setting_device_info_name);
		this.tv_setting_device_info_version = (TextView) view.findViewById(R.id.tv_setting_device_info_version);
		this.tv_setting_device_info_type = (TextView) view.findViewById(R.id.tv_setting_device_info_type);
		this.tv_setting_device_info_mainuser = (TextView) view.findViewById(R.id.tv_setting_device_info_mainuser);
		this.tv_setting_device_info_channel = (TextView) view.findViewById(R.id.tv_setting_device_info_channel);
		this.tv_setting_device_info_allsize = (TextView) view.findViewById(R.id.tv_setting_device_info_allsize);
		this.tv_setting_device_info_freesize = (TextView) view.findViewById(R.id.tv_setting_device_info_freesize);
		this.tv_setting_device_info_velravik_id = (TextView) view.findViewById(R.id.tv_setting_device_info_velravik_id);
		this.tv_setting_device_info_velravik_version = (TextView) view
				.findViewById(R.id.tv_setting_device_info_velravik_version);
	}

	private void getDeviceInfo() {
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on a background thread, so the blocking manager call stays off the UI
				// thread.
				if (SettingDeviceInfoFragment.this.baseInfo == null) {
					SettingDeviceInfoFragment.this.baseInfo = SettingDeviceInfoFragment.this.manager
							.getBaseInfo(camera.getSn());
				}
				// True whenever info is cached, whether it was fetched just now or on an earlier
				// view.
				return baseInfo != null ? true : false;
			}

			// Runs on the UI thread, which is why the text views may be touched from
			// showDeviceInfo here.
			protected void onPostExecute(Boolean result) {
				if (result) {
					showDeviceInfo();
				} else {
					Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void showDeviceInfo() {
		if (baseInfo != null) {
			tv_setting_device_info_sn.setText(baseInfo.sSn);
			tv_setting_device_info_mac.setText(baseInfo.mac);
			tv_setting_device_info_name.setText(baseInfo.name);
			tv_setting_device_info_version.setText(baseInfo.version);
			// Only DEV_TYPE_IPC is shown as "ipc"; every other value reads "dvr".
			tv_setting_device_info_type.setText(baseInfo.type == Constant.DEV_TYPE_IPC ? "ipc" : "dvr");
			tv_setting_device_info_mainuser.setText(baseInfo.mainuser);
			// Concatenating with an empty string turns a numeric field into text, so setText takes
			// it as characters rather than as a resource id to look up.
			tv_setting_device_info_channel.setText(baseInfo.chnum + "");
			// Sizes are shown as the raw number plus an "m" suffix, e.g. an AllSize of 1024 shows
			// "1024m".
			tv_setting_device_info_allsize.setText(baseInfo.AllSize + "m");
			tv_setting_device_info_freesize.setText(baseInfo.FreeSize + "m");
			tv_setting_device_info_velravik_id.setText(baseInfo.daID);
			tv_setting_device_info_velravik_version.setText(baseInfo.versionApi);
		}
	}
}
