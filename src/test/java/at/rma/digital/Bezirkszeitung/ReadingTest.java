/*
 * Opens MainActivity on today's stored news and drives its overview and article WebViews by
 * calling their clients as a WebView would. It covers page loads, link clicks, the share action,
 * the gallery, outside links and the JavaScript interface. Expected page contents are written as
 * the compileTemplate URL with the Gson JSON of a day or an article. Tablet cases switch layout
 * with the sw600dp qualifier.
 */
package at.rma.digital.Bezirkszeitung;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import at.rma.digital.Bezirkszeitung.rest.Day;

import com.google.gson.Gson;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The overview and article pages as MainActivity and its fragments join them; the WebViews'
 * clients are called as the WebView calls them.
 */
public class ReadingTest extends AppTest {

  private Day day;
  private MainActivity main;

  @Before
  public void openMain() {
    // Stored under App.getCurrentDate, so the news count as today's, and MainActivity, built
    // without extras, shows them from the store.
    day = storeNews(App.getCurrentDate()).getDays().get(0);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void overviewCompilesTheFirstDayOnceLoaded() {
    // Until the asset finishes loading, only the bare index page is loaded.
    assertEquals("file:///android_asset/index.html", shadowOf(overview()).getLastLoadedUrl());
    pageFinished(overview());
    assertEquals(compiled(day), shadowOf(overview()).getLastLoadedUrl());
  }

  @Test
  public void articleOpensOverTheOverviewOnAPhoneAndHomeReturns() {
    pageFinished(overview());
    // The number after '#' is an article's item_id; 102 is the second article, at index 1.
    click(overview(), "app:///article.html#102");

    // On a phone the article goes on the back stack over the hidden overview, and the up arrow
    // turns on.
    assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    assertTrue(fragment("OVERVIEW_FRAGMENT").isHidden());
    assertTrue((main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertEquals("file:///android_asset/article.html", shadowOf(article()).getLastLoadedUrl());
    pageFinished(article());
    assertEquals(compiled(day.getDays_items().get(1)), shadowOf(article()).getLastLoadedUrl());

    shadowOf(main).clickMenuItem(android.R.id.home);
    // Home pops the back stack. The pop runs when the looper idles, and only then does the
    // overview show and the up arrow go away.
    shadowOf(getMainLooper()).idle();
    assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    assertFalse(fragment("OVERVIEW_FRAGMENT").isHidden());
    assertTrue((main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void tabletShowsTheFirstArticleInThePaneAtOnceAndAnotherOnItsLink() {
    pageFinished(overview());
    // Idling lets the tablet layout put the first article into its pane without any click.
    shadowOf(getMainLooper()).idle();
    pageFinished(article());
    assertEquals(compiled(day.getDays_items().get(0)), shadowOf(article()).getLastLoadedUrl());

    click(overview(), "app:///article.html#103");
    pageFinished(article());
    assertEquals(compiled(day.getDays_items().get(2)), shadowOf(article()).getLastLoadedUrl());
    // Another link replaces the article in the pane and adds no back stack entry.
    assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void aPhoneLayoutAfterATabletLayoutOpensArticlesOverTheOverview() {
    // openMain built a tablet MainActivity. A new one in phone layout must still stack articles
    // over the overview, so no two-pane state from the tablet activity may carry over.
    RuntimeEnvironment.setQualifiers("sw320dp");
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(overview(), "app:///article.html#102");

    assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    assertTrue(fragment("OVERVIEW_FRAGMENT").isHidden());
  }

  @Test
  public void shareOffersTheArticlesShareUrl() {
    click(overview(), "app:///article.html#101");
    shadowOf(main).clickMenuItem(R.id.action_share);

    // The started activity is a chooser; the share intent itself is its EXTRA_INTENT.
    Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(main.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
    // The body is share_body followed directly by the article's shareurl.
    assertEquals(main.getString(R.string.share_body) + "https://www.bezirkszeitung.example/artikel/101",
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void galleryOpensOnTheClickedImageWithItsCaption() {
    click(overview(), "app:///article.html#101");
    // 1013 is an image item's item_id; the pager opens on that image's page, here position 2.
    GalleryActivity gallery = openGallery(1013);
    assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getCurrentItem());
    assertEquals("Die neue Brücke über den Mühlbach.", caption(gallery).getText().toString());
    shadowOf(gallery).clickMenuItem(android.R.id.home);
    // Home finishes the gallery rather than starting another screen.
    assertTrue(gallery.isFinishing());

    shadowOf(main).clickMenuItem(android.R.id.home);
    shadowOf(getMainLooper()).idle();
    click(overview(), "app:///article.html#102");
    // An image without text hides the caption view entirely.
    assertEquals(View.GONE, caption(openGallery(1023)).getVisibility());
  }

  @Test
  public void linksOpenTheImpressumOrAViewer() throws Exception {
    String impressum = "http://static.app-vendor.example/impressum.html";
    // The impressum address goes to ImpressumActivity; other web links become an ACTION_VIEW
    // intent.
    click(overview(), impressum);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(ImpressumActivity.class.getName(), intent.getComponent().getClassName());
    ImpressumActivity page = Robolectric.buildActivity(ImpressumActivity.class, intent).setup().get();
    // ImpressumActivity's WebView is the only child of the content frame.
    WebView shown = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(impressum, shadowOf(shown).getLastLoadedUrl());

    click(overview(), "https://www.example.org/");
    assertViewerOpens("https://www.example.org/");
    Object js = shadowOf(overview()).getJavascriptInterface("JsInterface");
    // getMethod finds only public methods. setAccessible is still needed, because the interface
    // object's class need not be public, and a reflective call through an inaccessible class
    // throws IllegalAccessException.
    Method openSK = js.getClass().getMethod("openSK");
    openSK.setAccessible(true);
    openSK.invoke(js);
    assertViewerOpens(main.getString(R.string.blackhat_url));
    Method openTwitter = js.getClass().getMethod("openTwitter");
    openTwitter.setAccessible(true);
    openTwitter.invoke(js);
    assertViewerOpens(main.getString(R.string.twitterWl_url));

    click(overview(), "app:///article.html#101");
    // Links in the article page open a viewer just as overview links do.
    click(article(), "https://www.example.org/more");
    assertViewerOpens("https://www.example.org/more");
  }

  private void assertViewerOpens(String url) {
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(url, intent.getDataString());
  }

  private GalleryActivity openGallery(int imageId) {
    click(article(), "app:///gallery.html#" + imageId);
    Intent intent = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
  }

  /** The caption on the gallery's current page. */
  private static TextView caption(GalleryActivity gallery) {
    ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
    // The current page is the child whose left edge lines up with the pager's scroll offset; the
    // method returns null if none does.
    for (int i = 0; i < pager.getChildCount(); i++) {
      View page = pager.getChildAt(i);
      if (page.getLeft() - pager.getScrollX() == 0) {
        return (TextView) page.findViewById(R.id.description);
      }
    }
    return null;
  }

  private Fragment fragment(String tag) {
    return main.getFragmentManager().findFragmentByTag(tag);
  }

  private WebView overview() {
    return (WebView) fragment("OVERVIEW_FRAGMENT").getView();
  }

  private WebView article() {
    return (WebView) fragment("ARTICLE_FRAGMENT").getView().findViewById(R.id.article);
  }

  private static void pageFinished(WebView webView) {
    // Reports the last loaded URL as finished, which is what makes the page compile its template.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
  }

  private static void click(WebView webView, String url) {
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    // Idling runs the fragment transactions and activity starts that the click posted.
    shadowOf(getMainLooper()).idle();
  }

  private static String compiled(Object data) {
    return "javascript:compileTemplate(" + new Gson().toJson(data) + ");";
  }
}
