/*
 * Checks the recordings list end to end. setUp writes one recording in the temp folder and one in
 * favourites, each as a file pair plus a media library row, then opens the list screen and waits
 * until page 0 shows two rows and page 1 shows one. Helpers select a page, force a layout so the
 * RecyclerView makes its rows, and read a row's title and star icon. The tests then check
 * ordering, live updates, moving a recording with the star, and playback on a tap.
 */
package com.garbetor.carblackbox;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListActivityToolbarTest {
    private AppCarBlackBox app;
    private ListActivityToolbar activity;
    /**
     * This is the row id of the temp recording, used later to check its row after the move and the
     * URI of the play intent.
     */
    private long recordingId;

    /** A recording as the service leaves it: the file pair and its row in the media library. */
    private long recording(String folder, String album, long dateTaken) throws Exception {
        // The timestamp is also the name, so the names sort in the same order as the dates.
        String name = "VID_" + dateTaken;
        File video = new File(folder, name + ".mp4");
        // Both the .mp4 and its .srt are made, because the move test expects the pair to travel
        // together.
        assertTrue(video.createNewFile() && new File(folder, name + ".srt").createNewFile());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, video.getPath());
        // The row goes into the provider that Host.setUp registered, and the returned URI ends
        // with the new row id.
        Uri row = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return ContentUris.parseId(row);
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = AppCarBlackBox.getInstance();
        // The album is what tells the two recordings apart: page 0 counts both, and page 1 counts
        // only the favourite.
        recordingId = recording(app.patchTemp, VideoContent.TEMP_ALBUM, 1000000000000L);
        recording(app.patchFavorites, VideoContent.FAVORITE_ALBUM, 1500000000000L);
        activity = Robolectric.buildActivity(ListActivityToolbar.class).setup().get();
        // Rows can appear only after the main looper has run, so the test polls through
        // Host.waitFor instead of checking once.
        waitForRows(0, 2);
        waitForRows(1, 1);
    }

    private RecyclerView list(int place) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Selecting the page first lets the pager add its fragment, and the fragment manager's
        // list is then indexed by the page number.
        pager.setCurrentItem(place);
        View page = activity.getSupportFragmentManager().getFragments().get(place).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list);
        // Without a measure and layout pass the RecyclerView adds no child views, so getChildCount
        // and getChildAt would find nothing; the fixed 480 by 800 size gives it room to lay out
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void waitForRows(final int place, final int count) throws Exception {
        Host.waitFor(count + " rows in place " + place, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is laid out again on each poll, so rows that arrived since the last
                // poll are counted.
                return list(place).getChildCount() == count;
            }
        });
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
    }

    private static int star(RecyclerView list, int row) {
        ImageView star = (ImageView) list.getChildAt(row).findViewById(R.id.button_favorites);
        // This returns the resource the drawable was created from, so star icons are compared by
        // resource id.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsAllRecordingsNewestFirstAndTheFavouritesAlone() throws Exception {
        RecyclerView all = list(0);
        // The favourite from 1500000000000 comes before the temp recording from 1000000000000, so
        // the list is newest first across both folders.
        assertEquals("VID_1500000000000", title(all, 0));
        assertEquals("VID_1000000000000", title(all, 1));
        assertEquals(R.drawable.ic_action_favorite_on, star(all, 0));
        assertEquals(R.drawable.ic_action_favorite_off, star(all, 1));
        // The date column is filled in, checked here on the older row.
        assertFalse(((TextView) all.getChildAt(1).findViewById(R.id.date_start)).getText().toString().isEmpty());
        assertEquals("VID_1500000000000", title(list(1), 0));

        // A recording saved while the list is open shows up through the media library's notice.
        recording(app.patchTemp, VideoContent.TEMP_ALBUM, 1600000000000L);
        waitForRows(0, 3);
        assertEquals("VID_1600000000000", title(list(0), 0));
    }

    @Test
    public void theStarMovesTheRecordingToFavourites() throws Exception {
        RecyclerView all = list(0);
        // Row 1 is the temp recording, whose star is off.
        all.getChildAt(1).findViewById(R.id.button_favorites).performClick();
        // The icon turns on in the same list, and the favourites page then grows from one row to
        // two.
        assertEquals(R.drawable.ic_action_favorite_on, star(list(0), 1));
        waitForRows(1, 2);
        assertTrue(new File(app.patchFavorites, "VID_1000000000000.mp4").exists());
        assertTrue(new File(app.patchFavorites, "VID_1000000000000.srt").exists());
        assertFalse(new File(app.patchTemp, "VID_1000000000000.mp4").exists());
        assertFalse(new File(app.patchTemp, "VID_1000000000000.srt").exists());
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, recordingId);
        try (Cursor row = app.getContentResolver().query(uri, new String[]{
                MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(VideoContent.FAVORITE_ALBUM, row.getString(0));
            // The path is joined with no separator, so patchFavorites is expected to end with one.
            assertEquals(app.patchFavorites + "VID_1000000000000.mp4", row.getString(1));
        }
    }

    @Test
    public void aRowTapPlaysTheVideo() {
        // A tap on the row itself, not on its star, must start ACTION_VIEW on the recording's
        // media library URI, built from the id saved in setUp.
        list(0).getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, recordingId),
                play.getData());
    }
}
