/*
 * Opens for the camera whose serial number arrives in the "sn" extra, looked up through
 * ConnectManager. If no camera comes back, the activity finishes at once. Otherwise the header is
 * filled in, the six fragments are added to one container and swapped by attach and detach, and a
 * background task loads the push state into the checkbox. Every click goes through one onClick,
 * which handles back, push, OK, reset and the menu rows. The title back button and the hardware
 * back key share one path that removes the fragments and then finishes.
 */
package com.velravik.ipcpad.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.fragment.SettingAccountFragment;
import com.velravik.ipcpad.fragment.SettingAlarmFragment;
import com.velravik.ipcpad.fragment.SettingCloudFragment;
import com.velravik.ipcpad.fragment.SettingDeviceInfoFragment;
import com.velravik.ipcpad.fragment.SettingNetFragment;
import com.velravik.ipcpad.fragment.SettingParamsFragment;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

/**
 * Per-camera settings screen. A side menu switches six fragments that share one container. The
 * hosted fragments drive the title-bar name, OK and reset buttons through the public setters at
 * the end.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private final String		TAG	= SettingActivity.class.getSimpleName();
	/**
	 * init creates these six fragments once. switchFragment reuses them, and the back path in
	 * onClick removes them.
	 */
	private Fragment			accountFragment;
	private Fragment			netFragment;
	private Fragment			paramsFragment;
	private Fragment			deviceInfoFragment;
	private Fragment			settingCloudFragment;
	private Fragment			alarmFragment;
	private FragmentManager		fragmentManager;

	private ConnectManager		manager;
	private App					app;
	private Camera				camera;
	private Context				context;

	private ImageView			iv_setting_icon;
	private TextView			text_setting_device_name;
	private TextView			text_setting_sn;

	private View				layout_setting_push;
	private View				layout_setting_account_manage;
	private View				layout_setting_network;
	private View				layout_setting_parameters;
	private View				layout_setting_device_info;
	private View				layout_setting_store;
	private View				layout_setting_alarm;

	private CheckBox			checkbox_setting_push;

	private ImageView			iv_setting_account_manage;
	private ImageView			iv_setting_network;
	private ImageView			iv_setting_parameters;
	private ImageView			iv_setting_store;
	private ImageView			iv_setting_device_info;
	private ImageView			iv_setting_alarm;

	private Button				bt_setting_title_back;
	private Button				bt_setting_title_ok;
	private Button				bt_setting_title_reset;

	/**
	 * Hosted fragments install these through the public setters. While one is null, tapping its
	 * title button does nothing.
	 */
	private View.OnClickListener	okListener;
	private View.OnClickListener	resetListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_setting);
		manager = ConnectManager.getInstance();
		camera = manager.getCamera(getIntent().getStringExtra("sn"));
		fragmentManager = getFragmentManager();
		context = this;
		app = App.getInstance();
		// When no camera is found, finishing here skips findView, setListener and init. No views
		// are bound and no fragments are added.
		if (camera == null) {
			finish();
		} else {
			findView();
			setListener();
			init();
		}
	}

	private void findView() {
		bt_setting_title_back = (Button) findViewById(R.id.bt_setting_title_back);
		bt_setting_title_ok = (Button) findViewById(R.id.bt_setting_title_ok);
		bt_setting_title_reset = (Button) findViewById(R.id.bt_setting_title_reset);
		iv_setting_icon = (ImageView) findViewById(R.id.iv_setting_icon);
		text_setting_device_name = (TextView) findViewById(R.id.text_setting_device_name);
		text_setting_sn = (TextView) findViewById(R.id.text_setting_sn);
		layout_setting_push = findViewById(R.id.layout_setting_push);
		layout_setting_account_manage = findViewById(R.id.layout_setting_account_manage);
		layout_setting_network = findViewById(R.id.layout_setting_network);
		layout_setting_parameters = findViewById(R.id.layout_setting_parameters);
		layout_setting_device_info = findViewById(R.id.layout_setting_device_info);
		layout_setting_store = findViewById(R.id.layout_setting_store);
		layout_setting_alarm = findViewById(R.id.layout_setting_alarm);
		checkbox_setting_push = (CheckBox) findViewById(R.id.checkbox_setting_push);
		iv_setting_account_manage = (ImageView) findViewById(R.id.iv_setting_account_manage);
		iv_setting_network = (ImageView) findViewById(R.id.iv_setting_network);
		iv_setting_parameters = (ImageView) findViewById(R.id.iv_setting_parameters);
		iv_setting_store = (ImageView) findViewById(R.id.iv_setting_store);
		iv_setting_device_info = (ImageView) findViewById(R.id.iv_setting_device_info);
		iv_setting_alarm = (ImageView) findViewById(R.id.iv_setting_alarm);
	}

	private void setListener() {
		bt_setting_title_back.setOnClickListener(this);
		bt_setting_title_ok.setOnClickListener(this);
		bt_setting_title_reset.setOnClickListener(this);
		layout_setting_push.setOnClickListener(this);
		layout_setting_account_manage.setOnClickListener(this);
		layout_setting_network.setOnClickListener(this);
		layout_setting_parameters.setOnClickListener(this);
		layout_setting_device_info.setOnClickListener(this);
		layout_setting_store.setOnClickListener(this);
		layout_setting_alarm.setOnClickListener(this);
	}

	private void init() {
		text_setting_device_name.setText(camera.getName());
		text_setting_sn.setText(camera.getSn());
		// The thumbnail cache is looked up by serial number. If it has no bitmap, the default
		// camera picture is shown.
		Bitmap bitmap = MediaFileUtil.getImageCache(camera.getSn());
		if (bitmap != null) {
			iv_setting_icon.setImageBitmap(bitmap);
		} else {
			iv_setting_icon.setImageResource(R.drawable.camera_default_pic);
		}
		accountFragment = new SettingAccountFragment();
		netFragment = new SettingNetFragment();
		paramsFragment = new SettingParamsFragment();
		deviceInfoFragment = new SettingDeviceInfoFragment();
		settingCloudFragment = new SettingCloudFragment();
		alarmFragment = new SettingAlarmFragment();
		// All six fragments are added once, and all but the account page are detached. Later
		// switches only attach and detach these same instances instead of recreating them. Account
		// is the first page shown.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_setting_container, accountFragment);
		transaction.add(R.id.fragment_setting_container, netFragment);
		transaction.add(R.id.fragment_setting_container, paramsFragment);
		transaction.add(R.id.fragment_setting_container, settingCloudFragment);
		transaction.add(R.id.fragment_setting_container, deviceInfoFragment);
		transaction.add(R.id.fragment_setting_container, alarmFragment);
		transaction.attach(accountFragment);
		transaction.detach(netFragment);
		transaction.detach(paramsFragment);
		transaction.detach(settingCloudFragment);
		transaction.detach(deviceInfoFragment);
		transaction.detach(alarmFragment);
		// commit only schedules the transaction, so the fragments are attached after onCreate
		// returns and not right away.
		transaction.commit();
		// 获取推送状态
		new ProgressAsynTask<Void, Void, Integer>(context, R.string.setting_getting_now) {

			@Override
			protected Integer doInBackground(Void... params) {
				return NetUtil.getPushStatus(app.getLoginName(), camera);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A result of 0 checks the box. Every other code, failures included, leaves it
				// unchecked.
				if (result == 0) {
					checkbox_setting_push.setChecked(true);
				} else {
					checkbox_setting_push.setChecked(false);
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Each fragment is attached only when v is its own menu row and detached otherwise, so just
	 * one page is shown. For example, tapping the network row attaches netFragment and detaches
	 * the other five.
	 */
	private void switchFragment(View v) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (v == layout_setting_account_manage) {
			transaction.attach(accountFragment);
		} else {
			transaction.detach(accountFragment);
		}
		if (v == layout_setting_network) {
			transaction.attach(netFragment);
		} else {
			transaction.detach(netFragment);
		}
		if (v == layout_setting_parameters) {
			transaction.attach(paramsFragment);
		} else {
			transaction.detach(paramsFragment);
		}

		// 切换云存储
		if (v == layout_setting_store) {// 设置-->云存储
			transaction.attach(settingCloudFragment);
		} else {
			transaction.detach(settingCloudFragment);
		}

		if (v == layout_setting_device_info) {
			transaction.attach(deviceInfoFragment);
		} else {
			transaction.detach(deviceInfoFragment);
		}
		if (v == layout_setting_alarm) {
			transaction.attach(alarmFragment);
		} else {
			transaction.detach(alarmFragment);
		}
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		// All six fragments are removed in one transaction before the activity finishes.
		if (v == bt_setting_title_back) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(paramsFragment);
			transaction.remove(netFragment);
			transaction.remove(accountFragment);
			transaction.remove(settingCloudFragment);
			transaction.remove(deviceInfoFragment);
			transaction.remove(alarmFragment);
			transaction.commit();
			finish();
		} else if (v == layout_setting_push) {
			onClickPushMsg();
		} else if (v == bt_setting_title_ok) {
			// What OK and reset do is set entirely by the current fragment's listeners.
			if (okListener != null) {
				okListener.onClick(v);
			}
		} else if (v == bt_setting_title_reset) {
			if (resetListener != null) {
				resetListener.onClick(v);
			}
		} else {
			// Only the six menu rows get here, because every other view with this listener is
			// handled above.
			switchFragment(v);
			setChecked(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The hardware back key takes the same path as the title back button, and returning
			// true consumes the event.
			onClick(bt_setting_title_back);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Toggles the push setting. The request asks for the opposite of the checkbox's current state,
	 * and the box is flipped only after the server answers 0. For example, a checked box on a
	 * group-0 camera sends false, and a result of 0 then clears the box.
	 */
	private void onClickPushMsg() {
		new ProgressAsynTask<Void, Void, Integer>(context, R.string.setting_setting_now) {
			@Override
			protected Integer doInBackground(Void... params) {
				// A non-zero group skips the network call. The 100 returned here becomes the
				// not-owner toast in onPostExecute.
				if (camera.getGroup() != 0) {
					return 100;
				}
				return NetUtil.setPushStatus(app.getLoginName(), camera, !checkbox_setting_push.isChecked());
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 0) {
					checkbox_setting_push.setChecked(!checkbox_setting_push.isChecked());
				} else if (100 == result) {
					Toast.makeText(context, R.string.setting_not_owner, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Shows only the marker beside the chosen row, so the marker always matches the fragment that
	 * switchFragment attached.
	 */
	private void setChecked(View v) {
		iv_setting_account_manage.setVisibility(v == layout_setting_account_manage ? View.VISIBLE : View.INVISIBLE);
		iv_setting_network.setVisibility(v == layout_setting_network ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters.setVisibility(v == layout_setting_parameters ? View.VISIBLE : View.INVISIBLE);
		iv_setting_store.setVisibility(v == layout_setting_store ? View.VISIBLE : View.INVISIBLE);
		iv_setting_device_info.setVisibility(v == layout_setting_device_info ? View.VISIBLE : View.INVISIBLE);
		iv_setting_alarm.setVisibility(v == layout_setting_alarm ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Lets a hosted fragment change the device name shown in the header.
	 */
	public void setDeviceName(String text) {
		text_setting_device_name.setText(text);
	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setOkButtonVisibility(int visibility) {
		bt_setting_title_ok.setVisibility(visibility);
	}

	/**
	 * Replaces any earlier listener, and passing null makes the OK button do nothing.
	 */
	public void setOkButtonOnClickListener(View.OnClickListener listener) {
		this.okListener = listener;
	}

	public void setOkButtonText(String text) {
		bt_setting_title_ok.setText(text);
	}

	/**
	 * Puts back the default label after setOkButtonText has changed it.
	 */
	public void resetOkButtonText() {
		bt_setting_title_ok.setText(R.string.ok);
	}

	public void setResetButtonVisibility(int visibility) {
		bt_setting_title_reset.setVisibility(visibility);
	}

	/**
	 * Replaces any earlier reset listener, and passing null makes the reset button do nothing.
	 */
	public void setResetButtonOnClickListener(View.OnClickListener listener) {
		this.resetListener = listener;
	}
}
