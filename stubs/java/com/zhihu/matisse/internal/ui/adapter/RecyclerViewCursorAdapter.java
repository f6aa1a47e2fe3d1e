/*
 * Stand-in for Matisse's RecyclerViewCursorAdapter (com.zhihu.matisse.internal.ui.adapter): a
 * RecyclerView adapter over the rows of a Cursor.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public RecyclerViewCursorAdapter(Cursor cursor) {
        // Matisse's adapter turns stable ids on and takes them from the cursor's _ID column, which
        // this stub does not.
        setHasStableIds(false);
        this.cursor = cursor;
    }

    protected abstract void onBindViewHolder(VH holder, Cursor cursor);

    protected abstract int getItemViewType(int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Matisse throws IllegalStateException here, while this stub just skips binding.
        if (!isDataValid(cursor) || !cursor.moveToPosition(position)) {
            return;
        }
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        if (!isDataValid(cursor) || !cursor.moveToPosition(position)) {
            return 0;
        }
        return getItemViewType(position, cursor);
    }

    @Override
    public int getItemCount() {
        return isDataValid(cursor) ? cursor.getCount() : 0;
    }

    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    private boolean isDataValid(Cursor c) {
        return c != null && !c.isClosed();
    }
}
