// Stand-in for the Android framework's android.app.Activity (no Android SDK can be had here): only
// the members the samples use, so that their sources compile. Never run.
package android.app;

import android.os.Bundle;

public class Activity {

    protected void onCreate(final Bundle savedInstanceState) {
    }
}
