package com.garbetor.carblackbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;

/**
 * Loads a list of videosItems.
 */
public class LoaderItemsList extends AsyncTaskLoader<ArrayList> {
    /**
     * Loads the video items for one place (0 all, 1 favorites) into a new list and caches the last
     * result so it can be delivered again at once on restart.
     */
    static final String TAG = "LoaderItemsList";
    private int mPositionPlace = 0;
    Context mContext;
    ArrayList mVideoItems;

    public LoaderItemsList(Context context, Bundle args) {
        super(context);

        mContext = context;

        if (args != null) {
            if (args.containsKey(ItemListFragment.ARG_POSITION_PLACE)) {
                mPositionPlace = args.getInt(ItemListFragment.ARG_POSITION_PLACE);
            }
        }
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public ArrayList loadInBackground() {
        ArrayList<VideoContent.VideoItem> entries = new ArrayList<>();

        // Fills entries in place; the result is what onLoadFinished copies into the shared static
        // list.
        VideoContent.updateContentByCursor(mContext, entries, mPositionPlace);

        return entries;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(ArrayList videoItems) {
        Log.d(TAG, "deliverResult");
        if (isReset()) {
            // Ignore any delivery after being reset.
            if (videoItems != null) {
                onReleaseResources(videoItems);
            }
            return;
        }
        // Keeps the previous result so it is released only after the new one has been handed to
        // the client.
        ArrayList oldVideoItems = mVideoItems;
        mVideoItems = videoItems;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client.  The superclass method does this for us.
            super.deliverResult(videoItems);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldVideoItems != null) {
            onReleaseResources(oldVideoItems);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Delivers the cached result first so the list shows at once, then reloads if needed.
        if (mVideoItems != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mVideoItems);
        }

        // Reloads when the content changed while stopped or when nothing has been loaded yet.
        if (takeContentChanged() || mVideoItems == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(ArrayList videoItems) {
        super.onCanceled(videoItems);

        // At this point we can release the resources associated with 'videoItems'
        // if needed.
        onReleaseResources(videoItems);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Reset stops any load and drops the cache, so the next start always loads again.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'videoItems'
        // if needed.
        if (mVideoItems != null) {
            onReleaseResources(mVideoItems);
            mVideoItems = null;
        }

    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(ArrayList videoItems) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
}
