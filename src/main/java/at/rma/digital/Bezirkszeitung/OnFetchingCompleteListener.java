package at.rma.digital.Bezirkszeitung;

import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

/**
 * Callback for the news providers, notified when fetching has completed or failed.
 */
public interface OnFetchingCompleteListener {
	public void onComplete(NewsResponse newsResponse);
	/**
	 * Completion without a response; implementers must handle both completion forms.
	 */
	public void onComplete();
	public void onError(String message);
}
