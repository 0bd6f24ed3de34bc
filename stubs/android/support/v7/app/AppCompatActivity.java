/*
 * Stand-in for the support library's AppCompatActivity (the served AAR cannot go on Maven's class
 * path): the framework's Activity, with the support action bar handed on to Activity.setActionBar
 * and the custom non-configuration instance handed on to onRetainNonConfigurationInstance.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /** The window must have no action bar of its own (a theme without one). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    /** Null when the activity has no action bar. */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Only the custom object is retained; the library's FragmentActivity also keeps its
        // fragments' state in this instance.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
