package at.rma.digital.Bezirkszeitung;

import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

/**
 * Receives the response with a download flag whose meaning the caller sets.
 */
public interface OnImageCompleteListener {
	public void onComplete(NewsResponse newsResponse, boolean download);
}
