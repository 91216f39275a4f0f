/*
 * Turns a list of channel details into vertical rows, each with the channel name, a "view all"
 * link and a horizontal nested list of that channel's posts. The list is kept by reference, so the
 * owner adds entries to it and then calls notifyDataSetChanged. The "view all" tap logs a
 * ChannelSelected analytics event with the channel name and opens DiscoverDetailActivity for that
 * channel.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilio.blazeandroidlib.networking.ChannelDetail;

import java.util.List;

public class ChannelMainRecyclerAdapter extends RecyclerView.Adapter<ChannelMainRecyclerAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The same list object the caller passed in; getItemCount and onBindViewHolder read it live.
     */
    private List<ChannelDetail> mRows;

    public ChannelMainRecyclerAdapter(List<ChannelDetail> objects, Context context) {
        this.mContext = context;
        mRows = objects;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ChannelDetail channelDetail = mRows.get(position);
        holder.name_text_view.setText(channelDetail.channel.name);
        holder.view_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UtilitiesAnalytics.logAnalytics(mContext, "ChannelSelected", channelDetail.channel.name);
                Intent intent = DiscoverDetailActivity.newIntent(mContext, channelDetail.channel);
                mContext.startActivity(intent);
            }
        });

        // A new layout manager and row adapter are set on every bind, so a recycled holder drops
        // the previous channel's posts and shows the newly bound channel's.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        holder.mRecyclerViewRow.setLayoutManager(mLayoutManager);
        holder.mRecyclerViewRow.setHasFixedSize(true);

        final ChannelRowRecyclerAdapter rowsRecyclerAdapter = new ChannelRowRecyclerAdapter(mContext,channelDetail);
        holder.mRecyclerViewRow.setAdapter(rowsRecyclerAdapter);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row its layout params
        // while RecyclerView does the attaching.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.channel_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView name_text_view;
        public TextView view_all;
        public RecyclerView mRecyclerViewRow;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            name_text_view = (TextView) view.findViewById(R.id.name_text_view);
            view_all = (TextView) view.findViewById(R.id.view_all);
            mRecyclerViewRow = (RecyclerView) itemView.findViewById(R.id.recyclerView_row);
        }
    }
    /**
     * Receives clicks on items of a channel row.
     */
    public interface PickListener {
        /**
         * position is the post's index within its channel row and idChannelItem the post's ID;
         * ChannelRowRecyclerAdapter finds the implementer by fragment tag, not through this
         * adapter.
         */
        public void onFragmentClicked(int position, String idChannelItem);
    }
}
