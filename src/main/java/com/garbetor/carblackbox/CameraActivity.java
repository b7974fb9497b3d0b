/*
 * Runs the main recording screen: it attaches the shared preview from AppCarBlackBox, starts or
 * stops the RecorderBlackBox service from a floating button, and repaints that button when start
 * and stop broadcasts arrive while the screen is started. When launched with the click_widget
 * extra, it waits for the preview surface, starts recording and closes itself. Missing camera,
 * audio or storage permissions are requested, and a denial closes the screen. Meanwhile an in-app
 * billing helper checks for the premium purchase; without it, a banner ad is loaded and an upgrade
 * dialog offers the purchase flow.
 */
package com.garbetor.carblackbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.billing.util.IabHelper;
import com.billing.util.IabResult;
import com.billing.util.Inventory;
import com.billing.util.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CameraActivity extends AppCompatActivity {
    /**
     * Action strings that the receivers registered in onStart listen for.
     */
    public static final String ACTION_STOP_RECORD = "com.carblackbox.stopRecord";
    public static final String ACTION_START_RECORD = "com.carblackbox.startRecord";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    /**
     * Permissions are requested whenever one is missing, also after an earlier denial.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 1;
    // SKUs for our products: the premium upgrade (non-consumable)
    static final String SKU_PREMIUM = "premium";
    /**
     * Bundle key under which mIsPremium survives recreation of the activity.
     */
    private static final String STATE_PREMIUM = "state_premium";

    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private AppCarBlackBox app;
    private RelativeLayout mLayoutPreview;
    private Preview mPreview;
    private FloatingActionButton mButtonStartStop;
    private FloatingActionButton mButtonOpenList;
    private ImageView image;
    private RecorderBlackBox mRecorderService;
    /**
     * Tracks the start/stop button's visibility; it starts true because the button is visible when
     * the layout is created.
     */
    private boolean isButtonVisible = true;
    private boolean mBound = false;
    /**
     * Stays false until the inventory query finds the premium purchase; it decides whether the ad
     * view is paused, resumed and destroyed.
     */
    boolean mIsPremium = false;
    private AdView adView;
    /**
     * Created in onCreate and used for setup, the inventory query and the purchase flow.
     */
    IabHelper mHelper;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_PREMIUM, mIsPremium);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false when the key is absent.
        mIsPremium = savedInstanceState.getBoolean(STATE_PREMIUM);
    }

    /** Callbacks for binding to the recording service */
    private ServiceConnection mConnectionService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only when the bound service hands back a RecorderBlackBoxBinder, as a
            // service in the same process does.
            RecorderBlackBox.RecorderBlackBoxBinder binder = (RecorderBlackBox.RecorderBlackBoxBinder) service;
            mRecorderService = binder.getRecordService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection to the service is lost; mRecorderService keeps its last
            // value.
            mBound = false;
        }

    };


    private void requestVideoPermissions() {
        ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            // An array of a different length, such as the empty one given when the request is
            // cancelled, counts as a denial; otherwise the first refused permission closes the
            // screen.
            if (grantResults.length == VIDEO_PERMISSIONS.length) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        break;
                    }
                }
            } else {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean hasPermissionsGranted(String[] permissions) {

        // Returns false at the first permission that is not granted; an empty array yields true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is asynchronous, so setup continues below and the answer arrives later in
        // onRequestPermissionsResult.
        if (!hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            requestVideoPermissions();
        }
        setContentView(R.layout.activity_camera_preview);
        app = AppCarBlackBox.getInstance();
        mPreview = app.getmPreview();
        mLayoutPreview = (RelativeLayout) findViewById(R.id.camera_preview);
        mButtonStartStop = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRecording is a static check, so the same button both starts and stops the
                // service; its look changes only when an ACTION_START_RECORD or ACTION_STOP_RECORD
                // broadcast arrives.
                if (!RecorderBlackBox.isRecording()) {
                    Intent intentSer = new Intent(getApplicationContext(), RecorderBlackBox.class);
                    startService(intentSer);
                } else {
                    Intent intentSer = new Intent(getApplicationContext(), RecorderBlackBox.class);
                    stopService(intentSer);
                }
            }
        });
        mButtonOpenList = (FloatingActionButton) findViewById(R.id.floatingActionButtonList);
        mButtonOpenList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivity.this, ListActivityToolbar.class);
                startActivity(intent);
            }
        });
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // mPreview is read off the UI thread; the loop exits when isCreated turns true, or
                // without starting anything once the screen is destroyed.
                while (!mPreview.isCreated()) {
                    if (isDestroyed()) return;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // Recording starts only after the preview surface exists; the screen then closes
                // and the started service keeps running.
                Intent intentSer = new Intent(getApplicationContext(), RecorderBlackBox.class);
                startService(intentSer);
                CameraActivity.this.finish();
            }
        });
        // The thread is built on every creation but started only for widget launches.
        if (getIntent().hasExtra("click_widget")) {
            mThread.start();
        }
        adView = (AdView) findViewById(R.id.adViewCamera);
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup is asynchronous, and the inventory is queried only when it succeeds; on failure
        // mIsPremium keeps its value and no ad is loaded.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // A non-null purchase for the premium SKU marks the user as premium; the ad and the
            // upgrade dialog follow only when there is none.
            mIsPremium = (premiumPurchase != null);
            if (!mIsPremium) {
                adView.loadAd(new AdRequest.Builder().build());
                QueryDialog();
            }
        }
    };

    DialogInterface.OnClickListener listenerClickButtonDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // Both arguments are ignored; only the positive button of the upgrade dialog uses this
            // listener.
            upgradeAppButtonClicked();
        }
    };


    void QueryDialog() {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(R.string.remove_display_advertising_);
        bld.setPositiveButton(R.string.yes, listenerClickButtonDialog);
        // A null listener makes No simply dismiss the dialog.
        bld.setNegativeButton(R.string.no, null);
        AlertDialog alert = bld.create();
        alert.show();
    }


    public void upgradeAppButtonClicked() {
        if (!mIsPremium) {
            // An empty developer payload goes with the purchase; RC_REQUEST is the request code
            // used for the purchase result.
            String payload = "";
            mHelper.launchPurchaseFlow(this,
                    SKU_PREMIUM, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                return;
            }

            // Reached only when the purchase succeeded; a result for any other SKU is ignored.
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
                alert(getString(R.string.thank_you_for_upgrading_to_premium_));
                updateUi(true);
            }
        }

    };

    public void updateUi(Boolean on) {
        // Called after a successful premium purchase to take the banner off the screen.
        adView.setVisibility(on ? View.GONE : View.GONE);
    }

    void complain(String message) {
        alert("Error: " + message);
    }

    /**
     * Shows a dialog whose single OK button only closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(R.string.ok, null);
        bld.create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Detaching lets another screen attach the shared preview while this one is paused;
            // the catch swallows any failure of the removal.
            mLayoutPreview.removeView(mPreview);
        } catch (Exception e) {
        }
        // The ad view is paused, resumed and destroyed only for non-premium users, matching the
        // case in which the ad was loaded.
        if (!mIsPremium) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 0 places the preview first among the layout's children, so it is drawn beneath the
        // buttons. The view must have no parent here, which the removal in onPause provides.
        mLayoutPreview.addView(mPreview, 0);
        if (!mIsPremium) {
            adView.resume();
        }
    }

    private BroadcastReceiver mStopRecord = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchFloatButtonStartStop();
        }
    };

    private BroadcastReceiver mStartRecord = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A start broadcast both recolours the button and toggles its visibility; a stop
            // broadcast only recolours it.
            switchFloatButtonStartStop();
            switchFloatButtonsVisible();
        }
    };

    //Activity methods
    @Override
    protected void onStart() {
        super.onStart();

        // The receivers live from onStart to onStop, so broadcasts sent while the screen is
        // stopped are not seen here.
        registerReceiver(mStopRecord, new IntentFilter(
                ACTION_STOP_RECORD));
        registerReceiver(mStartRecord, new IntentFilter(
                ACTION_START_RECORD));

    }

    @Override
    protected void onStop() {
        // Must mirror the registrations in onStart, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mStartRecord);
        unregisterReceiver(mStopRecord);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (!mIsPremium) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void setStateButtons() {
        // image is assigned only in initButtons, which must run before this method or
        // switchButtons is called.
        if(!RecorderBlackBox.isRecording()){
            image.setImageResource(R.drawable.play);
        } else {
            image.setImageResource(R.drawable.stop);
        }
    }

    public void initButtons() {
        // WRAP_CONTENT with centred gravity places the overlay image in the middle of the preview.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        image = new ImageView(this);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RecorderBlackBox.isRecording()) {
                    Intent intentSer = new Intent(getApplicationContext(), RecorderBlackBox.class);
                    startService(intentSer);
                    // Unlike the floating button, this overlay toggles right after the service
                    // call instead of waiting for a broadcast.
                    switchButtons();
                } else {
                    Intent intentSer = new Intent(getApplicationContext(), RecorderBlackBox.class);
                    stopService(intentSer);
                    switchButtons();
                }
            }
        });
        setStateButtons();
        mLayoutPreview.addView(image, params);
    }


    private void toggleActionBar() {
        // Uses the framework action bar, which exists only from Honeycomb on; on older versions
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!getActionBar().isShowing()) {
                getActionBar().show();
            } else {
                getActionBar().hide();
            }
        }

    }
    public void switchFloatButtonStartStop(){
        // The look follows the current recording state, not the broadcast's action: when idle, a
        // play icon on the stop colour; when recording, a pause icon on red.
        if(!RecorderBlackBox.isRecording()){
            mButtonStartStop.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.float_button_stop)));
            mButtonStartStop.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_media_play));
        } else {
            mButtonStartStop.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            mButtonStartStop.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_media_pause));
        }
    }

    public void switchFloatButtonsVisible(){
        // Alternates between VISIBLE and INVISIBLE on each call.
        int stateViseble = View.VISIBLE;
        if (isButtonVisible){
            stateViseble = View.INVISIBLE;
        }
        mButtonStartStop.setVisibility(stateViseble);
        isButtonVisible = !isButtonVisible;
    }

    public void switchButtons() {
        // Showing the overlay first refreshes its icon and brings back the ad; hiding it also
        // takes the ad out of layout with GONE, and the action bar toggles in both cases.
        if (image.getVisibility() == View.INVISIBLE) {
            setStateButtons();
            image.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
            adView.setVisibility(View.GONE);
        }
        toggleActionBar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Each press toggles the start/stop button's visibility, and the event is still passed
            // on to the superclass.
            case MotionEvent.ACTION_DOWN:
                switchFloatButtonsVisible();
        }
        return super.onTouchEvent(event);
    }

    //Menu Action Bar settings
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = new Intent();
        switch (item.getItemId()) {
            // The settings item opens the Pref screen; any other item is left to the superclass.
            case R.id.menu_settings:
                intent.setClass(this, Pref.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
}
