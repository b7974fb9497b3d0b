package com.garbetor.carblackbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Shows the camera preview in a dialog and, when opened from the widget,
 * starts recording once the preview is ready.
 */
public class DialogActivity extends Activity {
    FrameLayout framePreview;
    Preview mPreview;
    Thread mThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_start_record);
        AppCarBlackBox app = AppCarBlackBox.getInstance();
        framePreview = (FrameLayout) findViewById(R.id.camera_preview_back);
        mPreview = app.getmPreview();
        mThread = new Thread(new Runnable(){
            @Override
            public void run(){
                // Waits in one-second steps until the shared preview's surface exists, since
                // recording needs it; gives up once the screen is destroyed.
                while(!mPreview.isCreated()){
                    if (isDestroyed()) return;
                    try{
                        Thread.sleep(1000);
                    }catch (InterruptedException e ){
                    }
                }
                // Skips starting when already recording, so a second widget tap does not restart
                // the service.
                if(!RecorderBlackBox.isRecording()) {
                    Intent intentSer = new Intent(getApplicationContext(), RecorderBlackBox.class);
                    startService(intentSer);
                }
                DialogActivity.this.finish();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        framePreview.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thread is started at the first resume only, since a Thread can start only once.
        framePreview.addView(mPreview);
        if (getIntent().hasExtra("click_widget") && mThread.getState() == Thread.State.NEW){
            mThread.start();
        }
    }


}
