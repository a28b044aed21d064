/*
 * Metadata fetch callback for one item of the outer Audio408623. A successful load is handed, with
 * the outer object and the item, to Audio408623.handleItemLoaded; an error with a kept code is
 * stored in lastBadHtml.
 */
package com.mivorio.dev687069.app841757;

final class Audio408623_LiveTrackInfoListener implements MetadataFetchTask.ItemListener {
    final Audio408623 outer;
  	final AudioItem item;

    Audio408623_LiveTrackInfoListener(Audio408623 outer, AudioItem item) {
  		this.outer= outer;
  		this.item= item;
  	}

  	@Override
  	public final void onLoaded(LoadResult result) {
  		Audio408623.handleItemLoaded(outer, item, result);
  	}

    @Override
    public final void onError(String htmlText, int errorCode) {
        // only these two error codes keep the returned text
        if (errorCode == -3 ||
            errorCode == -1) {

            outer.lastBadHtml= htmlText;
        }
    }
}
