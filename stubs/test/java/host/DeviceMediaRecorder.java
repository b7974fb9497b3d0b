package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Host stand-in for the device's encoder (not the app's code): Robolectric's MediaRecorder keeps
 * the settings and states, and this shadow also opens the output file at prepare, as a device's
 * encoder does, so the video exists before the app opens its subtitle file. It writes no bytes.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        try {
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            // Unlike MediaRecorder.prepare, a failure throws IllegalStateException, not
            // IOException.
            throw new IllegalStateException(e);
        }
    }
}
