// Stand-in for the device's video encoder (a Robolectric shadow of android.media.MediaCodec) fed
// by a display: while it runs, the screen arrives as frames, 24 a second, each stamped with its
// time on the device's clock (the one the app's timers read); the end of input ends its output.
package stub.host;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class DeviceEncoder extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;
    private volatile boolean fromSurface;
    private volatile boolean running;

    @Implementation
    protected Surface createInputSurface() {
        fromSurface = true;
        return null;
    }

    @Implementation
    protected void native_start() {
        super.native_start();
        if (fromSurface) {
            running = true;
            new Thread(() -> {
                long start = SystemClock.uptimeMillis();
                while (running) {
                    frame((SystemClock.uptimeMillis() - start) * 1000, 0);
                    try {
                        Thread.sleep(1000 / 24);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }).start();
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        running = false;
        frame(Long.MAX_VALUE / 2, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void frame(long ptsUs, int flags) {
        int index = codec.dequeueInputBuffer(10_000);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            int size = flags == 0 ? Math.min(2048, buffer.remaining()) : 0;
            buffer.put(new byte[size]);
            codec.queueInputBuffer(index, 0, size, ptsUs, flags);
        }
    }
}
