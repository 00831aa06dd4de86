/*
 * Shows and edits the alarm capture settings of the camera named by the "sn" extra: whether
 * capture is on, whether mail is sent, and the interval in minutes. When the view is created, it
 * borrows the activity's OK button and fetches the settings through ConnectManager in a background
 * task, then fills the widgets from the result. Row taps toggle the check boxes and a seek bar
 * dialog sets the interval, but these change only the screen. OK sends a new CaptureInfo built
 * from the widgets and, on success, keeps it as the cached server copy.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingAlarmCaptureFragment extends Fragment implements
		View.OnClickListener {

	private SettingActivity context;
	private LayoutInflater inflater;
	private View view;
	private View layout_setting_alarm_capture_open;
	private View layout_setting_alarm_capture_interval;
	private View layout_setting_alarm_capture_email;
	private CheckBox cb_setting_alarm_capture_open;
	private CheckBox cb_setting_alarm_capture_email;
	private TextView tv_setting_alarm_capture_interval;

	private ConnectManager manager;
	/**
	 * Device key from the launching intent, used for both the fetch and the save.
	 */
	private String sn;
	/**
	 * Interval in minutes as edited on screen; the seek bar maps 1 to 720 onto progress 0 to 719.
	 */
	private int interval;
	/**
	 * Last settings known to be on the device; this stays null until a fetch succeeds and is
	 * replaced after each successful save.
	 */
	private JNI.CaptureInfo serverInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		inflater = context.getLayoutInflater();
		manager = ConnectManager.getInstance();
		sn = context.getIntent().getStringExtra("sn");
		findView();
		setListen();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		view = inflater.inflate(R.layout.fragment_setting_alarm_capture, null);
		layout_setting_alarm_capture_open = view
				.findViewById(R.id.layout_setting_alarm_capture_open);
		layout_setting_alarm_capture_interval = view
				.findViewById(R.id.layout_setting_alarm_capture_interval);
		layout_setting_alarm_capture_email = view
				.findViewById(R.id.layout_setting_alarm_capture_email);
		cb_setting_alarm_capture_open = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_capture_open);
		cb_setting_alarm_capture_email = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_capture_email);
		tv_setting_alarm_capture_interval = (TextView) view
				.findViewById(R.id.tv_setting_alarm_capture_interval);
	}

	private void setListen() {
		layout_setting_alarm_capture_open.setOnClickListener(this);
		layout_setting_alarm_capture_interval.setOnClickListener(this);
		layout_setting_alarm_capture_email.setOnClickListener(this);
	}

	private void init() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				// Fetches only when nothing is cached, so recreating the view after a successful
				// fetch or save shows the cached values without another request.
				if (serverInfo == null) {
					serverInfo = manager.getCaptureInfo(sn);
				}
				return serverInfo != null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(serverInfo);
				}
				else {
					Toast.makeText(context,
							R.string.setting_getting_fail,
							Toast.LENGTH_LONG).show();
					// OK is hidden on failure because onClickOk needs serverInfo to copy the
					// channel.
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context.setOkButtonVisibility(View.VISIBLE);
		context.setOkButtonOnClickListener(this);
		init();
		return view;
	}

	@Override
	public void onDestroyView() {
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		// Hides and unbinds the shared OK button so it no longer calls into this fragment after
		// its view is gone.
		super.onDestroyView();
	}

	private void setDataToScreen(JNI.CaptureInfo info) {
		cb_setting_alarm_capture_open.setChecked(info.getOpen());
		cb_setting_alarm_capture_email.setChecked(info.getEmail());
		interval = info.getInterval();
		tv_setting_alarm_capture_interval.setText(interval + getString(R.string.setting_alarm_capture_interval_min));
	}

	@Override
	public void onClick(View v) {
		// The OK button belongs to the activity, so it is matched by id; the rows belong to this
		// view and are matched by reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		}
		else if (v == layout_setting_alarm_capture_open) {
			onClickOpen();
		}
		else if (v == layout_setting_alarm_capture_interval) {
			onClickinterval();
		}
		else if (v == layout_setting_alarm_capture_email) {
			onClickEmail();
		}
	}

	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				JNI.CaptureInfo info = new JNI.CaptureInfo();
				// The channel cannot be edited here, so it is copied from the fetched settings;
				// the other fields come from the screen.
				info.setChannel(serverInfo.getChannel());
				info.setOpen(cb_setting_alarm_capture_open.isChecked());
				info.setEmail(cb_setting_alarm_capture_email.isChecked());
				info.setInterval(interval);
				if (manager.setCaptureInfo(sn, info)) {
					// Caching the sent object means a later init shows exactly what was saved.
					serverInfo = info;
					return true;
				}
				else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(context,
							R.string.setting_ok, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context,
							R.string.setting_fail, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	private void onClickOpen() {
		// Toggles only the on-screen state; nothing is sent until OK.
		cb_setting_alarm_capture_open.setChecked(!cb_setting_alarm_capture_open
				.isChecked());
	}

	private void onClickinterval() {
		View view = inflater
				.inflate(R.layout.dialog_setting_alarm_capture, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_capture);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_capture_sb);
		seekBar.setMax(719);
		// Progress is the interval minus one; for example, 30 minutes sets progress 29, and the
		// maximum 719 means 720 minutes. SeekBar clamps any value outside 0 to 719.
		seekBar.setProgress(interval - 1);
		textView.setText(interval
				+ getString(R.string.setting_alarm_capture_interval_min));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The label below follows every step while dragging; the field changes only on OK.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Adds one back so the label shows minutes, with 1 at the far left.
				textView.setText((progress + 1)
						+ getString(R.string.setting_alarm_capture_interval_min));
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_capture_interval);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves the interval as it was.
				interval = (seekBar.getProgress() + 1);
				tv_setting_alarm_capture_interval.setText(interval
						+ getString(R.string.setting_alarm_capture_interval_min));
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void onClickEmail() {
		cb_setting_alarm_capture_email
				.setChecked(!cb_setting_alarm_capture_email.isChecked());
	}

}
