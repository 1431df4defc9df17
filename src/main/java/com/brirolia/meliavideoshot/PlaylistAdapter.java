/*
 * Fills a RecyclerView with one row per track of a Playlist, inflating the given row layout and
 * showing each track's title and description. Each holder gets its click and context-menu
 * listeners once, when it is created. Those listeners read the position stored on the holder at
 * bind time, so a recycled row reports the track it currently shows. Replacing the playlist
 * redraws every row, and a null playlist shows no rows.
 */
package com.brirolia.meliavideoshot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist's track list: each row, made from the given row layout, shows the
 * track's title and description. A tap reports the row's position to the ItemClickListener; a
 * long press builds the row's context menu through the ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Stays -1 until the first bind; onBindViewHolder overwrites it each time the holder is
         * reused, and both listeners read it when their event fires.
         */
        int position = -1;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row and rereads getItemCount, since nothing here tells which
        // tracks changed.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null when there is none. */
    @Override
    public Object getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so no rows are bound until setPlaylist supplies one.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; parent is
        // still passed so the layout's own layout parameters apply.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.position = position;
        AudioItem item = (AudioItem) getItem(position);
        // Blank text for a missing item clears whatever a recycled holder showed before.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
    }
}
