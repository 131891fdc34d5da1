/*
 * Shows the images of one article in a swipeable pager that opens at the image the caller
 * selected, with a dot indicator bound to the same pager; the home button closes the screen.
 */
package at.rma.digital.Bezirkszeitung;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import at.rma.digital.Bezirkszeitung.rest.DayItem;

import com.viewpagerindicator.CirclePageIndicator;

public class GalleryActivity extends Activity {

  private PagerAdapter adapter;
  private ViewPager viewPager;
  private CirclePageIndicator indicator;
  private DayItem dayItem;
  private Integer selectedId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_imagegallery);

    viewPager = (ViewPager) findViewById(R.id.pager);

    // Selected image id
    dayItem = (DayItem) getIntent().getSerializableExtra("ARTICLE");
    // Defaults to 0 when the extra is absent.
    selectedId = getIntent().getIntExtra("SELECTEDID", 0);

    adapter = new ViewPagerAdapter(getApplicationContext(), dayItem.getItems_items());
    viewPager.setAdapter(adapter);
    int item = 0;

    // The loop does not stop at a match, so the last item whose id equals selectedId wins. With no
    // match, the pager opens at page 0.
    for (int x = 0; x < dayItem.getItems_items().size(); x++) {
      if (dayItem.getItems_items().get(x).getItem_id().equals(selectedId)) {
        item = x;
      }
    }

    viewPager.setCurrentItem(item);
    indicator = (CirclePageIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(viewPager);

    getActionBar().setDisplayHomeAsUpEnabled(true);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
