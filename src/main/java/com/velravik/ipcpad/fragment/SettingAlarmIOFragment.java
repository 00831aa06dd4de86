/*
 * Shows and edits one device's switch-input alarm settings, for the device named by the "sn"
 * intent extra. These cover input on/off, alarm level, e-mail, capture, alarm-output and PTZ
 * linkage, output on/off, output state and output interval. The layout is inflated once in
 * onCreate and reused, and each onCreateView starts a background load through
 * ConnectManager.getIOInfo. setDataToScreen then copies the loaded record into the checkboxes and
 * into the level, status, ptz and interval fields. Row taps toggle a checkbox or open a picker
 * dialog that changes only the local field and its label, and the activity's shared OK button
 * builds a new JNI.IOInfo from the screen and sends it with setIOInfo.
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

/**
 * 监控项：传感器报警设置
 */
public class SettingAlarmIOFragment extends Fragment implements View.OnClickListener {
	/**
	 * The host activity is cast to SettingActivity because the fragment drives that activity's OK
	 * button, so it can only be attached to a SettingActivity.
	 */
	private SettingActivity context;
	/**
	 * Root view inflated once in findView and returned from every onCreateView call, so its
	 * widgets keep their state when the view is shown again.
	 */
	private View view;
	/** 参数：设备唯一标识 */
	private String sn;

	/**
	 * Taken from the activity in onCreate, since findView and the dialog methods inflate layouts
	 * outside onCreateView.
	 */
	private LayoutInflater inflater;

	/** 连接管理 */
	private ConnectManager manager;

	/** 开关量输入 */
	private CheckBox cb_setting_alarm_io_open_input;
	/** 报警电平 */
	private TextView tv_setting_alarm_io_level;
	/** 联动电子邮件 */
	private CheckBox cb_setting_alarm_io_link_mail;
	/** 联动抓拍 */
	private CheckBox cb_setting_alarm_io_capture;
	/** 联动报警输出 */
	private CheckBox cb_setting_alarm_io_link_output;
	/** 联动PTZ */
	private TextView tv_setting_alarm_io_PTZ;
	/** 开关量输出 */
	private CheckBox cb_setting_alarm_io_open_output;
	/** 输出状态 */
	private TextView tv_setting_alarm_io_status;
	/** 输出间隔 */
	private TextView tv_setting_setting_alarm_io_interval;

	/** 开关量输入 */
	private View layout_setting_alarm_io_open_input;
	/** 报警电平 */
	private View layout_setting_alarm_io_level;
	/** 联动电子邮件 */
	private View layout_setting_alarm_io_link_mail;
	/** 联动抓拍 */
	private View layout_setting_alarm_io_capture;
	/** 联动报警输出 */
	private View layout_setting_alarm_io_link_output;
	/** 联动PTZ */
	private View layout_setting_alarm_io_PTZ;
	/** 开关量输出 */
	private View layout_setting_alarm_io_open_output;
	/** 输出状态 */
	private View layout_setting_alarm_io_status;
	/** 输出间隔 */
	private View layout_setting_alarm_io_interval;

	/**
	 * Labels indexed by the device value: index 0 is the low or closed label and index 1 the high
	 * or open label; they are built in init because getString needs the fragment to be attached.
	 */
	private String[] levelItems;
	private String[] statusItems;

	/**
	 * Last record read from or written to the device; it stays null until the first load succeeds,
	 * and its channel is copied into each outgoing record.
	 */
	private JNI.IOInfo serverInfo;

	/** 报警电平 */
	private int level;
	/** 联动PTZ */
	private int ptz;
	/** 输出状态 */
	private int status;
	/** 输出间隔 */
	private int interval;

	/**
	 * Views are found and wired here rather than in onCreateView, and findView must run before
	 * setListener because setListener registers this fragment on the rows that findView looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		inflater = context.getLayoutInflater();
		sn = context.getIntent().getStringExtra("sn");
		manager = ConnectManager.getInstance();
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		view = inflater.inflate(R.layout.fragment_setting_alarm_io, null);

		layout_setting_alarm_io_open_input = view
				.findViewById(R.id.layout_setting_alarm_io_open_input);
		layout_setting_alarm_io_level = view
				.findViewById(R.id.layout_setting_alarm_io_level);
		layout_setting_alarm_io_link_mail = view
				.findViewById(R.id.layout_setting_alarm_io_link_mail);
		layout_setting_alarm_io_capture = view
				.findViewById(R.id.layout_setting_alarm_io_capture);
		layout_setting_alarm_io_link_output = view
				.findViewById(R.id.layout_setting_alarm_io_link_output);
		layout_setting_alarm_io_PTZ = view
				.findViewById(R.id.layout_setting_alarm_io_PTZ);
		layout_setting_alarm_io_open_output = view
				.findViewById(R.id.layout_setting_alarm_io_open_output);
		layout_setting_alarm_io_status = view
				.findViewById(R.id.layout_setting_alarm_io_status);
		layout_setting_alarm_io_interval = view
				.findViewById(R.id.layout_setting_alarm_io_interval);

		cb_setting_alarm_io_open_input = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_io_open_input);
		cb_setting_alarm_io_link_mail = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_io_link_mail);
		cb_setting_alarm_io_capture = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_io_capture);
		cb_setting_alarm_io_link_output = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_io_link_output);
		cb_setting_alarm_io_open_output = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_io_open_output);

		tv_setting_alarm_io_level = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_level);
		tv_setting_alarm_io_PTZ = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_PTZ);
		tv_setting_alarm_io_status = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_status);
		tv_setting_setting_alarm_io_interval = (TextView) view
				.findViewById(R.id.tv_setting_setting_alarm_io_interval);

	}

	private void setListener() {
		layout_setting_alarm_io_open_input.setOnClickListener(this);
		layout_setting_alarm_io_level.setOnClickListener(this);
		layout_setting_alarm_io_link_mail.setOnClickListener(this);
		layout_setting_alarm_io_capture.setOnClickListener(this);
		layout_setting_alarm_io_link_output.setOnClickListener(this);
		layout_setting_alarm_io_PTZ.setOnClickListener(this);
		layout_setting_alarm_io_open_output.setOnClickListener(this);
		layout_setting_alarm_io_status.setOnClickListener(this);
		layout_setting_alarm_io_interval.setOnClickListener(this);
	}

	/**
	 * Builds the two label arrays before starting the load, because setDataToScreen indexes into
	 * them when the load finishes.
	 */
	private void init() {
		levelItems = new String[] {
				getString(R.string.setting_alarm_io_level_low),
				getString(R.string.setting_alarm_io_level_hight) };
		statusItems = new String[] {
				getString(R.string.setting_alarm_io_status_close),
				getString(R.string.setting_alarm_io_status_open) };
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The device is only asked when nothing is cached; after a successful save
				// serverInfo holds the record just sent, so reopening the screen shows those
				// values without a new request.
				if (serverInfo == null) {
					serverInfo = manager.getIOInfo(sn);
				}
				return serverInfo != null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure the OK button is hidden, since onClickOk reads the channel number
				// from serverInfo.
				if (result) {
					setDataToScreen(serverInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_LONG).show();
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Runs each time the view is shown: it loads or reuses the record, then shows the activity's
	 * OK button and routes its clicks to onClick.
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
	 * Hides the shared OK button and detaches its listener so that taps made after this screen is
	 * gone no longer reach this fragment.
	 */
	@Override
	public void onDestroyView() {
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		super.onDestroyView();
	}

	/**
	 * level and status index the two-entry label arrays, so the device must report 0 or 1 for
	 * them; these values also seed the pending fields that onClickOk sends back.
	 */
	private void setDataToScreen(JNI.IOInfo info) {
		cb_setting_alarm_io_open_input.setChecked(info.getOpenInput());
		cb_setting_alarm_io_link_mail.setChecked(info.getLinkEmail());
		cb_setting_alarm_io_capture.setChecked(info.getLinkPic());
		cb_setting_alarm_io_link_output.setChecked(info.getLinkAlarm());
		cb_setting_alarm_io_open_output.setChecked(info.getOpenOutput());

		level = info.getLevel();
		tv_setting_alarm_io_level.setText(levelItems[level]);

		status = info.getPutType();
		tv_setting_alarm_io_status.setText(statusItems[status]);

		ptz = info.getLinkPTZ();
		tv_setting_alarm_io_PTZ.setText(ptz + "");

		interval = info.getPutTime();
		tv_setting_setting_alarm_io_interval.setText(interval + getString(R.string.setting_alarm_io_interval_sec));
	}

	@Override
	public void onClick(View v) {
		// The OK button belongs to the activity, so it is matched by id, while the rows are
		// matched by reference to the views found in findView.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == layout_setting_alarm_io_open_input) {
			onClickOpenInput();
		} else if (v == layout_setting_alarm_io_level) {
			onClickLevel();
		} else if (v == layout_setting_alarm_io_link_mail) {
			onClickLinkMail();
		} else if (v == layout_setting_alarm_io_capture) {
			onClickCapture();
		} else if (v == layout_setting_alarm_io_link_output) {
			onClickLinkOutput();
		} else if (v == layout_setting_alarm_io_PTZ) {
			onClickPTZ();
		} else if (v == layout_setting_alarm_io_open_output) {
			onClickOpenOutput();
		} else if (v == layout_setting_alarm_io_status) {
			onClickStatus();
		} else if (v == layout_setting_alarm_io_interval) {
			onClickInterval();
		}
	}

	/**
	 * Builds a fresh record from the pending fields and checkbox states instead of editing
	 * serverInfo, and replaces serverInfo only when setIOInfo reports success, so a failed save
	 * leaves the cache as it was loaded.
	 */
	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				JNI.IOInfo info = new JNI.IOInfo();
				info.setChannel(serverInfo.getChannel());
				
				info.setLevel(level);
				info.setLinkPTZ(ptz);
				info.setPutTime(interval);
				info.setPutType(status);
				   
				info.setLinkAlarm(cb_setting_alarm_io_link_output.isChecked());
				info.setLinkEmail(cb_setting_alarm_io_link_mail.isChecked());
				info.setLinkPic(cb_setting_alarm_io_capture.isChecked());
				info.setOpenInput(cb_setting_alarm_io_open_input.isChecked());
				info.setOpenOutput(cb_setting_alarm_io_open_output.isChecked());
				
				Boolean result;
				if (manager.setIOInfo(sn, info)) {
					result = true;
					serverInfo = info;
				} else {
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, R.string.setting_fail,
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Tapping anywhere on the row flips its checkbox; the mail, capture, link-output and
	 * open-output rows work the same way.
	 */
	private void onClickOpenInput() {
		cb_setting_alarm_io_open_input
				.setChecked(!cb_setting_alarm_io_open_input.isChecked());
	}

	private void onClickLevel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_level);
		// which is the tapped item's position, 0 for low and 1 for high, and matches the index
		// that setDataToScreen uses.
		builder.setItems(levelItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				level = which;
				tv_setting_alarm_io_level.setText(levelItems[which]);
			}
		}).show();
	}

	private void onClickLinkMail() {
		cb_setting_alarm_io_link_mail
				.setChecked(!cb_setting_alarm_io_link_mail.isChecked());
	}

	private void onClickCapture() {
		cb_setting_alarm_io_capture
				.setChecked(!cb_setting_alarm_io_capture.isChecked());
	}

	private void onClickLinkOutput() {
		cb_setting_alarm_io_link_output
				.setChecked(!cb_setting_alarm_io_link_output.isChecked());
	}

	/**
	 * Edits ptz in a slider dialog with a range of 0 to 15; the label in the dialog follows the
	 * slider, but the field and the on-screen value change only on OK.
	 */
	private void onClickPTZ() {
		View view = inflater.inflate(R.layout.dialog_setting_alarm_io_ptz, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_io_ptz);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_ptz_sb);
		seekBar.setMax(15);
		seekBar.setProgress(ptz);
		textView.setText(ptz + "");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// ptz is written when OK is pressed; Cancel leaves it as it was.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "");
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_PTZ);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ptz = seekBar.getProgress();
						tv_setting_alarm_io_PTZ.setText(ptz + "");
					}
				});
		// A null listener just dismisses the dialog, so ptz keeps its previous value.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void onClickOpenOutput() {
		cb_setting_alarm_io_open_output
				.setChecked(!cb_setting_alarm_io_open_output.isChecked());
	}

	/**
	 * Uses the same list-dialog pattern as onClickLevel, where 0 is closed and 1 is open.
	 */
	private void onClickStatus() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_status);
		builder.setItems(statusItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				status = which;
				tv_setting_alarm_io_status.setText(statusItems[which]);
			}
		}).show();
	}

	private void onClickInterval() {
		View view = inflater.inflate(R.layout.dialog_setting_alarm_io_interval,
				null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_io_interval);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_interval_sb);
		// seek bar range 0..719 maps to an interval of 1..720
		seekBar.setMax(719);
		// The value is shifted down by one to fit the slider: for example, an interval of 30 gives
		// progress 29, and the OK handler turns 29 + 1 back into 30.
		seekBar.setProgress(interval - 1);
		textView.setText(interval + " " + getString(R.string.setting_alarm_io_interval_sec));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// As with ptz, interval is written when OK is pressed.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText((progress + 1)
						+ getString(R.string.setting_alarm_io_interval_sec));
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_interval);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Converting back from the slider position keeps every interval chosen
						// here between 1 and 720.
						interval = seekBar.getProgress() + 1;
						tv_setting_setting_alarm_io_interval.setText(interval
								+ getString(R.string.setting_alarm_io_interval_sec));
					}
				});
		// Cancel closes the dialog without touching interval or its label.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
