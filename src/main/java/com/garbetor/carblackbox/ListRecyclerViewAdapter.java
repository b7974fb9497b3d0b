/*
 * Binds video items from a caller-supplied list into rows showing title, display name, start date,
 * a thumbnail and a favorite icon. Each bind starts a background thumbnail fetch. Both the row and
 * its favorite button forward clicks to the OnInteractionAdapter with the clicked view, the item
 * and the bound position, and the listener tells them apart by view id. The list is kept by
 * reference, not copied, so the owner's changes appear after it calls a notify method.
 */
package com.garbetor.carblackbox;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link VideoContent.VideoItem} and makes a call to the
 * specified {@link OnInteractionAdapter}.
 */
public class ListRecyclerViewAdapter extends RecyclerView.Adapter<ListRecyclerViewAdapter.ViewHolder> {

    /**
     * Shared with the owner. Its size drives getItemCount.
     */
    private final List<VideoContent.VideoItem> mValues;
    private final OnInteractionAdapter mListener;
    private final Context mContext;

    public ListRecyclerViewAdapter(List<VideoContent.VideoItem> items, OnInteractionAdapter listener, Context context) {
        mValues = items;
        mListener = listener;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Set first because the thumbnail task and both click handlers read mItem later.
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(mValues.get(position).getTitle());
        holder.mDisplayNameView.setText(mValues.get(position).getDisplayName());
        holder.mStartDate.setText(mValues.get(position).getStartDate());

        // Starts one background thumbnail fetch for each bind; a late bitmap from an earlier
        // fetch is dropped once the holder shows another item.
        new GetterTumbnail(mValues.get(position).getId(), holder).execute();

        // Only the exact album string "CarBlackBoxFavorite" shows the "on" icon.
        if (mValues.get(position).getAlbum().equals("CarBlackBoxFavorite")) {
            holder.mButtonFavorit.setImageResource(R.drawable.ic_action_favorite_on);
        } else {
            holder.mButtonFavorit.setImageResource(R.drawable.ic_action_favorite_off);
        }


        // The clicked view is passed on so the listener can match R.id.button_favorites. The
        // position captured here is the one from this bind.
        holder.mButtonFavorit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickView(v, holder.mItem, position);
            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been clicked.
                    mListener.onClickView(v, holder.mItem, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    interface OnInteractionAdapter {
        void onClickView(View view, VideoContent.VideoItem item, int position);
    }

    /**
     * Fetches the micro-size thumbnail for one video id off the main thread, then sets it on the
     * main thread.
     */
    class GetterTumbnail extends AsyncTask<Void, Void, Bitmap> {

        private final long mIdOrig;
        private final ViewHolder mHolder;

        public GetterTumbnail(long idOrig, ViewHolder holder) {
            this.mIdOrig = idOrig;
            this.mHolder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on a background thread, where getThumbnail may block while the media store
            // builds the thumbnail.
            ContentResolver contentResolver = mContext.getContentResolver();
            Bitmap tumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                    mIdOrig,
                    MediaStore.Images.Thumbnails.MICRO_KIND,
                    null);
            return tumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Compares the id captured at construction with the holder's current item. A null
            // bitmap clears the image when the ids match.
            if (mHolder.mItem.getId() == mIdOrig) mHolder.mThumbnail.setImageBitmap(bitmap);
        }
    }

    /**
     * Looks up each row's child views once at inflation so binds do not search the hierarchy
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mTitleView;
        public final TextView mDisplayNameView;
        public final TextView mStartDate;
        /**
         * Not final: onBindViewHolder reassigns it each time the holder is reused.
         */
        public VideoContent.VideoItem mItem;
        private final ImageView mThumbnail;
        private final ImageView mButtonFavorit;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.item_title);
            mDisplayNameView = (TextView) view.findViewById(R.id.item_display_name);
            mStartDate = (TextView) view.findViewById(R.id.date_start);
            mThumbnail = (ImageView) view.findViewById(R.id.imageView);
            mButtonFavorit = (ImageView) view.findViewById(R.id.button_favorites);
        }

        @Override
        public String toString() {
            // Appends the title text to ease identifying a holder in logs.
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
