package com.garbetor.carblackbox;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over res/xml/preferences.xml: it writes the default preferences that
 * AppCarBlackBox reads when the next recording starts.
 */
public class Pref extends PreferenceActivity {

    /**
     * Suppresses the deprecation warning for addPreferencesFromResource on PreferenceActivity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
