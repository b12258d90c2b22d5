// Stand-in for the device's media reader (a Robolectric shadow of MediaMetadataRetriever): a
// video's duration as its muxer wrote it (copies included), or as its recorder reported it.
package stub.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class DeviceRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        Long duration = path == null ? null : DeviceMuxer.durationOf(path);
        return value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && duration != null
                ? String.valueOf(duration) : value;
    }
}
