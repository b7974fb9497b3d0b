/*
 * Checks the application object's start-up work under Robolectric: the shared preview, the two
 * recording folders on the external card, the toast shown when a folder cannot be made, and what
 * the settings getters return when values are missing or cannot be parsed. Each test takes the
 * single application that Robolectric builds, so whatever its onCreate made is already in place
 * when the test body starts.
 */
package com.garbetor.carblackbox;

import android.content.ContextWrapper;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garbetor.carblackbox.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppCarBlackBoxTest {

    @Test
    public void appStartMakesPreviewAndBothFolders() {
        // Robolectric has already run onCreate on this instance.
        AppCarBlackBox app = (AppCarBlackBox) RuntimeEnvironment.getApplication();
        String sd = FileUtil.getExternalSdCard(app);
        assertNotNull(app.getmPreview());
        assertTrue(new File(sd, "CarBlackBox").isDirectory());
        assertTrue(new File(sd, "CarBlackBoxFavorite").isDirectory());
        // No toast here means that both folders were made without error.
        assertNull(ShadowToast.getLatestToast());

        // A removable volume that is ejected or not ready comes as a null entry.
        final File movies = app.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[0];
        // With the second entry null, getExternalSdCard must return the first entry's path instead
        // of failing on the null.
        assertEquals(movies.getAbsolutePath(), FileUtil.getExternalSdCard(new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{movies, null};
            }
        }));
    }

    @Test
    public void appStartToastsWhenAFolderCannotBeMade() throws Exception {
        AppCarBlackBox app = (AppCarBlackBox) RuntimeEnvironment.getApplication();
        // The favourites folder's name now leads under a plain file, where no folder can be made.
        File favorites = new File(app.patchFavorites);
        // A plain file is made beside the folders, and the favourites folder is deleted and
        // replaced by a link to a path under that file, so any attempt to make the folder fails.
        File blocker = new File(app.pathSD, "blocker");
        assertTrue(favorites.delete() && blocker.createNewFile());
        Files.createSymbolicLink(favorites.toPath(), new File(blocker, "x").toPath());
        // This runs onCreate a second time by hand, this time against the blocked path.
        app.onCreate();
        assertEquals(app.getString(R.string.no_such_directory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gettersFallBackOnMissingOrMalformedValues() {
        AppCarBlackBox app = (AppCarBlackBox) RuntimeEnvironment.getApplication();
        assertEquals(CamcorderProfile.QUALITY_HIGH, app.quality());
        assertEquals(30, app.frame_rate());
        assertEquals(3000000, app.video_bit_rate());
        assertEquals(0, app.max_count());
        assertEquals(5000, app.max_size());
        assertEquals(0, app.key_max_record_time()); // no surface yet
        // Each value is stored as a string, the way a text preference keeps it: "high" and "x" are
        // not numbers, "" is empty, and "1.5" is not an integer.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_quality", "high").putString("key_frame_rate", "")
                .putString("max_count", "3").putString("max_size", "1.5")
                .putString("key_max_record_time", "x").commit();
        // Unparsable values do not all fall back the same way: quality keeps QUALITY_HIGH, while
        // frame rate and size drop to 0.
        assertEquals(CamcorderProfile.QUALITY_HIGH, app.quality());
        assertEquals(0, app.frame_rate());
        // A well-formed "3" is read as 3.
        assertEquals(3, app.max_count());
        assertEquals(0, app.max_size());
        Host.surfaceCreated();
        // Even with a surface in place, the malformed "x" still gives 0.
        assertEquals(0, app.key_max_record_time());
    }
}
