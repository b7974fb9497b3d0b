/*
 * Shows video items in a RecyclerView, either the full list or the favorites, chosen by a position
 * argument. It reloads them in the background whenever the media store's video collection changes
 * or a custom broadcast arrives. onCreate registers the broadcast receiver and the content
 * observer, and onDestroy removes both. onActivityCreated starts loader 0. Its result goes to
 * VideoContent.fillItems, and then the adapter is told to redraw. The adapter keeps the list
 * object taken from VideoContent, so it shows whatever that object holds when notified. Row clicks
 * come back through onClickView, which either toggles the favorite album or opens a viewer.
 */
package com.garbetor.carblackbox;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class ItemListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ArrayList>,
        ListRecyclerViewAdapter.OnInteractionAdapter {

    // TODO: Customize parameter argument names
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Public so the loaders can read the same key from the bundle they receive.
     */
    public static final String ARG_POSITION_PLACE = "arg_position_place";

    private static final String TAG = "ItemListFragment";

    // TODO: Customize parameters
    private int mColumnCount = 1;
    /**
     * 0 selects VideoContent.ITEMS and 1 selects ITEMS_FAVORITE. The same value is passed to the
     * loader and to fillItems, so list, load and fill stay on one set.
     */
    private int mPositionPlace = 0;
    private ContentObserver mVideoContentObserver;
    private OnListFragmentInteractionListener mListener;
    private ListRecyclerViewAdapter mAdapter;
    private ProgressBar mProgressBar;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemListFragment() {
    }

    // TODO: Customize parameter initialization
    @SuppressWarnings("unused")
    public static ItemListFragment newInstance(int columnCount, int positionPlace) {
        // Values go into the arguments bundle so the fragment manager can rebuild the fragment
        // through the empty constructor and onCreate can read them again.
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt(ARG_POSITION_PLACE, positionPlace);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments leave the defaults: one column and place 0.
        if (args != null) {
            if (args.containsKey(ARG_COLUMN_COUNT)) {
                mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            }
            if (args.containsKey(ARG_POSITION_PLACE)) {
                mPositionPlace = getArguments().getInt(ARG_POSITION_PLACE);
            }
        }
        mBroadcastReceiver = new ChangeDataBroadcastReceiver();
        IntentFilter filter = new IntentFilter("car_black_box.intent.action.ACTION_CHANGE_CONTENT");
        // Uses the host activity, which onAttach has already supplied before onCreate. The
        // receiver stays registered until onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        // The Handler is bound to the thread running onCreate, so onChange runs there too, where
        // restartLoader can be called. Passing true also reports changes to single video URIs
        // under the collection.
        mVideoContentObserver = new VideoContentObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoContentObserver);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy while getActivity() still returns the host. This
        // mirrors both registrations in onCreate.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        getActivity().getContentResolver().unregisterContentObserver(mVideoContentObserver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Set the adapter
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // The adapter gets the list picked by getList and keeps that reference for the fragment's
        // lifetime.
        mAdapter = new ListRecyclerViewAdapter(getList(), this, getActivity());

        // The cast result is a RecyclerView or null, so this is false only when R.id.list is not
        // in the layout.
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            // A count of 1 or less gives a vertical list. For example, 3 gives a grid with three
            // columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    /**
     * Any place other than 0 or 1 falls back to ITEMS.
     */
    private List<VideoContent.VideoItem> getList() {
        List<VideoContent.VideoItem> list = VideoContent.ITEMS;
        switch (mPositionPlace) {
            case 0:
                list = VideoContent.ITEMS;
                break;
            case 1:
                list = VideoContent.ITEMS_FAVORITE;
                break;
        }
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Carries the current place so the loader loads the matching set.
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION_PLACE, mPositionPlace);

        // initLoader reuses an existing loader with id 0, for example after the activity is
        // recreated, instead of creating a new one.
        getLoaderManager().initLoader(0, bundle, this);
    }

    @Override
    public Loader<ArrayList> onCreateLoader(int id, Bundle args) {
        // onCreateView has already set mProgressBar when the first call arrives from
        // onActivityCreated.
        mProgressBar.setVisibility(View.VISIBLE);
        return new LoaderItemsList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList> loader, ArrayList data) {
        // The whole list is refreshed because fillItems may change any number of entries.
        mProgressBar.setVisibility(View.GONE);
        VideoContent.fillItems(data, mPositionPlace);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The fragment stores no reference to the delivered list, so nothing needs clearing.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList> loader) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnListFragmentInteractionListener {
        // TODO: Update argument type and name
        void onListFragmentInteraction(VideoContent.VideoItem item);
    }

    /**
     * The view id tells the two click sources apart: the favorite button, or any other view such
     * as the whole row.
     */
    @Override
    public void onClickView(View view, final VideoContent.VideoItem updatedItem, int position) {
        int idView = view.getId();
        switch (idView) {
            case R.id.button_favorites:
                //Favorite
                String album = updatedItem.getAlbum().equals("CarBlackBoxFavorite") ?
                        "CarBlackBox" : "CarBlackBoxFavorite";
                // Toggles between the two album names. "CarBlackBoxFavorite" becomes
                // "CarBlackBox", and any other album becomes "CarBlackBoxFavorite".
                updatedItem.setAlbum(album);
                // The database write runs on its own thread. Meanwhile the row is redrawn at once
                // from the in-memory change.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VideoContent.updateAlbum(getActivity(), updatedItem);
                    }
                }).start();
                mAdapter.notifyItemChanged(position);
                break;
            // Builds a content URI from the item id, for example id 42 becomes
            // EXTERNAL_CONTENT_URI/42. ACTION_VIEW then lets the system choose a player.
            default:
                //Open VideoPlayer
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, updatedItem.getId());
                intent.setData(uri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Inner class so it can reach mPositionPlace, the loader manager and the adapter.
     */
    public class ChangeDataBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "MyBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive ContentObserver");
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_POSITION_PLACE, mPositionPlace);
            // Restarting discards the current load and starts a new one for the current place.
            getLoaderManager().restartLoader(0, bundle, ItemListFragment.this);
            // Redraws from the list as it is now, before the restarted load delivers.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts to media store changes by reloading the current place.
     */
    public class VideoContentObserver extends ContentObserver {

        public VideoContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Older platforms call this overload. Forwarding with a null URI makes both paths do
            // the same restart.
            this.onChange(selfChange, null);
        }


        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange ContentObserver");
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_POSITION_PLACE, mPositionPlace);
            getLoaderManager().restartLoader(0, bundle, ItemListFragment.this);
        }
    }
}
