/*
 * Drives LoadingActivity through its paths against the NewsBackend server: offline, failed or
 * empty answers with and without stored news, a same-day restart that shows stored news before a
 * delayed refresh, an answer delivered while paused, and a first online start that saves images.
 * Outcomes are read from the next started activity, the stored KEY_DATA JSON, the error text and
 * the image files under the cache's pictures folder. storeTodaysNewsAtNoon changes the default
 * time zone, which the zone field and restoreZone undo after every test.
 */
package at.rma.digital.Bezirkszeitung;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import at.rma.digital.Bezirkszeitung.rest.DayItem;
import at.rma.digital.Bezirkszeitung.rest.Item;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import newsbackend.NewsBackend;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LoadingTest extends AppTest {

  /**
   * Captured when the test instance is created, before any test changes the default zone.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void startsFromTheLauncherWithOneRetainedLoadingFragment() throws Exception {
    // The test is offline from the start, so loading fails and the fragment ends in its error
    // state.
    goOffline();
    Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
    // The picasso-cache folder already exists in the cache directory before any activity is built.
    assertTrue(new File(context().getCacheDir(), "picasso-cache").isDirectory());

    ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
    // Kept to compare with the fragment found after recreate.
    Fragment fragment = controller.get().getFragmentManager().findFragmentByTag("LOADING_FRAGMENT");
    awaitError(controller.get());
    // Recreating destroys and rebuilds the activity. The same fragment instance afterwards shows
    // it is retained, and the error text and hidden progress bar must reach the new views.
    controller.recreate();

    assertSame(fragment, controller.get().getFragmentManager().findFragmentByTag("LOADING_FRAGMENT"));
    assertErrorShown(controller.get());
  }

  @Test
  public void emptyAnswerWithNothingStoredShowsTheError() throws Exception {
    // A server with no projects answers every news request with an empty days list, which
    // App.isEmptyResponse treats as empty.
    NewsBackend empty = new NewsBackend("{}");
    useEndpoint(empty.getEndpoint());
    LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
    awaitError(activity);
    // Stopped only after the wait, so the request was answered. This server is separate from the
    // shared one.
    empty.stop();

    assertErrorShown(activity);
  }

  @Test
  public void offlineWithStoredNewsOpensMainFromTheStore() throws Exception {
    // Stored under an old date, so these news are not today's. The JSON is taken before the app
    // could rewrite the store.
    String stored = new Gson().toJson(storeNews("01.12.2020"));
    goOffline();
    Robolectric.buildActivity(LoadingActivity.class).setup();

    Intent main = nextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // There is no KEY_NEWS extra, so MainActivity is left to read the stored JSON, which stays
    // unchanged while offline.
    assertNull(main.getSerializableExtra(App.KEY_NEWS));
    assertEquals(stored, App.getPref(App.KEY_DATA));
  }

  @Test
  public void failedRequestWithStoredNewsOpensMain() throws Exception {
    storeNews("01.12.2020");
    // Started and stopped at once, so its port is free and the request to it fails instead of
    // getting an answer.
    NewsBackend gone = new NewsBackend("{}");
    gone.stop();
    useEndpoint(gone.getEndpoint());
    Robolectric.buildActivity(LoadingActivity.class).setup();

    assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void sameDayRestartShowsTheStoredNewsAndStoresTheFreshAnswerTenSecondsLater() throws Exception {
    // Today's news at local noon count as current, so the app opens MainActivity before the
    // refresh is stored.
    NewsResponse stored = storeTodaysNewsAtNoon();
    Robolectric.buildActivity(LoadingActivity.class).setup();
    Intent intent = nextStartedActivity();
    NewsResponse fresh = (NewsResponse) intent.getSerializableExtra(App.KEY_NEWS);
    // The fresh answer in the extra holds the three articles of the articles.json day.
    assertEquals(3, fresh.getDays().get(0).getDays_items().size());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    final WebView overview = (WebView) main.getFragmentManager().findFragmentByTag("OVERVIEW_FRAGMENT").getView();
    // Calling the client as the WebView would after the asset loads makes the overview compile the
    // first stored day, not the fresh one.
    shadowOf(overview).getWebViewClient().onPageFinished(overview, "file:///android_asset/index.html");
    assertEquals("javascript:compileTemplate(" + new Gson().toJson(stored.getDays().get(0)) + ");",
        shadowOf(overview).getLastLoadedUrl());

    // After 9999 ms of looper time the fresh answer is not stored yet. Only saved images give file
    // paths under the pictures folder, and the server's image URLs never contain that word.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9999));
    assertFalse(App.getPref(App.KEY_DATA).contains("pictures"));
    // The last millisecond reaches the 10 s delay. The save then runs off the main thread, so
    // await idles until the overview is compiled again from the saved JSON.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shadowOf(overview).getLastLoadedUrl().contains("pictures");
      }
    });
    NewsResponse saved = new Gson().fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);
    // It is the same edition as the fresh answer, now with item 1 of the first article pointing at
    // a saved file.
    assertEquals(fresh.getDays().get(0).getDate(), saved.getDays().get(0).getDate());
    assertTrue(new File(saved.getDays().get(0).getDays_items().get(0).getItems_items().get(1).getSrc()).isFile());
    assertEquals("javascript:compileTemplate(" + new Gson().toJson(saved.getDays().get(0)) + ");",
        shadowOf(overview).getLastLoadedUrl());
  }

  @Test
  public void sameDayAnswerThatArrivesWhileLoadingIsPausedReachesMainOnResume() throws Exception {
    storeTodaysNewsAtNoon();
    // Collecting the AsyncTask runnables instead of running them lets the test decide when the
    // fetch runs.
    final List<Runnable> fetches = new ArrayList<Runnable>();
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override public void execute(Runnable fetch) {
        fetches.add(fetch);
      }
    });
    ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup().pause();
    // The first queued task is the fetch. It runs on the test thread, so its background work
    // finishes while the activity is paused.
    fetches.get(0).run();
    controller.resume();

    // MainActivity must still open with the fresh answer once the activity has resumed.
    NewsResponse fresh = (NewsResponse) nextStartedActivity().getSerializableExtra(App.KEY_NEWS);
    assertEquals(3, fresh.getDays().get(0).getDays_items().size());
  }

  /** Stores today's news and moves to a zone in which it is noon now, so that they count as today's. */
  private static NewsResponse storeTodaysNewsAtNoon() {
    // Take h as the UTC hour. The zone GMT(12−h) makes local time noon plus the current minutes:
    // at 09:40 UTC, h is 9, the zone is GMT+3 and local time is 12:40. Offsets run from GMT-11 to
    // GMT+12.
    int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
    // The date is formatted after the zone change, so it is the local today that the app's date
    // check uses.
    return storeNews(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
  }

  @Test
  public void debugSettingsAreTheOnesTheDebugPathReads() {
    // The values are changed through the screen's own preference objects, so they are written
    // under the keys, and into the store, that the app reads.
    DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
    ((EditTextPreference) debug.findPreference("news_date")).setText("01.12.2026");
    ((CheckBoxPreference) debug.findPreference("news_load")).setChecked(true);

    assertEquals("01.12.2026", App.getPref("news_date"));
    assertTrue(App.getPrefBoolean("news_load"));
    // Checking news_load alone does not make App.isDebug true here.
    assertFalse(App.isDebug());
  }

  private static void awaitError(final LoadingActivity activity) throws Exception {
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Non-empty error text marks the failure; the wait gives up after half a minute.
        return ((TextView) activity.findViewById(R.id.errorText)).length() > 0;
      }
    });
  }

  private static void assertErrorShown(LoadingActivity activity) {
    assertEquals(activity.getString(R.string.internet_error), ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
    // The progress bar is GONE once the error shows, so it takes no space.
    assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
  }

  @Test
  public void firstStartOnlineSavesTheImagesStoresTheNewsAndOpensMain() throws Exception {
    File pictures = new File(context().getCacheDir(), "pictures");
    // This folder is named like an older day's item_id. After the start only one folder may
    // remain, so the app removes the folders of other days.
    assertTrue(new File(pictures, "20000101").mkdirs());

    Robolectric.buildActivity(LoadingActivity.class).setup();
    Intent main = nextStartedActivity();

    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    NewsResponse stored = new Gson().fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);
    // Images are saved under a folder named by the day's item_id, and each file is named by its
    // item's item_id.
    String day = String.valueOf(stored.getDays().get(0).getItem_id());
    int images = 0;
    for (DayItem article : stored.getDays().get(0).getDays_items()) {
      for (Item item : article.getItems_items()) {
        if (item.getSrc() != null) {
          assertEquals(new File(new File(pictures, day), String.valueOf(item.getItem_id())).getAbsolutePath(), item.getSrc());
          byte[] header = new byte[4];
          new FileInputStream(item.getSrc()).read(header);
          // The first four bytes are the PNG signature. ISO-8859-1 maps each byte to one char, so
          // the comparison works byte for byte.
          assertEquals("\u0089PNG", new String(header, "ISO-8859-1"));
          images++;
        }
      }
    }
    // The articles.json day names four images.
    assertEquals(4, images);
    assertEquals(1, pictures.list().length);
  }
}
