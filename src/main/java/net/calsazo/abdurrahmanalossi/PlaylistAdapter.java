/*
 * Adapter that rebuilds every row from the mutable playlist and cacheSource fields; both setters
 * call notifyDataSetChanged so all visible rows bind again. Click and context-menu listeners are
 * attached once per created row and look up the row's position only when the event fires, so they
 * stay correct after rows are recycled.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each AudioItem's title and, where a CacheSource is set, its cache
 * status. The current track's row is activated and its title bold. A tap goes to the
 * ItemClickListener, a long press builds the row's context menu through the ItemContextListener;
 * both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /** Told which row was tapped. */
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    /** Fills the context menu of the row that was long-pressed. */
    public interface ItemContextListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then act as if the list were empty.
     */
    private Playlist playlist;
    /**
     * Stays null with the rowLayoutId constructor, so those rows never show a cache status unless
     * setCacheSource is called.
     */
    private CacheSource cacheSource;

    /**
     * @param rowLayoutId a row layout with the ids row_title and row_status
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Rows of R.layout.audio_list_row_audio314651 that show the cache status from cacheSource.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, CacheSource cacheSource)
    {
        // Delegating first sets every shared field; only cacheSource is added afterwards.
        this(context, clickListener, contextListener, playlist, R.layout.audio_list_row_audio314651);
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in both length and current index.
        notifyDataSetChanged();
    }

    /**
     * @param cacheSource null hides the cache status
     */
    public void setCacheSource(CacheSource cacheSource)
    {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /**
     * @return the playlist's item at position, or null without a playlist
     */
    public AudioItem getItem(int position)
    {
        return((playlist != null) ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        return((playlist != null) ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reading the position at tap time, not bind time, keeps it right after rows move.
                // It is NO_POSITION while the holder has no valid adapter position, for example
                // after notifyDataSetChanged and before the next layout, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if ((clickListener != null) && (position != RecyclerView.NO_POSITION))
                    clickListener.onItemClick(position);
            }
        });
        // A view with this listener shows its context menu on a long press.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Same rule as the click listener: no menu items are added while the row's
                // position is unknown.
                int position = holder.getAdapterPosition();
                if ((contextListener != null) && (position != RecyclerView.NO_POSITION))
                    contextListener.onCreateItemContextMenu(menu, position);
            }
        });
        return(holder);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // One flag drives both the activated state and the bold title, so the two always agree; a
        // recycled row is reset to false here.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.title != null)
        {
            // Setting null for a missing item clears any title left by the row's previous use.
            holder.title.setText((item != null) ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.status != null)
        {
            // Without a cacheSource or an item, the status is NONE and the view is hidden. A null
            // from getStatus is hidden the same way, so only a real status such as a cached track
            // shows text.
            CacheItem.CacheStatus status = ((cacheSource != null) && (item != null)) ? cacheSource.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
            if ((status == null) || (status == CacheItem.CacheStatus.NONE))
                holder.status.setVisibility(View.GONE);
            else
            {
                holder.status.setText(status.getDisplayText(context));
                holder.status.setVisibility(View.VISIBLE);
            }
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            // findViewById returns null when the layout lacks the id, which is why
            // onBindViewHolder checks each view before using it.
            title = (TextView)row.findViewById(R.id.row_title);
            status = (TextView)row.findViewById(R.id.row_status);
        }
    }
}
