/*
 * Plays a recorded video file, passed in the intent as a serializable RecordFileItem, through
 * native playback calls onto a SurfaceView, with play, pause and stop buttons and a seek bar
 * measured in milliseconds. The surface's first size change creates the RecordVideoHolder that
 * receives the picture and reports progress; a background task waits for that holder, then starts
 * playback and closes the screen if no handle comes back. The integer handle is the shared state:
 * 0 or less means no session, so play opens the file, while a positive value lets pause, seek,
 * resume and stop act on the running file.
 */
package com.velravik.ipcpad.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.RecordFileItem;
import com.velravik.ipcpad.holder.RecordVideoHolder;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class VideoLocalPlayActivity extends BaseActivity implements
        View.OnClickListener {
    private final String TAG = VideoLocalPlayActivity.class.getSimpleName();
    private Context context;

    private Button bt_add_device_title_back;

    private SurfaceView sv_main_record_play;
    private SurfaceHolder surfaceHolder;

    private Button bt_main_record_control_play;
    private Button bt_main_record_control_pause;
    private Button bt_main_record_control_stop;
    private SeekBar sb_main_record_control;

    private TextView tv_main_record_play_title;

    private RecordFileItem item;

    /**
     * Native playback handle, 0 when no file is open; onClickStop resets it so the next play
     * starts the file again from the beginning.
     */
    private int handle = 0;

    /**
     * True while playback should be running; the seek bar uses it to decide whether to pause
     * during a drag and resume afterwards.
     */
    private boolean isPlay;

    private int surfaceWidth;
    private int surfaceHeight;

    private RecordVideoHolder videoHolder;

    private int milliseconds;

    /**
     * The layout is set and the intent item read before findView and init, since init uses the
     * item for the title and the seek bar range.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_record_play);
        context = this;
        item = (RecordFileItem) getIntent().getSerializableExtra("RecordFileItem");
        findView();
        setListener();
        init();
        super.onCreate(savedInstanceState);
    }

    private void findView() {
        bt_add_device_title_back = (Button) findViewById(R.id.bt_add_device_title_back);
        bt_main_record_control_play = (Button) findViewById(R.id.bt_main_record_control_play);
        bt_main_record_control_pause = (Button) findViewById(R.id.bt_main_record_control_pause);
        bt_main_record_control_stop = (Button) findViewById(R.id.bt_main_record_control_stop);
        tv_main_record_play_title = (TextView) findViewById(R.id.tv_main_record_play_title);
        sv_main_record_play = (SurfaceView) findViewById(R.id.sv_main_record_play);
        sb_main_record_control = (SeekBar) findViewById(R.id.sb_main_record_control);
    }

    private void setListener() {
        bt_add_device_title_back.setOnClickListener(this);
        bt_main_record_control_play.setOnClickListener(this);
        bt_main_record_control_pause.setOnClickListener(this);
        bt_main_record_control_stop.setOnClickListener(this);
    }

    private void init() {
        tv_main_record_play_title.setText(new StringBuilder().append(item.getCameraName()).append(":").append(item.getFileName()).toString());

        // The seek bar works in milliseconds: its maximum is the recording length, and onProgress
        // moves it to the played milliseconds.
        sb_main_record_control.setMax(item.getRecordTimemillisecond());
        sb_main_record_control.setProgress(0);
        sb_main_record_control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value the user dragged to; a touch starts it at the thumb's place, so
            // touching without dragging stays put.
            int progress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the last dragged position in milliseconds, then resumes only if
                // playback was running before the drag paused it.
                JNI.seekPlayback(handle, progress);
                if (isPlay) {
                    JNI.continuePlayFile(handle);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
                if (isPlay)
                    JNI.pausePlayFile(handle);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser)
                    this.progress = progress;
            }
        });

        surfaceHolder = sv_main_record_play.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                // The first size change creates the holder and hooks up progress reporting; later
                // ones resize it and refit the picture.
                if (videoHolder == null) {
                    videoHolder = new RecordVideoHolder(surfaceHolder, width,
                            height);
                    videoHolder.setOnProgressListener(listener);
                } else {
                    videoHolder.setWidthHeight(width, height);
                    videoHolder.fitScreen();
                }
            }
        });


        // Waits up to five seconds for the surface to create the video holder before playing
        new ProgressAsynTask<Void, Void, Void>(context, R.string.main_video_lodding) {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // The loop ends as soon as surfaceChanged has created videoHolder; after ten
                    // tries onPostExecute runs regardless.
                    for (int i = 0; videoHolder == null && i < 10; i++) {
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onClickPlay();
                // A handle of 0 or less from startPlayFile counts as failure: the user is told and
                // the screen closes.
                if (handle <= 0) {
                    isPlay = false;
                    Toast.makeText(context, R.string.main_video_play_fail, Toast.LENGTH_LONG).show();
                    finish();
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == bt_add_device_title_back) {
            finish();
        } else if (v == bt_main_record_control_play) {
            onClickPlay();
        } else if (v == bt_main_record_control_pause) {
            onClickPause();
        } else if (v == bt_main_record_control_stop) {
            onClickStop(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the native session if one is open; after a stop the handle is 0 and this is
        // skipped.
        if (handle != 0)
            JNI.stopPlayFile(handle);
        super.onDestroy();
    }

    private RecordVideoHolder.OnProgressListener listener = new RecordVideoHolder.OnProgressListener() {
        @Override
        public void onProgress(int thousandth, int milliseconds) {
            // At or past the recording length the stop is posted to the UI thread, because
            // onClickStop changes buttons and the seek bar; e.g. with a 60000 ms file, a report of
            // 60000 ends playback.
            VideoLocalPlayActivity.this.milliseconds = milliseconds;
            if (milliseconds >= item.getRecordTimemillisecond()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClickStop(true);
                    }
                });
            } else {
                sb_main_record_control.setProgress(milliseconds);
            }
        }
    };

    private void onClickPause() {
        JNI.pausePlayFile(handle);
        bt_main_record_control_play.setEnabled(true);
        bt_main_record_control_pause.setEnabled(false);
        bt_main_record_control_stop.setEnabled(true);
        isPlay = false;
    }

    private void onClickPlay() {
        // Opens a new session when there is no handle, as on first play or after a stop; otherwise
        // resumes the paused one.
        if (handle <= 0) {
            handle = JNI.startPlayFile(0, item.getFilePath(), videoHolder);
        } else {
            JNI.continuePlayFile(handle);
        }
        bt_main_record_control_play.setEnabled(false);
        bt_main_record_control_pause.setEnabled(true);
        bt_main_record_control_stop.setEnabled(true);
        isPlay = true;
    }

    private void onClickStop(boolean isAuto) {
        // An automatic stop at the end of the file skips stopPlayFile and only clears state, while
        // a manual stop ends the native session first. Either way the handle becomes 0.
        if (!isAuto)
            JNI.stopPlayFile(handle);
        handle = 0;
        sb_main_record_control.setProgress(0);
        bt_main_record_control_play.setEnabled(true);
        bt_main_record_control_pause.setEnabled(false);
        bt_main_record_control_stop.setEnabled(false);
        isPlay = false;
    }

}
