/*
 * Lists the Wi-Fi access points a camera reports and lets the user join one with a password. The
 * camera is looked up in onCreate by the "sn" extra of the host activity's intent, and its serial
 * number is used for every query. onCreateView starts a background load of the current setting and
 * the scan, which fill the shared list and nowConfig on the UI thread. Tapping a row opens a
 * dialog whose OK button sends the chosen network, and on success nowConfig is replaced so the
 * adapter can mark the new network.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.SettingWifiListAdapter;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.util.ArrayList;
import java.util.List;

import spider.szc.JNI;

public class SettingNetWifiFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final String TAG = SettingNetWifiFragment.class.getSimpleName();

	private Activity context;
	private LayoutInflater inflater;
	private View view;
	private ListView listView;
	private SettingWifiListAdapter adapter;
	/**
	 * Camera's last known Wi-Fi setting, written by the load and by a successful set, and handed
	 * to the adapter to mark the current network.
	 */
	private JNI.WifiCfg nowConfig;
	/**
	 * Shared with the adapter and changed in place, so the adapter keeps the same reference.
	 */
	private List<JNI.WifiAp> list;

	private ConnectManager manager;
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view is built once here, so onCreateView returns the same instance on each call.
		context = getActivity();
		inflater = context.getLayoutInflater();
		manager = ConnectManager.getInstance();
		camera = manager.getCamera(context.getIntent()
				.getStringExtra("sn"));
		findView();
		init();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		view = inflater.inflate(R.layout.fragment_setting_net_wifi, null);
		listView = (ListView) view.findViewById(R.id.lv_setting_net_wifi);
	}

	private void init() {
		list = new ArrayList<JNI.WifiAp>();
		adapter = new SettingWifiListAdapter(context, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each call to onCreateView starts a new load, so returning to the fragment refreshes the
		// list.
		loadingData();
		return view;
	}

	private void loadingData() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			private JNI.WifiAp[] wifiList;

			@Override
			protected Boolean doInBackground(Void... params) {
				nowConfig = manager.getWifiState(camera.getSn());
				wifiList = manager.getWifiAp(camera.getSn());
				// true when either query failed
				return (nowConfig == null || wifiList == null) ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The adapter's list is changed here, on the UI thread, and only when the scan
				// returned an array. A failed scan leaves the previous entries in place.
				if (wifiList != null) {
					list.clear();
					for (JNI.WifiAp ap : wifiList) {
						list.add(ap);
					}
				}
				// nowConfig is passed even when its query returned null.
				adapter.setNowWifi(nowConfig);
				adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}

		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final JNI.WifiAp wifi = list.get(position);
		View dialogView = inflater.inflate(R.layout.dialog_setting_wifi, null);
		final EditText etSsid = (EditText) dialogView
				.findViewById(R.id.et_setting_wifi_dialog_ssid);
		final EditText etPassword = (EditText) dialogView
				.findViewById(R.id.et_setting_wifi_dialog_password);
		// Only the password field is read on OK; the SSID sent is the essid of the tapped entry,
		// whatever this field shows.
		etSsid.setText(wifi.essid);
		etPassword.requestFocus();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_network_wifi_setting);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Surrounding spaces are trimmed, so " abc " is sent as "abc".
				settingWifi(wifi, etPassword.getText().toString().trim());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void settingWifi(final JNI.WifiAp wifi, final String password) {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {

			private JNI.WifiCfg setConfig;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Encryption type and essid are copied from the scanned entry, so they match what
				// the camera reported.
				setConfig = new JNI.WifiCfg();
				setConfig.encType = wifi.encType;
				setConfig.essid = wifi.essid;
				setConfig.password = password;
				return manager.setWifiState(camera.getSn(), setConfig);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// The sent config becomes the current one, so the list marks the new network
					// without another query.
					nowConfig = setConfig;
					adapter.setNowWifi(nowConfig);
					adapter.notifyDataSetChanged();
					Toast.makeText(context, R.string.setting_ok,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.setting_fail,
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
}
