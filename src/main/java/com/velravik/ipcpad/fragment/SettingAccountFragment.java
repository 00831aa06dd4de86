/*
 * Edits the login name and password of one camera, which it finds in ConnectManager by the "sn"
 * extra of the hosting SettingActivity. The fragment borrows the activity's OK button: it shows
 * the button and registers itself when its view is created or resumed, and hides and unregisters
 * it when the view is destroyed. On OK it checks that the password matches the re-entered one. It
 * then works in the background, changing the device password only if it differs and saving the
 * name and password through NetUtil.modifyDevice.
 */
package com.velravik.ipcpad.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

public class SettingAccountFragment extends Fragment implements View.OnClickListener {

	private SettingActivity context;
	private EditText et_setting_account_name;
	private EditText et_setting_account_password;
	private EditText et_setting_account_repassword;
	private View view;

	private ConnectManager manager;
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		manager = ConnectManager.getInstance();
		// The camera is looked up once per fragment instance, and initView and the save task both
		// read and change this same object.
		camera = manager.getCamera(context.getIntent().getStringExtra("sn"));
		findView();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		view = context.getLayoutInflater().inflate(
				R.layout.fragment_setting_account, null);
		et_setting_account_name = (EditText) view
				.findViewById(R.id.et_setting_account_name);
		et_setting_account_password = (EditText) view
				.findViewById(R.id.et_setting_account_password);
		et_setting_account_repassword = (EditText) view
				.findViewById(R.id.et_setting_account_repassword);
	}

	private void setListener() {
		context.setOkButtonOnClickListener(this);
	}

	private void initView() {
		context.setOkButtonVisibility(View.VISIBLE);
		// Only the name and password are prefilled; the re-entry field starts empty.
		et_setting_account_name.setText(camera.getName());
		et_setting_account_password.setText(camera.getPassword());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setListener();
		initView();
		return view;
	}

	@Override
	public void onResume() {
		context.setOkButtonVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (App.getInstance().isTestAccount()) {
			Toast.makeText(context, R.string.test_error, Toast.LENGTH_LONG)
					.show();
		}
		else {
			final String newName = et_setting_account_name.getText().toString();
			final String newPassword = et_setting_account_password.getText()
					.toString();
			String newRePassword = et_setting_account_repassword.getText()
					.toString();
			// Because the re-entry field starts empty, an unchanged prefilled password such as
			// "abc" compared with "" fails this check. The user must retype the password even to
			// change only the name.
			if (!newPassword.equals(newRePassword)) {
				Toast.makeText(context,
						R.string.setting_account_manage_repassword_error,
						Toast.LENGTH_LONG).show();
			}
			else {
				new ProgressAsynTask<Void, Void, Boolean>(context,
						R.string.setting_account_manage_setting) {

					@Override
					protected Boolean doInBackground(Void... arg0) {
						boolean result = true;
						// Comparing with the stored password skips the device call when only the
						// name changes.
						if (!newPassword.equals(camera.getPassword())) {
							result = manager.changePassword(camera.getSn(),
									newPassword);
						}
						// A failed password change returns false without touching the camera
						// object or calling modifyDevice.
						if (result) {
							// The camera object is updated before modifyDevice because that call
							// sends this object. A return value of MODIFY_DEVICE_OK means success.
							camera.setName(newName);
							camera.setPassword(newPassword);
							if (NetUtil.modifyDevice(camera) == Constant.MODIFY_DEVICE_OK) {
								result = true;
							}
							else {
								result = false;
							}
						}
						return result;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result) {
							// The activity's displayed device name is updated only after both
							// steps succeed.
							context.setDeviceName(newName);
							Toast.makeText(context,
									R.string.setting_account_manage_ok,
									Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(context,
									R.string.setting_account_manage_fail,
									Toast.LENGTH_LONG).show();
						}
						super.onPostExecute(result);
					}

				}.execute();
			}
		}

	}

	@Override
	public void onDestroyView() {
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		super.onDestroyView();
	}

}
