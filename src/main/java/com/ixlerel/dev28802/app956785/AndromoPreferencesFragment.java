/*
 * A preference screen whose onCreatePreferences adds nothing, so it shows no preferences.
 */
package com.ixlerel.dev28802.app956785;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
