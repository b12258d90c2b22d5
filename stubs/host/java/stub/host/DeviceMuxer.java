// Stand-in for the device's muxer (a Robolectric shadow of android.media.MediaMuxer): besides
// writing the samples, it keeps the time span of each finished file, as the container would hold it.
package stub.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class DeviceMuxer extends ShadowMediaMuxer {
    private static final Map<String, Long> DURATIONS = new ConcurrentHashMap<>();
    @RealObject
    private MediaMuxer muxer;
    private String path;
    private long firstUs = -1, lastUs;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        this.path = path;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        reflector(MuxerReflector.class, muxer).writeSampleData(track, data, info);
        if (info.size > 0) {
            firstUs = firstUs < 0 ? info.presentationTimeUs : Math.min(firstUs, info.presentationTimeUs);
            lastUs = Math.max(lastUs, info.presentationTimeUs);
        }
    }

    @Implementation
    protected void stop() {
        reflector(MuxerReflector.class, muxer).stop();
        DURATIONS.put(content(path), firstUs < 0 ? 0 : (lastUs - firstUs) / 1000);
    }

    @ForType(MediaMuxer.class)
    interface MuxerReflector {
        @Direct
        void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info);

        @Direct
        void stop();
    }

    /** The duration in ms that a muxer wrote into the file (or a copy of it), null if none. */
    public static Long durationOf(String path) {
        return DURATIONS.get(content(path));
    }

    private static String content(String path) {
        try {
            return Arrays.hashCode(Files.readAllBytes(new File(path).toPath())) + ":" + new File(path).length();
        } catch (IOException e) {
            return "";
        }
    }
}
