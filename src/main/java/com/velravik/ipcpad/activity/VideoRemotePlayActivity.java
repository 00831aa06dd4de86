/*
 * Plays back a recording stored on a remote camera's SD card, drawing decoded frames onto a
 * SurfaceView and offering play, pause, stop, seek, speed and close controls. onCreate finds the
 * views, wires listeners, reads the camera serial and the record from the application's transfer
 * data, then starts playback on a background task. Each control runs its camera call in an
 * AsyncTask and shows the loading overlay while it runs; the click handlers do nothing while that
 * overlay is shown, so camera commands are not issued on top of each other. The inner color array
 * receives frames and progress from the player and reads the surface size that the surface
 * callback stores.
 */
package com.velravik.ipcpad.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;

import java.nio.IntBuffer;

import spider.szc.ColorArray;
import spider.szc.JNI;

public class VideoRemotePlayActivity extends BaseActivity implements
		View.OnClickListener {
	private View layout_record_remote_play_loading, layout_record_remote_play_title,
			layout_record_remote_play_control, layout_record_remote_play_rate;
	private TextView tv_record_remote_play_title, tv_record_remote_play_control_start,
			tv_record_remote_play_control_end, tv_record_remote_play_rate;
	private ImageButton ibtn_record_remote_play_close;
	private SurfaceView surfaceView;
	private SeekBar sb_record_remote_play;
	private Button btn_record_remote_play_play, btn_record_remote_play_pause,
			btn_record_remote_play_stop;
	private ConnectManager manager;
	private Camera camera;
	private JNI.SDCardRecord record;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by surfaceChanged and read by refreshPosition; both stay 0 until the surface first
	 * reports its size.
	 */
	private int surfaceWidth, surfaceHeight;
	/**
	 * Lets a tap on the surface toggle the title and control bars.
	 */
	private boolean isShownControl = false;
	/**
	 * Created fresh for each first play and handed to the camera, which pushes frames and progress
	 * into it.
	 */
	private SDCardRecordColorArray colorArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findView();
		setListener();
		initData();
		// Must run after initData, because the background task uses camera and record set there.
		onFirstPlay();
	}

	private void findView() {
		setContentView(R.layout.activity_video_remote_file_play);
		surfaceView = (SurfaceView) findViewById(R.id.sv_record_remote_play);
		layout_record_remote_play_loading = findViewById(R.id.layout_record_remote_play_loading);
		layout_record_remote_play_title = findViewById(R.id.layout_record_remote_play_title);
		tv_record_remote_play_title = (TextView) findViewById(R.id.tv_record_remote_play_title);
		ibtn_record_remote_play_close = (ImageButton) findViewById(R.id.ibtn_record_remote_play_close);
		layout_record_remote_play_control = findViewById(R.id.layout_record_remote_play_control);
		sb_record_remote_play = (SeekBar) findViewById(R.id.sb_record_remote_play);
		tv_record_remote_play_control_start = (TextView) findViewById(R.id.tv_record_remote_play_control_start);
		tv_record_remote_play_control_end = (TextView) findViewById(R.id.tv_record_remote_play_control_end);
		btn_record_remote_play_play = (Button) findViewById(R.id.btn_record_remote_play_play);
		btn_record_remote_play_pause = (Button) findViewById(R.id.btn_record_remote_play_pause);
		btn_record_remote_play_stop = (Button) findViewById(R.id.btn_record_remote_play_stop);
		layout_record_remote_play_rate = findViewById(R.id.layout_record_remote_play_rate);
		tv_record_remote_play_rate = (TextView) findViewById(R.id.tv_record_remote_play_rate);
	}

	private void setListener() {
		ibtn_record_remote_play_close.setOnClickListener(this);
		btn_record_remote_play_play.setOnClickListener(this);
		btn_record_remote_play_pause.setOnClickListener(this);
		btn_record_remote_play_stop.setOnClickListener(this);
		layout_record_remote_play_rate.setOnClickListener(this);
		surfaceView.setOnClickListener(this);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				// Only stored here; the target rectangle is recomputed in refreshPosition when the
				// picture dimensions change, not when the surface does.
				surfaceWidth = width;
				surfaceHeight = height;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});

		sb_record_remote_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Seeks only when the user releases the thumb, not on every progress change, so
				// one camera call is made per drag.
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected void onPreExecute() {
						layout_record_remote_play_loading.setVisibility(View.VISIBLE);
						super.onPreExecute();
					}
					@Override
					protected Integer doInBackground(Void... params) {
						//根据seekBar拖到的位置，来设定播放进度
						JNI.SDCardRecord rec = record.clone();
						// Progress is in milliseconds and timeLen in seconds, so integer division
						// truncates, e.g. 65,400 becomes 65; the clone leaves record.timeLen as
						// the full length that other calls use.
						rec.timeLen = seekBar.getProgress()/1000;
						return camera.sdcardRecordPlayBackSelectTime(rec);
					}
					@Override
					protected void onPostExecute(Integer result) {
						layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
						super.onPostExecute(result);
					}
				}.execute();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	private void initData() {
		manager = ConnectManager.getInstance();
		// Both entries must be in the transfer data before this activity starts; a null record
		// fails at the title line below.
		String sn = (String) app.getTransferData("sn");
		camera = manager.getCamera(sn);
		record = (JNI.SDCardRecord) app.getTransferData("record");
		tv_record_remote_play_title.setText(record.from.toString());
		tv_record_remote_play_control_start.setText(getStringTime(0));
		tv_record_remote_play_control_end
				.setText(getStringTime(record.timeLen * 1000));
		sb_record_remote_play.setMax(record.timeLen * 1000);
		sb_record_remote_play.setProgress(0);
		// Bars start hidden; onFirstPlay shows them once the first play attempt ends.
		hideControlView();
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by identity against the fields set in findView.
		if (v == ibtn_record_remote_play_close) {
			onClickClose();
		} else if (v == btn_record_remote_play_play) {
			onClickPlay();
		} else if (v == btn_record_remote_play_pause) {
			onClickPause();
		} else if (v == btn_record_remote_play_stop) {
			onClickStop();
		} else if (v == layout_record_remote_play_rate) {
			onClickRate();
		} else if (v == surfaceView) {
			onClickSurfaceView();
		}
	}

	private void onFirstPlay() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				layout_record_remote_play_loading.setVisibility(View.VISIBLE);
				// Play is disabled and Pause enabled because playback starts running as soon as
				// the call succeeds.
				btn_record_remote_play_play.setEnabled(false);
				btn_record_remote_play_pause.setEnabled(true);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Connects on the background thread if needed, then checks again because connect
				// may leave the camera disconnected.
				if (!camera.isConnected()) {
					camera.connect();
				}
				if (camera.isConnected()) {
					//播放之前，先清空颜色数组，将colorArray作为画刷来使用
					colorArray = new SDCardRecordColorArray();
					int ret = camera.sdcardReocrdPlaybackReocrd(record,
							colorArray);
					// A return code of 0 from the camera counts as success; anything else, or no
					// connection, leads to the error dialog.
					return ret == 0 ? true : false;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Bars are shown on success and failure alike; on failure the dialog's OK button
				// finishes the activity.
				showControlView();
				if (result) {
					layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(R.string.main_video_remote_error);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.setInverseBackgroundForced(false);
					builder.show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void onClickClose() {
		// Also reached from the Back key, so Back is ignored while a command is in progress.
		if (!layout_record_remote_play_loading.isShown()) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					layout_record_remote_play_loading.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}
				@Override
				protected Integer doInBackground(Void... params) {
					// Ends the remote playback session before leaving; finish runs whatever the
					// result code is.
					return camera.sdcardRecordTerminatePlayBack(record);
				}
				@Override
				protected void onPostExecute(Integer result) {
					layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
					finish();
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private void onClickPlay() {
		if (!layout_record_remote_play_loading.isShown()) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					layout_record_remote_play_loading.setVisibility(View.VISIBLE);
					btn_record_remote_play_play.setEnabled(false);
					// Buttons switch before the camera answers, so they reflect the request rather
					// than the confirmed state.
					btn_record_remote_play_pause.setEnabled(true);
					super.onPreExecute();
				}
				@Override
				protected Integer doInBackground(Void... params) {
					return camera.sdcardRecordPauseOrRePlayVideo(JNI.PLAYBACK_ACTION_REPLAY);
				}
				@Override
				protected void onPostExecute(Integer result) {
					layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private void onClickPause() {
		if (!layout_record_remote_play_loading.isShown()) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					btn_record_remote_play_play.setEnabled(true);
					btn_record_remote_play_pause.setEnabled(false);
					layout_record_remote_play_loading.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}
				@Override
				protected Integer doInBackground(Void... params) {
					return camera.sdcardRecordPauseOrRePlayVideo(JNI.PLAYBACK_ACTION_PAUSE);
				}
				@Override
				protected void onPostExecute(Integer result) {
					layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private void onClickStop() {
		if (!layout_record_remote_play_loading.isShown()) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					// Stop pauses back at the record's start, so Play resumes from there.
					btn_record_remote_play_play.setEnabled(true);
					btn_record_remote_play_pause.setEnabled(false);
					layout_record_remote_play_loading.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// Pauses first, then seeks a copy of the record to 0 seconds; only the pause
					// result is returned, the seek result is not kept.
					int ret = camera.sdcardRecordPauseOrRePlayVideo(JNI.PLAYBACK_ACTION_PAUSE);
					JNI.SDCardRecord rec = record.clone();
					rec.timeLen = 0;
					camera.sdcardRecordPlayBackSelectTime(rec);
					return ret;
				}

				@Override
				protected void onPostExecute(Integer result) {
					layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private void onClickRate() {
		if (!layout_record_remote_play_loading.isShown()) {
			// The chosen index is passed unchanged to the camera as the rate, so the order of
			// these labels must match the rates it expects.
			final String[] items = new String[] { "0.5x", "1x", "2x", "4x" };
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.main_video_remote_rate);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected void onPreExecute() {
							layout_record_remote_play_loading.setVisibility(View.VISIBLE);
							super.onPreExecute();
						}
						@Override
						protected Integer doInBackground(Void... params) {
							//播放控制
							return camera.sdcardRecordSetPlayRate(which);
						}
						@Override
						protected void onPostExecute(Integer result) {
							// The label changes only when the camera returns 0, so a failed change
							// keeps the old rate shown.
							if (result == 0)
								tv_record_remote_play_rate.setText(items[which]);
							layout_record_remote_play_loading.setVisibility(View.INVISIBLE);
							super.onPostExecute(result);
						}
					}.execute();
				}
			}).show();
		}
	}

	private void onClickSurfaceView() {
		if (!layout_record_remote_play_loading.isShown()) {
			// Toggling is blocked while the loading overlay is up.
			if (isShownControl) {
				hideControlView();
			} else {
				showControlView();
			}
		}
	}

	private void showControlView() {
		isShownControl = true;
		layout_record_remote_play_title.setVisibility(View.VISIBLE);
		layout_record_remote_play_control.setVisibility(View.VISIBLE);
	}

	private void hideControlView() {
		isShownControl = false;
		layout_record_remote_play_title.setVisibility(View.INVISIBLE);
		layout_record_remote_play_control.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes Back through the close path so the remote session is terminated; returns true to
		// consume the key even when close is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickClose();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private String getStringTime(long timeMillis) {
		// Minutes are not wrapped into hours, e.g. 125,000 ms gives "02:05" and 3,600,000 ms gives
		// "60:00".
		int sec = (int) (timeMillis / 1000);
		int min = sec / 60;
		sec = sec % 60;
		return new StringBuilder(String.format("%1$02d", min)).append(":")
				.append(String.format("%1$02d", sec)).toString();
	}

	/**
	 * Receiver for the player: dimensionChanged sizes the buffers, the player writes pixels into
	 * getColorBuffer, frameReady draws them, and onProgress moves the seek bar and time label.
	 */
	private class SDCardRecordColorArray implements ColorArray {
		private int sourceWidth, sourceHeight;
		private Rect sourceRect;
		private RectF targetRect;
		private int [] picData;
		private IntBuffer intBuffer;
		private Bitmap bitmap;
		@Override
		public boolean dimensionChanged(int width, int height) {
			sourceWidth = width;
			sourceHeight = height;
			sourceRect = new Rect(0, 0, width, height);
			targetRect = new RectF();
			// One int per source pixel; every buffer is reallocated on each size change, so
			// getColorBuffer returns the new array after this call.
			picData = new int[width * height];
			intBuffer = IntBuffer.wrap(picData);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// Uses whatever surface size is stored at this moment; a later surface resize does not
			// rerun this.
			refreshPosition();
			return picData != null;
		}

		@Override
		public int[] getColorBuffer() {
			return picData;
		}

		@Override
		public byte[] allocateAudioBuffer() {
			return null;
		}

		@Override
		public void frameReady() {
			// lockCanvas returns null when the surface is not ready, and the frame is then
			// skipped.
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				if (intBuffer != null) {
					// copyPixelsFromBuffer advances the buffer position, so without rewinding the
					// next frame would start past the end of the data.
					intBuffer.rewind();
					bitmap.copyPixelsFromBuffer(intBuffer);
					// Black fill covers the bars left around the scaled picture.
					canvas.drawRGB(0, 0, 0);
					canvas.drawBitmap(bitmap, sourceRect, targetRect, null);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

		@Override
		public void audioReady(int len) {
		}

		@Override
		public void onProgress(int thousandth, final int milliseconds) {
			// The seek bar maximum is the record length in milliseconds, so milliseconds map
			// straight onto it.
			sb_record_remote_play.setProgress(milliseconds);
			// The text change is posted to the label so it runs on the UI thread.
			tv_record_remote_play_control_start.post(new Runnable() {
				@Override
				public void run() {
					tv_record_remote_play_control_start.setText(getStringTime(milliseconds));
				}
			});
		}

		// Fits the picture into the surface keeping its aspect ratio, centred
		public void refreshPosition() {
			float surfaceScale = (float) surfaceWidth / surfaceHeight;
			float picScale = (float) sourceWidth / sourceHeight;
			// Surface wider than the picture: fit to height and centre horizontally, e.g. surface
			// 1920x1080 and picture 640x480 give right 1440, left 960 - 720 = 240, then right
			// 1680.
			if (surfaceScale > picScale) {
				targetRect.top = 0;
				targetRect.bottom = surfaceHeight;
				targetRect.right = surfaceHeight * picScale;
				targetRect.left = surfaceWidth / 2 - targetRect.right / 2;
				targetRect.right += targetRect.left;
			} else {
				// Surface narrower or equal in shape: fit to width and centre vertically, e.g.
				// surface 1080x1920 and picture 640x480 give bottom 810, top 960 - 405 = 555, then
				// bottom 1365.
				targetRect.left = 0;
				targetRect.right = surfaceWidth;
				targetRect.bottom = surfaceWidth / picScale;
				targetRect.top = surfaceHeight / 2 - targetRect.bottom / 2;
				targetRect.bottom += targetRect.top;
			}
		}
	}

}
