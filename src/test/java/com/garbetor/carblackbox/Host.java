package com.garbetor.carblackbox;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Callable;

import host.MediaLibraryProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** The host side of a run, as ../shared/JOBS.md says: what Android's own parts would do. */
final class Host {
    private Host() {
    }

    /** Permissions granted, the media library, and a back camera with a camcorder profile. */
    static void setUp() {
        // With all three permissions granted, CameraActivity has nothing to request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under MediaStore's authority, so MediaStore URIs resolve to this provider.
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        // A default CameraInfo has facing 0, CAMERA_FACING_BACK.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // QUALITY_HIGH is the quality the getters fall back to. The profile is 12 Mbit/s H.264 at
        // 30 fps in 1920x1080, with AAC at 128 kbit/s, 48 kHz and 2 channels.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
    }

    /** The display makes the shared preview's surface. */
    static void surfaceCreated() {
        Preview preview = AppCarBlackBox.getInstance().getmPreview();
        preview.surfaceCreated(preview.getHolder());
        // Format 0 at a 640x480 surface size.
        preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The sleep gives background threads time to progress.
            Thread.sleep(5);
            // Runs the tasks that were posted to the main thread in the meantime.
            shadowOf(getMainLooper()).idle();
        }
    }
}
