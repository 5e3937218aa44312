// Stand-in for android.support.v4.app.FragmentActivity (support library, served only as an AAR): the framework
// Activity, whose fragment manager serves as the support one.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}
}
