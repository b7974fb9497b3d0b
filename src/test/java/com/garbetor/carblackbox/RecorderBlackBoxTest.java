/*
 * Drives recording from the main screen's button to the service and back, checking what a start
 * and a stop leave on disk, in the media library, in the notifications and on the button. The test
 * plays the host's part: a tap only asks for the service, and the test then builds, starts or
 * destroys it itself with Robolectric. A MediaRecorder shadow can be made to fail on start or on
 * stop. Further tests cover rolling over to a new file pair, clean-up by count and by size when a
 * recording starts, and a settings change reaching the recorder.
 */
package com.garbetor.carblackbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import host.DeviceMediaRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderBlackBoxTest.FailingMediaRecorder.class)
public class RecorderBlackBoxTest {
    /**
     * The device's encoder, whose start fails while the camera is busy, and whose stop fails when
     * no valid data came.
     */
    @Implements(MediaRecorder.class)
    public static class FailingMediaRecorder extends DeviceMediaRecorder {
        /**
         * These flags are static so the recorder that the service creates sees them; setUp turns
         * both off before each test.
         */
        static boolean cameraBusy;
        static boolean noValidData;

        @Implementation
        @Override
        protected void start() {
            // The exception is thrown before the parent's start runs, so the recorder never
            // reaches the recording state.
            if (cameraBusy) throw new IllegalStateException("camera busy");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // The exception is thrown before the parent's stop runs.
            if (noValidData) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    private AppCarBlackBox app;
    private CameraActivity activity;
    /**
     * This is set by tapStart or by the failure test, and tearDown destroys it if a test ends
     * while still recording.
     */
    private ServiceController<RecorderBlackBox> service;

    @Before
    public void setUp() {
        Host.setUp();
        // Resetting here keeps a flag set by one test from reaching the next.
        FailingMediaRecorder.cameraBusy = FailingMediaRecorder.noValidData = false;
        app = AppCarBlackBox.getInstance();
        // The size rule also deletes under 300 MB free: off unless a test sets it.
        setting("max_size", "0");
        // The activity is built after Host.setUp and the settings, so the preview, the permissions
        // and max_size are all in place before any tap.
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Destroying the service ends a recording that a failed test left running, so the next
        // test starts idle.
        if (RecorderBlackBox.isRecording()) {
            service.destroy();
        }
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private FloatingActionButton button() {
        return (FloatingActionButton) activity.findViewById(R.id.floatingActionButton);
    }

    /** Taps the start button; the host starts the service it asked for. */
    private RecorderBlackBox tapStart() {
        button().performClick();
        // The tap only records a start request, and nothing runs until the test creates the
        // service from that intent and delivers one start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderBlackBox.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(RecorderBlackBox.class, started).create().startCommand(0, 1);
        assertTrue(RecorderBlackBox.isRecording());
        return service.get();
    }

    /** Taps the button while recording; the host stops the service it was asked to stop. */
    private void tapStop() {
        button().performClick();
        // The tap only records a stop request; destroy then runs the service's own stop path.
        assertEquals(RecorderBlackBox.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    private ShadowMediaRecorder recorder(RecorderBlackBox recorderService) {
        // mRecorder is null after a failed start or stop, as the failure test shows, so this
        // helper is for use only while recording.
        return shadowOf(recorderService.mRecorder);
    }

    private static File srtOf(String video) {
        // The subtitle file has the same name as the video, with .srt in place of .mp4.
        return new File(video.replace(".mp4", ".srt"));
    }

    private Cursor mediaRows() {
        return app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.ALBUM}, null, null, null);
    }

    @Test
    public void startRecordsFromSettingsAndStopSavesTheVideo() throws Exception {
        ShadowMediaRecorder recorder = recorder(tapStart());
        String video = recorder.getOutputPath();
        // Each video is named VID_ followed by digits, directly inside the temp folder.
        assertTrue(video, video.matches(app.patchTemp + "VID_\\d+\\.mp4"));
        assertEquals(MediaRecorder.VideoSource.DEFAULT, recorder.getVideoSource());
        // No setting was written, so these are the getter defaults checked in the application
        // test: 3000000 and 30.
        assertEquals(3000000, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is shown while recording, and it is removed on stop.
        assertEquals(1, shadowOf(notifications).size());
        shadowOf(getMainLooper()).idle();
        // The button turns red only after the main looper has run.
        assertEquals(Color.RED, button().getBackgroundTintList().getDefaultColor());
        // The first cue covers the first second, so sleeping 1.5 s lets a second cue be written;
        // it is numbered "2" at index 4, after a blank line at index 3.
        Thread.sleep(1500);

        // The file is given some bytes, because an empty video is deleted rather than saved, as
        // the next test shows.
        Files.write(new File(video).toPath(), new byte[]{1, 2, 3});
        tapStop();
        assertFalse(RecorderBlackBox.isRecording());
        assertEquals(0, shadowOf(notifications).size());
        String[] cue = new String(Files.readAllBytes(srtOf(video).toPath()), StandardCharsets.UTF_8)
                .split("\n");
        assertEquals("1", cue[0]);
        assertEquals("00:00:00,000 --> 00:00:01,000", cue[1]);
        // Each cue's text is the wall-clock date and time in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(cue[2], cue[2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2", cue[4]);
        final String path = video;
        // The media library row can appear after the stop has returned, so the test polls for it.
        Host.waitFor("the video in the media library", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try (Cursor rows = mediaRows()) {
                    return rows.moveToFirst() && path.equals(rows.getString(0));
                }
            }
        });
        try (Cursor rows = mediaRows()) {
            rows.moveToFirst();
            assertEquals(1, rows.getCount());
            // The row's album is the temp folder's name, CarBlackBox.
            assertEquals("CarBlackBox", rows.getString(1));
        }
        // After the stop the button is back to its idle colour.
        assertEquals(ContextCompat.getColor(app, R.color.float_button_stop),
                button().getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void stopDeletesAnEmptyVideoAndInsertsNothing() throws Exception {
        // Nothing is written to this video, so the file stays empty.
        final File video = new File(recorder(tapStart()).getOutputPath());
        assertTrue(video.exists());
        tapStop();
        Host.waitFor("the empty video deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !video.exists();
            }
        });
        try (Cursor rows = mediaRows()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aFailedStartOrStopLeavesTheServiceIdle() throws Exception {
        // With the camera busy the start throws, and the service must clear its recorder and stop
        // itself.
        FailingMediaRecorder.cameraBusy = true;
        button().performClick();
        service = Robolectric.buildService(RecorderBlackBox.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertFalse(RecorderBlackBox.isRecording());
        assertNull(service.get().mRecorder);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        FailingMediaRecorder.cameraBusy = false;
        RecorderBlackBox recorderService = tapStart();
        File video = new File(recorder(recorderService).getOutputPath());
        Files.write(video.toPath(), new byte[]{1});
        // This time the stop throws even though the file has a byte: the video is deleted, the
        // recorder is cleared and no notification remains.
        FailingMediaRecorder.noValidData = true;
        tapStop();
        assertFalse(RecorderBlackBox.isRecording());
        assertNull(recorderService.mRecorder);
        assertFalse(video.exists());
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void maxDurationOrAnErrorRollsOverToANewPair() throws Exception {
        RecorderBlackBox recorderService = tapStart();
        String first = recorder(recorderService).getOutputPath();
        Files.write(new File(first).toPath(), new byte[]{1});
        // Only MAX_DURATION_REACHED rolls over to a new file, so an unknown info code keeps the
        // same one.
        recorderService.onInfo(recorderService.mRecorder, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, 0);
        assertEquals(first, recorder(recorderService).getOutputPath());

        // A short pause comes before each rollover so the new name cannot repeat the previous one.
        Thread.sleep(5);
        recorderService.onInfo(recorderService.mRecorder,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        String second = recorder(recorderService).getOutputPath();
        assertNotEquals(first, second);
        assertTrue(srtOf(first).exists());
        assertTrue(srtOf(second).exists());
        // Rollover restarts the recorder at once, leaving a finished pair and a new pair, each
        // with its .srt.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(recorderService).getState());

        Thread.sleep(5);
        // An error also rolls over, and recording goes on.
        recorderService.onError(recorderService.mRecorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertNotEquals(second, recorder(recorderService).getOutputPath());
        assertTrue(RecorderBlackBox.isRecording());
    }

    /** An older recording: the .mp4 of the given size, the .srt a second newer. */
    private File oldRecording(String folder, int age, int bytes) throws Exception {
        File video = new File(folder, "VID_" + age + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[bytes]);
        }
        File srt = srtOf(video.getPath());
        assertTrue(srt.createNewFile());
        // age is in minutes, so age 5 means five minutes ago, and the .srt is given one second
        // more so it is the newer file of the pair.
        long time = System.currentTimeMillis() - age * 60000L;
        assertTrue(video.setLastModified(time) && srt.setLastModified(time + 1000));
        return video;
    }

    @Test
    public void startKeepsMaxCountRecordingsAndDropsSubtitlesWithoutVideo() throws Exception {
        // Two recordings kept: the oldest two go, whether the new one is counted yet or not.
        setting("max_count", "2");
        // Ages 5 to 2 minutes are made: the 5- and 4-minute ones must go, the 3-minute one is left
        // unchecked because its fate depends on whether the new video counts, and the 2-minute one
        // stays.
        final File oldest = oldRecording(app.patchTemp, 5, 1);
        final File older = oldRecording(app.patchTemp, 4, 1);
        oldRecording(app.patchTemp, 3, 1);
        File newer = oldRecording(app.patchTemp, 2, 1);
        // A subtitle with no matching video in the favourites folder must be removed too, so the
        // clean-up reaches that folder as well.
        final File orphan = new File(app.patchFavorites, "VID_9.srt");
        assertTrue(orphan.createNewFile());
        final File video = new File(recorder(tapStart()).getOutputPath());
        // Clean-up happens after the start, so the test polls for it.
        Host.waitFor("the clean-up", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !oldest.exists() && !srtOf(oldest.getPath()).exists() && !older.exists()
                        && !orphan.exists();
            }
        });
        assertTrue(newer.exists() && srtOf(newer.getPath()).exists());
        assertTrue(video.exists() && srtOf(video.getPath()).exists());
    }

    @Test
    public void startRemovesTheOldestPastMaxSize() throws Exception {
        // Three files of 400000 bytes make 1200000 bytes against a 1 MB limit; dropping the oldest
        // leaves 800000 bytes, which is within the limit.
        setting("max_size", "1");
        final File[] old = {oldRecording(app.patchTemp, 3, 400000),
                oldRecording(app.patchTemp, 2, 400000), oldRecording(app.patchTemp, 1, 400000)};
        // With more than 1 GiB free, free space alone cannot force more deletions, so the stricter
        // checks run only then.
        boolean roomy = new File(app.patchTemp).getFreeSpace() > 1024L * 1024 * 1024;
        tapStart();
        Host.waitFor("the oldest removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !old[0].exists() && !srtOf(old[0].getPath()).exists();
            }
        });
        // The pause gives any further deletion time to happen before the checks.
        Thread.sleep(200);
        // Older ones go first; with room on the disk, the newer two are within 1 MB and stay.
        assertTrue(!old[2].exists() || old[1].exists() || !roomy);
        if (roomy) {
            // Only the oldest file went, so the two newer pairs remain.
            assertTrue(old[1].exists() && old[2].exists());
            // After deleting, the media library rescans the files left, by their full paths.
            Host.waitFor("the rescan", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // getSavedPaths lists every path handed to the media scanner.
                    return ShadowMediaScannerConnection.getSavedPaths().contains(old[2].getPath());
                }
            });
        }
    }

    @Test
    public void aValueSetInPrefReachesTheNextRecording() {
        // Building the settings screen loads its preference XML, and each key below must be
        // defined there.
        Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
        for (String key : new String[]{"key_video_encoder", "key_output_format", "key_audio_source",
                "key_video_source", "key_quality", "key_video_size", "key_frame_rate",
                "key_sampling_rate", "key_audio_chanal", "key_video_bit_rate", "key_audio_bit_rate",
                "record_audio", "key_max_record_time", "max_count", "max_file_size", "max_size"}) {
            assertNotNull(key, pref.findPreference(key));
        }
        EditTextPreference bitRate = (EditTextPreference) pref.findPreference("key_video_bit_rate");
        // Before any change, the preference shows the same value the getter returns.
        assertEquals(String.valueOf(app.video_bit_rate()), bitRate.getText());
        // setText writes to the default shared preferences, so the next start reads 2000000.
        bitRate.setText("2000000");
        assertEquals(2000000, recorder(tapStart()).getVideoEncodingBitRate());
    }
}
