// Stand-in for the system's screen capture consent dialog: the user's "start now" gives the screen
// that asked a result carrying the media projection.
package stub.host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

public final class CaptureConsent {
    private CaptureConsent() {
    }

    /** The result of "start now": the projection answers yes to its checks and 0 to its numbers. */
    public static Intent startNow() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder token = new Binder();
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }
}
