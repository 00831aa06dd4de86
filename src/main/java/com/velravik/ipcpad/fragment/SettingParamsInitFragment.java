/*
 * Offers three device maintenance actions for the camera whose serial comes from the hosting
 * activity's "sn" intent extra: reboot, restore defaults and SD card format. onCreate inflates the
 * layout once, caches the three row views and makes the fragment their click listener.
 * onCreateView just hands back that prebuilt view. A tap is matched in onClick and opens a
 * confirmation dialog. Only the positive button starts a ProgressAsynTask: its background step
 * calls ConnectManager, and its onPostExecute shows a success or failure toast from the returned
 * Boolean.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.utils.ProgressAsynTask;

public class SettingParamsInitFragment extends Fragment implements
		View.OnClickListener {

    /**
     * Hosting activity, captured in onCreate and used as the context for the inflater, dialogs,
     * tasks and toasts.
     */
    private Activity context;
	/**
	 * Camera serial taken from the "sn" extra and passed unchanged to every ConnectManager call;
	 * getStringExtra gives null when the extra is absent.
	 */
	private String sn;
    private ConnectManager manager;

	private View view;
	private View layout_setting_init_reboot;
	private View layout_setting_init_default;
	private View layout_setting_init_sdcard_format;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fields are filled before findView and setListener, which rely on context. The layout
		// is built here rather than in onCreateView, so lookups and listener wiring happen once
		// per fragment instance.
		this.context = getActivity();
		this.manager = ConnectManager.getInstance();
		this.sn = context.getIntent().getStringExtra("sn");

		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		// Inflated with no parent; onCreateView later returns this same view object.
		this.view = context.getLayoutInflater().inflate(
				R.layout.fragment_setting_init, null);
		this.layout_setting_init_reboot = view
				.findViewById(R.id.layout_setting_init_reboot);
		this.layout_setting_init_default = view
				.findViewById(R.id.layout_setting_init_default);
		this.layout_setting_init_sdcard_format = view
				.findViewById(R.id.layout_setting_init_sdcard_format);

	}

	private void setListener() {
		this.layout_setting_init_reboot.setOnClickListener(this);
		this.layout_setting_init_default.setOnClickListener(this);
		this.layout_setting_init_sdcard_format.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view built in onCreate instead of inflating a new one.
		return view;
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by reference equality with the cached views; a click from any other
		// view does nothing.
		if (v == this.layout_setting_init_reboot) {
			onClickReboot();
		} else if (v == this.layout_setting_init_default) {
			onClickDefault();
		} else if (v == this.layout_setting_init_sdcard_format) {
			onClickSdcard();
		}
	}

	private void onClickReboot() {
		// Nothing is sent until the user confirms. The cancel button has a null listener, so it
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_init_reboot);
		builder.setMessage(R.string.setting_init_reboot_tips);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ProgressAsynTask<Void, Void, Boolean>(context,
								R.string.setting_setting_now) {
							@Override
							protected Boolean doInBackground(Void... params) {
								// Reboot sends INIT_REBOOT; the default-settings dialog sends
								// INIT_DEFAULT through the same call.
								return manager.setInitInfo(sn, Constant.INIT_REBOOT);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								// The Boolean from the background step is unboxed here: true shows
								// setting_ok, false shows setting_fail.
								if (result) {
									Toast.makeText(context, R.string.setting_ok,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,
											R.string.setting_fail,
											Toast.LENGTH_SHORT).show();
								}
								super.onPostExecute(result);
							}
						}.execute();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void onClickDefault() {
		// Builds the same confirm-then-send flow as onClickReboot, with the restore-defaults title
		// and tips.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_init_default);
		builder.setMessage(R.string.setting_init_default_tips);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ProgressAsynTask<Void, Void, Boolean>(context,
								R.string.setting_setting_now) {
							@Override
							protected Boolean doInBackground(Void... params) {
								return manager.setInitInfo(sn, Constant.INIT_DEFAULT);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (result) {
									Toast.makeText(context, R.string.setting_ok,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,
											R.string.setting_fail,
											Toast.LENGTH_SHORT).show();
								}
								super.onPostExecute(result);
							}
						}.execute();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void onClickSdcard() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_init_sdcard_format);
		builder.setMessage(R.string.setting_init_sdcard_format_hint);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ProgressAsynTask<Void, Void, Boolean>(context,
								R.string.setting_setting_now) {
							@Override
							protected Boolean doInBackground(Void... params) {
								// Formatting uses its own ConnectManager call, which takes only
								// the serial; the result is reported with the same two toasts as
								// the other actions.
								return manager.setFormatSDCard(sn);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (result) {
									Toast.makeText(context, R.string.setting_ok,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,
											R.string.setting_fail,
											Toast.LENGTH_SHORT).show();
								}
								super.onPostExecute(result);
							}
						}.execute();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
