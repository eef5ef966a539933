/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the given layout and shows the
 * item's title and description where the layout has those views. A row is marked activated when it
 * sits at the playlist's current index. Clicks and context-menu requests go to the listeners with
 * the row's adapter position, and a null playlist shows an empty list.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Keeps the given playlist itself, not a copy, and redraws every row.
	 */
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
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A row layout may lack either text view, since findViewById then returns null, so each is
		// set only if found.
		if (holder.titleView != null)
			holder.titleView.setText(item.title);
		if (holder.descriptionView != null)
			holder.descriptionView.setText(item.description);
		// Recomputed on every bind, so moving the current index shows only after the adapter is
		// notified; state-list drawables can use the activated state to highlight the row.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View view) {
			super(view);
			// The row layout must use these ids for its text to be filled.
			titleView = (TextView) view.findViewById(R.id.title_text);
			descriptionView = (TextView) view.findViewById(R.id.description_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null)
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
