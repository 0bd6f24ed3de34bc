/*
 * Stand-in for the support library's PreferenceFragmentCompat (the served AAR cannot go on Maven's
 * class path): the framework's PreferenceFragment, calling onCreatePreferences when created so
 * that the subclass can add its preferences (no preference root key is given).
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
