/*
 * Hosts two network setting pages, Wi-Fi and LAN, that take turns in one container. The first
 * onCreateView creates both fragments and adds them to this fragment's fragment manager. The same
 * transaction detaches them, so each page exists but shows nothing until its header is tapped. A
 * tap attaches the chosen page, detaches the other and switches the indicator images.
 * onDestroyView hides the indicators and detaches both pages, so coming back starts with no tab
 * selected.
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
import android.widget.ImageView;

import com.velravik.ipcpad.R;

public class SettingNetFragment extends Fragment implements View.OnClickListener {

	private final String TAG = SettingNetFragment.class.getSimpleName();
	private Activity context;

	private View layout_setting_net_wifi;
	private View layout_setting_net_lan;
	private ImageView iv_setting_net_wifi;
	private ImageView iv_setting_net_lan;
	private ImageView iv_setting_net_line;

	/**
	 * Set only in init; onDestroyView and both tab handlers use it, so they depend on init having
	 * run first.
	 */
	private FragmentManager manager;

	private Fragment wifiFragment;
	private Fragment lanFragment;

	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.context = getActivity();
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		this.view = context.getLayoutInflater().inflate(R.layout.fragment_setting_net,
				null);
		layout_setting_net_wifi = view.findViewById(R.id.layout_setting_net_wifi);
		layout_setting_net_lan = view.findViewById(R.id.layout_setting_net_lan);

		iv_setting_net_wifi = (ImageView) view.findViewById(R.id.iv_setting_net_wifi);
		iv_setting_net_lan = (ImageView) view.findViewById(R.id.iv_setting_net_lan);
		iv_setting_net_line = (ImageView) view.findViewById(R.id.iv_setting_net_line);
	}

	private void setListener() {
		layout_setting_net_wifi.setOnClickListener(this);
		layout_setting_net_lan.setOnClickListener(this);
	}

	private void init() {
		this.wifiFragment = new SettingNetWifiFragment();
		this.lanFragment = new SettingNetLanFragment();

		manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.fragment_setting_net_container, wifiFragment);
		transaction.add(R.id.fragment_setting_net_container, lanFragment);
		// Adding and then detaching in the same transaction registers each page with the manager
		// without creating its view; attach later builds the view on demand.
		transaction.detach(wifiFragment);
		transaction.detach(lanFragment);
		transaction.commit();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tabs are added once; later views attach the same two.
		if (wifiFragment == null) {
			init();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Hiding every indicator matches the state after both pages are detached, so the next view
		// shows no tab as picked.
		iv_setting_net_line.setVisibility(View.INVISIBLE);
		iv_setting_net_wifi.setVisibility(View.INVISIBLE);
		iv_setting_net_lan.setVisibility(View.INVISIBLE);
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.detach(wifiFragment);
		transaction.detach(lanFragment);
		// commitAllowingStateLoss is used because onDestroyView can run after the activity saved
		// its state, where a plain commit throws IllegalStateException.
		transaction.commitAllowingStateLoss();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == layout_setting_net_wifi) {
			onClickWifi();
		} else if (v == layout_setting_net_lan) {
			onClickLan();
		}
		// The separator line appears once either tab has been chosen and stays until the view is
		// destroyed.
		iv_setting_net_line.setVisibility(View.VISIBLE);
	}

	private void onClickWifi() {
		iv_setting_net_wifi.setVisibility(View.VISIBLE);
		iv_setting_net_lan.setVisibility(View.INVISIBLE);
		// Detaching the other page runs its onDestroyView; for the LAN page this hides and unhooks
		// the activity's OK button.
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.attach(wifiFragment);
		transaction.detach(lanFragment);
		transaction.commit();
	}

	private void onClickLan() {
		iv_setting_net_lan.setVisibility(View.VISIBLE);
		iv_setting_net_wifi.setVisibility(View.INVISIBLE);
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.attach(lanFragment);
		transaction.detach(wifiFragment);
		transaction.commit();
	}
}
