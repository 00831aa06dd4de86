/*
 * Feeds synthetic camera preview frames into QRCodeCaptureActivity and hands the result it returns
 * to the screen that asked for the scan. frame draws a ZXing-encoded QR code, or a blank square,
 * into the luminance plane of an NV21 buffer. scan opens the scanner with the caller's request and
 * starts the preview. It then sends a blank frame and waits for that decode, which must not end
 * the scan. Finally it sends the real frame and waits for the scanner to finish with RESULT_OK.
 * The two tests start a scan from the add-device form and from the More tab's QR entry, and check
 * where the scanned text shows up.
 */
package com.velravik.ipcpad.activity;

import static com.velravik.ipcpad.activity.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The scanner reads a QR code from the (shadow) camera's preview frames and returns it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class QRCodeCaptureActivityTest {

    /** A 640x480 NV21 frame (the shadow camera's preview size) showing text as a QR code. */
    static byte[] frame(String text) throws Exception {
        // The 400-pixel square is centred in the frame, leaving (640 - 400) / 2 = 120 pixels on
        // the left and right and (480 - 400) / 2 = 40 above and below.
        int w = 640, h = 480, side = 400;
        // A new BitMatrix has no bits set, so null text gives an all-light square with no code in
        // it.
        BitMatrix code = text == null ? new BitMatrix(side)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is w*h luminance bytes followed by w*h/2 interleaved chroma bytes, 640*480*3/2 =
        // 460800 in all. The 128 fill keeps the chroma neutral, and the loop writes only the
        // luminance.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixel at x = 120, y = 40 maps to cx = 0, cy = 0, the code's top-left module.
                int cx = x - (w - side) / 2, cy = y - (h - side) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Dark modules get luminance 20 and everything else 230, a wide contrast for the
                // decoder.
                nv21[y * w + x] = (byte) (dark ? 20 : 230);
            }
        }
        return nv21;
    }

    /** Runs the scanner the caller started: an empty frame, then one holding text. */
    static Intent scan(Intent request, String text) throws Exception {
        QRCodeCaptureActivity a = Robolectric.buildActivity(QRCodeCaptureActivity.class, request).setup().get();
        SurfaceView preview = a.findViewById(R.id.preview_view);
        // Calling surfaceCreated on every registered callback lets the activity start its camera
        // preview, which the next lines check.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // The activity's private field camera is read by reflection, so the shadow camera can be
        // driven directly.
        Camera camera = ReflectionHelpers.getField(a, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame(null));
        CountDownLatch decoded = new CountDownLatch(1); // the decode tasks run one after another
        // The countdown is queued behind the blank frame's decode on the serial executor, so once
        // it runs that decode has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(decoded::countDown);
        decoded.await();
        // Draining the looper delivers anything the blank decode posted, and the scanner must
        // still be running afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(text));
        // The real frame decodes in the background, so the test waits for the activity to finish.
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void aScannedSerialFillsTheAddDeviceForm() throws Exception {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.layout_add_device_scan).performClick();
        // The form started the scanner for a result, and that request is reused so the scanner
        // sees exactly what the form sent.
        Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
        // receiveResult delivers the scanner's answer to the form as its activity result.
        shadowOf(add).receiveResult(request, Activity.RESULT_OK, scan(request, "VRK100042"));
        assertEquals("VRK100042", ((EditText) add.findViewById(R.id.et_add_device_id)).getText().toString());
    }

    @Test
    public void aScannedTvCodeShowsInTheMoreTabsLoginPanel() throws Exception {
        App.getInstance().setLoginName("");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.bt_main_bottom_5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.layout_main_about).isShown()); // the About panel comes first
        a.findViewById(R.id.layout_main_more_qrcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Comma-separated key:value pairs. Scanning this text must make the More tab's login panel
        // show its confirm button.
        String code = "product:velravik_iptv_client,action:login,token:0f8c2a3e-5b1d-4c7e-9a60-2d4b8e1f7c93";
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, scan(request, code));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.btn_more_qrcode_ok).isShown());
    }
}
