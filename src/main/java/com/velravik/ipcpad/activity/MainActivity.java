/*
 * Main screen that switches five tab fragments in one container from a bottom button bar, with one
 * attached at a time. For its whole life it keeps the screen on and holds a Wi-Fi multicast lock,
 * acquired in onCreate and released in onDestroy. Teardown undoes the login state. For an online,
 * non-test account it stops the heartbeat service and sends a logout report on a background
 * thread; in every case it then clears cameras, media-file state and the login name. Back must be
 * pressed twice within two seconds to leave, and activity results are passed on to the camera
 * fragment.
 */
package com.velravik.ipcpad.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.fragment.CameraVideoFragment;
import com.velravik.ipcpad.fragment.CloudFragment;
import com.velravik.ipcpad.fragment.MoreFragment;
import com.velravik.ipcpad.fragment.PhotoFragment;
import com.velravik.ipcpad.fragment.VideoFragment;
import com.velravik.ipcpad.service.HeartBeatService;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.NetUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private App app;
	private Button btCamera;
	private Button btImage;
	private Button btVideo;
	private Button btCloud;
	private Button btMore;
	private View layout_main_bottom;
	private Fragment fgCamera;
	private Fragment fgImage; 
	private Fragment fgVideo;
	private Fragment fgCloud;
	private Fragment fgMore;
	private FragmentManager manager;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
	 * toast.
	 */
	private long lastBackTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getInstance();
		context = this;
		setContentView(R.layout.activity_main);
		this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This local WifiManager shadows the manager field, which holds the FragmentManager and is
		// set in init.
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        multicastLock = manager.createMulticastLock("com.velravik.multicast");
        multicastLock.acquire();
		findView();
		setListener();
		init();
	}

	@Override
	protected void onDestroy() {
		// The service stop and logout report run on a new thread, so teardown does not wait for
		// the network call.
		if (!app.isLocalLogin() && !app.isTestAccount()) {
			new Thread() {
				public void run() {
					Intent intent = new Intent(context,HeartBeatService.class);
					context.stopService(intent);
					// The logout report pairs with the login report sent after a successful login.
					NetUtil.accountStatusReport(App.getInstance().getPushToken(),Constant.PUSH_MSG_REPORT_LOGOUT);
				};
			}.start();
		}
		ConnectManager.getInstance().clearCamera();
		MediaFileUtil.uninit();
		App.getInstance().setLoginName("");
		// Releases the lock acquired in onCreate, pairing the two calls over the activity's life.
		multicastLock.release();
		super.onDestroy();
	}
	
	
	private void findView() {
		btCamera = (Button) findViewById(R.id.bt_main_bottom_1);
		btImage = (Button) findViewById(R.id.bt_main_bottom_2);
		btVideo = (Button) findViewById(R.id.bt_main_bottom_3);
		btCloud = (Button) findViewById(R.id.bt_main_bottom_4);
		btMore = (Button) findViewById(R.id.bt_main_bottom_5);
    	layout_main_bottom = findViewById(R.id.layout_main_bottom);
	}
	private void setListener() {
		btCamera .setOnClickListener(this);
		btImage.setOnClickListener(this);
		btVideo.setOnClickListener(this);
		btCloud.setOnClickListener(this);
		btMore.setOnClickListener(this);
	}
	
	/**
	 * All five fragments are added once and the four inactive ones detached. A detached fragment
	 * stays in the manager but loses its view, so tab switches reuse these instances instead of
	 * creating new ones.
	 */
	private void init() {
		fgCamera = new CameraVideoFragment();
		fgImage = new PhotoFragment();
		fgVideo = new VideoFragment();
		fgCloud = new CloudFragment();
		fgMore = new MoreFragment();

		manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.fragment_main_container, fgCamera);
		transaction.add(R.id.fragment_main_container, fgImage);
		transaction.add(R.id.fragment_main_container, fgVideo);
		transaction.add(R.id.fragment_main_container, fgCloud);
		transaction.add(R.id.fragment_main_container, fgMore);
		transaction.attach(fgCamera);
		transaction.detach(fgImage);
		transaction.detach(fgVideo);
		transaction.detach(fgCloud);
		transaction.detach(fgMore);
		transaction.commit();
	}
	
	@Override
	public void onClick(View v) {
     	// Each branch attaches the chosen tab, detaches the other four and gives only its button
     	// the highlight background; a click from any other view commits an empty transaction.
     	FragmentTransaction transaction = manager.beginTransaction();
		if(v == btCamera) {
			transaction.attach(fgCamera); 
			transaction.detach(fgImage);
			transaction.detach(fgVideo);
			transaction.detach(fgCloud);
			transaction.detach(fgMore);
			btCamera.setBackgroundResource(R.drawable.bottom_background);
			btImage.setBackgroundResource(R.color.transparent);
			btVideo.setBackgroundResource(R.color.transparent);
			btCloud.setBackgroundResource(R.color.transparent);
			btMore.setBackgroundResource(R.color.transparent);
		}else if(v == btImage) {
			transaction.attach(fgImage); 
			transaction.detach(fgCamera);
			transaction.detach(fgVideo);
			transaction.detach(fgCloud);
			transaction.detach(fgMore);
			btCamera.setBackgroundResource(R.color.transparent);
			btImage.setBackgroundResource(R.drawable.bottom_background);
			btVideo.setBackgroundResource(R.color.transparent);
			btCloud.setBackgroundResource(R.color.transparent);
			btMore.setBackgroundResource(R.color.transparent);
		}else if(v == btVideo) {
			transaction.attach(fgVideo); 
			transaction.detach(fgCamera);
			transaction.detach(fgImage);
			transaction.detach(fgCloud);
			transaction.detach(fgMore);
			btCamera.setBackgroundResource(R.color.transparent);
			btImage.setBackgroundResource(R.color.transparent);
			btVideo.setBackgroundResource(R.drawable.bottom_background);
			btCloud.setBackgroundResource(R.color.transparent);
			btMore.setBackgroundResource(R.color.transparent);
		}else if(v == btCloud) {
			transaction.attach(fgCloud);
			transaction.detach(fgCamera);
			transaction.detach(fgImage);
			transaction.detach(fgVideo);
			transaction.detach(fgMore);
			btCloud.setBackgroundResource(R.drawable.bottom_background);
			btCamera.setBackgroundResource(R.color.transparent);
			btImage.setBackgroundResource(R.color.transparent);
			btVideo.setBackgroundResource(R.color.transparent);
			btMore.setBackgroundResource(R.color.transparent);
		}else if(v == btMore) {
			transaction.attach(fgMore);
			transaction.detach(fgCamera);
			transaction.detach(fgImage);
			transaction.detach(fgVideo);
			transaction.detach(fgCloud);
			btCamera.setBackgroundResource(R.color.transparent);
			btImage.setBackgroundResource(R.color.transparent);
			btVideo.setBackgroundResource(R.color.transparent);
			btCloud.setBackgroundResource(R.color.transparent);
			btMore.setBackgroundResource(R.drawable.bottom_background);
		}
		transaction.commit();
	} 
	
	/**
	 * Lets callers show or hide the bottom bar with View.VISIBLE, INVISIBLE or GONE;
	 * onActivityResult depends on this bar being shown.
	 */
	public void setBottomBarVisibility(int visibility){
		layout_main_bottom.setVisibility(visibility);
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
             
            case KeyEvent.KEYCODE_BACK:
                // require a second back press within two seconds to exit
                long nowBackTime = System.currentTimeMillis();
                // Example: a first press at t=5000 gives 5000 - 0 > 2000, so the time is stored
                // and the toast shown. A second press at 6500 gives 1500, which falls through to
                // the default back handling. A press at 8000 instead would show the toast again.
                if(nowBackTime - lastBackTime > 2000) {
                    lastBackTime = nowBackTime;
                    Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // isShown is true only when the button and all its ancestors are visible, so results are
	    // not passed to the camera fragment while the bottom bar is hidden. The cast relies on
	    // init having made fgCamera a CameraVideoFragment.
	    if(btCamera.isShown()){
            ((CameraVideoFragment)fgCamera).onActivityResult(requestCode, resultCode, data);
        
        }
		super.onActivityResult(requestCode, resultCode,data);
	}
	
}
