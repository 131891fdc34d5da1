/*
 * Launches the app from its launcher intent against the shared NewsBackend server and prints each
 * screen it reaches and the overview's pages. It waits until either an activity is started or the
 * loading screen shows an error text, and in the second case prints the error. Otherwise it builds
 * MainActivity from the started intent and reports the page loaded before and after the overview's
 * load finishes.
 */
package at.rma.digital.Bezirkszeitung;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches the app from its launcher against the news backend stand-in
 * and prints what it shows. Run it with: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

  @Test
  public void start() throws Exception {
    Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
    System.out.println("screen: " + loading.getClass().getSimpleName());
    final Intent[] started = new Intent[1];
    final TextView error = (TextView) loading.findViewById(R.id.errorText);
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Each check takes one started intent, the latest first, and the wait stops at the first
        // one found.
        started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started[0] != null || error.length() > 0;
      }
    });
    if (started[0] == null) {
      System.out.println("error: " + error.getText());
      return;
    }

    MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    System.out.println("screen: " + main.getClass().getSimpleName());
    WebView overview = (WebView) main.getFragmentManager().findFragmentByTag("OVERVIEW_FRAGMENT").getView();
    System.out.println("page: " + shadowOf(overview).getLastLoadedUrl());
    // Finishing the load makes the overview compile the news, so the next print shows the news
    // JSON.
    shadowOf(overview).getWebViewClient().onPageFinished(overview, shadowOf(overview).getLastLoadedUrl());
    System.out.println("news: " + shadowOf(overview).getLastLoadedUrl());
  }
}
