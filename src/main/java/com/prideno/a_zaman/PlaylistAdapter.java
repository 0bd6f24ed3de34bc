/*
 * Feeds a Playlist into RecyclerView rows and forwards taps and long presses to the screen. Every
 * read goes through getItem and getItemCount, which treat a null playlist as empty. Binding
 * combines the playlist's own player state with the registered cache map, looked up by name on
 * each bind. The RowHolder turns clicks and context-menu requests into adapter positions. It
 * passes the click on, and for a menu it lets the screen add its items before addTrackActions adds
 * the track's actions.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's RecyclerView: one row per track, made from the row layout the
 * screen names, with the track's title in R.id.row_title and, in R.id.row_state, the player state
 * for the current track, else the track's state in the registered cache map (DOWNLOADED only while
 * the map marks the track downloaded). A tap goes to the
 * screen's TrackClickListener. A long press opens the row's context menu: the screen's
 * TrackMenuListener builds it, then the cache and playback actions (groups 11 to 19, the track
 * index as item id) that apply to the track are added.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Gets the adapter position of the tapped row.
     */
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Called before the adapter adds its own track actions, so the screen's items come first in
     * the menu.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null or replaced at any time through setPlaylist; every reader guards against null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds every row, since the whole list may differ in size and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the index, null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; true would throw when it
        // tries.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The map is fetched on every bind; when none is registered under this name, every row
        // falls back to NONE.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem.CacheState cached = cache != null && item != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // The map's player states (PLAYING, STREAMING, STOPPED, PAUSED) are only shown by the
        // playing row, from the playlist's own player state.
        if (cached == CacheItem.CacheState.DOWNLOADED && !cache.isDownloaded(item.uri)
                || cached.compareTo(CacheItem.CacheState.PLAYING) >= 0)
            cached = CacheItem.CacheState.NONE;
        holder.title.setText(item != null ? item.title : "");
        // Example: the current row while paused shows the player state's name, such as "Paused";
        // any other row whose map entry is DOWNLOADED shows "DOWNLOADED"; NONE shows nothing.
        holder.state.setText(playlist.isCurrentIndex(position) && playlist.playerState != null ?
                playlist.playerState.name() : cached != CacheItem.CacheState.NONE ? cached.name() : "");
    }

    /**
     * Download actions for a track that can be cached; pause, resume, stop and restart for the
     * current track while it is playing or paused; play for any other.
     */
    private void addTrackActions(ContextMenu menu, int index) {
        // An index with no track, such as a stale position, adds no actions.
        AudioItem item = getItem(index);

        if (item == null)
            return;

        // Only the current row sees the player state; every other row gets null and so the play
        // action.
        AudioService.PlayerState state = playlist.isCurrentIndex(index) ? playlist.playerState : null;
        // A live stream is never cacheable, even when it is downloadable.
        boolean cacheable = item.isDownloadable() && !item.trackType.isLiveStream();

        if (cacheable) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_stop_download);
        }

        // Example: the current, cacheable, paused track gets groups 11, 12, 13, 15, 17, 18 and 19;
        // a non-current live stream gets only 14.
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlayerState.Paused) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }

        // Stop applies only to the current row; restart also applies to any cacheable track.
        boolean active = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused;
        if (active)
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        if (active || cacheable)
            menu.add(18, index, 0, R.string.audio_context_menu_restart);

        if (cacheable)
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while the row is being laid out again,
            // and the listener gets that value unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            addTrackActions(menu, getAdapterPosition());
        }
    }
}
