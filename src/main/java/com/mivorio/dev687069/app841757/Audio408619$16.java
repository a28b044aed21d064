package com.mivorio.dev687069.app841757;

final class Audio408619$16 implements MetadataFetchTask.ItemListener
{
    final Audio408619 owner;
    final AudioItem item;

    Audio408619$16(final Audio408619 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        // Only error codes -3 and -1 record the HTML on the owner. Every other code is dropped
        // silently.
        Audio408619.access$3300(this.owner, this.item, result);
    }

    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
