/*
 * Supplies one gallery page per Item. Each page inflates gallery_item, loads the item's src as an
 * image URI with pinch zoom through PhotoViewAttacher, and shows the caption or hides it. The
 * pager identifies and removes pages by their root view, which these methods cast to
 * RelativeLayout.
 */
package at.rma.digital.Bezirkszeitung;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.rma.digital.Bezirkszeitung.rest.Item;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Overwritten for every page built, so it refers only to the most recently instantiated image.
     */
    private PhotoViewAttacher photoViewAttacher;
    private List<Item> items;

    // Constructor
    public ViewPagerAdapter(Context context, List<Item> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison is enough; the
        // cast requires the layout root to be a RelativeLayout.
        return view == ((RelativeLayout)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Declare Variables
        ImageView image;
        TextView description;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewItem = inflater.inflate(R.layout.gallery_item, container, false);

        // Locate the ImageView in gallery_item.xml
        image = (ImageView) viewItem.findViewById(R.id.image);

        description = (TextView) viewItem.findViewById(R.id.description);

        // An item without src gets a page that is never added to the container, although the view
        // is still returned to the pager.
        if (this.items.get(position).getSrc() != null) {
          image.setImageURI(Uri.parse(this.items.get(position).getSrc()));
          photoViewAttacher = new PhotoViewAttacher(image);

          // show the caption, or hide it when there is none
          if (this.items.get(position).getText() != null && !this.items.get(position).getText().isEmpty()) {
            description.setText(this.items.get(position).getText());
          } else {
            description.setVisibility(View.GONE);
          }

          container.addView(viewItem);
        }

        return viewItem;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // May return null when the item has no caption.
        return this.items.get(position).getText();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }
}
