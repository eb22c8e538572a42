/*
 * RecyclerView that shows a separate empty-state view when it has no adapter or its adapter has no
 * items, and keeps that view in step by observing the current adapter.
 */
package com.galberia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class GalberiaRecyclerView extends RecyclerView {

    @Nullable
    View emptyView;

    @NonNull
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public GalberiaRecyclerView(Context context) {
        super(context);
    }

    public GalberiaRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalberiaRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing without an empty view; otherwise it is VISIBLE for a null adapter or zero
     * items, and GONE once there is at least one.
     */
    void updateEmptyView() {
        if (emptyView != null)
            emptyView.setVisibility(getAdapter() != null ? getAdapter().getItemCount() > 0 ? GONE : VISIBLE : VISIBLE);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // Unregistering from the old adapter first stops its later changes from toggling the empty
        // view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(observer);
        // Updated right away so the new adapter's current count shows without waiting for a
        // change.
        updateEmptyView();
    }

    public void setEmptyView (@Nullable View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

}
