/*
 * Hosts a single LoadingFragment and offers a debug menu, which opens DebugActivity, only when
 * App.isDebug() returns true.
 */
package at.rma.digital.Bezirkszeitung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.rma.digital.Bezirkszeitung.fragments.LoadingFragment;

public class LoadingActivity extends Activity {

  private static final String TAG_LOADING_FRAGMENT = "LOADING_FRAGMENT";

  private LoadingFragment loadingFragment;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_loading);

    // After a recreation the fragment manager restores the fragment itself, so looking it up by
    // tag first avoids adding a second copy.
    loadingFragment = (LoadingFragment) getFragmentManager().findFragmentByTag(TAG_LOADING_FRAGMENT);
    if (loadingFragment == null) {
      loadingFragment = new LoadingFragment();
      getFragmentManager().beginTransaction().add(R.id.container, loadingFragment, TAG_LOADING_FRAGMENT).commit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // if debug then add the debug menu
    if (App.isDebug()) {
      getMenuInflater().inflate(R.menu.main, menu);
      // The share action from the shared main menu is dropped here.
      menu.removeItem(R.id.action_share);
    }
    // Returns true even when nothing was inflated, which leaves the options menu empty.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_debug) {
      Intent settings = new Intent(this, DebugActivity.class);
      startActivity(settings);
    }
    return super.onOptionsItemSelected(item);
  }
}
