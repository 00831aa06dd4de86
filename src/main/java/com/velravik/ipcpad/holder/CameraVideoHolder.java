/*
 * Draws video and plays audio handed over through the ColorArray callbacks. dimensionChanged sizes
 * a pixel array, an IntBuffer over it and an RGB_565 bitmap. frameReady then copies the array that
 * getColorBuffer hands out into the bitmap and draws it over the whole surface.
 * allocateAudioBuffer creates a one-second PCM buffer and a playing AudioTrack, and audioReady
 * writes each filled chunk to it. frameReady also stamps the arrival time, which a background
 * thread reports to an OnFrameIntervalListener about once a second. The last bitmap can be frozen
 * on screen, overlaid with white, or saved.
 */
package com.velravik.ipcpad.holder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.SurfaceHolder;

import com.velravik.ipcpad.utils.LogUtil;
import com.velravik.ipcpad.utils.MediaFileUtil;

import java.nio.IntBuffer;

import spider.szc.ColorArray;

public class CameraVideoHolder implements ColorArray{
    private final String TAG = CameraVideoHolder.class.getSimpleName();
    private SurfaceHolder surfaceHolder;
    
    /**
     * picBuffer wraps this same array, so whatever is written into the array is what frameReady
     * copies.
     */
    private int[] picData;
    private IntBuffer picBuffer;
    private Bitmap pic;
    private int surfaceWidth, surfaceHeight;
    private RectF rect;
    private int picWidth, picHeight;
    /**
     * Created by allocateAudioBuffer, then released and nulled by stopAudio. audioReady skips
     * writing while it is null.
     */
    private AudioTrack audioTrack;
    private byte[] pcmData;
    private OnFirstFrameCommingListener frameCommingListener;
    private OnFrameIntervalListener frameIntervalListener;
    
    private boolean isRun = false;
    /**
     * Wall-clock ms of the last frameReady or of the last start of the check.
     */
    private long lastInComming = 0;
    private boolean screenLock ;// 画面被锁定
    
    public CameraVideoHolder(SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight) {
        this.surfaceHolder = surfaceHolder;
        setWidthHeight(surfaceWidth, surfaceHeight);
        fitScreen();
    }
    
    public void setOnFirstFrameCommingListener(OnFirstFrameCommingListener frameCommingListener) {
        this.frameCommingListener = frameCommingListener;
    }
    
    public void setOnFrameIntervalListener(OnFrameIntervalListener frameIntervalListener) {
        this.frameIntervalListener = frameIntervalListener;
    }

    @Override
    public void onProgress(int total, int cache) {
        
    }

    /**
     * Reallocates the array, buffer and bitmap for each new size. It calls the first-frame
     * listener on every size change, not only the first, and then rebuilds the draw rectangle.
     */
    @Override
    public boolean dimensionChanged(int w, int h) {
        LogUtil.d(TAG, "dimensionChanged: " + w + " * " + h);
        picWidth = w;
        picHeight = h;
        picData = new int[w * h];
        picBuffer = IntBuffer.wrap(picData);
        pic = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.RGB_565);
        if (frameCommingListener != null) {
            frameCommingListener.firstFrameComming();
        }
        fitScreen();
        return picData != null;
    }

    public void setWidthHeight(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }
    
    public void fitScreen() {
        // The rectangle stretches the picture over the whole surface, ignoring its aspect ratio.
        // Until all four sizes are non-zero the rectangle is left as it was, so the constructor
        // call only logs. After setWidthHeight this must be called again for a new surface size to
        // apply.
        if (surfaceWidth != 0 && surfaceHeight != 0 && picWidth != 0 && picHeight != 0) {
            rect = new RectF();
            rect.top = 0;
            rect.left = 0;
            rect.bottom = surfaceHeight;
            rect.right = surfaceWidth;
        } else {
            LogUtil.w(TAG, "fitScreen zero");
        }
    }
    
    @Override
    public int[] getColorBuffer() {
        LogUtil.d(TAG, "getColorBuffer:" + picData);
        return picData;
    }

    @Override
    public void frameReady() {
        // The time is stamped even while the screen is locked, so the interval check still sees
        // frames arriving when nothing is drawn.
        lastInComming = System.currentTimeMillis();
        if(!screenLock){
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                if (picBuffer != null) {
                    // copyPixelsFromBuffer advances the buffer position, so without this rewind
                    // the next frame would start at the buffer's end. It copies raw bytes with no
                    // color conversion, so the array must already be in the bitmap's layout.
                    picBuffer.rewind();
                    pic.copyPixelsFromBuffer(picBuffer);
                    canvas.drawRGB(0, 0, 0);
                    canvas.drawBitmap(pic, null, rect, null);
                }
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void drawBlack() {
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawRGB(0, 0, 0);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }
    
    /**锁定画布*/
    public void lockCanvas(boolean isLocked){
        screenLock = isLocked;
    }
    
    /**在当前画面上绘制一次白色半透明覆盖层*/
    public void drawWhiteAnim(int alpha) {
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            if (picBuffer != null) {
                canvas.drawRGB(0, 0, 0);
                canvas.drawBitmap(pic, null, rect, null);
                // alpha runs from 0 to 255: 0 leaves the frame as it is, and 255 turns the surface
                // solid white.
                canvas.drawARGB(alpha, 255, 255, 255);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public byte[] allocateAudioBuffer() {
        // 8000 Hz mono 16-bit PCM is 8000 × 2 = 16000 bytes a second, so this array and the track
        // buffer each hold one second of sound.
        pcmData = new byte[16000];
        LogUtil.d(TAG, "allocateAudioBuffer:" + pcmData.length);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 16000, AudioTrack.MODE_STREAM);
        audioTrack.play();
        return pcmData;
    }

    @Override
    public synchronized void audioReady(int len) {
        LogUtil.d(TAG, "audioReady: " + audioTrack);
        if (audioTrack != null) {
            // len bytes are taken from the start of pcmData, so len must not exceed 16000. A
            // negative return is an AudioTrack error code and is only logged.
            int err = this.audioTrack.write(pcmData, 0, len);
            LogUtil.d(TAG, "AudioTrack:write: " + err);
            if( err < 0 ){
                LogUtil.e(TAG, "AudioTrack:write: " + err);
            }
        }
    }
    
    /**
     * Sharing the lock with audioReady keeps the track from being released in the middle of a
     * write. Nulling it makes later audioReady calls do nothing until allocateAudioBuffer runs
     * again.
     */
    public synchronized void stopAudio() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        
    }
    
    public void startCheckDataComming() {
        // isRun keeps check from being started twice while it is running. A thread runs only
        // once, so each start runs the loop on a new one.
        if (!isRun) {
            LogUtil.d(TAG, "startCheckDataComming");
            isRun = true;
            // Resetting the stamp makes the first interval count from this start. With frames
            // stopped 60 s earlier and no reset, the first report would be about 60000.
            lastInComming = System.currentTimeMillis();
            check = new Thread(checkLoop);
            check.start();
        }
    }

    public void stopCheckDataComming() {
        LogUtil.d(TAG, "stopCheckDataComming");
        isRun = false;
        // interrupt cuts the one-second sleep short, so the loop sees isRun false at once instead
        // of up to a second later.
        check.interrupt();
    }
    
    private final Runnable checkLoop = new Runnable() {
        public void run() {
            // With no listener set the loop never runs a pass, yet isRun stays true until
            // stopCheckDataComming. A false return from the listener ends the loop and allows a
            // later start.
            while (isRun && frameIntervalListener != null) {
                long curentTime = System.currentTimeMillis();
                // Example: a last frame at 10000 ms checked at 13000 ms reports 3000.
                isRun = frameIntervalListener.frameInterval(curentTime - lastInComming);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    };
    /**
     * Fields initialize in textual order, so this must stay below checkLoop; placed above it, this
     * thread would get a null Runnable.
     */
    private Thread check = new Thread(checkLoop);
    
    public interface OnFrameIntervalListener{
        /**返回值为false将终止继续线程*/
        boolean frameInterval(long interval);
    }
    
    /**
     * Called from dimensionChanged after the buffers exist and before the rectangle is rebuilt.
     */
    public interface OnFirstFrameCommingListener{
        void firstFrameComming();
    }
    
    /**保存缓存图片
     * @param sn
     */
    public void saveImageCache(String sn) {
        // pic is null before the first dimensionChanged. While the screen is locked, it still
        // holds the frame shown when the lock began.
        MediaFileUtil.saveImageCache(sn, pic);
    }
   
    /**保存图片
     * @param sn
     * @return 图片路径
     */
    public String saveImage(String sn) {
        // Saves the same bitmap as saveImageCache, with the same null and lock cases.
        return MediaFileUtil.saveImage(sn, pic);
    }
}
