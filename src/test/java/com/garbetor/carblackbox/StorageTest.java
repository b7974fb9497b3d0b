/*
 * Exercises the FileUtil clean-up helpers and VideoContent.moveFile against a JUnit temporary
 * folder. Every test starts from the fixture built in setUp: three video and subtitle pairs with
 * staggered timestamps. The files that should survive therefore follow from age order alone.
 */
package com.garbetor.carblackbox;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.garbetor.carblackbox.util.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The clean-up and move rules the recording and list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Indexed by age, with index 0 the oldest; the tests check which of these still exist after a
     * clean-up.
     */
    private File[] videos;

    /** Three recordings, oldest first, each a 100-byte .mp4 with its .srt. */
    @Before
    public void setUp() throws Exception {
        videos = new File[3];
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            videos[i] = folder.newFile("VID_" + i + ".mp4");
            try (FileOutputStream out = new FileOutputStream(videos[i])) {
                out.write(new byte[100]);
            }
            File srt = folder.newFile("VID_" + i + ".srt");
            // Video i is dated 10 - i minutes back, so VID_0 is ten minutes old and VID_2 is
            // eight, and each subtitle is a second newer than its video; both calls must succeed
            // for that age order to hold.
            assertTrue(videos[i].setLastModified(now - (10 - i) * 60000L)
                    && srt.setLastModified(now - (10 - i) * 60000L + 1000));
        }
    }

    private static boolean pair(File video) {
        // Builds the subtitle path by swapping the extension text, so a pair counts only when both
        // of its files remain.
        return video.exists() && new File(video.getPath().replace("mp4", "srt")).exists();
    }

    @Test
    public void clearCatalogKeepsTheNewestFilesOfTheCount() throws Exception {
        // A count of 0 leaves all six files, and a missing folder must not throw.
        FileUtil.clearCatalog(folder.getRoot().getPath(), 0);
        assertEquals(6, folder.getRoot().list().length);
        FileUtil.clearCatalog(new File(folder.getRoot(), "missing").getPath(), 1);

        // With six files and four kept, the two oldest go: VID_0.mp4 and VID_0.srt.
        FileUtil.clearCatalog(folder.getRoot().getPath(), 4);
        assertFalse(videos[0].exists() || new File(folder.getRoot(), "VID_0.srt").exists());
        assertTrue(pair(videos[1]) && pair(videos[2]));
    }

    @Test
    public void clearCatalogBySizeRemovesTheOldestFirst() throws Exception {
        // Measured before any deletion, so the check on the newer pairs runs only when the disk
        // has more than a gigabyte free.
        boolean roomy = folder.getRoot().getFreeSpace() > 1024L * 1024 * 1024;
        // A zero limit deletes nothing and returns false.
        assertFalse(FileUtil.clearCatalogBySize(folder.getRoot().getPath(), 0L, false));
        assertEquals(6, folder.getRoot().list().length);

        // Under low free space the folder empties, and that ends the clean-up too.
        assertTrue(FileUtil.clearCatalogBySize(folder.getRoot().getPath(), 250L, false));
        assertFalse(videos[0].exists());
        if (roomy) {
            assertTrue(pair(videos[1]) && pair(videos[2]));
        }
    }

    @Test
    public void deleteDirectoryRecursivelyTakesSubfolders() throws Exception {
        assertTrue(new File(folder.newFolder("sub"), "VID_3.mp4").createNewFile());
        assertTrue(FileUtil.deleteDirectoryRecursively(folder.getRoot()));
        assertFalse(folder.getRoot().exists());
    }

    @Test
    public void moveFileLeavesThePathWhenTheVideoIsMissing() {
        // The path names a file that is never created, so moveFile must leave DATA unset.
        VideoContent.VideoItem item = new VideoContent.VideoItem(1, "VID_9", "", "", VideoContent.FAVORITE_ALBUM);
        item.setData(new File(folder.getRoot(), "VID_9.mp4").getPath());
        ContentValues values = new ContentValues();
        VideoContent.moveFile(values, item);
        assertFalse(values.containsKey(MediaStore.Video.Media.DATA));
    }
}
