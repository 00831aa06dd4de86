/*
 * Shows one camera's live stream in a SurfaceView, with a loading overlay and a control bar for
 * capture, recording, sound, talk-back and close. Slow work runs as tasks on one
 * SingleThreadTaskQueue, and UI changes are posted back through a Handler using the MSG_
 * constants. init must be called before any start, stop or gesture because it creates that Handler
 * and the frame listeners and starts the queue; uninit undoes it. Each start builds a new
 * CameraVideoHolder and hands it to ConnectManager. The holder's first-frame and frame-interval
 * callbacks set the playing state and trigger automatic reconnection, while gestures on the
 * surface become PTZ commands and taps go to the click listeners.
 */
package com.velravik.ipcpad.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.holder.CameraVideoHolder;
import com.velravik.ipcpad.utils.LogUtil;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.SingleThreadTaskQueue;

import java.io.File;

/**
 * Touches on the surface come to onTouch first, which passes whatever it does not consume to a
 * GestureDetector that calls back into this class.
 */
public class CameraVideoView extends RelativeLayout implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private final String TAG = CameraVideoView.class.getSimpleName();
	
	// **************************** 接收
		
	public static final int MSG_SET_VISIBILITY = 1;
	/**
	 * For MSG_SHOW_TOAST, a null obj means arg1 is a string resource id and arg2 the duration;
	 * otherwise obj is the text and arg1 the duration.
	 */
	public static final int MSG_SHOW_TOAST = 2;
	/**
	 * MSG_SET_VISIBILITY and MSG_SET_BACKGROUND carry the target View in obj and the visibility
	 * value or drawable id in arg1.
	 */
	public static final int MSG_SET_BACKGROUND = 3;

	// **************************** UI

	private Handler handler;
	private SurfaceView surfaceView;
	/**
	 * Shared by every CameraVideoHolder built in startCameraVideo; each new holder draws onto this
	 * same surface.
	 */
	private SurfaceHolder surfaceHolder;

	/**
	 * Loading overlay, shown by start, restart and stop tasks and by long frame gaps, hidden by
	 * the first frame; its text is set by the connect-status receiver.
	 */
	private View layout_camera_video_loading;
	private TextView tv_camera_video_loading;

	/**
	 * Control bar, toggled by single taps only while video is playing.
	 */
	private View layout_camera_video_control;
	private View layout_camera_video_record_dot;
	private Button bt_camera_video_control_capture;
	private Button bt_camera_video_control_videotape;
	private Button bt_camera_video_control_sound;
	private Button bt_camera_video_control_talk;
	private Button bt_camera_video_control_close;
	private ImageView iv_camera_video_record_dot;
	
	// **************************** UI状态
	
	private boolean isEmpty; // 空
	/**
	 * Becomes true only in firstFrameComming, not when startLiveVideo succeeds, so a connected
	 * stream with no frame yet still counts as not playing.
	 */
	private boolean isOpenVideo; // 开始播放视频
	private boolean isOpenAudio; // 开始播放声音
	private boolean isOpenTalk; // 开始对讲
	/**
	 * While true, the capture, record, sound and talk toggles return at once and startCameraVideo
	 * refuses to start.
	 */
	private boolean isLodding; // 视频正在加载中
	private boolean isRecording; // 视频正在录制中
	/**
	 * Tracks what the last tap did to the control bar, so the next tap does the opposite.
	 */
	private boolean isShowControlBar; // 是否显示控制条

	// **************************** 连接信息

	private String sn;
	/**
	 * Replaced on every start attempt; the gesture, capture and interval code always works on the
	 * most recent holder.
	 */
	private CameraVideoHolder videoHolder;

	// **************************** SurfaceView 宽高
	
	private int surfaceWidth;
	/**
	 * Last size reported by surfaceChanged; zero until the surface is first laid out, and used to
	 * size each new holder.
	 */
	private int surfaceHeight;

	// **************************** 其他

	private SingleThreadTaskQueue taskQueue;
	private ConnectManager manager;
	/**
	 * Set when recording starts and read again when it stops, to name the saved file in the toast.
	 */
	private String recordFilePath;
	private GestureDetector gestureDetector;
	private OnDoubleClickListener doubleClickListener;
	private OnOneClickListener oneClickListener;
	private CameraVideoHolder.OnFirstFrameCommingListener frameCommingListener;
	private CameraVideoHolder.OnFrameIntervalListener frameIntervalListener;
	/**
	 * Counts frame-interval callbacks since the last first frame; a cache image is saved each time
	 * the count reaches saveRadix.
	 */
	private int checkTimes = 0;
	/**
	 * Trace: with saveRadix 2 the cache is saved on the third callback (checkTimes 2), then
	 * saveRadix becomes 32 and the next save is on the 33rd. firstFrameComming resets checkTimes
	 * but not saveRadix, so after a reconnect the next save waits for the count to climb to the
	 * current threshold.
	 */
	private int saveRadix = 2;
	/**
	 * Created and released by the talk threads in onTalk.
	 */
	private AudioRecord audioRecord;

	// **************************** key状态

	private boolean turnLeft = false;
	/**
	 * Direction and zoom flags make each PTZ command be sent only once per gesture; all are
	 * cleared, with PTZ_STOP, when the finger lifts.
	 */
	private boolean turnRight = false;
	private boolean turnUp = false;
	private boolean turnDown = false;
	private boolean zoomIn = false;
	private boolean zoomOut = false;
	/**
	 * Finger distance from the previous two-finger move; 0 means no baseline yet.
	 */
	private double preDistance = 0;
	/**
	 * Time of the last tap that was not taken as a double tap; 0 after a double tap.
	 */
	private long lastClickTime = 0;

	// **************************** 广播
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this window's camera changes its overlay.
			if (intent.getAction().equals(Constant.ACTION_VELRAVIK_CONNECT_STATUS)
					&& intent.getStringExtra("sn").equals(sn)) {
				// A missing status extra reads as 0.
				int status = intent.getIntExtra("status", 0);
				// CONNECTING and LOADING only change the overlay text. Other values are ignored.
				if (status == Constant.CONNECT_STATUS_CONNECTING) {
					tv_camera_video_loading.setText("Connecting...");
				} else if (status == Constant.CONNECT_STATUS_LOADING) {
					tv_camera_video_loading.setText("Loading...");
				}
			}
		}
	};

	/**
	 * Used for inflation, receiver registration and toasts.
	 */
	private Context context;

	/**
	 * Inflates and wires the views at once, but the Handler, receiver and task queue stay idle
	 * until init is called.
	 */
	public CameraVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		manager = ConnectManager.getInstance();
		taskQueue = new SingleThreadTaskQueue();
		gestureDetector = new GestureDetector(context, this);
		findView();
		setListener();
		initView();
	}

	/**
	 * 初始化
	 */
	public void init() {
		// Only these four flags are reset; the recording and talk flags keep their values.
		isEmpty = true;
		isOpenVideo = false;
		isOpenAudio = false;
		isLodding = false;
		// The listeners must exist before startCameraVideo, because each new holder receives them.
		initVideoHolderListener();
		IntentFilter filter = new IntentFilter(
				Constant.ACTION_VELRAVIK_CONNECT_STATUS);
		context.registerReceiver(receiver, filter);
		// A Handler built with no Looper binds to the calling thread's Looper, so init has to run
		// on the UI thread for the view changes to be applied there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_SET_VISIBILITY:
					((View) msg.obj).setVisibility(msg.arg1);
					break;
				case MSG_SHOW_TOAST:
					if (msg.obj == null) {
						Toast.makeText(CameraVideoView.this.context, msg.arg1, msg.arg2).show();
					} else {
						Toast.makeText(CameraVideoView.this.context, (String) msg.obj, msg.arg1).show();
					}
					break;
				case MSG_SET_BACKGROUND:
					((View) msg.obj).setBackgroundResource(msg.arg1);
					break;
				default:
					break;
				}
			}
		};
		taskQueue.start();
	}

	/**
	 * 释放
	 */
	public void uninit() {
		// Pending tasks are dropped first so that the stop task queued by stopCameraVideo is the
		// only one left when the loop is stopped.
		context.unregisterReceiver(receiver);
		taskQueue.deleteAllTask();
		if (isOpenVideo) {
			stopCameraVideo();
		}
		taskQueue.stopLoop();
	}

	/**
	 * 设置摄像头sn值
	 * 
	 * @param sn
	 */
	public void setCameraSn(String sn) {
		LogUtil.d(TAG, "Set SN:" + sn);
		this.sn = sn;
	}

	/**
	 * 是否正在播放视频
	 * 
	 * @return
	 */
	public boolean isOpenVideo() {
		return isOpenVideo;
	}

	/**
	 * 是否正在连接
	 * 
	 * @return
	 */
	public boolean isLodding() {
		return isLodding;
	}

	/**
	 * 是否是空状态
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return isEmpty;
	}

	/**
	 * 播放视频
	 */
	public void startCameraVideo() {
		if (isOpenVideo || isLodding) {// 正在播放
			return;
		}
		// Cleared before the queued task runs, so the view stops counting as empty as soon as a
		// start is requested.
		isEmpty = false;
		taskQueue.addTask(new Runnable() {
			
			@Override
			public void run() {
				isLodding = true;
				handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
						View.VISIBLE, 0, layout_camera_video_loading));
				// The loop body runs once, so each call makes a single connection attempt.
				for (int i = 0; i < 1; i++) {
					if (videoHolder != null) {
						// The previous holder, if any, is locked before a new one is built on the
						// same SurfaceHolder using the last known surface size.
						videoHolder.lockCanvas(true);
					}
					videoHolder = new CameraVideoHolder(surfaceHolder,
							surfaceWidth, surfaceHeight);
					videoHolder.setOnFirstFrameCommingListener(frameCommingListener);
					videoHolder.setOnFrameIntervalListener(frameIntervalListener);
					boolean ret = manager.startLiveVideo(sn, videoHolder);
					if (ret) {// 连接成功
						// On success the overlay stays visible and isOpenVideo stays false;
						// firstFrameComming hides the overlay and sets isOpenVideo.
						isLodding = false;
						return;
					}
				}
				// obj is null here, so the Handler reads arg1 as a string resource and arg2 as the
				// duration.
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.start_video_fail, Toast.LENGTH_SHORT));
				handler.sendMessage(handler.obtainMessage(
						MSG_SET_VISIBILITY, View.GONE, 0, layout_camera_video_loading));
				isLodding = false;
			}
		});
	}

	/**
	 * 重新播放视频
	 * 
	 * @param sn
	 */
	public void reStartCameraVideo(final String sn) {
		// A restart is ignored while loading or when the serial number is unchanged; this.sn must
		// already be set.
		if (isLodding || this.sn.equals(sn)) {
			return;
		}
		// Pending tasks are dropped so the camera switch runs next.
		taskQueue.deleteAllTask();
		taskQueue.addTask(new Runnable() {
			
			@Override
			public void run() {
				// These toggles run before isLodding is set, because each returns at once when
				// isLodding is true. onSound only queues its own task, which runs after this one.
				if (isRecording) {
					onVideoTape();
				}

				if (isOpenAudio) {
					onSound();
				}

				if (isOpenTalk) {
					onTalk();
				}

				isLodding = true;
				handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY, View.VISIBLE, 0, layout_camera_video_loading));
				// 保存最后图像
				// There is no holder yet if the first start was dropped before it ran.
				if (videoHolder != null) {
					// The last image is cached under the old serial number, before sn is switched.
					videoHolder.saveImageCache(CameraVideoView.this.sn);
					videoHolder.stopCheckDataComming();
				}
				manager.stopLiveVideo(CameraVideoView.this.sn);
				try {
					// Short pause after stopping the stream before the surface is blanked.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (videoHolder != null) {
					videoHolder.drawBlack();
				}
				handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY, View.GONE, 0, layout_camera_video_loading));
				// Both flags are cleared before startCameraVideo, which would otherwise return
				// early. It queues a new task on this same queue, so the start runs after this
				// task finishes.
				isOpenVideo = false;
				isLodding = false;
				CameraVideoView.this.sn = sn;
				startCameraVideo();
			}
		});
	}

	/**
	 * Called from frameInterval when no frame has arrived for more than 8 seconds, so videoHolder
	 * is already set.
	 */
	private void reConnectCameraVideo() {
		// 连接异常情况下
		videoHolder.stopCheckDataComming();// 停止检验数据流程
		taskQueue.deleteAllTask();
		taskQueue.addTask(new Runnable() {
			
			@Override
			public void run() {
				if (isRecording) {
					onVideoTape();
				}
				if (isOpenAudio) {
					onSound();
				}
				if (isOpenTalk) {
					onTalk();
				}
				isLodding = true;
				// 保存最后图像
				videoHolder.saveImageCache(sn);
				manager.stopLiveVideo(sn);
				// Unlike a camera switch, the connection itself is also destroyed, so the next
				// start builds a new session.
				manager.destroyConnect(sn);
				isOpenVideo = false;
				isLodding = false;
				startCameraVideo();
			}
		});
	}

	/**
	 * 停止播放视频
	 */
	public void stopCameraVideo() {
		// Acts only once the first frame has arrived; a stream that is still loading is not
		// stopped here.
		if (isOpenVideo) {
			taskQueue.addTask(new Runnable() {
				@Override
				public void run() {
					handler.sendMessage(handler.obtainMessage(
							MSG_SET_VISIBILITY, View.VISIBLE, 0, layout_camera_video_loading));
					if (isRecording) {
						onVideoTape();
					}
					if (isOpenAudio) {
						onSound();
					}
					if (isOpenTalk) {
						onTalk();
					}
					videoHolder.saveImageCache(sn);
					videoHolder.stopCheckDataComming();
					manager.stopLiveVideo(sn);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					videoHolder.drawBlack();
					isOpenVideo = false;
					// Marks the view empty again once the stream is torn down and the surface
					// blanked.
					isEmpty = true;
					handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
							View.GONE, 0, layout_camera_video_loading));
				}
			});
		}
	}

	/**
	 * 找View
	 */
	private void findView() {
		// Inflated with this view as root, so the layout's children become children of this
		// RelativeLayout.
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.view_camera_video, this);
		surfaceView = (SurfaceView) view.findViewById(R.id.sv_camera_video);
		layout_camera_video_loading = view
				.findViewById(R.id.layout_camera_video_loading);
		tv_camera_video_loading = (TextView) view
				.findViewById(R.id.tv_camera_video_loading);
		layout_camera_video_control = view
				.findViewById(R.id.layout_camera_video_control);
		layout_camera_video_record_dot = view
				.findViewById(R.id.layout_camera_video_record_dot);
		bt_camera_video_control_capture = (Button) view
				.findViewById(R.id.bt_camera_video_control_capture);
		bt_camera_video_control_videotape = (Button) view
				.findViewById(R.id.bt_camera_video_control_videotape);
		bt_camera_video_control_sound = (Button) view
				.findViewById(R.id.bt_camera_video_control_sound);
		bt_camera_video_control_talk = (Button) view
				.findViewById(R.id.bt_camera_video_control_talk);
		bt_camera_video_control_close = (Button) view
				.findViewById(R.id.bt_camera_video_control_close);
		iv_camera_video_record_dot = (ImageView) view
				.findViewById(R.id.iv_camera_video_record_dot);
	}

	/**
	 * 设置事件监听
	 */
	private void setListener() {
		surfaceView.setOnTouchListener(this);
		bt_camera_video_control_capture.setOnClickListener(clickListener);
		bt_camera_video_control_videotape.setOnClickListener(clickListener);
		bt_camera_video_control_sound.setOnClickListener(clickListener);
		bt_camera_video_control_talk.setOnClickListener(clickListener);
		bt_camera_video_control_close.setOnClickListener(clickListener);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		surfaceView.setLongClickable(true);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			// The size is stored for future holders, and the current holder, if any, is resized
			// and fitted to it.
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
				surfaceWidth = width;
				surfaceHeight = height;
				if (videoHolder != null) {
					videoHolder.setWidthHeight(width, height);
					videoHolder.fitScreen();
					// The redraw is queued behind other tasks and delayed 200 ms before frameReady
					// is called.
					taskQueue.addTask(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							videoHolder.frameReady();
						}
					});
				}
			}
		});
	}
	
	/**
	 * 截屏
	 */
	private void onCapture() {
		if (videoHolder == null || isLodding) {
			return;
		}
		// The fade-in draws alpha 0, 20, ... 240 (13 steps, 10 ms apart) and the fade-out draws
		// 255 down to 15, all on the calling thread, before the canvas is unlocked.
		videoHolder.lockCanvas(true);
		String captureFilePath = videoHolder.saveImage(sn);
		// 保存最后图像
		videoHolder.saveImageCache(sn);
		for (int i = 0; i <= 255; i += 20) {
			videoHolder.drawWhiteAnim(i);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(captureFilePath)) {
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.capture_fail, Toast.LENGTH_SHORT));
		} else {
			String string = context.getString(R.string.capture_ok);
			// The toast shows the file's own name (the last path segment) after its first underscore.
			captureFilePath = captureFilePath.substring(captureFilePath.lastIndexOf(File.separator) + 1);
			// For a file named cam_1234.jpg the toast shows 1234.jpg; with no underscore, indexOf
			// returns -1 and the whole name is kept.
			captureFilePath = captureFilePath.substring(captureFilePath.indexOf("_")+1);
			string = String.format(string, captureFilePath);
			// obj is not null, so the Handler takes obj as the text and arg1 as the duration.
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, Toast.LENGTH_LONG, 0, string));
		}
		for (int i = 255; i > 0; i -= 20) {
			videoHolder.drawWhiteAnim(i);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		videoHolder.lockCanvas(false);
	}

	/**
	 * 录像
	 */
	private void onVideoTape() {
		// Toggles recording: a second call stops it and reports the file saved at start.
		if (isOpenVideo == false || isLodding == true) {
			return;
		}
		if (isRecording) {
			isRecording = false;
			manager.stopRecord(sn);
			String string = context.getString(R.string.record_ok);
			String recordFile = recordFilePath.substring(recordFilePath.lastIndexOf(File.separator) + 1);
			recordFile = recordFile.substring(recordFile.indexOf("_")+1);
			string = String.format(string, recordFile);
			Toast.makeText(context, string, Toast.LENGTH_LONG).show();
		} else {
			// A null directory or a refused startRecord both count as failure and leave
			// isRecording false.
			recordFilePath = MediaFileUtil.getRecordDir(sn);
			if (recordFilePath != null && manager.startRecord(sn, recordFilePath)) {
				isRecording = true;
				recordAnimation();
				Toast.makeText(context, R.string.recording, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.record_fail, Toast.LENGTH_SHORT).show();
				isRecording = false;
			}
		}
	}
	
	/**
	 * 录像跳动动画
	 */
	private void recordAnimation() {
		// Shows the dot layout and starts a thread that blinks the dot once a second until
		// isRecording turns false, then hides the layout.
		if (isOpenVideo == false || isLodding == true) {
			return;
		}
		layout_camera_video_record_dot.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				while (isRecording) {
					if (iv_camera_video_record_dot.getVisibility() == View.INVISIBLE) {
						handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
								View.VISIBLE, 0, iv_camera_video_record_dot));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
								View.INVISIBLE, 0, iv_camera_video_record_dot));
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY, View.INVISIBLE, 0, layout_camera_video_record_dot));
			};
		}.start();
	}

	/**
	 * 声音
	 */
	private void onSound() {
		// The toggle itself runs on the task queue; isOpenAudio flips only when that task runs,
		// and only if startAudio succeeds.
		if (isOpenVideo == false || isLodding == true) {
			return;
		}
		taskQueue.addTask(new Runnable() {
			@Override
			public void run() {
				if (isOpenAudio) {
					manager.stopAudio(sn);
					isOpenAudio = false;
					videoHolder.stopAudio();
					handler.sendMessage(handler
							
							.obtainMessage(MSG_SET_BACKGROUND,
									R.drawable.camera_control_sound_off, 0,
									bt_camera_video_control_sound));
					handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.audio_close_ok, Toast.LENGTH_SHORT));
				} else {
					if (manager.startAudio(sn)) {
						isOpenAudio = true;
						handler.sendMessage(handler
								.obtainMessage(MSG_SET_BACKGROUND,
										R.drawable.camera_control_sound_on, 0,
										bt_camera_video_control_sound));
						handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.audio_open_ok, Toast.LENGTH_SHORT));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.audio_open_fail, Toast.LENGTH_SHORT));
					}
				}
			}
		});
	}

	/**
	 * 对讲
	 */
	private void onTalk() {
		// Each branch runs on its own new thread. Stopping clears isOpenTalk first, which also
		// ends the read loop in the sending thread.
		if (isOpenVideo == false || isLodding == true) {
			return;
		}
		if (isOpenTalk) {
			
			new Thread(new Runnable() {
				public void run() {
					isOpenTalk = false;
					audioRecord.stop();
					audioRecord.release();
					manager.stopSendAudio(sn);
						handler.sendMessage(handler.obtainMessage(MSG_SET_BACKGROUND,
								R.drawable.camera_control_talk_off, 0,
								bt_camera_video_control_talk));
						handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.talk_close_ok,
								Toast.LENGTH_SHORT));
				}
			}).start();
			
		} else {
			new Thread() {
				public void run() {
					// Captures 8000 Hz mono 16-bit PCM from the microphone; each read fills up to
					// one minimum-size buffer.
					int recBufSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					Log.d(TAG, "recBufSize:" + recBufSize);
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, recBufSize);
					byte[] buffer = new byte[recBufSize];
					audioRecord.startRecording();
					isOpenTalk = true;
					handler.sendMessage(handler.obtainMessage(MSG_SET_BACKGROUND,
							R.drawable.camera_control_talk_on, 0,
							bt_camera_video_control_talk));
					handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, R.string.talk_open_ok, Toast.LENGTH_SHORT));
					// Loops until isOpenTalk is cleared, either by the stop branch or by a failed
					// send.
					while (isOpenTalk && audioRecord != null) {
						int len = audioRecord.read(buffer, 0, recBufSize);
						if (len > 0 && isOpenTalk) {
							int r = manager.sendAudio(sn, buffer, len, 2);
							// A negative send result ends the session here: the recorder is
							// stopped and released, the button reset, and a failure toast shown.
							if (r < 0 && isOpenTalk) {
								isOpenTalk = false;
								audioRecord.stop();
								audioRecord.release();
								handler.sendMessage(handler.obtainMessage(MSG_SET_BACKGROUND,
												R.drawable.camera_control_talk_off,
												0, bt_camera_video_control_talk));
								handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,R.string.talk_open_fail, Toast.LENGTH_SHORT));
								manager.stopSendAudio(sn);
							}
						}
					}
				};
			}.start();
		}
	}

	/**
	 * 控制条点击事件
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are matched by identity against the fields filled in findView.
			if (v == bt_camera_video_control_capture) {// 截屏
				onCapture();
			} else if (v == bt_camera_video_control_videotape) {// 录像
				onVideoTape();
			} else if (v == bt_camera_video_control_sound) {// 打开声音
				onSound();
			} else if (v == bt_camera_video_control_talk) {// 打开对讲
				onTalk();
			} else if (v == bt_camera_video_control_close) {// 关闭视频
				onClose();
			}
		}
	};

	/**
	 * 关闭视频
	 */
	private void onClose() {
		// Pending tasks are dropped so the stop task runs next.
		taskQueue.deleteAllTask();
		stopCameraVideo();
		layout_camera_video_control.setVisibility(View.INVISIBLE);
	}

	/**
	 * 初始化视频事件监听器
	 */
	private void initVideoHolderListener() {
		frameCommingListener = new CameraVideoHolder.OnFirstFrameCommingListener() {// 视频数据流来临
			@Override
			public void firstFrameComming() {
				LogUtil.d(TAG, "firstFrameComming");
				handler.sendMessage(handler.obtainMessage(
						MSG_SET_VISIBILITY, View.GONE, 0, layout_camera_video_loading));
				// Starts the periodic gap checks that call frameInterval.
				videoHolder.startCheckDataComming();
				isOpenVideo = true;
				isLodding = false;
				checkTimes = 0;
			}
		};
		// Trace: a 3000 ms gap hides the overlay and returns true; 5000 ms shows it and returns
		// true; 9000 ms shows it, stops the checks, queues a reconnect and returns false, the only
		// case that returns false.
		frameIntervalListener = new CameraVideoHolder.OnFrameIntervalListener() {// 数据流间隔检查, 超过8秒重连
			@Override
			public boolean frameInterval(long interval) {
				boolean ret = false;
				if (checkTimes++ == saveRadix) {
					saveRadix += 30;
					videoHolder.saveImageCache(sn);// 保存缓存
				}
				if (interval > 4000) {
					handler.sendMessage(handler.obtainMessage(
							MSG_SET_VISIBILITY, View.VISIBLE, 0,
							layout_camera_video_loading));
					if (interval > 4000 * 2) {
						LogUtil.d(TAG, "reconnect");
						videoHolder.stopCheckDataComming(); // 停止检查流程
						reConnectCameraVideo();
					} else {
						ret = true;
					}
				} else { // < 4秒
					handler.sendMessage(handler.obtainMessage(
							MSG_SET_VISIBILITY, View.GONE, 0,
							layout_camera_video_loading));
					ret = true;
				}
				return ret;
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 2) {// 第二个手指点击屏幕, 即代表手势缩放时间开始
				// 获得两个点
				float x0 = event.getX(0);
				float y0 = event.getY(0);
				float x1 = event.getX(1);
				float y1 = event.getY(1);
				final double distance = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
				final double distanceChange = distance - preDistance;
				// The first two-finger move only records a baseline, because preDistance is 0
				// after a reset. For example, fingers 300 px apart followed by 315 px gives
				// distanceChange 15, which is over 10, so zoom-in is sent once.
				if (preDistance > 1) {// 走过一次
					taskQueue.addTask(new Runnable() {
						
						@Override
						public void run() {
							if (distanceChange > 10 && !zoomIn) {
								zoomIn = true;
								zoomOut = false;
								manager.ptzControl(sn, Constant.PTZ_ZOOM_IN);
								Log.d(TAG, "zoomIn:" + distanceChange);
							} else if (distanceChange < -10 && !zoomOut) {
								zoomOut = true;
								zoomIn = false;
								manager.ptzControl(sn, Constant.PTZ_ZOOM_OUT);
								Log.d(TAG, "zoomOut:" + distanceChange);
							}
						}
					});
				}
				preDistance = distance;
				return true;
			} else {
				// While a zoom is active, one-finger moves are consumed so they are not turned
				// into a pan.
				if (zoomIn || zoomOut) {
					return true;
				}
			}
		}
		// When the finger lifts after any pan or zoom, a task is queued that drops the tasks
		// behind it, sends PTZ_STOP and clears every flag and the pinch baseline.
		if (event.getAction() == MotionEvent.ACTION_UP && (turnLeft || turnRight
				|| turnUp || turnDown || zoomIn || zoomOut)) {
			taskQueue.addTask(new Runnable() {

				@Override
				public void run() {
					LogUtil.d(TAG, "onTouch up");
					taskQueue.deleteAllTask();
					manager.ptzControl(sn, Constant.PTZ_STOP);
					turnLeft = false;
					turnRight = false;
					turnUp = false;
					turnDown = false;
					zoomIn = false;
					zoomOut = false;
					preDistance = 0;
				}
			});
			return true;
		}
		// Everything else goes to the GestureDetector, which calls onScroll or onSingleTapUp.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		LogUtil.d(TAG, "onDown");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		LogUtil.d(TAG, "onFling");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		LogUtil.d(TAG, "onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			final float distanceX, final float distanceY) {
		// GestureDetector's distanceX and distanceY are the previous position minus the current
		// one, so a positive value means the finger moved left or up. One axis must exceed the
		// other by more than 5 px. For example, 12 and 3 give a horizontal move to the left.
		if (isOpenVideo) {
			taskQueue.addTask(new Runnable() {
				@Override
				public void run() {
					float x = Math.abs(distanceX);
					float y = Math.abs(distanceY);
					if (x > y && x - y > 5) {// x轴移动
						if (distanceX > 0) {// 左移
							if (!turnLeft) {
								turnLeft = true;
								LogUtil.d(TAG, "onScroll turnLeft");
								// The command sent is the opposite of the flag's name: turnLeft
								// sends PTZ_RIGHT, turnRight PTZ_LEFT, turnUp PTZ_DOWN and
								// turnDown PTZ_UP.
								manager.ptzControl(sn, Constant.PTZ_RIGHT);
							}
						} else { // 右移
							if (!turnRight) {
								turnRight = true;
								LogUtil.d(TAG, "onScroll turnRight");
								manager.ptzControl(sn, Constant.PTZ_LEFT);
							}
						}
					} else if (x < y && y - x > 5) {// y轴移动
						if (distanceY > 0) {// 上移
							if (!turnUp) {
								turnUp = true;
								LogUtil.d(TAG, "onScroll turnUp");
								manager.ptzControl(sn, Constant.PTZ_DOWN);
							}
						} else {// 下移
							if (!turnDown) {
								turnDown = true;
								LogUtil.d(TAG, "onScroll turnDown");
								manager.ptzControl(sn, Constant.PTZ_UP);
							}
						}
					}
				}
			});
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		LogUtil.d(TAG, "onShowPress");
	}

	public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	public void setOnOneClickListener(OnOneClickListener oneClickListener) {
		this.oneClickListener = oneClickListener;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		LogUtil.d(TAG, "onSingleTapUp x:" + e.getX() + " y:" + e.getY());
		// With no video playing, every tap goes to the one-click listener and double taps are not
		// detected.
		if (!isOpenVideo) {// 整个区域可点击
			if (oneClickListener != null) {
				oneClickListener.onOneClick(this, e);
			}
		} else {
			long currentTime = System.currentTimeMillis();
			// Trace: taps 300 ms apart give a double click and reset lastClickTime to 0, so a
			// third tap starts a new pair instead of making another double.
			if (currentTime - lastClickTime < 500) {
				LogUtil.d(TAG, "time:" + (currentTime-lastClickTime));
				lastClickTime = 0;
				if (doubleClickListener != null) {
					doubleClickListener.doubleClick(this, e);
				}
			} else {
				lastClickTime = currentTime;
				if (oneClickListener != null) {
					// A listener that returns true consumes the tap, and the control bar is not
					// toggled.
					if (oneClickListener.onOneClick(this, e)) {
						return false;
					}
				}
				if (isShowControlBar) {
					layout_camera_video_control.setVisibility(View.GONE);
				} else {
					layout_camera_video_control.setVisibility(View.VISIBLE);
				}
				isShowControlBar = !isShowControlBar;
			}
		}
		return false;
	}

	public interface OnDoubleClickListener {
		void doubleClick(View v, MotionEvent e);
	}

	/**
	 * Return true to consume the tap so the control bar is not toggled.
	 */
	public interface OnOneClickListener {
		boolean onOneClick(View v, MotionEvent e);
	}
}
