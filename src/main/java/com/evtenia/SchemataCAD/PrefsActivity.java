package com.evtenia.SchemataCAD;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evtenia.SchemataCAD_viewer.R;

/**
 * Settings screen started for request 8888; SchemataCAD.ReloadSettings reads its keys on return.
 */
public class PrefsActivity extends PreferenceActivity
{
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.layout.prefs);
  }
}
