/*
 * Adapts a Playlist to a RecyclerView: the row count, each row's texts and the activated mark are
 * read from the playlist at bind time. Each row's listeners report the row's adapter position to
 * the two listener interfaces the caller supplies.
 */
package com.cyrevik.samir_albashiri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: title, description (hidden when empty), and the playlist's current track
 * marked as activated. A tap selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Public, but only setPlaylist also notifies the view; after a direct assignment, rows stay as
     * they were until the next notify.
     */
    public Playlist playlist;

    /**
     * Both listeners are called without null checks, so they must be non-null once rows can be
     * tapped or long-pressed.
     */
    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list, so onBindViewHolder is never reached for it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, so a
                // reused holder reports its current row. NO_POSITION, reported while a change is
                // pending, is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        // The menu is built for the row's activity, which then gets onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The item is never null here, because rows are bound only for positions below
        // getItemCount.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // The mark is set only at bind; after the current index changes, the affected rows must be
        // notified.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // audio_playlist_row must contain TextViews with the ids row_title and
            // row_description.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
