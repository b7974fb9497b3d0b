/*
 * Builds lists of dashcam videos from the MediaStore and moves recordings between a temporary
 * folder and a favorites folder. updateContentByCursor stores the context in the static mContext,
 * fillVideoContent queries the two albums using the selection chosen by favoriteItem (0 for both
 * albums, 1 for favorites only), createVideoItem turns each row into a VideoItem, and addItem
 * appends it to ITEMS or ITEMS_FAVORITE. findTumbnail then attaches micro thumbnails. mContext
 * must be set before any query or thumbnail lookup. updateAlbum moves the file and its .srt
 * sibling, rewrites the MediaStore row and broadcasts ACTION_CHANGE_CONTENT.
 */
package com.garbetor.carblackbox;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.garbetor.carblackbox.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс обрабатывает и предоставляет доступ к записям
 */
public class VideoContent {

    /**
     * Sent by updateVideoContent after every MediaStore update, even when no row changed.
     */
    public static final String ACTION_CHANGE_CONTENT ="car_black_box.intent.action.ACTION_CHANGE_CONTENT";
    /**
     * These album names serve twice: as ALBUM values bound into the queries and, in moveFile, as
     * the test that picks the destination folder.
     */
    public static final String TEMP_ALBUM ="CarBlackBox";
    public static final String FAVORITE_ALBUM ="CarBlackBoxFavorite";

    /**
     * createVideoItem looks its five columns up by name, so the order here does not matter, but
     * each column it reads must stay in this array.
     */
    public static final String[] MEDIA_SUMMARY_PROJECTION = {
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.ALBUM,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.LATITUDE,
            MediaStore.Video.VideoColumns.LONGITUDE,
            MediaStore.Video.Media.MINI_THUMB_MAGIC
    };

    /**
     * Three placeholders, bound in order: the temp album, the favorites album, then the value that
     * DISPLAY_NAME must differ from.
     */
    public static final String MEDIA_SELECT_ALL= "("+MediaStore.Video.VideoColumns.DISPLAY_NAME+" NOTNULL) AND (("
            +MediaStore.Video.VideoColumns.ALBUM+"= ?) OR ("+MediaStore.Video.VideoColumns.ALBUM+"= ?)) "
            +"AND ("+MediaStore.Video.VideoColumns.DISPLAY_NAME +" != ? )";
    /**
     * The order must match the order of the ? marks in MEDIA_SELECT_ALL.
     */
    public static final String[] MEDIA_SELECT_ARG_ALL = {TEMP_ALBUM, FAVORITE_ALBUM, ""};

    /**
     * Two placeholders: the favorites album, then the value that DISPLAY_NAME must differ from.
     */
    public static final String MEDIA_SELECT_FAVORITE= "("+MediaStore.Video.VideoColumns.DISPLAY_NAME+" NOTNULL) AND ("
            +MediaStore.Video.VideoColumns.ALBUM+"= ?) AND ("+MediaStore.Video.VideoColumns.DISPLAY_NAME +" != ? )";
    /**
     * The order must match the order of the ? marks in MEDIA_SELECT_FAVORITE.
     */
    public static final String[] MEDIA_SELECT_ARG_FAVORITE = {FAVORITE_ALBUM, ""};

    /**
     * Newest recording first, so index 0 of each list is the latest take.
     */
    public static final String MEDIA_SORT = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC";

    /**
     * Set only by the two updateContentByCursor overloads. fillVideoContent does nothing while it
     * is null, and getTumbnail throws, which findTumbnail swallows.
     */
    private static Context mContext;

    private static String TAG = VideoContent.class.getSimpleName();

    public static final List<VideoItem> ITEMS = new ArrayList<VideoItem>();

    public static final List<VideoItem> ITEMS_FAVORITE = new ArrayList<VideoItem>();

    public static final Map<String, VideoItem> ITEM_MAP = new HashMap<String, VideoItem>();

    //Показать файлы в проводнике и мультимедиа
    public static void scanFile(String[] path, Context context) {
        try {
            // The scan runs asynchronously, so this returns before the MediaStore is updated, and
            // the callback only logs. Any exception from starting the scan is dropped.
            MediaScannerConnection.scanFile(context, path, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception ex) {
        }
    }

    //Необходимо удалить файлы
    public static void clearCatalogByCount(Context context, int maxCountFile) {
        // FileUtil deletes the oldest-modified file, with its .srt, repeatedly until at most
        // maxCountFile entries remain; 0 disables it. For example, 12 files with a limit of 10
        // lose the two oldest.
        AppCarBlackBox app = AppCarBlackBox.getInstance();
        String patchTempFile = app.patchTemp;
        try {
            FileUtil.clearCatalog(patchTempFile, maxCountFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not anything was deleted, and passes the folder path rather than the
        // individual files.
        scanFile(new String[]{patchTempFile}, context);
    }


    //Необходимо удалить файлы
    public static void clearCatalogBySize(Context context, long maxStorageSpace) {
        AppCarBlackBox app = AppCarBlackBox.getInstance();
        String patchTempFile = app.patchTemp;
        // Seeds the recursive accumulator in FileUtil, so false comes back when nothing needed
        // removing or when the call threw.
        Boolean flagdeleteFile = false;
        File fileCatalog = new File(patchTempFile);
        try {
            // The callee returns whether it deleted anything, which decides the rescan below.
            flagdeleteFile = FileUtil.clearCatalogBySize(patchTempFile, maxStorageSpace, flagdeleteFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Необходимо обновить список файлов в медиатеке
        if (flagdeleteFile && fileCatalog.exists() && fileCatalog.isDirectory()) {
            // The scanner needs full paths, not the bare names that list() gives.
            File[] files = fileCatalog.listFiles();
            String[] pathFiles = new String[files.length];
            for (int i = 0; i < files.length; i++) pathFiles[i] = files[i].getAbsolutePath();
            // Only the files still present are passed; the scan runs only after at least one
            // deletion.
            scanFile(pathFiles, context);
        }
    }

    /**
     * Any value other than 0 or 1 drops the item silently.
     */
    private static void addItem(VideoItem item, int favoriteItem) {
        switch (favoriteItem) {
            case 0:
                ITEMS.add(item);
                break;
            case 1:
                ITEMS_FAVORITE.add(item);
                break;
        }
    }

    /**
     * Fills the caller's list instead of the static ones and loads no thumbnails; fillItems can
     * then copy the result into ITEMS or ITEMS_FAVORITE.
     */
    public static void updateContentByCursor(Context context, List<VideoItem> videoItems, int favoriteItem){
        mContext = context;
        fillVideoContent(videoItems, favoriteItem);
    }

    /**
     * With a value other than 0 or 1, the query still runs over both albums, but addItem discards
     * every row and no thumbnails are loaded.
     */
    public static void updateContentByCursor(Context context, int favoriteItem){
        mContext = context;
        fillVideoContent(favoriteItem);
        // Поиск превью видео
        switch (favoriteItem) {
            case 0:
                findTumbnail(ITEMS);
                break;
            case 1:
                findTumbnail(ITEMS_FAVORITE);
                break;
        }
    }

    //Поиск превью видео
    public static void findTumbnail(List<VideoContent.VideoItem> videos){
        Bitmap bmThumbnail;
        for (VideoContent.VideoItem item : videos) {
            // A failure for one item leaves its thumbnail null and does not stop the loop.
            try {
                bmThumbnail = getTumbnail(item.getId());
                item.setmThumbnail(bmThumbnail);
            } catch (Exception ignored){
            }
        }
    }

    //Обновление записи в MediaStore
    public static void updateVideoContent(Context context, ContentValues values, Long id){
        // id is a boxed Long, so null throws NullPointerException on unboxing here.
        Uri videUri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        ContentResolver db =context.getContentResolver();
        // A zero row count is only logged; the broadcast below still goes out.
        int row = db.update(videUri, values, null, null);
        Log.d(TAG, "Update row:"+row);
        Intent intent = new Intent(ACTION_CHANGE_CONTENT);
        context.sendBroadcast(intent);
    }

    //Обновление записи в MediaStore
    public static void updateAlbum(Context context, VideoContent.VideoItem videoItem){
        // Holds only ALBUM unless moveFile succeeds and adds DATA.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.ALBUM, videoItem.getAlbum());
        // When the move fails or throws, DATA is not added, so only the ALBUM column of the row
        // changes.
        try { //Перенос файла в папку, соответствующую альбому
            moveFile(values, videoItem);
        }catch (Exception e){
        }
        updateVideoContent(context, values, videoItem.getId());
    }

    //Перемещение файла из/в избранное
    public static void moveFile(ContentValues values, VideoItem videoItem){
        // The item's album already holds the target album. For example, with FAVORITE_ALBUM and a
        // file ".../a.mp4", the destination is patchFavorites + "a.mp4". The folder strings are
        // concatenated directly, so they need a trailing separator.
        String oldPachPat = videoItem.getData();
        File sourceFile = new File(oldPachPat);
        // A missing source file leaves values untouched and moves nothing.
        if (sourceFile.exists()){
            String destinationPath;
            String fileNameTemp;
            if (FAVORITE_ALBUM.equals(videoItem.getAlbum())){
                fileNameTemp = sourceFile.getName();
                AppCarBlackBox app = AppCarBlackBox.getInstance();
                destinationPath = app.patchFavorites+fileNameTemp; // Перемещение в избранное
            } else {
                fileNameTemp = sourceFile.getName();
                AppCarBlackBox app = AppCarBlackBox.getInstance();
                destinationPath = app.patchTemp+fileNameTemp; // Перемещение из избранного во временную папку
            }
            // renameTo returns false instead of throwing, for example across file systems. DATA
            // and the subtitle file follow only a successful move.
            if (sourceFile.renameTo(new File(destinationPath))) {
                values.put(MediaStore.Video.Media.DATA, destinationPath);
                moveSRTFile(oldPachPat, destinationPath);
            }
        }
    }

    //Перемещение файла из/в избранное
    public static void moveSRTFile(String pachPatMP4, String destinationPachPatMP4){
        // Only the extension is swapped; e.g. "/mp4/a.mp4" becomes "/mp4/a.srt".
        String oldPachPatSRT = pachPatMP4.replaceAll("\\.mp4$", ".srt");
        // A path that does not end in ".mp4" stays unchanged. The old "srt" path then equals the
        // moved video's old location, which no longer exists, so nothing is renamed.
        String destinationPachPatSRT = destinationPachPatMP4.replaceAll("\\.mp4$", ".srt");

        File removeFileSRT = new File(oldPachPatSRT);
        // Videos without subtitles are normal; the rename result is not checked.
        if (removeFileSRT.exists()){
            removeFileSRT.renameTo(new File(destinationPachPatSRT));
        }
    }

    /**
     * Запрос к Media Store и наполнение списков videos
     */
    public static void fillVideoContent(List<VideoContent.VideoItem> videos, int favoriteItem) {
        // Without a stored context the list is left as it was.
        if (mContext != null){
                ContentResolver videoResolver = mContext.getContentResolver();
                String videoSelect;
                String[] videoSelectArg;
                // Any other value falls back to the query over both albums.
                switch (favoriteItem) {
                    case 0:
                        videoSelect = MEDIA_SELECT_ALL;
                        videoSelectArg = MEDIA_SELECT_ARG_ALL;
                        break;
                    case 1:
                        videoSelect = MEDIA_SELECT_FAVORITE;
                        videoSelectArg = MEDIA_SELECT_ARG_FAVORITE;
                        break;
                    default:
                        videoSelect = MEDIA_SELECT_ALL;
                        videoSelectArg = MEDIA_SELECT_ARG_ALL;
                }
                Cursor videoCursor= null;

                try {
                    // A null cursor from query makes moveToNext throw NullPointerException, which
                    // reaches the caller after the finally block.
                    videoCursor = videoResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MEDIA_SUMMARY_PROJECTION, videoSelect, videoSelectArg, MEDIA_SORT);

                    while (videoCursor.moveToNext()) {
                        VideoItem video = createVideoItem(videoCursor);
                        // Appends without clearing, so any earlier contents of the caller's list
                        // stay.
                        videos.add(video);
                    }
                } finally {
                    if (videoCursor != null) {
                        videoCursor.close();
                    }
                }
            }
    }

    /**
     * Запрос к Media Store и наполнение списков videos
     */
    public static void fillVideoContent(int favoriteItem) {
            // Same query as the list overload, but rows are routed into the static lists through
            // addItem.
            if (mContext != null){
                    ContentResolver videoResolver = mContext.getContentResolver();
                    String videoSelect;
                    String[] videoSelectArg;
                    switch (favoriteItem) {
                        case 0:
                            videoSelect = MEDIA_SELECT_ALL;
                            videoSelectArg = MEDIA_SELECT_ARG_ALL;
                            break;
                        case 1:
                            videoSelect = MEDIA_SELECT_FAVORITE;
                            videoSelectArg = MEDIA_SELECT_ARG_FAVORITE;
                            break;
                        default:
                            videoSelect = MEDIA_SELECT_ALL;
                            videoSelectArg = MEDIA_SELECT_ARG_ALL;
                    }
                    Cursor videoCursor= null;

                    try {
                        videoCursor = videoResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MEDIA_SUMMARY_PROJECTION, videoSelect, videoSelectArg, MEDIA_SORT);
                        while (videoCursor.moveToNext()) {
                            VideoItem video = createVideoItem(videoCursor);
                            // Appends to the static lists without clearing them, so calling twice
                            // without clearing in between duplicates every item.
                            addItem(video, favoriteItem);
                        }
                    } finally {
                        if (videoCursor != null) {
                            videoCursor.close();
                        }
                    }

            }
    }

    /**
     * Replaces a static list's contents. Unlike addItem, any other value falls back to ITEMS.
     */
    public static void fillItems(List<VideoItem> videoItems, int favoriteItem) {
        switch (favoriteItem) {
            case 0:
                ITEMS.clear();
                ITEMS.addAll(videoItems);
                break;
            case 1:
                ITEMS_FAVORITE.clear();
                ITEMS_FAVORITE.addAll(videoItems);
                break;
            default:
                ITEMS.clear();
                ITEMS.addAll(videoItems);
                break;
        }
    }

    /**
     * Создание VideoItem по текущей строке курсора MediaStore
     */
    private static VideoContent.VideoItem createVideoItem(Cursor videoCursor){
        // getColumnIndex returns -1 for a column missing from the projection, and the getter then
        // throws.
        long id = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
        String title = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
        // The display name is always left empty here; the DISPLAY_NAME column is never read.
        String display = "";
        String album = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.ALBUM));
        long start_date_text = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
        // format receives a boxed long, which it treats as epoch milliseconds in the default time
        // zone and locale, giving text such as "Mon, 3 Feb 2020 14:05:09".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
        String start_date = sdf.format(start_date_text);
        VideoContent.VideoItem result = new VideoContent.VideoItem(id,title,display, start_date, album);
        String data = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
        result.setData(data);

        return result;
    }

    /**
     * Получение превью
     */
    private static Bitmap getTumbnail(long videoId){
        // Needs mContext to be set. MICRO_KIND asks for the smallest thumbnail, and the result can
        // be null when none is available.
        ContentResolver videoResolver = mContext.getContentResolver();
        Bitmap bmThumbnail = android.provider.MediaStore.Video.Thumbnails.getThumbnail(videoResolver, videoId,
                android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, null);
        return bmThumbnail;
    }

    /**
     * A mutable holder for one MediaStore row. createVideoItem fills it through the constructor
     * plus setData, so latitude and longitude stay 0.0 and the thumbnail stays null until
     * findTumbnail runs.
     */
    public static class VideoItem {
        private long id;
        private String title;
        private String displayName;
        private String startDate;
        private String album;
        private double latitude;
        private double longitude;
        private String data;
        private Bitmap mThumbnail;

        public VideoItem(long id, String title, String displayName, String startDate, String album) {
            this.id = id;
            this.title = title;
            this.displayName = displayName;
            this.startDate = startDate;
            this.album = album;
        }

        @Override
        public String toString() {
            // Returns the title alone, which is null when that column was null.
            return title;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getAlbum() {
            return album;
        }

        public String getStartDate() {
            return startDate;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setAlbum(String album) {
            this.album = album;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public Bitmap getmThumbnail() {
            return mThumbnail; }

        public void setmThumbnail(Bitmap mThumbnail) {
            this.mThumbnail = mThumbnail; }

    }
}
