/*
 * Gives every app test one shared local NewsBackend server and a clean start. Before each test the
 * clock is set to now, App's rest adapter is pointed at the server and phone layout is chosen. The
 * helpers store news as the app would, cut the network, and run the main looper until an expected
 * state appears, since fetches finish on other threads.
 */
package at.rma.digital.Bezirkszeitung;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

import newsbackend.NewsBackend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric on today's date, against the news backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  /**
   * Built from articles.json on first use and reused while the field holds it, so tests do not
   * start a new server each time.
   */
  static NewsBackend backend;

  @Before
  public void pointAtBackend() throws IOException {
    if (backend == null) {
      backend = new NewsBackend(NewsBackend.articles());
    }
    // Sets the clock that SystemClock reports to the real time, so the date rules see today rather
    // than a time set earlier.
    SystemClock.setCurrentTimeMillis(new Date().getTime());
    useEndpoint(backend.getEndpoint());
    // Starts each test in phone layout, whatever an earlier test set.
    App.setTwoPane(false);
  }

  static void useEndpoint(String endpoint) {
    // The property is written before App.initRestAdapter, which builds the adapter for the
    // endpoint it names.
    System.setProperty("news.endpoint", endpoint);
    App.initRestAdapter();
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  static void goOffline() {
    // With no active network the app takes its offline path, which LoadingTest's offline cases
    // rely on.
    shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  /** Stores the backend's news of the given date as an earlier run of the app would have. */
  static NewsResponse storeNews(String date) {
    // Fetches synchronously through the app's own adapter. The image sources stay the server's
    // URLs, because nothing saves files here.
    NewsResponse news = App.getRestAdapter().getNews(30, date, 640, 480, 1);
    App.setPref(App.KEY_DATA, new Gson().toJson(news));
    return news;
  }

  /** Runs the main looper until the condition holds, for at most half a minute. */
  static void await(Callable<Boolean> condition) throws Exception {
    // 600 rounds of 50 ms make the half minute. A timeout throws nothing, so the caller's
    // assertions report it.
    for (int i = 0; i < 600 && !condition.call(); i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(50);
    }
    // A last idle runs whatever the final round posted, also when the condition held on the first
    // check.
    shadowOf(getMainLooper()).idle();
  }

  /** Waits until the app starts an activity, and returns the first that it started. */
  static Intent nextStartedActivity() throws Exception {
    final Intent[] first = new Intent[1];
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // the latest comes first; LoadingFragment.onResume starts MainActivity once more when the
        // task finished before it
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
          first[0] = started;
        }
        return first[0] != null;
      }
    });
    // Null if nothing started within the half minute.
    return first[0];
  }
}
