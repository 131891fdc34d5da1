/*
 * Shows the debug settings screen, built only from the debug_preferences XML; its values land in
 * the preferences that App.getPref reads.
 */
package at.rma.digital.Bezirkszeitung;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Debug settings read by FetchDataTask's debug path: news_date (dd.MM.yyyy) and news_load.
 */
public class DebugActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.debug_preferences);
  }
}
