/*
 * Feeds the news RecyclerView: each row is item_news_v2 in a NewsViewHolder. On every bind the
 * holder gets this adapter's list, the edit flag and viewDelete. Holders remove entries from that
 * same list and call this adapter's notify methods, so the adapter and its holders share one
 * mutable list. Changing the edit flag takes effect only when rows are next bound.
 */
package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.R;
import com.galberia.models.UserNotification;

import java.util.ArrayList;

/**
 * Adapter class for News list screen which is used to show News Screen
 */

public class NewsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected LayoutInflater mInflater;
    protected ArrayList<UserNotification> arrNewsList;
    protected Context context;
    protected boolean isEditClick;
    /**
     * Passed to every holder as its empty view, which the holder hides once the last item has been
     * removed.
     */
    protected View viewDelete;

    public NewsRecyclerAdapter(ArrayList<UserNotification> arrNews,
                               Context context,
                               boolean isEditClick,
                               View viewDelete) {
        this.arrNewsList = arrNews;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.isEditClick = isEditClick;
        this.viewDelete = viewDelete;
    }

    protected void bindNewsViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NewsViewHolder viewHolder = (NewsViewHolder) holder;
        viewHolder.bind(arrNewsList, position, isEditClick, viewDelete);
    }

    @Override
    public int getItemCount() {
        return arrNewsList.size();
    }

    public boolean isEditClick() {
        return isEditClick;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindNewsViewHolder(holder,  position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,  int viewType) {
        // Inflated with the parent, not attached, so the row gets RecyclerView layout params while
        // RecyclerView handles attaching it.
        View view = mInflater.inflate(R.layout.item_news_v2, parent, false);
        return new NewsViewHolder(view, context, this);
    }

    /**
     * Changes only the flag; rows show or hide their delete icon when they are rebound.
     */
    public void setEditClick(boolean editClick) {
        isEditClick = editClick;
    }
}
