// Stand-in for the user's finger on the host's screen: it pulls a list down from its top as touch
// events, and the spinner's settle animation ends as on the display (its frames are not drawn here).
package stub.host;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

public final class Finger {
    private Finger() {
    }

    /** Pulls the pull-to-refresh layout down. */
    public static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 140; y <= 1100; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 200, 1100, 0));
        ViewGroup group = (ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(View.class, group.getChildAt(i), "onAnimationEnd");
            }
        }
    }
}
