package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.fakes.FakeMediaProvider;

/**
 * Host stand-in for the device's media library (not the app's code). Robolectric's
 * FakeMediaProvider refuses _data on insert, as a scoped-storage device does; the app targets a
 * device before scoped storage, whose media library takes the path it is given. This provider
 * hands each call to a FakeMediaProvider (a final class), inserts the rest and then sets _data by
 * update, and notifies observers of the changed URI as the real media library does. A run
 * registers it for MediaStore.AUTHORITY with Robolectric.setupContentProvider.
 */
public class MediaLibraryProvider extends ContentProvider {
    private final FakeMediaProvider mMedia = new FakeMediaProvider();

    @Override
    public boolean onCreate() {
        mMedia.attachInfo(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mMedia.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return mMedia.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues rest = new ContentValues(values);
        rest.remove(MediaStore.MediaColumns.DATA);
        Uri row = mMedia.insert(uri, rest);
        if (row != null && values.containsKey(MediaStore.MediaColumns.DATA)) {
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, values.getAsString(MediaStore.MediaColumns.DATA));
            // _data is set by a second write here. The device's media library stores it within the
            // single insert.
            mMedia.update(row, data, null, null);
        }
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mMedia.update(uri, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mMedia.delete(uri, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        if (uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
