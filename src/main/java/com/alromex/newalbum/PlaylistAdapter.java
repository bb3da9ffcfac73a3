/*
 * Binds each track of a Playlist to a row inflated from audio_list_row, reading the title, the
 * description and the current-track state from the playlist on every bind. setPlaylist swaps the
 * whole list and rebinds every row, and while no playlist is set the list has no rows. Each
 * ViewHolder registers itself on its row and passes taps and context menus, with the row's adapter
 * position, to whichever listener is not null.
 */
package com.alromex.newalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the playing or paused marker on the current track.
 * A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * May be null, which getItemCount treats as an empty list, so binding never runs while it is
     * null. Replace it through setPlaylist so the view is told.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ throughout in length and order, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A missing item clears both texts, so a recycled row never keeps the text of the track it
        // showed before.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        boolean current = playlist.isCurrentIndex(position);
        // Set in both cases because rows are reused: a row that was bold for the current track
        // must turn normal again.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 is no drawable and clears the marker. For the current track, Paused gives the pause
        // icon, Stopped gives none and any other state the play icon; other tracks get none.
        int marker = 0;
        if (current && playlist.state == AudioService.PlaybackState.Paused) {
            marker = R.drawable.ic_pause_black_24dp;
        } else if (current && playlist.state != AudioService.PlaybackState.Stopped) {
            marker = R.drawable.ic_play_arrow_black_24dp;
        }
        holder.state.setImageResource(marker);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            state = row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (selectListener != null) {
                // May be RecyclerView.NO_POSITION (-1) while the row is being removed; it is
                // passed on as is.
                selectListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
