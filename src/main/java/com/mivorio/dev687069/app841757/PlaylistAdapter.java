/*
 * Turns a Playlist into RecyclerView rows without keeping a copy of its data, so every bind reads
 * the title, current index, playerState and cache entry afresh. A row only changes on screen when
 * it is bound again, which setPlaylist or the RecyclerView's own notify calls cause. Each
 * RowHolder registers itself for clicks and context menus and hands the row's adapter position,
 * used as the track index, to the screen's two listeners.
 */
package com.mivorio.dev687069.app841757;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title, on the current track whether the player
 * plays or pauses it (the playlist's playerState, which AudioService keeps for the playlist it
 * holds), and whether the track is downloaded, downloading or queued in the offline cache. A
 * tap on a row and a row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnPlaylistItemClickListener {
        void onPlaylistItemClick(int trackIndex);
    }

    public interface OnPlaylistItemMenuListener {
        void onCreatePlaylistItemMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnPlaylistItemClickListener clickListener;
    private final OnPlaylistItemMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null. getItemCount then returns 0, so RecyclerView never calls onBindViewHolder,
     * which dereferences the playlist without a check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnPlaylistItemClickListener clickListener,
            OnPlaylistItemMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size, tracks and current
        // index.
        notifyDataSetChanged();
    }

    /** The track of the row, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the track's uri when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // 0 means no playback label. Stopped and any other state fall to default and keep it.
        int state = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    state = R.string.track_playing;
                    break;
                case Paused:
                    state = R.string.track_paused;
                    break;
                default:
                    break;
            }
        }
        // The playback label comes first, then the cache label after a middle dot. A paused,
        // queued track shows both. With neither, the text stays empty and the view is hidden
        // below.
        String text = state != 0 ? holder.state.getResources().getString(state) : "";
        int cache = cacheState(item.uri);
        if (cache != 0) {
            text += (text.length() > 0 ? " · " : "") + holder.state.getResources().getString(cache);
        }
        holder.state.setText(text);
        // GONE, not INVISIBLE, so a row with no label takes no space for it.
        holder.state.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The track's entry in the offline cache as the row shows it, 0 for none. */
    private static int cacheState(String uri) {
        // Looked up on every bind, so the row shows the cache as it is at that moment.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        CacheItem entry = cache != null ? cache.getItem(uri) : CacheItem.empty();
        // Checked before status, so a downloaded track never shows downloading or queued.
        if (entry.downloaded) {
            return R.string.track_downloaded;
        }
        switch (entry.status) {
            case DOWNLOADING:
                return R.string.status_downloading;
            case QUEUED:
                return R.string.track_queued;
            default:
                return 0;
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            state = (TextView) row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the row is being
            // removed. The listener receives it as it is.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreatePlaylistItemMenu(menu, getAdapterPosition());
        }
    }
}
