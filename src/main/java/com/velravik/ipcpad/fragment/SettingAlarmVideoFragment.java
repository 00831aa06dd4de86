/*
 * Shows and edits one camera's alarm video settings, an on/off flag and a pack time, inside
 * SettingActivity, and borrows its title bar OK button while the view exists. onCreate builds the
 * view once. Each onCreateView loads the camera's JNI.VideoInfo in the background, using the "sn"
 * intent extra, unless a copy is already cached, then fills the check box and pack label. The row
 * tap and the seek-bar dialog change only the screen and the pack field. OK sends a new VideoInfo
 * built from them and caches it if the camera accepts it.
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

public class SettingAlarmVideoFragment extends Fragment implements
		View.OnClickListener {

	private View view;
	private LayoutInflater inflater;
	private CheckBox cb_setting_alarm_video_open;
	private View layout_setting_alarm_video_open,
			layout_setting_alarm_video_pack;
	private TextView tv_setting_alarm_video_pack;

	/**
	 * Pack time shown on screen and sent on save; set from the loaded info and from the dialog's
	 * OK, never from dragging alone.
	 */
	private int pack;

	private ConnectManager manager;
	private String sn;

	/**
	 * Cached camera values, fetched only when null and replaced after each successful save, so a
	 * view shown again reuses them.
	 */
	private JNI.VideoInfo videoInfo;

	private SettingActivity context;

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

		view = inflater.inflate(R.layout.fragment_setting_alarm_video, null);

		layout_setting_alarm_video_open = view
				.findViewById(R.id.layout_setting_alarm_video_open);

		layout_setting_alarm_video_pack = view
				.findViewById(R.id.layout_setting_alarm_video_pack);

		cb_setting_alarm_video_open = (CheckBox) view
				.findViewById(R.id.cb_setting_alarm_video_open);

		tv_setting_alarm_video_pack = (TextView) view
				.findViewById(R.id.tv_setting_alarm_video_pack);
	}

	private void setListen() {
		layout_setting_alarm_video_open.setOnClickListener(this);
		layout_setting_alarm_video_pack.setOnClickListener(this);
	}

	private void init() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				if (videoInfo == null) {
					videoInfo = manager.getVideoInfo(sn);
				}

				return videoInfo != null ? true : false;
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(videoInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_LONG).show();
					// After a failed load the OK button is hidden, so no save can run without the
					// channel from videoInfo.
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}

		}.execute();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The load starts before OK is shown, but its result arrives later on the UI thread, so
		// the button is visible until a failed load hides it.
		init();

		context.setOkButtonOnClickListener(this);
		context.setOkButtonVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onDestroyView() {
		context.setOkButtonOnClickListener(null);
		context.setOkButtonVisibility(View.INVISIBLE);
		super.onDestroyView();
	}

	private void setDataToScreen(JNI.VideoInfo info) {
		cb_setting_alarm_video_open.setChecked(info.getOpen());
		pack = info.getPackTime();
		tv_setting_alarm_video_pack.setText(pack + getString(R.string.setting_alarm_video_pack_min));

	}

	@Override
	public void onClick(View v) {
		// OK lives in the activity's title bar, so it is matched by id; the two rows are matched
		// by reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == layout_setting_alarm_video_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_video_pack) {
			onClickpack();
		}
	}

	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				JNI.VideoInfo info = new JNI.VideoInfo();
				// The channel comes from the loaded copy, so saving depends on an earlier
				// successful load; open and pack come from the current screen state.
				info.setChannel(videoInfo.getChannel());
				info.setOpen(cb_setting_alarm_video_open.isChecked());
				info.setPackTime(pack);

				if (manager.setVideoInfo(sn, info)) {
					// The cache changes only when the camera accepts the values; a failed save
					// leaves the screen edits in place for another try.
					videoInfo = info;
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

	private void onClickOpen() {
		cb_setting_alarm_video_open.setChecked(!cb_setting_alarm_video_open
				.isChecked());
	}

	private void onClickpack() {
		// A fresh dialog layout is inflated on each tap, so the seek bar always starts from the
		// current pack and not from an earlier drag; this local view shadows the fragment's view
		// field.
		View view = inflater.inflate(R.layout.dialog_setting_alarm_video, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_video);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_video_sb);

		// seek bar progress is the pack time minus one
		seekBar.setMax(720);
		// With max 720 the bar covers pack times 1 to 721; e.g. pack 30 puts the thumb at 29.
		seekBar.setProgress(pack - 1);
		textView.setText(pack + getString(R.string.setting_alarm_video_pack_min));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// pack is updated only when the dialog's OK is pressed; Cancel keeps it.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label previews the value the dialog's OK would store, e.g. progress 59 shows
				// 60.
				textView.setText((progress + 1)
						+ getString(R.string.setting_alarm_video_pack_min));
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_video_pack);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Adds back the one removed when the bar was set, so progress 0 gives the
						// smallest pack of 1.
						pack = seekBar.getProgress() + 1;
						tv_setting_alarm_video_pack.setText(pack
								+ getString(R.string.setting_alarm_video_pack_min));
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

}
