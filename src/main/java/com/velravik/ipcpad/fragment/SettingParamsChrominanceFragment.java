/*
 * Lets the user view and change four colour values of the camera named by the "sn" intent extra.
 * onCreate inflates the layout once and attaches row listeners, and onCreateView returns that same
 * view after init shows the host activity's OK and reset buttons and loads the current values in
 * the background through ConnectManager.getVideoColor. The four int fields are the working copy:
 * loading fills them, each row's seek-bar dialog and reset change them, and OK sends them with
 * setVideoColor. On success, OK also copies them into the cached videoColor. onDestroyView hides
 * the activity buttons and clears their listeners.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingParamsChrominanceFragment extends Fragment implements View.OnClickListener{

	/**
	 * Upper end of every dialog seek bar; with SeekBar's minimum of 0, any value picked in a
	 * dialog lies in 0..100.
	 */
	private final int MAX_SETTING = 100;
	/**
	 * Value that reset writes into all four fields.
	 */
	private final int DEFAULT_SETTING = 50;
	
	/**
	 * These four ints hold the edited values. setDataToScreen fills them, the dialogs and reset
	 * change them, and the OK task reads them.
	 */
	private int brightness;//亮度
	private int contrast;//对比度
	private int saturation;//饱和度
	private int hue;//色调
	
	private ConnectManager manager;
	private SettingActivity context;
	private String sn;
	
	/**
	 * Cache of the values last loaded from or accepted by the device. It stays null until the
	 * first successful load, and later loads skip the device call while it is set.
	 */
	private JNI.VideoColor videoColor;
	
	private LayoutInflater inflater;
	
	private View view;
	private View layout_setting_chrominance_brightness;
	private View layout_setting_chrominance_contrast;
	private View layout_setting_chrominance_saturation;
	private View layout_setting_chrominance_hue;
	
	private TextView tv_setting_chrominance_brightness;
	private TextView tv_setting_chrominance_contrast;
	private TextView tv_setting_chrominance_saturation;
	private TextView tv_setting_chrominance_hue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast requires the host to be a SettingActivity, whose title OK and reset buttons
		// this fragment drives.
		context = (SettingActivity) getActivity();
		inflater = context.getLayoutInflater();
		manager = ConnectManager.getInstance();
		sn = context.getIntent().getStringExtra("sn");
		
		// findView must run before setListener, because the listeners attach to the rows it finds.
		// The view is built here rather than in onCreateView, so every onCreateView hands back the
		// same view object.
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs on every onCreateView, so the buttons are shown again and the load task restarts.
		// The load reuses videoColor once it has been fetched.
		init();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Detaches this fragment from the activity-owned buttons, so they no longer call onClick
		// here after the view is gone.
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		context.setResetButtonVisibility(View.INVISIBLE);
		context.setResetButtonOnClickListener(null);
		super.onDestroyView();
	}
	
	private void findView(){
		view = inflater.inflate(R.layout.activity_setting_chrominance, null);
		layout_setting_chrominance_brightness = view.findViewById(R.id.layout_setting_chrominance_brightness);
		layout_setting_chrominance_contrast = view.findViewById(R.id.layout_setting_chrominance_contrast);
		layout_setting_chrominance_saturation = view.findViewById(R.id.layout_setting_chrominance_saturation);
		layout_setting_chrominance_hue = view.findViewById(R.id.layout_setting_chrominance_hue);
		
		tv_setting_chrominance_brightness = (TextView) view.findViewById(R.id.tv_setting_chrominance_brightness);
		tv_setting_chrominance_contrast = (TextView) view.findViewById(R.id.tv_setting_chrominance_contrast);
		tv_setting_chrominance_saturation = (TextView) view.findViewById(R.id.tv_setting_chrominance_saturation);
		tv_setting_chrominance_hue = (TextView) view.findViewById(R.id.tv_setting_chrominance_hue);
	}
	
	private void setListener(){
		layout_setting_chrominance_brightness.setOnClickListener(this);
		layout_setting_chrominance_contrast.setOnClickListener(this);
		layout_setting_chrominance_saturation.setOnClickListener(this);
		layout_setting_chrominance_hue.setOnClickListener(this);
	}
	
	private void init(){
		context.setOkButtonVisibility(View.VISIBLE);
		context.setOkButtonOnClickListener(this);
		context.setResetButtonVisibility(View.VISIBLE);
		context.setResetButtonOnClickListener(this);
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_getting_now){

			@Override
			protected Boolean doInBackground(Void... arg0) {
				// Only the first successful load queries the device; a re-created view reuses the
				// cached values and drops any unsent edits.
				if(videoColor == null){
					videoColor = manager.getVideoColor(sn);
				}
				return videoColor!=null?true:false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					setDataToScreen(videoColor);
				}else{
					Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_LONG).show();
					// With nothing loaded, OK and reset are hidden. The fields stay at 0 and are
					// not offered for sending.
					context.setOkButtonVisibility(View.INVISIBLE);
					context.setResetButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	/**
	 * Copies the device values into the working fields and shows each as decimal text in its row.
	 */
	private void setDataToScreen(JNI.VideoColor videoColor){
		brightness = videoColor.brightness;
		contrast = videoColor.contrast;
		saturation = videoColor.saturation;
		hue = videoColor.hue;
		
		tv_setting_chrominance_brightness.setText(brightness+"");
		tv_setting_chrominance_contrast.setText(contrast+"");
		tv_setting_chrominance_saturation.setText(saturation+"");
		tv_setting_chrominance_hue.setText(hue+"");
	}
	
	@Override
	public void onClick(View v) {
		// Rows belong to this fragment's view and are matched by identity. The OK and reset
		// buttons belong to the activity, so they are matched by id.
		if(v == layout_setting_chrominance_brightness){
			onClickBrightness();
		}else if(v == layout_setting_chrominance_contrast){
			onClickContrast();
		}else if(v == layout_setting_chrominance_saturation){
			onClickSaturation();
		}else if(v == layout_setting_chrominance_hue){
			onClickHue();
		}else if(v.getId() == R.id.bt_setting_title_ok){
			onClickOk();
		}else if(v.getId() == R.id.bt_setting_title_reset){
			onClickReset();
		}
	}

	/**
	 * Sends the working fields as they stand, including unsaved reset or dialog changes, not the
	 * cached videoColor.
	 */
	private void onClickOk(){
		
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_setting_now){

			@Override
			protected Boolean doInBackground(Void... arg0) {
				// A new object is sent, so videoColor is only changed after the device reports
				// success.
				JNI.VideoColor color = new JNI.VideoColor();
				color.brightness = brightness;
				color.contrast = contrast;
				color.hue = hue;
				color.saturation = saturation;
				return manager.setVideoColor(sn, color);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// Updates the cache only on success. If the view is rebuilt, init shows the
					// values the device accepted.
					videoColor.brightness = brightness;
					videoColor.contrast = contrast;
					videoColor.saturation = saturation;
					videoColor.hue = hue;
					Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	/**
	 * Changes only the local fields and labels; nothing reaches the device until OK is pressed.
	 */
	private void onClickReset(){
		brightness = DEFAULT_SETTING;
		contrast = DEFAULT_SETTING;
		saturation = DEFAULT_SETTING;
		hue = DEFAULT_SETTING;
		tv_setting_chrominance_brightness.setText(brightness+"");
		tv_setting_chrominance_contrast.setText(contrast+"");
		tv_setting_chrominance_saturation.setText(saturation+"");
		tv_setting_chrominance_hue.setText(hue+"");
	}
	
	/**
	 * Opens a buttonless dialog whose seek bar starts at the current brightness. For example, from
	 * 50, dragging to 73 updates the dialog label on every step. The field and the row text become
	 * 73 only when the finger lifts in onStopTrackingTouch. Closing the dialog keeps whatever was
	 * last committed.
	 */
	private void onClickBrightness(){
		View view = inflater.inflate(R.layout.dialog_setting_chrominance, null);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_dialog_setting_chrominance);
		final TextView textView = (TextView) view.findViewById(R.id.tv_dialog_setting_chrominance);
		
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(brightness);
		textView.setText(brightness+"");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				brightness = sb.getProgress();
				tv_setting_chrominance_brightness.setText(brightness+"");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				textView.setText(progress+"");
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_parameters_chrominance_brightness);
		builder.setView(view);
		builder.show();
	}
	
	/**
	 * Same dialog pattern as brightness, bound to the contrast field and row.
	 */
	private void onClickContrast(){
		View view = inflater.inflate(R.layout.dialog_setting_chrominance, null);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_dialog_setting_chrominance);
		final TextView textView = (TextView) view.findViewById(R.id.tv_dialog_setting_chrominance);
		
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(contrast);
		textView.setText(contrast+"");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				contrast = sb.getProgress();
				tv_setting_chrominance_contrast.setText(contrast+"");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				textView.setText(progress+"");
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_parameters_chrominance_contrast);
		builder.setView(view);
		builder.show();
	}
	
	/**
	 * Same dialog pattern as brightness, bound to the saturation field and row.
	 */
	private void onClickSaturation(){
		View view = inflater.inflate(R.layout.dialog_setting_chrominance, null);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_dialog_setting_chrominance);
		final TextView textView = (TextView) view.findViewById(R.id.tv_dialog_setting_chrominance);
		
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(saturation);
		textView.setText(saturation+"");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				saturation = sb.getProgress();
				tv_setting_chrominance_saturation.setText(saturation+"");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				textView.setText(progress+"");
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_parameters_chrominance_saturation);
		builder.setView(view);
		builder.show();
	}
	
	/**
	 * Same dialog pattern as brightness, bound to the hue field and row.
	 */
	private void onClickHue(){
		View view = inflater.inflate(R.layout.dialog_setting_chrominance, null);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_dialog_setting_chrominance);
		final TextView textView = (TextView) view.findViewById(R.id.tv_dialog_setting_chrominance);
		
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(hue);
		textView.setText(hue+"");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				hue = sb.getProgress();
				tv_setting_chrominance_hue.setText(hue+"");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				textView.setText(progress+"");
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_parameters_chrominance_hue);
		builder.setView(view);
		builder.show();
	}
}
