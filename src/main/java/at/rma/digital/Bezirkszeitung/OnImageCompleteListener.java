package at.rma.digital.Bezirkszeitung;

import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

/**
 * Receives the response once its images are downloaded; error is true if any download failed.
 */
public interface OnImageCompleteListener {
	public void onComplete(NewsResponse newsResponse, boolean error);
}
