/*
 * Lets the user read and change the camera's orientation through four rows backed by a RadioGroup,
 * for the serial in the activity's "sn" extra. onCreate inflates and wires the view once.
 * onCreateView registers the fragment as SettingActivity's title OK button listener, shows that
 * button and starts init; onDestroyView reverses both. init fetches the orientation through
 * ConnectManager on first display, caches it in the orientation field and checks the matching
 * radio button. Tapping a row only moves the check, while OK maps the checked button back to an
 * ORINTATION constant and sends it with setOrientation.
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

public class SettingParamsOrientationFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Cast from getActivity, so any other host fails with a ClassCastException in onCreate; the OK
	 * button methods used below depend on this type.
	 */
	private SettingActivity context;
	private String sn;
	private ConnectManager manager;

	/**
	 * Cached orientation; -1 means not fetched yet, so init asks the camera. Once init or
	 * onClickOk sets it, later views reuse it without another device read.
	 */
	private int orientation = -1;

	private View view;
	private View layout_setting_parameters_orientation_normal;
	private View layout_setting_parameters_orientation_horizontal;
	private View layout_setting_parameters_orientation_vertical;
	private View layout_setting_parameters_orientation_all;

	private RadioGroup rg_setting_parameters_orientation;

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
				R.layout.fragment_setting_params_orientation, null);
		this.layout_setting_parameters_orientation_normal = view
				.findViewById(R.id.layout_setting_parameters_orientation_normal);
		this.layout_setting_parameters_orientation_horizontal = view
				.findViewById(R.id.layout_setting_parameters_orientation_horizontal);
		this.layout_setting_parameters_orientation_vertical = view
				.findViewById(R.id.layout_setting_parameters_orientation_vertical);
		this.layout_setting_parameters_orientation_all = view
				.findViewById(R.id.layout_setting_parameters_orientation_all);

		this.rg_setting_parameters_orientation = (RadioGroup) view
				.findViewById(R.id.rg_setting_parameters_orientation);
	}

	private void setListener() {
		this.layout_setting_parameters_orientation_normal
				.setOnClickListener(this);
		this.layout_setting_parameters_orientation_horizontal
				.setOnClickListener(this);
		this.layout_setting_parameters_orientation_vertical
				.setOnClickListener(this);
		this.layout_setting_parameters_orientation_all.setOnClickListener(this);
	}

	private void init() {
		new ProgressAsynTask<Void, Void, Integer>(context,
				R.string.setting_getting_now) {
			@Override
			protected Integer doInBackground(Void... params) {
				// Only a call made while orientation is still -1 reaches the device; later calls
				// return the cached value through the same task.
				return orientation < 0 ? manager.getOrientation(sn)
						: orientation;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Results outside 0 to 3 fall back to ORINTATION_NORMAL. For example, a read
				// returning -1 or 7 stores ORINTATION_NORMAL, caches it and checks the normal
				// button.
				if (result < 0 || result > 3) {
					orientation = Constant.ORINTATION_NORMAL;
				} else {
					orientation = result;
				}
				int id;
				switch (orientation) {
				case Constant.ORINTATION_NORMAL:
					id = R.id.rb_setting_parameters_orientation_normal;
					break;
				case Constant.ORINTATION_HORIZONTAL:
					id = R.id.rb_setting_parameters_orientation_horizontal;
					break;
				case Constant.ORINTATION_VERTICAL:
					id = R.id.rb_setting_parameters_orientation_vertical;
					break;
				case Constant.ORINTATION_ALL:
					id = R.id.rb_setting_parameters_orientation_all;
					break;
				default:
					id = R.id.rb_setting_parameters_orientation_normal;
					break;
				}
				rg_setting_parameters_orientation.check(id);
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title OK button belongs to SettingActivity and is taken over the same way by the
		// other settings fragments. Setting it here and clearing it in onDestroyView ties its
		// clicks to the fragment whose view is live.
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
		// The OK button is matched by id because it is not one of this fragment's cached views;
		// the rows are matched by reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == this.layout_setting_parameters_orientation_normal) {
			// Row taps only change the selection; nothing is sent until OK.
			this.rg_setting_parameters_orientation
					.check(R.id.rb_setting_parameters_orientation_normal);
		} else if (v == this.layout_setting_parameters_orientation_horizontal) {
			this.rg_setting_parameters_orientation
					.check(R.id.rb_setting_parameters_orientation_horizontal);
		} else if (v == this.layout_setting_parameters_orientation_vertical) {
			this.rg_setting_parameters_orientation
					.check(R.id.rb_setting_parameters_orientation_vertical);
		} else if (v == this.layout_setting_parameters_orientation_all) {
			this.rg_setting_parameters_orientation
					.check(R.id.rb_setting_parameters_orientation_all);
		}
	}

	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The checked id is mapped back to a constant. An unchecked group reports -1,
				// which lands in default and sends ORINTATION_NORMAL.
				switch (rg_setting_parameters_orientation
						.getCheckedRadioButtonId()) {
				case R.id.rb_setting_parameters_orientation_normal:
					orientation = Constant.ORINTATION_NORMAL;
					break;
				case R.id.rb_setting_parameters_orientation_horizontal:
					orientation = Constant.ORINTATION_HORIZONTAL;
					break;
				case R.id.rb_setting_parameters_orientation_vertical:
					orientation = Constant.ORINTATION_VERTICAL;
					break;
				case R.id.rb_setting_parameters_orientation_all:
					orientation = Constant.ORINTATION_ALL;
					break;
				default:
					orientation = Constant.ORINTATION_NORMAL;
					break;
				}
				// orientation is updated before the send and kept whatever the result, so the next
				// init shows this selection without re-reading the camera.
				return manager.setOrientation(sn, orientation);
			}

			@Override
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
}
