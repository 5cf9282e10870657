/*
 * Shows each track of a Playlist as one TextView row and reports taps and long-press menus to two
 * listeners by adapter position. The playlist may be null or swapped through setPlaylist, which
 * redraws every row. The current track's row gets a ▶ prefix and bold type.
 */
package com.almerel.menyentuhqolbi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of the playlist: a tap plays the track, a long press opens its context menu.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(TextView view) {
            super(view);
            title = view;
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read its position at event time, so a
        // recycled row reports the item it now shows; that position can be
        // RecyclerView.NO_POSITION (-1) while a layout is pending.
        final ViewHolder holder = new ViewHolder((TextView) inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check here: RecyclerView binds only positions below getItemCount, which is 0
        // without a playlist.
        AudioItem item = playlist.getItem(position);
        // Falls back to the URL when the title is null or empty, so an untitled track shows its
        // file URL.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        // The highlight reflects currentIndex only at bind time; a row keeps its old look until
        // the adapter is notified of a change.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(current ? "\u25B6 " + title : title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}
