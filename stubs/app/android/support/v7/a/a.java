/*
 * Stand-in for the support library's action bar, as d.g() gives it. It hands on to the
 * platform's android.app.ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows or hides the home icon. */
    public void a(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** Sets the icon. */
    public void a(int resId) {
        actionBar.setIcon(resId);
    }
}
