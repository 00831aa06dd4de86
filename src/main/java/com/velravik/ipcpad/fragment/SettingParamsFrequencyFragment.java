/*
 * Lets the user read and change one device's frequency setting by choosing one of two radio
 * options and saving with the host activity's OK button. Each time its view is created, it claims
 * the activity's OK button and loads the current value in the background. It queries the device
 * only while no value is cached. OK sends the checked option and reports the outcome in a toast.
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

public class SettingParamsFrequencyFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Host cast to SettingActivity, which this fragment needs for the OK button methods; under any
	 * other activity the cast throws ClassCastException.
	 */
	private SettingActivity context;
	private View view;
	private ConnectManager manager;
	/**
	 * Device identifier taken from the "sn" intent extra and passed to every ConnectManager call;
	 * it is null if the intent lacks the extra.
	 */
	private String sn;
	private View layout_setting_parameters_frequency_50;
	private View layout_setting_parameters_frequency_60;
	private RadioGroup rg_setting_parameters_frequency;
	/**
	 * Cached value, where -1 means not yet known and makes init query the device. It is set from
	 * the query result or from the option sent by OK, and it persists across view rebuilds because
	 * detach keeps this instance.
	 */
	private int frequency = -1;// 当前的频率

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		manager = ConnectManager.getInstance();
		sn = context.getIntent().getStringExtra("sn");
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		view = context.getLayoutInflater().inflate(
				R.layout.fragment_setting_params_frequency, null);
		layout_setting_parameters_frequency_50 = view
				.findViewById(R.id.layout_setting_parameters_frequency_50);
		layout_setting_parameters_frequency_60 = view
				.findViewById(R.id.layout_setting_parameters_frequency_60);
		rg_setting_parameters_frequency = (RadioGroup) view
				.findViewById(R.id.rg_setting_parameters_frequency);
	}

	private void setListener() {
		layout_setting_parameters_frequency_50.setOnClickListener(this);
		layout_setting_parameters_frequency_60.setOnClickListener(this);
	}

	private void init() {
		// 获取当前的频率并勾选
		new ProgressAsynTask<Void, Void, Integer>(context,R.string.setting_getting_now){
			@Override
			protected Integer doInBackground(Void... params) {
				// Queries only when nothing is cached; otherwise it reuses the value, so
				// reattaching the page makes no device call.
				return frequency == -1?manager.getFrequency(sn):frequency;
			}
			@Override
			protected void onPostExecute(Integer result) {
				// Only 0 and 1 are accepted; anything else falls back to FREQUENCY_50HZ and is
				// cached. Example: a result of -1 caches FREQUENCY_50HZ, so later views do not
				// query again.
				if (result < 0 || result > 1) {
					frequency = Constant.FREQUENCY_50HZ;
				} else {
					frequency = result;
				}
				// A value matching neither constant checks the 50 option.
				int checked = R.id.rb_setting_parameters_frequency_50;
				if (frequency == Constant.FREQUENCY_50HZ) {
					checked = R.id.rb_setting_parameters_frequency_50;
				} else if (frequency == Constant.FREQUENCY_60HZ) {
					checked = R.id.rb_setting_parameters_frequency_60;
				}else {
					checked = R.id.rb_setting_parameters_frequency_50;
				}
				rg_setting_parameters_frequency.check(checked);
				super.onPostExecute(result);
			}
		}.execute();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Claims the activity's shared OK button while this view exists; onDestroyView releases it
		// and hides the button again.
		context.setOkButtonOnClickListener(this);
		context.setOkButtonVisibility(View.VISIBLE);
		init();
		return view;
	}

	@Override
	public void onDestroyView() {
		context.setOkButtonOnClickListener(null);
		context.setOkButtonVisibility(View.INVISIBLE);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// The OK button is identified by id because it belongs to the activity's layout, not to
		// this fragment's view; row clicks only move the radio check and send nothing.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == layout_setting_parameters_frequency_50) {
			rg_setting_parameters_frequency
					.check(R.id.rb_setting_parameters_frequency_50);
		} else if (v == layout_setting_parameters_frequency_60) {
			rg_setting_parameters_frequency
					.check(R.id.rb_setting_parameters_frequency_60);
		}
	}

	private void onClickOk() {
		new ProgressAsynTask<Void, Void, Boolean>(context,R.string.setting_setting_now){
			@Override
			protected Boolean doInBackground(Void... params) {
				// If nothing is checked (-1), it falls back to FREQUENCY_50HZ. The cache is
				// updated before sending, whatever the outcome, so the next view shows this choice
				// without querying.
				int checked = rg_setting_parameters_frequency.getCheckedRadioButtonId();
				if (checked == R.id.rb_setting_parameters_frequency_50) {
					frequency = Constant.FREQUENCY_50HZ;
				} else if (checked == R.id.rb_setting_parameters_frequency_60) {
					frequency = Constant.FREQUENCY_60HZ;
				} else {
					frequency = Constant.FREQUENCY_50HZ;
				}
				return manager.setFrequency(sn, frequency);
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
}
