/*
 * Reads and sets the camera's scene mode (auto, indoor or outdoor) for the serial in the
 * activity's "sn" extra, following the same pattern as the orientation screen. onCreate builds and
 * wires the view once. onCreateView takes over SettingActivity's title OK button and starts init,
 * and onDestroyView gives the button back. init fetches the scene through ConnectManager only
 * while the scene cache is -1. OK maps the checked radio button to a SCENE constant and sends it
 * with setScene, refreshing or clearing the cache according to the result.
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
import com.velravik.ipcpad.utils.ProgressAsynTask;

public class SettingParamsSceneFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Cast from getActivity, so a host other than SettingActivity fails in onCreate; the OK button
	 * calls need this type.
	 */
	private SettingActivity context;
	private String sn;
	private ConnectManager manager;

	/**
	 * Cached scene; -1 means unknown and makes init read the camera. Both init and onClickOk write
	 * it.
	 */
	private int scene = -1;

	private View view;
	private View layout_setting_parameters_scene_auto;
	private View layout_setting_parameters_scene_indoor;
	private View layout_setting_parameters_scene_outdoor;

	private RadioGroup rg_setting_parameters_scene;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.context = (SettingActivity) getActivity();
		this.manager = ConnectManager.getInstance();
		this.sn = context.getIntent().getStringExtra("sn");

		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		this.view = context.getLayoutInflater().inflate(
				R.layout.fragment_setting_params_scene, null);
		this.layout_setting_parameters_scene_auto = view
				.findViewById(R.id.layout_setting_parameters_scene_auto);
		this.layout_setting_parameters_scene_indoor = view
				.findViewById(R.id.layout_setting_parameters_scene_indoor);
		this.layout_setting_parameters_scene_outdoor = view
				.findViewById(R.id.layout_setting_parameters_scene_outdoor);

		this.rg_setting_parameters_scene = (RadioGroup) view
				.findViewById(R.id.rg_setting_parameters_scene);
	}

	private void setListener() {
		this.layout_setting_parameters_scene_auto.setOnClickListener(this);
		this.layout_setting_parameters_scene_indoor.setOnClickListener(this);
		this.layout_setting_parameters_scene_outdoor.setOnClickListener(this);
	}

	private void init() {
		new ProgressAsynTask<Void, Void, Integer>(context,
				R.string.setting_getting_now) {
			@Override
			protected Integer doInBackground(Void... params) {
				// Returns the cached value without a device call once scene is set.
				return scene < 0 ? manager.getScene(sn) : scene;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Anything outside 0 to 2 becomes SCENE_AUTO. For instance, a read of 5 stores
				// SCENE_AUTO and checks the auto button, and that fallback is then cached, so
				// later views do not re-read.
				if (result < 0 || result > 2) {
					scene = Constant.SCENE_AUTO;
				} else {
					scene = result;
				}
				int id;
				switch (scene) {
				case Constant.SCENE_AUTO:
					id = R.id.rb_setting_parameters_scene_auto;
					break;
				case Constant.SCENE_INDOOR:
					id = R.id.rb_setting_parameters_scene_indoor;
					break;
				case Constant.SCENE_OUTDOOR:
					id = R.id.rb_setting_parameters_scene_outdoor;
					break;
				default:
					id = R.id.rb_setting_parameters_scene_auto;
					break;
				}
				rg_setting_parameters_scene.check(id);
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same OK button hand-over as the other settings fragments; onDestroyView undoes it with a
		// null listener and INVISIBLE.
		this.context.setOkButtonOnClickListener(this);
		this.context.setOkButtonVisibility(View.VISIBLE);
		init();
		return view;
	}

	@Override
	public void onDestroyView() {
		this.context.setOkButtonOnClickListener(null);
		this.context.setOkButtonVisibility(View.INVISIBLE);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// OK is matched by id because the button is outside this layout; the rows are matched by
		// reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == this.layout_setting_parameters_scene_auto) {
			// Row taps only move the check; setScene runs only from OK.
			this.rg_setting_parameters_scene
					.check(R.id.rb_setting_parameters_scene_auto);
		} else if (v == this.layout_setting_parameters_scene_indoor) {
			this.rg_setting_parameters_scene
					.check(R.id.rb_setting_parameters_scene_indoor);
		} else if (v == this.layout_setting_parameters_scene_outdoor) {
			this.rg_setting_parameters_scene
					.check(R.id.rb_setting_parameters_scene_outdoor);
		}
	}

	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// An unchecked group (-1) sends 0. scene is updated before setScene; a failed send
				// clears the cache, so the next view reads the camera again.
				switch (rg_setting_parameters_scene
						.getCheckedRadioButtonId()) {
				case R.id.rb_setting_parameters_scene_auto:
					scene = Constant.SCENE_AUTO;
					break;
				case R.id.rb_setting_parameters_scene_indoor:
					scene = Constant.SCENE_INDOOR;
					break;
				case R.id.rb_setting_parameters_scene_outdoor:
					scene = Constant.SCENE_OUTDOOR;
					break;
				default:
					scene = Constant.SCENE_AUTO;
					break;
				}
				return manager.setScene(sn, scene);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On success the cache already holds the value just sent, so reopening the screen
				// shows it without a device read.
				if (result) {
					Toast.makeText(context, R.string.setting_ok,
							Toast.LENGTH_SHORT).show();
				} else {
					scene = -1;
					Toast.makeText(context, R.string.setting_fail,
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
}
