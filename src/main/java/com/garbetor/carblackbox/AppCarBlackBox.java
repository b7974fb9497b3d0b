/*
 * Holds the app-wide recorder state: one Preview view shared by every screen, the default
 * SharedPreferences, and the two storage folders for recordings. onCreate stores the instance for
 * getInstance, loads the preferences, builds the preview and creates the folders, showing a toast
 * if either folder cannot be made. The numeric settings are stored as strings, and each getter
 * parses one, falling back to a fixed default when the value is missing or is not a number. The
 * SRT helpers derive a subtitle path from a recording path by swapping the .mp4 extension.
 */
package com.garbetor.carblackbox;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garbetor.carblackbox.util.FileUtil;

import java.io.File;

public class AppCarBlackBox extends Application {
    public String pathSD ;
    /**
     * Static so the same view outlives each activity; a View can have only one parent, so a screen
     * must detach it before another attaches it.
     */
    private static Preview mPreview;
    private SharedPreferences prefs ;
    /**
     * Set in onCreate, so getInstance returns null before the application object has been created.
     */
    private static AppCarBlackBox instance = null;
    public String patchTemp;
    public String patchFavorites;
    private static Camera mCamera;

    public AppCarBlackBox() {
    }

    public Preview getmPreview() {
        return mPreview;
    }

    public static void setmPreview(Preview mPreview) {
        AppCarBlackBox.mPreview = mPreview;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int video_encoder() {
        int result = MediaRecorder.VideoEncoder.MPEG_4_SP;
        try{
            // Preference values are strings, so they are parsed here; stored text such as "abc"
            // throws, and the catch leaves the MPEG_4_SP default in result.
            result = Integer.parseInt(prefs.getString("key_video_encoder", String.valueOf(MediaRecorder.VideoEncoder.MPEG_4_SP)));}
        catch(Exception e){};
        return result;
    }

    public int output_format() {
        int result = MediaRecorder.OutputFormat.MPEG_4;
        try{
            result = Integer.parseInt(prefs.getString("key_output_format",
                    String.valueOf(MediaRecorder.OutputFormat.MPEG_4)));}
        catch(Exception e){};
        return result;
    }

    public int audio_source() {
        int result = MediaRecorder.AudioSource.DEFAULT;
        try{
            result = Integer.parseInt(prefs.getString("key_audio_source", String.valueOf(MediaRecorder.AudioSource.DEFAULT)));}
        catch(Exception e){};
        return result;
    }

    public int video_source() {
        int result = MediaRecorder.VideoSource.DEFAULT;
        try{
            result = Integer.parseInt(prefs.getString("key_video_source", String.valueOf(MediaRecorder.VideoSource.DEFAULT)));}
        catch(Exception e){};
        return result;
    }

    public int quality() {
        int result = CamcorderProfile.QUALITY_HIGH;
        try{
            result = Integer.parseInt(prefs.getString("key_quality", String.valueOf(CamcorderProfile.QUALITY_HIGH)));}
        catch(Exception e){};
        return result;
    }

    public int video_size() {
        int result = 0;
        try{
            result = Integer.parseInt(prefs.getString("key_video_size", "0"));}
        catch(Exception e){};
        return result;
    }

    public int frame_rate() {
        int result = 0;
        try{
            // A missing value yields 30 here; only a stored value that fails to parse leaves the
            // initial 0.
            result = Integer.parseInt(prefs.getString("key_frame_rate", "30"));}
        catch(Exception e){};
        return result;
    }

    public int sampling_rate() {
        int result = 0;
        try{
            result = Integer.parseInt(prefs.getString("key_sampling_rate", "0"));}
        catch(Exception e){};
        return result;
    }

    public int audio_chanal() {
        int result = 0;
        try{
            result = Integer.parseInt(prefs.getString("key_audio_chanal", "0"));}
        catch(Exception e){};
        return result;
    }

    public int video_bit_rate() {
        int result = 0;
        try{
            result = Integer.parseInt(prefs.getString("key_video_bit_rate", "3000000"));}
        catch(Exception e){};
        return result;
    }

    public int audio_bit_rate() {
        int result = 0;
        try{
            result = Integer.parseInt(prefs.getString("key_audio_bit_rate", "0"));}
        catch(Exception e){};
        return result;
    }

    public Boolean recordAudio(){
       return prefs.getBoolean("record_audio", true);
    }

    public int key_max_record_time(){
        int recordTime = 0;
        // Returns 0 while the preview surface is not yet created, whatever is stored; after that,
        // a missing value gives 1.
        if (!mPreview.isCreated()) return recordTime;
        try{
            recordTime = Integer.parseInt(prefs.getString("key_max_record_time", "1"));} catch (Exception e){}
        return recordTime;
    }

    public int max_count(){
        int result = 0;
        try{
            // The default is the empty string, which fails to parse, so with nothing stored the
            // result is 0.
            result = Integer.parseInt(prefs.getString("max_count", "" ));} catch(Exception e){}
        return result;
    }
    public long max_file_size(){
        long result = 0;
        // As with key_max_record_time, the result is 0 until the preview surface exists.
        if (!mPreview.isCreated()) return result;
        try{
            result = Long.parseLong(prefs.getString("max_file_size", "0" ));} catch(Exception e){}
        return result;
    }

    public long max_size(){
        long result = 0;
        try{
            result = Long.parseLong(prefs.getString("max_size", "5000" ));} catch(Exception e){}
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Built with the application context so it can be attached to any activity's layout.
        mPreview = new Preview(this);
        // initCatalog calls getApplicationContext, so it runs only after super.onCreate.
        if(!initCatalog()) Toast.makeText(this, R.string.no_such_directory, Toast.LENGTH_SHORT).show();
    }

    private void setStartLocation(){
        SharedPreferences.Editor preEditor = prefs.edit();
        // The "default" sentinel marks that nothing has been saved, so the start path is written
        // only once and a stored choice is kept; commit writes synchronously.
        if(prefs.getString("patch_files", "default").equals("default")) {
            preEditor.putString("patch_files", getStartPath());
            preEditor.commit();
        }
    }
    /**
     *@return The global Android instance
     */
    public static AppCarBlackBox getInstance() {
        return instance;
    }

    private String getStartPath(){
        String result;
        // Falls back to the internal data directory when external storage is not mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            result = Environment.getDataDirectory().getAbsolutePath();
        else
            result = Environment.getExternalStorageDirectory().getAbsolutePath();
        return  result;
    }

     public Boolean initCatalog(){
            Boolean result = true;
            pathSD = com.garbetor.carblackbox.util.FileUtil.getExternalSdCard(getApplicationContext());
            // For example, a card path of /storage/sdcard1 gives /storage/sdcard1/CarBlackBox/
            // here.
            patchTemp = pathSD + "/CarBlackBox/";
            patchFavorites = pathSD + "/CarBlackBoxFavorite/";
            File directoryTemp = new File(patchTemp);
            // mkdirs also creates missing parents; the result turns false if a folder is absent
            // and cannot be made, and the second folder is still attempted either way.
            if (!directoryTemp.exists())if (!directoryTemp.mkdirs()) result = false;
            File directoryFavorites = new File(patchFavorites);
            if (!directoryFavorites.exists()) if (!directoryFavorites.mkdirs()) result = false;
            return result;
     }

     public void delSRTFile(File parent)
    {
        // Replaces only the extension, so a folder name containing "mp4" stays.
        String pathName = parent.getAbsolutePath().replaceAll("\\.mp4$", ".srt");
        File removeFileSRT = new File(pathName);
        // The boolean returned by delete is ignored, so a missing subtitle file is not treated as
        // an error.
        removeFileSRT.delete();
    }

    public void renameSRTFile(File parent, String nameParentnew)
    {
        // The new name is taken as a full path: renaming /x/a.mp4 to /y/b.mp4 moves /x/a.srt to
        // /y/b.srt. A name that does not end in .mp4 passes through unchanged.
        String pathName = parent.getAbsolutePath().replaceAll("\\.mp4$", ".srt");
        String pathNameNew = nameParentnew.replaceAll("\\.mp4$", ".srt");
        File removeFileSRT = new File(pathName);
        removeFileSRT.renameTo(new File(pathNameNew));
    }
}
