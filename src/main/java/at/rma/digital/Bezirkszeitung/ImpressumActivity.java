/*
 * Shows the web page whose address comes in the "URL" intent extra, in a WebView that fills the
 * screen, with an up arrow that closes the screen.
 */
package at.rma.digital.Bezirkszeitung;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the impressum page handed over in the "URL" extra.
 */
public class ImpressumActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("URL"));

    getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow finishes this activity instead of navigating to a parent, so the user lands on
    // the screen below it.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
