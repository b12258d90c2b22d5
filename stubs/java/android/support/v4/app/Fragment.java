// Stand-in for the Android Support Library's android.support.v4.app.Fragment (support-fragment,
// not on Maven Central), which Glide 3.8 names in its Glide.with overloads. The type only: the app
// never hands Glide a support Fragment.
package android.support.v4.app;

public class Fragment {
}
