/*
 * Draws video frames handed over through the ColorArray callbacks onto a surface, centered in a
 * rectangle that keeps the picture's aspect ratio. dimensionChanged allocates the pixel array, its
 * IntBuffer view and a bitmap, and frameReady copies the array into the bitmap and draws it.
 * Progress reports go to an OnProgressListener, and the audio callbacks do nothing.
 */
package com.velravik.ipcpad.holder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import com.velravik.ipcpad.utils.LogUtil;

import java.nio.IntBuffer;

import spider.szc.ColorArray;

public class RecordVideoHolder implements ColorArray{
    private final String TAG = RecordVideoHolder.class.getSimpleName();
    private SurfaceHolder surfaceHolder;
    
    private int[] picData;
    private IntBuffer picBuffer;
    private Bitmap pic;
    private int surfaceWidth, surfaceHeight;
    private RectF rect;
    private int picWidth, picHeight;
    private OnProgressListener listener;
    
    public RecordVideoHolder(SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight) {
        this.surfaceHolder = surfaceHolder;
        setWidthHeight(surfaceWidth, surfaceHeight);
        fitScreen();
    }

    /**
     * Passes total and cache through unchanged. With no listener set they are dropped.
     */
    @Override
    public void onProgress(int total, int cache) {
        if (listener != null) {
            listener.onProgress(total, cache);
        }
    }

    /**
     * Reallocates the array, buffer and bitmap for each new size, then refits the rectangle to the
     * new aspect ratio.
     */
    @Override
    public boolean dimensionChanged(int w, int h) {
        LogUtil.d(TAG, "dimensionChanged: " + w + " * " + h);
        picWidth = w;
        picHeight = h;
        picData = new int[w * h];
        picBuffer = IntBuffer.wrap(picData);
        pic = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.RGB_565);
        fitScreen();
        return picData != null;
    }

    public void setWidthHeight(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }
    
    public void fitScreen() {
        if (surfaceWidth != 0 && surfaceHeight != 0 && picWidth != 0 && picHeight != 0) {
            rect = new RectF();
            float surfaceRatio = surfaceWidth / (float) surfaceHeight;
            float picRatio = picWidth / (float) picHeight;
            //计算出放置画面的矩形
            if (surfaceRatio > picRatio) {
                rect.top = 0;
                rect.bottom = surfaceHeight;
                rect.right = surfaceHeight * picRatio;
                rect.left = surfaceWidth / 2 - rect.right / 2;
                rect.right += rect.left;
            } else {
                // Narrower or equal surface: the width fills, with bars above and below. For an
                // 800×800 surface and a 640×360 picture, the height is 450, top is 400 − 225 =
                // 175, and bottom is 625.
                rect.left = 0;
                rect.right = surfaceWidth;
                rect.bottom = surfaceWidth / picRatio;
                rect.top = surfaceHeight / 2 - rect.bottom / 2;
                rect.bottom += rect.top;
            }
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
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            if (picBuffer != null) {
                // copyPixelsFromBuffer leaves the position at the buffer's end, so each frame
                // needs a rewind first.
                picBuffer.rewind();
                pic.copyPixelsFromBuffer(picBuffer);
                canvas.drawRGB(0, 0, 0);
                canvas.drawBitmap(pic, null, rect, null);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void drawBlack() {
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            // Before the first dimensionChanged the canvas is posted without being cleared.
            if (picBuffer != null) {
                canvas.drawRGB(0, 0, 0);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public byte[] allocateAudioBuffer() {
        // Returns null instead of a buffer, since this holder handles no audio.
        return null;
    }

    @Override
    public void audioReady(int len) {
        
    }
    
    /**进度接口*/
    public interface OnProgressListener{
        void onProgress(int total, int cache);
    }
    
    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }
}
