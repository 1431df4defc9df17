/*
 * Preference screen whose final onCreatePreferences adds nothing, so subclasses cannot override
 * it.
 */
package com.brirolia.meliavideoshot;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
