/*
 * Hosts a settings page that shows one of ten parameter sub-pages at a time in a shared container,
 * chosen by tapping a row. The layout and all ten child fragments are created once in onCreate.
 * The children are added and immediately detached in one transaction, so they are registered with
 * the activity's FragmentManager but show nothing. Each row click runs a transaction that detaches
 * the other nine children and attaches the chosen one, then marks that row with its check image
 * and shows the line image. Tearing down the view detaches every child again and clears all marks,
 * so a rebuilt view starts with no sub-page selected.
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

public class SettingParamsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Host activity, captured in onCreate; it supplies the inflater for the layout and the
	 * FragmentManager for the children.
	 */
	private Activity context;
	/**
	 * Root layout inflated once in onCreate and returned unchanged by every onCreateView call.
	 */
	private View view;
	/**
	 * The activity's FragmentManager, not a child manager, so the ten sub-pages are managed
	 * alongside this fragment rather than nested inside it.
	 */
	private FragmentManager manager;
	/**
	 * Ten sub-page fragments, one per row. Each is created once and afterwards only attached or
	 * detached, never removed, so its instance and fields survive switching between rows.
	 */
	private Fragment qualityFragment;
	private Fragment frequencyFragment;
	private Fragment scenenFragment;
	private Fragment orientationFragment;
	private Fragment chrominanceFragment;
	private Fragment paramsTimeFragment;
	private Fragment paramsEmailFragment;
	private Fragment paramsAlarmFragment;
	private Fragment paramsSdcard;
	private Fragment paramsInitFragment;
	// 参数设置的各个布局
	private View layout_setting_parameters_quality;
	private View layout_setting_parameters_frequency;
	private View layout_setting_parameters_scene;
	private View layout_setting_parameters_orientation;
	private View layout_setting_parameters_chrominance;
	private View layout_setting_parameters_time;
	private View layout_setting_parameters_email;
	private View layout_setting_params_alarm;
	private View layout_setting_params_sdcard;
	private View layout_setting_parameters_init;
	/**
	 * Check images, one per row; setChecked makes at most one of them visible.
	 */
	private ImageView iv_setting_parameters_quality;
	private ImageView iv_setting_parameters_frequency;
	private ImageView iv_setting_parameters_scene;
	private ImageView iv_setting_parameters_orientation;
	private ImageView iv_setting_parameters_chrominance;
	private ImageView iv_setting_parameters_time;
	private ImageView iv_setting_parameters_email;
	private ImageView iv_setting_params_alarm;
	private ImageView iv_setting_params_sdcard;
	/**
	 * Separate indicator not tied to any row: it is shown after any row click and hidden again in
	 * onDestroyView.
	 */
	private ImageView iv_setting_params_line;
	private ImageView iv_setting_parameters_init;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		// The layout is inflated here rather than in onCreateView, so the row views and their
		// listeners exist before init adds the children and stay the same instances for the
		// fragment's lifetime.
		findView();
		setListener();
		init();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		// Inflated with a null parent; the view joins a container only when onCreateView returns
		// it.
		view = context.getLayoutInflater().inflate(R.layout.fragment_setting_params, null);
		layout_setting_parameters_quality = view.findViewById(R.id.layout_setting_parameters_quality);
		layout_setting_parameters_frequency = view.findViewById(R.id.layout_setting_parameters_frequency);
		layout_setting_parameters_scene = view.findViewById(R.id.layout_setting_parameters_scene);
		layout_setting_parameters_orientation = view.findViewById(R.id.layout_setting_parameters_orientation);
		layout_setting_parameters_chrominance = view.findViewById(R.id.layout_setting_parameters_chrominance);
		layout_setting_parameters_time = view.findViewById(R.id.layout_setting_parameters_time);
		layout_setting_parameters_email = view.findViewById(R.id.layout_setting_parameters_email);
		layout_setting_params_alarm = view.findViewById(R.id.layout_setting_params_alarm);
		layout_setting_params_sdcard = view.findViewById(R.id.layout_setting_params_sdcard);
		layout_setting_parameters_init = view.findViewById(R.id.layout_setting_parameters_init);
		iv_setting_parameters_quality = (ImageView) view.findViewById(R.id.iv_setting_parameters_quality);
		iv_setting_parameters_frequency = (ImageView) view.findViewById(R.id.iv_setting_parameters_frequency);
		iv_setting_parameters_scene = (ImageView) view.findViewById(R.id.iv_setting_parameters_scene);
		iv_setting_parameters_orientation = (ImageView) view.findViewById(R.id.iv_setting_parameters_orientation);
		iv_setting_parameters_chrominance = (ImageView) view.findViewById(R.id.iv_setting_parameters_chrominance);
		iv_setting_parameters_time = (ImageView) view.findViewById(R.id.iv_setting_parameters_time);
		iv_setting_parameters_email = (ImageView) view.findViewById(R.id.iv_setting_parameters_email);
		iv_setting_params_alarm = (ImageView) view.findViewById(R.id.iv_setting_params_alarm);
		iv_setting_params_sdcard = (ImageView) view.findViewById(R.id.iv_setting_params_sdcard);
		iv_setting_params_line = (ImageView) view.findViewById(R.id.iv_setting_params_line);
		iv_setting_parameters_init = (ImageView) view.findViewById(R.id.iv_setting_parameters_init);

	}

	/**
	 * All ten rows share this fragment as listener, and onClick tells them apart by identity, so
	 * these ten views are the only inputs onClick expects.
	 */
	private void setListener() {
		layout_setting_parameters_quality.setOnClickListener(this);
		layout_setting_parameters_frequency.setOnClickListener(this);
		layout_setting_parameters_scene.setOnClickListener(this);
		layout_setting_parameters_orientation.setOnClickListener(this);
		layout_setting_parameters_chrominance.setOnClickListener(this);
		layout_setting_parameters_time.setOnClickListener(this);
		layout_setting_parameters_email.setOnClickListener(this);
		layout_setting_params_alarm.setOnClickListener(this);
		layout_setting_params_sdcard.setOnClickListener(this);
		layout_setting_parameters_init.setOnClickListener(this);
	}

	private void init() {
		manager = context.getFragmentManager();
		qualityFragment = new SettingParamsQualityFragment();
		frequencyFragment = new SettingParamsFrequencyFragment();
		scenenFragment = new SettingParamsSceneFragment();
		orientationFragment = new SettingParamsOrientationFragment();
		chrominanceFragment = new SettingParamsChrominanceFragment();
		paramsTimeFragment = new SettingParamsTimeFragment();
		paramsEmailFragment = new SettingParamsEmailFragment();
		paramsAlarmFragment = new SettingParamsAlarmFragment();
		paramsSdcard = new SettingParamsSdcardPlanFragment();
		
		paramsInitFragment = new SettingParamsInitFragment();
		
		// All ten children are added to the one container and detached in the same transaction.
		// They become known to the manager with their state kept, but none creates a view until a
		// row click attaches it.
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.fragment_setting_params_container, qualityFragment);
		trans.add(R.id.fragment_setting_params_container, frequencyFragment);
		trans.add(R.id.fragment_setting_params_container, scenenFragment);
		trans.add(R.id.fragment_setting_params_container, orientationFragment);
		trans.add(R.id.fragment_setting_params_container, chrominanceFragment);
		trans.add(R.id.fragment_setting_params_container, paramsTimeFragment);
		trans.add(R.id.fragment_setting_params_container, paramsEmailFragment);
		trans.add(R.id.fragment_setting_params_container, paramsAlarmFragment);
		trans.add(R.id.fragment_setting_params_container, paramsSdcard);
		trans.add(R.id.fragment_setting_params_container,paramsInitFragment);
		trans.detach(qualityFragment);
		trans.detach(frequencyFragment);
		trans.detach(scenenFragment);
		trans.detach(orientationFragment);
		trans.detach(chrominanceFragment);
		trans.detach(paramsTimeFragment);
		trans.detach(paramsEmailFragment);
		trans.detach(paramsAlarmFragment);
		trans.detach(paramsSdcard);
		trans.detach(paramsInitFragment);
		// commit only schedules the transaction, so the children are registered when the main
		// thread runs it, not when init returns.
		trans.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view built in onCreate instead of inflating one; the inflater and container
		// arguments are unused.
		return view;
	}

	@Override
	public void onDestroyView() {
		// Resets the selection display so that, when the view is shown again, no row is marked and
		// no line is visible, matching the all-detached children below.
		iv_setting_params_line.setVisibility(View.INVISIBLE);
		// Null matches no row, so every check image becomes invisible.
		setChecked(null);
		// Detaching the shown child destroys its view; for the frequency child that also clears
		// and hides the activity's OK button. Detaching a child that is already detached has no
		// effect, so all ten are listed without tracking which one is shown.
		FragmentTransaction trans = manager.beginTransaction();
		trans.detach(qualityFragment);
		trans.detach(frequencyFragment);
		trans.detach(scenenFragment);
		trans.detach(orientationFragment);
		trans.detach(chrominanceFragment);
		trans.detach(paramsTimeFragment);
		trans.detach(paramsEmailFragment);
		trans.detach(paramsAlarmFragment);
		trans.detach(paramsSdcard);
		trans.detach(paramsInitFragment);
		// Also runs when the activity closes after its state was saved.
		trans.commitAllowingStateLoss();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// One transaction per click, so the whole switch is applied in a single commit.
		FragmentTransaction trans = manager.beginTransaction();
		// Each branch lists the nine detaches first and attaches the clicked row's child last. The
		// frequency child sets the activity's OK button in onCreateView and clears it in
		// onDestroyView, so this order puts a departing child's teardown before the new child's
		// setup. Example: after a time-row click only paramsTimeFragment stays attached.
		if (v == layout_setting_parameters_quality) {// 画质
			trans.detach(orientationFragment);
			trans.detach(frequencyFragment);
			trans.detach(chrominanceFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(qualityFragment);
		} else if (v == layout_setting_parameters_frequency) {// 频率
			trans.detach(qualityFragment);
			trans.detach(orientationFragment);
			trans.detach(chrominanceFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(frequencyFragment);
		} else if (v == layout_setting_parameters_scene) {// 场景
			trans.detach(qualityFragment);
			trans.detach(orientationFragment);
			trans.detach(chrominanceFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(frequencyFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(scenenFragment);
		} else if (v == layout_setting_parameters_orientation) {// 方向
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(chrominanceFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(orientationFragment);
		} else if (v == layout_setting_parameters_chrominance) {// 色
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(orientationFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(chrominanceFragment);
		} else if (v == layout_setting_parameters_time) {// 时间
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(orientationFragment);
			trans.detach(chrominanceFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(paramsTimeFragment);
		} else if (v == layout_setting_parameters_email) {// 邮箱
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(chrominanceFragment);
			trans.detach(orientationFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(paramsEmailFragment);
		} else if (v == layout_setting_params_alarm) {// 报警
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(chrominanceFragment);
			trans.detach(orientationFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(paramsSdcard);
			trans.detach(paramsInitFragment);
			trans.attach(paramsAlarmFragment);
		} else if (v == layout_setting_params_sdcard) {// SD卡
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(chrominanceFragment);
			trans.detach(orientationFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsInitFragment);
			trans.attach(paramsSdcard);
		} else if (v == layout_setting_parameters_init) { // 初始化
			trans.detach(qualityFragment);
			trans.detach(frequencyFragment);
			trans.detach(chrominanceFragment);
			trans.detach(orientationFragment);
			trans.detach(paramsTimeFragment);
			trans.detach(scenenFragment);
			trans.detach(paramsEmailFragment);
			trans.detach(paramsAlarmFragment);
			trans.detach(paramsSdcard);
			// Clicking the row that is already shown leaves its child attached, because attaching
			// an attached fragment does nothing, so its view is kept.
			trans.attach(paramsInitFragment);
			
		}
		// The commit only schedules the switch, while setChecked below updates the marks at once.
		trans.commit();
		// v is always one of the ten rows, so exactly one check image becomes visible.
		setChecked(v);
		iv_setting_params_line.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows each row's check image only when that row is the given view; null or any other view
	 * hides all ten. Example: setChecked(layout_setting_params_alarm) leaves only
	 * iv_setting_params_alarm visible.
	 */
	private void setChecked(View view) {
		iv_setting_parameters_quality.setVisibility(view == layout_setting_parameters_quality ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_frequency.setVisibility(view == layout_setting_parameters_frequency ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_scene.setVisibility(view == layout_setting_parameters_scene ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_orientation.setVisibility(view == layout_setting_parameters_orientation ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_chrominance.setVisibility(view == layout_setting_parameters_chrominance ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_time.setVisibility(view == layout_setting_parameters_time ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_email.setVisibility(view == layout_setting_parameters_email ? View.VISIBLE : View.INVISIBLE);
		iv_setting_params_alarm.setVisibility(view == layout_setting_params_alarm ? View.VISIBLE : View.INVISIBLE);
		iv_setting_params_sdcard.setVisibility(view == layout_setting_params_sdcard ? View.VISIBLE : View.INVISIBLE);
		iv_setting_parameters_init.setVisibility(view == layout_setting_parameters_init?View.VISIBLE:View.INVISIBLE);
	}
}
