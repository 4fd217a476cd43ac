/*
 * Adapts a Playlist to RecyclerView rows built from the rowLayout given to the constructor.
 * onCreateViewHolder inflates a row and wires tap and long press to the two listeners. Both
 * listeners receive the holder's position at the moment of the event. onBindViewHolder fills the
 * texts, marks the playlist's current row as activated and asks stateText for the status text.
 * stateText uses the playlist's playerState for the current row, or else the shared audio cache.
 * setPlaylist swaps the data source at any time, and a null playlist shows as an empty list.
 */
package com.bravenix.india.momohabbatein;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and state (the current track's playback state, or
 * whether a downloadable track is saved). A tap goes to the click listener and a long press opens
 * the row's context menu, which the context-menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) when
     * the row is no longer bound to an item.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * It may be null; getItem and getItemCount then give null and 0 rather than calling into it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since no per-item change is computed for the new playlist.
        notifyDataSetChanged();
    }

    /** The item at a displayed position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getItemCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is made, so a
                // recycled holder reports the row it shows now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Reading the position at menu time keeps the menu tied to the row currently under
                // the finger.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item returns before any view is touched, so the row keeps its earlier texts and
        // activated state.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Activated is written on every bind, true or false, so a recycled row cannot carry the
        // current-row mark to another position.
        holder.itemView.setActivated(current);
        // The state text is also always written; the empty string from stateText clears a label
        // left by a previous binding.
        holder.state.setText(stateText(item, current));
    }

    private String stateText(AudioItem item, boolean current) {
        if (current) {
            // Only Playing, Paused and Preparing have texts; any other player state falls through,
            // so a current row can still show the cache state.
            switch (playlist.playerState) {
                case Playing:
                    return context.getString(R.string.row_state_playing);
                case Paused:
                    return context.getString(R.string.row_state_paused);
                case Preparing:
                    return context.getString(R.string.row_state_preparing);
                default:
                    break;
            }
        }
        // With no cache from getCache, downloadable rows show no state at all.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        if (cache != null && item.isDownloadable()) {
            // Cached is checked first, so a finished download reads as cached whatever state the
            // cache holds for it. For example, a queued item shows row_state_downloading, and a
            // downloadable item the cache does not know shows "".
            if (cache.isCached(item.uri)) {
                return context.getString(R.string.row_state_cached);
            }
            CacheItem.State state = cache.getState(item.uri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                return context.getString(R.string.row_state_downloading);
            }
        }
        return "";
    }
}
