/*
 * Shows each track of a Playlist as a row in a RecyclerView and routes taps and long presses to
 * the two listener interfaces by row position. Rows read the playlist live through getTrack, so
 * setPlaylist and setCacheSource redraw every row with notifyDataSetChanged. Changes made to the
 * same playlist object elsewhere show only after some notify call. The status column prefers the
 * player's state for the current track and otherwise asks the CacheSource about the row's url.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: title, date, and the playback state of the current track or else the
 * cache state of the row's track. A tap opens the track, a long press its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackNum);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackNum);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;
    /**
     * May be null; rows then show only player states.
     */
    private CacheSource cacheSource;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full redraw, because the new playlist may differ in length and order from the old one.
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public Object getItem(int position) {
        // Null both when there is no playlist and when the position is out of range.
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Binding happens only for positions below getItemCount, which is 0 without a playlist, so
        // playlist and item are present here.
        AudioItem item = playlist.getTrack(position);
        holder.title.setText(item.title);
        Date date = DateParser.parse(item.date);
        // A date that DateParser can't read is shown as its raw text instead of being hidden.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : item.date);
        holder.status.setText(getStateLabel(position, item));
    }

    private String getStateLabel(int position, AudioItem item) {
        // The current row shows the player's state first. Stopped, and any other state, falls
        // through to the cache state, so a stopped current track still shows, for example,
        // Downloaded.
        if (playlist.isCurrent(position)) {
            switch (playlist.playerState) {
                case Playing:
                    return CacheItem.CacheState.PLAYING.getLabel(context);
                case Paused:
                    return CacheItem.CacheState.PAUSED.getLabel(context);
                case Preparing:
                    // Preparing shows as buffering, because a stream has no cache label for that
                    // step.
                    return context.getString(R.string.buffering);
                default:
                    break;
            }
        }
        if (cacheSource != null) {
            CacheItem.CacheState state = cacheSource.getState(item.url);
            // Only these five states get a label. Other cache states, such as PLAYING or PAUSED on
            // a row that is not current, show a blank.
            if (state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.ERROR
                    || state == CacheItem.CacheState.CANCELLED) {
                return state.getLabel(context);
            }
        }
        // Also the result when there is no CacheSource.
        return "";
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            date = itemView.findViewById(R.id.date_text);
            status = itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while the row is being removed or the data has changed
            // before the next layout, and such a tap is dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Passes the position live from the adapter, not the one from binding, so rows
                // moved since then still report the right track.
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
