package com.garbetor.carblackbox;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that tracks whether its surface exists and keeps the screen on while it does.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    /**
     * True only between surfaceCreated and surfaceDestroyed; callers check it with isCreated
     * before using the surface.
     */
    private boolean created =  false;

    Preview(Context context) {
        super(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Needed on old platform levels for camera preview surfaces; newer levels set the type on
        // their own.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public boolean isCreated() {
        return created;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        created = true;
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Lets the screen turn off again once the surface is gone.
        holder.setKeepScreenOn(false);
        created = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Keeps the screen awake from the first size change until the surface is destroyed.
        holder.setKeepScreenOn(true);
    }
}
