/*
 * Forwards a metadata fetch result for one AudioItem to its owning Audio408617. Error codes -3 and
 * -1 store the caption in loadErrorMessage, other codes are dropped, and loaded results go to
 * handleItemLoaded together with the item.
 */
package com.mivorio.dev687069.app841757;

final class Audio408617_LiveTrackInfoListener implements MetadataFetchTask.ItemListener {

    Audio408617_LiveTrackInfoListener(Audio408617 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onError(String caption, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.loadErrorMessage = caption;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio408617.handleItemLoaded(owner, item, result);
    }

    final Audio408617 owner;
    final AudioItem item;
}
