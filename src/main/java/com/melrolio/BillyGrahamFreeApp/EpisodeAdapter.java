/*
 * Binds each position of the current playlist to a row holder: the title, in bold for the current
 * track, and a detail line joined from the parsed publication date, the duration and, while a
 * cache is set, the cache status label. Taps and long presses go back to the screen as the row's
 * adapter position. Swapping the playlist or the cache redraws every row, because either can
 * change any row's text.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

/**
 * The rows of an episode list: each episode's title, then its date, its duration and, while the
 * audio cache is bound, its download state. The current episode is in bold.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** A screen that shows a playlist with this adapter's rows. */
    public interface AdapterPlaylistListener {
    }

    /** A screen that shows the audio cache's state in this adapter's rows. */
    public interface AdapterCacheListener {
    }

    private final Context context;
    private final ListItemCallbacks.ItemClickListener clickListener;
    private final ListItemCallbacks.ContextMenuCreator menuCreator;
    /**
     * Null until a playlist is set; then the list has no rows and getItemAt gives null.
     */
    private Playlist playlist;
    private AudioCacheService cache;

    public EpisodeAdapter(Context context, ListItemCallbacks.ItemClickListener clickListener,
                          ListItemCallbacks.ContextMenuCreator menuCreator, Playlist playlist,
                          AudioCacheService cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are redrawn because the new list may differ from the old one in length and
        // order.
        notifyDataSetChanged();
    }

    /** Null hides the download states. */
    public void setCacheApi(AudioCacheService cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    public Object getItemAt(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public PlaylistAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder reads getAdapterPosition at the moment of the tap rather than the position it
        // was bound at, so a row that has moved since binding reports where it is now.
        return new PlaylistAdapter.RowHolder(parent) {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(getAdapterPosition());
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuCreator.createContextMenu(menu, getAdapterPosition());
            }
        };
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // isCurrent is false for every row while the current index is -1, so then no title is
        // bold.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        StringBuilder detail = new StringBuilder();
        Date date = DateParser.parse(item.pubDate);
        if (date != null) {
            detail.append(DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE));
        }
        if (item.durationSeconds > 0) {
            // The separator goes in only after something already written: an episode with no
            // parsable date and 3723 seconds shows "1:02:03", and one with both shows the date, "
            // · ", then "1:02:03".
            detail.append(detail.length() > 0 ? " · " : "").append(DisplayFormat.formatDuration(item.durationSeconds));
        }
        // NONE adds nothing, so an episode the cache has never seen shows only its date and
        // duration.
        if (cache != null && cache.getStatus(item.uri) != CacheItem.CacheStatus.NONE) {
            detail.append(detail.length() > 0 ? " · " : "").append(cache.getStatus(item.uri).getLabel(context));
        }
        holder.detail.setText(detail);
    }
}
