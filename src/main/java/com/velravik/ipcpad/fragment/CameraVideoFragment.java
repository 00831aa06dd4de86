/*
 * Shows a panel of up to four camera video windows beside a list of the user's cameras, and
 * connects to those cameras in the background. onCreate inflates the layout, binds the views and
 * starts init, which adds cameras through ConnectManager and then starts a connection thread for
 * each one. Each connection thread ends by posting MSG_FLASH_LIST to the handler, so the adapter
 * redraws each camera's state on the handler's thread. Tapping a connected camera plays it in the
 * selected window, chosen by a single tap on that window. A double tap toggles full screen, and
 * the context menu opens camera settings or deletes the camera on the server.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.APModeActivity;
import com.velravik.ipcpad.activity.AddDeviceActivity;
import com.velravik.ipcpad.activity.LanDeviceSettingActivity;
import com.velravik.ipcpad.activity.MainActivity;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.holder.DeviceListHolder;
import com.velravik.ipcpad.utils.LogUtil;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;
import com.velravik.ipcpad.view.CameraVideoView;
import com.velravik.ipcpad.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头视频面板页面
 * 同时可监控最多四台摄像头，点击播放，双击全屏
 *
 */
public class CameraVideoFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CameraVideoView.OnDoubleClickListener, PullRefreshListView.OnRefreshListener, CameraVideoView.OnOneClickListener{

	/**
	 * Built once in onCreate and returned unchanged by onCreateView, so the same view tree is
	 * reused.
	 */
	private View view;//视图

	//与主Activity的交互
	private MainActivity context;//Activity
	/**
	 * Shared singleton that owns the Camera objects and their connections; list holds the same
	 * objects it returns.
	 */
	private ConnectManager manager;//设备连接管理器
	private LayoutInflater inflater;//视图生成器

	//页面元素句柄
	private View layout_main_title;//面板头布局
	private View layout_main_list;//列表布局
	private TextView tv_main_title;//面板头，显示播放摄像头的名字
	private Button bt_camera_list_back;//返回面板的按钮
	private Button bt_main_list;//面板头按钮，点击切换添加设备和AP模式
	private PullRefreshListView lv_main;//设备列表
	/**
	 * Slots are indexed 0 to MAX_CAMERA_VIDEO-1, and select picks the one that list taps play
	 * into.
	 */
	private CameraVideoView[] cvv_main = new CameraVideoView[Constant.MAX_CAMERA_VIDEO];//4个视频窗口，可以同时播放4路视频
	private ImageView[] iv_main_window = new ImageView[Constant.MAX_CAMERA_VIDEO];//4个窗口的背景框，当选中的时候显示

	//设备列表
	private List<Camera> list = new ArrayList<Camera>();//所有摄像头的列表，与适配器配合都显示在lv_main里面
	private ListViewAdapter adapter;//列表适配器

	/**
	 * Index into cvv_main and iv_main_window; onOneClick changes it and hideWindow shows the
	 * matching frame.
	 */
	private int select = 0;//当前选中的窗口
	/**
	 * Toggled by doubleClick; it is not reset when the fragment is rebuilt.
	 */
	private boolean isFullScreen = false;//是否全屏

	//用来提示toast的消息
	private final int MSG_SHOW_TOAST = 1;
	//消息，刷新列表
	private final int MSG_FLASH_LIST = 2;
	//消息，设置view的可见属性
	private final int MSG_SET_VISIBILITY = 3;
	private final String TAG = CameraVideoFragment.class.getSimpleName();

	//处理消息
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				// With no obj, arg1 is read as a string resource id; closeWindow sends it this
				// way. Otherwise obj must be a String.
				case MSG_SHOW_TOAST:{
					if(msg.obj == null){
						Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
					}
				}break;
				case MSG_FLASH_LIST:{//刷新列表
					// Safe only after init's onPreExecute has created adapter; connection threads
					// are started after that point.
					adapter.notifyDataSetChanged();
				}break;
				// obj must be a View and arg1 one of the View visibility constants.
				case MSG_SET_VISIBILITY:{//改变可见性
					((View)msg.obj).setVisibility(msg.arg1);
				}break;
				default:{

				}break;
			}
			super.handleMessage(msg);
		}

	};//处理消息


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast requires the hosting activity to be MainActivity; setBottomBarVisibility and
		// finish are called on it later.
		context = (MainActivity) getActivity();
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.fragment_camera, null);
		manager = ConnectManager.getInstance();

		// findView must run before setListener and init, since both dereference the views it
		// fills.
		findView();
		setListener();
		init();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}

	/**
	 * 关联所有需要操作的view
	 */
	private void findView() {
		bt_camera_list_back = (Button) view.findViewById(R.id.bt_main_title_back);
		bt_main_list = (Button) view.findViewById(R.id.bt_main_list);
		lv_main = (PullRefreshListView) view.findViewById(R.id.lv_main);

		layout_main_title = view.findViewById(R.id.layout_main_title);
		layout_main_list = view.findViewById(R.id.layout_main_list);
		tv_main_title = (TextView) view.findViewById(R.id.tv_main_title);

		cvv_main[0] = (CameraVideoView) view.findViewById(R.id.cvv_main_0);
		cvv_main[1] = (CameraVideoView) view.findViewById(R.id.cvv_main_1);
		cvv_main[2] = (CameraVideoView) view.findViewById(R.id.cvv_main_2);
		cvv_main[3] = (CameraVideoView) view.findViewById(R.id.cvv_main_3);

		iv_main_window[0] = (ImageView) view.findViewById(R.id.iv_main_window_0);
		iv_main_window[1] = (ImageView) view.findViewById(R.id.iv_main_window_1);
		iv_main_window[2] = (ImageView) view.findViewById(R.id.iv_main_window_2);
		iv_main_window[3] = (ImageView) view.findViewById(R.id.iv_main_window_3);
	}

	/**
	 * 为view设置点击事件
	 */
	private void setListener() {
		//点击事件
		bt_camera_list_back.setOnClickListener(this);
		bt_main_list.setOnClickListener(this);
		lv_main.setOnItemClickListener(this);
		// The fragment is registered as the list's context menu source, so onCreateContextMenu and
		// onContextItemSelected below serve long presses on list rows.
		lv_main.setOnCreateContextMenuListener(this);
		lv_main.setOnRefreshListener(this);

		// The bound MAX_CAMERA_VIDEO matches the length of cvv_main and iv_main_window.
		for(int i = 0; i < Constant.MAX_CAMERA_VIDEO; i++){
			cvv_main[i].setOnDoubleClickListener(this);
			cvv_main[i].setOnOneClickListener(this);
		}
	}

	/**
	 * 初始化列表信息
	 * 自动添加设备并获取设备列表，列表为摄像头的所有信息
	 */
	private void init() {

		// The video windows are initialised whether or not cameras are found at start, so a camera
		// added later can play; onDestroy releases them.
		for(int i = 0; i < Constant.MAX_CAMERA_VIDEO; i++){
			// Each window's init is paired with uninit in onDestroy.
			cvv_main[i].init();
		}

		//设置大的面板头按钮的文字
		if(App.getInstance().isLocalLogin()){
			bt_main_list.setText(R.string.ap_mode_enter);
		}

		//自动添加设备
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.device_list_lodding) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The adapter is created before the background work starts, so list refreshes
				// posted by connection threads find it set.
				adapter = new ListViewAdapter();
				lv_main.setAdapter(adapter);
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs off the UI thread; a false result means no cameras were added and no
				// connection is tried.
				return manager.autoAddCamera();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(!result){
					Toast.makeText(context, R.string.device_list_empty, Toast.LENGTH_SHORT).show();
				}
				else{
					//获取列表
					list = manager.getAllCamera();
					connectAllDevice();//连接全部摄像头设备
					adapter.notifyDataSetChanged();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy");
		for(int i = 0; i < Constant.MAX_CAMERA_VIDEO; i++){
			cvv_main[i].uninit();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == bt_camera_list_back){//返回键
			closeWindow();
		}
		else if(v == bt_main_list){//AP模式或者添加设备
			onListButton();
		}
	}

	/**
	 * AP模式或者添加设备
	 */
	private void onListButton() {
		//判断当前的登录属性
		//如果是本地登录，则跳转到AP模式
		//否则，跳转到添加设备页面
		if(App.getInstance().isLocalLogin()){
			Intent intent = new Intent(context,APModeActivity.class);
			startActivity(intent);
		}
		else{
			Intent intent = new Intent(context, AddDeviceActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(Constant.ADD_DEVICE_RESULT_OK == resultCode){//添加设备成功
			// The extra "sn" must be present when the result is ADD_DEVICE_RESULT_OK; the camera
			// is then looked up in the manager by that serial.
			final String sn = data.getStringExtra("sn");
			// The new camera appears in the list before its connection outcome is known; connectDevice
			// refreshes the list once the connection attempt is over.
			list.add(manager.getCamera(sn));//向列表中增加您添加的设备的sn, 更新列表
			adapter.notifyDataSetChanged();
			//连接该设备
			connectDevice(sn);

		}
		else if(1001 == resultCode){//局域网设置成功，刷新列表
			// Result code 1001 comes back from the LAN settings screen started in onItemClick;
			// only the list is redrawn.
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtil.d(TAG,"onItemClick position:" + position + " id:" + id);

		//判断摄像头是否连接上
		//如果连接上了，显示摄像头预览页面
		//没有连接上，跳转到相应的设置页面

		adapter.notifyDataSetChanged();

		// Uses id rather than position because getItemId returns the adapter position, which
		// indexes list directly.
		final int index = (int) id;
		final Camera camera = list.get(index);

		// 密码错误,重新输入密码
		if (camera.getConnect() == Constant.CONNECT_PASSWORD_ERROR){
			showModifyPasswordDialog(index);
		}

		//还没有连接，尝试连接设备
		else if(camera.getConnect() == Constant.CONNECT_NOT_CONNECT){//没有连接，连接该设备
			connectDevice(camera.getSn());//连接这个摄像头
		}

		//wifi密码错误
		else if(camera.getConnect() == Constant.CONNECT_NET_ERROR){
			//跳转到相应的wifi设置界面让用户重新设置wifi密码
			Intent intent = new Intent(context, LanDeviceSettingActivity.class);
			intent.putExtra("sn", camera.getSn());
			startActivityForResult(intent, 0);
		}

		//没有连接上，点击连接该设备
		else if(!camera.isConnected()){
			
			int conn = camera.getConnect();
			//没有被选中，不可以连接
			if(conn == Constant.CONNECT_NOT_CONNECT){
				Toast.makeText(context, R.string.please_choice_connected, Toast.LENGTH_SHORT).show();
			}
			
			//密码错误，不可以连接
			else if(conn == Constant.CONNECT_PASSWORD_ERROR){
				Toast.makeText(context, R.string.username_password_error, Toast.LENGTH_SHORT).show();
			}
			
			//已经被选中了，连接
			else{
				//将连接状态清空，连接中为真
				//列表显示为连接中，等待连接结果的返回
				camera.setConnect(Constant.CONNECT_NOT_CONNECT);
				camera.setConnecting(true);
				connectDevice(camera.getSn());//连接这个摄像头
			}
		}

		//已经连接上了，点击打开播放视频
		//如果当前的片段正在播放别的视频，就结束之前的视频，启动新的视频
		else{
			// A window still loading ignores taps, so one stream is not replaced while it starts.
			if(cvv_main[select].isLodding()){//正在loading，点击无效
				return;
			}
			
			// Throttle: a tap within 1500 ms of the last one is ignored, and that tap also moves
			// the timestamp. Example: taps at 0, 1000 and 2000 ms; the second is ignored and sets
			// 1000, so the third (1000 ms later) is ignored as well.
			long now = System.currentTimeMillis();
			//1.5秒内只能点一次界面
			if (now - lastClickItemTime < 1500) {
				lastClickItemTime = now;
				return;
			}

			lastClickItemTime = now;
			tv_main_title.setText(camera.getName() + "(" + camera.getSn() + ")");//更改最上层title为选中的摄像头的名字

			if(cvv_main[select].isEmpty()){//当前片段为空，播放视频
				cvv_main[select].setCameraSn(camera.getSn());//该片段的SN号与选中的SN保持一致
				cvv_main[select].startCameraVideo();//播放视频

				// After a fresh start into an empty window the timer is cleared, so the next tap
				// is accepted at once.
				lastClickItemTime = 0;
			}
			else{//当前片段不为空，停止之前的视频，开始播放新的视频
				// A busy window swaps streams in place rather than being stopped and started here.
				cvv_main[select].reStartCameraVideo(camera.getSn());
			}
			
		}
	}

	@Override
	public boolean onOneClick(View view, MotionEvent e) {
		//点击了其他窗口时，将其设为当前窗口并显示它的背景框
		if(view == cvv_main[0]){
			if(select != 0){
				select = 0;
				hideWindow(0);
				return true;
			}
		}
		else if(view == cvv_main[1]){
			if(select != 1){
				select = 1;
				hideWindow(1);
				return true;
			}
		}
		else if(view == cvv_main[2]){
			if(select != 2){
				select = 2;
				hideWindow(2);
				return true;
			}
		}
		else if(view == cvv_main[3]){
			if(select != 3){
				select = 3;
				hideWindow(3);
				return true;
			}
		}
		else{
			return true;
		}
		return false;
	}

	/**
	 * 设置指定窗口的背景是可见的，其他窗口隐藏，让用户能够清楚的知道当前播放的窗口
	 * @param which 要可见的背景编号
	 */
	private void hideWindow(int which) {
		// Exactly one frame, the one at which, ends up VISIBLE; INVISIBLE keeps the other frames'
		// layout space.
		for(int i = 0; i < Constant.MAX_CAMERA_VIDEO; i++){
			if(i == which){
				iv_main_window[i].setVisibility(View.VISIBLE);
			}
			else{
				iv_main_window[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void doubleClick(View view, MotionEvent e) {
		//先翻转标志，标志为真时隐藏底栏、标题和列表，否则显示出来
		isFullScreen = !isFullScreen;
		if(isFullScreen){
			// The bottom bar is hidden first when entering full screen and shown last when leaving
			// it, so the order mirrors itself.
			context.setBottomBarVisibility(View.GONE);
			layout_main_title.setVisibility(View.GONE);
			layout_main_list.setVisibility(View.GONE);
		}
		else{
			layout_main_title.setVisibility(View.VISIBLE);
			layout_main_list.setVisibility(View.VISIBLE);
			context.setBottomBarVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.device_list_menu);
		// Item ids 0 and 1 are the values onContextItemSelected switches on.
		menu.add(0, 0, 0, R.string.device_list_setting);
		menu.add(0, 1, 0, R.string.device_list_delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//列表位置减一得到摄像头在列表中的序号
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position is one ahead of the index in list, so one is subtracted; a position of
		// 0 would give index -1.
		final Camera camera = list.get(menuInfo.position - 1);

		int id = item.getItemId();

		//登录状态为本地登陆，不操作
		if(App.getInstance().isLocalLogin()){
			Toast.makeText(context, R.string.device_list_logined_to_operate, Toast.LENGTH_SHORT).show();
		}
		else{
			if(0 == id){//设置界面
				if(camera.isConnected()){//摄像头已经连接上，打开摄像头的设置界面
					Intent intent = new Intent(context,SettingActivity.class);//打开摄像头的设置界面
					intent.putExtra("sn", camera.getSn());
					startActivity(intent);
				}
				else{//否则，提示未连接不能操作
					Toast.makeText(context, R.string.device_list_connected_to_operate, Toast.LENGTH_SHORT).show();
				}
			}
			else if(1 == id){//删除设备
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.device_list_delete);
				builder.setMessage(R.string.device_list_delete_or_not);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//在服务上删除设备
						deleteDevice(camera);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
			// After handling a known id, the event is still passed to the superclass.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * 要求对wifi摄像头重新修改密码
	 * @param position 摄像头的列表号
	 */
	private void showModifyPasswordDialog(final int position) {
		// A local view variable shadows the fragment's view field inside this method.
		View view = inflater.inflate(R.layout.dialog_camera_list_modify_password, null);
		final EditText etPassword = (EditText) view.findViewById(R.id.et_device_list_modify_password);
		final EditText etRePassword = (EditText) view.findViewById(R.id.et_device_list_modify_repassword);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String password = etPassword.getText().toString().trim();//读取输入密码
				String rePassword = etRePassword.getText().toString().trim();

				//两次输入的密码不相同
				if(!password.equals(rePassword)){
					Toast.makeText(context, R.string.device_list_modify_repassword_error, Toast.LENGTH_LONG).show();
				}

				//两次输入的密码相同，尝试连接新密码
				else{
					// The password is set off the UI thread. connectDevice then starts a second
					// thread for the connection and refreshes the list when it finishes.
					new Thread(){
						public void run() {
							// position was fixed when the dialog was shown, so it must still index
							// the same camera when OK is pressed.
							Camera camera = list.get(position);
							camera.setPassword(password);//更改相应列表的密码
							connectDevice(camera.getSn());//连接这个摄像头，完成后刷新列表
						};
					}.start();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Time of the last back press, used by closeWindow; it starts at 0, so the first press always
	 * shows the toast.
	 */
	private long lastDownTime = 0;
	/**
	 * Time of the last accepted or throttled list tap for the 1500 ms check in onItemClick.
	 */
	private long lastClickItemTime = 0;
	/**
	 * 关闭当前的摄像头监控窗口
	 */
	public void closeWindow() {
		long keyDownTime = System.currentTimeMillis();
		// Two presses within 2000 ms finish the activity. Example: a press at 10000 ms shows the
		// toast and a press at 11500 ms (1500 ms later) calls finish.
		if (keyDownTime - lastDownTime > 2000) {
			lastDownTime = keyDownTime;
			// Sent through the handler with the string id in arg1 and obj left null.
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
					R.string.press_again_exit, 0));
		} else {
			context.finish();
		}
	}

	/**
	 * 连接所有的设备
	 */
	private void connectAllDevice() {
		// Marks each camera as connecting before starting its thread, so the adapter shows a
		// progress spinner until the result arrives.
		for(final Camera camera : list){
			//置位摄像头的连接状态为连接中，后续根据状态给出相应的反馈
			camera.setConnecting(true);
			
			//连接这个摄像头
			connectDevice(camera.getSn());
		}
	}
	
	/**
	 * 在后台中尝试连接指定摄像头，完成后刷新列表
	 * @param sn 要连接的设备的编号
	 */
	private void connectDevice(final String sn){
		// One thread per call; tryToConnectDevice blocks until the attempt ends, and the refresh
		// is posted only after it returns.
		new Thread() {
			public void run() {
				manager.tryToConnectDevice(sn);//连接设备,连接完成后,马上回来查看是否连接成功
				handler.sendEmptyMessage(MSG_FLASH_LIST);
			};
		}.start();
	}

	/**
	 * 退出这个frag，与所有的摄像头断开连接
	 */
	public void disConnectAllDevice() {
		// Starts one thread per camera, so the connections are torn down in parallel and this
		// method returns without waiting.
		for(final Camera camera : list){
			new Thread(){
				public void run() {
					manager.destroyConnect(camera.getSn());//销毁连接
				};
			}.start();
		}
	}

	/**
	 * 删除这款设备
	 * @param camera 要删除的摄像头
	 */
	private void deleteDevice(final Camera camera) {
		//如果是测试账号,不删除
		if(App.getInstance().isTestAccount()){
			Toast.makeText(context, R.string.test_error,  Toast.LENGTH_LONG ).show();
		}
		else{
			//删除设备
			new ProgressAsynTask<Void, Void, Integer>(context,R.string.device_list_deleting) {

				@Override
				protected Integer doInBackground(Void... params) {
					// Uses the camera's server id, not its serial; the returned code is compared
					// with DELETE_DEVICE_OK on the UI thread.
					return NetUtil.deleteDevice(camera.getId());
				}

				@Override
				protected void onPostExecute(Integer result) {
					if(Constant.DELETE_DEVICE_OK == result){
						Toast.makeText(context, R.string.device_list_delete_ok, Toast.LENGTH_LONG).show();
						// The camera is removed locally only after the server returns
						// DELETE_DEVICE_OK; any other result leaves the manager and list unchanged.
						list.remove(manager.deleteCamera(camera.getSn()));//从管理器和列表中删除该摄像头
						adapter.notifyDataSetChanged();
					}
					else{
						Toast.makeText(context, R.string.device_list_delete_fail, Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	/**
	 * Pull-to-refresh callbacks do nothing; list contents change only in init, onActivityResult
	 * and deleteDevice.
	 */
	@Override
	public void preRefresh() {}

	@Override
	public void postRefresh(boolean isRefresh) {}

	@Override
	public boolean onRefresh() {
		// Returns false whenever a pull-to-refresh is triggered.
		return false;
	}

	/**
	 * 主页面使用的设备列表适配器
	 *
	 */
    private class ListViewAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which onItemClick uses as the list index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the holder is created and tagged once per inflated row, then read
            // back from the tag.
            DeviceListHolder holder = null;
            if(convertView == null){
                holder = new DeviceListHolder();
                convertView = inflater.inflate(R.layout.view_camera_item, null);
                holder.pic = convertView.findViewById(R.id.layout_camera_item_background);
                holder.sn = (TextView) convertView.findViewById(R.id.tv_camera_item_sn);
                holder.name = (TextView) convertView.findViewById(R.id.tv_camera_item_name);
                holder.dot = (ImageView) convertView.findViewById(R.id.iv_camera_item_dot);
                holder.dotPb = (ProgressBar) convertView.findViewById(R.id.pb_camera_item_dot);
                convertView.setTag(holder);
            }
            else{
                holder = (DeviceListHolder) convertView.getTag();
            }
            Camera camera = list.get(position);
            holder.sn.setText(camera.getSn());
            // Dot, spinner and dot image are reset on every bind, because a recycled row may still
            // show a previous camera's state.
            holder.dot.setVisibility(View.VISIBLE);
            holder.dotPb.setVisibility(View.INVISIBLE);
            holder.dot.setBackgroundResource(R.drawable.camera_dot_offline);
            
            // isConnecting is checked before the connect code, so a camera being connected shows
            // the spinner whatever its last code was.
            int conn = camera.getConnect();
			//正在连接
			if(camera.isConnecting()){
				holder.name.setText(camera.getName() + getString(R.string.device_list_connecting));
				holder.dot.setVisibility(View.INVISIBLE);
				holder.dotPb.setVisibility(View.VISIBLE);
			}
			//停止连接
			else if(conn == Constant.CONNECT_NOT_CONNECT){
				holder.name.setText(camera.getName() + getString(R.string.device_list_not_connect));
				holder.dot.setBackgroundResource(R.drawable.camera_dot_password);
			}
			//连接超时
			else if(conn == Constant.CONNECT_TIMEOUT_1 
					|| conn == Constant.CONNECT_TIMEOUT_2
					|| conn == Constant.CONNECT_TIMEOUT_101
					|| conn == Constant.CONNECT_TIMEOUT_105){
				holder.name.setText(camera.getName() + getString(R.string.device_list_timeout));
			}
			// 离线
			else if(conn == Constant.CONNECT_OFF_LINE){
				holder.name.setText(camera.getName() + getString(R.string.device_list_offline));				
			}
			// 密码错误
			else if(conn == Constant.CONNECT_PASSWORD_ERROR){
				holder.name.setText(camera.getName() + getString(R.string.device_list_password_error));
				holder.dot.setBackgroundResource(R.drawable.camera_dot_password);
			}
			// 其他原因
			else if(conn == Constant.CONNECT_FAIL){
				holder.name.setText(camera.getName() + getString(R.string.device_list_connect_fail));
			}
			// wifi密码错误
			else if(conn == Constant.CONNECT_NET_ERROR){
				holder.name.setText(camera.getName() + getString(R.string.device_list_network_error));
				holder.dot.setBackgroundResource(R.drawable.camera_dot_password);
			}
			// 成功连接上
			else if(conn > Constant.CONNECT_NORMAL){
				holder.name.setText(camera.getName() + getString(R.string.device_list_connect_ok));
				holder.dot.setBackgroundResource(R.drawable.camera_dot_online);
			}
			else{
				holder.name.setText(camera.getName() + getString(R.string.device_list_connect_fail));
			}
			
			//加载图片
			Bitmap pic = MediaFileUtil.getImageCache(camera.getSn());
			if(pic == null){
				holder.pic.setBackgroundResource(R.drawable.camera_default_pic);
			}
			else{
				holder.pic.setBackgroundDrawable(new BitmapDrawable(pic));
			}

            return convertView;
        }
    }//设备列表适配器
}
