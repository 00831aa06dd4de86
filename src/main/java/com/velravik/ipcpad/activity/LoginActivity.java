/*
 * Login screen that runs only on large screens: on smaller ones it locks to portrait and shows a
 * dialog whose button opens a download page in the browser and finishes. On a tablet it restores
 * saved credentials. A background thread decides whether the internet is reachable, then
 * initialises ConnectManager with either the device-init service address or an empty string and
 * raises isInited. Login waits for isInited, then either opens MainActivity in local mode (empty
 * username) or logs in through NetUtil. isInternet and isInited are volatile flags shared between
 * the UI thread and the worker threads.
 */
package com.velravik.ipcpad.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.service.HeartBeatService;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.PatternMatchUtil;
import com.velravik.ipcpad.utils.PreferenceUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	public static final String TAG = LoginActivity.class.getSimpleName();
	private EditText et_login_username;
	private EditText et_login_password;
	private Button bt_login;
	private Button bt_login_save;
	private Button bt_login_forget;
	private Button bt_login_regist;
	private Button bt_login_test;
	private Button bt_login_username_del;
	private Button bt_login_password_del;
	private CheckBox cb_login_save;
	private Context context;
	private HomeKeyEventBroadCastReceiver receiver;
	/**
	 * Set true by checkInternet or by a ping thread that reaches its host, and never reset here;
	 * read by the init thread and by startOnlineMode.
	 */
	private volatile boolean isInternet = false;
    /**
     * Raised once ConnectManager.init has returned; onClickLogin polls it so no login check runs
     * before init.
     */
    private volatile boolean isInited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Listens while the login screen lives; unregistered in onDestroy.
		receiver = new HomeKeyEventBroadCastReceiver();
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Phones and other small screens get only the dialog; none of the login views or listeners
		// are set up on that path.
		if(!isTablet(context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(R.string.is_not_pad);
			builder.setInverseBackgroundForced(false);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse("http://www.vendor.example/downloadCenter.jsp");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					LoginActivity.this.finish();
				}
			});
			builder.show();
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	
	        // On first run the help screen is started on top, so the login screen sits underneath
	        // it.
	        if(PreferenceUtil.isFirstRun()) {
	        	Intent intent = new Intent(this,HelpActivity.class);
	        	startActivity(intent);
	        }
	    	
			setContentView(R.layout.activity_login);
			findView();
			getSavedPassword();
			// Listeners are added after the saved values are restored, so restoring the fields
			// does not run the username text watcher.
			setListener();

            // The 3000 ms sleep gives the ping threads started by checkInternet time to finish:
            // each is cut off by its watchdog after 2000 + 300 = 2300 ms, so a reachable host has
            // normally set isInternet before it is read here.
            new Thread() {
                @Override
                public void run() {
                    checkInternet();
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isInternet) {
                        ConnectManager.getInstance().init(Constant.DEVICE_INIT_SERVICE);
                    }
                    else {
                        // Without internet ConnectManager is still initialised, with an empty
                        // address, so isInited is raised on both paths.
                        ConnectManager.getInstance().init("");
                    }
                    isInited = true;
                }
            }.start();
		}
		
	}
	private boolean isTablet(Context context) {
	    // Masks the size bits of screenLayout: LARGE (3) and XLARGE (4) pass, while a NORMAL (2)
	    // phone screen gives false.
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	@Override
	protected void onDestroy() {
		// Unregisters the receiver from onCreate, then ends the whole app process, so destroying
		// the login screen quits the app.
		unregisterReceiver(receiver);
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	private void findView() {
		et_login_username = (EditText) findViewById(R.id.et_login_username);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_login_save = (Button) findViewById(R.id.bt_login_save);
		bt_login_forget = (Button) findViewById(R.id.bt_login_forget);
		bt_login_regist = (Button) findViewById(R.id.bt_login_regist);
		bt_login_test = (Button) findViewById(R.id.bt_login_test);
		bt_login_username_del = (Button) findViewById(R.id.bt_login_username_del);
		bt_login_password_del = (Button) findViewById(R.id.bt_login_password_del);
		cb_login_save = (CheckBox) findViewById(R.id.cb_login_save);
	}

	private void setListener() {
		bt_login.setOnClickListener(this);
		bt_login_save.setOnClickListener(this);
		bt_login_forget.setOnClickListener(this);
		bt_login_regist.setOnClickListener(this);
		bt_login_test.setOnClickListener(this);
		bt_login_username_del.setOnClickListener(this);
		bt_login_password_del.setOnClickListener(this);
		et_login_username.setOnFocusChangeListener(this);
		et_login_password.setOnFocusChangeListener(this);
		
		et_login_username.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the username clears the password, so a restored password is not kept
				// for a different username. An empty username switches the button to local login
				// and unticks save.
				et_login_password.setText("");
				if(TextUtils.isEmpty(s)) {
					cb_login_save.setChecked(false);
					bt_login.setText(R.string.login_local);
				}
				else {
					bt_login.setText(R.string.login_online);
				}
			}
		});
	}
	
	private void getSavedPassword() {
		// A null result means nothing is stored and the screen starts in local mode; otherwise
		// index 0 is the username and index 1 the password.
		String[] result = PreferenceUtil.getUsernamePassword();
		if(result == null) {
			cb_login_save.setChecked(false);
			bt_login.setText(R.string.login_local);
		}
		else {
			et_login_username.setText(result[0]);
			et_login_password.setText(result[1]);
			cb_login_save.setChecked(true);
			bt_login.setText(R.string.login_online);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == bt_login) {
			onClickLogin();
		} else if (v == bt_login_save) {
			// The save button only toggles the checkbox; nothing is stored until a login runs
			// checkSavePassword.
			cb_login_save.setChecked(!cb_login_save.isChecked());
		} else if (v == bt_login_forget) {
			onForget();
		} else if (v == bt_login_regist) {
			onRegist();
		} else if (v == bt_login_test) {
			onClickTest();
		} else if (v == bt_login_username_del) {
			onDeleteUsername();
		} else if (v == bt_login_password_del) {
			onDeletePassword();
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each delete button is visible only while its own field has focus.
		if (v == et_login_username) {
			bt_login_username_del.setVisibility(hasFocus ? View.VISIBLE
					: View.INVISIBLE);
		} else if (v == et_login_password) {
			bt_login_password_del.setVisibility(hasFocus ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	private void onClickLogin() {
		// The background step only polls isInited every 300 ms; all field checks run in
		// onPostExecute on the UI thread once init is done.
		new ProgressAsynTask<Void, Void, Void>(context, R.string.logging) {

			@Override
			protected Void doInBackground(Void... params) {
                // wait until the connection manager has been initialised
                while(!isInited) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(LoginActivity.this
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				String username = et_login_username.getText().toString()
						.trim();
				String password = et_login_password.getText().toString()
						.trim();
				// Checks run in order. An empty username means local mode. "abc" fails the e-mail
				// check and shows the error toast. A valid address with a password of "   " trims
				// to empty and asks for the password.
				if (TextUtils.isEmpty(username)) {
					// Local mode still goes through checkSavePassword, so with save unticked any
					// stored credentials are cleared.
					checkSavePassword("", "");
					startLocalMode();
				} else if (!PatternMatchUtil.isEmailAddress(username)) {
					Toast.makeText(context, R.string.username_password_error,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password)) {
					Toast.makeText(context,
							R.string.login_please_input_password,
							Toast.LENGTH_SHORT).show();
				} else {
					checkSavePassword(username, password);
					startOnlineMode(username, password);
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Goes straight to online mode with a fixed account, skipping the field checks, the credential
	 * saving and the wait for isInited that onClickLogin uses.
	 */
	private void onClickTest() {
		String username = "tester@account.example";
		String password = "PASSWORD_PLACEHOLDER";
		if (TextUtils.isEmpty(username)) {
			startLocalMode();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(context, R.string.login_please_input_password,
					Toast.LENGTH_SHORT).show();
		} else {
			startOnlineMode(username, password);
		}
	}

	private void onRegist() {
		Intent intent = new Intent(context, RegistActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code REGIST_ACTIVITY_RESULT_OK is handled, and its data must carry a
		// "username" extra. The password is cleared and focused for fresh entry.
		if (resultCode == Constant.REGIST_ACTIVITY_RESULT_OK) {
			String username = data.getStringExtra("username");
			et_login_username.setText(username);
			et_login_password.setText("");
			et_login_password.requestFocus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onForget() {
		// The negative button has no listener, so it only dismisses the dialog.
		View view = getLayoutInflater().inflate(
				R.layout.dialog_fergot_password, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.et_forget_password);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.retrieve_password);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String username = editText.getText().toString();
						// The address is checked locally before any request; invalid input only
						// shows a toast.
						if (PatternMatchUtil.isEmailAddress(username)) {
							findingPassword(username);
						} else {
							Toast.makeText(context,
									R.string.retrieve_username_error,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Restores the empty, local-mode state that the text watcher also sets when the username
	 * becomes empty.
	 */
	private void onDeleteUsername() {
		(et_login_username).setText("");
		(et_login_password).setText("");
		cb_login_save.setChecked(false);
		bt_login.setText(R.string.login_local);
	}

	private void onDeletePassword() {
		(et_login_password).setText("");
	}

	private void findingPassword(String username) {
		new ProgressAsynTask<String, Void, Integer>(context,
				R.string.retrieve_password) {

			@Override
			protected Integer doInBackground(String... params) {
				// FIND_PASSWORD_OK means sent, FIND_PASSWORD_NOT_EXIST means unknown username, and
				// any other value is a failure; onPostExecute maps these to toasts.
				return NetUtil.findPassword(params[0]);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == Constant.FIND_PASSWORD_OK) {
					Toast.makeText(context,
							R.string.retrieve_username_ok,
							Toast.LENGTH_LONG).show();
				} else if (result == Constant.FIND_PASSWORD_NOT_EXIST) {
					Toast.makeText(context,
							R.string.retrieve_username_not_exist,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context,
							R.string.retrieve_username_fail,
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}.execute(username);
	}

	/**
	 * When ticked it stores the given pair, which is empty strings for local mode; when unticked
	 * it stores nulls.
	 */
	private void checkSavePassword(String username, String password) {
		if (cb_login_save.isChecked()) {
			PreferenceUtil.saveUsernamePassword(username, password);
		} else {
			PreferenceUtil.saveUsernamePassword(null, null);
		}
	}


	private void startLocalMode() {
		// Local mode keeps no login name and contacts no server before opening the main screen.
		App.getInstance().setLoginName("");
		/* 启动主界面 */
		Intent intent = new Intent(context, MainActivity.class);
		startActivity(intent);
	}

	private void startOnlineMode(String username, String password) {

		new ProgressAsynTask<String, Void, Integer>(context,
				getString(R.string.logging)) {
			// The App instance is captured when the task object is built, on the UI thread.
			App app = App.getInstance();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(String... params) {
				// LOGIN_FAIL is reserved here for "no internet" and shows login_fail; every other
				// non-zero result is reported as a username or password error.
				if(!isInternet) {
					return Constant.LOGIN_FAIL;
				}
				else {
					// Credentials are stored in App before the server answers, so they stay set
					// even when the login fails.
					app.setLoginName(params[0]);
					app.setPassword(params[1]);
					int result = NetUtil.login(params[0],
							params[1]);
					if(result == Constant.LOGIN_OK) {
						// The login report is sent only for a non-test account with a push token.
						// The heartbeat service starts only when that report returns 0;
						// MainActivity.onDestroy stops the service and reports logout.
						if(!app.isTestAccount() && !TextUtils.isEmpty(app.getPushToken())) {
							int reportRlt = NetUtil.accountStatusReport(app.getPushToken(), Constant.PUSH_MSG_REPORT_LOGIN);
							if(reportRlt == 0) {
								Intent intent = new Intent(context,HeartBeatService.class);
								context.startService(intent);
							}
						}
					}
					return result;
						
				}
				
			}

			@Override
			protected void onPostExecute(Integer result) {
				// On success the main screen opens on top; the login screen is not finished.
				if (result == Constant.LOGIN_OK) {
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);
				} else if(result == Constant.LOGIN_FAIL) {
					Toast.makeText(context, R.string.login_fail, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(context, R.string.username_password_error, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}.execute(username, password);
	}

	private void checkInternet() {
		// A connected mobile network counts as internet without probing. Any other connected type
		// starts one ping thread per host and returns at once, with results arriving later through
		// isInternet. With no active network isInternet stays false.
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(con != null) {
			NetworkInfo info = con.getActiveNetworkInfo();
			if(info != null && info.isConnected()) {
				if(info.getType() == ConnectivityManager.TYPE_MOBILE){
					isInternet = true;
				}
				else {
					// ping well-known hosts; any reachable one marks the internet as available
					final String address[] = {"114.114.114.114","114.114.115.115","208.67.222.222","208.67.220.220","8.8.4.4","8.8.8.8","baidu.com" ,"taobao.com","qq.com","163.com","sina.com","12306.cn","360.cn","cctv.com","dnspod.cn","dnsv5.com","edu.cn","google.com","amazon.com","yahoo.com","youtube.com","facebook.com","microsoft.com","apple.com","samsung.com","android.com","bbc.com"};
					for(String addr: address) {
						new Task(addr).start();
					}
				}
			}
		}
	}
	
	/**
	 * Each thread only ever writes true, so isInternet ends true if at least one host answers,
	 * whatever order the threads finish in.
	 */
	class Task extends Thread {
		private String address;
		public Task(String address) {
			this.address = address;
		}
		@Override
		public void run() {
			if(ping(address,1,2000)) {
				isInternet = true;
			}
		}
	}
	
	 /**
	  * Runs the system ping command for count packets. It reports true only when ping exits with
	  * status 0 and no output line contains "100%" (full packet loss). With count 1 and delay
	  * 2000, the watchdog interrupts the caller after 2300 ms, which makes waitFor throw; the
	  * catch turns that, and any other exception, into false.
	  */
	 private  boolean ping(String address,int count,final long delay) {
		
		 final Thread  mainThread = Thread.currentThread();
		 
		 // interrupts the waiting thread if ping takes too long
		 Thread subThread = new Thread() {
			public void run() {
				try {
					sleep(delay + 300);
					mainThread.interrupt();
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			};
		};
		 
		BufferedReader reader = null;
		Process process = null;
		
		try {
			String prog = "ping -c " + count + " " + address;
			process = Runtime.getRuntime().exec(prog);
			subThread.start();
			int status = process.waitFor();
			
			if(status == 0) {
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while((line = reader.readLine()) != null) {
					if(line.contains("100%")) {
						return false;
					}
				}
			}
			else {
				return false;
			}
			

			return true;
				
		} catch (Exception e) {
			return false;
		}finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// ends a ping the watchdog cut short and closes its streams
			if(process != null) {
				process.destroy();
			}
		}
	 }
	
	 /**
	  * Quits the app when the system closes its dialogs because Home or Recent apps was pressed;
	  * other reasons, or none, are ignored. It is registered in onCreate on both the phone and
	  * tablet paths.
	  */
	 class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
	        static final String SYSTEM_REASON = "reason";
	        static final String SYSTEM_HOME_KEY = "homekey";
	        static final String SYSTEM_RECENT_APPS = "recentapps";
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	                String reason = intent.getStringExtra(SYSTEM_REASON);
	                if (reason != null)
	                {
	                    if (reason.equals(SYSTEM_HOME_KEY) || reason.equals(SYSTEM_RECENT_APPS))
	                    {
	                        android.os.Process.killProcess(android.os.Process.myPid());
	                        System.exit(0);
	                    }
	                }
	            }
	        }
	  }

}
