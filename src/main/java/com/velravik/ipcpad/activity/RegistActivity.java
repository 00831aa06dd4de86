/*
 * Takes a username, a password and a repeated password, and checks them on the UI thread. It then
 * registers the account over the network in a background task that shows a progress message.
 * Checking stops at the first problem: the wrong field gets focus and a toast explains the error.
 * On success the activity hands the username back to its caller and closes.
 */
package com.velravik.ipcpad.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.PatternMatchUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
	private EditText	et_regist_username;
	private EditText	et_regist_password;
	private EditText	et_regist_password_again;
	private Button		bt_regist_regist;
	private Button		bt_regist_back;

	private Context		context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the form opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_regist);
		context = this;
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		et_regist_username = (EditText) findViewById(R.id.et_regist_username);
		et_regist_password = (EditText) findViewById(R.id.et_regist_password);
		et_regist_password_again = (EditText) findViewById(R.id.et_regist_password_again);
		bt_regist_regist = (Button) findViewById(R.id.bt_regist_regist);
		bt_regist_back = (Button) findViewById(R.id.bt_regist_back);
	}

	private void setListener() {
		bt_regist_regist.setOnClickListener(this);
		bt_regist_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matches the clicked view by identity against the two buttons, and clicks from any other
		// view do nothing.
		if (v == bt_regist_regist) {
			onRegist();
		} else if (v == bt_regist_back) {
			finish();
		}
	}

	private void onRegist() {
		String username = et_regist_username.getText().toString().trim();
		String password = et_regist_password.getText().toString().trim();
		String passwordAgain = et_regist_password_again.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			et_regist_username.requestFocus();
			Toast.makeText(context, R.string.regist_cannot_be_empty, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(password)) {
			et_regist_password.requestFocus();
			Toast.makeText(context, R.string.regist_cannot_be_empty, Toast.LENGTH_LONG).show();
		} else {
			boolean isEmail = PatternMatchUtil.isEmailAddress(username);
			if (!isEmail) {
				et_regist_username.requestFocus();
				// Selects the whole entry so the user can type over it directly.
				et_regist_username.setSelection(0, username.length());
				Toast.makeText(context, R.string.regist_email_error, Toast.LENGTH_LONG).show();
			} else {
				boolean isMatch = password.equals(passwordAgain);
				if (!isMatch) {
					et_regist_password_again.requestFocus();
					et_regist_password_again.setSelection(0, passwordAgain.length());
					Toast.makeText(context, R.string.regist_password_again_error, Toast.LENGTH_LONG).show();
				} else {
					registNow(username, password);
				}
			}
		}
	}

	/**
	 * The parameters are final because the anonymous task reads them later, on another thread and
	 * after the callback.
	 */
	private void registNow(final String username, final String password) {
		new ProgressAsynTask<Void, Void, Integer>(context, R.string.regist_registing) {

			@Override
			protected Integer doInBackground(Void... params) {
				// Runs off the UI thread and returns a status code, which onPostExecute matches
				// against the Constant values.
				return NetUtil.registAccount(username, password);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// REGIST_OK means registered and REGIST_ALREADY_EXISTS means the account already
				// exists. Any other code shows the generic failure toast.
				if (result == Constant.REGIST_OK) {
					Toast.makeText(context, R.string.regist_ok, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, LoginActivity.class);
					intent.putExtra("username", username);
					// On success the caller gets result code REGIST_ACTIVITY_RESULT_OK with the
					// "username" extra. On failure the form stays open so the user can retry.
					setResult(Constant.REGIST_ACTIVITY_RESULT_OK, intent);
					finish();
				} else if (result == Constant.REGIST_ALREADY_EXISTS) {
					Toast.makeText(context, R.string.regist_already_exists, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.regist_fail, Toast.LENGTH_SHORT).show();
				}
				// Hands the result back to ProgressAsynTask after the status has been handled
				// here.
				super.onPostExecute(result);
			}

		}.execute();
	}
}
