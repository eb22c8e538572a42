/*
 * Gives the news list the item_news_v2 row layout and a holder whose delete button collapses when
 * hidden. Creating a row inflates that layout and wraps it in CustomNewsViewHolder. Binding hands
 * the list, position, edit flag and shared delete view to the holder's bind.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnonex.piefivepizza.R;
import com.galberia.adaptor.NewsRecyclerAdapter;
import com.galberia.adaptor.NewsViewHolder;
import com.galberia.models.UserNotification;

import java.util.ArrayList;

public class CustomNewsAdapter extends NewsRecyclerAdapter {

    public CustomNewsAdapter(ArrayList<UserNotification> arrNewsList,
                             Context contex, boolean isEditClick, View viewDelete) {
        super(arrNewsList, contex, isEditClick, viewDelete);
    }

    @Override
    protected void bindNewsViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((NewsViewHolder) holder).bind(arrNewsList, position, isEditClick, viewDelete);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNewsViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.item_news_v2, parent, false);
        return new CustomNewsViewHolder(v, context, this);
    }

    private class CustomNewsViewHolder extends NewsViewHolder {

        public CustomNewsViewHolder(@NonNull View itemView, Context context, NewsRecyclerAdapter adapter) {
            super(itemView, context, adapter);
        }

        @Override
        protected void setDeleteVisible(boolean isVisible) {
            // GONE takes the hidden button out of the layout, so the row reflows instead of
            // keeping an empty gap.
            deleteButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
}
