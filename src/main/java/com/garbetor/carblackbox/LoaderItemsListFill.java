package com.garbetor.carblackbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Updates the video content in the background and delivers an empty list.
 */
public class LoaderItemsListFill extends AsyncTaskLoader<ArrayList> {
    /**
     * Place to refresh, read from the same key as LoaderItemsList; 0 unless the bundle has it.
     */
    private int mPositionPlace = 0;
    Context mContext;
    ArrayList mVideoItems;

    public LoaderItemsListFill(Context context, Bundle args) {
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
        // Refreshes the stored content for the place as a side effect; the returned list is always
        // empty, so a client sees no items from this loader.
        VideoContent.updateContentByCursor(mContext, mPositionPlace);
        return entries;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(ArrayList videoItems) {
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
        // Delivers the cached, always empty result first, then reloads if needed.
        if (mVideoItems != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mVideoItems);
        }

        // A cached empty list is not null, so after the first load a restart reloads only if
        // content changed.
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
        // Reset stops any load and drops the cache, so the next start always runs the refresh
        // again.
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
