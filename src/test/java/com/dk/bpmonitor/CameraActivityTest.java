/*
 * Robolectric tests for the camera screen, the progress ring and the vertical text view. Before
 * each test two shadow cameras are registered, id 0 facing front and id 1 facing back, so tests
 * can tell which one CameraActivity opened. Helpers launch the activity with a camera index and a
 * flash flag and read private view fields by reflection. The measuring test feeds synthetic NV21
 * frames through the shadow camera's preview callback and checks the colours returned to the
 * caller.
 */
package com.dk.bpmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.text.SpannableString;

import com.dk.bpmonitor.view.CircleProgressView;
import com.dk.bpmonitor.view.TextVeiwOrientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private static final int FRONT = 0, BACK = 1;

    @Before
    public void cameras() {
        addCamera(FRONT, CameraInfo.CAMERA_FACING_FRONT);
        addCamera(BACK, CameraInfo.CAMERA_FACING_BACK);
    }

    private static void addCamera(int id, int facing) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static CameraActivity start(int cameraIndex, boolean flash) {
        Intent intent = new Intent().putExtra(CameraActivity.EXTRA_CAMERA_INDEX, cameraIndex)
                .putExtra(CameraActivity.EXTRA_FLASH_ON, flash);
        // setup drives create, start and resume, so the camera is already open when the assertions
        // run.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private static Camera camera(Activity activity) {
        // The field names must match the views' private fields; a rename fails only at run time.
        return ReflectionHelpers.getField(activity.findViewById(R.id.java_surface_view), "mCamera");
    }

    private static float ringAngle(Activity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.circle_progress), "mAngleEnd");
    }

    /** A 320x240 NV21 frame of one colour, made with the full-range BT.601 formulas. */
    private static byte[] frame(int r, int g, int b) {
        // NV21 is the full Y plane followed by interleaved V,U pairs at quarter resolution: 76800
        // + 38400 = 115200 bytes.
        int size = 320 * 240;
        byte[] nv21 = new byte[size * 3 / 2];
        java.util.Arrays.fill(nv21, 0, size, (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b));
        for (int i = size; i < nv21.length; i += 2) {
            // For (200,90,40), Y rounds to 117, V to 187 and U to 84; black gives 0, 128, 128.
            nv21[i] = (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
            nv21[i + 1] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        }
        return nv21;
    }

    @Test
    public void measuresTheFramesAfterTheFirstSix() {
        CameraActivity activity = start(0, true);
        // Camera index 0 opens the back camera (id 1 here), and the flag true sets torch mode.
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        activity.findViewById(R.id.measure_start).performClick();
        byte[] black = frame(0, 0, 0), colour = frame(200, 90, 40);
        int delivered = 0;
        // The 1000-frame cap stops the test from spinning if the activity never finishes.
        while (!activity.isFinishing() && delivered < 1000) {
            // Six black frames come first; since every returned value must match the colour, those
            // six must be excluded from the measurement.
            shadowOf(camera).invokePreviewCallback(delivered < 6 ? black : colour);
            delivered++;
            // Running the main looper lets work posted by the callback finish before the next
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            // Halfway through the measured frames, the ring must stand at exactly 180 degrees.
            if (delivered == 6 + CameraActivity.FRAME_COUNT / 2) {
                assertEquals(180f, ringAngle(activity), 0f);
            }
        }

        // The activity must finish after exactly six warm-up frames plus FRAME_COUNT measured
        // ones.
        assertEquals(6 + CameraActivity.FRAME_COUNT, delivered);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        double[] data = shadowOf(activity).getResultIntent().getDoubleArrayExtra(CameraActivity.REQUEST_DATA);
        // Three values per measured frame, in red, green, blue order.
        assertEquals(3 * CameraActivity.FRAME_COUNT, data.length);
        for (int i = 0; i < data.length; i += 3) {
            // The tolerance of 2 absorbs rounding in the YUV encoding and its decoding.
            assertEquals(200, data[i], 2);
            assertEquals(90, data[i + 1], 2);
            assertEquals(40, data[i + 2], 2);
        }
    }

    @Test
    public void cameraIndexOneOpensTheFrontCameraAndFlashFalseTurnsTheTorchOff() {
        CameraActivity activity = start(1, false);
        // Index 1 opens the front camera, id 0, and the flag false turns the flash off.
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void progressRingStopsShortOfAFullCircle() {
        CircleProgressView view = new CircleProgressView(Robolectric.buildActivity(Activity.class).get());
        view.setProgress(100);
        float angle = ReflectionHelpers.getField(view, "mAngleEnd");
        // At 100 percent the ring ends above 355 but below 360 degrees, so it never closes.
        assertTrue(angle > 355 && angle < 360);
    }

    @Test
    public void verticalTextDrawsStyledText() {
        TextVeiwOrientation view = new TextVeiwOrientation(Robolectric.buildActivity(Activity.class).get(), null);
        view.setText(new SpannableString("120/80"));
        // There is no assertion: the test passes if drawing styled text into a 40x100 bitmap
        // throws nothing.
        view.draw(new Canvas(Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888)));
    }
}
