/*
 * Plays the video at a cloud file's URL on a SurfaceView with a MediaController. A player is built
 * and prepared asynchronously each time the surface is created, and stopped and released when the
 * surface is destroyed. On first preparation the view and video sizes are recorded, playback
 * starts and the controls are shown. The controller drives the player through an adapter and reads
 * the buffering percentage kept by the buffering listener. A single tap toggles the controls; two
 * taps within a second switch the view between full width and a width matching the video's aspect
 * ratio.
 */
package com.velravik.ipcpad.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.CloudFile;

import java.io.IOException;

public class CloudFilePlayActivity extends BaseActivity {
    private final String TAG = CloudFilePlayActivity.class.getSimpleName();

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private CloudFile file;
    private TextView tvPercent;
    private MediaController controller;
    /**
     * Screen and video sizes stay zero until the first onPrepared fills them; the tap handler
     * ignores taps until then.
     */
    private int screenWith;
    private int screenHeigh;
    private int videoWidth;
    private int videoHeigh;
    /**
     * Time of the last single tap; it is reset to 0 after a double tap so the next tap starts a
     * new pair.
     */
    private long lastClickTime;
    private View layoutLoading;
    /**
     * Last buffering percentage from the player, passed to the controller's progress display.
     */
    private int bufferPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_play);
        layoutLoading = findViewById(R.id.layout_cloud_file_play_loading);
        tvPercent = (TextView) findViewById(R.id.tv_cloud_file_play);
        surfaceView = (SurfaceView) findViewById(R.id.sv_cloud_file_play);
        surfaceHolder = surfaceView.getHolder();
        file = (CloudFile) getIntent().getSerializableExtra("file");

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The released player is not reused; the next surfaceCreated builds a fresh one
                // through initMediaPlayer.
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Errors from setDataSource or setup are printed and told; nothing plays.
                    initMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CloudFilePlayActivity.this, R.string.main_video_play_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before the first onPrepared the sizes are zero and controller is not yet built,
                // so early taps do nothing.
                if (screenHeigh > 0 && screenWith > 0) {
                    long newClickTime = System.currentTimeMillis();
                    //双击则全屏
                    if (newClickTime - lastClickTime < 1000) {
                        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            // Width is made to match the video's aspect ratio at the recorded view
                            // height: a 1280x720 video in a 600 px tall view gives 1.777 × 600 =
                            // 1066.67, rounded to 1067. The height is left unchanged.
                            float radio = videoWidth / (float) videoHeigh;
                            float width = (radio * screenHeigh);
                            params.width = Math.round(width);
                        } else {
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        surfaceView.setLayoutParams(params);

                        lastClickTime = 0;
                    } else {
                        lastClickTime = newClickTime;

                        if (controller.isShowing()) {
                            controller.hide();
                        } else {
                            controller.show();
                        }
                    }
                }
            }
        });

    }

    private void initMediaPlayer() throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException {
        mediaPlayer = new MediaPlayer();
        // The display is attached before the data source is set and before preparation.
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setDataSource(file.getUrl());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Sizes are taken only when still unset, so later preparations keep the values
                // measured the first time.
                if (screenHeigh <= 0 || screenWith <= 0) {
                    screenWith = surfaceView.getWidth();
                    screenHeigh = surfaceView.getHeight();
                }

                if (videoWidth <= 0 || videoHeigh <= 0) {
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeigh = mediaPlayer.getVideoHeight();
                }
                mediaPlayer.start();
                controller.show();
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
                // Only values strictly between 0 and 100 show the loading overlay; 0 and 100 hide
                // it.
                if (percent > 0 && percent < 100) {
                    tvPercent.setText("Loading..." + percent + "%");
                    layoutLoading.setVisibility(View.VISIBLE);
                } else {
                    layoutLoading.setVisibility(View.INVISIBLE);
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controller.show();
            }
        });

        // The controller is built before prepareAsync, so onPrepared and the tap handler can call
        // it.
        controller = new MediaController(this);
        controller.setAnchorView(surfaceView);
        controller.setMediaPlayer(new MediaController.MediaPlayerControl() {

            @Override
            public void start() {
                mediaPlayer.start();
            }

            @Override
            public void seekTo(int pos) {
                mediaPlayer.seekTo(pos);
            }

            @Override
            public void pause() {
                mediaPlayer.pause();
            }

            @Override
            public boolean isPlaying() {
                return mediaPlayer.isPlaying();
            }

            @Override
            public int getDuration() {
                int duration = mediaPlayer.getDuration();
                // Negative durations, or durations above 360,000,000 ms (100 hours), are reported
                // to the controller as 0.
                if (duration < 0 || duration > 360000000) {
                    duration = 0;
                }
                return duration;
            }

            @Override
            public int getCurrentPosition() {
                return mediaPlayer.getCurrentPosition();
            }

            @Override
            public int getBufferPercentage() {
                return bufferPercent;
            }

            // Seeking both ways and pausing are always offered, whatever the stream.
            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return mediaPlayer.getAudioSessionId();
            }
        });

        // Returns at once; playback begins in onPrepared once preparation finishes.
        mediaPlayer.prepareAsync();
    }
}
