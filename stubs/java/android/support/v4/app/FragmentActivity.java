// Stand-in for the Android Support Library's android.support.v4.app.FragmentActivity
// (support-fragment, not on Maven Central), which Glide 3.8 names in its Glide.with overloads. The
// type only: the app's screens are AndroidX activities, never this one.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
