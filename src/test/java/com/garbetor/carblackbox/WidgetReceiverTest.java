/*
 * Drives the home-screen widget through a full record cycle under Robolectric. A tap while idle
 * opens DialogActivity, which starts RecorderBlackBox once the camera surface exists, and a second
 * tap stops the service. The widget image is read back after each step to check that its icon
 * follows the recorder's state. DeviceMediaRecorder is installed so that prepare creates the
 * output file.
 */
package com.garbetor.carblackbox;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

import host.DeviceMediaRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaRecorder.class)
public class WidgetReceiverTest {

    /**
     * Looked up afresh on every use, because with views recreated on each update an ImageView
     * fetched earlier is no longer the one shown.
     */
    private static ImageView image(ShadowAppWidgetManager widgets, int id) {
        return (ImageView) widgets.getViewFor(id).findViewById(R.id.imageWidget);
    }

    /**
     * Returns the resource id the drawable was created from, so icons can be compared against R
     * ids.
     */
    private static int icon(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapWhenIdleRecordsThroughDialogActivityAndTapWhileRecordingStops() throws Exception {
        Host.setUp();
        AppCarBlackBox app = AppCarBlackBox.getInstance();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A launcher rebuilds the widget from the last full update, as after a restart.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(WidgetReceiver.class, R.layout.widget);
        assertEquals(R.drawable.play, icon(image(widgets, id)));

        image(widgets, id).performClick();
        // Runs the work the click posted before the started activity is read.
        shadowOf(getMainLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.hasExtra("click_widget"));

        ActivityController<DialogActivity> dialogScreen =
                Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        // Covered for a moment and shown again before the surface exists.
        dialogScreen.pause().resume();
        final DialogActivity activity = dialogScreen.get();
        Host.surfaceCreated();
        // The dialog finishing is taken as the point where it has asked for the service, which the
        // next lines check.
        Host.waitFor("the dialog to start recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderBlackBox.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service and delivers
        // the start intent itself.
        ServiceController<RecorderBlackBox> service =
                Robolectric.buildService(RecorderBlackBox.class, started).create().startCommand(0, 1);
        assertEquals(R.mipmap.ic_launcher_pause, icon(image(widgets, id)));

        image(widgets, id).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(RecorderBlackBox.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The play icon is expected back only once the service is destroyed.
        service.destroy();
        assertEquals(R.drawable.play, icon(image(widgets, id)));
    }
}
