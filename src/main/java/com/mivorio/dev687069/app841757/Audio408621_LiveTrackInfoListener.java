/*
 * Passes the outcome of a metadata fetch for one audio item back to its Audio408621 owner. A
 * successful load goes to handleItemLoaded along with the stored item, and some errors record the
 * text.
 */
package com.mivorio.dev687069.app841757;

final class Audio408621_LiveTrackInfoListener implements MetadataFetchTask.ItemListener
{
    final Audio408621 owner;
    final AudioItem item;

    Audio408621_LiveTrackInfoListener(final Audio408621 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        Audio408621.handleItemLoaded(this.owner, this.item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 store the text in lastBadHtml. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
