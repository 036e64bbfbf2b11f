/*
 * Shows a Playlist in a RecyclerView, one platform two-line list item per track. The adapter keeps
 * a reference to the playlist and reads it again on every bind, so setPlaylist swaps the list and
 * redraws all rows. Each bind also looks up the shared audio cache map to append the track's cache
 * state to the description. Taps and context-menu creation go from the ViewHolder to the two
 * listeners given at construction, with the row's adapter position.
 */
package com.lordenia.gims.sans.net;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each track's title, in bold for the current track, over its description
 * and its state in the audio cache.
 * A tap and a long press are reported to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The argument passed as itemId is the row's adapter position, not an id of the track.
     */
    interface OnItemClickListener {
        void onPlaylistItemClick(int itemId);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null; getItemCount then reports 0, so no row is ever bound against a null playlist.
     */
    Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
                    OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also refreshes the bold current row and the
     * cache states; passing null empties the list.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is given so the row gets layout params from it, but attachToRoot is false
        // because RecyclerView attaches rows itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The style is set on every bind because holders are recycled: a row that was once bold
        // would keep its bold text if only the current row were set.
        holder.title.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The cache may be null; the status then falls back to NONE and no state is appended.
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILENAME);
        CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.url) : CacheItem.CacheStatus.NONE;
        // A downloaded file wins over the status, so a track that is QUEUED but already has a file
        // shows as downloaded; 0 means no suffix.
        int state = cache != null && cache.hasFile(item.url) ? R.string.cache_status_downloaded
                : status == CacheItem.CacheStatus.QUEUED ? R.string.cache_status_queued
                : status == CacheItem.CacheStatus.DOWNLOADING ? R.string.status_downloading : 0;
        // setText on the line above resets the description on each bind, so the suffix is never
        // appended twice to a recycled row.
        if (state != 0) {
            holder.description.append(" · " + context.getString(state));
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and that value is passed on unchanged.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; the listener fills the menu for that row.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
