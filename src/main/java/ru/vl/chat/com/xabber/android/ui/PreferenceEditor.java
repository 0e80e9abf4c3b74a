/*
 * Settings screen: the activity adds a PreferenceFragment, and that fragment inflates the
 * preferences XML resource.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;

/**
 * The settings SettingsManager reads.
 */
public class PreferenceEditor extends ManagedActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, PreferenceEditor.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a first creation; after recreation the FragmentManager restores the
        // fragment, and adding it again would show it twice.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content, new PreferencesFragment()).commit();
    }

    /**
     * Public and static so the framework can recreate it without the activity.
     */
    public static class PreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
