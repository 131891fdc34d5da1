/*
 * Holds process-wide state in static fields set up in onCreate: default shared preferences, a
 * Retrofit REST adapter over OkHttp, a Google Analytics tracker, a Picasso loader with a
 * size-capped disk cache, and later a SpringMobile client. Activities reach these through static
 * helpers, so each helper that reads one of these fields assumes onCreate has already run. commit
 * also needs initializeOewaClient, which reads the two-pane flag that MainActivity sets. Date
 * helpers treat the hours before 07:00 as still part of the previous day.
 */
package at.rma.digital.Bezirkszeitung;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.format.Time;
import android.util.Log;

import at.rma.digital.Bezirkszeitung.rest.NewsResponse;
import at.rma.digital.Bezirkszeitung.rest.RestInterface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import de.spring.mobile.SpringMobile;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class App extends MultiDexApplication {

  public static String KEY_DATA = "ARTICLE_DATA";
  public static String KEY_NEWS = "NEWS";
  /**
   * 16 * 1024 * 1024 bytes, the cap on the OkHttp disk cache behind Picasso.
   */
  private static final long MAX_CACHE = 16777216; // 16mb
  private static final String TAG = "APP";

  /**
   * Application context stored in onCreate; clearImages and initializeOewaClient read it, so they
   * cannot run before that.
   */
  private static Context context;
  private static SharedPreferences preferences;
  private static boolean isTwoPane;
  public static Picasso picasso;

  private static RestAdapter restAdapter;
  private static SpringMobile springMobile;
  private GoogleAnalytics analytics;
  private static Tracker tracker;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override public void onCreate() {
    super.onCreate();
    context = getApplicationContext();

    // Must be assigned before any call to getPref, setPref or the listener helpers, all of which
    // dereference this static field.
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // notifications
    FirebaseMessaging.getInstance().subscribeToTopic("allDevices");
    getFirebaseToken();
    // Builds the adapter that getRestAdapter hands out; calling initRestAdapter again later
    // replaces it for subsequent getRestAdapter calls.
    initRestAdapter();

    // initialize the GoogleAnalytics tracker
    analytics = GoogleAnalytics.getInstance(getApplicationContext());
    tracker = analytics.newTracker(R.xml.tracker);

    // A single public static instance, so every caller reading App.picasso uses the same disk
    // cache capped at MAX_CACHE.
    picasso = new Picasso.Builder(context)
        .downloader(new OkHttpDownloader(context, MAX_CACHE))
        .build();
  }

  public static void initRestAdapter() {
    OkHttpClient httpClient = new OkHttpClient();
    // Five-minute read and connect timeouts, so a stalled request waits that long before the call
    // fails.
    httpClient.setReadTimeout(5, TimeUnit.MINUTES);
    httpClient.setConnectTimeout(5, TimeUnit.MINUTES);

    restAdapter = new RestAdapter.Builder()
      .setClient(new OkClient(httpClient))
      .setLogLevel(RestAdapter.LogLevel.NONE)
      .setEndpoint(System.getProperty("news.endpoint", "https://api.newsbackend.example/api.php"))
      .build();
  }

  public static boolean isDebug() {
    // build flavour compared against the debug flavour
    return "prod".equals("dev");
  }

  public static RestInterface getRestAdapter() {
    // Creates a new Retrofit proxy on each call and throws NullPointerException if initRestAdapter
    // has not run.
    return restAdapter.create(RestInterface.class);
  }

  public static boolean isTwoPane() {
    return isTwoPane;
  }

  public static void setTwoPane(boolean twoPane) {
    isTwoPane = twoPane;
  }

  public static String getCurrentDate() {
    // Uses wall-clock time in Europe/Vienna regardless of the device's own time zone.
    Time t = new Time("Europe/Vienna");
    t.setToNow();
    String dateString;

    // before the invalid period is over set the data to the last valid day.
    if (t.hour < 7) {
      // Before 07:00 the previous day is reported: at 06:30 on the 1st of March, monthDay becomes
      // 0 and normalize(true) rolls it back to the last day of February, which is then printed as
      // dd.mm.yyyy.
      t.monthDay--;
      t.normalize(true);
      dateString = t.format("%d.%m.%Y");
    } else {
      dateString = t.format("%d.%m.%Y");
    }
    return dateString;
  }

  public static String getPref(String key) {
    // fall back to the current date when no news date is stored
    if (key.equals("news_date") && preferences.getString(key, "").isEmpty()) {
      return getCurrentDate();
    }
    // Any other key that was never stored yields null.
    return preferences.getString(key, null);
  }

  public static boolean getPrefBoolean(String key) {
    return preferences.getBoolean(key, false);
  }

  public static void setPref(String key, String value) {
    // commit() writes synchronously on the calling thread before returning.
    preferences.edit().putString(key, value).commit();
  }

  public static void clearPref() {
    // Only the article data entry is removed; all other preferences stay.
    preferences.edit().remove(KEY_DATA).commit();
  }

  /**
   * Deletes everything under cacheDir/pictures except the entry named item_id. Subdirectories are
   * emptied one level deep first, because File.delete fails on a non-empty directory. If the
   * pictures folder is missing, listFiles returns null and nothing happens.
   */
  public static void clearImages(String item_id) {
    File tmpDir = new File(context.getCacheDir() + "/pictures");
    File[] files = tmpDir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (!f.getName().equals(item_id) && f.isDirectory()) {
          for (File contained : f.listFiles()) {
            contained.delete();
          }
          f.delete();
        } else if (!f.getName().equals(item_id)) {
          f.delete();
        }
      }
    }
  }

  public static void registerPreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    preferences.registerOnSharedPreferenceChangeListener(listener);
  }

  public static void unregisterPreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    preferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  public static boolean isOnline(Context mContext) {
    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns false when there is no active network, because getActiveNetworkInfo then returns
    // null; otherwise it reports whether that network is connected.
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
  }

  public static boolean isEmptyResponse(NewsResponse newsResponse) {
    if (newsResponse == null) {
      return true;
    }

    if (newsResponse.getDays() == null || newsResponse.getDays().isEmpty()) {
      return true;
    }

    // Only the first day is inspected, so a response whose first day has no items counts as empty
    // even if later days have some.
    return newsResponse.getDays().get(0).getDays_items() == null
        || newsResponse.getDays().get(0).getDays_items().isEmpty();
  }

  public static void gaSendEvent(String category, String action, String label) {
    // Needs the tracker created in onCreate.
    tracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .build());
  }

  /**
   * Both dates are split into fields in the device's default time zone. Example: local at 08:15 on
   * the 10th and remote at 06:40 on the 11th of the same month gives 10 < 11, 8 > 7 and 6 < 7, so
   * the result is true. A local time of 07:30 fails that branch, because it needs localHour above
   * 7. Dates in different months always give false.
   */
  public static boolean checkCurrentDate(Date local, Date remote) {
    Calendar instance = Calendar.getInstance();
    instance.setTime(local);
    int localDay = instance.get(Calendar.DAY_OF_MONTH);
    int localMonth = instance.get(Calendar.MONTH);
    int localYear = instance.get(Calendar.YEAR);
    int localHour = instance.get(Calendar.HOUR_OF_DAY);

    instance.setTime(remote);
    int recentDay = instance.get(Calendar.DAY_OF_MONTH);
    int recentHour = instance.get(Calendar.HOUR_OF_DAY);
    int recentMonth = instance.get(Calendar.MONTH);
    int recentYear = instance.get(Calendar.YEAR);

    // True only for the same month and year, and either the same day with both times at or after
    // 07:00, or an earlier local day with local after 07:00 and remote before 07:00.
    return localMonth == recentMonth && localYear == recentYear && ( (localDay == recentDay && localHour >= 7 && recentHour >= 7) || (localDay < recentDay && localHour > 7 && recentHour < 7) );
  }

  public static void initializeOewaClient() {
    if (springMobile == null) {
      // The tablet or phone site identifier is chosen from isTwoPane, so this must run after
      // setTwoPane. Once created, the client is kept even if the flag changes later.
      if (isTwoPane) {
        springMobile = new SpringMobile(context.getResources().getString(R.string.siteIdentifier_Tablet), context.getResources().getString(R.string.applicationName), context);
      } else {
        springMobile = new SpringMobile(context.getResources().getString(R.string.siteIdentifier_Phone), context.getResources().getString(R.string.applicationName), context);
      }
    }

  }

  public static void commit(Map<String, Object> params) {
    // Throws NullPointerException unless initializeOewaClient has run first.
    springMobile.commit(params);
  }

  public void getFirebaseToken() {
    // getToken may return null while registration is still in progress, so the token is only
    // logged when present.
    String token = FirebaseInstanceId.getInstance().getToken();
    if(token != null) {
      Log.d("Firebase token", token);
    }
  }
}
