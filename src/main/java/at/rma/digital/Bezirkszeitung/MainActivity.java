/*
 * Shows the news list in an OverviewFragment and a selected DayItem in an ArticleFragment. The
 * presence of the article container decides whether the layout is two-pane; that flag is stored in
 * App, which uses it to choose the measurement client. In two-pane mode the article sits beside
 * the overview and is updated in place. In single-pane mode the article replaces the hidden
 * overview in the same container through a back-stack transaction, which the home button pops.
 */
package at.rma.digital.Bezirkszeitung;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.rma.digital.Bezirkszeitung.fragments.ArticleFragment;
import at.rma.digital.Bezirkszeitung.fragments.CallbackInterface;
import at.rma.digital.Bezirkszeitung.fragments.OverviewFragment;
import at.rma.digital.Bezirkszeitung.rest.DayItem;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

import com.facebook.AppEventsLogger;

public class MainActivity extends Activity implements CallbackInterface {
	private static final String TAG_ARTICLE_FRAGMENT = "ARTICLE_FRAGMENT";
  private static final String TAG_OVERVIEW_FRAGMENT = "OVERVIEW_FRAGMENT";

  private ArticleFragment articleFragment;
	private OverviewFragment overviewFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

  @Override protected void onResume() {
    super.onResume();
    // Facebook app-event logging is switched on and off with the activity's resumed lifetime.
    AppEventsLogger.activateApp(this);
  }

  @Override protected void onPause() {
    super.onPause();
    AppEventsLogger.deactivateApp(this);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only a layout that contains the article container counts as two-pane. This must come
		// before initializeOewaClient, which reads the flag.
		App.setTwoPane(findViewById(R.id.article) != null);

    App.initializeOewaClient();

		fragmentManager = getFragmentManager();

    // try to get the fragments via their tag names
    overviewFragment = (OverviewFragment) fragmentManager.findFragmentByTag(TAG_OVERVIEW_FRAGMENT);
    // After a configuration change the fragment manager has already restored both fragments, so
    // the tag lookup reuses them instead of adding duplicates.
    articleFragment = (ArticleFragment) fragmentManager.findFragmentByTag(TAG_ARTICLE_FRAGMENT);

    // if the overview fragment is not initialized, this means if we come from another activity
    if (overviewFragment == null) {
      // try to retrieve the data that was provided by previous activity
      NewsResponse remoteNewsResponse = (NewsResponse) getIntent().getSerializableExtra(App.KEY_NEWS);

      // The extra may be absent, in which case a null response is passed to getInstance.
      overviewFragment = OverviewFragment.getInstance(remoteNewsResponse);
      fragmentManager.beginTransaction().add(R.id.overview, overviewFragment, TAG_OVERVIEW_FRAGMENT).commit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);

    // remove share option in main activity
    menu.removeItem(R.id.action_share);
    // The debug item stays only when App.isDebug() returns true.
    if (!App.isDebug()) {
      menu.removeItem(R.id.action_debug);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handle item selection
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Pops the transaction that put the article over the overview in single-pane mode; with an
      // empty back stack it does nothing.
      fragmentManager.popBackStack();
    } else if (id == R.id.action_debug) {
      Intent settings = new Intent(this, DebugActivity.class);
      startActivity(settings);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void articleSelected(DayItem item) {
    // When no fragment exists yet, this call only creates one; in two-pane mode it is also added
    // with the article as its argument. Once this call or initializeArticleFragment has set the
    // field, later selections take the else branch.
    if (articleFragment == null) {
			articleFragment = new ArticleFragment();
			if(App.isTwoPane()) {
        Bundle args = new Bundle();
        args.putSerializable("ARTICLE", item);
        articleFragment.setArguments(args);
				// commitAllowingStateLoss lets the add go through even after the activity state
				// has been saved, but the transaction is lost if the activity is then recreated.
				fragmentManager.beginTransaction().add(R.id.article, articleFragment, TAG_ARTICLE_FRAGMENT).commitAllowingStateLoss();
			}
		} else {
			if(App.isTwoPane()) {
        articleFragment.displayArticle(item);
			} else {
        // reuse the existing arguments bundle if there is one
        if (articleFragment.getArguments() != null) {
          articleFragment.getArguments().putSerializable("ARTICLE", item);
        } else {
          Bundle bundle = new Bundle();
          bundle.putSerializable("ARTICLE", item);
          articleFragment.setArguments(bundle);
        }

        fragmentTransaction = fragmentManager.beginTransaction();
				// The overview is hidden rather than removed, so popping the back-stack entry
				// shows it again with its view state intact.
				fragmentTransaction.hide(overviewFragment);
				fragmentTransaction.add(R.id.overview, articleFragment, TAG_ARTICLE_FRAGMENT);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
  }

  @Override public void initializeArticleFragment() {
    if (articleFragment == null) {
      articleFragment = new ArticleFragment();
    }
  }
}
