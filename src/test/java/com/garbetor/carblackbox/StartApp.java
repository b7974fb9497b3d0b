package com.garbetor.carblackbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/**
 * Starts the app (README: mvn -B test -Dtest=StartApp): the launcher activity CameraActivity,
 * built from the manifest under Robolectric, with the host set up as ../shared/JOBS.md says.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Host setup runs before the activity is built, so the activity starts against the
        // prepared host.
        Host.setUp();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Host.surfaceCreated();
        // A launcher activity that finishes itself during start-up fails the run here.
        assertFalse(activity.isFinishing());
        Preview preview = AppCarBlackBox.getInstance().getmPreview();
        // Preview state is printed, not asserted, so a detached preview or a missing surface still
        // passes.
        System.out.println("CameraActivity running: " + activity.getComponentName().flattenToShortString()
                + ", preview attached: " + (preview.getParent() != null)
                + ", surface created: " + preview.isCreated());
    }
}
