/*
 * Lists the cloud storage services available to the logged-in user and lets one be chosen for the
 * camera named by the "sn" intent extra. Each onCreateView fetches the service list and the
 * camera's cloud state in the background, then binds both to a SettingCloudListAdapter. Tapping a
 * row asks the server to switch the camera to that service. On success it updates the shared
 * Camera object and the tapped row's button text.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.SettingCloudListAdapter;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.CloudStoreService;
import com.velravik.ipcpad.holder.SettingCloudListHolder;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.util.List;

public class SettingCloudFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private App app;
	private Activity context;
	private LayoutInflater inflater;
	private View view;
	private ListView listView;

	private Camera camera;
	private List<CloudStoreService> serviceList;
	private SettingCloudListAdapter adapter;
	private ConnectManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getInstance();
		context = getActivity();
		inflater = context.getLayoutInflater();
		manager = ConnectManager.getInstance();
		String sn = context.getIntent().getStringExtra("sn");
		// The Camera comes from ConnectManager, so changes made here to its service type and open
		// flag apply to that same object wherever else it is used.
		camera = manager.getCamera(sn);
		findView();
		setListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		loadData();
		return view;
	}

	private void findView() {
		view = inflater.inflate(R.layout.fragment_setting_cloud, null);
		listView = (ListView) view.findViewById(R.id.lv_setting_cloud);
	}

	private void setListener() {
		listView.setOnItemClickListener(this);
	}

	private void loadData() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				String loginName = app.getLoginName();
				serviceList = NetUtil.getCloudServiceDetails(loginName);
				// The device's cloud state is fetched only when at least one service exists; an
				// empty list is reported as a load failure.
				if (serviceList.size() > 0) {
					return NetUtil.getDeviceCloudInfo(loginName, camera);
				} else {
					return false;
				}

			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					// The adapter gets the same list that onItemClick indexes, so a row position
					// maps directly to its service.
					adapter = new SettingCloudListAdapter(context, serviceList,
							camera);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Tapping the camera's current service while it is already open does nothing.
		final CloudStoreService service = serviceList.get(position);
		// only switch when another service is chosen or the current one is closed
		if (camera.getServerTypeID() != service.getServerTypeID()
				|| !camera.isOpen()) {
			new ProgressAsynTask<Void, Void, Boolean>(context,
					R.string.setting_setting_now) {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					return NetUtil.selectCloudService(app.getLoginName(),
							camera, service);
				}

				protected void onPostExecute(Boolean result) {
					if (result) {
						// The local camera is updated only after the server confirms the switch.
						camera.setServerTypeID(service
								.getServerTypeID());
						camera.setOpen(true);
						// The row's tag is expected to be the SettingCloudListHolder set by the
						// adapter; only the tapped row's button is relabelled here.
						SettingCloudListHolder holer = (SettingCloudListHolder) view
								.getTag();
						holer.button.setText(R.string.setting_ok);
					} else {
						Toast.makeText(context, R.string.setting_fail,
								Toast.LENGTH_LONG).show();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

}
