// Stand-in for the device's media recorder (a Robolectric shadow of android.media.MediaRecorder):
// what it recorded is in the output file when it stops (about 1 Mbit/s), and the file's duration
// is what the media store reports.
package stub.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
    /** How many recordings have started, on whichever thread the app starts them. */
    public static volatile int starts;
    private long startedAt;

    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        starts++;
    }

    @Implementation
    protected void stop() {
        super.stop();
        long duration = SystemClock.uptimeMillis() - startedAt;
        try (RandomAccessFile file = new RandomAccessFile(getOutputPath(), "rw")) {
            file.setLength(4096 + duration * 128);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(getOutputPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }
}
