/*
 * Lets the user view and edit a camera's outgoing mail settings. onCreate looks up the Camera for
 * the "sn" extra and inflates the form, and onCreateView shows the activity's OK button and loads
 * a JNI.MailInfo in the background. That object fills the text fields and the two choice labels.
 * Authentication and encryption are held as int indices set by list dialogs. OK reads and trims
 * the text fields, checks them with checkIsOk, and sends a new MailInfo through setMailInfo, which
 * replaces the cached mailInfo on success.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.PatternMatchUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingParamsEmailFragment extends Fragment implements View.OnClickListener {
	
	public static final String TAG = SettingParamsEmailFragment.class.getSimpleName();
	
	/**
	 * Cache of the settings last loaded or successfully saved; while it is non-null, init skips
	 * the device call.
	 */
	private JNI.MailInfo mailInfo;
	
	private String receiver;
	private String server;
	private String username;
	private String password;
	private String sender;
	private String port;
	/**
	 * 0 means off and 1 means on, matching the item order in onTouchCert and the labels in
	 * setDataToScreen.
	 */
	private int authenticate;
	/**
	 * 0 means none, 1 means SSL and 2 means TLS, matching the list index in onTouchEncrypt.
	 */
	private int encryptionType;
	
	private ConnectManager manager;
	private SettingActivity context;
	private Camera camera;
	
	private String cert;
	private String encrypt;
	
	private LayoutInflater inflater;
	
	private View view;
	private EditText etReceiver;
	private EditText etServer;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etSender;
	private EditText etPort;
	private TextView tvCert;
	private TextView tvEncrypt;
	private View layoutCert;
	private View layoutEncrypt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = (SettingActivity) getActivity();
		inflater = context.getLayoutInflater();
		manager = ConnectManager.getInstance();
		camera = manager.getCamera(context.getIntent().getStringExtra("sn"));
		
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Only the OK button is used by this fragment, so only it is hidden and detached.
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		super.onDestroyView();
	}
	
	private void findView(){
		view = inflater.inflate(R.layout.fragment_setting_params_email, null);
		etReceiver = (EditText) view.findViewById(R.id.et_setting_parameters_email_receiver);
		etServer = (EditText) view.findViewById(R.id.et_setting_parameters_email_server);
		etUsername = (EditText) view.findViewById(R.id.et_setting_parameters_email_username);
		etPassword = (EditText) view.findViewById(R.id.et_setting_parameters_email_password);
		etSender = (EditText) view.findViewById(R.id.et_setting_parameters_email_sender);
		etPort = (EditText) view.findViewById(R.id.et_setting_parameters_email_port);
		tvCert = (TextView) view.findViewById(R.id.tv_setting_parameters_email_cert);
		tvEncrypt = (TextView) view.findViewById(R.id.tv_setting_parameters_email_encrypt);
		layoutCert = view.findViewById(R.id.layout_setting_parameters_email_cert);
		layoutEncrypt = view.findViewById(R.id.layout_setting_parameters_email_encrypt);
	}
	
	private void setListener(){
		layoutCert.setOnClickListener(this);
		layoutEncrypt.setOnClickListener(this);
	}
	
	private void init(){
		context.setOkButtonVisibility(View.VISIBLE);
		context.setOkButtonOnClickListener(this);
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_getting_now) {
			
			@Override
			protected Boolean doInBackground(Void... arg0) {
				if (mailInfo == null) {
					mailInfo = manager.getMailInfo(camera.getSn());
				}
				// A null result is treated as a failed load.
				return mailInfo != null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(mailInfo);
				} else {
					Toast.makeText(context,
							R.string.setting_getting_fail, Toast.LENGTH_LONG)
							.show();
					// OK is hidden when loading fails, and the form keeps its layout defaults.
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private void setDataToScreen(JNI.MailInfo mailInfo){
		etReceiver.setText(mailInfo.getReceiverAddr());
		etServer.setText(mailInfo.getServerAddr());
		etUsername.setText(mailInfo.getUsername());
		etPassword.setText(mailInfo.getPassword());
		etSender.setText(mailInfo.getSendAddr());
		etPort.setText(mailInfo.getPort()+"");
		this.authenticate = mailInfo.getAuthenticate();
		this.encryptionType = mailInfo.getEncryptionType();
		// A value outside the listed codes leaves the label as it was while the field keeps the
		// raw value, so OK sends it back unchanged.
		if(authenticate == 0){
			tvCert.setText(R.string.setting_parameters_email_cert_off);
		}else if(1 == authenticate){
			tvCert.setText(R.string.setting_parameters_email_cert_on);
		}
		
		if(encryptionType == 0){
			tvEncrypt.setText(R.string.setting_parameters_email_encrypt_none);
		}else if(1 == encryptionType){
			tvEncrypt.setText(R.string.setting_parameters_email_encrypt_ssl);
		}else if(2 == encryptionType){
			tvEncrypt.setText(R.string.setting_parameters_email_encrypt_tls);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bt_setting_title_ok){
			onClickOk();
			
		}else if(v == layoutCert){
			onTouchCert();
			
		}else if(v == layoutEncrypt){
			onTouchEncrypt();
		}
	}

	private void onClickOk(){
		receiver = etReceiver.getText().toString().trim();
		server = etServer.getText().toString().trim();
		username = etUsername.getText().toString().trim();
		password = etPassword.getText().toString().trim();
		sender = etSender.getText().toString().trim();
		port = etPort.getText().toString().trim();
		// On invalid input, only a toast appears and nothing is sent.
		if(!checkIsOk()){
			Toast.makeText(context, R.string.input_error, Toast.LENGTH_LONG).show();
			return;
		}else{
			//do setting
			JNI.MailInfo userSetting  = new JNI.MailInfo();
			userSetting.setReceiverAddr(receiver);
			userSetting.setServerAddr(server);
			userSetting.setUsername(username);
			userSetting.setPassword(password);
			userSetting.setSendAddr(sender);
			// checkIsOk has already required 1 to 5 digits with a value in 1..32767 before this
			// parse runs.
			userSetting.setPort(Integer.parseInt(port));
			userSetting.setAuthenticate(authenticate);
			userSetting.setEncryptionType(encryptionType);
			
			// The settings object is passed in as params[0]. onPostExecute reuses the same object
			// to refresh the cache.
			new ProgressAsynTask<JNI.MailInfo, Void, Boolean>(context, R.string.setting_setting_now){

				@Override
				protected Boolean doInBackground(JNI.MailInfo... params) {
					return manager.setMailInfo(camera.getSn(), params[0]);
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					if(result){
						mailInfo = userSetting;
						Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
				
			}.execute(userSetting);
		}
	}
	
	private void onTouchCert(){
		String[] items = {
				getString(R.string.setting_parameters_email_cert_off),
				getString(R.string.setting_parameters_email_cert_on)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_parameters_email_cert);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list index becomes the stored code directly: 0 is off and 1 is on.
				authenticate = which;
				if(which == 0){
					tvCert.setText(R.string.setting_parameters_email_cert_off);
				}else if(1 == which){
					tvCert.setText(R.string.setting_parameters_email_cert_on);
				}
			}
		});
		builder.show();
	}
	
	private void onTouchEncrypt(){
		String[] items = {
				getString(R.string.setting_parameters_email_encrypt_none),
				getString(R.string.setting_parameters_email_encrypt_ssl),
				getString(R.string.setting_parameters_email_encrypt_tls)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_parameters_email_encrypt);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list index becomes the stored code: 0 is none, 1 is SSL and 2 is TLS.
				encryptionType = which;
				if(which == 0){
					tvEncrypt.setText(R.string.setting_parameters_email_encrypt_none);
				}else if(1 == which){
					tvEncrypt.setText(R.string.setting_parameters_email_encrypt_ssl);
				}else if(2 == which){
					tvEncrypt.setText(R.string.setting_parameters_email_encrypt_tls);
				}
			}
		});
		builder.show();
	}

	/**
	 * Uses &= so every check is evaluated, and any single failure makes the result false. For
	 * example, server "a.b" passes, while "host", ".com" and "mail." fail.
	 */
	private boolean checkIsOk(){
		boolean result = true;
		result &= PatternMatchUtil.isEmailAddress(receiver);
		result &= PatternMatchUtil.isEmailAddress(sender);
		result &= server.contains(".") && !server.startsWith(".") && !server.endsWith(".");
		result &= !TextUtils.isEmpty(username);
		result &= !TextUtils.isEmpty(password);
		
		// The length test runs before parsing, so at most 5 digits reach parseInt and the value
		// cannot overflow. For example, "25" passes; "" and "123456" fail on length; "0" and
		// "40000" fail on range.
		if(port.length() > 5 || port.length() <= 0 || !TextUtils.isDigitsOnly(port)){
			result = false;
		}else{
			int number = Integer.parseInt(port);
			if(number > 32767 || number < 1){
				result = false;
			}
		}
		
		return result;
	}
}
