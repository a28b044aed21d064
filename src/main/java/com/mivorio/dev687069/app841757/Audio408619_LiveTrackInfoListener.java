/*
 * Passes the outcome of a metadata fetch for one audio item back to its Audio408619 owner. A
 * successful load goes to handleItemLoaded along with the stored item, and some errors record the
 * address.
 */
package com.mivorio.dev687069.app841757;

final class Audio408619_LiveTrackInfoListener implements MetadataFetchTask.ItemListener
{
    final Audio408619 owner;
    final AudioItem item;

    Audio408619_LiveTrackInfoListener(final Audio408619 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        Audio408619.handleItemLoaded(this.owner, this.item, result);
    }

    @Override
    public final void onError(final String address, final int errorCode) {
        // Only error codes -3 and -1 store the address in lastBadHtml. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = address;
        }
    }
}
