/*
 * Shows and edits one camera's sound-alarm settings inside SettingActivity, and borrows that
 * activity's title bar OK button while its view exists. onCreate builds and wires the view once.
 * Each onCreateView then loads the camera's JNI.SoundInfo in the background, using the "sn" intent
 * extra, and copies it into three check boxes and a sensitivity label. Row taps and the
 * sensitivity dialog change only the screen and the sensitivity field. Nothing reaches the camera
 * until OK, which sends a fresh SoundInfo built from the screen state and, on success, keeps it as
 * the cached copy.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingAlarmSoundFragment extends Fragment implements
		View.OnClickListener {

	private View view;
	private LayoutInflater inflater;
	private CheckBox cb_setting_alarm_sound_open, cb_setting_alarm_sound_email,
			cb_setting_alarm_sound_alarm;
	private View layout_setting_alarm_sound_open,
			layout_setting_alarm_sound_sensitivity,
			layout_setting_alarm_sound_email, layout_setting_alarm_sound_alarm;
	private TextView tv_setting_alarm_sound_sensitivity;

	private ConnectManager manager;
	private String sn;

	/**
	 * Last values known to match the camera: set by the first successful load and replaced after
	 * each successful save, so showing the view again uses it without asking the camera.
	 */
	private JNI.SoundInfo serverInfo;
	/**
	 * Index into items for the chosen sensitivity, sent unchanged on save; it is kept here rather
	 * than read back from the label text.
	 */
	private int sensitivity;
	/**
	 * Six labels whose positions are the sensitivity codes 0 to 5, so a loaded sensitivity must
	 * fall in that range to be shown.
	 */
	private String[] items;

	private SettingActivity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		inflater = context.getLayoutInflater();

		manager = ConnectManager.getInstance();
		sn = context.getIntent().getStringExtra("sn");

		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		// The view is built once here and every onCreateView returns the same instance, so the
		// fields and listeners set now stay valid when the view is shown again.
		view = inflater.inflate(R.layout.fragment_setting_alarm_sound, null);
		layout_setting_alarm_sound_open = view
				.findViewById(R.id.layout_setting_alarm_sound_open);
		layout_setting_alarm_sound_sensitivity = view
				.findViewById(R.id.layout_setting_alarm_sound_sensitivity);
		layout_setting_alarm_sound_email = view
				.findViewById(R.id.layout_setting_alarm_sound_email);
		layout_setting_alarm_sound_alarm = view
				.findViewById(R.id.layout_setting_alarm_sound_alarm);

		cb_setting_alarm_sound_open = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_sound_open);
		cb_setting_alarm_sound_email = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_sound_email);
		cb_setting_alarm_sound_alarm = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_sound_alarm);

		tv_setting_alarm_sound_sensitivity = (TextView) view
				.findViewById(R.id.tv_setting_alarm_sound_sensitivity);
	}

	private void setListener() {
		layout_setting_alarm_sound_open.setOnClickListener(this);
		layout_setting_alarm_sound_sensitivity.setOnClickListener(this);
		layout_setting_alarm_sound_email.setOnClickListener(this);
		layout_setting_alarm_sound_alarm.setOnClickListener(this);
	}

	private void init() {
		items = new String[] {
				getString(R.string.setting_alarm_sound_sensitivity_none),
				getString(R.string.setting_alarm_sound_sensitivity_lowest),
				getString(R.string.setting_alarm_sound_sensitivity_low),
				getString(R.string.setting_alarm_sound_sensitivity_general),
				getString(R.string.setting_alarm_sound_sensitivity_height),
				getString(R.string.setting_alarm_sound_sensitivity_auto) };
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				// A cached copy from an earlier load or save is reused, so only the first showing
				// of the view contacts the camera.
				if (serverInfo == null) {
					serverInfo = manager.getSoundInfo(sn);
				}
				return serverInfo != null ? true : false;
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(serverInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_LONG).show();
					// Hiding OK after a failed load keeps the save path, which reads the channel
					// from serverInfo, out of reach.
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}

		}.execute();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The OK button belongs to the activity, so each showing claims it and onDestroyView
		// releases it; its clicks arrive through this fragment's onClick.
		context.setOkButtonVisibility(View.VISIBLE);
		context.setOkButtonOnClickListener(this);
		init();
		return view;
	}

	@Override
	public void onDestroyView() {
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		super.onDestroyView();
	}

	private void setDataToScreen(JNI.SoundInfo soundInfo) {
		cb_setting_alarm_sound_open.setChecked(soundInfo.getOpen());
		cb_setting_alarm_sound_email.setChecked(soundInfo.getEmail());
		cb_setting_alarm_sound_alarm.setChecked(soundInfo.getOutput());

		// getSensitivity is used directly as an index, e.g. 3 shows the "general" label; the value
		// is also stored so that saving without opening the dialog resends it.
		tv_setting_alarm_sound_sensitivity.setText(items[soundInfo
				.getSensitivity()]);
		sensitivity = soundInfo.getSensitivity();
	}

	@Override
	public void onClick(View v) {
		// The OK button is matched by id because it is not in this fragment's view, while the rows
		// are matched by reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == layout_setting_alarm_sound_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_sound_sensitivity) {
			onClickSensitivity();
		} else if (v == layout_setting_alarm_sound_email) {
			onClickEmail();
		} else if (v == layout_setting_alarm_sound_alarm) {
			onClickAlarm();
		}
	}

	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				JNI.SoundInfo info = new JNI.SoundInfo();
				// The channel is copied from the loaded info, so this depends on a successful
				// load; the other fields come from the screen at the moment of saving.
				info.setChannel(serverInfo.getChannel());
				info.setOpen(cb_setting_alarm_sound_open.isChecked());
				info.setEmail(cb_setting_alarm_sound_email.isChecked());
				info.setOutput(cb_setting_alarm_sound_alarm.isChecked());
				info.setSensitivity(sensitivity);
				if (manager.setSoundInfo(sn, info)) {
					// Only a confirmed save replaces the cache; on failure the screen keeps the
					// unsaved edits while serverInfo keeps the camera's last values.
					serverInfo = info;
					return true;
				} else {
					return false;
				}
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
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

	/**
	 * Tapping anywhere on the row flips its check box; the change stays local until OK.
	 */
	private void onClickOpen() {
		cb_setting_alarm_sound_open.setChecked(!cb_setting_alarm_sound_open
				.isChecked());
	}

	private void onClickSensitivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_sound_sensitivity);

		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped entry's position in items, e.g. the third entry
						// gives sensitivity 2.
						sensitivity = which;
						tv_setting_alarm_sound_sensitivity.setText(items[which]);
					}
				}).show();
	}

	private void onClickEmail() {
		cb_setting_alarm_sound_email.setChecked(!cb_setting_alarm_sound_email
				.isChecked());
	}

	private void onClickAlarm() {
		cb_setting_alarm_sound_alarm.setChecked(!cb_setting_alarm_sound_alarm
				.isChecked());

	}

}
