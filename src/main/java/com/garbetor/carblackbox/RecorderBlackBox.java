/*
 * Records camera video to an .mp4 in the app's temporary folder while a timer writes a matching
 * .srt subtitle file, one entry per second stamped with the wall-clock date and time. start()
 * trims old recordings on side threads, builds and configures a MediaRecorder from the app's
 * settings in prepareMediaRecorder, starts it, opens the subtitle writer, shows a notification and
 * sets the static recording flag. stop() undoes these steps and hands the finished file to a
 * background task that registers it with MediaStore. When the recorder reports its maximum
 * duration or file size reached, or an error, the service stops and starts again, so recording
 * carries on in a new pair of files. Bound clients reach the instance through the binder returned
 * by onBind.
 */
package com.garbetor.carblackbox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garbetor.carblackbox.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderBlackBox extends Service
        implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    private static final String VIDEO_BASE_URI =
            "content://media/external/video/media";

    /**
     * Holds a recorder only between prepareMediaRecorder and releaseMediaRecorder; a new instance
     * is built for every recording.
     */
    MediaRecorder mRecorder;
    AppCarBlackBox app;
    /**
     * Subtitle writer for the current recording; the WriteSRT timer thread writes to it and stop()
     * closes it, and it is null when the .srt file could not be opened.
     */
    BufferedWriter mBufWriterFile;
    Timer mTimer;
    NotificationManager mNotificationManager;
    Calendar mToday;
    /**
     * One notification id, shared by notify in startNotification and cancel in stop, so the same
     * notification is replaced and removed.
     */
    int mId = 1;

    private Context mAppContext;
    private Handler mHandler;
    private LocationManager mLocationManager;
    private File mRecordingFileSrt;
    private String mCurrentRecordingFileName;
    private ContentResolver mContentResolver;
    private ContentValues mCurrentVideoValues;
    /**
     * Static so isRecording can report the state without a bound instance; start() sets it only
     * after the recorder has started, and stop() clears it.
     */
    private static Boolean power = false;

    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    public static Boolean isRecording() {
        return power;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.app = AppCarBlackBox.getInstance();
        mAppContext = this.getApplicationContext();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mToday = Calendar.getInstance();
        // Setting every field to zero pins this calendar to a fixed midnight, so WriteSRT's
        // subtitle timeline counts from 00:00:00 rather than from the wall clock.
        mToday.set(0, 0, 0, 0, 0, 0);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mContentResolver = getContentResolver();
        // Gives mHandler a looper on its own thread; onDestroy quits that looper after stopping
        // the recording.
        HandlerThread mainThread = new HandlerThread("mainThread");
        mainThread.start();
        mHandler = new Handler(mainThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecorderBlackBoxBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command calls start(), which returns at once while already recording;
        // START_NOT_STICKY keeps the system from recreating the service after a kill unless a new
        // start intent arrives.
        start();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        mHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Deletes the oldest entry in the temp folder, by last-modified time, together with its
     * subtitle through delSRTFile, then calls itself again until the folder holds no more than
     * max_count * 2 entries; a limit of zero turns the check off.
     */
    public void clearCatalog() throws Exception {
        File removeFile = null;
        Long timeCreate = null;
        File[] listFile;
        int max_count = app.max_count() * 2;

        if (max_count != 0) {
            File catalog = new File(app.patchTemp);
            if (catalog.exists()) {
                listFile = catalog.listFiles();
                if (listFile.length > max_count) {
                    // Linear scan for the smallest lastModified; the first file seeds the minimum,
                    // so only a strictly older file replaces it.
                    for (File file : listFile) {
                        if (timeCreate == null) {
                            timeCreate = file.lastModified();
                            removeFile = file;
                        } else if (file.lastModified() < timeCreate) {
                            timeCreate = file.lastModified();
                            removeFile = file;
                        }
                    }
                    if (removeFile != null) {
                        try {
                            // A subtitle that fails to delete does not block removal of the video
                            // itself.
                            app.delSRTFile(removeFile);
                        } catch (Exception e1) {
                        }
                        removeFile.delete();
                    }
                    this.clearCatalog();
                }
            }
        }
    }

    /**
     * Adds up file lengths, descending recursively into subdirectories, so nested folders count
     * toward the total.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Works like clearCatalog but measures bytes: it removes the oldest entry and recurses while
     * the folder's total size exceeds max_size megabytes, and zero disables it.
     */
    public void clearCatalogBySize() throws Exception {
        File removeFile = null;
        Long timeCreate = null;
        File[] listFile;
        // The L suffixes make the product long; 4096 MB gives 4294967296 bytes, which int
        // arithmetic would overflow.
        Long maxSize = app.max_size() * 1024L * 1024L;

        if (maxSize != 0) {
            File catalog = new File(app.patchTemp);
            if (catalog.exists()) {
                listFile = catalog.listFiles();
                long fsize = RecorderBlackBox.folderSize(catalog);
                if (fsize > maxSize) {
                    for (File file : listFile) {
                        if (timeCreate == null) {
                            timeCreate = file.lastModified();
                            removeFile = file;
                        } else if (file.lastModified() < timeCreate) {
                            timeCreate = file.lastModified();
                            removeFile = file;
                        }
                    }
                    if (removeFile != null) {
                        try {
                            app.delSRTFile(removeFile);
                        } catch (Exception e1) {
                        }
                        removeFile.delete();
                    }
                    this.clearCatalogBySize();
                }
            }
        }
    }

    public void start() {
        // The flag guard makes repeated calls while recording do nothing.
        if (!power) {
            if (!app.initCatalog()) {
                // Without a usable catalog nothing can be recorded, so the service ends itself.
                this.stopSelf();
            } else {
                // max_count counts recordings, each an .mp4 and an .srt, so twice as many files stay.
                final int maxCount = app.max_count() * 2;
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The three cleanups each run on their own thread with errors
                            // swallowed, so recording starts without waiting and may overlap with
                            // them.
                            VideoContent.clearCatalogByCount(RecorderBlackBox.this.getApplicationContext(), maxCount);
                        } catch (Exception e) {
                        }
                    }
                })).start();

                // Megabytes to bytes: 2048 gives 2147483648, just past the int range, so long is
                // needed.
                final long maxSize = app.max_size() * 1024L * 1024L;
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            VideoContent.clearCatalogBySize(RecorderBlackBox.this.getApplicationContext(), maxSize);
                        } catch (Exception e) {
                        }
                    }
                })).start();

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs over both the temporary and the favorites folder.
                            FileUtil.clearCatalogSRT(AppCarBlackBox.getInstance().patchTemp);
                            FileUtil.clearCatalogSRT(AppCarBlackBox.getInstance().patchFavorites);
                        } catch (Exception e) {
                        }
                    }
                })).start();

                // Besides configuring the recorder, this fixes mCurrentRecordingFileName and
                // mRecordingFileSrt, which initFileSRT opens next.
                if (prepareMediaRecorder()) {
                    try {
                        mRecorder.start();
                    } catch (Exception e) {
                        // Nothing records: the recorder is released and the flag stays false.
                        releaseMediaRecorder();
                        this.stopSelf();
                        return;
                    }
                    // If the subtitle file can't be opened, recording goes on without subtitles
                    // and no timer is scheduled.
                    mBufWriterFile = initFileSRT();
                    if (mBufWriterFile != null) {
                        mTimer = new Timer(true);
                        // First entry at once, then every 1000 ms; the daemon timer doesn't keep
                        // the process alive on its own.
                        mTimer.schedule(new WriteSRT(), 0L, 1000L);
                    }
                    mRecorder.setOnInfoListener(this);
                    mRecorder.setOnErrorListener(this);
                    startNotification();
                    // Set after the notification so that updateWidget, which reads this flag,
                    // shows the pause icon.
                    power = true;
                    sendBroadcast(new Intent("com.carblackbox.startRecord"));
                    updateWidget();
                    Toast.makeText(this.getApplicationContext(), "Start recording", Toast.LENGTH_SHORT).show();
                } else {
                    this.stopSelf();
                }
            }
        }
    }

    /**
     * Creates or truncates the .srt file at mRecordingFileSrt and returns null on any failure,
     * which start() treats as "no subtitles".
     */
    private BufferedWriter initFileSRT() {
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(mRecordingFileSrt));
        } catch (Exception e) {
        }

        return writer;
    }

    /**
     * Tapping the notification opens CameraActivity on top of a back stack built from its declared
     * parent activities.
     */
    private void startNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_play_record)
                        .setContentTitle("Car Blackbox")
                        .setContentText(getString(R.string.recording));
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, CameraActivity.class);
        // The stack builder object will contain an artificial back stack for the started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(CameraActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Start notification
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Redraws every placed widget of WidgetReceiver from the current flag, so callers change the
     * flag first.
     */
    private void updateWidget() {
        RemoteViews views;
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(getApplicationContext());

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                WidgetReceiver.class));
        for (int appWidgetId : appWidgetIds) {
            views = new RemoteViews(this.getPackageName(), R.layout.widget);
            // Choose icon by recording state
            if (power) {
                views.setImageViewResource(R.id.imageWidget, R.mipmap.ic_launcher_pause);
            } else {
                views.setImageViewResource(R.id.imageWidget, R.drawable.play);
            }
            // A full update replaces the widget's views, so the tap must come along with the icon.
            views.setOnClickPendingIntent(R.id.imageWidget, WidgetReceiver.clickIntent(this));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Order matters: the recorder is stopped and released, the flag cleared before the widget
     * update, the file queued for MediaStore, the timer cancelled before the writer closes so no
     * further scheduled entry runs on a closed writer, and the notification removed last.
     */
    public void stop() {
        if (power) {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when a stop follows a start almost at once; that file is no video, so it goes.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                new File(mCurrentRecordingFileName).delete();
            }
            releaseMediaRecorder();
            Toast.makeText(this.getApplicationContext(), "Stop recording", Toast.LENGTH_SHORT).show();
            power = false;
            sendBroadcast(new Intent("com.carblackbox.stopRecord"));
            updateWidget();

            if ((mCurrentVideoValues != null) &&
                    (mCurrentRecordingFileName != null)) {
                // Passes the path and values captured for this recording; the task copies the
                // values, so a restart that builds new ones leaves this save untouched.
                new VideoSaveTask(mCurrentRecordingFileName, mCurrentVideoValues, mContentResolver).execute();
            }

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            try {
                // A null writer, left when the subtitle file failed to open, ends up in this catch
                // together with close errors.
                mBufWriterFile.close();
            } catch (Exception e) {
            }
            mNotificationManager.cancel(mId);
        }
    }

    /**
     * Sets up a new recorder in the order MediaRecorder requires: sources, then profile or format
     * and encoders, then output file, limits and preview, then rates and size, then prepare. A
     * zero setting keeps the profile's or recorder's default, and later non-zero values override
     * what the profile set. Returns false after showing the error and releasing the recorder.
     */
    public boolean prepareMediaRecorder() {
        boolean stat = false;
        mRecorder = new MediaRecorder();
        mRecorder.setVideoSource(app.video_source());
        if (app.recordAudio())
            mRecorder.setAudioSource(app.audio_source());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // One profile supplies format, encoders, bit rates, frame rate and size together.
            mRecorder.setProfile(CamcorderProfile.get(app.quality()));
        } else {
            mRecorder.setOutputFormat(app.output_format());
            mRecorder.setVideoEncoder(app.video_encoder());
            if (app.recordAudio())
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }

        generateVideoFilename();
        mRecorder.setOutputFile(mCurrentRecordingFileName);
        if (app.max_file_size() != 0)
            mRecorder.setMaxFileSize(app.max_file_size() * 1024L * 1024L);
        if (app.key_max_record_time() != 0)
            mRecorder.setMaxDuration(app.key_max_record_time() * 60 * 1000);

        // Requires the app's preview view to exist.
        mRecorder.setPreviewDisplay(app.getmPreview().getHolder().getSurface());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (app.video_bit_rate() != 0)
                mRecorder.setVideoEncodingBitRate(app.video_bit_rate());
            if (app.audio_bit_rate() != 0)
                mRecorder.setAudioEncodingBitRate(app.audio_bit_rate());
            if (app.sampling_rate() != 0)
                mRecorder.setAudioSamplingRate(app.sampling_rate());
            if (app.audio_chanal() != 0)
                mRecorder.setAudioChannels(app.audio_chanal());
        }
        if (app.frame_rate() != 0)
            mRecorder.setVideoFrameRate(app.frame_rate());

        if (app.video_size() != 0) {
            // Values outside 1 to 10 set no size, leaving the one from the profile or the recorder
            // default.
            switch (app.video_size()) {
                case 1:
                    mRecorder.setVideoSize(1920, 1080); // HDTV
                    break;
                case 2:
                    mRecorder.setVideoSize(1280, 800); // WXGA
                    break;
                case 3:
                    mRecorder.setVideoSize(1024, 600); // WSVGA
                    break;
                case 4:
                    mRecorder.setVideoSize(1280, 720); // HD
                    break;
                case 5:
                    mRecorder.setVideoSize(1366, 768); // WXGA
                    break;
                case 6:
                    mRecorder.setVideoSize(1280, 800);
                    break;
                case 7:
                    mRecorder.setVideoSize(800, 480); // WVGA
                    break;
                case 8:
                    mRecorder.setVideoSize(800, 600); // SVGA 4:3
                    break;
                case 9:
                    mRecorder.setVideoSize(640, 480); // VGA 4:3
                    break;
                case 10:
                    mRecorder.setVideoSize(320, 200);
                    break;
            }
        }

        // Prepare configured MediaRecorder
        try {
            // Any failure here, such as an unsupported combination of settings, lands in the catch
            // below.
            mRecorder.prepare();
            stat = true;
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            releaseMediaRecorder();
        }

        return stat;
    }

    /**
     * Asynchronous task for preparing the {@link android.media.MediaRecorder} since it's a long blocking
     * operation.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs start() on the AsyncTask's worker thread, so preparing and starting the
            // recorder don't block the caller.
            RecorderBlackBox.this.start();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                RecorderBlackBox.this.stop();
            }
        }
    }

    /**
     * Reset before release; nulling the field makes a second call a no-op.
     */
    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Builds a timestamped path in patchTemp, which therefore must end with a separator; for video
     * it also sets the .srt path with the same timestamp, and unknown types return null.
     */
    protected File getOutputMediaFile(int type) {
        File mediaFile = null;
        String timeStamp = String.valueOf(System.currentTimeMillis());

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(app.patchTemp + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(app.patchTemp + "VID_" + timeStamp + ".mp4");
            mRecordingFileSrt = new File(app.patchTemp + "VID_" + timeStamp + ".srt");
        }

        return mediaFile;
    }

    private String createName(long dateTaken) {
        Date date = new Date(dateTaken);
        // The quoted 'VID' and the underscore are literal, so the result is VID_ followed by 14
        // digits from year to second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'VID'_yyyyMMddHHmmss");
        return dateFormat.format(date);
    }

    private void generateVideoFilename() {
        long dateTaken = System.currentTimeMillis();
        String filename = "VID_" + String.valueOf(dateTaken);
        String mime = "video/mp4";
        String path = app.patchTemp + filename;
        String tmpPath = path + ".mp4";
        // Only the .srt path goes to mRecordingFileSrt; the .mp4 path becomes
        // mCurrentRecordingFileName and the DATA column, so the video and its subtitle file share
        // one base name. Example: 1500000000000 gives VID_1500000000000.mp4 and
        // VID_1500000000000.srt.
        String tmpPathSrt = path + ".srt";

        mCurrentVideoValues = new ContentValues();
        mCurrentVideoValues.put(MediaStore.Video.Media.TITLE, filename);
        mCurrentVideoValues.put(MediaStore.Video.Media.ALBUM, "CarBlackBox");
        mCurrentVideoValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
        mCurrentVideoValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        // DATE_MODIFIED is in seconds, DATE_TAKEN in milliseconds: 1500000000000 becomes
        // 1500000000.
        mCurrentVideoValues.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken / 1000);
        mCurrentVideoValues.put(MediaStore.Video.Media.MIME_TYPE, mime);
        mCurrentVideoValues.put(MediaStore.Video.Media.DATA, tmpPath);
        mCurrentRecordingFileName = tmpPath;
        mRecordingFileSrt = new File(tmpPathSrt);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // A limit reached ends the file: stop() saves it and clears the flag, so start() proceeds
        // and begins a new .mp4 and .srt pair with a fresh timestamp.
        if ((MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) ||
                (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what)) {
            this.stop();
            this.start();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // An error restarts the same way, so the next recording begins in new files.
        Toast.makeText(this.getApplicationContext(), "Error recording", Toast.LENGTH_SHORT).show();
        this.stop();
        this.start();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears all of this app's notifications, including the recording one; recording itself is
        // not stopped here.
        mNotificationManager.cancelAll();
    }

    /**
     * Registers a finished video with MediaStore off the main thread. An existing empty file is
     * deleted instead of registered, a missing file is skipped, and errors are swallowed; the
     * result is null in all those cases.
     */
    private class VideoSaveTask extends AsyncTask<Void, Void, Uri> {
        private final ContentValues values;
        private final ContentResolver resolver;
        private String path;

        public VideoSaveTask(String path, ContentValues values,
                             ContentResolver resolver) {
            this.path = path;
            this.values = new ContentValues(values);
            this.resolver = resolver;
        }

        @Override
        protected Uri doInBackground(Void... v) {
            Uri uri = null;
            try {
                File file = new File(path);
                if (file.exists()) {
                    if (file.length() == 0) {
                        file.delete();
                    } else {
                        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Exception e) {
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
        }
    }

    // Writes one subtitle entry per second with the current date and time
    private class WriteSRT extends TimerTask {
        /**
         * Starts at mToday's pinned midnight and advances 1000 ms per run, so entry n covers
         * seconds n-1 to n of the recording: entry 3 spans 00:00:02,000 to 00:00:03,000.
         */
        long timeExecution = mToday.getTimeInMillis();
        int count = 0;

        @Override
        public void run() {
            // SRT sequence number, starting at 1.
            count += 1;
            StringBuilder str = null;
            try {
                mBufWriterFile.write(String.valueOf(count));
                mBufWriterFile.newLine();
                str = new StringBuilder();
                str.append(DateFormat.format("kk:mm:ss", timeExecution));
                str.append(",000 --> ");
                timeExecution += 1000;
                str.append(DateFormat.format("kk:mm:ss", timeExecution));
                str.append(",000");
                mBufWriterFile.write(str.toString());
                mBufWriterFile.newLine();
                str = new StringBuilder();
                // The entry's text is the wall-clock date and time, and the blank line after it
                // ends the entry as the SRT format needs.
                str.append(DateFormat.format("yyyy-MM-dd kk:mm:ss",
                        System.currentTimeMillis()));
                mBufWriterFile.write(str.toString());
                mBufWriterFile.newLine();
                mBufWriterFile.newLine();
            } catch (IOException e) {
            }
        }
    }

    class RecorderBlackBoxBinder extends Binder {
        /**
         * Hands bound clients this instance, so they can call start(), stop() and the other public
         * methods directly.
         */
        public RecorderBlackBox getRecordService() {
            return RecorderBlackBox.this;
        }
    }
}
