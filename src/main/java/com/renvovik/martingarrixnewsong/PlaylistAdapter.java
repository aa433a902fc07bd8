/*
 * Shows each track of a Playlist as a RecyclerView row and passes taps and long presses to the two
 * listeners by adapter position. Binding reads the item and its current-track flag straight from
 * the Playlist, so the owner must notify the adapter after changing the current index. setPlaylist
 * swaps the list and rebinds every row.
 */
package com.renvovik.martingarrixnewsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title and description, the current track marked in the accent colour.
 * A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface PlaylistItemListener
	{
		void onItemClick(int position);
	}

	public interface PlaylistContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	public Playlist playlist;
	private final Context context;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
						   PlaylistContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.context = context;
		this.itemListener = itemListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows no rows, so onBindViewHolder is not reached with a null playlist.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// isCurrentIndex is false for any index out of range, so at most one row is styled as
		// current.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.title.setTextColor(current ? ThemeUtils.resolveColor(context, R.attr.colorAccent)
				: ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary));
		// The activated state mirrors the bold, accented title on the row view itself.
		holder.itemView.setActivated(current);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.item_title);
			description = row.findViewById(R.id.item_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
			// changing, and it is passed on as it is, as in the context menu below.
			itemListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
