/*
 * Each bound row shows the item's title and description. The row at the playlist's current index,
 * while playback isn't Stopped, also shows a state line; other rows hide it. Context entries
 * depend on the item's type, its entry in AudioCacheMap.shared() and the playlist's state, so
 * while that map is EMPTY an item gets only playback entries.
 */
package com.prineRo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist as rows of the layout it gives (views audio_title, audio_description and
 * audio_status). A tap plays the row; a long press opens the row's context menu: the screen's
 * entries, then the download and playback entries (groups 11 to 19, the row's index as item id)
 * that the row's cache and playback state allows.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * playlist may be null, in which case getItemCount reports no rows and binding never runs.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so every state line is redrawn.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A result of 0 means no state line, and GONE hides the view so it takes no space.
        int state = rowState(position);
        holder.status.setText(state != 0 ? context.getString(state) : "");
        holder.status.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isPlayingRow(int position) {
        // Being the current index is not enough; after a stop, the current row shows as an
        // ordinary row.
        return playlist.isCurrentIndex(position) && playlist.state != AudioService.State.Stopped;
    }

    /** What the row shows under its description: its playback state while it is the track playing. */
    private int rowState(int position) {
        if (!isPlayingRow(position))
            return 0;
        // Any state other than Preparing or Paused, once not Stopped, shows as playing.
        switch (playlist.state) {
        case Preparing:
            return R.string.audio_row_preparing;
        case Paused:
            return R.string.audio_row_paused;
        default:
            return R.string.audio_row_playing;
        }
    }

    private void addEntries(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);
        CacheItem cacheItem = AudioCacheMap.shared().getItem(item.url);
        // QUEUED counts as downloading, so a queued item offers cancel rather than download.
        boolean downloading = cacheItem.state == CacheItem.Status.QUEUED || cacheItem.state == CacheItem.Status.DOWNLOADING;
        // An asset or a live stream never gets download entries, and neither does an item already
        // cached or downloading.
        if (item.isRemote() && !item.type.isLiveStream() && !cacheItem.cached && !downloading) {
            // The group id names the action and the item id carries the row index, so a selection
            // handler can read both from the MenuItem.
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        boolean current = isPlayingRow(index);
        // Example: the current row while Paused gets 15, 17 and 18. A non-current remote file with
        // no cached file, no download under way and size 0 gets 11, 12 and 14.
        if (!current)
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        else if (playlist.state == AudioService.State.Paused)
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        else
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        if (current)
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        // A size above 0 lets a row that isn't playing reset its position too.
        if (current || cacheItem.size > 0)
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        if (cacheItem.cached)
            menu.add(19, index, 0, R.string.audio_context_menu_delete_file);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_title);
            description = (TextView) row.findViewById(R.id.audio_description);
            status = (TextView) row.findViewById(R.id.audio_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's current place in the list, which may differ from the
            // position it was bound at.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // NO_POSITION means the row is being removed or is waiting for layout, and in that
            // case no entries are added.
            if (index == RecyclerView.NO_POSITION) return;
            contextMenuListener.onCreateItemContextMenu(menu, index);
            addEntries(menu, index);
        }
    }
}
