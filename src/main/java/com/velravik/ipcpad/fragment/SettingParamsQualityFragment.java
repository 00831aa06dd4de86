/*
 * Lets the user pick one of six video quality levels for the Camera object that ConnectManager
 * returns for the activity's "sn" extra. Unlike the orientation and scene screens, it makes no
 * ConnectManager request beyond getCamera and runs no background task. init reads the level from
 * the Camera and checks the matching radio button. OK writes the chosen level back with
 * setVideoQuality and shows the success toast. onCreate builds and wires the view once.
 * onCreateView and onDestroyView hand SettingActivity's title OK button to this fragment and take
 * it back, and onStart reruns init every time the fragment starts.
 */
package com.velravik.ipcpad.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;

public class SettingParamsQualityFragment extends Fragment implements
		View.OnClickListener {

	private SettingActivity context;
	private View view;
	private View layout_setting_parameters_quality_lowest;
	private View layout_setting_parameters_quality_low;
	private View layout_setting_parameters_quality_middle;
	private View layout_setting_parameters_quality_hight;
	private View layout_setting_parameters_quality_highest;
	private View layout_setting_parameters_quality_auto;

	private RadioGroup rg_setting_parameters_quality;

	private ConnectManager manager;
	/**
	 * Looked up once in onCreate. init and onClickOk both dereference it, so they need getCamera
	 * to have returned a Camera for this serial.
	 */
	private Camera camera;
	/**
	 * Working copy of the level: filled from the Camera in init and overwritten by the selection
	 * in onClickOk.
	 */
	private int videoQuality;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.context = (SettingActivity) getActivity();
		this.manager = ConnectManager.getInstance();
		this.camera = manager.getCamera(context.getIntent().getStringExtra(
				"sn"));

		findView();
		setListener();

		super.onCreate(savedInstanceState);
	}

	private void findView() {
		this.view = context.getLayoutInflater().inflate(
				R.layout.fragment_setting_params_quality, null);
		this.layout_setting_parameters_quality_lowest = view
				.findViewById(R.id.layout_setting_parameters_quality_lowest);
		this.layout_setting_parameters_quality_low = view
				.findViewById(R.id.layout_setting_parameters_quality_low);
		this.layout_setting_parameters_quality_middle = view
				.findViewById(R.id.layout_setting_parameters_quality_middle);
		this.layout_setting_parameters_quality_hight = view
				.findViewById(R.id.layout_setting_parameters_quality_hight);
		this.layout_setting_parameters_quality_highest = view
				.findViewById(R.id.layout_setting_parameters_quality_highest);
		this.layout_setting_parameters_quality_auto = view
				.findViewById(R.id.layout_setting_parameters_quality_auto);

		this.rg_setting_parameters_quality = (RadioGroup) view
				.findViewById(R.id.rg_setting_parameters_quality);
	}

	private void setListener() {
		this.layout_setting_parameters_quality_lowest.setOnClickListener(this);
		this.layout_setting_parameters_quality_low.setOnClickListener(this);
		this.layout_setting_parameters_quality_middle.setOnClickListener(this);
		this.layout_setting_parameters_quality_hight.setOnClickListener(this);
		this.layout_setting_parameters_quality_highest.setOnClickListener(this);
		this.layout_setting_parameters_quality_auto.setOnClickListener(this);
	}

	/**
	 * Called from onStart rather than onCreateView, so the check is re-synced from the Camera each
	 * time the fragment starts, replacing any row taps that were not confirmed with OK.
	 */
	private void init() {
		videoQuality = camera.getVideoQuality();
		int checkedId = 0;
		switch (videoQuality) {
		case Constant.VIDEO_QUALITY_LOWEST:
			checkedId = R.id.rb_setting_parameters_quality_lowest;
			break;
		case Constant.VIDEO_QUALITY_LOW:
			checkedId = R.id.rb_setting_parameters_quality_low;
			break;
		case Constant.VIDEO_QUALITY_NORMAL:
			checkedId = R.id.rb_setting_parameters_quality_middle;
			break;
		case Constant.VIDEO_QUALITY_HIGH:
			checkedId = R.id.rb_setting_parameters_quality_hight;
			break;
		case Constant.VIDEO_QUALITY_HIGHEST:
			checkedId = R.id.rb_setting_parameters_quality_highest;
			break;
		case Constant.VIDEO_QUALITY_AUTO:
			checkedId = R.id.rb_setting_parameters_quality_auto;
			break;
		// An unrecognised stored level shows as auto, the same fallback onClickOk uses when no
		// button is checked.
		default:
			checkedId = R.id.rb_setting_parameters_quality_auto;
			break;
		}
		rg_setting_parameters_quality.check(checkedId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same OK button hand-over as the other settings fragments; onDestroyView undoes it with a
		// null listener and INVISIBLE.
		this.context.setOkButtonOnClickListener(this);
		this.context.setOkButtonVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onStart() {
		init();
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		this.context.setOkButtonOnClickListener(null);
		this.context.setOkButtonVisibility(View.INVISIBLE);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Row taps only move the check; the Camera is written only from the OK branch.
		if (v == this.layout_setting_parameters_quality_lowest) {
			this.rg_setting_parameters_quality
					.check(R.id.rb_setting_parameters_quality_lowest);
		} else if (v == this.layout_setting_parameters_quality_low) {
			this.rg_setting_parameters_quality
					.check(R.id.rb_setting_parameters_quality_low);
		} else if (v == this.layout_setting_parameters_quality_middle) {
			this.rg_setting_parameters_quality
					.check(R.id.rb_setting_parameters_quality_middle);
		} else if (v == this.layout_setting_parameters_quality_hight) {
			this.rg_setting_parameters_quality
					.check(R.id.rb_setting_parameters_quality_hight);
		} else if (v == this.layout_setting_parameters_quality_highest) {
			this.rg_setting_parameters_quality
					.check(R.id.rb_setting_parameters_quality_highest);
		} else if (v == this.layout_setting_parameters_quality_auto) {
			this.rg_setting_parameters_quality
					.check(R.id.rb_setting_parameters_quality_auto);
		} else if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		}
	}

	private void onClickOk() {
		// Runs directly in the click handler with no progress task. getCheckedRadioButtonId
		// returns -1 when nothing is checked, which falls to default and stores
		// VIDEO_QUALITY_AUTO.
		int selectID = rg_setting_parameters_quality.getCheckedRadioButtonId();
		// This mapping must mirror the one in init so a saved level re-checks the same row. Note
		// that the middle row pairs with VIDEO_QUALITY_NORMAL and hight with VIDEO_QUALITY_HIGH.
		switch (selectID) {
		case R.id.rb_setting_parameters_quality_auto:
			videoQuality = Constant.VIDEO_QUALITY_AUTO;
			break;
		case R.id.rb_setting_parameters_quality_lowest:
			videoQuality = Constant.VIDEO_QUALITY_LOWEST;
			break;
		case R.id.rb_setting_parameters_quality_low:
			videoQuality = Constant.VIDEO_QUALITY_LOW;
			break;
		case R.id.rb_setting_parameters_quality_middle:
			videoQuality = Constant.VIDEO_QUALITY_NORMAL;
			break;
		case R.id.rb_setting_parameters_quality_hight:
			videoQuality = Constant.VIDEO_QUALITY_HIGH;
			break;
		case R.id.rb_setting_parameters_quality_highest:
			videoQuality = Constant.VIDEO_QUALITY_HIGHEST;
			break;
		default:
			videoQuality = Constant.VIDEO_QUALITY_AUTO;
			break;
		}
		// The success toast is shown right after setVideoQuality in every case.
		camera.setVideoQuality(videoQuality);
		Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT).show();
	}
}
