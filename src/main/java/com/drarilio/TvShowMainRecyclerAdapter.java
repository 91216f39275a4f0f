/*
 * Builds a vertical list of shows, each row holding a title, an optional schedule line, a "view
 * all" link and a nested horizontal list of episodes. onBindViewHolder looks up cached show data
 * by the playlist's feed id to choose the title and subtitle. It then gives the row a fresh
 * LinearLayoutManager and a TvShowRowRecyclerAdapter over that playlist. A tap on "view all"
 * reaches the visible "TV" fragment through PickListener with the row's current adapter position.
 */
package com.drarilio;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.TvShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;

import java.util.List;

public class TvShowMainRecyclerAdapter extends RecyclerView.Adapter<TvShowMainRecyclerAdapter.ViewHolder> {
    private Context context;
    /**
     * The caller's list is held by reference; changes to it appear only after a notify call on
     * this adapter.
     */
    private List<TvShowPlaylistItem> tvShowList;

    public TvShowMainRecyclerAdapter(List<TvShowPlaylistItem> tvShowList, Context context) {
        this.context = context;
        this.tvShowList = tvShowList;
    }

    @Override
    public int getItemCount() {
        return tvShowList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TvShowPlaylistItem playlistItem = tvShowList.get(position);
        // The tap is forwarded only when the context is DrariLioActivity and the fragment tagged
        // "TV" is visible and implements PickListener. Otherwise it is ignored.
        holder.view_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (context instanceof DrariLioActivity) {
                    DrariLioActivity parentActivity = (DrariLioActivity) context;
                    Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag("TV");
                    if (fragment != null && fragment.isVisible() && fragment instanceof PickListener) {
                        PickListener parentPickListener = (PickListener) fragment;
                        // getAdapterPosition is read at tap time, so it stays correct after rows
                        // shift. It can be NO_POSITION (-1) for a row being removed.
                        parentPickListener.onShowClicked(holder.getAdapterPosition());
                    }
                }
            }
        });

        String title = playlistItem.title;
        // When a cached show is found, its show_name replaces the playlist title and its
        // schedule_text becomes the subtitle. When none is found, the playlist title is used and
        // the subtitle is hidden.
        TvShowItem tvShowItem = APICachedData.getData().findTvShowItem(playlistItem.feedid);
        if (tvShowItem != null) {
            title = tvShowItem.show_name;
            holder.subtitle_text_view.setText(tvShowItem.schedule_text);
        }
        // Visibility is set on every bind because the subtitle text is not cleared. Without this,
        // a recycled row could keep showing an earlier show's schedule.
        holder.subtitle_text_view.setVisibility(tvShowItem != null ? View.VISIBLE : View.GONE);
        holder.name_text_view.setText(title);
        // setTextSize with one argument uses sp, so this is 15sp.
        holder.name_text_view.setTextSize(15);

        //Set layout manager and adapter for each row
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Each bind installs a new layout manager and adapter, so a recycled row's nested list
        // starts afresh at its first item.
        holder.mRecyclerViewRow.setLayoutManager(layoutManager);
        // Tells the nested RecyclerView that its own size does not depend on adapter contents, so
        // content changes skip re-measuring it.
        holder.mRecyclerViewRow.setHasFixedSize(true);
        TvShowRowRecyclerAdapter rowsRecyclerAdapter = new TvShowRowRecyclerAdapter(context, playlistItem);
        holder.mRecyclerViewRow.setAdapter(rowsRecyclerAdapter);

        holder.mRecyclerViewRow.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    @Override
    public TvShowMainRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout
        View convertView = inflater.inflate(R.layout.tv_show_row, parent, false);

        // Return a new holder instance
        return new ViewHolder(convertView);
    }

    /**
     * Looks up the row's views once per holder, so each bind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView name_text_view;
        public TextView subtitle_text_view;
        public TextView text_view;
        public TextView view_all;
        public RecyclerView mRecyclerViewRow;
        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            name_text_view = (TextView) view.findViewById(R.id.name_text_view);
            subtitle_text_view = (TextView) view.findViewById(R.id.subtitle_text_view);
            text_view = (TextView) view.findViewById(R.id.text_view);
            view_all = (TextView) view.findViewById(R.id.view_all);
            mRecyclerViewRow = (RecyclerView) itemView.findViewById(R.id.recyclerView_row);
        }
    }

    /**
     * Implemented by the fragment tagged "TV"; it receives the adapter position of the tapped row.
     */
    public interface PickListener {
        void onShowClicked(int pos);
    }
}
