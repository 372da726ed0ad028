/*
 * Binds a Playlist to a RecyclerView. Each row shows a track's title, in bold for the playlist's
 * current track, and a second line that shows the playback state on the current row unless
 * stopped, or else the track's description. Rows come from one layout via an anonymous RowHolder,
 * whose tap and long-press handlers pass the row's position to the two listeners given at
 * construction. setPlaylist swaps the data and redraws every row, and a null playlist shows an
 * empty list.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a track list: each track's title, with the current track in bold and its play
 * state. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * A row of a track or episode list; a tap and a long press go to the row's own handlers.
     */
    abstract static class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView detail;

        RowHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false));
            title = (TextView) itemView.findViewById(R.id.item_title);
            detail = (TextView) itemView.findViewById(R.id.item_detail);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is redrawn; without this call the RecyclerView
        // would keep showing rows of the old playlist.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Reporting zero rows for a null playlist keeps onBindViewHolder from running, since it
        // reads the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(parent) {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so a
                // holder reused for another row reports the row it now shows.
                clickListener.onTrackSelected(getAdapterPosition());
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.populateContextMenu(menu, getAdapterPosition());
            }
        };
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The state's enum name replaces the description only on the current row and only while
        // the state is not Stopped; other rows, and the current row once stopped, show the
        // description.
        holder.detail.setText(current && playlist.playbackState != AudioService.PlaybackState.Stopped
                ? playlist.playbackState.name() : item.description);
    }
}
