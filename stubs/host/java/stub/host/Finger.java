// Stand-in for the user's finger on the host's screen: it swipes up or down over the screen (the
// display draws the frames that follow), and pulls a list down from its top, as touch events; the
// spinner's settle animation then ends as on the display (those frames are not drawn here).
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public final class Finger {
    private Finger() {
    }

    /**
     * Swipes up (or down) over the middle of the window, the events going to the view under the
     * finger, then lets the gesture's second pass while the display draws its frames (a fling
     * scrolls on as they are drawn).
     */
    public static void swipe(View window, boolean up) {
        int x = window.getWidth() / 2;
        int from = window.getHeight() * (up ? 3 : 1) / 5;
        int to = window.getHeight() * (up ? 1 : 3) / 5;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(frame);
        }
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
