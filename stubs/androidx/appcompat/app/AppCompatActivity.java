// Stand-in for Google's androidx AppCompatActivity, which no registry here serves: Cordova 10.1.1's
// CordovaInterface.getActivity() returns this type, and a plain Activity is all the plug-ins use of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
