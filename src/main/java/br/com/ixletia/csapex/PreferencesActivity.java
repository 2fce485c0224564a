package br.com.ixletia.csapex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the company choice (opens SelecionaEnderecoActivity) and the PREF_ANIM switch.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
