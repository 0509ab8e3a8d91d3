// Stand-in for the Android Support Library's android.support.v4.app.FragmentActivity, which Glide 3.7 names
// (Glide.with overloads, an instanceof check in RequestManagerRetriever.get(Context)). The app is built on
// androidx, so no activity here is ever one of these: the class only has to exist for javac and the runtime.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
