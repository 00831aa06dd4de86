/*
 * Shows and edits one device's event-detection alarm: detection on/off and whether it links to
 * e-mail and to alarm output, for the device named by the "sn" intent extra. onCreate inflates the
 * layout once and wires the three rows. Each onCreateView loads the record through
 * ConnectManager.getMotionInfo unless one is already cached, and setDataToScreen then sets the
 * checkboxes. Row taps only toggle checkboxes, and the activity's OK button sends a new
 * JNI.MotionInfo built from them via setMotionInfo.
 */
package com.velravik.ipcpad.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

/**
 * 监控项：EVENT 报警
 */
public class SettingAlarmMotionFragment extends Fragment implements
		View.OnClickListener {
	private SettingActivity context;
	private View view;
	private ConnectManager manager;
	/**
	 * Cached device record: it is null until a load succeeds, is replaced after each successful
	 * save, and supplies the channel for outgoing records.
	 */
	private JNI.MotionInfo serverInfo;

	/** 开启事件侦测 */
	private View layout_setting_alarm_motion_open;
	/** 联动邮件 */
	private View layout_setting_alarm_motion_email;
	/** 联动报警 */
	private View layout_setting_alarm_motion_alarm;

	/** 开启事件侦测 */
	private CheckBox cb_setting_alarm_motion_open;
	/** 联动邮件 */
	private CheckBox cb_setting_alarm_motion_email;
	/** 联动报警 */
	private CheckBox cb_setting_alarm_motion_alarm;
	
	/** 参数：设备唯一标识 */
	private String sn;
	
	/**
	 * findView must run before setListener, because setListener attaches this fragment to the rows
	 * that findView looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		manager=ConnectManager.getInstance();
		sn = context.getIntent().getStringExtra("sn");
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs on each display: it loads or reuses the record, then shows the activity's OK button and
	 * routes its clicks here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		context.setOkButtonVisibility(View.VISIBLE);
		context.setOkButtonOnClickListener(this);
		return view;
	}

	/**
	 * Hides and unhooks the shared OK button so that it stops reaching this fragment once the view
	 * is gone.
	 */
	@Override
	public void onDestroyView() {
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		super.onDestroyView();
	}

	private void findView() {
		view = context.getLayoutInflater().inflate(
				R.layout.fragment_setting_alarm_motion, null);
		layout_setting_alarm_motion_open = view
				.findViewById(R.id.layout_setting_alarm_motion_open);
		layout_setting_alarm_motion_email = view
				.findViewById(R.id.layout_setting_alarm_motion_email);
		layout_setting_alarm_motion_alarm = view
				.findViewById(R.id.layout_setting_alarm_motion_alarm);
		cb_setting_alarm_motion_open = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_motion_open);
		cb_setting_alarm_motion_email = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_motion_email);
		cb_setting_alarm_motion_alarm = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_motion_alarm);
	}

	private void setListener() {
		layout_setting_alarm_motion_open.setOnClickListener(this);
		layout_setting_alarm_motion_email.setOnClickListener(this);
		layout_setting_alarm_motion_alarm.setOnClickListener(this);
	}

	private void init() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The request is skipped when a record is cached, so returning to this screen
				// shows the last loaded or saved values.
				if(serverInfo==null){
					serverInfo=manager.getMotionInfo(sn);
				}
				return serverInfo != null;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					setDataToScreen(serverInfo);
				}else{
					Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_SHORT).show();
					// OK is hidden on failure because onClickOk reads the channel from serverInfo.
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private void setDataToScreen(JNI.MotionInfo info){
		cb_setting_alarm_motion_open.setChecked(info.getOpen());
		cb_setting_alarm_motion_email.setChecked(info.getEmail());
		cb_setting_alarm_motion_alarm.setChecked(info.getOutput());
	}

	@Override
	public void onClick(View v) {
		// The OK button belongs to the activity and is matched by id, while the rows are matched
		// by reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == layout_setting_alarm_motion_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_motion_email) {
			onClickEmail();
		} else if (v == layout_setting_alarm_motion_alarm) {
			onClickAlarm();
		}
	}
	
	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// A new record is built from the checkbox states, and serverInfo is swapped only
				// after setMotionInfo succeeds, so a failed save keeps the earlier cache.
				JNI.MotionInfo info=new JNI.MotionInfo();
				info.setChannel(serverInfo.getChannel());
				info.setOpen(cb_setting_alarm_motion_open.isChecked());
				info.setEmail(cb_setting_alarm_motion_email.isChecked());
				info.setOutput(cb_setting_alarm_motion_alarm.isChecked());
				
				Boolean result;
				if(manager.setMotionInfo(sn, info)){
					result=true;
					serverInfo=info;
				}else{
					result=false;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Tapping anywhere on a row flips its checkbox; the email and alarm rows work the same way.
	 */
	private void onClickOpen(){
		cb_setting_alarm_motion_open.setChecked(!cb_setting_alarm_motion_open.isChecked());
	}
	
	private void onClickEmail(){
		cb_setting_alarm_motion_email.setChecked(!cb_setting_alarm_motion_email.isChecked());
	}
	
	private void onClickAlarm(){
		cb_setting_alarm_motion_alarm.setChecked(!cb_setting_alarm_motion_alarm.isChecked());
	}
}
