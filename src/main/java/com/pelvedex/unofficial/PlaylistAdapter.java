package com.pelvedex.unofficial;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the title (bold, and the row activated, for the playlist's current track)
 * and the cache status. A tap reports onItemClick(index); a long press opens the activity's
 * context menu, which the ContextMenuListener fills for that index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    public Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private AudioCacheService cacheService;
    private PlaylistTask task;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, AudioCacheService cacheService) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        this.notifyDataSetChanged();
    }

    /**
     * Holds the running task; a task it replaces is cancelled.
     */
    public void setTask(PlaylistTask task) {
        if(this.task != null && this.task != task) {
            this.task.cancel(true);
        }

        this.task = task;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.statusView.setText(this.cacheService != null ? this.cacheService.getStatus(item.url).getText(this.context) : "");
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.item_title);
            this.statusView = (TextView)itemView.findViewById(R.id.item_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int index = this.getAdapterPosition();
            if(index != RecyclerView.NO_POSITION) {
                PlaylistAdapter.this.clickListener.onItemClick(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = this.getAdapterPosition();
            if(index != RecyclerView.NO_POSITION) {
                PlaylistAdapter.this.menuListener.onCreateContextMenu(menu, index);
            }
        }
    }
}
