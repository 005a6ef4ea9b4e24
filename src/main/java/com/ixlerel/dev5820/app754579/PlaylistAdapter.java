/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist by
 * position, and each RowHolder turns taps and context-menu requests into position callbacks for
 * the two listeners. The playlist is the only mutable state, and setPlaylist swaps it and redraws
 * every row. Positions passed to the listeners are adapter positions, so they index the same
 * playlist that getItem reads.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a screen's playlist with the screen's row layout (views row_title, row_description and
 * row_current, the mark of the current track). A tap on a row calls onTrackClick; a long press
 * opens the row's context menu, which onCreateTrackMenu fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItem then gives null and getItemCount gives 0, so RecyclerView asks
	 * onBindViewHolder for no row.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, since the new playlist may differ in length and in which index is
		// current.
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
		// Rows are inflated without attaching, because RecyclerView adds them itself; every row
		// uses rowLayoutRes, whatever viewType is.
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null item shows empty text, so a recycled row does not keep the previous track's text.
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		boolean current = playlist.isCurrentIndex(position);
		// Both marks are set on every bind, true or false, because recycled rows carry the last
		// track's state; INVISIBLE keeps the mark's space, so the text does not shift.
		holder.itemView.setActivated(current);
		holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View current;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION while the row is being removed or the data has changed and is not yet
			// laid out; such taps are dropped, as are those with no listener.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) {
				clickListener.onTrackClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null) {
				menuListener.onCreateTrackMenu(menu, position);
			}
		}
	}
}
