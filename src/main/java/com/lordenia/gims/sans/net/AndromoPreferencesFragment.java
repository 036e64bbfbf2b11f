/*
 * Preference fragment that loads no preferences; onCreatePreferences is final, so subclasses
 * cannot add any there.
 */
package com.lordenia.gims.sans.net;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
