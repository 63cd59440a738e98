/*
 * Stand-in for the support library's activity, under the short name that the app's activities
 * extend. It hands on to android.app.Activity.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {

    /** The action bar, or null where there is none. */
    public a g() {
        return getActionBar() == null ? null : new a(getActionBar());
    }
}
