// Stand-in for the Android Support Library's android.support.v4.app.Fragment, which Glide 3.7 names
// (Glide.with overload, SupportRequestManagerFragment's superclass). The app is built on androidx, so
// no fragment here is ever one of these: the class only has to exist for javac and the runtime.
package android.support.v4.app;

public class Fragment {
}
