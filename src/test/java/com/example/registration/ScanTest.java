/*
 * Tests the camera path of the serial screen. A generated NV21 frame holding a Code 128 barcode is
 * passed to the camera's preview callback, and the test checks for the result dialog or its
 * absence. The stubs' barcode detector and YuvImage shadows replace those platform classes.
 * openCamera grants the camera, builds the screen, fires surfaceCreated and reads the screen's
 * camera field. The last test refuses the permission instead.
 */
package com.example.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowBarcodeDetector;
import stubs.ShadowYuvImage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBarcodeDetector.class, ShadowYuvImage.class})
public class ScanTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Rule
    public BackOfficeRule backOffice = new BackOfficeRule();

    private serial activity;

    @Before
    public void logIn() {
        BackOfficeRule.saveLoggedInAgent("22334455");
    }

    /** Opens the serial screen with the camera allowed and its preview surface created, as a window would. */
    private Camera openCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(serial.class).setup().get();
        FrameLayout container = activity.findViewById(R.id.camera_preview);
        // The first child of the camera_preview container must be the CameraPreview. Its fake
        // holder keeps the callback registered in the CameraPreview constructor.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) container.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // surfaceCreated is where CameraPreview sets its BarcodeProcessor as the preview
            // callback and starts the preview, and invokePreviewCallback relies on both.
            callback.surfaceCreated(holder);
        }
        Field camera = serial.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(activity);
    }

    /** An NV21 preview frame showing a Code 128 barcode of the text. */
    private static byte[] frameWithBarcode(String text) {
        BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, WIDTH, HEIGHT);
        // NV21 holds a full-size luma plane followed by a chroma plane half that size: 640 × 480 =
        // 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // The value 128 makes the chroma neutral, so the frame shows only grey levels.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Bars become black (0) and gaps white (255) in the luma plane, at one byte per
                // pixel at index y × WIDTH + x.
                frame[y * WIDTH + x] = (byte) (bars.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedSimSerialIsSubmitted() throws Exception {
        // The barcode text contains dashes, and the dialog shows the 20 digits without them.
        shadowOf(openCamera()).invokePreviewCallback(frameWithBarcode("8925-4012-3456-7890-1234"));
        BackOfficeRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Serial: 89254012345678901234\n\nStatus: Success"));
    }

    @Test
    public void scannedBarcodeThatIsNoSimSerialSubmitsNothing() throws Exception {
        shadowOf(openCamera()).invokePreviewCallback(frameWithBarcode("12345678901234567890"));
        // No change is expected, so the test waits a fixed time and idles the looper to let any
        // answer arrive before it checks.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) activity.findViewById(R.id.serialtxt)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedCameraPermissionIsReported() {
        // Without a grant, the screen asks for CAMERA during setup. The recorded request is then
        // answered with a denial through the activity's own handler.
        activity = Robolectric.buildActivity(serial.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast());
    }
}
