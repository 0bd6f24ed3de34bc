/*
 * Stand-in for the support library's PreferenceFragmentCompat (the served AAR cannot go on Maven's
 * class path): the framework's PreferenceFragment, calling the obfuscated hook a() when created so
 * that the subclass can add its preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
