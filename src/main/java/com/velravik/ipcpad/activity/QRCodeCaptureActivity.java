/*
 * Runs a scan loop on the camera preview. The surface callbacks open the camera once the preview
 * surface exists and release it when the surface goes. Each one-shot preview frame is decoded for
 * a QR code on an AsyncTask. A failed decode asks for the next frame, and a success ends the
 * activity with the text. A null camera tells a pending decode that the surface is gone.
 */
package com.velravik.ipcpad.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velravik.ipcpad.R;

/**
 * Reads a QR code through the camera preview. Started for a result with the int extra "type"
 * (0: a camera's serial for AddDeviceActivity, 1: a TV-login code for MoreFragment); both are read
 * the same way. On a decode it finishes with RESULT_OK and the text in the extra "code". Back
 * leaves RESULT_CANCELED.
 */
public class QRCodeCaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private SurfaceView preview_view;
    /** Open from surfaceCreated to surfaceDestroyed, null otherwise. */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_capture);
        preview_view = (SurfaceView) findViewById(R.id.preview_view);
        // The camera is opened only when the holder reports its surface, since setPreviewDisplay
        // needs a live surface.
        preview_view.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // One frame at a time: the next is asked for only after this one is decoded.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // No camera, or no permission to use it.
            closeCamera();
            // Finishing without setResult leaves RESULT_CANCELED for the caller.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    /**
     * Does nothing when the camera is already closed, so both the error path and surfaceDestroyed
     * can call it. The one-shot callback is cleared before the preview stops and the camera is
     * released.
     */
    private void closeCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Preview frames are NV21: the first width*height bytes are the luminance plane.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The crop covers the whole frame, with offsets 0,0 and the full preview size.
                // false means the frame is not mirrored.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                        size.height, 0, 0, size.width, size.height, false);
                try {
                    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)))
                            .getText();
                } catch (ReaderException e) {
                    // A frame with no readable code yields null, which asks for another frame.
                    // ReaderException covers not found, checksum and format errors.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String code) {
                // onPostExecute runs on the main thread, as surfaceDestroyed does, so this check
                // sees whether the camera was closed since the frame arrived.
                if (camera == null) {
                    // The preview has closed meanwhile.
                    return;
                }
                if (code != null) {
                    setResult(RESULT_OK, new Intent().putExtra("code", code));
                    finish();
                } else {
                    // Re-arms the one-shot callback, for exactly one more frame.
                    camera.setOneShotPreviewCallback(QRCodeCaptureActivity.this);
                }
            }
        }.execute();
    }
}
