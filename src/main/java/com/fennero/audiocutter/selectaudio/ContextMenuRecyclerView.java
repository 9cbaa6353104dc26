/*
 * Extends RecyclerView so that a context menu opened by long-pressing a row carries that row's
 * adapter position and item id. showContextMenuForChild stores them in menuInfo, and
 * getContextMenuInfo hands that same object to the menu callbacks.
 */
package com.fennero.audiocutter.selectaudio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {
	/**
	 * Holds the info from the latest long-press. It is null until the first one and is
	 * overwritten, never cleared, on each later one.
	 */
	private RecyclerContextMenuInfo menuInfo;

	public ContextMenuRecyclerView(Context context) {
		super(context);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// Adapter position and item id of the child the context menu was opened for.
	public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public final int position;
		public final long id;

		public RecyclerContextMenuInfo(int position, long id) {
			this.position = position;
			this.id = id;
		}
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return menuInfo;
	}

	// Records the pressed child's adapter position and item id before the context menu is shown.
	@Override
	public boolean showContextMenuForChild(View originalView) {
		final int longPressPosition = getChildAdapterPosition(originalView);
		// NO_POSITION means the view has no bound adapter position. Returning false shows no menu
		// and leaves the previous menuInfo untouched.
		if (longPressPosition == RecyclerView.NO_POSITION) {
			return false;
		}
		if (longPressPosition >= 0) {
			// The default Adapter.getItemId returns NO_ID (-1) unless the adapter overrides it.
			final long longPressId = getAdapter().getItemId(longPressPosition);
			// This must be set before the super call, because super builds the menu and reads
			// getContextMenuInfo while doing so.
			menuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId);
			return super.showContextMenuForChild(originalView);
		}
		return false;
	}
}
