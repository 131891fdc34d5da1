/*
 * Callbacks a host activity implements so OverviewFragment can report a chosen article and set up
 * the article view.
 */
package at.rma.digital.Bezirkszeitung.fragments;

import at.rma.digital.Bezirkszeitung.rest.DayItem;

public interface CallbackInterface {

    public void articleSelected(DayItem dayItem);

    public void initializeArticleFragment();
}
